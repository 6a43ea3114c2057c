/*
 * Turns login autostart on or off by copying a bundled launch agent plist into a LaunchAgents
 * directory or deleting it from there, and treats the existence of that file as the enabled state.
 * Construction creates the directory if needed and rewrites an already installed plist from the
 * bundled resource.
 */
package ch.hin.hinac2.macos.system;

import ch.hin.hinac2.AccessClientException;
import ch.hin.hinac2.system.AutostartProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacAutostartProvider implements AutostartProvider {

	private static final Logger LOGGER = LoggerFactory.getLogger(MacAutostartProvider.class);
	
	private static final String LAUNCHD_LABEL = "ch.hin.client";
	
	private final Path pathToPlist;
	
	/**
	 * Defaults to the per-user LaunchAgents folder under the home directory.
	 */
	public MacAutostartProvider() {
		this(Paths.get(System.getProperty("user.home"), "Library/LaunchAgents"));
	}
	
	public MacAutostartProvider(Path launchAgentsDirectory) {
		pathToPlist = launchAgentsDirectory.resolve("ch.hin.client.plist");
		ensureLaunchAgentsDirectoryExists();
		// Runs after the directory step and overwrites the plist only when one already exists.
		updateExistingLaunchAgentRegistration();
	}
		
	private void ensureLaunchAgentsDirectoryExists() {
		// The directory that the plist goes to, as passed to the constructor.
		final Path path = pathToPlist.getParent();
		try {
			Files.createDirectories(path);
		} catch(IOException e) {
			// A failure is only logged. A later enable then fails in Files.copy and surfaces as
			// AccessClientException.
			LOGGER.warn("Failed to create LaunchAgents directory)", e);
		}
	}
	
	private void updateExistingLaunchAgentRegistration() {
		if (isAutostartEnabled()) {
			try {
				setAutostartEnabled(true);
			} catch (AccessClientException e) {
				LOGGER.warn("Failed to update existing Launch Agent registration", e);
			}
		}
	}

	@Override
	public boolean isAutostartEnabled() {
		return Files.exists(pathToPlist);
	}

	@Override
	public void setAutostartEnabled(final boolean enable) throws AccessClientException {
		if (enable) {
			try (final InputStream launchAgentResource = AutostartProvider.class.getResourceAsStream("/ch.hin.client.plist")) {
				Files.copy(launchAgentResource, pathToPlist, StandardCopyOption.REPLACE_EXISTING);
				LOGGER.info("Installed launch agent: {}", pathToPlist);
				
			} catch (IOException e) {
				throw new AccessClientException("Failed to add launch agent plist", e);
			}
			
		// disable autostart
		} else {
			try {
				// Files.delete throws if the plist is already absent, so disabling twice raises
				// AccessClientException.
				Files.delete(pathToPlist);
				LOGGER.info("Removed launch agent: {}", pathToPlist);
			} catch (IOException e) {
				throw new AccessClientException("Failed to remove launch agent plist", e);
			}
		}
	}

}
