/*
 * Builds and reads PKCS12 keystores and inspects X.509 certificates using JCA and Bouncy Castle.
 * combineKeyAndX509CertificateToPKCS12Keystore pairs a private key, such as one from
 * createNewRSAKeyPair, with a PEM certificate under alias "default" in an in-memory keystore. The
 * two path-based methods read a keystore from disk with its passphrase through the shared private
 * loader. Certificates taken from a keystore can then be mapped to an environment by issuer CN and
 * checked for validity at a Unix time in seconds.
 */
package ch.hin.hinac2.utils;

import ch.hin.hinac2.HINEnv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X509Util {

    private static final Logger LOGGER = LoggerFactory.getLogger(X509Util.class);

    /**
     * For a key entry, getCertificate yields the first certificate of its chain; null or non-X.509
     * entries are skipped. The HashSet drops duplicate certificates stored under several aliases
     * and keeps no order.
     */
    public static Set<X509Certificate> getX509Certificates (KeyStore keyStore)
            throws KeyStoreException {
        final Set<X509Certificate> certificates = new HashSet<>();

        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements() ; ) {
            Certificate certificate = keyStore.getCertificate(e.nextElement());
            if (certificate instanceof X509Certificate) {
                certificates.add((X509Certificate) certificate);
            }
        }

        return certificates;
    }

    public static X509Certificate getX509CertficateByAliasFromPKCS12Keystore (String pkcs12KeyStoreFile, String passphrase, String alias)
            throws KeyStoreException, CertificateException {
        KeyStore keystore = loadPassPhraseProtectedPKCS12(pkcs12KeyStoreFile, passphrase);
        // Returns null when the alias is absent; a non-X.509 entry makes the cast throw
        // ClassCastException.
        return (X509Certificate) keystore.getCertificate(alias);
    }

    public static KeyStore getPKCS12KeystoreByPath (String pkcs12KeyStoreFile, String passphrase)
            throws KeyStoreException, CertificateException {
        return loadPassPhraseProtectedPKCS12(pkcs12KeyStoreFile, passphrase);
    }

    public static HINEnv getHinEnvironmentFromX509Certificate (X509Certificate x509Certificate) {
        // PROD is the default and is kept whenever anything below throws, e.g. a null certificate
        // or an issuer without a CN (rdns[0] out of bounds).
        HINEnv hinEnv = HINEnv.PROD;
        String subjectDN = "<failed to extract subject from certificate>";
        try {
            subjectDN = x509Certificate.getSubjectX500Principal().getName();
            X509CertificateHolder certificateHolder = new JcaX509CertificateHolder(x509Certificate);
            RDN[] rdns = certificateHolder.getIssuer().getRDNs(BCStyle.CN);
            // Only the first CN of the issuer is examined; upper-casing both sides makes the
            // contains check case-insensitive, so "some Test CA" stays PROD.
            String commonName = rdns[0].getFirst().getValue().toString().toUpperCase();

            if (commonName.contains("QuoVadis No Reliance".toUpperCase())) {
                hinEnv = HINEnv.PREPROD;
            }
        } catch (Exception e) {
            LOGGER.warn("failed to determine environment from certificate, subjectDN: '{}", subjectDN);
        }
        return hinEnv;
    }

    public static void checkX509CertificateValidity(final X509Certificate x509Certificate,final HINEnv hinEnv, final long timestampSeconds)
            throws CertificateValidationException {
        // Seconds are turned into the milliseconds Date expects: 1700000000 becomes 1700000000000.
        Date verificationDate = new Date(timestampSeconds * 1000);
        try {
            x509Certificate.checkValidity(verificationDate);
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            // Expired and not-yet-valid are both reported as one exception type carrying the
            // subject and both bounds.
            throw new CertificateValidationException(String.format("certificate not valid, subjDN: '%s', notAfter: '%s', notBefore: '%s'", x509Certificate.getSubjectDN(), x509Certificate.getNotAfter(), x509Certificate.getNotBefore()), e);
        }
    }

    public static KeyStore combineKeyAndX509CertificateToPKCS12Keystore (String passphrase, KeyPair keyPair, String base64EncodedCertificate) throws KeyStoreException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading a null stream initialises an empty store, which setKeyEntry requires.
            keyStore.load(null, passphrase.toCharArray());

            PEMParser pemParser = new PEMParser(new StringReader(base64EncodedCertificate));
            // Only the first PEM object is read; empty input yields null, which fails the
            // instanceof check as well.
            Object object = pemParser.readObject();
            if (!(object instanceof X509CertificateHolder)){
                throw new CertificateException("Object in PEM string is not a certificate");
            }
            X509CertificateHolder certificateHolder = (X509CertificateHolder) object;
            JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
            X509Certificate x509Certificate = converter.getCertificate(certificateHolder);

            LOGGER.info("X509 certificate, subjectDN: '{}', issuerDN:'{}', serialNo: '{}', notBefore: '{}', notAfter: '{}'",
                    x509Certificate.getSubjectDN(),
                    x509Certificate.getIssuerDN(),
                    x509Certificate.getSerialNumber(),
                    x509Certificate.getNotBefore(),
                    x509Certificate.getNotAfter());

            // The same passphrase protects the key entry and, on export, the store; the chain
            // holds only the parsed certificate.
            keyStore.setKeyEntry("default",
                    keyPair.getPrivate(),
                    passphrase.toCharArray(),
                    new Certificate[]{x509Certificate});
            return keyStore;
        } catch (Exception e) {
            // Every failure above, including the CertificateException thrown for a
            // non-certificate, is rewrapped with the original as cause.
            throw new KeyStoreException(String.format("combining certificate and key failed, error-msg: '%s'", e.getLocalizedMessage()), e);
        }
    }

    public static KeyPair createNewRSAKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(Constants.RSA_KEY_LENGTH);
        return keyPairGenerator.generateKeyPair();
    }

    private static KeyStore loadPassPhraseProtectedPKCS12 (String pkcs12KeyStoreFile, String passphrase)
            throws KeyStoreException, CertificateException {
        File pkcs12KeyStoreFileFile = new File(pkcs12KeyStoreFile);
        // Checked first so a missing or unreadable file surfaces as KeyStoreException naming the
        // path, not as the IOException below.
        if (!pkcs12KeyStoreFileFile.canRead()) {
            throw new KeyStoreException("cannot read keystore file: " + pkcs12KeyStoreFile);
        }

        try (FileInputStream fileInputStream = new FileInputStream(new File(pkcs12KeyStoreFile))) {
            KeyStore keyStore;
            keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(fileInputStream, passphrase.toCharArray());
            return keyStore;
        } catch (IOException e) {
            // KeyStore.load reports a wrong passphrase as IOException, so every IOException here,
            // read errors included, is reported as a wrong password.
            throw new CertificateException(String.format("wrong password, could not open keystore, pkcs12KeyStoreFile: '%s'",pkcs12KeyStoreFile),e);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(String.format("loading keystore failed, pkcs12KeyStoreFile: '%s'",pkcs12KeyStoreFile),e);
        }
    }


    /**
     * Checked exception thrown by checkX509CertificateValidity; its constructors are
     * package-private, so only code in this package creates it.
     */
    public static class CertificateValidationException extends Exception {
        CertificateValidationException(String message) {
            super(message);
        }
        CertificateValidationException(String message, Throwable cause) {
            super(message, cause);
        }

    }
}
