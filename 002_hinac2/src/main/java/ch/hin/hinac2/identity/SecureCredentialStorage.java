package ch.hin.hinac2.identity;

import java.util.Optional;

/**
 * Abstracts access to a secure storage for identity credentials.
 */
public interface SecureCredentialStorage {

    /**
     * An empty Optional means that no blob is stored under the alias.
     */
    Optional<byte[]> readKeyBlob(String alias) throws IdentityException;

    void storeKeyBlob(String alias, byte[] credentialBlob) throws IdentityException;

    void removeKeyBlob(String alias) throws IdentityException;
}
