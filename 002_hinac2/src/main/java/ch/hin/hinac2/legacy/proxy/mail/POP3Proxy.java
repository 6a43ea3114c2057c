/*
 * Adapts the shared mail proxy base to POP3. It takes the listen port and the enable flag from the
 * legacy section of the configuration, and uses the HIN environment's POP3 entry host as the
 * upstream server. Failures are reported to the client as a single-line -ERR reply. start() checks
 * the enable flag before delegating, so a disabled proxy skips the base startup, while stop()
 * always delegates.
 */
package ch.hin.hinac2.legacy.proxy.mail;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.legacy.proxy.ProxyException;

import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HIN POP3 proxy
 */
public class POP3Proxy extends BaseMailProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(POP3Proxy.class);

    public POP3Proxy(Configuration configuration, IdentityManager identityManager) {
        super(configuration, identityManager);
    }


    @Override
    int getPort() {
        return getConfiguration().getConfig().getLegacy().getPop3ProxyPort();

    }

    @Override
    Function<HINEnv, String> getMailEntryServerProvider() {
        // Returns a function rather than a host name, so the host is looked up on whichever HINEnv
        // instance the function is applied to.
        return HINEnv::getMailEntryPop3Host;
    }

    @Override
    MailProtocolErrorHandler getMailProtocolErrorHandler() {
        // A new handler is made on each call; it holds no state, so any instance behaves the same.
        return new POP3ErrorHandler();
    }

    @Override
    boolean isUserInitiated() {
        return false;
    }

    @Override
    public void start() throws ProxyException {

        // Returning here skips super.start(), so no POP3 listener is started while the flag is
        // off.
        if (!getConfiguration().getConfig().getLegacy().isPop3ProxyEnabled()) {
            LOGGER.info("POP3 proxy disabled by configuration");
            return;
        }

        LOGGER.info("Starting POP3 proxy on port {}", getPort());
        super.start();
        LOGGER.info("POP3 proxy startup complete");
    }

    @Override
    public void stop() {
        LOGGER.info("Stopping POP3 proxy");
        super.stop();
        LOGGER.info("POP3 proxy stopped");
    }

    public static class POP3ErrorHandler implements MailProtocolErrorHandler {
        @Override
        public ChannelFuture writeErrorToClient(Channel clientChannel, String errorMessage) {
            LOGGER.debug( "Sending -ERR POP3 response to client: " + errorMessage );
            StringBuilder resp = new StringBuilder();
            resp.append("-ERR ");
            // Only the first line of the message is kept, stripped of surrounding whitespace. For
            // example, "timeout\nat x" becomes "-ERR timeout\r\n". An empty message has no lines
            // and yields "-ERR HIN Client error\r\n".
            errorMessage.lines().findFirst().ifPresentOrElse(s->resp.append(s.strip()), ()-> resp.append("HIN Client error"));
            resp.append("\r\n");
            // US_ASCII encoding turns any non-ASCII character into '?' before the reply is written
            // and flushed.
            return clientChannel.writeAndFlush(Unpooled.wrappedBuffer(resp.toString().getBytes(StandardCharsets.US_ASCII)));
        }
    }
}
