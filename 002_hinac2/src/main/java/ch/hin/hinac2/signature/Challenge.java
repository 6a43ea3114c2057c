/*
 * Parses and checks the JSON challenge from a login request and exposes its fields. The
 * constructor reads the text into a tree, requires a JSON object with "__signature__",
 * "authSessionUrl" and "sessionId", reads those values plus an optional "logoutHandle", and picks
 * the environment from the auth session URL. Any failure becomes an IllegalArgumentException,
 * which the caller relies on to reject the challenge. The unparsed text is kept for later use.
 */
package ch.hin.hinac2.signature;

import ch.hin.hinac2.HINEnv;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class Challenge {

    private final HINEnv env;
    private final String sessionId;
    private final String authSessionUrl;
    private final String logoutHandle;

    /**
     * Held exactly as received, not re-serialized, so getRaw returns the signed text unchanged.
     */
    private final String raw;

    public Challenge(String raw) {
        final ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.getFactory().setCharacterEscapes(new JSONCharacterEscapes());
        objectMapper.configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);

        final JsonNode jsonNode;
        try {
            jsonNode = objectMapper.readTree(raw);
        } catch (IOException e) {
            throw new IllegalArgumentException("Malformed challenge", e);
        }

        if (!(jsonNode instanceof ObjectNode)) {
            throw new IllegalArgumentException("Malformed challenge (not a JSON object)");
        }

        final ObjectNode objectNode = (ObjectNode) jsonNode;
        // has() only checks that the key exists, so a field set to JSON null passes here, and
        // asText() then gives the string "null".
        if (!jsonNode.has("__signature__") || !objectNode.has("authSessionUrl") || !objectNode.has("sessionId")) {
            throw new IllegalArgumentException("Malformed challenge (required fields are missing)");
        }

        authSessionUrl = objectNode.get("authSessionUrl").asText();
        sessionId = objectNode.get("sessionId").asText();
        // Null both when the key is absent and when it holds JSON null.
        logoutHandle = jsonNode.has("logoutHandle") && !jsonNode.get("logoutHandle").isNull() ? objectNode.get("logoutHandle").asText() : null;

        env = getEnvFromAuthSessionUrl(authSessionUrl);

        this.raw = raw;
    }

    private HINEnv getEnvFromAuthSessionUrl(String authSessionUrl) {
        if (authSessionUrl == null) {
            throw new IllegalArgumentException("Unable to determine env for challenge (authSessionUrl not set)");
        }

        // Plain substring matching checked in this order: INT first, then PREPROD, and any URL
        // matching neither falls back to PROD.
        if (authSessionUrl.contains(HINEnv.INT.getDomain())) {
            return HINEnv.INT;
        } else if (authSessionUrl.contains(HINEnv.PREPROD.getDomain())) {
            return HINEnv.PREPROD;
        } else {
            return HINEnv.PROD;
        }
    }

    public HINEnv getEnv() {
        return env;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getAuthSessionUrl() {
        return authSessionUrl;
    }

    public String getLogoutHandle() {
        return logoutHandle;
    }

    public String getRaw() {
        return raw;
    }

    @Override
    public String toString() {
        // The raw text, which includes the signature, is left out of this output.
        return "Challenge{" +
                "env=" + env +
                ", sessionId='" + sessionId + '\'' +
                ", authSessionUrl='" + authSessionUrl + '\'' +
                ", logoutHandle='" + logoutHandle + '\'' +
                '}';
    }
}
