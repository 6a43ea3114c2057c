/*
 * Signs with TPM-held keys by opening a fresh TpmClient from the provider for each operation and
 * closing it through try-with-resources. The constructor probes the TPM once, so a missing TPM
 * surfaces as TpmNotAvailableException when the signer is created. Registration generates a key
 * pair, signs the payload with it and reads the TPM details, all on one client. A failure to close
 * a client during an operation is logged and rethrown as TpmClosingException.
 */
package io.allavio.sdk.asymmetric.internal;

import io.allavio.sdk.asymmetric.api.exception.AsymmetricSDKException;
import io.allavio.sdk.asymmetric.api.exception.TpmClosingException;
import io.allavio.sdk.asymmetric.api.exception.TpmNotAvailableException;
import io.allavio.shaded.org.slf4j.Logger;
import io.allavio.shaded.org.slf4j.LoggerFactory;

import java.io.IOException;

/**
 * A signer that uses a TPM.
 */
final class TpmSigner implements Signer {

    private final TpmClientProvider tpmClientProvider;

    private final Logger logger = LoggerFactory.getLogger(TpmSigner.class);

    /**
     * A close failure after the probe is only logged, so construction still succeeds, while
     * TpmNotAvailableException from testTpm propagates to the caller.
     */
    TpmSigner(TpmClientProvider tpmClientProvider) throws TpmNotAvailableException {

        this.tpmClientProvider = tpmClientProvider;

        // Test if the TPM is available; the client used for the test is closed again.
        try (TpmClient tpmClient = tpmClientProvider.getTpmClient()) {
            tpmClient.testTpm();
        } catch (IOException e) {
            logger.error("Failed to close TPM resource.");
        }
    }

    @Override
    public RegisterData registerKey(byte[] payload) throws AsymmetricSDKException {

        TpmClient.KeyPair keyPair;
        byte[] signature;
        TrustIDClient.TpmDetails tpmDetails;

        try (TpmClient tpmClient = tpmClientProvider.getTpmClient()) {
            keyPair = tpmClient.generateKeyPair();
            // The payload is signed with the key pair just generated, on the same client and
            // before that client is closed.
            signature = tpmClient.sign(payload, keyPair);
            tpmDetails = tpmClient.getTpmDetails();
        } catch (IOException e) {
            TpmClosingException exception = new TpmClosingException("Failed to close TPM resource.", e);
            logger.error(exception.getMessage());
            throw exception;
        }

        return new RegisterData(new KeyPairContainer(keyPair, null, ""), signature, tpmDetails);
    }

    @Override
    public byte[] sign(byte[] payload, KeyPairContainer keyPairContainer) throws AsymmetricSDKException {

        // Each call opens its own client, and TpmClient.sign flushes both the primary and the
        // loaded key, so no TPM handles stay open between calls.
        try (TpmClient tpmClient = tpmClientProvider.getTpmClient()) {
            return tpmClient.sign(payload, keyPairContainer.getKeyPair());
        } catch (IOException e) {
            TpmClosingException exception = new TpmClosingException("Failed to close TPM resource.", e);
            logger.error(exception.getMessage());
            throw exception;
        }
    }

    @Override
    public void removeKey(String keyId) throws AsymmetricSDKException {
    }
}
