package ch.hin.hinac2.system;

import ch.hin.hinac2.AccessClientException;

/**
 * Starts the client when the user logs in.
 */
public interface AutostartProvider {

    boolean isAutostartEnabled();

    /**
     * Failure is reported through AccessClientException rather than a return value.
     */
    void setAutostartEnabled(boolean enabled) throws AccessClientException;
}
