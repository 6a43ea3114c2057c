/*
 * Contract for reading the current web proxy configuration and keeping it refreshed in the
 * background, telling registered listeners when a refresh stores new data.
 */
package ch.hin.hinac2.legacy.proxy.web.config;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.legacy.proxy.web.config.beans.WebProxyConfig;

public interface WebProxyConfigManager {

    void addListener(Listener listener);

    void removeListener(Listener listener);

    WebProxyConfig loadStoredConfig(HINEnv env);

    void startPeriodicConfigurationUpdate();

    void stopPeriodicConfigurationUpdate();

    interface Listener {
        void onConfigUpdated();
    }

}
