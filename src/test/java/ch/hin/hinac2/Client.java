/*
 * Builds a complete client in one directory for tests. The configuration gets free legacy ports,
 * and the credential-mapper service, the identity and registration managers and a ServiceLocator
 * holding every service are joined together. The locator is then installed as the global instance,
 * together with a JVM-wide proxy selector. Tests drive the client through its public fields, while
 * register and importFromOldClient first add a user to the shared test server and then create the
 * matching identity. Login prompts go into prompts instead of a window. Each constructor call
 * replaces the process-wide state, so global lookups see only the last Client built.
 */
package ch.hin.hinac2;

import acme.standin.AcmeServer;
import acme.standin.StandInCA;
import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.config.CorporateProxySelector;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.identity.AuthenticationContext;
import ch.hin.hinac2.identity.IdentityManagerImpl;
import ch.hin.hinac2.identity.InMemoryCredentialStorage;
import ch.hin.hinac2.identity.migration.IdentityMigrator;
import ch.hin.hinac2.legacy.clientapi.ClientApiImpl;
import ch.hin.hinac2.legacy.proxy.mail.IMAPProxy;
import ch.hin.hinac2.legacy.proxy.mail.POP3Proxy;
import ch.hin.hinac2.legacy.proxy.mail.SMTPProxy;
import ch.hin.hinac2.legacy.proxy.web.WebProxy;
import ch.hin.hinac2.legacy.proxy.web.config.WebProxyConfigManagerImpl;
import ch.hin.hinac2.macos.cli.MacCLIImpl;
import ch.hin.hinac2.macos.system.MacAutostartProvider;
import ch.hin.hinac2.macos.system.MacClientIdentityProvider;
import ch.hin.hinac2.macos.system.MacVersionProvider;
import ch.hin.hinac2.macos.systemproxy.MacProxySettingsManager;
import ch.hin.hinac2.macos.update.MacUpdateServiceInvoker;
import ch.hin.hinac2.macos.utils.MacCodeSigningVerifier;
import ch.hin.hinac2.macos.utils.MacWindowHelper;
import ch.hin.hinac2.registration.RegistrationManagerImpl;
import ch.hin.hinac2.session.InMemorySessionStore;
import ch.hin.hinac2.statuschecks.StatusChecksImpl;
import ch.hin.hinac2.system.RuntimePropertiesImpl;
import ch.hin.hinac2.update.UpdateManagerImpl;
import ch.hin.hinac2.systemproxy.SystemProxySettingsStorageImpl;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client's services joined as AccessClient.beforeStart and AccessClientApp.init join them, with the stand-in servers,
 * free local ports, credentials kept in memory and login prompts recorded.
 */
public class Client {

    /**
     * The one passphrase used for every identity registered or imported here and for the PKCS#12
     * file written by importFromOldClient, so tests can activate any identity with it.
     */
    public static final String PASSPHRASE = "Correct-Horse-Battery-9";

    /**
     * The same server object for every Client, because StandIn.server() starts it only once.
     */
    public final AcmeServer server;
    public final JSONConfiguration configuration;
    public final RuntimePropertiesImpl runtimeProperties;
    public final CredMapperServiceImpl credMapperService;
    public final InMemorySessionStore sessionStore = new InMemorySessionStore();
    public final InMemoryCredentialStorage storage = new InMemoryCredentialStorage();
    public final IdentityManagerImpl identityManager;
    public final RegistrationManagerImpl registrationManager;
    public final WebProxyConfigManagerImpl webProxyConfigManager;
    /**
     * Filled in order by the identity manager's prompt callback; a copy-on-write list lets appends
     * from any thread be read safely by the test.
     */
    public final List<AuthenticationContext> prompts = new CopyOnWriteArrayList<>();
    public final ServiceLocator services;

    public Client(File dir) throws Exception {
        server = StandIn.server();
        configuration = new JSONConfiguration(dir);
        var legacy = configuration.getConfig().getLegacy();
        // The ports are set before any service is built, so each Client in the JVM gets its own
        // ports for the web proxy, client API and mail proxies.
        legacy.setHttpProxyPort(freePort());
        legacy.setClientApiPort(freePort());
        legacy.setImapProxyPort(freePort());
        legacy.setPop3ProxyPort(freePort());
        legacy.setSmtpProxyPort(freePort());
        runtimeProperties = new RuntimePropertiesImpl(dir, false);
        MacClientIdentityProvider clientIdentityProvider = new MacClientIdentityProvider();
        // Whether the service skips TLS certificate checks follows the HIN environment settings in
        // this configuration.
        credMapperService = new CredMapperServiceImpl(clientIdentityProvider, configuration.getConfig().getHINEnv().isTLSTrustDisabled());
        // Passing prompts::add as the prompt callback records every AuthenticationContext the
        // manager would otherwise show to the user.
        identityManager = new IdentityManagerImpl(configuration, runtimeProperties, prompts::add, credMapperService, sessionStore, storage);
        registrationManager = new RegistrationManagerImpl(identityManager, credMapperService);
        webProxyConfigManager = new WebProxyConfigManagerImpl(configuration);
        services = new ServiceLocator(() -> false, configuration, runtimeProperties, clientIdentityProvider, identityManager,
                registrationManager, new UpdateManagerImpl(configuration, runtimeProperties, new MacCodeSigningVerifier(),
                        new MacUpdateServiceInvoker(), Version.getVersion(), credMapperService),
                credMapperService, sessionStore, new MacWindowHelper(),
                new MacProxySettingsManager(dir.getAbsolutePath()), new SystemProxySettingsStorageImpl(),
                new StatusChecksImpl(false), new MacAutostartProvider(), new MacVersionProvider(), webProxyConfigManager,
                new WebProxy(configuration, identityManager, webProxyConfigManager),
                new IMAPProxy(configuration, identityManager), new POP3Proxy(configuration, identityManager),
                new SMTPProxy(configuration, identityManager), new ClientApiImpl(configuration, identityManager),
                new MacCLIImpl(configuration, identityManager));
        // Makes this client's services the ones every ServiceLocator lookup in the JVM returns,
        // until another Client replaces them.
        ServiceLocator.setInstance(services);
        // Sets the proxy selector for the whole JVM, so later connections from any test go through
        // this configuration's proxy rules.
        ProxySelector.setDefault(new CorporateProxySelector(configuration));
    }

    /** Registers a new user of the stand-in sign-in service as an identity. */
    public ch.hin.hinac2.config.beans.Identity register(String hinId) throws Exception {
        // The user must exist on the server before registration, since registration goes through
        // the credential-mapper service.
        server.addUser(hinId, "ABCD-1234", hinId + "@acme.example");
        registrationManager.registerIdentity(HINEnv.PROD, hinId, "ABCD1234", PASSPHRASE);
        // The identity is read back from the configuration, where registration stored it under the
        // PROD environment and the given id.
        return configuration.getConfig().getIdentity(HINEnv.PROD, hinId);
    }

    /** Imports a user of the stand-in sign-in service from the old client's folder in dir, as at the first launch. */
    public ch.hin.hinac2.config.beans.Identity importFromOldClient(String hinId, Path dir) throws Exception {
        server.addUser(hinId, "NONE-0000", hinId + "@acme.example");
        // The old client's files are expected in an hc1 folder; createDirectories does nothing if
        // it already exists.
        Path hc1Dir = Files.createDirectories(dir.resolve("hc1"));
        KeyPair oldKey = StandInCA.rsaKeyPair();
        KeyStore hc1 = KeyStore.getInstance("PKCS12");
        // Loading with null initialises an empty keystore, which must happen before any entry can
        // be set.
        hc1.load(null, null);
        // One entry under the alias "default": the RSA private key protected by PASSPHRASE, with a
        // one-certificate chain that the server's CA issues for this id.
        hc1.setKeyEntry("default", oldKey.getPrivate(), PASSPHRASE.toCharArray(),
                new Certificate[] { server.getCA().issue(hinId, oldKey.getPublic()) });
        try (OutputStream out = Files.newOutputStream(hc1Dir.resolve(hinId + ".p12"))) {
            // The file is named after the id, for example cli1.p12, and the store itself is also
            // protected by PASSPHRASE.
            hc1.store(out, PASSPHRASE.toCharArray());
        }
        // Runs the migration over the hc1 folder just as a first launch would.
        new IdentityMigrator(identityManager, hc1Dir.toFile()).runMigration();
        // Looks up the migrated identity by id; orElseThrow raises NoSuchElementException if the
        // migration did not produce it.
        return identityManager.getAvailableHinIds().stream().filter(identity -> identity.getHinId().equals(hinId)).findFirst().orElseThrow();
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose a free port; the socket is closed on return so the service can
        // bind that port later.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
