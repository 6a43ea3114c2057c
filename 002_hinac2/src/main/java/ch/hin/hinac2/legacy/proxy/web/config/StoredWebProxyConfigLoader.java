/*
 * Looks up the web proxy configuration that the repository stored on disk. It tries the file for
 * the running display version first and then the environment's default file. It returns null when
 * neither file exists or can be parsed, which tells the manager to use its bundled loader.
 */
package ch.hin.hinac2.legacy.proxy.web.config;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.legacy.proxy.web.config.beans.WebProxyConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StoredWebProxyConfigLoader, looks for a configuration file belonging to the current `HINAC Version`.
 * If no such configuration is available it will look for the unspecific (default) configuration.
 */
public class StoredWebProxyConfigLoader extends AbstractWebProxyConfigLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(StoredWebProxyConfigLoader.class);

    StoredWebProxyConfigLoader(Configuration configuration) {
        super(configuration);
    }

    @Override
    public WebProxyConfig loadConfiguration(HINEnv env) {
        LOGGER.info("Loading web proxy configuration for environment: {}", env);
        // This display-version string is also the key that fetchLatestConfiguration uses when it
        // saves a downloaded version-specific file, so a fresh download is what this lookup finds.
        String currentHINACVersion = Version.getDisplayVersion();
        // The repository returns null for a missing, unreadable or malformed file and deletes a
        // malformed one, so a broken version file leads straight to the default lookup.
        WebProxyConfig config = repository.getConfiguration(env, currentHINACVersion);
        if (config != null) {
            LOGGER.info("Successfully loaded web proxy configuration for {}/{}", env, currentHINACVersion);
            return config;
        } else {
            // A null version selects the default file, for example webproxy.preprod.config for
            // PREPROD.
            config = repository.getConfiguration(env, null);
            if (config != null) {
                LOGGER.info("Successfully loaded web proxy configuration for {}/default", env);
                return config;
            }
        }
        LOGGER.info("Inexistent or unreadable web proxy configuration for environment: {}", env);
        return null;
    }
}
