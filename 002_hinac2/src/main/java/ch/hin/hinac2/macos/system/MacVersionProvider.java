/*
 * Reports the major release number of the Darwin kernel, read through sysctl, and answers false to
 * the terminal server query on this platform.
 */
package ch.hin.hinac2.macos.system;

import ch.hin.hinac2.system.OSVersionProvider;

import com.sun.jna.Memory;
import com.sun.jna.platform.mac.SystemB;
import com.sun.jna.ptr.IntByReference;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacVersionProvider implements OSVersionProvider {
	private static final Logger LOGGER = LoggerFactory.getLogger(MacVersionProvider.class);

	@Override
	public Optional<Long> getOSVersion() {
		// read the Darwin release via sysctl
		final Memory buffer = new Memory(256);
		final IntByReference bufferLength = new IntByReference(256);
		// Fills up to 256 bytes with the kern.osrelease string. A nonzero result returns an empty
		// Optional instead of throwing.
		final int result = SystemB.INSTANCE.sysctlbyname("kern.osrelease", buffer, bufferLength, null, 0);
		if (result != 0) {
			LOGGER.error("Failed to determine Darwin version (kern.osrelease), sysctlbyname result: {}", result);
			return Optional.empty();
		}
		
		try {
			// Only the part before the first dot is parsed, so "23.4.0" gives 23.
			// NumberFormatException is an IllegalArgumentException, so a non-numeric part is
			// caught below.
			final String[] versionComponents = buffer.getString(0, "ASCII").split("\\.");
			final long majorVersion = Long.parseLong(versionComponents[0]);
			return Optional.of(majorVersion);
		} catch (IllegalArgumentException e) {
			LOGGER.error("Failed to parse Darwin version", e);
			return Optional.empty();
		}	
	}

	@Override
	public boolean isWindowsTerminalServer() {
		return false;
	}

}
