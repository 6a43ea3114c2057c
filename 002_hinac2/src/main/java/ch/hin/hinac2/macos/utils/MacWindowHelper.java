/*
 * Brings the application's windows forward by running an executable named windowHelper and waiting
 * for it to finish. A missing or non-executable file, a failed start, an interrupt or a nonzero
 * exit code is only logged, so bringToFront never throws for these cases.
 */
package ch.hin.hinac2.macos.utils;

import ch.hin.hinac2.utils.WindowHelper;

import java.io.File;
import java.io.IOException;

import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacWindowHelper implements WindowHelper {

    private final static Logger LOGGER = LoggerFactory.getLogger(MacWindowHelper.class);

    @Override
    public void bringToFront(Stage stage) {
        // Runs an external helper executable that brings the application
        // windows to the front.
        try {
            // The relative path is resolved against the process's current working directory, not
            // the application's install location.
            File helperScript = new File("./windowHelper");
            LOGGER.info(helperScript.getAbsolutePath());
            if (!helperScript.exists() || !helperScript.canExecute()) {
                LOGGER.warn("Failed to locate helper script, or helper script not executable, not running");
                return;
            }

            // waitFor blocks the calling thread until the helper exits.
            int code = new ProcessBuilder(helperScript.getAbsolutePath())
                    .start()
                    .waitFor();

            if (code != 0) {
                LOGGER.warn("Helper script terminated with non-zero exit code: " + code);
            } else {
                LOGGER.debug("Helper script terminated successfully");
            }

        } catch (IOException | InterruptedException e) {
            LOGGER.warn("Failed to launch helper script", e);
        }
    }
}
