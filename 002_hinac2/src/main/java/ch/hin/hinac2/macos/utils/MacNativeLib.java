/*
 * Bridges Java to a native library, loaded once through JNA when the class initializes, that
 * stores, reads and deletes credential byte blobs under string keys in the keychain. Each public
 * operation first rejects a null or empty key and throws if the library failed to load. It then
 * calls the matching native function and maps the integer status: zero means success, the
 * not-found code gives an empty result on read, and other codes are named through
 * MacErrorCodeHelper for logging or an exception.
 */
package ch.hin.hinac2.macos.utils;

import ch.hin.hinac2.identity.CredentialStorageException;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacNativeLib {

  private static final Logger LOGGER = LoggerFactory.getLogger(MacNativeLib.class);

  private static final String DYLIB_NAME = "hcnative";

  private static hcnative nativeLib = null;

  static {
    try {
      // A load failure is only logged and leaves nativeLib null, so each later operation fails in
      // assertNativeLibraryLoaded instead of the class failing to initialize.
      nativeLib = Native.load(DYLIB_NAME, hcnative.class);
    } catch (UnsatisfiedLinkError e)  {
      LOGGER.warn(String.format("Native library %s failed to load", DYLIB_NAME), e);
    }
  }

  public static boolean isNativeLibraryLoaded() {
    return nativeLib != null;
  }

  private static final String KEYCHAIN_SERVICE_NAME = "hinac2";

  private interface hcnative extends Library {

    int ERR_SEC_SUCCESS = 0;
    int ERR_SEC_ITEM_NOT_FOUND = -25300;

    int cred_storage_read_blob(String key, Pointer buf, int bufsize, IntByReference got);
    int cred_storage_write_blob(String key, Pointer buf, int bufsize);
    int cred_storage_delete_blob(String key);
  }

  private static final MacErrorCodeHelper macErrorCodeHelper = new MacErrorCodeHelper();

  public static Optional<byte[]> readCredential(String key) throws CredentialStorageException {
    assertValidKey(key);
    assertNativeLibraryLoaded();

    // This is a fixed 32 KiB buffer; the native call receives its size as bufsize and reports the
    // number of bytes it actually filled through got.
    final Memory buf = new Memory(32 * 1024);
    final IntByReference got = new IntByReference();
    var status = nativeLib.cred_storage_read_blob(key, buf, (int) buf.size(), got);

    if (status == hcnative.ERR_SEC_SUCCESS) {
      var bytesLen = got.getValue();
      if (bytesLen < 0) {
        throw new IllegalStateException("negative bytes read reported");
      }

      // Only the reported length is copied out; for example, got = 120 copies the first 120 bytes
      // of the buffer.
      var bytes = new byte[bytesLen];
      buf.read(0, bytes, 0, bytes.length);

      buf.clear(); //clear the variable before release
      return Optional.of(bytes);
    }

    if (status == hcnative.ERR_SEC_ITEM_NOT_FOUND) {
      LOGGER.info("Credential {}/{} not found in keychain", KEYCHAIN_SERVICE_NAME, key);
      return Optional.empty();
    }

    var errorName = macErrorCodeHelper.resolveSecurityErrorCode(status);
    LOGGER.error("Failed to access keychain: {} (status: {})", errorName, status);
    // The exception carries the raw status code as well as its resolved name.
    throw new CredentialStorageException("Failed to access keychain: " + errorName + " (status: " + status + ")", status);
  }

  public static void writeCredential(String key, byte[] bytes) throws CredentialStorageException {
    assertValidKey(key);
    assertNativeLibraryLoaded();

    final Memory buf = new Memory(bytes.length);
    buf.write(0, bytes, 0, bytes.length);
    var status = nativeLib.cred_storage_write_blob(key, buf, (int) buf.size());

    if (status != hcnative.ERR_SEC_SUCCESS) {
      var errorName = macErrorCodeHelper.resolveSecurityErrorCode(status);
      LOGGER.error("Failed to access keychain: {} (status: {})", errorName, status);
      throw new CredentialStorageException("Failed to access keychain: " + errorName + " (status: " + status + ")", status);
    }
  }

  /**
   * Unlike write, a native failure here is logged and returned as false rather than thrown, though
   * a bad key or an unloaded library still throws.
   */
  public static boolean deleteCredential(String key) {
    assertValidKey(key);
    assertNativeLibraryLoaded();

    var status = nativeLib.cred_storage_delete_blob(key);

    if (status != hcnative.ERR_SEC_SUCCESS) {
      var errorName = macErrorCodeHelper.resolveSecurityErrorCode(status);
      LOGGER.warn("Error while attempting to remove credential from keychain: {} ({})", status, errorName);
      return false;
    } else {
      return true;
    }
  }

  private static void assertValidKey(String key) {
    if (key == null || key.isEmpty()) {
      throw new IllegalArgumentException("key must not be null or empty");
    }
  }

  private static void assertNativeLibraryLoaded() {
    if (!isNativeLibraryLoaded()) {
      throw new IllegalStateException("lib" + DYLIB_NAME + ".dylib is not loaded");
    }
  }

  private MacNativeLib() {}
}
