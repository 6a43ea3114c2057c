/*
 * Holds the server's current EdEC public key together with the server's date in milliseconds, both
 * set once at construction.
 */
package ch.hin.hinac2.backend;

import java.security.interfaces.EdECPublicKey;

public class GetServerPubKeyResponse {

    private final EdECPublicKey currentPubKey;
    private final long serverDateMillis;

    public GetServerPubKeyResponse(EdECPublicKey currentPubKey, long serverDateMillis) {
        this.currentPubKey = currentPubKey;
        this.serverDateMillis = serverDateMillis;
    }
}
