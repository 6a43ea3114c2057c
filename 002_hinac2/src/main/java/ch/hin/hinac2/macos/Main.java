/*
 * The macOS entry point. It sets up the Log4j environment and then launches AccessClient. The
 * callback passed to launch reports that another instance is running and ends the process with
 * status 0.
 */
package ch.hin.hinac2.macos;

import ch.hin.hinac2.Launcher;

/**
 * Main Application Entry-Point for macOS
 */
public class Main extends Launcher {

    public static void main(String[] args) {
        setLog4jEnvironment();
        launch(args, AccessClient.class, () -> {
                                         System.err.println("Another instance is already running");
                                         System.exit(0);
                                         });
    }
}
