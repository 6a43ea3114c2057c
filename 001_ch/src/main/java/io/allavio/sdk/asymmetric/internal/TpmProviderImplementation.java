package io.allavio.sdk.asymmetric.internal;

import io.allavio.shaded.tss.TpmFactory;

/**
 * This class wraps the TPM creation.
 */
final class TpmProviderImplementation implements TpmClientProvider {

    @Override
    public TpmClient getTpmClient() {
        // Each call opens a fresh platform TPM connection that the returned client owns and
        // closes.
        return new TpmClient(TpmFactory.platformTpm());
    }

}
