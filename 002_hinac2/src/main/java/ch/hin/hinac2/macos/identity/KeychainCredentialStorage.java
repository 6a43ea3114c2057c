/*
 * Stores, reads and deletes byte blobs as generic password items in the default macOS keychain
 * through JNA calls into the Security framework, using the fixed service name as the service and
 * the credential name as the account. Each operation first turns both names into null-terminated
 * UTF-8 buffers and looks the item up with SecKeychainFindGenericPassword. Reads copy the returned
 * data, writes change an existing item or add a new one, and removals delete the item found.
 * Native data and item references from the lookup are released right after use, and each
 * successful operation is passed to logOperation.
 */
package ch.hin.hinac2.macos.identity;

import ch.hin.hinac2.identity.AbstractCredentialStorage;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.macos.jna.CoreFoundationLibrary;
import ch.hin.hinac2.macos.jna.SecurityLibrary;
import ch.hin.hinac2.macos.utils.MacErrorCodeHelper;

import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles secure storage and retrieval of key blobs via the macOS keychain using JNA bindings.
 */
public class KeychainCredentialStorage extends AbstractCredentialStorage {
	
	/**
	 * Global constant for service name
	 */
	private static final String SERVICE_NAME = "hinac2";

	private static final Logger LOGGER = LoggerFactory.getLogger(KeychainCredentialStorage.class);
	
	/**
	 * Helper instance for resolving keychain/security API error codes
	 */
	private final MacErrorCodeHelper errorCodeHelper;

	/**
	 * Native library instance for CoreFoundation
	 */
	private final CoreFoundationLibrary coreFoundation = Native.load("CoreFoundation", CoreFoundationLibrary.class);
	
	/**
	 * Native library instance for Security
	 */
	private final SecurityLibrary security = Native.load("Security", SecurityLibrary.class);
	
	/**
	 * The field initializers load both native libraries for each instance before this body runs,
	 * so construction fails at that point if either library cannot be loaded.
	 */
	public KeychainCredentialStorage() {
		this.errorCodeHelper = new MacErrorCodeHelper();
	}


	/**
	 * Passing keySize and key asks the lookup for the item's data, and the item reference slot
	 * stays null because only the content is needed. A missing item gives an empty Optional, and
	 * any other nonzero status raises an IdentityException.
	 */
	@Override
	public Optional<byte[]> readKeyBlob(String credentialName) throws IdentityException {
		// the strings are passed as null-terminated C strings, the lengths given exclude the terminator
		final byte[] service = this.getNullTerminatedUTF8CString(SERVICE_NAME);
		final byte[] account = this.getNullTerminatedUTF8CString(credentialName);
		
		// One-element arrays serve as out-parameters that JNA fills with the data length and a
		// pointer to the native buffer.
		final int[] keySize = new int[1];
		final Pointer[] key = new Pointer[1];

		// The lengths are byte counts without the terminator: SERVICE_NAME gives a 7-byte buffer
		// and length 6. An accented letter such as "é" takes 2 bytes, so a character count would
		// give the wrong length.
		final int status = security.SecKeychainFindGenericPassword(null, service.length - 1, service, account.length - 1, account, keySize, key, null);

		// error handling
		if (status != 0) {
			// -25300: item not found, in this case we return an empty Optional
			if (status == -25300) {
				LOGGER.info("Credential {}/{} not found in keychain", SERVICE_NAME, credentialName);
				return Optional.empty();
			}
			// in all other cases, throw an exception with details
			final String errorMessage = this.errorCodeHelper.resolveSecurityErrorCode(status);
			LOGGER.error("Error while attempting to access keychain: {} (status: {})", errorMessage, status);
			throw new IdentityException("Unable to retrieve credentials, SecKeychainFindGenericPassword returned status " + status + ": " + errorMessage);
		}

		// copy the native buffer into a Java byte[]
		LOGGER.info("Successfully read {} bytes from keychain", keySize[0]);
		// The bytes must be copied onto the Java heap here, because the next call frees the native
		// buffer that key[0] points to.
		final byte[] blob = key[0].getByteArray(0, keySize[0]);

		security.SecKeychainItemFreeContent(null, key[0]);
		this.logOperation(StorageOperation.READ, credentialName, blob);

		return Optional.of(blob);
	}


	/**
	 * Looks up only the item reference, without its data, so an existing item is overwritten in
	 * place rather than added a second time. A not-found status is accepted and leads to adding a
	 * new item, while any other lookup error stops before anything is written.
	 */
	@Override
	public void storeKeyBlob(String credentialName, byte[] blob) throws IdentityException {
		// the strings are passed as null-terminated C strings, the lengths given exclude the terminator
		final byte[] service = this.getNullTerminatedUTF8CString(SERVICE_NAME);
		final byte[] account = this.getNullTerminatedUTF8CString(credentialName);
		
		final Pointer[] itemRef = new Pointer[1];

		final int status = security.SecKeychainFindGenericPassword(null, service.length - 1, service, account.length - 1, account, null, null, itemRef);
		if (status != 0 && status != -25300) {
			final String errorMessage = this.errorCodeHelper.resolveSecurityErrorCode(status);
			LOGGER.error("Error while attempting to access keychain: {} (status: {})", errorMessage, status);
			throw new IdentityException("Unable to check for existing credentials, SecKeychainFindGenericPassword returned status " + status + ": " + errorMessage);
		}

		final int resultStatus;
		// A non-null reference means the lookup found the item. The reference is released only
		// after the modify call, which still needs it.
		if (itemRef[0] != null) {
			resultStatus = security.SecKeychainItemModifyContent(itemRef[0], null, blob.length, blob);
			LOGGER.info("Modifying existing credential: {}, new credential has {} bytes", credentialName, blob.length);
			coreFoundation.CFRelease(itemRef[0]);
		} else {
			LOGGER.info("Adding new credential ({} bytes) to keychain: {}", blob.length, credentialName);
			resultStatus = security.SecKeychainAddGenericPassword(null, service.length - 1, service, account.length - 1, account, blob.length, blob, null);
		}
		// Both branches end here, so a failed update or insert raises an IdentityException and
		// skips logOperation.
		if (resultStatus != 0) {
			final String errorMessage = this.errorCodeHelper.resolveSecurityErrorCode(resultStatus);
			LOGGER.error("Error while attempting to access keychain: {} (status: {})", errorMessage, resultStatus);
			throw new IdentityException("Unable to create/updated credentials, SecKeychainFindGenericPassword returned status " + resultStatus + ": " + errorMessage);
		}
				
		LOGGER.info("Successfully wrote credential ({} bytes) to keychain: {}", blob.length, credentialName);
		this.logOperation(StorageOperation.WRITE, credentialName, blob);
	}


	/**
	 * Deletes the item only when the lookup succeeds. Every nonzero lookup status, not just item
	 * not found, is logged as a warning, so removing an absent credential does not throw. The
	 * delete status is only logged.
	 */
	@Override
	public void removeKeyBlob(String credentialName) throws IdentityException {
		// see above for null-termination of strings
		final byte[] service = this.getNullTerminatedUTF8CString(SERVICE_NAME);
		final byte[] account = this.getNullTerminatedUTF8CString(credentialName);
		
		final Pointer[] itemRef = new Pointer[1];
				
		final int status = security.SecKeychainFindGenericPassword(null, service.length - 1, service, account.length - 1, account, null, null, itemRef);
		if (status == 0) {
			final int deleteStatus = security.SecKeychainItemDelete(itemRef[0]);
			LOGGER.info("Removed credential from keychain: " + credentialName + ", status = " + deleteStatus);

			coreFoundation.CFRelease(itemRef[0]);
			this.logOperation(StorageOperation.DELETE, credentialName, null);

		} else {
			final String errorMessage = this.errorCodeHelper.resolveSecurityErrorCode(status);
			LOGGER.warn("Error while attempting to remove credential from keychain (not found): " + errorMessage);
		}
	}
	
	/**
	 * Returns a null-terminated UTF-8 encoded C string from a Java string.
	 */
	private byte[] getNullTerminatedUTF8CString(String in) {
		// Rejects null before conversion. Native.toByteArray appends a zero byte, which callers
		// subtract from the lengths they pass.
		if (in == null) {
			throw new IllegalArgumentException("Input must no be null");
		}
		return Native.toByteArray(in, StandardCharsets.UTF_8.name());
	}

}
