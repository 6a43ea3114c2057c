/*
 * Shared base for the web proxy config loaders: keeps the configuration it is given and creates
 * one repository per loader over the default runtime directory.
 */
package ch.hin.hinac2.legacy.proxy.web.config;

import ch.hin.hinac2.config.Configuration;

abstract class AbstractWebProxyConfigLoader implements WebProxyConfigLoader {

    protected final Configuration configuration;
    protected final WebProxyConfigRepository repository;

    AbstractWebProxyConfigLoader(Configuration configuration) {
        this.configuration = configuration;
        this.repository = new WebProxyConfigRepository();
    }

}
