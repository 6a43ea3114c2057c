/*
 * Thrown by Configuration.save; its one constructor takes a message and a cause.
 */
package ch.hin.hinac2.config;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
