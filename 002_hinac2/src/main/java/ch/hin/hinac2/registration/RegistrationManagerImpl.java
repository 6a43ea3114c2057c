/*
 * Registers an identity in three stages, and each stage wraps its failure in a
 * RegistrationException with its own message. First the key material is made locally. Then the
 * Ed25519 key pair, the init password and the CSR go to CredMapperService. Finally the RSA key and
 * the returned certificate are combined into a PKCS#12 keystore, which IdentityManager.addIdentity
 * stores with the passphrase.
 */
package ch.hin.hinac2.registration;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.backend.CredMapperException;
import ch.hin.hinac2.backend.CredMapperService;
import ch.hin.hinac2.backend.RegisterCredentialsResponse;
import ch.hin.hinac2.identity.Credentials;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityImpl;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.signature.EdDSASigner;
import ch.hin.hinac2.utils.X509Util;

import java.security.KeyPair;
import java.security.KeyStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationManagerImpl implements RegistrationManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationManagerImpl.class);

    private final IdentityManager identityManager;
    private final CredMapperService credMapperService;

    public RegistrationManagerImpl(IdentityManager identityManager, CredMapperService credMapperService) {
        this.identityManager = identityManager;
        this.credMapperService = credMapperService;
    }

    /**
     * A new Ed25519 key pair signs for the identity; a new RSA key pair backs its client
     * certificate, which the sign-in service issues from the CSR.
     */
    @Override
    public void registerIdentity(HINEnv env, String hinId, String initPassword, String passphrase) throws RegistrationException {
        LOGGER.info("Registering identity {} in {}", hinId, env);
        // Created outside any try block, so a missing Ed25519 algorithm escapes as
        // IllegalStateException instead of RegistrationException.
        KeyPair edDsaKeyPair = new EdDSASigner().getKeyPair();
        KeyPair rsaKeyPair;
        String csr;
        try {
            rsaKeyPair = X509Util.createNewRSAKeyPair();
            csr = new CSRGenerator(rsaKeyPair, hinId).generatePEMEncodedPKCS10CSR();
        } catch (Exception e) {
            throw new RegistrationException("Failed to create key material", e);
        }
        RegisterCredentialsResponse response;
        try {
            response = credMapperService.registerCredentials(env, edDsaKeyPair, hinId, initPassword, csr);
        } catch (CredMapperException e) {
            throw new RegistrationException("Failed to register credentials", e);
        }
        try {
            // Reached only after the server has accepted the registration; the keystore pairs the
            // local RSA key with the certificate issued for its CSR.
            KeyStore keyStore = X509Util.combineKeyAndX509CertificateToPKCS12Keystore(hinId, rsaKeyPair, response.getProxyCertificate());
            identityManager.addIdentity(new IdentityImpl(hinId, env, new Credentials(edDsaKeyPair, keyStore)), passphrase);
        } catch (Exception e) {
            throw new RegistrationException("Failed to store the registered identity", e);
        }
        LOGGER.info("Registered identity {}", hinId);
    }
}
