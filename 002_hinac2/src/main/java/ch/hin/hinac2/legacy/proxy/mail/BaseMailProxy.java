/*
 * Runs a local mail proxy server with Netty: start binds a listening socket on localhost at the
 * subclass's port, and each accepted connection gets a MailClientHandler that relays it to the
 * mail entry server. Subclasses supply the port, the function that picks the entry host from the
 * HIN environment, the protocol error handler and the user-initiated flag. The two event loop
 * groups created in start are kept in fields so that stop can shut them down. The started flag is
 * set only after a successful bind, and stop uses it to decide whether there is anything to
 * release.
 */
package ch.hin.hinac2.legacy.proxy.mail;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.proxy.BaseLegacyProxy;
import ch.hin.hinac2.legacy.proxy.ProxyException;
import ch.hin.hinac2.utils.BundledTrustProvider;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LoggingHandler;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseMailProxy extends BaseLegacyProxy {

    private final static Logger LOGGER = LoggerFactory.getLogger(BaseMailProxy.class);

    private EventLoopGroup bossGroup;

    private EventLoopGroup workerGroup;

    /**
     * One trust provider per proxy instance, shared by every connection the proxy accepts.
     */
    protected final BundledTrustProvider trustProvider = new BundledTrustProvider();

    BaseMailProxy(Configuration configuration, IdentityManager identityManager) {
        super(configuration, identityManager);
    }

    @Override
    public void start() throws ProxyException {
        // When legacy proxies are not supported, the method returns without binding and the proxy
        // stays not started, so a later stop does nothing.
        if (!isEnabled()) {
            LOGGER.info("Not starting mail proxy on port (not supported)");
            return;
        }
        int port = getPort();
        LOGGER.debug("Starting mail proxy on port: {}", port);
        try {
            // One boss thread accepts connections; the worker group, with Netty's default thread
            // count, serves the accepted channels.
            this.bossGroup = new NioEventLoopGroup(1);
            this.workerGroup = new NioEventLoopGroup();
            ServerBootstrap b = new ServerBootstrap();
            // Auto-read is off for accepted channels, so nothing is read from the mail client
            // until the outbound connection is up and MailClientHandler calls read.
            b.group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .handler(new LoggingHandler())
                    .childHandler(new MailProxyInitializer())
                    .childOption(ChannelOption.AUTO_READ, false);

            // Binding to localhost accepts only loopback connections; await blocks until the bind
            // finishes and can throw InterruptedException.
            ChannelFuture f = b.bind("localhost", port).await();
            if (!f.isSuccess()) {
                setStarted(false);
                // Both groups are shut down with no quiet period and no timeout, so a failed start
                // leaves no threads behind.
                this.bossGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
                this.workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
                throw new ProxyException("Failed to start mail proxy on port: " + port, f.cause());
            } else {
                LOGGER.debug("Successfully started mail proxy on port: {}", port);
                setStarted(true);
            }
        } catch (InterruptedException e) {
            setStarted(false);
            // Released as on a failed bind.
            this.bossGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
            this.workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
            throw new ProxyException("Failed to start mail proxy", e);
        }
    }

    @Override
    public void stop() {
        if (!isStarted()) {
            LOGGER.info("Mail proxy already stopped");
            return;
        }
        this.bossGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
        this.workerGroup.shutdownGracefully(0, 0, TimeUnit.MILLISECONDS);
        setStarted(false);
    }

    abstract int getPort();

    abstract Function<HINEnv, String> getMailEntryServerProvider();

    abstract MailProtocolErrorHandler getMailProtocolErrorHandler();

    abstract boolean isUserInitiated();

    private class MailProxyInitializer extends ChannelInitializer<SocketChannel> {

        @Override
        protected void initChannel(SocketChannel ch) throws Exception {
            LOGGER.debug("Inbound channel initialized: {}", ch.localAddress());
            ch.pipeline().addLast(
                    new LoggingHandler(),
                    new MailClientHandler(getIdentityManager(),
                            getMailProtocolErrorHandler(), trustProvider,
                            getMailEntryServerProvider(), isUserInitiated()));
        }
    }

}
