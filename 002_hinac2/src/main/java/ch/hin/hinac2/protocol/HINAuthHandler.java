/*
 * Turns a custom-scheme URI into a call on the ProtocolHandler. processUri first counts the call
 * against the optional rate limiter, then checks the scheme, then uses the URI host as the action
 * name to pick login, logout or show. For login, the query is searched for a Base64-encoded JSON
 * challenge, which is decoded and parsed into a Challenge before it is passed on. Bad input is
 * logged and dropped, so no exception reaches the caller.
 */
package ch.hin.hinac2.protocol;

import ch.hin.hinac2.signature.Challenge;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HINAuthHandler {

    private final static Logger LOGGER = LoggerFactory.getLogger(HINAuthHandler.class);

    private final static String SCHEME = "hinauth";
    private final static String LOGIN_ACTION = "login";
    private final static String CHALLENGE_QUERY_PARAM = "challenge";
    private final static String LOGOUT_ACTION = "logout";
    private final static String SHOW_ACTION = "show";

    private ProtocolHandler protocolHandler;
    /**
     * Null when the one-argument constructor is used, and then no rate limiting is applied.
     */
    private ProtocolHandlerRateLimiter rateLimiter;

    public HINAuthHandler(ProtocolHandler protocolHandler, ProtocolHandlerRateLimiter rateLimiter) {
        this.protocolHandler = protocolHandler;
        this.rateLimiter = rateLimiter;
    }

    public HINAuthHandler(ProtocolHandler protocolHandler) {
        this(protocolHandler, null);
    }

    public void processUri(URI uri) {
        // The limiter counts a call before the scheme and action are checked, so malformed URIs
        // also use up the allowance; while locked, every URI is logged and ignored.
        if (rateLimiter != null) {
            try {
                rateLimiter.increment();
            } catch (ProtocolHandlerRateLimiter.LockedException e) {
                LOGGER.error("Refusing to process URI (locked due to too many invocations): " + uri);
                return;
            }
        }

        LOGGER.debug("Protocol handler received URI: " + uri);

        if (!SCHEME.equals(uri.getScheme())) {
            LOGGER.warn("Received URI does not contain expected scheme: " + uri);
            return;
        }

        final String host = uri.getHost();
        if (LOGIN_ACTION.equals(host)) {
            processLoginUri(uri);
        } else if (LOGOUT_ACTION.equals(host)) {
            processLogoutUri();
        } else if (SHOW_ACTION.equals(host)) {
            processShowUri(uri);
        } else {
            LOGGER.warn("Received URI does not contain a valid command: " + uri);
        }
    }

    private void processLoginUri(URI uri) {
        final String query = uri.getQuery();
        // A login URI with no query is a plain login request without a challenge.
        if (query == null || query.isEmpty()) {
            protocolHandler.onLoginRequested();
            return;
        }

        // find our challenge parameter in the query
        String encodedChallenge = null;
        // Pairs without '=' are skipped and the first "challenge" pair wins; later duplicates are
        // ignored.
        for (String param : query.split("&")) {
            int separatorIndex = param.indexOf('=');
            if (separatorIndex == -1) {
                continue;
            }
            final String name = param.substring(0, separatorIndex);
            // Only the first '=' splits name from value, so Base64 padding such as "abc==" stays
            // in the value.
            final String value = param.substring(separatorIndex + 1);
            if (CHALLENGE_QUERY_PARAM.equals(name)) {
                encodedChallenge = value;
                break;
            }
        }

        if (encodedChallenge == null) {
            LOGGER.warn("Challenge not found in onLoginRequested URI: " + uri);
            return;
        }

        // The basic Base64 decoder and the Challenge constructor both signal bad input with
        // IllegalArgumentException, so this one catch covers a bad encoding, bad JSON and missing
        // fields.
        try {
            byte[] decodedBytes = Base64.getDecoder().decode(encodedChallenge);
            String challengeJson = new String(decodedBytes, StandardCharsets.UTF_8);
            Challenge challenge = new Challenge(challengeJson);
            this.protocolHandler.onLoginRequested(challenge);
        } catch (IllegalArgumentException e) {
            LOGGER.error("Failed to decode challenge", e);
        }
    }

    private void processLogoutUri() {
        this.protocolHandler.onLogoutRequested();
    }

    private void processShowUri(URI uri) {
        if (!uri.getPath().isEmpty()) {
            this.protocolHandler.onShowRequested(uri.getPath());
        } else {
            this.protocolHandler.onShowRequested(null);
        }
    }
}
