package ch.hin.hinac2.macos.utils;

import ch.hin.hinac2.macos.jna.CoreFoundationLibrary;
import ch.hin.hinac2.macos.jna.SecurityLibrary;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * Helper class for resolving error codes.
 *
 */
public class MacErrorCodeHelper {

    private final CoreFoundationLibrary coreFoundation;
    private final SecurityLibrary security;

    public MacErrorCodeHelper() {

        coreFoundation = Native.load("CoreFoundation", CoreFoundationLibrary.class);
        security = Native.load("Security", SecurityLibrary.class);
    }


    /**
     * Look up a security error code and return the related error message
     *
     * @param errorCode error code to resolve
     * @return error message
     */
    public String resolveSecurityErrorCode(int errorCode) {

        Pointer cfStr = security.SecCopyErrorMessageString(errorCode, null);
        if (cfStr == null) {
            // A null result from the Security call gives a fixed placeholder instead of null.
            return "<N/A>";
        }
        // The length is in UTF-16 units, so each index maps to one Java char.
        char[] str = new char[(int) coreFoundation.CFStringGetLength(cfStr)];
        
        for (int i = 0; i < str.length; i++) {
            str[i] = coreFoundation.CFStringGetCharacterAtIndex(cfStr, i);
        }

        // The string came from a Copy function, so it is owned here and must be released.
        coreFoundation.CFRelease(cfStr);

        return new String(str);
    }
}
