/*
 * Exercises the client API over real HTTP. Each test builds a Client on a fresh temporary folder
 * and starts its client API service before the test, then stops it after. The call helper sends
 * one request to the configured port and returns the status code and body as strings. The tests
 * check the status codes, the XML bodies and the identity-manager state that follows.
 */
package ch.hin.hinac2.legacy.clientapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.Client;
import ch.hin.hinac2.identity.AuthenticationSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientApiTest {

    /**
     * JUnit gives each test a new empty directory, so every Client starts with its own
     * configuration and no identities from another test.
     */
    @TempDir
    Path dir;

    private Client client;

    @BeforeEach
    void setUp() throws Exception {
        client = new Client(dir.toFile());
        // The service is stopped in tearDown, so its port is free again for the next test's
        // client.
        client.services.getClientAPI().start();
    }

    @AfterEach
    void tearDown() throws Exception {
        client.services.getClientAPI().stop();
    }

    private String[] call(String method, String path, String form) throws IOException {
        // The port comes from the client's configuration, so requests follow whatever port that
        // configuration holds.
        int port = client.configuration.getConfig().getLegacy().getClientApiPort();
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/clientapi/" + path).openConnection();
        connection.setRequestMethod(method);
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for error codes, so a status of 400 or
        // above is read from the error stream. That stream can be null when there is no body,
        // which yields an empty string.
        InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return new String[] { String.valueOf(status), body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8) };
    }

    @Test
    void statusAndIdentitiesAreAnsweredAsXml() throws Exception {
        client.register("api1");
        client.register("api2");
        // Only api1 is activated, so only api1 should report active and authenticated, and
        // active_identity should name it.
        client.identityManager.activateIdentity(client.configuration.getConfig().getIdentity(ch.hin.hinac2.HINEnv.PROD, "api1"), Client.PASSPHRASE);

        String[] status = call("GET", "status", null);
        assertEquals("200", status[0]);
        assertTrue(status[1].contains("<httpPort>" + client.configuration.getConfig().getLegacy().getHttpProxyPort() + "</httpPort>"), status[1]);

        String identities = call("GET", "identities", null)[1];
        assertTrue(identities.contains("<name>api1</name>") && identities.contains("<name>api2</name>"), identities);

        String[] one = call("GET", "identities/api1", null);
        assertEquals("200", one[0]);
        assertTrue(one[1].contains("<name>api1</name><description></description><active>true</active><authenticated>true</authenticated>"), one[1]);
        // An identity name that was never registered answers 404, not an empty identity.
        assertEquals("404", call("GET", "identities/nobody", null)[0]);

        assertTrue(call("GET", "active_identity", null)[1].contains("<name>api1</name>"));
        // An unsupported method on a known path is refused with 400.
        assertEquals("400", call("DELETE", "status", null)[0]);
    }

    @Test
    void activeIdentityIsSwitchedAndTheSessionInvalidated() throws Exception {
        // With no identity registered or activated yet, active_identity has nothing to return and
        // answers 404.
        assertEquals("404", call("GET", "active_identity", null)[0]);
        client.register("switch1");
        client.identityManager.activateIdentity(client.configuration.getConfig().getIdentity(ch.hin.hinac2.HINEnv.PROD, "switch1"), Client.PASSPHRASE);

        // An empty form still makes this a POST with a request body. Afterwards the identity
        // manager holds no active identity.
        assertEquals("200", call("POST", "invalidate_session", "")[0]);
        assertTrue(client.identityManager.getActiveIdentity().isEmpty());

        client.identityManager.activateIdentity(client.configuration.getConfig().getIdentity(ch.hin.hinac2.HINEnv.PROD, "switch1"), Client.PASSPHRASE);
        // The identity is activated again first. Switching without the authenticate flag then
        // leaves no active identity and raises no prompt.
        String[] switched = call("POST", "active_identity", "name=switch1");
        assertEquals("200", switched[0]);
        assertTrue(client.identityManager.getActiveIdentity().isEmpty());
        assertTrue(client.prompts.isEmpty());

        // The flag is given in upper case. It raises one prompt tagged CLIENT_API, and the prompt
        // asks for the named identity.
        assertEquals("200", call("POST", "active_identity", "name=switch1&authenticate=TRUE")[0]);
        assertEquals(AuthenticationSource.CLIENT_API, client.prompts.get(0).getSource());
        assertEquals("switch1", client.prompts.get(0).getRequestedIdentity().getHinId());

        // An unknown name gives 404, while a form without a name gives 400.
        assertEquals("404", call("POST", "active_identity", "name=nobody")[0]);
        assertEquals("400", call("POST", "active_identity", "authenticate=true")[0]);
    }
}
