package ch.hin.hinac2.identity;

/**
 * A credential store failed with a platform status code.
 */
public class CredentialStorageException extends Exception {

    public CredentialStorageException(String message, int status) {
        // The status is appended in brackets, for example "Write failed [5]".
        super(message + " [" + status + "]");
    }
}
