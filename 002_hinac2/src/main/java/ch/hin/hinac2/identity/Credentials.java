/*
 * Holds one identity's credentials: an EdDSA key pair stored as the CRAM signer, a PKCS12 keystore
 * stored under clientCertificate, and creation, password-expiry and CRAM idle-timeout timestamps
 * in epoch milliseconds. An instance is built either from a supplied key pair and keystore or by
 * parsing the JSON bytes that getRaw writes with the same field names. The password expiry is
 * saved in the blob. The CRAM idle deadline lives only in memory; resetCRAMIdleTimeout moves it
 * forward and isCRAMIdleTimeout tests it.
 */
package ch.hin.hinac2.identity;

import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.DateUtil;
import ch.hin.hinac2.utils.EdDSAUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.util.Base64;

/**
 * Represents an authentication key blob.
 */
public class Credentials {

    // password validity in ms (three years of 365 days)
    private static final long PASSWORD_DURATION = Constants.PASSWORD_EXPIRATION_INTERVAL_MS;

    // base expiration timestamp in ms for blobs without any password date
    private static final long LEGACY_PASSWORD_EXPIRATION_DEFAULT = 1672441200000L;

    // CRAM idle timeout in ms (15 minutes)
    private static final long CRAM_IDLE_TIMEOUT = Constants.CRAM_IDLE_TIMEOUT_MS;

    private final KeyPair edDsaKeypair;
    private final KeyStore clientCertKeystore;

    private final long creationDate;
    /**
     * Unlike creationDate this can change, through setPasswordExpirationDate and its after-change
     * variant, and getRaw persists it.
     */
    private long passwordExpirationDate;
    /**
     * Held only in memory. getRaw never writes it, and each constructor sets it from the creation
     * time or the current time.
     */
    private long cramIdleTimeoutDate;

    public Credentials(KeyPair edDsaKeypair, KeyStore clientCertKeystore) {
        this.edDsaKeypair = edDsaKeypair;
        this.clientCertKeystore = clientCertKeystore;
        this.creationDate = System.currentTimeMillis();
        // Expiry starts at creation time plus PASSWORD_DURATION plus a random offset from
        // DateUtil.randomIntervalUpToOneYear.
        this.passwordExpirationDate =
                creationDate + PASSWORD_DURATION + DateUtil.randomIntervalUpToOneYear();
        resetCRAMIdleTimeout(creationDate);
    }

    /**
     * Parses the JSON written by getRaw. Empty input, non-object JSON, a missing clientCertificate
     * or cramSigner, or an empty key or pkcs12 string each raise IdentityException.
     */
    public Credentials(byte[] data) throws IdentityException {
        if (data.length == 0) {
            throw new IdentityException("Invalid credential format");
        }
        // the blob must be a JSON object, i.e. start with "{"
        if (data[0] == 0x7B) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root;
            try {
                root = mapper.readTree(data);
            } catch (IOException e) {
                throw new IdentityException("Invalid credential format", e);
            }
            if (!(root instanceof ObjectNode)) {
                throw new IdentityException("Invalid credential format");
            }
            JsonNode certNode = root.get("clientCertificate");
            JsonNode signerNode = root.get("cramSigner");
            if (certNode == null || signerNode == null) {
                throw new IdentityException("Invalid credential format");
            }
            String cramPri = signerNode.get("privateKey").asText();
            String cramPub = signerNode.get("publicKey").asText();
            String pfx = certNode.get("pkcs12").asText();
            if (cramPri.isEmpty() || cramPub.isEmpty() || pfx.isEmpty()) {
                throw new IdentityException("Invalid credential format");
            }
            // Key and keystore strings are standard Base64, matching the encoder that getRaw uses.
            byte[] cramPrivateKey = Base64.getDecoder().decode(cramPri);
            byte[] cramPublicKey = Base64.getDecoder().decode(cramPub);
            byte[] keystoreBuf = Base64.getDecoder().decode(pfx);
            this.edDsaKeypair = new KeyPair(
                    EdDSAUtil.getPublicKeyFromBytes(cramPublicKey),
                    EdDSAUtil.getPrivateKeyFromBytes(cramPrivateKey));
            // A blob without creationDate gets 0, so isEligibleForRenewal then holds for any
            // interval up to the current time.
            this.creationDate = root.has("creationDate") ? root.get("creationDate").asLong() : 0;
            // Expiry is chosen in order of preference: a stored expiry as is; else the last
            // password change plus PASSWORD_DURATION plus a random offset; else the legacy base
            // plus a random offset.
            if (root.has("passwordExpirationDate")) {
                this.passwordExpirationDate = root.get("passwordExpirationDate").asLong();
            } else if (root.has("lastPasswordChangeDate")) {
                this.passwordExpirationDate =
                        root.get("lastPasswordChangeDate").asLong() + PASSWORD_DURATION + DateUtil.randomIntervalUpToOneYear();
            } else {
                this.passwordExpirationDate =
                        LEGACY_PASSWORD_EXPIRATION_DEFAULT + DateUtil.randomIntervalUpToOneYear();
            }
            try {
                // Load failures, such as corrupt PKCS12 bytes, are wrapped as IdentityException.
                this.clientCertKeystore = KeyStore.getInstance("PKCS12");
                this.clientCertKeystore.load(
                        new ByteArrayInputStream(keystoreBuf), "".toCharArray());
            } catch (Exception e) {
                throw new IdentityException("Invalid credential format", e);
            }
        } else {
            throw new IdentityException("Invalid credential format");
        }
        // The idle deadline starts from load time and not from any stored value, so loading
        // restarts the CRAM idle window.
        resetCRAMIdleTimeout(System.currentTimeMillis());
    }

    /**
     * Serializes to the JSON shape that the byte-array constructor reads. The casts expect the key
     * pair to hold EdEC keys. Keystore or JSON write failures become IdentityException.
     */
    public byte[] getRaw() throws IdentityException {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        ObjectNode signerNode = mapper.createObjectNode();
        signerNode.put(
                "privateKey",
                EdDSAUtil.getBase64EncodedPrivateKey((EdECPrivateKey) edDsaKeypair.getPrivate()));
        signerNode.put(
                "publicKey",
                EdDSAUtil.getBase64EncodedPublicKey((EdECPublicKey) edDsaKeypair.getPublic()));
        root.set("cramSigner", signerNode);
        root.put("creationDate", creationDate);
        root.put("passwordExpirationDate", passwordExpirationDate);
        try {
            ObjectNode certNode = mapper.createObjectNode();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            clientCertKeystore.store(baos, "".toCharArray());
            certNode.put("pkcs12", Base64.getEncoder().encodeToString(baos.toByteArray()));
            root.set("clientCertificate", certNode);
            return mapper.writeValueAsBytes(root);
        } catch (Exception e) {
            throw new IdentityException("Failed to serialize credentials", e);
        }
    }

    public KeyPair getEdDsaKeypair() {
        return edDsaKeypair;
    }

    public KeyStore getClientCertKeystore() {
        return clientCertKeystore;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public long getPasswordExpirationDate() {
        return passwordExpirationDate;
    }

    /**
     * Example: a change at time t sets the expiry to t + PASSWORD_DURATION + a random offset from
     * DateUtil.
     */
    public void setPasswordExpirationDateAfterChange(long currentTimeMillis) {
        setPasswordExpirationDate(
                currentTimeMillis + PASSWORD_DURATION + DateUtil.randomIntervalUpToOneYear());
    }

    public void setPasswordExpirationDate(long passwordExpirationDate) {
        this.passwordExpirationDate = passwordExpirationDate;
    }

    /**
     * Reads the system clock itself, unlike the expiry and idle checks, which take the time as a
     * parameter.
     */
    public boolean isEligibleForRenewal(long interval) {
        return System.currentTimeMillis() - creationDate >= interval;
    }

    /**
     * The comparison is strict: when now equals the expiry, the password still counts as valid.
     */
    public boolean isPasswordExpired(long now) {
        return now > passwordExpirationDate;
    }

    /**
     * Resets the CRAM idle timeout. The timeout is {@value #CRAM_IDLE_TIMEOUT} ms after the provided timestamp.
     * @param now Timestamp in milliseconds since January 1, 1970
     */
    public void resetCRAMIdleTimeout(long now) {
        // Negative timestamps are rejected. The constructors pass the current time or the creation
        // time.
        if (now < 0) {
            throw new IllegalArgumentException("Timestamp must not be negative");
        }
        cramIdleTimeoutDate = now + CRAM_IDLE_TIMEOUT;
    }

    /**
     * Checks if the CRAM idle timeout has been reached.
     * @param now Timestamp in milliseconds since January 1, 1970
     */
    public boolean isCRAMIdleTimeout(long now) {
        // The check is inclusive: after resetCRAMIdleTimeout(t), the timeout is reached at exactly
        // t + CRAM_IDLE_TIMEOUT.
        return now >=  cramIdleTimeoutDate;
    }
}
