/*
 * Loads PKCS#12 keystores from disk, builds an in-memory PKCS#12 keystore from a key pair and a
 * PEM certificate, generates RSA key pairs, and inspects X.509 certificates for validity and
 * environment. Every method is static and shares no state apart from the logger. Loading failures
 * are converted into KeyStoreException or CertificateException, and validity failures into the
 * nested checked CertificateValidationException.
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
import java.util.HashSet;
import java.util.Set;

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
     * Walks every alias and keeps only entries whose certificate is an X509Certificate, so aliases
     * with no certificate (null) or another certificate type are skipped. Because the result is a
     * HashSet, the same certificate stored under two aliases appears once. An empty keystore
     * yields an empty set.
     */
    public static Set<X509Certificate> getX509Certificates(KeyStore ks) throws KeyStoreException {
        var result = new HashSet<X509Certificate>();
        var aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            var alias = aliases.nextElement();
            var c = ks.getCertificate(alias);
            if (c instanceof X509Certificate) {
                result.add((X509Certificate) c);
            }
        }
        return result;
    }

    public static KeyStore getPKCS12KeystoreByPath(String pkcs12KeyStoreFile, String pkcs12KeyStorePassword) throws KeyStoreException, CertificateException {
        return loadPassPhraseProtectedPKCS12(pkcs12KeyStoreFile, pkcs12KeyStorePassword);
    }

    /**
     * Returns null when the alias has no certificate, since casting null succeeds. A certificate
     * of another type would fail the cast with ClassCastException.
     */
    public static X509Certificate getX509CertficateByAliasFromPKCS12Keystore(String pkcs12KeyStoreFile, String pkcs12KeyStorePassword, String alias) throws KeyStoreException, CertificateException {
        var ks = loadPassPhraseProtectedPKCS12(pkcs12KeyStoreFile, pkcs12KeyStorePassword);
        return (X509Certificate) ks.getCertificate(alias);
    }

    /**
     * The timestamp is in seconds and is scaled to milliseconds for Date; for example, 1700000000
     * becomes 1700000000000 ms.
     */
    public static void checkX509CertificateValidity(X509Certificate x, HINEnv env, long timestampSeconds) throws CertificateValidationException {
        var verificationDate = new Date(timestampSeconds * 1000);

        try {
            // throws java.security.cert.CertificateExpiredException & java.security.cert.CertificateNotYetValidException
            x.checkValidity(verificationDate);
        } catch (CertificateExpiredException | CertificateNotYetValidException v) {
            // Both expiry and not-yet-valid are reported as one checked exception whose message
            // carries the subject and both validity bounds, with the original exception kept as
            // the cause.
            throw new CertificateValidationException(String
                    .format("certificate not valid, subjDN: '%s', notAfter: '%s', notBefore: '%s'", x.getSubjectX500Principal(), x.getNotAfter(), x.getNotBefore()), v);
        }
    }

    /**
     * Defaults to PROD and switches to PREPROD only when the issuer's first CN contains the
     * test-CA marker, compared case-insensitively by upper-casing both sides.
     */
    public static HINEnv getHinEnvironmentFromX509Certificate(X509Certificate x) {
        var env = HINEnv.PROD;
        // Placeholder used in the warning when even the subject cannot be read.
        var subjDN = "<failed to extract subject from certificate>";

        try {
            subjDN = x.getSubjectX500Principal().getName();
            var x509CertHolder = new JcaX509CertificateHolder(x);
            // Throws, for example ArrayIndexOutOfBoundsException, when the issuer has no CN; the
            // catch below then leaves the environment at PROD.
            var issuerCn = x509CertHolder.getIssuer().getRDNs(BCStyle.CN)[0].getFirst().getValue().toString();
            // certificates issued by the test CA belong to the pre-production environment
            if (issuerCn.toUpperCase().contains("QuoVadis No Reliance".toUpperCase()))
                env = HINEnv.PREPROD;
        } catch (Exception e) {
            LOGGER.warn("failed to determine environment from certificate, subjectDN: '{}", subjDN);
        }
        return env;
    }

    /**
     * The password must be non-null, because toCharArray on null throws NullPointerException,
     * which is not caught here.
     */
    private static KeyStore loadPassPhraseProtectedPKCS12(String pkcs12KeyStoreFile, String pkcs12KeyStorePassword) throws KeyStoreException, CertificateException {

        // Checking readability first reports a missing or unreadable file as a KeyStoreException
        // naming the path, before any stream is opened.
        if (!(new File(pkcs12KeyStoreFile)).canRead()) {
            throw new KeyStoreException("cannot read keystore file: " + pkcs12KeyStoreFile);
        }
        try (var inpStream = new FileInputStream(new File(pkcs12KeyStoreFile))) {
            var ks = KeyStore.getInstance("PKCS12");
            ks.load(inpStream, pkcs12KeyStorePassword.toCharArray());
            return ks;
        } catch (IOException io) {
            // Any IOException from opening or loading the file surfaces as a CertificateException,
            // and this includes the one raised for a wrong password.
            throw new CertificateException(String.format("wrong password, could not open keystore, pkcs12KeyStoreFile: '%s'", pkcs12KeyStoreFile), io);
        } catch (NoSuchAlgorithmException e) {
            throw new KeyStoreException(String.format("loading keystore failed, pkcs12KeyStoreFile: '%s'", pkcs12KeyStoreFile), e);
        }
    }

    /**
     * Creates an empty keystore, parses the first PEM object as the certificate, and stores the
     * private key under the alias "default" with a one-element chain. The key entry is protected
     * with the same password as the keystore. Any failure, including a non-certificate PEM object,
     * is rethrown as KeyStoreException with the cause attached.
     */
    public static KeyStore combineKeyAndX509CertificateToPKCS12Keystore(String newPasswordString, KeyPair keyPair, String pemX509Certificate) throws KeyStoreException {

        try {
            var ks = KeyStore.getInstance("PKCS12");
            // Loading from a null stream initialises an empty keystore, which is required before
            // entries can be set.
            ks.load(null, newPasswordString.toCharArray());

            X509Certificate x509Cert;
            var parser = new PEMParser(new StringReader(pemX509Certificate));
            // Only the first object in the PEM string is read; anything after it is ignored.
            var obj = parser.readObject();
            if (obj instanceof X509CertificateHolder) {
                var x509holder = (X509CertificateHolder) obj;
                x509Cert = new JcaX509CertificateConverter().getCertificate(x509holder);
                LOGGER.info("X509 certificate, subjectDN: '{}', issuerDN:'{}', serialNo: '{}', notBefore: '{}', notAfter: '{}'",
                        x509Cert.getSubjectX500Principal(),
                        x509Cert.getIssuerX500Principal(),
                        x509Cert.getSerialNumber(),
                        x509Cert.getNotBefore(),
                        x509Cert.getNotAfter());
            } else {
                throw new CertificateException("Object in PEM string is not a certificate");
            }

            var certs = new Certificate[1];
            certs[0] = x509Cert;
            ks.setKeyEntry("default", keyPair.getPrivate(), newPasswordString.toCharArray(), certs);
            return ks;
        } catch (Exception e) {
            throw new KeyStoreException(String.format("combining certificate and key failed, error-msg: '%s'", e.getLocalizedMessage()), e);
        }
    }

    public static KeyPair createNewRSAKeyPair() throws NoSuchAlgorithmException {
        var keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        // Key size comes from Constants.RSA_KEY_LENGTH.
        keyPairGenerator.initialize(Constants.RSA_KEY_LENGTH);
        return keyPairGenerator.generateKeyPair();
    }

    /**
     * Blocks instantiation; all members are static.
     */
    private X509Util() {
    }

    /**
     * Checked exception thrown by checkX509CertificateValidity; its constructors are
     * package-private, so code outside this package can catch it but not create it.
     */
    public static class CertificateValidationException extends Exception {

        CertificateValidationException(String msg) {
            super(msg);
        }

        CertificateValidationException(String msg, Throwable e) {
            super(msg, e);
        }
    }
}
