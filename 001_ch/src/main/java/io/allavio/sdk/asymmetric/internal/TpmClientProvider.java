package io.allavio.sdk.asymmetric.internal;

/**
 * Creates TPM clients.
 */
interface TpmClientProvider {

    /**
     * Returns a new client per call; callers close it after use.
     */
    TpmClient getTpmClient();

}
