package ch.hin.hinac2.macos.system;

import ch.hin.hinac2.system.PrivilegedExecutionDetector;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines whether the client is in privileged execution mode by running {@code /usr/bin/id -u} and checking whether the id is zero (i.e. root).
 */
public class MacPrivilegedExecutionDetector implements PrivilegedExecutionDetector {

	private static final Logger LOGGER = LoggerFactory.getLogger(MacPrivilegedExecutionDetector.class);
	
	@Override
	public boolean isPrivileged() {
		try {
			final Process idProcess = new ProcessBuilder().command("/usr/bin/id", "-u").start();
			// The output is decoded with the platform default charset; trimming removes the
			// trailing newline.
			final String uidString = new String(idProcess.getInputStream().readAllBytes()).trim();
			LOGGER.debug("Output of /usr/bin/id -u: {}", uidString);
			
			// only UID 0 (root) counts as privileged
			return uidString.equals("0");
			
		} catch (IOException e) {
			LOGGER.warn("Failed to determine privileged execution, assuming unprivileged", e);
			// A failure to start or read the process results in unprivileged rather than an error.
			return false;
		}
	}

}
