/*
 * Wraps one Ed25519 key pair, either generated at construction or supplied, and signs byte arrays
 * with its private key. Each sign call creates its own Signature, so calls share no signing state.
 */
package ch.hin.hinac2.signature;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.interfaces.EdECPublicKey;

/**
 * Signs with an Ed25519 key pair.
 */
public class EdDSASigner {

    private static final String ALGORITHM = "Ed25519";

    private final KeyPair keyPair;

    /**
     * Generates a fresh key pair.
     */
    public EdDSASigner() {
        try {
            this.keyPair = KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Turned into an unchecked exception, so callers need not handle a missing algorithm.
            throw new IllegalStateException(e);
        }
    }

    public EdDSASigner(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public EdECPublicKey getPublicKey() {
        // Throws ClassCastException when a supplied key pair's public key is not an EdECPublicKey.
        return (EdECPublicKey) keyPair.getPublic();
    }

    /**
     * @return the 64-byte Ed25519 signature of the data
     */
    public byte[] sign(byte[] data) {
        try {
            Signature signature = Signature.getInstance(ALGORITHM);
            signature.initSign(keyPair.getPrivate());
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to sign", e);
        }
    }
}
