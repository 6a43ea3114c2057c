package ch.hin.hinac2.hinclient;

import ch.hin.hinac2.HINEnv;

/**
 * Access to one certificate and its private key, used to wrap and unwrap keys.
 */
public interface HINKeyStore {
	/**
	 * @return the HIN environment where the CA for the keys in this keystore is located
	 */
	HINEnv getEnvironment();
	/**
	 * @return An id for the certificate that is associated with this key store
	 */
	String getCertificateId();
	/**
	 * @return An id that designates the owner of the certificate that is associated with this key store
	 */
	String getHinId();
	/**
	 * Encrypts the key from the given bytes with the public key of the keystore instance
	 * @param keyBytes key in binary format
	 * @return an encrypted binary key
	 */
	byte[] encryptKey(byte[] keyBytes);
	/**
	 * Decrypts the given key with the private key of the keystore instance
	 * @param encryptedKeyBytes encrypted key in binary format
	 * @return entity key in binary format
	 */
	byte[] decryptKey(byte[] encryptedKeyBytes);
}
