/*
 * Provides two restart helpers. One is a modal JavaFX dialog that lets the user quit immediately.
 * The other is a one-time JVM shutdown hook that starts the application again as the process ends.
 * hasAddedRestartHook, guarded by the class lock, turns repeat restartOnShutdown calls into
 * no-ops.
 */
package ch.hin.hinac2.utils;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestartHelper.class);

    private static boolean hasAddedRestartHook = false;

    private RestartHelper() {
    }

    public static void showRestartNecessaryAlert(ResourceBundle resources) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.initStyle(StageStyle.UTILITY);
        alert.setGraphic(null);
        alert.setTitle(resources.getString("info.restartNecessary.title"));
        alert.setHeaderText(resources.getString("info.restartNecessary.title"));
        alert.setContentText(resources.getString("info.restartNecessary.content"));
        // ButtonType(String) carries ButtonData.OTHER, which is what the check below tests. The
        // alert's own OK button has OK_DONE, so other choices leave the application running.
        final ButtonType quitButtonType = new ButtonType(resources.getString("common.quitNow"));
        alert.getButtonTypes().add(quitButtonType);

        // Blocks until the dialog closes and must run on the JavaFX application thread.
        Optional<ButtonType> buttonType = alert.showAndWait();
        if (buttonType.isPresent() && buttonType.get().getButtonData() == ButtonBar.ButtonData.OTHER) {
            LOGGER.info("User initiated shutdown, quitting HIN Client");
            Platform.exit();
        }
    }

    /**
     * Only registers the hook; the restart happens when the JVM later shuts down. The flag is set
     * after addShutdownHook, so if registration throws (for example when shutdown is already
     * running) it stays false.
     */
    public static synchronized void restartOnShutdown() {
        if (hasAddedRestartHook) {
            LOGGER.warn("Already requested exit and restart, not doing anything");
            return;
        }

        Thread restartHook = new Thread(() -> {
            try {
                File launcherPath = Install4jLauncherUtil.getPathToLauncher();
                if (launcherPath != null) {
                    LOGGER.info("Restarting: {}", launcherPath);
                    if (OSHelper.isMac()) {
                        // Reopen the application bundle after a 2 second delay
                        new ProcessBuilder("/usr/bin/osascript", "-e", "delay 2", "-e", "do shell script \"open '/Applications/HIN Client.app'\"").start();
                    } else {
                        // Elsewhere, the launcher path is executed directly. On macOS it is only
                        // checked and logged, while osascript opens the fixed /Applications bundle
                        // after a 2-second delay. Start failures are logged, not retried.
                        new ProcessBuilder(launcherPath.getAbsolutePath()).start();
                    }
                } else {
                    LOGGER.error("Failed to restart application on shutdown (unable to determine path to launcher");
                }
            } catch (IOException ex) {
                LOGGER.error("Failed to restart application on shutdown", ex);
            }
        });
        Runtime.getRuntime().addShutdownHook(restartHook);
        hasAddedRestartHook = true;
    }
}
