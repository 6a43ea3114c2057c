/*
 * Builds a key container from the TPM public key and wrapped private key blobs stored in the
 * profile, parsed by CryptoUtils.
 */
package io.allavio.sdk.asymmetric.internal;

/**
 * Load TPM keys.
 */
final class TpmKeyLoader implements KeyLoader {

    @Override
    public KeyPairContainer loadKeys(AuthenticationProfilesStorage.Profile profile) {
        return new KeyPairContainer(CryptoUtils.parseKeyPair(profile.tpmPublicKey(), profile.tpmWrappedKey()), null, "");
    }

}
