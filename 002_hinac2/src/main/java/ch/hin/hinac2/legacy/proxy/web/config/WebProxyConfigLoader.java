/*
 * Contract for getting one environment's web proxy configuration from a single source.
 */
package ch.hin.hinac2.legacy.proxy.web.config;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.legacy.proxy.web.config.beans.WebProxyConfig;

public interface WebProxyConfigLoader {

    WebProxyConfig loadConfiguration(HINEnv env);

}
