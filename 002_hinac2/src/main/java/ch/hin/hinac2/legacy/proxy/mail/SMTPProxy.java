/*
 * Adapts the shared mail proxy base to SMTP. The port and the enable flag come from the legacy
 * configuration, and the upstream server is the HIN environment's SMTP entry host. Errors go back
 * to the client as one 554 reply line. start() skips the base startup when SMTP is disabled, while
 * stop() always delegates. isUserInitiated returns true here, unlike the POP3 variant.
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
 * HIN SMTP proxy
 */
public class SMTPProxy extends BaseMailProxy {

    private static final Logger LOGGER = LoggerFactory.getLogger(SMTPProxy.class);

    public SMTPProxy(Configuration configuration, IdentityManager identityManager) {
        super(configuration, identityManager);
    }

    @Override
    int getPort() {
        return getConfiguration().getConfig().getLegacy().getSmtpProxyPort();
    }

    @Override
    Function<HINEnv, String> getMailEntryServerProvider() {
        return HINEnv::getMailEntrySmtpHost;
    }

    @Override
    MailProtocolErrorHandler getMailProtocolErrorHandler() {
        return new SMTPErrorHandler();
    }

    @Override
    boolean isUserInitiated() {
        return true;
    }

    @Override
    public void start() throws ProxyException {

        // When this flag is false, the method returns before super.start(), so nothing is started
        // for SMTP.
        if (!getConfiguration().getConfig().getLegacy().isSmtpProxyEnabled()) {

            LOGGER.info("SMTP proxy disabled by configuration");
            return;
        }

        LOGGER.info("Starting SMTP proxy on port {}", getPort());
        super.start();
        LOGGER.info("SMTP proxy startup complete");
    }

    @Override
    public void stop() {
        LOGGER.info("Stopping SMTP proxy");
        super.stop();
        LOGGER.info("SMTP proxy stopped");
    }


    public static class SMTPErrorHandler implements MailProtocolErrorHandler {

        @Override
        public ChannelFuture writeErrorToClient(Channel clientChannel, String errorMessage) {
            LOGGER.debug( "Sending 554 SMTP response to client: " + errorMessage );
            StringBuilder resp = new StringBuilder();
            resp.append("554 ");
            // A multi-line error collapses to its first stripped line, so "relay denied\ndetails"
            // is sent as "554 relay denied\r\n". An empty message falls back to "554 HIN Client
            // error\r\n".
            errorMessage.lines().findFirst().ifPresentOrElse(s->resp.append(s.strip()), ()-> resp.append("HIN Client error"));
            resp.append("\r\n");
            // Encoding with US_ASCII replaces non-ASCII characters with '?'. The returned future
            // completes once the flushed write finishes.
            return clientChannel.writeAndFlush(Unpooled.wrappedBuffer(resp.toString().getBytes(StandardCharsets.US_ASCII)));
        }
    }

}
