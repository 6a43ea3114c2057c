/*
 * Copies settings from an older client's properties file into the current configuration. The file
 * is either hinclient.properties in the directory from OSHelper.getHINClient1ConfigDir() or a file
 * the caller passes in. runMigration loads the whole file first, then applies the session timeout
 * and the corporate HTTPS proxy port and host one at a time through configuration.getConfig(). A
 * missing or unreadable file aborts with ConfigurationException, while a bad single value is
 * logged and skipped so the remaining values still migrate.
 */
package ch.hin.hinac2.config.migration;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.utils.OSHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.function.IntConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigMigrator {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigMigrator.class);

    private static final String PROPERTY_SESSION_TIMEOUT = "session.timeout";
    private static final String PROPERTY_CORPORATE_HTTPS_PROXY_USE = "corporate.https.proxy.use";
    private static final String PROPERTY_CORPORATE_HTTPS_PROXY_PORT = "corporate.https.proxy.port";
    private static final String PROPERTY_CORPORATE_HTTPS_PROXY_HOST = "corporate.https.proxy.host";

    private final Configuration configuration;
    private final File propertyFilePath;

    public ConfigMigrator(Configuration configuration) {
        this.configuration = configuration;
        this.propertyFilePath = new File(OSHelper.getHINClient1ConfigDir(), "hinclient.properties");
    }

    /**
     * Takes the properties file explicitly instead of deriving it from the OS config directory.
     */
    public ConfigMigrator(Configuration configuration, File propertyFilePath) {
        this.configuration = configuration;
        this.propertyFilePath = propertyFilePath;
    }

    /**
     * No value is applied unless the file loads, because the IOException is wrapped and rethrown
     * before any property is read.
     */
    public void runMigration() throws ConfigurationException {
        Properties properties = new Properties();
        try (FileInputStream propertiesStream = new FileInputStream(propertyFilePath)) {
            properties.load(propertiesStream);
        } catch (IOException e) {
            throw new ConfigurationException("Failed to migrate HIN Client 1 configuration (properties failed to load)", e);
        }

        // An absent key leaves the timeout untouched; the value is parsed as a long and only
        // positive numbers are applied, so "0" or "-5" log a malformed warning and "abc" logs a
        // parse warning.
        String sessionTimeout = properties.getProperty(PROPERTY_SESSION_TIMEOUT);
        if (sessionTimeout != null) {
            try {
                long sessionTimeoutLong = Long.parseLong(sessionTimeout);
                if (sessionTimeoutLong > 0) {
                    configuration.getConfig().setSessionTimeout((int) sessionTimeoutLong);
                    LOGGER.info("Migrated session timeout value: {}", sessionTimeoutLong);
                } else {
                    LOGGER.warn("Failed to migrate session timeout value: {} (malformed)", sessionTimeoutLong);
                }
            } catch (NumberFormatException e) {
                LOGGER.warn("Failed to migrate session timeout value {}", sessionTimeout);
            }
        }

        // Boolean.parseBoolean is true only for "true" in any letter case, so a missing flag skips
        // both proxy values; when it is true the host is copied unchecked, even if its key is
        // absent.
        if (Boolean.parseBoolean(properties.getProperty(PROPERTY_CORPORATE_HTTPS_PROXY_USE))) {
            migratePort(properties, PROPERTY_CORPORATE_HTTPS_PROXY_PORT, configuration.getConfig()::setCorporateProxyPort);
            configuration.getConfig().setCorporateProxyHost(properties.getProperty(PROPERTY_CORPORATE_HTTPS_PROXY_HOST));
        }
    }

    /**
     * Calls the setter only for a value that parses as an int within 1 to 65535. For example
     * "8080" gives setter.accept(8080), "70000" logs a bad-port warning, "80a" logs the parse
     * exception, and a missing key returns silently.
     */
    private void migratePort(Properties properties, String propertyName, IntConsumer setter) {
        String sValue = properties.getProperty(propertyName);
        if (sValue == null) {
            // Property not set, nothing to migrate
            return;
        }

        int portValue;
        try {
            portValue = Integer.parseInt(sValue);
        } catch (NumberFormatException e) {
            LOGGER.warn(String.format("Failed to migrate property: %s", propertyName), e);
            return;
        }
        if (portValue < 1 || portValue > 65535) {
            LOGGER.warn("Failed to migrate property: {} (bad port value: {})", propertyName, portValue);
            return;
        }
        LOGGER.info("Migrated port {}: {}", propertyName, portValue);
        setter.accept(portValue);
    }
}
