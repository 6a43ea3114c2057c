package ch.hin.hinac2.system;

import java.util.Optional;

/**
 * Implementations report the OS version and whether the process runs on a Windows terminal server
 * session host.
 */
public interface OSVersionProvider {
  /**
   * Returns the version of the current operating system.
   * If the current operating system has no numeric version string,
   * returns an empty Optional.
   *
   * @return The major os version number, or empty optional
   */
  Optional<Long> getOSVersion();

  /**
   * Checks whether the current system is running as a
   * windows terminal services/remote desktop session host.
   *
   * @return True if terminal services installed and session host. False otherwise
   */
  boolean isWindowsTerminalServer();
}
