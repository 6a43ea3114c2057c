/*
 * Unchecked exception that keeps a message and the underlying Exception as its cause, so callers
 * need not declare it.
 */
package ch.hin.hinac2.backend;

public class CTSdkRuntimeException extends RuntimeException {

    public CTSdkRuntimeException(String message, Exception cause) {
        super(message, cause);
    }

}
