/*
 * Signals failures when starting or stopping a CLI, carrying a message, a cause, or both.
 */
package ch.hin.hinac2.cli;

import ch.hin.hinac2.AccessClientException;

public class CLIException extends AccessClientException {

    public CLIException(String message) {
        super(message);
    }

    public CLIException(String message, Throwable cause) {
        super(message, cause);
    }

    public CLIException(Throwable cause) {
        super(cause);
    }

}
