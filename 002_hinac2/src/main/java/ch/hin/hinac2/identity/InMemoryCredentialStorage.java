/*
 * Keeps credential blobs in a HashMap keyed by alias, so they last only as long as this instance.
 */
package ch.hin.hinac2.identity;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class InMemoryCredentialStorage implements SecureCredentialStorage {

    private Map<String, byte[]> credentials = new HashMap<>();

    @Override
    public Optional<byte[]> readKeyBlob(String alias) {
        if (credentials.containsKey(alias)) {
            return Optional.of(credentials.get(alias));
        } else {
            return Optional.empty();
        }
    }

    @Override
    public void storeKeyBlob(String alias, byte[] credentialBlob) {
        // Storing under an existing alias replaces the earlier blob.
        credentials.put(alias, credentialBlob);
    }

    @Override
    public void removeKeyBlob(String alias) throws IdentityException {
        // Removing an unknown alias does nothing.
        credentials.remove(alias);
    }
}
