package ch.hin.hinac2.legacy.proxy.web.config;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.legacy.proxy.web.config.beans.WebProxyConfig;
import ch.hin.hinac2.utils.OSHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebProxyConfigRepository {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebProxyConfigRepository.class);
    /**
     * The %s is filled with the display version, e.g. version 2.1 gives webproxy_2.1.config.
     */
    private static final String VERSION_SPECIFIC_FILENAME_PROD = "webproxy_%s.config";
    private static final String VERSION_SPECIFIC_FILENAME_PREPROD = "webproxy_%s.preprod.config";
    private static final String VERSION_SPECIFIC_FILENAME_INT = "webproxy_%s.int.config";
    private static final String DEFAULT_FILENAME_PROD = "webproxy.config";
    private static final String DEFAULT_FILENAME_PREPROD = "webproxy.preprod.config";
    private static final String DEFAULT_FILENAME_INT = "webproxy.int.config";

    private final File baseDir;

    public WebProxyConfigRepository() {
        this(OSHelper.getRuntimeDirectory());
    }

    public WebProxyConfigRepository(File baseDir) {
        if (baseDir == null) {
            throw new IllegalArgumentException("Base directory must be specified");
        }
        this.baseDir = baseDir;
    }

    /**
     * Retrieve the web proxy config for the specified HIN env and HINAC-version.
     * If {@code version} is null, the most generic config will be returned.
     * If no config can be found, null will be returned.
     */
    public WebProxyConfig getConfiguration(HINEnv env, String version) {
        // A file that exists but does not parse is deleted and null is returned.
        return readAndParseConfigFromFile(version == null ? getDefaultConfigFile(env) : getVersionSpecificConfigFile(env, version));
    }

    /**
     * Create or update a web proxy configuration.
     * If such a file already exists for this {@code version}, it will be overwritten (only if it changed, see below).
     * If {@code version} is null, a default config will be persisted.
     * If new data could be stored, `true` will be returned.
     * If unable to parse {@code newConfigData} (= malformed JSON),
     * reading/writing/updating the file fails, or the new config didn't change, `false` will be returned.
     */
    public boolean createOrUpdateConfiguration(byte[] newConfigData, HINEnv env, String version) {
        // A null version is allowed and means the default file.
        if (newConfigData == null || env == null) {
            throw new IllegalArgumentException("New config data and environment must not be null");
        }

        var configVersionText = version == null ? "default" : version; // temp helper for readable logging
        // step 1: try to parse the config, if it can't be parsed change nothing and return
        try ( var inputStream = new ByteArrayInputStream(newConfigData) ) {
            // The parsed result is discarded; parsing only validates so malformed data never
            // replaces a good file.
            WebProxyConfig.parse(inputStream);
        } catch (IOException e) {
            // Logs the raw version, which may be null, unlike the other messages.
            LOGGER.warn("Ignoring new proxy configuration {}/{}, can not parse (malformed JSON?)", env, version, e);
            return false;
        }
        var file = version == null ? getDefaultConfigFile(env) : getVersionSpecificConfigFile(env, version);
        // A missing file counts as a change and returns true when written.
        if (!file.exists()) {
            // if doesn't exist, don't check for changes, just write the file
            LOGGER.info("Storing new proxy configuration {}/{} at: {}", env, configVersionText, file);
            try {
                Files.write(file.toPath(), newConfigData);
                return true;
            } catch (IOException e) {
                LOGGER.warn("Failed to store new proxy configuration {}/{} at: {}, overwriting", env, configVersionText, file, e);
                return false;
            }
        }
        // file already exists, read and compare the contents first, then write
        try {
            byte[] oldConfigData = Files.readAllBytes(file.toPath());
            // Byte comparison, so reformatted but equivalent JSON still counts as a change and
            // notifies listeners.
            if (!Arrays.equals(newConfigData, oldConfigData)) {
                LOGGER.info("Proxy configuration {}/{} has changed, storing new config", env, configVersionText);
                Files.write(file.toPath(), newConfigData);
                return true;
            } else {
                LOGGER.info("Proxy configuration {}/{} is unchanged", env, configVersionText);
                return false;
            }
        } catch (IOException e) {
            // An unreadable existing file is replaced and reported as a change.
            LOGGER.warn("Failed to read existing proxy configuration {}/{} from {}, overwriting", env, configVersionText, file, e);
            try {
                Files.write(file.toPath(), newConfigData);
                return true;
            } catch (IOException e2) {
                LOGGER.warn("Proxy configuration {}/{} could not be saved (multiple failures, see previous logs)", env, configVersionText, e2);
                return false;
            }
        }
    }

    /**
     * Delete the web proxy configuration file for this environment and version, if such a file exists.
     * If {@code version} is null, the default config will be used.
     */
    public void deleteConfiguration(HINEnv env, String version) {
        var file = version == null ? getDefaultConfigFile(env) : getVersionSpecificConfigFile(env, version);
        try {
            LOGGER.info("Deleting proxy configuration at: {}", file);
            // A missing file is not an error; delete failures are only logged.
            Files.deleteIfExists(file.toPath());
        } catch (IOException e) {
            LOGGER.warn("Failed to delete proxy configuration at: {}", file, e);
        }
    }

    // returns null and logs exception if any errors occurred while reading the file
    private WebProxyConfig readAndParseConfigFromFile(File file) {
        // Missing and unreadable files both yield null without logging, the same as a parse
        // failure.
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        try (InputStream inputStream = new FileInputStream(file);
             BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream)) {
            return WebProxyConfig.parse(bufferedInputStream);
        } catch (IOException e) {
            LOGGER.warn("Reading proxy configuration from path " + file + " failed: " + e.getMessage(), e);
            // try to delete the malformed (or broken) file
            if (!file.delete()) {
                LOGGER.warn("Failed to delete unreadable or malformed file at {}", file);
            }
        }
        return null;
    }

    private File getVersionSpecificConfigFile(HINEnv env, String version) {
        return switch (env) {
            case PREPROD -> new File(baseDir, String.format(VERSION_SPECIFIC_FILENAME_PREPROD, version));
            case INT -> new File(baseDir, String.format(VERSION_SPECIFIC_FILENAME_INT, version));
            // Every environment other than PREPROD and INT, PROD included, maps to the PROD file
            // name.
            default -> new File(baseDir, String.format(VERSION_SPECIFIC_FILENAME_PROD, version));
        };
    }

    private File getDefaultConfigFile(HINEnv env) {
        return switch (env) {
            case PREPROD -> new File(baseDir, DEFAULT_FILENAME_PREPROD);
            case INT -> new File(baseDir, DEFAULT_FILENAME_INT);
            default -> new File(baseDir, DEFAULT_FILENAME_PROD);
        };
    }
}
