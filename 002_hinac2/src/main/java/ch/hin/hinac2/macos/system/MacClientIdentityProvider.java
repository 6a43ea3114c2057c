/*
 * Reads the authenticator id from a fixed system-wide file, trims surrounding whitespace, and
 * returns FALLBACK_ID when the content is blank or the file cannot be read.
 */
package ch.hin.hinac2.macos.system;

import ch.hin.hinac2.system.ClientIdentityProvider;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacClientIdentityProvider implements ClientIdentityProvider {

	private static Logger LOGGER = LoggerFactory.getLogger(MacClientIdentityProvider.class);
	
	private static final String PATH_TO_AUTHENTICATOR_ID = "/Library/Application Support/ch.hin.client/unique_authenticator_id";
	
	private static final String FALLBACK_ID = "00000000-0000-0000-0000-000000000000";
	
	@Override
	public String getUniqueAuthenticatorId() {
		// Read errors, including a missing file, are caught below, so callers get FALLBACK_ID
		// instead of an exception.
		try {
			final String authenticatorId = Files.readString(Path.of(PATH_TO_AUTHENTICATOR_ID)).trim();
			if (authenticatorId == null || authenticatorId.isBlank()) {
				LOGGER.warn("Empty or non-existent authenticator found in file, falling back to empty id");
				return FALLBACK_ID;
			}
			return authenticatorId;
		} catch (IOException e) {
			LOGGER.warn("Failed to read unique authenticator id from file, falling back to empty id", e);
			return FALLBACK_ID;
		}
	}

}
