/*
 * Reads the old client's Java properties file and copies a few values into the current
 * Configuration's config bean: a session timeout, five service ports and, when switched on, a
 * corporate HTTPS proxy host and port. runMigration loads the file once and then checks each value
 * on its own. A missing key is skipped silently, while a malformed or out-of-range value is logged
 * and skipped, so one bad entry never blocks the others. Ports go through migratePort, which
 * receives the target setter as an IntConsumer. Only a file that cannot be opened or read aborts
 * the run, with a ConfigurationException.
 */
package ch.hin.hinac2.config.migration;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.Legacy;
import ch.hin.hinac2.utils.OSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates some configuration values from HIN Client 1 to HIN Client 2
 */
public class ConfigMigrator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigMigrator.class);
    private static final String PROPERTY_SESSION_TIMEOUT = "session.timeout";
    private static final String PROPERTY_HTTP_PROXY_PORT = "hinclient.httpproxy.port";
    private static final String PROPERTY_CLIENTAPI_PROXY_PORT = "hinclient.clientapi.port";
    private static final String PROPERTY_SMTP_PROXY_PORT = "hinclient.smtpproxy.port";
    private static final String PROPERTY_POP3_PROXY_PORT = "hinclient.pop3proxy.port";
    private static final String PROPERTY_IMAP_PROXY_PORT = "hinclient.imapproxy.port";
    private static final String PROPERTY_CORPORATE_HTTPS_PROXY_USE = "corporate.https.proxy.use";
    private static final String PROPERTY_CORPORATE_HTTPS_PROXY_PORT = "corporate.https.proxy.port";
    private static final String PROPERTY_CORPORATE_HTTPS_PROXY_HOST = "corporate.https.proxy.host";

    private final Configuration configuration;
    private final File propertyFilePath;

    public ConfigMigrator(final Configuration configuration) {
        this.configuration = configuration;
        // Only the path is built here; nothing is opened, so a missing file first shows up when
        // runMigration runs.
        propertyFilePath = new File(OSHelper.getHINClient1ConfigDir(), "hinclient.properties");
    }

    /**
     * Uses the given file directly instead of deriving it from the old client's configuration
     * directory.
     */
    public ConfigMigrator(final Configuration configuration, final File propertyFilePath) {
        this.configuration = configuration;
        this.propertyFilePath = propertyFilePath;
    }

    public void runMigration() throws ConfigurationException {
        final Properties properties = new Properties();
        // FileNotFoundException is an IOException, so a missing file also ends in the
        // ConfigurationException below; try-with-resources closes the stream in every case.
        try (FileInputStream stream = new FileInputStream(propertyFilePath)) {
            properties.load(stream);
        } catch (IOException e) {
            throw new ConfigurationException("Failed to migrate HIN Client 1 configuration (properties failed to load)",
                e);
        }

        // Migrate session timeout
        final String timeoutString = properties.getProperty(PROPERTY_SESSION_TIMEOUT);
        // An absent key leaves the current session timeout as it is.
        if (timeoutString != null) {
            try {
                // Text such as "abc" or "1.5" throws NumberFormatException and is only logged;
                // zero or a negative number is rejected by the check below.
                final long timeout = Long.parseLong(timeoutString);
                if (timeout > 0) {
                    configuration.getConfig().setSessionTimeout((int)timeout);
                    LOGGER.info("Migrated session timeout value: {}", timeout);
                } else {
                    LOGGER.warn("Failed to migrate session timeout value: {} (malformed)", timeout);
                }
            } catch (NumberFormatException e) {
                LOGGER.warn("Failed to migrate session timeout value {}", timeoutString);
            }
        }

        final Legacy legacy = configuration.getConfig().getLegacy();
        // The Legacy bean is fetched once and its setters are passed as method references, so each
        // port succeeds or fails independently of the others.
        migratePort(properties, PROPERTY_HTTP_PROXY_PORT, legacy::setHttpProxyPort);
        migratePort(properties, PROPERTY_CLIENTAPI_PROXY_PORT, legacy::setClientApiPort);
        migratePort(properties, PROPERTY_SMTP_PROXY_PORT, legacy::setSmtpProxyPort);
        migratePort(properties, PROPERTY_POP3_PROXY_PORT, legacy::setPop3ProxyPort);
        migratePort(properties, PROPERTY_IMAP_PROXY_PORT, legacy::setImapProxyPort);

        // Migrate corporate network proxy settings
        final boolean useHttpsProxy = Boolean.parseBoolean(properties.getProperty(PROPERTY_CORPORATE_HTTPS_PROXY_USE));
        if (useHttpsProxy) {
            migratePort(properties, PROPERTY_CORPORATE_HTTPS_PROXY_PORT, configuration.getConfig()::setCorporateProxyPort);
            // The host is copied unchecked, so an absent host key passes null to the setter; a bad
            // or missing port leaves the current proxy port unchanged.
            configuration.getConfig().setCorporateProxyHost(properties.getProperty(PROPERTY_CORPORATE_HTTPS_PROXY_HOST));
        }
    }

    /**
     * Parses one property as a port and hands it to the consumer only when it is present, numeric
     * and within range; in every other case it returns without touching the configuration.
     */
    private void migratePort(final Properties properties, final String propertyName, final IntConsumer consumer) {
        final String portString = properties.getProperty(propertyName);
        if (portString == null) {
            // No need to try and log
            return;
        }

        final int port;
        try {
            port = Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            LOGGER.warn(String.format("Failed to migrate property: %s", propertyName), e);
            return;
        }

        // Valid TCP ports are 1 to 65535, so "0" or "70000" is logged and dropped here.
        if (port < 1 || port > 65535) {
            LOGGER.warn("Failed to migrate property: {} (bad port value: {})", propertyName, port);
            return;
        }

        LOGGER.info("Migrated port {}: {}", propertyName, port);
        consumer.accept(port);
    }
}
