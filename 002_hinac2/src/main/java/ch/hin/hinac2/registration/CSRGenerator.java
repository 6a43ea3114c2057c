/*
 * Builds a PKCS#10 request whose subject is only CN set to the HIN ID, signs it with the key
 * pair's private key, and returns it as PEM text. The key pair and the ID are fixed at
 * construction, so repeated calls give requests for the same key and subject.
 */
package ch.hin.hinac2.registration;

import java.io.IOException;
import java.io.StringWriter;
import java.security.KeyPair;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Builds the certificate signing request for the client certificate of an identity.
 */
public class CSRGenerator {

    private final KeyPair keyPair;
    private final String hinId;

    public CSRGenerator(KeyPair keyPair, String hinId) {
        this.keyPair = keyPair;
        this.hinId = hinId;
    }

    public String generatePEMEncodedPKCS10CSR() throws OperatorCreationException, IOException {
        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, hinId).build();
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
        StringWriter pem = new StringWriter();
        // Closing the writer flushes the PEM text into the StringWriter before toString reads it.
        try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
            writer.writeObject(csr);
        }
        return pem.toString();
    }
}
