package ch.hin.hinac2.identity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the platform credential stores.
 */
public abstract class AbstractCredentialStorage implements SecureCredentialStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCredentialStorage.class);

    protected enum StorageOperation {
        READ,
        WRITE,
        DELETE
    }

    /**
     * Logs an operation with the size of the blob, never its content.
     */
    protected void logOperation(StorageOperation operation, String credentialName, byte[] blob) {
        // A null blob is logged as 0 bytes, so callers may pass null when there is no blob, for
        // example on a delete.
        LOGGER.info("Credential storage {} of {} ({} bytes)", operation, credentialName, blob == null ? 0 : blob.length);
    }
}
