/*
 * Loads a PKCS#12 keystore with a passphrase and keeps the certificate and private key stored
 * under the alias "default"; every later call works on these two. The environment, certificate id
 * and HIN id are read from the certificate. Keys are wrapped with the certificate's public key and
 * unwrapped with the private key, using RSA with PKCS#1 v1.5 padding. Load errors become
 * HINKeystoreException, flagged as passphrase errors when key recovery fails, while crypto errors
 * at call time become IllegalStateException.
 */
package ch.hin.hinac2.hinclient;

import ch.hin.hinac2.HINEnv;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class HINKeystoreImpl implements HINKeyStore {
	private PrivateKey privateKey;
	private X509Certificate certificate;

	/**
	 * A wrong passphrase can show up in two ways: as an IOException caused by
	 * UnrecoverableKeyException during load, or as an UnrecoverableKeyException from getKey. Both
	 * branches set the passphrase flag. Missing PKCS12 support is raised as IllegalStateException
	 * rather than as a keystore error.
	 */
	public HINKeystoreImpl(InputStream p12Stream, String passphrase) throws HINKeystoreException {
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(p12Stream, passphrase.toCharArray());

			certificate = (X509Certificate) ks.getCertificate("default");
			privateKey = (PrivateKey) ks.getKey("default", passphrase.toCharArray());
		} catch (CertificateException e) {
			throw new HINKeystoreException("Certificate could not be loaded", e);
		} catch (NoSuchAlgorithmException | KeyStoreException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			if (e.getCause() instanceof UnrecoverableKeyException) {
				var ex = new HINKeystoreException("Failed to access HIN keystore", e);
				ex.setPassphraseError(true);
				throw ex;
			} else {
				throw new HINKeystoreException("Failed to access HIN keystore", e);
			}
		} catch (UnrecoverableKeyException e) {
			var ex = new HINKeystoreException("Failed to access HIN keystore", e);
			ex.setPassphraseError(true);
			throw ex;
		}
	}

	@Override
	public HINEnv getEnvironment() {
		// A subject DN containing the preproduction domain selects PREPROD; every other
		// certificate counts as PROD.
		if (certificate.getSubjectDN().getName().contains(HINEnv.PREPROD.getDomain())) {
			return HINEnv.PREPROD;
		} else {
			return HINEnv.PROD;
		}
	}

	@Override
	public String getCertificateId() {
		return certificate.getSerialNumber().toString();
	}

	/**
	 * Extracts the HIN id from the serial number attribute (OID 2.5.4.5) of the
	 * certificate subject, or returns null if it is missing.
	 */
	@Override
	public String getHinId() {
		String principal = certificate.getSubjectX500Principal().getName(X500Principal.RFC1779);

		// RFC1779 output writes the serial number attribute as OID.2.5.4.5=value. Only the leading
		// run of ASCII letters and digits is captured, so OID.2.5.4.5=abc12-x yields abc12; the
		// first match wins.
		Pattern pattern = Pattern.compile("OID\\.2\\.5\\.4\\.5=([a-zA-Z0-9]+)");
		Matcher matcher = pattern.matcher(principal);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	@Override
	public byte[] encryptKey(byte[] keyBytes) {
		try {
			// PKCS#1 v1.5 padding limits input to the modulus size minus 11 bytes, for example 245
			// bytes with a 2048-bit key. Longer input raises IllegalBlockSizeException, which is
			// rethrown as IllegalStateException.
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
			return c.doFinal(keyBytes);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public byte[] decryptKey(byte[] encryptedKeyBytes) {
		try {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			// Data encrypted for another key, or altered in transit, usually fails here with
			// BadPaddingException, which is also rethrown as IllegalStateException.
			c.init(Cipher.DECRYPT_MODE, privateKey);
			return c.doFinal(encryptedKeyBytes);
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
			throw new IllegalStateException(e);
		} catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
			throw new IllegalStateException(e);
		}
	}
}
