/*
 * Checks every CLI request type over the Unix-domain socket against one client. setUp builds a
 * Client in a temporary directory and starts its CLI service, and tearDown stops it. The single
 * test runs its steps in order, because each one depends on the identity state left by the
 * previous step. It covers no identity yet, then an active identity, its lookups, invalidating the
 * session, activating it again through the CLI, unknown ids and an unknown request type.
 */
package ch.hin.hinac2.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.Client;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.cli.messages.Messages.CLIRequest;
import ch.hin.hinac2.cli.messages.Messages.CLIResponse;
import ch.hin.hinac2.cli.messages.Messages.RequestType;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.utils.OSHelper;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;

class CLITest {

    @TempDir
    Path dir;

    private Client client;

    @BeforeEach
    void setUp() throws Exception {
        client = new Client(dir.toFile());
        client.services.getCli().start(true);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Stopping the service here lets the next test's Client start its own CLI service.
        client.services.getCli().stop();
    }

    private CLIResponse send(RequestType type, String loginId, boolean authenticate) throws Exception {
        // The test connects to this file in the runtime directory, so it relies on the CLI service
        // listening there.
        File socketFile = new File(OSHelper.getRuntimeDirectory(), "hin-client-cli.sock");
        try (AFUNIXSocket socket = AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(socketFile))) {
            // Each message is length-prefixed (protobuf delimited format), so one socket carries
            // one request and one response without closing the stream in between.
            CLIRequest.newBuilder().setType(type).setLoginId(loginId).setAuthenticate(authenticate).build()
                    .writeDelimitedTo(socket.getOutputStream());
            return CLIResponse.parseDelimitedFrom(socket.getInputStream());
        }
    }

    @Test
    void everyRequestTypeIsAnsweredOnTheSocket() throws Exception {
        // Before any identity is registered, there is no active identity to report.
        assertEquals(CLIResult.NOT_FOUND.getCode(), send(RequestType.REQUEST_TYPE_LEGACY_GET_ACTIVE_IDENTITY, "", false).getResult());
        client.register("cli1");
        // Activating directly with the passphrase goes through no CLI request, so the prompt
        // checked below must be the first one recorded.
        client.identityManager.activateIdentity(client.configuration.getConfig().getIdentity(HINEnv.PROD, "cli1"), Client.PASSPHRASE);

        CLIResponse status = send(RequestType.REQUEST_TYPE_LEGACY_STATUS, "", false);
        assertEquals(CLIResult.SUCCESS.getCode(), status.getResult());
        // The legacy answers are XML text; the payload is passed as the failure message to show
        // what came back.
        assertTrue(status.getPayload().startsWith("<status>"), status.getPayload());

        assertTrue(send(RequestType.REQUEST_TYPE_LEGACY_GET_IDENTITIES, "", false).getPayload().contains("<name>cli1</name>"));
        assertTrue(send(RequestType.REQUEST_TYPE_LEGACY_GET_IDENTITY, "cli1", false).getPayload().contains("<authenticated>true</authenticated>"));
        // An unknown login id gives NOT_FOUND, not an error.
        assertEquals(CLIResult.NOT_FOUND.getCode(), send(RequestType.REQUEST_TYPE_LEGACY_GET_IDENTITY, "nobody", false).getResult());
        assertTrue(send(RequestType.REQUEST_TYPE_LEGACY_GET_ACTIVE_IDENTITY, "", false).getPayload().contains("<name>cli1</name>"));

        assertEquals(CLIResult.SUCCESS.getCode(), send(RequestType.REQUEST_TYPE_LEGACY_INVALIDATE_SESSION, "", false).getResult());
        // Invalidating the session deactivates the identity, which the next step then restores
        // through the CLI.
        assertTrue(client.identityManager.getActiveIdentity().isEmpty());

        assertEquals(CLIResult.SUCCESS.getCode(), send(RequestType.REQUEST_TYPE_LEGACY_SET_ACTIVE_IDENTITY, "cli1", true).getResult());
        // With authenticate set, activation prompts for login, and the recorded context shows the
        // CLI as its source.
        assertEquals(AuthenticationSource.CLI, client.prompts.get(0).getSource());
        assertEquals(CLIResult.NOT_FOUND.getCode(), send(RequestType.REQUEST_TYPE_LEGACY_SET_ACTIVE_IDENTITY, "nobody", true).getResult());

        CLIResponse unknown = send(RequestType.REQUEST_TYPE_UNSPECIFIED, "", false);
        // UNSPECIFIED is not handled as a request, so the service answers INTERNAL_ERROR with this
        // exact message.
        assertEquals(CLIResult.INTERNAL_ERROR.getCode(), unknown.getResult());
        assertEquals("Unknown request type", unknown.getErrorMessage());
    }
}
