/*
 * Failure raised by a legacy proxy, such as a mail proxy that cannot bind its port; message and
 * cause go to AccessClientException.
 */
package ch.hin.hinac2.legacy.proxy;

import ch.hin.hinac2.AccessClientException;

public class ProxyException extends AccessClientException {

    public ProxyException(String message) {
        super(message);
    }

    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    public ProxyException(Throwable cause) {
        super(cause);
    }
}
