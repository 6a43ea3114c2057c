/*
 * Checks that KeychainCredentialStorage stores, overwrites, reads back and removes key blobs by
 * name. A second instance must see the first one's writes. Removing a name must leave another name
 * sharing its prefix untouched.
 */
package ch.hin.hinac2.macos.identity;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Through the stand-in Security framework (stubs/mac/native), which keeps the items in a file.
 */
class KeychainCredentialStorageTest {

    @Test
    void blobsAreStoredReplacedReadBackByANewInstanceAndRemoved() throws Exception {
        KeychainCredentialStorage storage = new KeychainCredentialStorage();
        // An unknown name gives an empty Optional rather than an exception.
        assertTrue(storage.readKeyBlob("nobody").isEmpty());
        storage.storeKeyBlob("kc-user", new byte[] { 1, 2, 3 });
        storage.storeKeyBlob("kc-user.preprod", new byte[] { 9 });
        // A second store under the same name replaces the first. The zero byte in the middle must
        // come back intact.
        storage.storeKeyBlob("kc-user", new byte[] { 4, 5, 0, 6 });

        KeychainCredentialStorage restarted = new KeychainCredentialStorage();
        assertArrayEquals(new byte[] { 4, 5, 0, 6 }, restarted.readKeyBlob("kc-user").orElseThrow());
        assertArrayEquals(new byte[] { 9 }, restarted.readKeyBlob("kc-user.preprod").orElseThrow());

        restarted.removeKeyBlob("kc-user");
        // Removing an already removed name must not throw.
        restarted.removeKeyBlob("kc-user");
        // The first instance also sees the removal made through the second one.
        assertTrue(storage.readKeyBlob("kc-user").isEmpty());
        assertArrayEquals(new byte[] { 9 }, storage.readKeyBlob("kc-user.preprod").orElseThrow());
    }
}
