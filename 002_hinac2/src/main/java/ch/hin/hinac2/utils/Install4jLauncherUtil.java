package ch.hin.hinac2.utils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reaches the install4j launcher runtime, which is present only in an installed client; it is
 * called by reflection because its API is not a build dependency.
 */
public class Install4jLauncherUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(Install4jLauncherUtil.class);

    private static final String SPLASH_SCREEN_CLASS = "com.install4j.api.launcher.SplashScreen";
    // Set by the install4j launcher to the path of the launcher executable.
    private static final String LAUNCHER_PATH_PROPERTY = "exe4j.moduleName";

    private Install4jLauncherUtil() {
    }

    public static void hideSplashScreen() {
        try {
            // hide is static, hence invoke(null); outside an installed client the class is absent
            // and only a warning is logged.
            Class.forName(SPLASH_SCREEN_CLASS).getMethod("hide").invoke(null);
        }
        catch (ReflectiveOperationException | LinkageError e) {
            LOGGER.warn("Failed to hide the install4j splash screen", e);
        }
    }

    /**
     * @return the launcher executable, or null when not started through an install4j launcher
     */
    public static File getPathToLauncher() {
        final String launcherPath = System.getProperty(LAUNCHER_PATH_PROPERTY);
        // An empty property counts as absent.
        return StringUtils.isNullOrEmpty(launcherPath) ? null : new File(launcherPath);
    }
}
