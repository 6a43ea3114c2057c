/*
 * IMAP flavour of the mail proxy: it takes its port and its enabled switch from the legacy
 * configuration, and its entry host from HINEnv::getMailEntryImapHost. Its start checks the IMAP
 * switch before the base class checks environment support, so either one can keep the proxy from
 * binding. Errors that happen before any server data has reached the mail client are reported as
 * an untagged IMAP BYE line.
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

public class IMAPProxy extends BaseMailProxy {

    private final static Logger LOGGER = LoggerFactory.getLogger(IMAPProxy.class);

    public IMAPProxy(Configuration configuration, IdentityManager identityManager) {
        super(configuration, identityManager);
    }

    @Override
    int getPort() {
        return getConfiguration().getConfig().getLegacy().getImapProxyPort();
    }

    @Override
    Function<HINEnv, String> getMailEntryServerProvider() {
        return HINEnv::getMailEntryImapHost;
    }

    @Override
    MailProtocolErrorHandler getMailProtocolErrorHandler() {
        // Called once per accepted connection by the base initializer; the handler holds no state.
        return new IMAPErrorHandler();
    }

    @Override
    boolean isUserInitiated() {
        return false;
    }

    @Override
    public void start() throws ProxyException {
        // Returning here leaves the proxy not started, so a later stop only logs that it is
        // already stopped.
        if (!getConfiguration().getConfig().getLegacy().isImapProxyEnabled()) {
            LOGGER.info("IMAP proxy disabled by configuration");
            return;
        }

        LOGGER.info("Starting IMAP proxy on port {}", getPort());
        super.start();
        LOGGER.info("IMAP proxy startup complete");
    }

    @Override
    public void stop() {
        LOGGER.info("Stopping IMAP proxy");
        super.stop();
        LOGGER.info("IMAP proxy stopped");
    }

    public static class IMAPErrorHandler implements MailProtocolErrorHandler {

        @Override
        public ChannelFuture writeErrorToClient(Channel inInboundChannel, String errorMessage) {
            LOGGER.debug("Sending * BYE IMAP response to client: " + errorMessage);
            StringBuilder sb = new StringBuilder();
            sb.append("* BYE ");
            // Only the first line of the message is sent, stripped of surrounding whitespace,
            // because a BYE response is a single line; for example "No identities available"
            // becomes "* BYE No identities available" plus CRLF, and an empty message falls back
            // to the fixed text.
            errorMessage.lines()
                    .findFirst()
                    .ifPresentOrElse(s -> sb.append(s.strip()),
                            () -> sb.append("HIN Client error"));
            sb.append("\r\n");
            return inInboundChannel.writeAndFlush(Unpooled.wrappedBuffer(sb.toString().getBytes(StandardCharsets.US_ASCII)));
        }
    }
}
