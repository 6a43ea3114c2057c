/*
 * Converts Ed25519 keys to and from their standard encodings. The two encode methods return the
 * key's getEncoded() bytes as padded standard Base64, not URL-safe Base64. The two decode methods
 * take raw encoded bytes, not Base64, so callers must decode first.
 */
package ch.hin.hinac2.utils;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Ed25519 keys as bytes: public keys as X.509 SubjectPublicKeyInfo, private keys as PKCS#8.
 */
public class EdDSAUtil {

    private static final String ALGORITHM = "Ed25519";

    private EdDSAUtil() {
    }

    public static String getBase64EncodedPublicKey(EdECPublicKey publicKey) {
        // For a public key, getEncoded() yields the X.509 SubjectPublicKeyInfo form that
        // getPublicKeyFromBytes accepts back.
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public static String getBase64EncodedPrivateKey(EdECPrivateKey privateKey) {
        // For a private key, getEncoded() yields the PKCS#8 form that getPrivateKeyFromBytes
        // accepts back.
        return Base64.getEncoder().encodeToString(privateKey.getEncoded());
    }

    public static EdECPublicKey getPublicKeyFromBytes(byte[] encoded) {
        try {
            // The cast is checked too, so any key the factory returns that is not an EdEC key is
            // rejected like a malformed one.
            return (EdECPublicKey) KeyFactory.getInstance(ALGORITHM).generatePublic(new X509EncodedKeySpec(encoded));
        }
        catch (GeneralSecurityException | ClassCastException e) {
            // Malformed bytes, a missing algorithm and a failed cast all become one unchecked
            // IllegalArgumentException that keeps the cause.
            throw new IllegalArgumentException("Invalid Ed25519 public key", e);
        }
    }

    public static EdECPrivateKey getPrivateKeyFromBytes(byte[] encoded) {
        try {
            return (EdECPrivateKey) KeyFactory.getInstance(ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(encoded));
        }
        catch (GeneralSecurityException | ClassCastException e) {
            throw new IllegalArgumentException("Invalid Ed25519 private key", e);
        }
    }
}
