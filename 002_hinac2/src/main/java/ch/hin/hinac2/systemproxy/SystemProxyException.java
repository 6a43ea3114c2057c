/*
 * Exception for system proxy operations; each constructor passes a message, a cause, or both
 * straight to AccessClientException.
 */
package ch.hin.hinac2.systemproxy;

import ch.hin.hinac2.AccessClientException;

public class SystemProxyException extends AccessClientException {
    public SystemProxyException(String message) {
        super(message);
    }

    public SystemProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public SystemProxyException(Throwable cause) {
        super(cause);
    }
}
