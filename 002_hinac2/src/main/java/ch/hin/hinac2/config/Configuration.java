package ch.hin.hinac2.config;

import ch.hin.hinac2.config.beans.Config;

/**
 * The client's persistent configuration.
 */
public interface Configuration {

    Config getConfig();

    /**
     * Writes the current Config. Failures surface as ConfigurationException.
     */
    void save() throws ConfigurationException;

    /**
     * True when no configuration file existed and defaults were written.
     */
    boolean isFirstLaunch();
}
