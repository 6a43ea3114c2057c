/*
 * Checked exception for failures starting or stopping the legacy client API, carrying a message, a
 * cause or both.
 */
package ch.hin.hinac2.legacy.clientapi;

import ch.hin.hinac2.AccessClientException;

public class ClientApiException extends AccessClientException {
  public ClientApiException(String message) {
    super(message);
  }

  public ClientApiException(String message, Throwable cause) {
    super(message, cause);
  }

  public ClientApiException(Throwable cause) {
    super(cause);
  }
}
