/*
 * Stand-in for the vendor's certificate authority: a CA made at first start, the server
 * certificate of the stand-in hosts, client certificates issued from CSRs, the trust store
 * that the client is started with, and the vendor's signature on the installers it publishes.
 */
package acme.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

public class StandInCA {

    static final char[] PASSWORD = "changeit".toCharArray();
    /** The publisher that the client's MacCodeSigningVerifier looks for in the signer's chain. */
    static final String INSTALLER_SIGNER = "Installer: Example Vendor Ltd (TEAM_ID)";
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final PrivateKey caKey;
    private final X509Certificate caCert;
    private final KeyStore serverKeyStore;

    /**
     * Loads the CA from the folder, or makes it and the server certificate for the host names.
     */
    public StandInCA(Path dir, List<String> hostNames) throws Exception {
        Path caFile = dir.resolve("ca.p12");
        Path serverFile = dir.resolve("server.p12");
        if (!Files.exists(caFile)) {
            KeyPair ca = rsaKeyPair();
            X509Certificate caCertificate = sign(new X500Name("CN=Acme Stand-in CA"), ca.getPublic(), new X500Name("CN=Acme Stand-in CA"), ca.getPrivate(), true, List.of());
            save(caFile, "ca", ca.getPrivate(), caCertificate);
            KeyPair server = rsaKeyPair();
            save(serverFile, "server", server.getPrivate(),
                    sign(new X500Name("CN=" + hostNames.get(0)), server.getPublic(), new X500Name("CN=Acme Stand-in CA"), ca.getPrivate(), false, hostNames),
                    caCertificate);
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("acme-ca", caCertificate);
            try (OutputStream out = Files.newOutputStream(dir.resolve("truststore.p12"))) {
                trustStore.store(out, PASSWORD);
            }
        }
        KeyStore caStore = load(caFile);
        this.caKey = (PrivateKey) caStore.getKey("ca", PASSWORD);
        this.caCert = (X509Certificate) caStore.getCertificate("ca");
        this.serverKeyStore = load(serverFile);
    }

    public KeyStore getServerKeyStore() {
        return serverKeyStore;
    }

    public X509Certificate getCaCertificate() {
        return caCert;
    }

    /**
     * Issues a client certificate for the CSR, with the given common name as subject.
     */
    public String issueFromCsr(String csrPem, String commonName) throws Exception {
        Object parsed = new PEMParser(new StringReader(csrPem)).readObject();
        if (!(parsed instanceof PKCS10CertificationRequest csr)) {
            throw new IllegalArgumentException("Not a PKCS#10 request");
        }
        PublicKey publicKey = new JcaPKCS10CertificationRequest(csr).getPublicKey();
        return toPem(issue(commonName, publicKey));
    }

    public X509Certificate issue(String commonName, PublicKey publicKey) throws Exception {
        return sign(new X500Name("CN=" + commonName), publicKey, new X500Name(caCert.getSubjectX500Principal().getName()), caKey, false, List.of());
    }

    /**
     * Signs an installer as the vendor publishes it: CMS signed data that holds the installer, by
     * an installer-signing certificate from this CA, with the certificate chain.
     */
    public byte[] signInstaller(byte[] installer) throws Exception {
        KeyPair signer = rsaKeyPair();
        X509Certificate certificate = issue(INSTALLER_SIGNER, signer.getPublic());
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate()), certificate));
        generator.addCertificates(new JcaCertStore(List.of(certificate, caCert)));
        return generator.generate(new CMSProcessableByteArray(installer), true).getEncoded();
    }

    public static KeyPair rsaKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    public static String toPem(Object object) throws IOException {
        StringWriter pem = new StringWriter();
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(object);
        }
        return pem.toString();
    }

    private static X509Certificate sign(X500Name subject, PublicKey publicKey, X500Name issuer, PrivateKey issuerKey,
                                        boolean ca, List<String> hostNames) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, new SecureRandom()),
                new Date(now - DAY), new Date(now + 3650 * DAY), subject, publicKey);
        builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        if (!hostNames.isEmpty()) {
            builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                    hostNames.stream().map(h -> new GeneralName(GeneralName.dNSName, h)).toArray(GeneralName[]::new)));
        }
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    private static void save(Path file, String alias, PrivateKey key, Certificate... chain) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias, key, PASSWORD, chain);
        try (OutputStream out = Files.newOutputStream(file)) {
            store.store(out, PASSWORD);
        }
    }

    private static KeyStore load(Path file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD);
        }
        return store;
    }
}
