/*
 * Loads and stores the application's Config as indented JSON in client.config inside one
 * configuration directory. Construction reads the file right away. A readable file is parsed
 * leniently, a missing or unreadable one is replaced by defaults and written back, and one that
 * fails to parse yields defaults plus a copy named client.config.unreadable. getConfig hands out
 * the same Config object that save serializes, so callers change it in place and then call save.
 */
package ch.hin.hinac2.config;

import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.utils.OSHelper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONConfiguration implements Configuration {
	private static final Logger LOGGER = LoggerFactory.getLogger(JSONConfiguration.class);

	private static final String CONFIG_FILE_NAME = "client.config";

	/**
	 * Static, so it is shared by every instance; nothing in this class sets it back to false once
	 * any instance takes the defaults path.
	 */
	static boolean firstLaunch = false;

	private final File configDir;

	private Config config;

	public JSONConfiguration() throws ConfigurationException {
		this.configDir = OSHelper.getConfigDirectory();

		// Migration must run before readConfig, otherwise a missing target file would be written
		// with defaults and the move would then be skipped because that file now exists.
		if(OSHelper.isWindows() && !OSHelper.isEnterpriseModeEnabled())
			migrateExistingConfiguration();

		LOGGER.info("Using configuration from file: {}", configDir);
		this.readConfig();
	}

	public JSONConfiguration(File configDir) throws ConfigurationException {
		this.configDir = configDir;
		this.readConfig();
	}

	private void readConfig() throws ConfigurationException {
		try {
			configDir.mkdirs();
			File configFile = new File(configDir, CONFIG_FILE_NAME);
			if (configFile.exists() && configFile.isFile() && configFile.canRead()) {
				ObjectMapper mapper = new ObjectMapper();
				mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
				// Lenient reading: keys the Config class does not know are skipped, and JSON nulls
				// for primitive fields are accepted instead of failing the whole read.
				mapper.configure(DeserializationFeature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
				mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
				config = mapper.readValue(configFile, Config.class);
				LOGGER.debug("Successfully read configuration from: " + configFile + ", env: " + config.getHINEnv());
			} else {
				LOGGER.info("Using default configuration (config file does not yet exist, first launch)");
				// Only a missing or unreadable file is saved with defaults. A file that fails to
				// parse keeps its content: the catch below does not save, and keeps a copy.
				this.config = Config.createDefault();
				firstLaunch = true;
				save();
			}
		} catch(IOException e) {
			LOGGER.error("Failed to load configuration (malformed JSON?), falling back to empty config", e);
			this.config = Config.createDefault();
			// A copy is kept, so that the next save does not lose the file's content.
			try {
				Files.copy(new File(configDir, CONFIG_FILE_NAME).toPath(), new File(configDir, CONFIG_FILE_NAME + ".unreadable").toPath(),
						StandardCopyOption.REPLACE_EXISTING);
			} catch(IOException copyException) {
				LOGGER.warn("Failed to keep a copy of the unreadable configuration", copyException);
			}
		}
	}

	@Override
	public void save() throws ConfigurationException {
		File configFile = new File(configDir, CONFIG_FILE_NAME);
		configDir.mkdirs();
		ObjectMapper mapper = new ObjectMapper();
		mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		mapper.enable(SerializationFeature.INDENT_OUTPUT);
		try {
			mapper.writeValue(configFile, config);
			LOGGER.debug("Wrote configuration to: {}", configFile);
		} catch(IOException e) {
			throw new ConfigurationException("Failed to save configuration", e);
		}
		// Applied after every successful write, including the defaults written on first launch.
		restrictFilePermissions(configFile);
	}

	@Override
	public Config getConfig() {
		return config;
	}

	@Override
	public boolean isFirstLaunch(){
		return firstLaunch;
	}

	private void restrictFilePermissions(File configFile) {
		Path configFilePath = configFile.toPath();
		try {
			// Only on macOS is the file set to owner read-write plus group read; elsewhere save
			// leaves permissions as the file system created them.
			if(OSHelper.isMac()) {
				Set<PosixFilePermission> perms = new HashSet<>();
				perms.add(PosixFilePermission.OWNER_READ);
				perms.add(PosixFilePermission.OWNER_WRITE);
				perms.add(PosixFilePermission.GROUP_READ);
				Files.setPosixFilePermissions(configFilePath, perms);
			}
		} catch(IOException e) {
			LOGGER.warn("Failed to restrict file permissions on config, continuing anyway", e);
		}
	}

	private void migrateExistingConfiguration() {
		// The target file under getWindowsConfigDir(false) wins: if it already exists, nothing is
		// moved and the source file is left alone.
		File configDir = new File(OSHelper.getWindowsConfigDir(false), CONFIG_FILE_NAME);
		if(configDir.exists())
			return;

		File migrateDir = new File(OSHelper.getWindowsConfigDir(true), CONFIG_FILE_NAME);
		if(migrateDir.exists() && migrateDir.canRead()) {
			LOGGER.info("Migrating an existing configuration from roaming to local: {}", migrateDir.getAbsolutePath());
			try {
				// ATOMIC_MOVE can fail where an atomic rename is impossible, for example across
				// file systems. That failure is only logged, and readConfig then finds no file and
				// writes defaults.
				Files.move(migrateDir.toPath(), configDir.toPath(), StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException e) {
				LOGGER.error("Failed to migrate existing roaming configuration at: {}, ignoring", migrateDir);
			}
		}
	}

}
