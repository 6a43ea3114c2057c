/*
 * Tests the update path against the server from StandIn.server(). CredMapperServiceImpl fetches
 * the published update information, UpdateChecker compares it with Version.getVersion(), and
 * UpdateManagerImpl downloads the installer and hands it to its listener only when the verifier
 * accepts the file. Each publishUpdate replaces what later getUpdateInformation calls return, so
 * every check sees the most recent publication.
 */
package ch.hin.hinac2.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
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
import ch.hin.hinac2.Fx;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.macos.system.MacClientIdentityProvider;
import ch.hin.hinac2.macos.update.MacUpdateServiceInvoker;
import ch.hin.hinac2.macos.utils.MacCodeSigningVerifier;
import ch.hin.hinac2.system.RuntimePropertiesImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateCheckTest {

    @Test
    void theSignInServiceAnnouncesANewerVersion() throws Exception {
        AcmeServer server = StandIn.server();
        CredMapperServiceImpl credMapperService = new CredMapperServiceImpl(new MacClientIdentityProvider(), false);

        // A 9.0.0 release with atLeisure priority counts as newer than the running version. Its
        // download URL is the download host followed by the file name.
        server.publishUpdate("9.0.0-1", "client-9.0.0.pkg", new byte[] { 1, 2, 3 }, "atLeisure");
        GetUpdateInformationResponse latest = credMapperService.getUpdateInformation(HINEnv.PROD);
        assertEquals("https://download.acme.example/client-9.0.0.pkg", latest.getDownloadUrl());
        assertTrue(new UpdateChecker(latest, Version.getVersion()).shouldUpdate());

        // A force-priority update to the older 1.0.0 still gives shouldUpdate false, so priority
        // alone does not trigger an update.
        server.publishUpdate("1.0.0-1", "client-1.0.0.pkg", new byte[] { 1 }, "force");
        assertFalse(new UpdateChecker(credMapperService.getUpdateInformation(HINEnv.PROD), Version.getVersion()).shouldUpdate());
        // Information with the version "latest" and no URL is rejected when the checker is
        // constructed, not later in shouldUpdate.
        assertThrows(IllegalArgumentException.class,
                () -> new UpdateChecker(new GetUpdateInformationResponse("latest", null, null, "force"), Version.getVersion()));
    }

    @Test
    void aNewerInstallerIsDownloadedAndOfferedOnlyWhenItsSignatureHolds(@TempDir Path dir) throws Exception {
        AcmeServer server = StandIn.server();
        JSONConfiguration configuration = new JSONConfiguration(dir.toFile());
        RuntimePropertiesImpl runtimeProperties = new RuntimePropertiesImpl(dir.toFile(), false);
        CredMapperServiceImpl credMapperService = new CredMapperServiceImpl(new MacClientIdentityProvider(), false);
        server.publishUpdate("9.1.0-1", "client-9.1.0.pkg", new byte[] { 7, 7, 7 }, "atLeisure");
        Path published = server.getDownloadDir().resolve("client-9.1.0.pkg");
        // A thread-safe list, because the listener's calls and the test's reads need not run on
        // the same thread.
        List<Path> offered = new CopyOnWriteArrayList<>();

        // This verifier accepts any file named client-9.1.0.pkg, so this manager offers the
        // download whatever its signature.
        UpdateManagerImpl verified = new UpdateManagerImpl(configuration, runtimeProperties,
                installer -> installer.getName().equals("client-9.1.0.pkg"), new MacUpdateServiceInvoker(), Version.getVersion(), credMapperService);
        UpdateManager.UpdateListener listener = (info, installer) -> offered.add(installer);
        verified.setUpdateListener(listener);
        verified.checkForUpdates();
        Fx.until(() -> verified.getState() == UpdateManager.UpdateManagerState.PENDING_UPDATE);
        // The offered file must hold exactly the bytes the server wrote to its download folder.
        assertArrayEquals(Files.readAllBytes(published), Files.readAllBytes(offered.get(0)));

        // A package changed after signing: pkgutil refuses it, and so does a machine without pkgutil.
        byte[] changed = Files.readAllBytes(published);
        // XOR with 1 flips only the lowest bit of the last byte; for example, a final byte 0x41
        // becomes 0x40.
        changed[changed.length - 1] ^= 1;
        Files.write(published, changed);
        // Same configuration and runtime properties as before, but the file is now checked by
        // MacCodeSigningVerifier instead of by name.
        UpdateManagerImpl unverified = new UpdateManagerImpl(configuration, runtimeProperties, new MacCodeSigningVerifier(),
                new MacUpdateServiceInvoker(), Version.getVersion(), credMapperService);
        unverified.setUpdateListener(listener);
        unverified.checkForUpdates();
        Fx.until(() -> unverified.getState() == UpdateManager.UpdateManagerState.ERROR);
        // Only the earlier, accepted download was offered. The rejected one ended in ERROR without
        // reaching the listener.
        assertEquals(1, offered.size());
    }
}
