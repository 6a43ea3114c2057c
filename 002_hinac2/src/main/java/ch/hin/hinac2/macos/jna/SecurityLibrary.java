package ch.hin.hinac2.macos.jna;

import com.sun.jna.Library;
import com.sun.jna.Pointer;

/**
 * The keychain functions of the Security framework that the client calls. Strings are passed as
 * NUL-terminated UTF-8 with lengths that exclude the NUL; OSStatus results are 0 on success.
 */
public interface SecurityLibrary extends Library {

	/**
	 * On success, passwordData points to memory owned by the Security framework, which must be
	 * released with SecKeychainItemFreeContent. A returned itemRef must be released with
	 * CFRelease.
	 */
	int SecKeychainFindGenericPassword(Pointer keychainOrArray, int serviceNameLength, byte[] serviceName,
			int accountNameLength, byte[] accountName, int[] passwordLength, Pointer[] passwordData, Pointer[] itemRef);

	int SecKeychainItemFreeContent(Pointer attrList, Pointer data);

	int SecKeychainItemModifyContent(Pointer itemRef, Pointer attrList, int length, byte[] data);

	int SecKeychainAddGenericPassword(Pointer keychain, int serviceNameLength, byte[] serviceName,
			int accountNameLength, byte[] accountName, int passwordLength, byte[] passwordData, Pointer[] itemRef);

	/**
	 * Removes the item that itemRef names from its keychain.
	 */
	int SecKeychainItemDelete(Pointer itemRef);

	/**
	 * @return a CFStringRef that the caller releases with CFRelease, or null
	 */
	Pointer SecCopyErrorMessageString(int status, Pointer reserved);
}
