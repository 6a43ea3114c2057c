package ch.hin.hinac2.backend;

/**
 * A call to the sign-in service failed; the HTTP status is 0 when none was received.
 */
public class CredMapperException extends Exception {

    private final int status;

    public CredMapperException(String message) {
        this(message, null, 0);
    }

    public CredMapperException(String message, int status) {
        this(message, null, status);
    }

    public CredMapperException(String message, Throwable cause) {
        this(message, cause, 0);
    }

    public CredMapperException(String message, Throwable cause, int status) {
        // A status of 0 means no response was received, so no HTTP suffix is added; status 503
        // appends " (HTTP 503)" to the message.
        super(status == 0 ? message : message + " (HTTP " + status + ")", cause);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
