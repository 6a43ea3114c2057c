package ch.hin.hinac2.macos.utils;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.mac.SystemB;
import com.sun.jna.ptr.IntByReference;

/**
 * <p>Helper class to allow detection of Rosetta 2 translation of the client app.</p>
 * 
 * <p>The detection queries the {@code sysctl.proc_translated} value, which is
 * </p>
 * 
 * <ul>
 * <li>1, if the process is translated</li>
 * <li>0, if the process is not translated</li>
 * <li>unknown (error code 2), if the kernel does not know the value</li>
 * </ul>
 */
public class RosettaHelper {

    /** Enumeration of the possible effective isa emulation states. */
    public enum EmulationState {

        /** The value in {@code sysctl.proc_translated} indicates that the query is performed from within a translated x86 process. */
        EMULATED,

        /** The query is performed from within a non-translated, native process, or the kernel does not know {@code sysctl.proc_translated}. */
        NATIVE,

        /** The value in {@code sysctl.proc_translated} cannot be obtained for another reason. */
        UNKNOWN

    }

    /**
     * <p>Queries the effective emulation state from the OS.</p>
     * 
     * @return The emulation state from the OS.
     */
    public static EmulationState getEmulationState() {
        // allocate buffer of size int for the return value
        Memory procTranslated = new Memory(SystemB.INT_SIZE);

        // In/out argument: tells sysctl the buffer size and receives the size actually written.
        IntByReference size = new IntByReference((int) procTranslated.size());
        if (SystemB.INSTANCE.sysctlbyname("sysctl.proc_translated",
                procTranslated, size, null, 0) == -1) {

            // error code 2 means the kernel does not know the proc_translated query, so no translation takes place
            if (Native.getLastError() == 2) {
                return EmulationState.NATIVE;
            } else {
                return EmulationState.UNKNOWN;
            }
        }

        // Any value other than 1 is treated as native.
        return procTranslated.getInt(0) == 1 ? EmulationState.EMULATED : EmulationState.NATIVE;
    }

}
