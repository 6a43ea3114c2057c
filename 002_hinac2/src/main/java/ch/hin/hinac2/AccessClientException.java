/*
 * Its three constructors pass a message, a cause, or both straight to Exception and add nothing of
 * their own.
 */
package ch.hin.hinac2;

/**
 * Base of the client's checked exceptions.
 */
public class AccessClientException extends Exception {

    public AccessClientException(String message) {
        super(message);
    }

    public AccessClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public AccessClientException(Throwable cause) {
        super(cause);
    }
}
