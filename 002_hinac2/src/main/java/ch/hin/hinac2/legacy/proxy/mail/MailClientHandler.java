/*
 * Relays one mail client connection to the mail entry server over TLS, using the active identity's
 * client certificate. On connect it checks that identities exist, registers itself as an
 * authentication listener, and then either opens the outbound connection at once or prompts for
 * activation and waits for onIdentityActivated or a cancel. Both sides use manual reads: a chunk
 * is read only after the previous one was written to the other side, and MailEntryServerHandler
 * does the same in the reverse direction. Closing either side closes the other through
 * closeOnFlush, and hasSentDataToClient decides whether a protocol error line may still be sent.
 */
package ch.hin.hinac2.legacy.proxy.mail;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.utils.TrustProvider;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.proxy.HttpProxyHandler;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.ReferenceCountUtil;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailClientHandler extends ChannelDuplexHandler implements IdentityManager.AuthenticationListener {

    private final static Logger LOGGER = LoggerFactory.getLogger(MailClientHandler.class);

    private final IdentityManager identityManager;

    private final MailProtocolErrorHandler mailProtocolErrorHandler;

    private final TrustProvider trustProvider;

    private final Function<HINEnv, String> mailEntryServerProvider;

    private final boolean userInitiated;

    /**
     * Set once in channelActive and used by the identity callbacks to reach the mail client.
     */
    private SocketChannel inboundChannel;

    /**
     * Null until createOutboundChannel starts a connect; onIdentityActivated uses null to tell
     * whether a connection was already attempted.
     */
    private Channel outboundChannel;

    /**
     * Becomes true on the first ByteBuf written toward the mail client, whether relayed server
     * data or an error line. Once it is true, errors close the connection without a protocol
     * message, which would otherwise land in the middle of the conversation.
     */
    private boolean hasSentDataToClient;

    public MailClientHandler(IdentityManager identityManager, MailProtocolErrorHandler mailProtocolErrorHandler,
                             TrustProvider trustProvider,
                             Function<HINEnv, String> mailEntryServerProvider, boolean userInitiated) {
        this.identityManager = identityManager;
        this.mailProtocolErrorHandler = mailProtocolErrorHandler;
        this.trustProvider = trustProvider;
        this.mailEntryServerProvider = mailEntryServerProvider;
        this.userInitiated = userInitiated;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        inboundChannel = (SocketChannel) ctx.channel();

        InetSocketAddress localAddress = inboundChannel.localAddress();
        LOGGER.info("Accepted connection from mail client on: {}:{}", localAddress.getHostName(),
                localAddress.getPort());

        // With no identities at all, the client gets an error line and the channel closes once
        // that line is written; the listener is not registered in this case.
        if (identityManager.getAvailableHinIds().isEmpty()) {
            LOGGER.warn("No available identities, closing inbound channel");
            mailProtocolErrorHandler.writeErrorToClient(inboundChannel,
                            "No identities available")
                    .addListener(ChannelFutureListener.CLOSE);
            return;
        }

        // Install MailClientHandler as a listener for new identities
        identityManager.addAuthenticationListener(this);

        // let's check if there is already an active identity
        Optional<Identity> activeIdentity = identityManager.getActiveIdentity();
        // Without an active identity the connection waits for an activation callback; if no prompt
        // could be started, the client gets the cancelled-login error and the connection closes.
        if (activeIdentity.isEmpty()) {
            boolean promptsStarted = identityManager
                    .promptForActivation(AuthenticationSource.MAIL_PROXY);
            if (!promptsStarted) {
                LOGGER.debug("Could not prompt for activation, closing inbound channel");
                writeErrorToClientAndCloseInboundChannel();
            }
        } else {
            createOutboundChannel(activeIdentity.get());
        }
    }

    private void createOutboundChannel(Identity inIdentity) {
        // The provider returns either host or host:port; for example "mail.example:993" gives host
        // mail.example and port 993, while a plain host falls back to port 443.
        String mailEntryServer = mailEntryServerProvider.apply(inIdentity.getEnvironment());
        String[] split = mailEntryServer.split(":");
        String mailEntryHost = split[0];
        int mailEntryPort = split.length > 1 ? Integer.parseInt(split[1]) : 443;

        // Start the connection attempt.
        LOGGER.debug("Creating outbound channel to {}", mailEntryServer);
        // The pipeline holds TLS with the identity's client certificate, followed by
        // MailEntryServerHandler, which writes the decrypted server data to the mail client.
        ChannelInitializer<SocketChannel> initializer = new ChannelInitializer<>() {

            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                LOGGER.debug("Outbound channel initialized, building handler pipeline");
                ch.pipeline().addLast(
                        new SslHandler(MailEntrySSLUtil.createSSLEngine(inIdentity,
                                trustProvider.getTrustManagers(), mailEntryHost, mailEntryPort)),
                        new MailEntryServerHandler(inboundChannel));
                // The default ProxySelector is asked about the entry server URI and only its first
                // answer is used; a non-direct proxy gets an HTTP proxy handler added at the
                // front, so the TLS handshake travels through the proxy tunnel.
                List<Proxy> proxies = ProxySelector.getDefault().select(URI.create(mailEntryServer));
                if (proxies.get(0) != Proxy.NO_PROXY) {
                    ch.pipeline()
                            .addFirst(new HttpProxyHandler(proxies.get(0).address()));
                }
            }
        };
        Bootstrap b = new Bootstrap();
        // Sharing the inbound channel's event loop keeps both sides of this relay on one thread;
        // auto-read is off, so the server is read only on demand.
        b.group(inboundChannel.eventLoop())
                .channel(NioSocketChannel.class)
                .handler(initializer)
                .option(ChannelOption.AUTO_READ, false);
        ChannelFuture f = b.connect(mailEntryHost, mailEntryPort);
        // Stored before the connect completes, so from here on outboundChannel is non-null but may
        // not yet be active.
        outboundChannel = f.channel();
        f.addListener((ChannelFutureListener) future -> {
            // On success the first read from the mail client is requested; because auto-read is
            // off, the client's data has waited until now.
            if (future.isSuccess()) {
                LOGGER.info("Outbound channel established to {}:{}, starting to read from mail client...",
                        mailEntryHost, mailEntryPort);
                // connection complete start to read first data
                inboundChannel.read();
            } else {
                LOGGER.error("Outbound channel setup failed, closing inbound channel",
                        future.cause());
                // Close the connection if the connection attempt has failed.
                inboundChannel.close();
            }
        });
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Reads start only after the outbound connect succeeded, so outboundChannel is always set
        // when this runs.
        if (msg instanceof ByteBuf) {
            LOGGER.trace("Reading {} bytes from client", ((ByteBuf) msg).readableBytes());
        }

        // Data that arrives while the outbound side is not active is dropped (and released) and
        // no further read is requested.
        if (outboundChannel.isActive()) {
            // The next client read is requested only after this write succeeds, which holds back
            // the client while the server side is slow. A failed write closes the outbound
            // channel, and that channel's handler then closes the inbound one.
            outboundChannel.writeAndFlush(msg).addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    // was able to flush out data, start to read the next chunk
                    LOGGER.trace("Write to outbound channel succeeded, keep reading from inbound channel");
                    ctx.channel().read();
                } else {
                    LOGGER.error("Write to outbound channel failed, closing outbound channel");
                    future.channel().close();
                }
            });
        } else {
            LOGGER.debug("Outbound channel not active, discarding read from client");
            ReferenceCountUtil.release(msg);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof ByteBuf) {
            LOGGER.trace("Writing {} bytes to client", ((ByteBuf) msg).readableBytes());
            // Writes to the mail client's channel pass through this handler because it sits in
            // that pipeline, so relayed server data and error lines both set the flag.
            if (!hasSentDataToClient) {
                LOGGER.debug("We have sent data to the channel, channel is now dirty");
                hasSentDataToClient = true;
            }
        }
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) {
        LOGGER.info("Inbound channel inactive: {}", inboundChannel.localAddress());
        // Unregistering stops identity events for a closed connection; the outbound side, if a
        // connect was started, is closed after its pending writes.
        identityManager.removeAuthenticationListener(this);
        if (outboundChannel != null) {
            LOGGER.debug("Closing outbound channel on inbound channel inactive");
            closeOnFlush(outboundChannel);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOGGER.error("Exception caught in client handler, closing inbound channel", cause);
        // An error line is sent only while the client has seen no server data and the channel is
        // still open; otherwise the channel is closed without one.
        if (!hasSentDataToClient) {
            if (inboundChannel.isActive()) {
                LOGGER.debug("No data sent yet to client, sending protocol error message and closing channel");
                String errorMsg = "unknown error";
                if (cause != null && cause.getMessage() != null) {
                    errorMsg = cause.getMessage();
                }
                mailProtocolErrorHandler.writeErrorToClient(inboundChannel, errorMsg)
                        .addListener(ChannelFutureListener.CLOSE);
            } else {
                LOGGER.debug("Inbound channel already gone");
            }
        } else {
            LOGGER.debug("Data has already been sent to client, closing channel without protocol error message");
            closeOnFlush(ctx.channel());
        }
    }

    /**
     * Closes the specified channel after all queued write requests are flushed.
     */
    static void closeOnFlush(Channel ch) {
        if (ch.isActive()) {
            LOGGER.info("Closing connection to mail client...");
            ch.writeAndFlush(Unpooled.EMPTY_BUFFER)
                    .addListener(ChannelFutureListener.CLOSE);
        } else {
            LOGGER.debug("closeOnFlush(): Nothing left to do, channel already gone");
        }
    }

    @Override
    public void onIdentityActivationPromptCancelled() {
        if (inboundChannel != null && inboundChannel.isActive()) {
            LOGGER.info("User cancelled activation prompt, closing inbound channel");
            writeErrorToClientAndCloseInboundChannel();
        } else {
            LOGGER.warn("User cancelled activation prompt, inbound channel already gone");
        }
    }

    /**
     * Used both for a failed prompt and for a cancelled one, so the text always reports a
     * cancelled login.
     */
    private void writeErrorToClientAndCloseInboundChannel() {
        if (!hasSentDataToClient) {
            mailProtocolErrorHandler.writeErrorToClient(inboundChannel,
                            "HIN Client login cancelled")
                    .addListener(ChannelFutureListener.CLOSE);
        } else {
            // better just quickly close inbound channel if data was sent
            inboundChannel.close();
        }
    }

    @Override
    public void onIdentityActivated(Identity inActiveIdentity) {
        // A second activation, or an activation after a connect was already made, does not open
        // another outbound connection.
        if (inboundChannel != null && inboundChannel.isActive()) {
            // check if the outbound channel is already setup...
            if (outboundChannel == null) {
                LOGGER.info("User logged in, creating outbound channel");
                createOutboundChannel(inActiveIdentity);
            } else {
                LOGGER.warn("User logged in, outbound channel is already setup");
            }
        } else {
            LOGGER.info("User logged in, but inbound channel is already gone (HINT: mail client timeout)");
        }
    }

    @Override
    public void onIdentityLoggedOut(Identity identity) {
        LOGGER.info("User logged out, closing inbound channel");
        // The client is closed after its pending writes; the outbound side follows through
        // channelInactive.
        closeOnFlush(inboundChannel);
    }

    @Override
    public void onIdentityRenewed(Identity inRenewIdentity) {
    }
}
