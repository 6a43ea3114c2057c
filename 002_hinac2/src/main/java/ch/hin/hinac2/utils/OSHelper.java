package ch.hin.hinac2.utils;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinReg;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for platform detection and per-user file locations. Path methods support only
 * macOS and Windows and throw IllegalStateException elsewhere.
 */
public class OSHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(OSHelper.class);

    private static final String WIN_REG_KEY_ENTERPRISE_MODE = "SOFTWARE\\Health Info Net AG\\HIN Client\\EnterpriseMode";
    private static final String WIN_REG_VALUE_ENTERPRISE_MODE_ENABLED = "Enabled";

    /**
     * @return OS is mac
     */
    public static boolean isMac() {
        return Platform.isMac();
    }

    /**
     * @return OS is windows
     */
    public static boolean isWindows() {
        return Platform.isWindows();
    }

    /**
     * @return check if current OS is 64bit
     */
    public static boolean is64Bit() {
        final boolean is64;

        // On Windows, os.arch reflects the JVM rather than the OS, so the presence of the
        // ProgramFiles(x86) variable is used instead; it exists only on 64-bit Windows.
        if (System.getProperty("os.name").contains("Windows")) {
            is64 = (System.getenv("ProgramFiles(x86)") != null);
        } else {
            is64 = (System.getProperty("os.arch").contains("64"));
        }

        return is64;
    }

    /**
     * @return OS-Version
     */
    public static String getOSVersion () {
        return System.getProperty("os.version", "N/A");
    }

    /**
     * A non-identity default transform means the default screen scales user space, as on HiDPI
     * displays. This is not restricted to macOS.
     */
    public static boolean isMacRetinaDisplay() {

        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getDefaultScreenDevice().getDefaultConfiguration();

        return !gc.getDefaultTransform().isIdentity();
    }

    /**
     * "defaults read" exits with 0 only when AppleInterfaceStyle is set, which happens only in
     * dark mode. Any failure counts as light mode.
     */
    public static boolean isMacDarkModeEnabled() {
        try {

            final String[] commandArray = {
                    "defaults", "read", "-g", "AppleInterfaceStyle"
            };

            final Process process = Runtime.getRuntime().exec(commandArray);
            // The wait result is ignored. If the process is still running after 100 ms, exitValue
            // throws IllegalThreadStateException, which the catch turns into false.
            process.waitFor(100, TimeUnit.MILLISECONDS);
            return process.exitValue() == 0;

        } catch (final IOException | InterruptedException | IllegalThreadStateException ignored) {
            LOGGER.warn("Could not determine if macOS dark mode is being used. Falling back to default (light) mode");
        }

        return false;
    }

    /**
     * The Windows path is built from user.home and does not read %LocalAppData%, unlike
     * getAppDataDir.
     */
    public static File getRuntimeDirectory() {
        if (isMac()) {
            Path path = Paths.get(
                    System.getProperty("user.home"),
                    ".HIN",
                    "Client"
            );

            return path.toFile();
        }

        if (isWindows()) {
            Path path = Paths.get(
                    System.getProperty("user.home"),
                    "AppData",
                    "Local",
                    "HIN",
                    "Client"
            );

            return path.toFile();
        }

        throw new IllegalStateException("Unsupported operating system");
    }

    /**
     * Only HKLM's Enabled value equal to exactly 1 enables enterprise mode. A missing key, a
     * missing value, a wrong type or an access error all mean local mode.
     */
    public static boolean isEnterpriseModeEnabled() {
        if (!OSHelper.isWindows()) {
            return false;
        }

        // Check registry key
        try {
            int enabled = Advapi32Util.registryGetIntValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    WIN_REG_KEY_ENTERPRISE_MODE,
                    WIN_REG_VALUE_ENTERPRISE_MODE_ENABLED,
                    131609); // KEY_WOW64_64KEY + KEY_READ
            LOGGER.debug(
                    "Read registry key {}/{} = {}",
                    WIN_REG_KEY_ENTERPRISE_MODE,
                    WIN_REG_VALUE_ENTERPRISE_MODE_ENABLED,
                    enabled
            );
            return enabled == 1;
        } catch (Win32Exception ignored) {
            LOGGER.debug(
                    "Failed to read enterprise mode from registry key, assuming local mode"
            );
            return false;
        }
    }

    /**
     * Returns null unless the LOG_DIR system property is set and non-empty.
     */
    public static File getLogDirectory () {
        return getLogFileDirInternal();
    }

    /**
     * Null when no log directory is configured, so callers must handle null.
     */
    public static File getLogFile () {
        File logFile = null;

        if (getLogFileDirInternal() != null) {
            logFile = new File(getLogFileDirInternal(), "client.log");
        }

        return logFile;
    }

    public static File getConfigDirectory () {
        return getConfigDirectoryInternal();
    }

    public static File getConfigFile() {
        return new File(getConfigDirectoryInternal(), "client.config");
    }

    public static File getUserDesktopDirectory() {
        File home = new File(System.getProperty("user.home"));
        return new File(home, "Desktop");
    }

    private static File getConfigDirectoryInternal () {

        File configFile = null;

        if (isMac()) {
            configFile = getMacConfigDir();

        } else if (isWindows()) {
            // This reads the registry on every call, so the result follows changes in enterprise
            // mode.
            configFile = getWindowsConfigDir(isEnterpriseModeEnabled());

        } else {
            throw new IllegalStateException("Unsupported operating system");
        }

        return configFile;
    }

    private static File getLogFileDirInternal () {
        File file = null;
        final String logDir = System.getProperty("LOG_DIR");

        if (!StringUtils.isNullOrEmpty(logDir)) {
            file = new File(logDir);
        }

        return file;
    }

    public static File getMacConfigDir()
    {
        return new File(System.getProperty("user.home")
                + "/Library/Application Support/HIN/Client");
    }
    /**
     * In enterprise mode the directory lives under roaming AppData, so it follows the user between
     * machines.
     */
    public static File getWindowsConfigDir(boolean isEnterprise)
    {
        File file = new File(System.getProperty("user.home")
                + "/Library/Application Support/HIN/Client");
        if (isMac())
            return file;

        if (isWindows()) {
            // Use roaming AppData in enterprise mode, and local otherwise
            return Paths.get(
                    getAppDataDir(!isEnterprise),
                    "HIN",
                    "Client"
            ).toFile();
        }

        throw new IllegalStateException("Unsupported operating system");
    }

    /**
     * @param local If true, the local application data directory will be returned (%AppData%\Local).
     *              Otherwise, the  application data directory will be returned (%AppData%\Roaming).
     * @return The absolute file system path to the directory that is used to store application data.
     */
    private static String getAppDataDir (boolean local) {
        String directory;

        // The environment variable takes precedence. The user.home fallback assumes the standard
        // Windows profile layout.
        if (local) {
            directory = System.getenv("LocalAppData");
            if (directory == null) {
                directory = Paths.get(
                        System.getProperty("user.home"),
                        "AppData",
                        "Local"
                ).toString();
            }
        }

        else {
            directory = System.getenv("AppData");
            if (directory == null) {
                directory = Paths.get(
                        System.getProperty("user.home"),
                        "AppData",
                        "Roaming"
                ).toString();
            }
        }

        return directory;
    }

    private static String getApplicationSupportDir() {
        return Paths.get(
                System.getProperty("user.home"),
                "Library",
                "Application Support"
        ).toString();
    }

    /**
     * Location used by the HIN Client 1 installation, under "HIN Client" rather than "Client". On
     * Windows it is always under roaming AppData.
     */
    public static File getHINClient1ConfigDir() {
        if (isMac()) {
            return Paths.get(getApplicationSupportDir(), "HIN", "HIN Client").toFile();
        }

        if (isWindows()) {
            return Paths.get(getAppDataDir(false).toString(), "HIN", "HIN Client").toFile();
        }

        throw new IllegalStateException("Unsupported operating system");
    }

}
