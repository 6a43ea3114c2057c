/*
 * Reads the web proxy configuration that ships as a classpath resource, choosing the JSON file by
 * environment. Only PROD and PREPROD have a bundled file, and any other environment is rejected
 * with IllegalStateException. WebProxyConfigManagerImpl uses it as the source when no usable
 * stored file exists.
 */
package ch.hin.hinac2.legacy.proxy.web.config;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.legacy.proxy.web.config.beans.WebProxyConfig;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BundledWebProxyConfigLoader extends AbstractWebProxyConfigLoader {

    private static final Logger LOGGER = LoggerFactory.getLogger(BundledWebProxyConfigLoader.class.getSimpleName());
    private static final String BUNDLED_PROXY_CONFIG_RESOURCE_PATH = "/bundled_proxy_config.json";
    private static final String BUNDLED_PREPROD_PROXY_CONFIG_RESOURCE_PATH = "/bundled_preprod_proxy_config.json";

    public BundledWebProxyConfigLoader(Configuration configuration) {
        super(configuration);
    }

    private String getPathToBundledConfig(HINEnv env) {
        return switch (env) {
            case PROD -> BUNDLED_PROXY_CONFIG_RESOURCE_PATH;
            case PREPROD -> BUNDLED_PREPROD_PROXY_CONFIG_RESOURCE_PATH;
            default -> throw new IllegalStateException("unknown environment env: " + env);
        };
    }

    @Override
    public WebProxyConfig loadConfiguration(HINEnv env) {
        // The path is resolved before anything is read, so an unsupported environment fails here
        // before any resource is opened.
        var pathToBundledConfig = getPathToBundledConfig(env);
        LOGGER.debug("Loading bundled web proxy configuration file for environment {}", env);
        // The try-with-resources closes the stream after parsing. An IOException from parsing or
        // from closing becomes an IllegalStateException that carries the resource path.
        try (var resourceInput = BundledWebProxyConfigLoader.class.getResourceAsStream(pathToBundledConfig)) {
            var webProxyConfig = WebProxyConfig.parse(resourceInput);
            LOGGER.info("Successfully loaded bundled web proxy configuration");
            return webProxyConfig;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load bundled proxy config, resource-path: " + pathToBundledConfig ,e);
        }
    }
}
