/*
 * Registers, at most once per JVM, a shutdown hook that starts the application again as the JVM
 * exits. A static flag read and written inside the synchronized method makes later calls log a
 * warning and return. On macOS the hook runs osascript to open the installed app bundle after a
 * delay; on other systems it starts the launcher file directly. A missing launcher path or a
 * failed process start is logged, never thrown.
 */
package ch.hin.hinac2.utils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestartHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(RestartHelper.class);

    /**
     * Set only after the hook is added; guarded by the class lock because restartOnShutdown is
     * static synchronized.
     */
    private static boolean hasAddedRestartHook = false;

    public synchronized static void restartOnShutdown () {
        if (hasAddedRestartHook) {
            LOGGER.warn("Already requested exit and restart, not doing anything");
            return;
        }
        // Nothing runs now; the body executes only once JVM shutdown begins, so the new process is
        // started while this one exits.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                File launcher = Install4jLauncherUtil.getPathToLauncher();
                if (launcher != null) {
                    LOGGER.info("Restarting: {}", launcher);
                    // On macOS the launcher path is only checked for null and logged; the script
                    // opens a fixed bundle path instead.
                    if (OSHelper.isMac()) {
                        // Reopen the installed app bundle after a short delay
                        ProcessBuilder builder = new ProcessBuilder(
                                "/usr/bin/osascript",
                                "-e", "delay 2",
                                "-e", "do shell script \"open '/Applications/HIN Client.app'\""
                        );
                        // start() returns as soon as osascript is launched; the script itself
                        // waits 2 seconds before running open, so this exit is not held up.
                        builder.start();
                    } else {
                        ProcessBuilder builder = new ProcessBuilder(launcher.getAbsolutePath());
                        builder.start();
                    }
                } else {
                    LOGGER.error("Failed to restart application on shutdown (unable to determine path to launcher");
                }
            } catch (IOException e) {
                // Only logged, because a shutdown hook has no caller to pass the exception to.
                LOGGER.error("Failed to restart application on shutdown", e);
            }
        }));
        hasAddedRestartHook = true;
    }

}
