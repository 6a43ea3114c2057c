/*
 * The macOS client application is assembled here. beforeStart builds every service and registers
 * them all in a single ServiceLocator. start runs the shared startup and then installs macOS
 * desktop hooks for opening URIs and for quitting. The same Configuration, IdentityManagerImpl,
 * CredMapperServiceImpl, InMemorySessionStore and WebProxyConfigManagerImpl instances are handed
 * to several services, so those services see one shared state. Credentials go to a Keychain-backed
 * storage, and platform specifics such as proxy settings, autostart, code signing and privilege
 * detection use the Mac implementations.
 */
package ch.hin.hinac2.macos;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.backend.CredMapperServiceImpl;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.identity.IdentityManagerImpl;
import ch.hin.hinac2.legacy.clientapi.ClientApiImpl;
import ch.hin.hinac2.legacy.proxy.mail.IMAPProxy;
import ch.hin.hinac2.legacy.proxy.mail.POP3Proxy;
import ch.hin.hinac2.legacy.proxy.mail.SMTPProxy;
import ch.hin.hinac2.legacy.proxy.web.WebProxy;
import ch.hin.hinac2.legacy.proxy.web.config.WebProxyConfigManagerImpl;
import ch.hin.hinac2.macos.cli.MacCLIImpl;
import ch.hin.hinac2.macos.identity.KeychainCredentialStorage;
import ch.hin.hinac2.macos.system.MacAutostartProvider;
import ch.hin.hinac2.macos.system.MacClientIdentityProvider;
import ch.hin.hinac2.macos.system.MacPrivilegedExecutionDetector;
import ch.hin.hinac2.macos.system.MacVersionProvider;
import ch.hin.hinac2.macos.systemproxy.MacProxySettingsManager;
import ch.hin.hinac2.macos.update.MacUpdateServiceInvoker;
import ch.hin.hinac2.macos.utils.MacCodeSigningVerifier;
import ch.hin.hinac2.macos.utils.MacWindowHelper;
import ch.hin.hinac2.registration.RegistrationManagerImpl;
import ch.hin.hinac2.session.InMemorySessionStore;
import ch.hin.hinac2.statuschecks.StatusChecksImpl;
import ch.hin.hinac2.system.RuntimePropertiesImpl;
import ch.hin.hinac2.systemproxy.SystemProxySettingsStorageImpl;
import ch.hin.hinac2.update.UpdateManagerImpl;
import ch.hin.hinac2.utils.OSHelper;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.io.File;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main Client class
 */
public class AccessClient extends AccessClientApp {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessClient.class);

    /**
     * The URI handler created in start. It is kept so one instance stays bound to the desktop.
     */
    private URIHandler uriHandler;

    @Override
    public void start(Stage primaryStage) throws Exception {

        // The shared startup runs first. The URI handler below captures hinAuthHandler when it is
        // constructed, so it routes URIs to whatever value that field holds at this point.
        super.start(primaryStage);

        // macOS specific URI handler
        uriHandler = new URIHandler(hinAuthHandler);
        // Desktop.getDesktop throws UnsupportedOperationException where the desktop API is
        // unavailable, for example when headless.
        final Desktop desktop = Desktop.getDesktop();
        // The handler is only registered when the platform supports APP_OPEN_URI. Otherwise the
        // handler exists but receives nothing.
        if (desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
            Desktop.getDesktop().setOpenURIHandler(uriHandler);
        }

        // macOS specific Quit Handler (keeps the pending quit response and exits the platform)
        desktop.setQuitHandler((QuitEvent quitEvent, QuitResponse pendingQuitResponse) -> {
            // Once a response is stored, repeated quit events do nothing. Platform.exit is
            // therefore requested once, and the first QuitResponse is the one kept. It is not
            // answered here.
            if (this.pendingQuitResponse != null)
                return; // (suppress multiple handler invocations)
            this.pendingQuitResponse = pendingQuitResponse;
            Platform.exit();
        });
    }

    @Override
    protected void beforeStart() throws Exception {
        // Any failure is logged and then rethrown unchanged, so startup still aborts.
        try {
            final Configuration configuration = new JSONConfiguration();
            final RuntimePropertiesImpl runtimeProperties = new RuntimePropertiesImpl(OSHelper.getRuntimeDirectory());

            final MacClientIdentityProvider clientIdentityProvider = new MacClientIdentityProvider();

            // Credential Storage
            final KeychainCredentialStorage credentialStorage = new KeychainCredentialStorage();

            final Config config = configuration.getConfig();
            // Legacy features count as disabled if either the app switch is set or the environment
            // does not support legacy proxies. Here the flag reaches only StatusChecksImpl, and
            // the legacy proxies are still constructed below.
            final boolean disableLegacyFeatures = isLegacyComponentsDisabled()
                                                  || !config.getHINEnv().isLegacyProxiesSupported();

            // The TLS trust setting comes from the environment in the config and is fixed for the
            // lifetime of the service.
            final CredMapperServiceImpl credMapperService = new CredMapperServiceImpl(clientIdentityProvider, config.getHINEnv().isTLSTrustDisabled());
            final InMemorySessionStore sessionStore = new InMemorySessionStore();
            // The application itself is passed in as the fourth argument, alongside the shared
            // credMapperService and sessionStore.
            final IdentityManagerImpl identityManager = new IdentityManagerImpl(configuration,
                            runtimeProperties,
                            this,
                            credMapperService,
                            sessionStore,
                            credentialStorage);
            final RegistrationManagerImpl registrationManager = new RegistrationManagerImpl(
                            identityManager,
                            credMapperService);

            // Created once so that the locator and the WebProxy hold the same manager. The
            // ServiceLocator arguments below are positional, so their order must match its
            // constructor.
            final WebProxyConfigManagerImpl webProxyConfigManager = new WebProxyConfigManagerImpl(configuration);
            // Put everything into our container
            ServiceLocator.setInstance(
                            new ServiceLocator(
                                            this,
                                            configuration,
                                            runtimeProperties,
                                            clientIdentityProvider,
                                            identityManager,
                                            registrationManager,
                                            new UpdateManagerImpl(configuration, runtimeProperties, new MacCodeSigningVerifier(), new MacUpdateServiceInvoker(), Version.getVersion(), credMapperService),
                                            credMapperService,
                                            sessionStore,
                                            new MacWindowHelper(),
                                            new MacProxySettingsManager(getApplicationDirectory()
                                                            .getAbsolutePath()),
                                            new SystemProxySettingsStorageImpl(),
                                            new StatusChecksImpl(disableLegacyFeatures),
                                            new MacAutostartProvider(),
                                            new MacVersionProvider(),
                                            webProxyConfigManager,
                                            new WebProxy(configuration, identityManager, webProxyConfigManager),
                                            new IMAPProxy(configuration, identityManager),
                                            new POP3Proxy(configuration, identityManager),
                                            new SMTPProxy(configuration, identityManager),
                                            new ClientApiImpl(configuration, identityManager),
                                            new MacCLIImpl(configuration, identityManager)
                            )
            );
        } catch (Exception e) {
            // Logs with the stack trace before the rethrow, so the cause is recorded even if the
            // caller only reports the exception.
            LOGGER.error("macOS Client initialization failed", e);
            throw e;
        }
    }

    /**
     * Resolves to the process working directory from user.dir, not to where the application is
     * installed. Launching from another directory therefore changes the path handed to
     * MacProxySettingsManager.
     */
    private File getApplicationDirectory() {
        return new File(System.getProperty("user.dir"));
    }

    @Override
    protected boolean isRunningPrivileged() {
        // A new detector is created and queried on every call, so the result is never cached.
        final MacPrivilegedExecutionDetector macPrivilegedExecutionDetector = new MacPrivilegedExecutionDetector();
        return macPrivilegedExecutionDetector.isPrivileged();
    }
}
