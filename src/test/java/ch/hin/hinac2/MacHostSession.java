package ch.hin.hinac2;

import java.io.IOException;
import java.nio.file.Paths;

import mac.standin.MacHost;
import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Runs the tests on the macOS host stand-in (stubs/mac), as the start command runs the client.
 */
public class MacHostSession implements LauncherSessionListener {

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            // Runs once when the launcher session opens, before any test; without the
            // mac.frameworks property Paths.get throws.
            MacHost.prepare(Paths.get(System.getProperty("mac.frameworks")));
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
