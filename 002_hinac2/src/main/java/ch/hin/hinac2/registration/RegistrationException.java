/*
 * Failure of identity registration; its cause chain tells transient failures apart from the rest.
 */
package ch.hin.hinac2.registration;

import ch.hin.hinac2.backend.CredMapperException;

import java.io.IOException;

public class RegistrationException extends Exception {

    public RegistrationException(String message) {
        super(message);
    }

    public RegistrationException(String message, Throwable cause) {
        super(message, cause);
    }

    public RegistrationException(Throwable cause) {
        super(cause);
    }

    /**
     * The sign-in service could not be reached or failed (5xx); trying again later may succeed.
     */
    public boolean isTransientError() {
        // The walk starts at the cause. Any IOException in the chain, or any CredMapperException
        // with status 500 or above, makes the error transient: a 503 is transient, but a 401 or a
        // status of 0 is not.
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            if (t instanceof IOException) {
                return true;
            }
            if (t instanceof CredMapperException credMapperException && credMapperException.getStatus() >= 500) {
                return true;
            }
        }
        return false;
    }
}
