/*
 * Tests that HINAuthHandler turns hinauth URIs into ProtocolHandler calls and that its
 * ProtocolHandlerRateLimiter, whose state lives in runtime properties in a temporary folder, stops
 * calls after too many. The recording handler turns each callback into a string in calls, so each
 * test compares the exact sequence of callbacks, including ones that must not happen.
 */
package ch.hin.hinac2.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.hin.hinac2.signature.Challenge;
import ch.hin.hinac2.system.RuntimePropertiesImpl;
import ch.hin.hinac2.utils.SystemTimeSource;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HINAuthHandlerTest {

    @TempDir
    Path dir;

    private final List<String> calls = new ArrayList<>();

    /**
     * Records callbacks in arrival order. For a challenge it keeps the session id and the
     * environment, so the test sees which environment the challenge was assigned to.
     */
    private final ProtocolHandler recorder = new ProtocolHandler() {
        @Override
        public void onLoginRequested() {
            calls.add("login");
        }

        @Override
        public void onLoginRequested(Challenge challenge) {
            calls.add("challenge " + challenge.getSessionId() + " " + challenge.getEnv());
        }

        @Override
        public void onLogoutRequested() {
            calls.add("logout");
        }

        @Override
        public void onShowRequested(String screen) {
            calls.add("show " + screen);
        }
    };

    /**
     * Builds a login URI the way a browser would hand it over: the JSON is encoded as UTF-8 and
     * put into the challenge query parameter as standard Base64.
     */
    private static String challenge(String json) {
        return "hinauth://login?challenge=" + Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void urisBecomeProtocolHandlerCallsAndBadOnesAreDropped() {
        HINAuthHandler handler = new HINAuthHandler(recorder,
                new ProtocolHandlerRateLimiter(new RuntimePropertiesImpl(dir.toFile(), false), new SystemTimeSource()));
        handler.processUri(URI.create("hinauth://login"));
        // This challenge carries a __signature__ field and an acmetest host, and it reaches the
        // recorder as environment PREPROD. The later challenge without a signature produces no
        // call.
        handler.processUri(URI.create(challenge(
                "{\"authSessionUrl\":\"https://auth.acmetest.example/s\",\"sessionId\":\"s1\",\"__signature__\":\"x\"}")));
        handler.processUri(URI.create("hinauth://logout"));
        handler.processUri(URI.create("hinauth://show/identities"));
        // A show URI without a path still calls onShowRequested, passing null as the screen.
        handler.processUri(URI.create("hinauth://show"));
        handler.processUri(URI.create(challenge("{\"authSessionUrl\":\"https://auth.acme.example/s\",\"sessionId\":\"s2\"}")));
        // Undecodable Base64, a foreign scheme and an unknown host are each dropped without a
        // callback and without an exception reaching the test.
        handler.processUri(URI.create("hinauth://login?challenge=***"));
        handler.processUri(URI.create("other://login"));
        handler.processUri(URI.create("hinauth://unknown"));
        assertEquals(List.of("login", "challenge s1 PREPROD", "logout", "show /identities", "show null"), calls);
    }

    @Test
    void tooManyInvocationsLockTheHandlerAcrossRestarts() {
        RuntimePropertiesImpl runtimeProperties = new RuntimePropertiesImpl(dir.toFile(), false);
        HINAuthHandler handler = new HINAuthHandler(recorder, new ProtocolHandlerRateLimiter(runtimeProperties, new SystemTimeSource()));
        // Of 25 logouts in one run, only 20 reach the recorder.
        for (int i = 0; i < 25; i++) {
            handler.processUri(URI.create("hinauth://logout"));
        }
        assertEquals(20, calls.size());

        // A new handler and limiter reading the same folder still refuse the call, so the blocked
        // state is kept in the runtime properties and survives a restart.
        new HINAuthHandler(recorder, new ProtocolHandlerRateLimiter(new RuntimePropertiesImpl(dir.toFile(), false), new SystemTimeSource()))
                .processUri(URI.create("hinauth://logout"));
        assertEquals(20, calls.size());
    }
}
