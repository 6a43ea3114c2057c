package ch.hin.hinac2.utils;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.mac.SystemB;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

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

    /**
     * Result of getEmulationState. A non-macOS platform always yields NATIVE.
     */
    public enum EmulationState {
        /** The process is emulated (i.e., x86 on ARM). */
        EMULATED,
        /** The process is running natively on this ARCH. */
        NATIVE,
        /** The emulation state could not be handled. */
        UNKNOWN
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(OSHelper.class);

    private static final String WIN_REG_KEY_ENTERPRISE_MODE = "SOFTWARE\\Health Info Net AG\\HIN Client\\EnterpriseMode";
    private static final String WIN_REG_VALUE_ENTERPRISE_MODE_ENABLED = "Enabled";

    private static final String WIN_REG_KEY_UPDATE_SERVICE = "SOFTWARE\\Health Info Net AG\\HIN Client\\UpdateService";
    private static final String WIN_REG_VALUE_UPDATE_SERVICE_DISABLED = "Disabled";

    private static final String SYS_PROP_OS_ARCH = "os.arch";

    private static final String OS_NAME_MAC = "macOS";
    private static final String OS_NAME_WINDOWS = "Windows";

    private static final String ARCH_AARCH64 = "aarch64";
    private static final String ARCH_X64 = "x64";
    private static final String ARCH_X86 = "x86";

    /**
     * @return OS is mac
     */
    public static boolean isMac() {
        return Platform.isMac();
    }

    public static boolean isAppleSilicon() {
        // os.arch reflects the JVM, not the machine, so an x86_64 JVM running under Rosetta yields
        // false here. isAppleSiliconMachine covers that case.
        return isMac() && "aarch64".equals(System.getProperty(SYS_PROP_OS_ARCH));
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
     * Checks if the process has native access to the CPU or if it is running in emulation mode (x86 on ARM).
     * @return The emulation state.
     */
    public static EmulationState getEmulationState() {

        // Non macOS devices are always reported as native
        if (!isMac()) {
            return EmulationState.NATIVE;
        }

        // Allocate 4 bytes --> size of C-int
        final Memory intSize = new Memory(SystemB.INT_SIZE);
        // The length argument starts at the buffer size (4 bytes), and sysctl writes the length of
        // the actual result back into it.
        final IntByReference emulationInt = new IntByReference((int) intSize.size());

        // Run sysctl on the proc_translated value, if the return value is -1 then the value returned from errno
        // will note an exception, we must handle that
        final int res = SystemB.INSTANCE.sysctlbyname(
                "sysctl.proc_translated",
                intSize,
                emulationInt,
                null,
                0
        );

        // Result is -1
        if (res == -1) {
            // Possible errors may not write into the given struct
            // ENOENT --> 2 means that it is not translated and thus not emulated
            return Native.getLastError() == 2 ? EmulationState.NATIVE : EmulationState.UNKNOWN;
        }

        // Return the actual state
        return intSize.getInt(0) == 1 ? EmulationState.EMULATED : EmulationState.NATIVE;
    }

    public static String getArchitecture() {
        if (isMac()) {
            // Any Mac JVM that is not aarch64 is reported as x64.
            return isAppleSilicon() ? ARCH_AARCH64 : ARCH_X64;
        } else {
            return is64Bit() ? ARCH_X64 : ARCH_X86;
        }
    }

    public static boolean isAppleSiliconMachine() {
        // Check if it is natively an apple silicon, or if we are currently in rosetta
        return isAppleSilicon() || getEmulationState() == EmulationState.EMULATED;
    }

    /**
     * Reports the native machine architecture, EMULATION state will be taken into account on Apple Silicon.
     * The getArchitecture() returns x64 if we are running in EMULATED mode (i.e., Rosetta), this returns aarch64.
     * @return The actual architecture the machine is running in
     */
    public static String getMachineArchitecture() {
        return isAppleSiliconMachine() ? ARCH_AARCH64 : getArchitecture();
    }

    public static String getOSName() {
        return isMac() ? OS_NAME_MAC : OS_NAME_WINDOWS;
    }

    public static boolean isAutoUpdateDisabled() {
        if (isMac()) {
            return false;
        }

        if (isWindows()) {
            try {
                // The rules match enterprise mode: 32-bit view, only 1 disables, and any failure
                // leaves updates enabled.
                int autoUpdateDisabled = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE,
                        WIN_REG_KEY_UPDATE_SERVICE, WIN_REG_VALUE_UPDATE_SERVICE_DISABLED,
                        WinNT.KEY_READ | WinNT.KEY_WOW64_32KEY);
                LOGGER.debug("Read auto update disabled registry key {}/{} = {}", WIN_REG_KEY_UPDATE_SERVICE,
                        WIN_REG_VALUE_UPDATE_SERVICE_DISABLED, autoUpdateDisabled);
                return autoUpdateDisabled == 1;

            } catch (Win32Exception ex) {
                LOGGER.debug("Failed to read registry value for disabling auto-updates, assuming enabled");
                return false;
            }
        }

        // NOTE: Other non-supported OS (e.g., Linux) are assumed to be disabled
        return true;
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
                    WinNT.KEY_READ | WinNT.KEY_WOW64_32KEY);
            LOGGER.debug(
                    "Read registry key {}/{} = {}",
                    WIN_REG_KEY_ENTERPRISE_MODE,
                    WIN_REG_VALUE_ENTERPRISE_MODE_ENABLED,
                    enabled
            );
            return enabled == 1;
        } catch (RuntimeException ignored) {
            // A Win32Exception, or a value of another type than DWORD.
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
            return Paths.get(getAppDataDir(false), "HIN", "HIN Client").toFile();
        }

        throw new IllegalStateException("Unsupported operating system");
    }

}
