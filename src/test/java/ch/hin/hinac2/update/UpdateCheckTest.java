package ch.hin.hinac2.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import acme.standin.AcmeServer;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.StandIn;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.backend.GetUpdateInformationResponse;
import ch.hin.hinac2.macos.system.MacClientIdentityProvider;

import org.junit.jupiter.api.Test;

class UpdateCheckTest {

    @Test
    void theSignInServiceAnnouncesANewerVersion() throws Exception {
        AcmeServer server = StandIn.server();
        CredMapperServiceImpl credMapperService = new CredMapperServiceImpl(new MacClientIdentityProvider(), false);

        server.publishUpdate("9.0.0-1", "client-9.0.0.pkg", new byte[] { 1, 2, 3 }, "atLeisure");
        GetUpdateInformationResponse latest = credMapperService.getUpdateInformation(HINEnv.PROD);
        assertEquals("https://download.acme.example/client-9.0.0.pkg", latest.getDownloadUrl());
        assertTrue(new UpdateChecker(latest, Version.getVersion()).shouldUpdate());

        server.publishUpdate("1.0.0-1", "client-1.0.0.pkg", new byte[] { 1 }, "force");
        assertFalse(new UpdateChecker(credMapperService.getUpdateInformation(HINEnv.PROD), Version.getVersion()).shouldUpdate());
        assertThrows(IllegalArgumentException.class,
                () -> new UpdateChecker(new GetUpdateInformationResponse("latest", null, null, "force"), Version.getVersion()));
    }
}
