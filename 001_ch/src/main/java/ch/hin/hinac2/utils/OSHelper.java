/*
 * Answers platform questions from JNA calls, Java system properties and environment variables: the
 * OS family, bitness, CPU architecture (including translated macOS processes), a version string,
 * three Windows registry policy flags, and per-OS directories for runtime data, configuration and
 * logs. getMachineArchitecture asks isAppleSiliconMachine, which combines os.arch with a sysctl
 * emulation probe, and otherwise falls back to getArchitecture. The only mutable state,
 * remoteSession, is set by setRemoteSession and read by getOSVersion. getRuntimeDirectory,
 * getConfigDirectory, getConfigFile and getHINClient1ConfigDir throw IllegalStateException on
 * platforms other than macOS and Windows.
 */
package ch.hin.hinac2.utils;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.platform.mac.SystemB;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.platform.win32.WinReg;
import com.sun.jna.ptr.IntByReference;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Paths;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OSHelper {

    /**
     * Outcome of getEmulationState: every non-macOS platform reports NATIVE, and UNKNOWN arises
     * only when the sysctl query fails with an errno other than 2.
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

    /**
     * Registry path under HKEY_LOCAL_MACHINE. The enterprise-mode, update-service and autostart
     * keys are subkeys of it, and each is read as a DWORD through the 32-bit registry view
     * (KEY_WOW64_32KEY).
     */
    private static final String WIN_REG_KEY_PREFIX = "SOFTWARE\\Health Info Net AG\\HIN Client";

    private static final String WIN_REG_KEY_ENTERPRISE_MODE =
            WIN_REG_KEY_PREFIX + "\\EnterpriseMode";
    private static final String WIN_REG_VALUE_ENTERPRISE_MODE_ENABLED = "Enabled";

    private static final String WIN_REG_KEY_UPDATE_SERVICE = WIN_REG_KEY_PREFIX + "\\UpdateService";
    private static final String WIN_REG_VALUE_UPDATE_SERVICE_DISABLED = "Disabled";

    private static final String WIN_REG_KEY_AUTOSTART = WIN_REG_KEY_PREFIX + "\\Autostart";
    private static final String WIN_REG_VALUE_AUTOSTART_DISABLED = "Disabled";

    private static final String SYS_PROP_USER_HOME = "user.home";
    private static final String SYS_PROP_OS_ARCH = "os.arch";
    private static final String SYS_PROP_OS_NAME = "os.name";
    private static final String SYS_PROP_OS_VERSION = "os.version";

    private static final String PATH_COMPONENT_HIN = "HIN";
    private static final String PATH_COMPONENT_CLIENT = "Client";
    private static final String PATH_COMPONENT_APPDATA = "AppData";
    private static final String PATH_COMPONENT_LOCAL = "Local";
    private static final String PATH_COMPONENT_ROAMING = "Roaming";

    private static final String ENV_APPDATA = "AppData";
    private static final String ENV_LOCALAPPDATA = "LocalAppData";

    private static final String PATH_COMPONENT_LIBRARY = "Library";
    private static final String PATH_COMPONENT_APPLICATIONSUPPORT = "Application Support";

    /**
     * getOSName returns only one of these two names, so any non-macOS platform, Linux included, is
     * reported as Windows.
     */
    private static final String OS_NAME_MAC = "macOS";
    private static final String OS_NAME_WINDOWS = "Windows";

    private static final String ARCH_AARCH64 = "aarch64";
    private static final String ARCH_X64 = "x64";
    private static final String ARCH_X86 = "x86";

    /**
     * Suffixes that getOSVersion appends: -rosetta for a translated macOS process, and -remote for
     * a Windows remote session.
     */
    private static final String OS_VERSION_NOTE_ROSETTA = "-rosetta";
    private static final String OS_VERSION_NOTE_REMOTE = "-remote";

    private static boolean remoteSession = false;

    private OSHelper() {
    }

    public static boolean isMac() {
        return Platform.isMac();
    }

    public static boolean isAppleSilicon() {
        // Reads the JVM's os.arch, so an x86_64 JVM translated on an Apple silicon Mac reports
        // false here; isAppleSiliconMachine covers that case through getEmulationState.
        return isMac() && "aarch64".equals(System.getProperty(SYS_PROP_OS_ARCH));
    }

    public static boolean isWindows() {
        return Platform.isWindows();
    }

    /**
     * This tries to determine if the platform has a 64bit OS installed or a 32bit OS. It assumes that it is run by the
     * corresponding JRE and does not actively check if a 32 or 64 bit JRE is being run.
     *
     * @return true if a 64bit platform is detected.
     */
    public static boolean is64Bit() {
        boolean result;
        // Windows defines the ProgramFiles(x86) environment variable on 64-bit editions, so its
        // presence marks a 64-bit OS even under a 32-bit JVM. Elsewhere, any os.arch containing 64
        // (amd64, x86_64, aarch64) counts as 64-bit.
        if (System.getProperty(SYS_PROP_OS_NAME).contains(OS_NAME_WINDOWS)) {
            result = (System.getenv("ProgramFiles(x86)") != null);
        } else {
            result = System.getProperty(SYS_PROP_OS_ARCH).contains("64");
        }
        return result;
    }

    public static void setRemoteSession(boolean remoteSession) {
        OSHelper.remoteSession = remoteSession;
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
        // The reference starts at the buffer size (4) and is passed as sysctlbyname's in/out
        // length argument. The null new-value pointer with length 0 makes the call a read only. A
        // successful read of 1 yields EMULATED; any other value, 0 included, yields NATIVE.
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

    /**
     * On macOS the answer follows the JVM's os.arch, so a translated x86_64 process gets x64.
     * Other platforms only ever get x64 or x86 from is64Bit, never aarch64.
     */
    public static String getArchitecture() {
        if (isMac()) {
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
        // On an Intel Mac both checks fail and the result is x64. Off macOS, isAppleSilicon is
        // false and getEmulationState returns NATIVE, so this equals getArchitecture.
        return isAppleSiliconMachine() ? ARCH_AARCH64 : getArchitecture();
    }

    public static String getOSVersion() {
        // Falls back to N/A when os.version is unset. On Windows, os.version 1.2 with build 345
        // gives 1.2.345, or 1.2.345-remote when remoteSession is set; a failed build lookup leaves
        // 1.2. Other platforms get -rosetta only when getEmulationState reports EMULATED, and
        // never get -remote.
        String version = System.getProperty(SYS_PROP_OS_VERSION, "N/A");
        if (isWindows()) {
            String versionWithBuild = getWindowsBuildNumber().map(bn -> version + "." + bn).orElse(version);
            return remoteSession ? versionWithBuild + OS_VERSION_NOTE_REMOTE : versionWithBuild;
        }
        if (getEmulationState() == EmulationState.EMULATED) {
            return version + OS_VERSION_NOTE_ROSETTA;
        }
        return version;
    }

    public static Optional<Long> getWindowsBuildNumber() {
        if (!isWindows()) {
            return Optional.empty();
        }
        // GetVersionEx fills the structure in place. A false return is logged at error level and
        // mapped to empty, which getOSVersion treats as no build number.
        WinNT.OSVERSIONINFO osVersionInfo = new WinNT.OSVERSIONINFO();
        if (!Kernel32.INSTANCE.GetVersionEx(osVersionInfo)) {
            LOGGER.error("Failed to determine Windows build number using GetVersionEx");
            return Optional.empty();
        }
        return Optional.of(osVersionInfo.dwBuildNumber.longValue());
    }

    public static String getOSName() {
        return isMac() ? OS_NAME_MAC : OS_NAME_WINDOWS;
    }

    public static boolean isMacRetinaDisplay() {
        // A non-identity default transform means the default screen is scaled (for example 2x),
        // which is reported as true. The operating system is not checked, so a scaled Windows
        // display also yields true. In a headless environment, getDefaultScreenDevice throws
        // HeadlessException.
        return !GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration()
                .getDefaultTransform().isIdentity();
    }

    /**
     * On macOS this is a dot-prefixed PATH_COMPONENT_HIN directory under user.home. On Windows the
     * path is built from user.home/AppData/Local and ignores the LocalAppData variable that
     * getAppDataDir consults, so the two locations can differ.
     */
    public static File getRuntimeDirectory() {
        if (isMac()) {
            return Paths.get(System.getProperty(SYS_PROP_USER_HOME), "." + PATH_COMPONENT_HIN, PATH_COMPONENT_CLIENT)
                    .toFile();
        } else if (isWindows()) {
            return Paths.get(System.getProperty(SYS_PROP_USER_HOME), PATH_COMPONENT_APPDATA,
                    PATH_COMPONENT_LOCAL, PATH_COMPONENT_HIN,
                    PATH_COMPONENT_CLIENT).toFile();
        } else {
            throw newUnsupportedOperatingSystemException();
        }
    }

    /**
     * Only a DWORD value of exactly 1 enables enterprise mode; a missing key or value surfaces as
     * Win32Exception and counts as local mode. The registry is read on every call, and
     * getConfigDirectory depends on the result.
     */
    public static boolean isEnterpriseModeEnabled() {
        if (!isWindows()) {
            return false;
        }
        try {
            int enterpriseModeEnabled = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE,
                    WIN_REG_KEY_ENTERPRISE_MODE, WIN_REG_VALUE_ENTERPRISE_MODE_ENABLED,
                    WinNT.KEY_READ | WinNT.KEY_WOW64_32KEY);
            LOGGER.debug("Read enterprise mode from registry key {}/{} = {}", WIN_REG_KEY_ENTERPRISE_MODE,
                    WIN_REG_VALUE_ENTERPRISE_MODE_ENABLED, enterpriseModeEnabled);
            return enterpriseModeEnabled == 1;
        } catch (Win32Exception ex) {
            LOGGER.debug("Failed to read enterprise mode from registry key, assuming local mode");
            return false;
        }
    }

    /**
     * Outcomes by platform: macOS is always false. Windows is true only when the UpdateService
     * DWORD equals 1, and false when the value cannot be read. Any other platform is true.
     */
    public static boolean isAutoUpdateDisabled() {
        if (isMac()) {
            return false;
        }

        if (isWindows()) {
            try {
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
     * Same decision table as isAutoUpdateDisabled, read from the Autostart subkey.
     */
    public static boolean isAutostartDisabled() {
        if (isMac()) {
            return false;
        }

        if (isWindows()) {
            try {
                int autostartDisabled = Advapi32Util.registryGetIntValue(WinReg.HKEY_LOCAL_MACHINE,
                        WIN_REG_KEY_AUTOSTART, WIN_REG_VALUE_AUTOSTART_DISABLED,
                        WinNT.KEY_READ | WinNT.KEY_WOW64_32KEY);
                LOGGER.debug("Read autostart disabled registry key {}/{} = {}", WIN_REG_KEY_AUTOSTART,
                        WIN_REG_VALUE_AUTOSTART_DISABLED, autostartDisabled);
                return autostartDisabled == 1;

            } catch (Win32Exception ex) {
                LOGGER.debug("Failed to read registry value for disabling autostart, assuming enabled");
                return false;
            }
        }

        // NOTE: Other non-supported OS (e.g., Linux) are assumed to be disabled
        return true;
    }


    /**
     * Returns null when LOG_DIR is unset or empty, so callers must check; otherwise returns
     * LOG_DIR/client.log. The directory is neither created nor checked for existence.
     */
    public static File getLogFile() {
        File logFile = null;

        // Null if LOG_DIR is not set as system property
        if (getLogFileDirInternal() != null) {
            logFile = new File(getLogFileDirInternal(), "client.log");
        }
        return logFile;
    }

    public static File getConfigDirectory() {
        return getConfigDirectoryInternal();
    }

    /**
     * The file sits in getConfigDirectoryInternal's directory, so on Windows its location follows
     * the enterprise-mode registry flag at call time.
     */
    public static File getConfigFile() {
        return new File(getConfigDirectoryInternal(), "client.config");
    }

    public static File getUserDesktopDirectory() {
        // Uses the same user.home/Desktop path on every platform, with no existence check.
        File userHome = new File(System.getProperty("user.home"));
        return new File(userHome, "Desktop");
    }

    private static File getConfigDirectoryInternal() {
        File configDirectory = null;
        if (isMac()) {
            configDirectory = getMacConfigDir();
        } else if (isWindows()) {
            // Enterprise mode selects the roaming AppData tree and local mode selects the local
            // one; getWindowsConfigDir inverts the flag into getAppDataDir's local parameter.
            configDirectory = getWindowsConfigDir(isEnterpriseModeEnabled());
        } else {
            throw newUnsupportedOperatingSystemException();
        }
        return configDirectory;
    }

    private static File getLogFileDirInternal() {
        File logFileDir = null;
        String logfileConfigPath = System.getProperty("LOG_DIR");
        if (!StringUtils.isNullOrEmpty(logfileConfigPath)) {
            logFileDir = new File(logfileConfigPath);
        }
        return logFileDir;
    }

    public static File getMacConfigDir() {
        return Paths.get(System.getProperty(SYS_PROP_USER_HOME), PATH_COMPONENT_LIBRARY, PATH_COMPONENT_APPLICATIONSUPPORT, PATH_COMPONENT_HIN, PATH_COMPONENT_CLIENT).toFile();
    }

    public static File getWindowsConfigDir(boolean enterpriseMode) {
        return Paths.get(getAppDataDir(!enterpriseMode), PATH_COMPONENT_HIN, PATH_COMPONENT_CLIENT).toFile();
    }

    /**
     * Prefers the LocalAppData or AppData environment variable. When it is unset, falls back to
     * user.home/AppData/Local or user.home/AppData/Roaming.
     */
    private static String getAppDataDir(boolean local) {
        String appDataDir;
        if (local) {
            appDataDir = System.getenv(ENV_LOCALAPPDATA);
            if (appDataDir == null) {
                appDataDir = Paths.get(System.getProperty(SYS_PROP_USER_HOME), PATH_COMPONENT_APPDATA, PATH_COMPONENT_LOCAL).toString();
            }
        } else {
            appDataDir = System.getenv(ENV_APPDATA);
            if (appDataDir == null) {
                appDataDir = Paths.get(System.getProperty(SYS_PROP_USER_HOME), PATH_COMPONENT_APPDATA, PATH_COMPONENT_ROAMING).toString();
            }
        }
        return appDataDir;
    }

    private static String getApplicationSupportDir() {
        return Paths.get(System.getProperty(SYS_PROP_USER_HOME), PATH_COMPONENT_LIBRARY, PATH_COMPONENT_APPLICATIONSUPPORT).toString();
    }

    /**
     * On macOS this resolves the same path as getMacConfigDir. On Windows it always uses roaming
     * AppData, matching getWindowsConfigDir(true) whatever the enterprise-mode flag says.
     */
    public static File getHINClient1ConfigDir() {
        if (isMac()) {
            return Paths.get(getApplicationSupportDir(), PATH_COMPONENT_HIN, PATH_COMPONENT_CLIENT).toFile();
        } else if (isWindows()) {
            return Paths.get(getAppDataDir(false), PATH_COMPONENT_HIN, PATH_COMPONENT_CLIENT).toFile();
        } else {
            throw newUnsupportedOperatingSystemException();
        }
    }

    private static IllegalStateException newUnsupportedOperatingSystemException() {
        return new IllegalStateException("Unsupported operating system");
    }

}
