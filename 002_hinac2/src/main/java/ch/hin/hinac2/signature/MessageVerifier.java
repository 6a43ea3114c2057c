/*
 * Decodes the Base64 payload to JSON, then removes and decodes the signature field. It verifies
 * that signature over the canonical JSON of what remains, using the Base64 public key. Shape,
 * decoding and signature failures log a warning and return null, while a JSON parse error
 * propagates as IOException.
 */
package ch.hin.hinac2.signature;

import ch.hin.hinac2.signature.beans.Message;
import ch.hin.hinac2.utils.EdDSAUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the Ed25519 signature of a message's payload, made over its canonical form without the
 * "__signature__" field, with the message's public key.
 */
public class MessageVerifier {
    private static final Logger LOGGER = LoggerFactory.getLogger(MessageVerifier.class);
    private static final String FIELD_SIGNATURE = "__signature__";

    /**
     * @return the payload without its signature, or null when the signature does not hold
     */
    public ObjectNode verify(Message message) throws IOException {
        if (message == null || message.getPubKey() == null || message.getPayload() == null) {
            return null;
        }
        try {
            byte[] payloadBytes = Base64.getDecoder().decode(message.getPayload());
            JsonNode payload = new ObjectMapper().readTree(payloadBytes);
            // Rejects a payload that is not an object, and one whose signature field is missing or
            // JSON null.
            if (!(payload instanceof ObjectNode payloadObject) || !payloadObject.hasNonNull(FIELD_SIGNATURE)) {
                LOGGER.warn("Message payload is not a signed JSON object");
                return null;
            }
            // remove changes the payload object, so the node returned on success no longer holds
            // the signature.
            byte[] signatureBytes = Base64.getDecoder().decode(payloadObject.remove(FIELD_SIGNATURE).asText());
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(EdDSAUtil.getPublicKeyFromBytes(Base64.getDecoder().decode(message.getPubKey())));
            // The bytes must match what the signer signed: sorted keys, compact, non-ASCII
            // escaped, encoded as UTF-8.
            signature.update(new JSONCanonicalizer().canonicalize(payloadObject).getBytes(StandardCharsets.UTF_8));
            if (!signature.verify(signatureBytes)) {
                LOGGER.warn("Message signature is invalid");
                return null;
            }
            return payloadObject;
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            LOGGER.warn("Failed to verify message", e);
            return null;
        }
    }
}
