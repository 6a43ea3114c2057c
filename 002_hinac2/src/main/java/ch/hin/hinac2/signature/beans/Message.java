package ch.hin.hinac2.signature.beans;

/**
 * A signed message: the signer's public key and the Base64 of the signed JSON payload.
 */
public class Message {

    private String pubKey;
    /**
     * Kept as the Base64 text, so it must be decoded before the JSON is parsed.
     */
    private String payload;

    public String getPubKey() {
        return pubKey;
    }

    public void setPubKey(String pubKey) {
        this.pubKey = pubKey;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
