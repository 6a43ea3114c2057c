/*
 * Exercises the identity jobs against the server held by a Client set up in a temporary directory.
 * It covers registration, activation, brute-force locking, passphrase change, removal,
 * challenge-response sign-in, import from the old client, session timeout and credential renewal.
 * setUp copies the Client's collaborators into fields and registers a listener that turns
 * activation, renewal and logout callbacks into strings in events, which tests check or poll for.
 * Background work is awaited by sleeping in bounded loops.
 */
package ch.hin.hinac2.identity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import acme.standin.AcmeServer;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.Client;
import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.macos.system.MacClientIdentityProvider;
import ch.hin.hinac2.registration.RegistrationException;
import ch.hin.hinac2.registration.RegistrationManagerImpl;
import ch.hin.hinac2.session.InMemorySessionStore;
import ch.hin.hinac2.signature.Challenge;
import ch.hin.hinac2.tasks.CRAMAuthenticationTask;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdentityJobsTest {

    private static final String PASSPHRASE = Client.PASSPHRASE;

    @TempDir
    Path dir;

    private Client client;
    private AcmeServer server;
    private JSONConfiguration configuration;
    private CredMapperServiceImpl credMapperService;
    private InMemorySessionStore sessionStore;
    private InMemoryCredentialStorage storage;
    private IdentityManagerImpl identityManager;
    private RegistrationManagerImpl registrationManager;
    private final List<String> events = new ArrayList<>();
    private final IdentityManager.AuthenticationListener listener = new IdentityManager.AuthenticationListener() {
        @Override
        public void onIdentityActivated(Identity identity) {
            events.add("activated " + identity.getHinId());
        }

        @Override
        public void onIdentityRenewed(Identity identity) {
            events.add("renewed " + identity.getHinId());
        }

        @Override
        public void onIdentityLoggedOut(Identity identity) {
            events.add("loggedOut " + identity.getHinId());
        }

        @Override
        public void onIdentityActivationPromptCancelled() {
        }
    };

    @BeforeEach
    void setUp() throws Exception {
        client = new Client(dir.toFile());
        server = client.server;
        configuration = client.configuration;
        credMapperService = client.credMapperService;
        sessionStore = client.sessionStore;
        storage = client.storage;
        identityManager = client.identityManager;
        registrationManager = client.registrationManager;
        // The listener is added before any test step, so every activation, renewal and logout in
        // the test is recorded.
        identityManager.addAuthenticationListener(listener);
    }

    private ch.hin.hinac2.config.beans.Identity register(String hinId) throws Exception {
        return client.register(hinId);
    }

    @Test
    void registerStoresTheIdentityAndAWrongInitPasswordIsRefused() throws Exception {
        server.addUser("reg", "WXYZ-9876", "reg@acme.example");
        // The server holds WXYZ-9876. WXYZ0000 is refused as a non-transient error and stores
        // nothing, while WXYZ9876, the same password without its dash, registers.
        RegistrationException refused = assertThrows(RegistrationException.class,
                () -> registrationManager.registerIdentity(HINEnv.PROD, "reg", "WXYZ0000", PASSPHRASE));
        assertFalse(refused.isTransientError());
        assertTrue(identityManager.getAvailableHinIds().isEmpty());

        registrationManager.registerIdentity(HINEnv.PROD, "reg", "WXYZ9876", PASSPHRASE);
        ch.hin.hinac2.config.beans.Identity identity = configuration.getConfig().getIdentity(HINEnv.PROD, "reg");
        // Registration leaves a salt in the configuration, a key blob in the credential storage, a
        // public key at the server and one identity in the saved file.
        assertNotNull(identity.getSalt());
        assertTrue(storage.readKeyBlob("reg").isPresent());
        assertNotNull(server.publicKeyOf("reg"));
        assertEquals(1, new JSONConfiguration(dir.toFile()).getConfig().getIdentities().size());
    }

    @Test
    void activateWithTheRightPassphraseOnlyAndFetchTheEmailAddress() throws Exception {
        ch.hin.hinac2.config.beans.Identity stored = register("act");
        IdentityException wrong = assertThrows(IdentityException.class, () -> identityManager.activateIdentity(stored, "wrong"));
        // A wrong passphrase is reported as such and leaves no active identity.
        assertTrue(wrong.isCausedByIncorrectPassphrase());
        assertTrue(identityManager.getActiveIdentity().isEmpty());

        Identity active = identityManager.activateIdentity(stored, PASSPHRASE);
        assertEquals("act", active.getHinId());
        assertEquals(active, identityManager.getActiveIdentity().orElseThrow());
        assertTrue(events.contains("activated act"));
        // The email address may be filled in only after activation returns, so the test polls up
        // to 100 times at 100 ms intervals.
        for (int i = 0; i < 100 && stored.getEmailAddress().isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("act@acme.example", stored.getEmailAddress());
    }

    @Test
    void tenWrongPassphrasesLockEvenTheRightOne() throws Exception {
        ch.hin.hinac2.config.beans.Identity stored = register("brute");
        // Ten wrong attempts in a row set the lock. After that, even the right passphrase is
        // refused with the brute-force cause.
        for (int i = 0; i < 10; i++) {
            assertThrows(IdentityException.class, () -> identityManager.activateIdentity(stored, "wrong"));
        }
        assertTrue(identityManager.isLockedByBruteForceChecker());
        IdentityException locked = assertThrows(IdentityException.class, () -> identityManager.activateIdentity(stored, PASSPHRASE));
        assertTrue(locked.isCausedByBruteForceChecker());
    }

    @Test
    void wrongPassphrasesOnReauthenticationCountTowardTheLock() throws Exception {
        identityManager.activateIdentity(register("reauth"), PASSPHRASE);
        for (int i = 0; i < 10; i++) {
            // Reauthenticating the active identity counts toward the same lock.
            assertThrows(IdentityException.class, () -> identityManager.reauthenticateActiveIdentity("wrong"));
        }
        assertTrue(assertThrows(IdentityException.class, () -> identityManager.reauthenticateActiveIdentity(PASSPHRASE))
                .isCausedByBruteForceChecker());
    }

    @Test
    void wrongPassphrasesForAnImportedIdentityCountTowardTheLock() throws Exception {
        ch.hin.hinac2.config.beans.Identity imported = client.importFromOldClient("guessed", dir);
        for (int i = 0; i < 10; i++) {
            // Failed activations of an imported identity count toward it too, and the refused
            // activations leave the identity marked as imported.
            assertThrows(IdentityException.class, () -> identityManager.activateIdentity(imported, "wrong"));
        }
        assertTrue(assertThrows(IdentityException.class, () -> identityManager.activateIdentity(imported, PASSPHRASE))
                .isCausedByBruteForceChecker());
        assertTrue(imported.isImported());
    }

    @Test
    void changedPassphraseReplacesTheOldOne() throws Exception {
        ch.hin.hinac2.config.beans.Identity stored = register("change");
        // After the change, only the new passphrase unlocks the identity, and a change with a
        // wrong old passphrase is refused as an incorrect passphrase.
        identityManager.changePassphrase(stored, PASSPHRASE, "New-Passphrase-2025!");
        assertTrue(assertThrows(IdentityException.class, () -> identityManager.unlockIdentity(stored, PASSPHRASE))
                .isCausedByIncorrectPassphrase());
        assertEquals("change", identityManager.unlockIdentity(stored, "New-Passphrase-2025!").getHinId());
        IdentityException wrongOld = assertThrows(IdentityException.class,
                () -> identityManager.changePassphrase(stored, "not-the-old-one", "Other-Passphrase-2025!"));
        assertTrue(wrongOld.isCausedByIncorrectPassphrase());
    }

    @Test
    void removeRevokesAtTheServerAndForgetsTheIdentity() throws Exception {
        ch.hin.hinac2.config.beans.Identity stored = register("remove");
        Identity unlocked = identityManager.unlockIdentity(stored, PASSPHRASE);
        // The credentials are revoked at the server before the identity is removed locally. The
        // unlocked identity still holds the key pair needed for the revocation below.
        credMapperService.revokeCredentials(unlocked.getEnvironment(), unlocked.getCredentials().getEdDsaKeypair(), unlocked.getHinId());
        identityManager.removeIdentity(stored);

        // Removal also clears the configuration entry and the stored key blob.
        assertNull(server.publicKeyOf("remove"));
        assertNull(configuration.getConfig().getIdentity(HINEnv.PROD, "remove"));
        assertTrue(storage.readKeyBlob("remove").isEmpty());
        // A second revocation is answered "gone", which the client accepts.
        credMapperService.revokeCredentials(unlocked.getEnvironment(), unlocked.getCredentials().getEdDsaKeypair(), unlocked.getHinId());
    }

    @Test
    void answeredChallengeOpensASessionThatLogoutEnds() throws Exception {
        ch.hin.hinac2.config.beans.Identity stored = register("cram");
        Identity active = identityManager.activateIdentity(stored, PASSPHRASE);
        String uri = server.newChallengeUri();
        // The challenge text is the Base64 payload after the first '=' in the URI, decoded as
        // UTF-8.
        Challenge challenge = new Challenge(new String(Base64.getDecoder().decode(uri.substring(uri.indexOf('=') + 1)), StandardCharsets.UTF_8));

        // Running the task synchronously answers the challenge, after which the server maps the
        // challenge's session id to the identity.
        new CRAMAuthenticationTask(challenge, active, credMapperService, sessionStore, configuration).run();
        assertEquals("cram", server.cramSessions.get(challenge.getSessionId()));

        // After logout(true), the server has received the challenge's logout handle, no identity
        // is active, the listener has been told, and the store holds no sessions.
        identityManager.logout(true);
        assertTrue(server.loggedOutHandles.contains(challenge.getLogoutHandle()));
        assertTrue(identityManager.getActiveIdentity().isEmpty());
        assertTrue(events.contains("loggedOut cram"));
        assertTrue(sessionStore.removeAllSessions().isEmpty());
    }

    @Test
    void oldClientsIdentityIsImportedAndMigratedAtFirstActivation() throws Exception {
        ch.hin.hinac2.config.beans.Identity imported = client.importFromOldClient("legacy", dir);
        assertTrue(imported.isImported());

        // The first activation of an imported identity registers a public key at the server. It
        // also replaces the imported entry, leaving one entry that is no longer marked imported.
        Identity active = identityManager.activateIdentity(imported, PASSPHRASE);
        assertEquals("legacy", active.getHinId());
        assertNotNull(server.publicKeyOf("legacy"));
        assertFalse(identityManager.getAvailableHinIds().get(0).isImported());
        assertEquals(1, identityManager.getAvailableHinIds().size());
    }

    @Test
    void theSignInServiceWithoutTrustCheckLeavesOtherConnectionsCheckingTheHostName() throws Exception {
        new CredMapperServiceImpl(new MacClientIdentityProvider(), HINEnv.INT.isTLSTrustDisabled());
        HttpsURLConnection other = (HttpsURLConnection) new URL("https://127.0.0.2/").openConnection();
        assertThrows(SSLHandshakeException.class, other::getResponseCode);
    }

    @Test
    void theSessionTimesOut() throws Exception {
        identityManager.activateIdentity(register("idle"), PASSPHRASE);
        // With a one-second timeout and no activity, the identity is logged out; the loop waits at
        // most 45 seconds for this.
        identityManager.changeSessionTimeout(1_000);
        for (int i = 0; i < 45 && identityManager.getActiveIdentity().isPresent(); i++) {
            Thread.sleep(1000);
        }
        assertTrue(identityManager.getActiveIdentity().isEmpty());
        assertTrue(events.contains("loggedOut idle"));
    }

    @Test
    void staleCredentialsAreRenewedAfterActivation() throws Exception {
        ch.hin.hinac2.config.beans.Identity stored = register("renew");
        // Make the stored credentials a year old.
        CredentialWrapper wrapper = new CredentialWrapper(Base64.getDecoder().decode(stored.getSalt()));
        // The key blob is decrypted with the identity's salt and passphrase, its creationDate is
        // set to 365 days ago, and it is re-encrypted under the same salt and passphrase, so only
        // the age changes.
        ObjectNode raw = (ObjectNode) new ObjectMapper().readTree(wrapper.decrypt(PASSPHRASE, storage.readKeyBlob("renew").get()));
        raw.put("creationDate", System.currentTimeMillis() - 365L * 24 * 3600 * 1000);
        storage.storeKeyBlob("renew", wrapper.encrypt(PASSPHRASE, new ObjectMapper().writeValueAsBytes(raw)));
        // The old public key is kept to show that renewal replaced it at the server.
        String oldKey = server.publicKeyOf("renew");

        identityManager.activateIdentity(stored, PASSPHRASE);
        // Renewal happens in the background after activation; the loop makes up to 90 one-second
        // waits for the renewed event.
        for (int i = 0; i < 90 && !events.contains("renewed renew"); i++) {
            Thread.sleep(1000);
        }
        assertTrue(events.contains("renewed renew"));
        assertNotEquals(oldKey, server.publicKeyOf("renew"));
        Identity renewed = identityManager.unlockIdentity(stored, PASSPHRASE);
        // The renewed credentials must be dated within the last 120_000 ms.
        assertTrue(renewed.getCredentials().getCreationDate() > System.currentTimeMillis() - 120_000);
    }
}
