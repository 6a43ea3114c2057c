package ch.hin.hinac2.cli;

import ch.hin.hinac2.cli.messages.Messages;

/**
 * Command-line control surface for the client.
 */
public interface CLI {

    /**
     * The flag decides whether the SOCKS5 startup check runs.
     */
    void start(boolean doSocks5StartupCheck) throws CLIException;
    void stop() throws CLIException;

    /**
     * Handles a request for a CLI.
     * In case of an unexpected error it sets the result to CLIResult.INTERNAL_ERROR and the error message of the response.
     * @param request The request to process.
     * @return The response.
     * @throws IllegalArgumentException If the request is null.
     */
    Messages.CLIResponse handleRequest(Messages.CLIRequest request);

}
