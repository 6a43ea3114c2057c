/*
 * Encrypts and decrypts byte blobs with an AES-256-GCM key that PBKDF2-HMAC-SHA256 derives from a
 * PIN and the 32-byte salt fixed at construction. encrypt and decrypt each derive the key anew
 * through deriveMasterKey, so the same PIN and salt always give the same key. Both methods
 * re-initialize one shared Cipher. The wrapped format is the 12-byte IV followed by the GCM
 * ciphertext with its tag.
 */
package ch.hin.hinac2.identity;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts credential blobs with an AES-GCM key derived from a PIN.
 */
public class CredentialWrapper {

    /**
     * Every encrypt or decrypt call runs these 200,000 PBKDF2 rounds before any cipher work.
     */
    private static final int NUM_PBKDF2_ITERATIONS = 200_000;
    private static final int AES_KEY_SIZE = 256;
    private static final int GCM_IV_LENGTH = 12;
    private static final int GCM_TAG_LENGTH = 128;

    private final byte[] salt;

    private SecretKeyFactory secretKeyFactory;
    private Cipher cipher;

    public CredentialWrapper(byte[] salt) {
        // A null salt, or a salt of any length other than 32 bytes, is rejected.
        if (salt == null || salt.length != 32) {
            throw new IllegalArgumentException("Invalid salt");
        }
        this.salt = salt;
        try {
            this.secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            this.cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            // should never happen
            throw new IllegalStateException(e);
        }
    }

    SecretKey deriveMasterKey(String pin) {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(pin.toCharArray(), salt, NUM_PBKDF2_ITERATIONS, AES_KEY_SIZE);
        try {
            return secretKeyFactory.generateSecret(pbeKeySpec);
        } catch (InvalidKeySpecException e) {
            // should never happen
            throw new IllegalStateException(e);
        }
    }

    public byte[] decrypt(String pin, byte[] encryptedData) throws IdentityException {
        if (pin == null || pin.isEmpty() || encryptedData == null || encryptedData.length == 0) {
            throw new IllegalArgumentException("Invalid inputs");
        }
        SecretKey masterKey = deriveMasterKey(pin);
        byte[] iv = new byte[GCM_IV_LENGTH];
        System.arraycopy(encryptedData, 0, iv, 0, iv.length);
        // The PBKDF2 factory returns a key labelled with the PBKDF2 algorithm, so its bytes are
        // re-wrapped as an AES key before Cipher.init.
        SecretKey key = new SecretKeySpec(masterKey.getEncoded(), "AES");
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, spec);
            // Skips the IV prefix. A wrong PIN, another salt or altered bytes fail the GCM tag
            // check and surface as IdentityException.
            return cipher.doFinal(encryptedData, GCM_IV_LENGTH, encryptedData.length - GCM_IV_LENGTH);
        } catch (Exception e) {
            throw new IdentityException("Failed to decrypt credentials", e);
        }
    }

    public byte[] encrypt(String pin, byte[] plaintextData) throws IdentityException {
        if (pin == null || pin.isEmpty() || plaintextData == null || plaintextData.length == 0) {
            throw new IllegalArgumentException("Invalid inputs");
        }
        SecretKey masterKey = deriveMasterKey(pin);
        byte[] iv = new byte[GCM_IV_LENGTH];
        SecureRandom random = new SecureRandom();
        // A fresh random IV on each call keeps two encryptions of the same data under one PIN from
        // giving the same output.
        random.nextBytes(iv);
        SecretKey key = new SecretKeySpec(masterKey.getEncoded(), "AES");
        GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);

        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, spec);
            byte[] encryptedData = cipher.doFinal(plaintextData);
            // Output length is 12 + plaintext + 16 tag bytes, so a 100-byte blob becomes 128
            // bytes, with the IV first so that decrypt can read it back.
            byte[] concatenated = new byte[iv.length + encryptedData.length];
            System.arraycopy(iv, 0, concatenated, 0, iv.length);
            System.arraycopy(encryptedData, 0, concatenated, iv.length, encryptedData.length);
            return concatenated;
        } catch (Exception e) {
            throw new IdentityException("Failed to encrypt credentials", e);
        }
    }
}
