package ch.hin.hinac2.identity;

/**
 * The migration of an old client's identity failed at the server.
 */
public class MigrationException extends IdentityException {

    /**
     * Extends IdentityException, so its cause-chain checks apply here too.
     */
    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
