/*
 * Switches the Log4j root logger and all its descendant loggers to OFF in one call.
 */
package ch.hin.hinac2.utils;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;

public class LogUtil {

    private LogUtil() {
    }

    public static void turnOffLogging() {
        Configurator.setAllLevels(LogManager.ROOT_LOGGER_NAME, Level.OFF);
    }
}
