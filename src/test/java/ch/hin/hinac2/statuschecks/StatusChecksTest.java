/*
 * Tests StatusChecks through a Client built in a temporary folder. The platform and CRAM checks
 * pass for a freshly registered and activated identity. The CRAM check fails once its credentials
 * are revoked, and the platform check fails while the server is stopped.
 */
package ch.hin.hinac2.statuschecks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.hin.hinac2.Client;
import ch.hin.hinac2.identity.Identity;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusChecksTest {

    @TempDir
    Path dir;

    @Test
    void platformAndCramChecksPassUntilTheServiceIsGone() throws Exception {
        Client client = new Client(dir.toFile());
        StatusChecks checks = client.services.getStatusChecks();
        Identity active = client.identityManager.activateIdentity(client.register("checked"), Client.PASSPHRASE);
        assertEquals(StatusChecks.Result.PASS, checks.checkPlatformAvailability());
        assertEquals(StatusChecks.Result.PASS, checks.checkCramAuthentication(active));

        // Revokes the identity's EdDSA key on the server side, so the next CRAM check sees
        // credentials the server no longer accepts.
        client.credMapperService.revokeCredentials(active.getEnvironment(), active.getCredentials().getEdDsaKeypair(), active.getHinId());
        assertEquals(StatusChecks.Result.FAIL, checks.checkCramAuthentication(active));

        // The server is started again in finally, so it runs again even when the assertion fails.
        client.server.stop();
        try {
            assertEquals(StatusChecks.Result.FAIL, checks.checkPlatformAvailability());
        } finally {
            client.server.start();
        }
    }
}
