/*
 * Base JavaFX desktop application: `init()` runs the subclass hook `beforeStart()`, which must set
 * up the `ServiceLocator`, and then applies logging and proxy settings. `start()` migrates legacy
 * data on first launch, starts the legacy mail and web proxies, the CLI, update checks, the tray
 * icon and the main window, and collects startup failures to show later. Incoming `hinauth`
 * protocol requests and CRAM challenges are routed to the identity manager. A challenge that
 * cannot be answered yet is kept in `pendingChallenge` until an identity is activated or
 * reauthenticated. `stop()` tears down the components in roughly reverse order and exits the JVM;
 * every dialog and tray label reads from `i18nBundle`, loaded first in `start()`.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.backend.GetUpdateInformationResponse;
import ch.hin.hinac2.cli.CLIException;
import ch.hin.hinac2.config.ClientRequirements;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.CorporateProxySelector;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.config.migration.ConfigMigrator;
import ch.hin.hinac2.controller.ChangePasswordController;
import ch.hin.hinac2.controller.LoginController;
import ch.hin.hinac2.controller.LoginController.LoginControllerListener;
import ch.hin.hinac2.controller.MainController;
import ch.hin.hinac2.controller.MainController.Content;
import ch.hin.hinac2.identity.AuthenticationContext;
import ch.hin.hinac2.identity.AuthenticationProvider;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.identity.migration.IdentityMigrator;
import ch.hin.hinac2.legacy.clientapi.ClientApiException;
import ch.hin.hinac2.legacy.proxy.ProxyException;
import ch.hin.hinac2.protocol.HINAuthHandler;
import ch.hin.hinac2.protocol.ProtocolHandler;
import ch.hin.hinac2.protocol.ProtocolHandlerRateLimiter;
import ch.hin.hinac2.signature.Challenge;
import ch.hin.hinac2.system.AutostartProvider;
import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.systemproxy.SystemProxyException;
import ch.hin.hinac2.tasks.CRAMAuthenticationTask;
import ch.hin.hinac2.update.UpdateManager;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.DesktopUtils;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.ModuleUtils;
import ch.hin.hinac2.utils.OSHelper;
import ch.hin.hinac2.utils.SystemTimeSource;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Desktop.Action;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.QuitResponse;
import java.awt.event.MouseAdapter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main JavaFX application
 */
public abstract class AccessClientApp extends Application implements ProtocolHandler, AuthenticationProvider, IdentityManager.AuthenticationListener,
        UpdateManager.UpdateListener, AppContext {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessClientApp.class);

    /**
     * Created in `start()` with this app as its `ProtocolHandler` and a rate limiter, so it stays
     * null until `start()` runs.
     */
    protected HINAuthHandler hinAuthHandler;

    private Stage primaryStage;
    private Scene mainScene;

    private MainController mainController;
    private ResourceBundle i18nBundle;

    /**
     * Non-null exactly while a login prompt is open; `showLoginPrompt()` uses it to refuse a
     * second prompt, and `hideLoginPrompt()` resets it on the FX thread.
     */
    private Stage loginPrompt;
    /**
     * Same single-instance guard as `loginPrompt`, but for the change-password dialog.
     */
    private Stage changePwdPrompt;

    /**
     * Failures from components started in `start()`, kept so the remaining components still start;
     * `displayErrorsDuringStartup()` shows them in one dialog once the primary stage is shown.
     */
    private List<Exception> startupExceptions = new ArrayList<>();

    /**
     * `onShown` fires every time the window is shown again, so this flag limits the startup error
     * dialog to the first showing.
     */
    private boolean hasShownStartupErrors = false;
    protected boolean hasNativeLauncher = false;

    /**
     * When set, `stop()` calls `performQuit()` on it just before `System.exit()`, completing a
     * deferred platform quit request.
     */
    protected QuitResponse pendingQuitResponse;

    /**
     * Captured once in `start()` so `stop()` only tears down the legacy proxies, client API and
     * system proxy if `start()` actually launched them.
     */
    private boolean legacyComponentsDisabled = false;

    /**
     * CRAM challenge that arrived while no usable identity was active; it is answered and cleared
     * by `onIdentityActivated()` or by a successful reauthentication, and dropped when the
     * activation prompt is cancelled.
     */
    private Challenge pendingChallenge;

    /**
     * Four daemon worker threads run `CRAMAuthenticationTask`s away from the FX thread; being
     * daemons, they do not hold the JVM open.
     */
    private ExecutorService credMapperBgExecutor = Executors.newFixedThreadPool(4, (r) -> {
        Thread t = new Thread(r);
        t.setName("cred-mapper-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Kept in a field rather than written as an inline lambda because `handle()` must pass this
     * same instance to `removeEventFilter()`.
     */
    private final EventHandler<MouseEvent> cancelAutoHideHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            stopAutoHideOnUserInteraction();
            // we have cancelled autohide, and we shouldn't keep listening to mouse clicks
            mainScene.removeEventFilter(MouseEvent.MOUSE_PRESSED, cancelAutoHideHandler);
        }
    };

    @Override
    public boolean isLegacyComponentsDisabled() {
        // Any value other than a case-insensitive "true", including a missing property, gives
        // false.
        String configRaw = System.getProperty("ch.hin.client.disable_legacy", "false");
        return Boolean.parseBoolean(configRaw);
    }

    /**
     * Hook run at the start of `init()`, before `ServiceLocator` is used; it must leave
     * `ServiceLocator.instance()` non-null, or `init()` fails with `IllegalStateException`.
     */
    protected abstract void beforeStart() throws Exception;

    @Override
    public void init() throws Exception {
        LOGGER.info("HIN Client starting up, version: {}, java version: {}, FX version: {}, OS: '{} {} {}'",
                Version.getVersion(), System.getProperty("java.version"), System.getProperty("javafx.version"), System.getProperty("os.name"),
                System.getProperty("os.version"), System.getProperty("os.arch"));
        // A native launcher is detected solely by whether the install4j runtime module is present.
        hasNativeLauncher = ModuleUtils.isModulePresent("com.install4j.runtime");
        LOGGER.debug("Has native launcher: {}", hasNativeLauncher);

        beforeStart();

        ServiceLocator sl = ServiceLocator.instance();

        if (sl == null) {
            throw new IllegalStateException("Service locator not set up after beforeStart()");
        }

        if (sl.getConfiguration().getConfig().isDebug()) {
            enableDebugLogging();
        }

        // Replaces the JVM-wide default `ProxySelector`, so later `URL` connections without an
        // explicit proxy, such as the OS requirements fetch, go through the configured corporate
        // proxy rules.
        ProxySelector.setDefault(new CorporateProxySelector(sl.getConfiguration()));

        String authenticatorId = sl.getClientIdentityProvider().getUniqueAuthenticatorId();

        LOGGER.info("Unique authenticator ID: {}", authenticatorId);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        // Applies only to the current thread, the FX application thread; uncaught exceptions are
        // logged instead of going to the default handler.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> {
            LOGGER.error("Uncaught exception occurred", e);
        });

        ServiceLocator sl = ServiceLocator.instance();
        try {
            Config config = sl.getConfiguration().getConfig();

            // Loaded before anything else in `start()` because the title, tray menu and every
            // dialog below read their texts from it.
            this.i18nBundle = loadResourceBundle(config);

            this.primaryStage = primaryStage;
            String windowTitle = String.format(i18nBundle.getString("app.title"), Version.getDisplayVersion());

            HINEnv hinEnv = config.getHINEnv();
            String environmentSuffix = hinEnv.getTag();
            // With an empty environment tag the title stays as formatted; otherwise the tag is
            // appended after a space, e.g. "Title 1.0" becomes "Title 1.0 TAG".
            this.primaryStage.setTitle(environmentSuffix.isEmpty() ? windowTitle : windowTitle + " " + environmentSuffix);

            this.primaryStage.setOnCloseRequest((evt) -> {
                LOGGER.debug("Primary stage closed");
            });
            // Startup errors are deferred until the window is shown, so an autostarted client
            // shows them the first time the user brings the window up.
            this.primaryStage.setOnShown((evt) -> {
                displayErrorsDuringStartup();
            });

            hinAuthHandler = new HINAuthHandler(this, new ProtocolHandlerRateLimiter(sl.getRuntimeProperties(), new SystemTimeSource()));
            sl.getIdentityManager().addAuthenticationListener(this);

            // On first launch, identities and then configuration are imported from the legacy
            // client; each migration's failure is only logged, and the configuration is saved only
            // when its migration finished without exception.
            if (sl.getConfiguration().isFirstLaunch()) {
                LOGGER.info("[MIGRATION] started to import identities from legacy HIN Client...");
                try {
                    IdentityMigrator identityMigrator = new IdentityMigrator(sl.getIdentityManager());
                    identityMigrator.runMigration();
                    LOGGER.info("[MIGRATION] done importing identities");
                } catch (IdentityException e) {
                    LOGGER.warn("[MIGRATION] identity migration ran into errors, import might not have completed successfully, continue start procedure.", e);
                }

                LOGGER.info("[MIGRATION] starting to migrate configuration from legacy HIN Client...");
                try {
                    ConfigMigrator configMigrator = new ConfigMigrator(sl.getConfiguration());
                    configMigrator.runMigration();
                    sl.getConfiguration().save();
                    LOGGER.info("[MIGRATION] done importing configuration");
                } catch (ConfigurationException e) {
                    LOGGER.warn("[MIGRATION] config migration ran into errors, some settings might not have been imported", e);
                }
            }

            legacyComponentsDisabled = isLegacyComponentsDisabled();
            if (legacyComponentsDisabled) {
                LOGGER.info("Legacy components are disabled");
            } else {
                // Each legacy component is started in its own try block, so one failing proxy does
                // not stop the others; failures are collected for the startup dialog.
                try {
                    sl.getWebProxy().start();
                } catch (ProxyException e) {
                    LOGGER.error("Failed to start web proxy", e);
                    startupExceptions.add(e);
                }

                // Periodic web proxy configuration updates start even when the web proxy itself
                // failed to start.
                sl.getWebProxyConfigManager().startPeriodicConfigurationUpdate();

                try {
                    sl.getImapProxy().start();
                } catch (ProxyException e) {
                    LOGGER.error("Failed to start IMAP proxy", e);
                    startupExceptions.add(e);
                }

                try {
                    sl.getPop3Proxy().start();
                } catch (ProxyException e) {
                    LOGGER.error("Failed to start POP3 proxy", e);
                    startupExceptions.add(e);
                }

                try {
                    sl.getSmtpProxy().start();
                } catch (ProxyException e) {
                    LOGGER.error("Failed to start SMTP proxy", e);
                    startupExceptions.add(e);
                }

                try {
                    startClientApi();
                } catch (ClientApiException e) {
                    LOGGER.error("Failed to start client API", e);
                    startupExceptions.add(e);
                }

                try {
                    // A system proxy failure is logged only and never added to
                    // `startupExceptions`, so the user sees no dialog for it.
                    registerSystemProxy();
                } catch (SystemProxyException e) {
                    LOGGER.warn("Failed to enable system proxy, continuing anyway", e);
                }
            }

            try {
                // The CLI starts whether or not legacy components are disabled.
                sl.getCli().start(false);
            } catch (CLIException e) {
                LOGGER.error("Failed to start API", e);
                startupExceptions.add(e);
            }

            // The mere presence of the property, with any value, disables background checks; the
            // update listener is registered either way.
            if (System.getProperty("ch.hin.hinac2.disable_update_checks") == null) {
                sl.getUpdateManager().startCheckingForUpdates();
            } else {
                LOGGER.warn("Background update checks are disabled");
            }
            sl.getUpdateManager().setUpdateListener(this);

            primaryStage.addEventHandler(KeyEvent.KEY_RELEASED, (evt) -> {
                if (KeyCode.ESCAPE == evt.getCode()) {
                    primaryStage.hide(); // shortcut for hiding the window
                }
            });

            // Built before the initial scene; the tray menu reads the identity list and
            // `i18nBundle`.
            initTrayIcon();

            Content initialState;

            // With no registered identities the window opens on registration; otherwise it opens
            // on identity management.
            if (sl.getIdentityManager().getAvailableHinIds().isEmpty()) {
                initialState = Content.IDENTITY_REGISTRATION;
            } else {
                initialState = Content.IDENTITY_MANAGEMENT;
            }

            createInitialScene(initialState);

            primaryStage.setScene(mainScene);
            primaryStage.setResizable(false);
            // Closing or hiding the window must not end the app, which keeps running in the tray;
            // it ends only through `Platform.exit()` from the tray's quit item or the update
            // prompt.
            Platform.setImplicitExit(false);

            // Set by the named launch parameter "autostart"; on autostart the window stays hidden
            // and no auto-hide timer is started.
            if (isAutostart()) {
                LOGGER.info("Autostart: not showing main window");
            } else {
                primaryStage.show();

                // The auto-hide timer is cancelled by the first mouse press in the scene or by any
                // gain of window focus.
                mainController.startAutoHideTimer();

                // window shouldn't be shown when auto-starting

                // the event handler where we cancel the timer is removed again after it's been fired
                mainScene.addEventFilter(MouseEvent.MOUSE_PRESSED, cancelAutoHideHandler);
                // Unlike the mouse filter, this listener stays attached, so each later focus gain
                // calls `stopAutoHideTimer()` again.
                primaryStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
                    if (newValue) {
                        stopAutoHideOnUserInteraction();
                    }
                });
            }

            // Deferred with `runLater` so the warning opens after `start()` returns and the window
            // is in place.
            Platform.runLater(() -> showWarningIfRunningPrivileged());

            registerAppReopenedEventHandler();

            // A stored date of 0 means the user was never asked; `promptForAutostart()` records a
            // date only when it actually shows the dialog.
            if (sl.getRuntimeProperties().getLastAutostartPromptDate() == 0) {
                // prompt for autostart only if we don't have a timestamp
                Platform.runLater(() -> promptForAutostart());
            }

            // Runs on its own background thread so the HTTP fetch does not block startup.
            scheduleOSVersionCheck(hinEnv, config);

            LOGGER.info("Application startup complete");

        } catch (Exception e) {
            LOGGER.error("HIN Client failed to start", e);
            // Rethrown after logging so the JavaFX launcher sees the startup failure.
            throw e;
        }
    }

    @Override
    public void stop() throws Exception {
        LOGGER.info("Application stopping (clean shutdown)");

        ServiceLocator sl = ServiceLocator.instance();

        // Update checks stop first, followed by the CLI and then the legacy components.
        sl.getUpdateManager().stopCheckingForUpdates();

        try {
            sl.getCli().stop();
        } catch (CLIException e) {
            LOGGER.error("Failed to stop API", e);
        }

        if (!legacyComponentsDisabled) {
            try {
                stopClientApi();
            } catch (ClientApiException e) {
                LOGGER.warn("Igoring exception in shutdown of client API", e);
            }

            stopLegacyProxies();

            try {
                unregisterSystemProxy();
            } catch (SystemProxyException e) {
                LOGGER.warn("Ignoring exception in system proxy unregistration", e);
            }
        }

        // Uses `logout(true)` here, while a protocol logout request uses `logout(false)`.
        sl.getIdentityManager().logout(true);

        LOGGER.info("Application stopped");

        if (pendingQuitResponse != null) {
            pendingQuitResponse.performQuit();
        }

        // Terminates the JVM even if non-daemon threads, such as the OS version checker's, are
        // still alive.
        System.exit(0);
    }

    private ResourceBundle loadResourceBundle(Config config) {
        ResourceBundle i18nBundle;
        // "it" maps to it_CH and "fr" to fr_CH; any other language code falls back to de_CH.
        switch (config.getLanguage()) {
        case "it":
            i18nBundle = ResourceBundle.getBundle("LangStrings", new Locale("it", "CH")); //$NON-NLS-1$ //$NON-NLS-2$
            break;
        case "fr":
            i18nBundle = ResourceBundle.getBundle("LangStrings", new Locale("fr", "CH")); //$NON-NLS-1$ //$NON-NLS-2$
            break;
        default:
            i18nBundle = ResourceBundle.getBundle("LangStrings", new Locale("de", "CH")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return i18nBundle;
    }

    private void enableDebugLogging() {
        LOGGER.warn("DEBUG LOGGING IS ENABLED, DO NOT USE IN PRODUCTION");
        // Raises the client and proxy library loggers to DEBUG, while netty is set to INFO.
        Configurator.setLevel(LogManager.getLogger("ch.hin.hinac2").getName(), Level.DEBUG);
        Configurator.setLevel(LogManager.getLogger("org.littleshoot.proxy").getName(), Level.DEBUG);
        Configurator.setLevel(LogManager.getLogger("io.netty").getName(), Level.INFO);
    }

    private void displayErrorsDuringStartup() {
        // Returns early once the errors were shown, or when startup recorded none.
        if (hasShownStartupErrors || startupExceptions.isEmpty()) {
            return;
        }
        ErrorMessageHelper.showExceptionDialog(i18nBundle.getString("error.startup_errors_occurred"), startupExceptions,
                i18nBundle.getString("common.copyToClipboard"));
        hasShownStartupErrors = true;
    }

    private boolean isAutostart() {
        // Reads a named launch parameter given as `--autostart=value`; a missing parameter gives
        // null, which `parseBoolean` treats as false.
        return Boolean.parseBoolean(getParameters().getNamed().get("autostart"));
    }

    private void showMainScreen(Content initialState) {
        // Deferred to the FX thread, so it is safe to call from the AWT tray listeners and
        // protocol callbacks.
        Platform.runLater(() -> {
            mainController.switchToContent(initialState);
        });
    }

    private void createInitialScene(Content initialState) {
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(AccessClientApp.class.getResource("/main.fxml"));
        loader.setResources(i18nBundle);
        Pane root;
        try {
            // Any load failure is rethrown unchecked, which makes `start()` fail; the controller
            // comes from the FXML file's own declaration.
            root = loader.load();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        mainController = loader.getController();
        mainController.setStage(primaryStage);

        // The content is switched before the `Scene` is created, so the first frame already shows
        // the chosen screen.
        mainController.switchToContent(initialState);

        mainScene = new Scene(root);
        mainScene.getStylesheets().add(AccessClientApp.class.getResource("/styles.css").toString());
    }

    private void showChangePasswordPrompt(Identity identity, ChangePasswordContext context) {
        if (changePwdPrompt != null) {
            LOGGER.warn("Ignoring request to show change password prompt, prompt is already shown");
            return;
        }

        // Undecorated, application-modal and always on top, owned by the primary stage, so it
        // blocks the main window until closed.
        changePwdPrompt = new Stage(StageStyle.UNDECORATED);
        changePwdPrompt.initModality(Modality.APPLICATION_MODAL);
        changePwdPrompt.initOwner(primaryStage);
        changePwdPrompt.setAlwaysOnTop(true);
        changePwdPrompt.setResizable(false);

        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(AccessClientApp.class.getResource("/change_password_prompt.fxml"));
        // The factory ignores the class requested by the FXML and always supplies a
        // `ChangePasswordController`.
        loader.setControllerFactory(controllerClass -> new ChangePasswordController());
        loader.setResources(i18nBundle);
        try {
            Pane root = loader.load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(AccessClientApp.class.getResource("/styles.css").toString());
            changePwdPrompt.setScene(scene);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final ChangePasswordController controller = loader.getController();
        controller.setContext(identity, context);
        // Both a successful change and a cancel just close the dialog; no further action is taken
        // here.
        controller.setListener(new ChangePasswordController.Listener() {
            @Override
            public void onSuccessfulPasswordChange() {
                hideChangePwdPrompt();
            }

            @Override
            public void onCancel() {
                hideChangePwdPrompt();
            }
        });
        changePwdPrompt.show();
        changePwdPrompt.toFront();
    }

    private void showLoginPrompt(AuthenticationContext context) {
        if (loginPrompt != null) {
            LOGGER.warn("Ignoring request to show login prompt, prompt is already shown");
            return;
        }

        loginPrompt = new Stage(StageStyle.UNDECORATED);
        loginPrompt.initModality(Modality.APPLICATION_MODAL);
        loginPrompt.initOwner(primaryStage);
        loginPrompt.setAlwaysOnTop(true);
        loginPrompt.setResizable(false);

        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(AccessClientApp.class.getResource("/login.fxml"));
        // The factory hands the authentication context to the controller's constructor, which the
        // FXML loader cannot do by itself.
        loader.setControllerFactory(controllerClass -> new LoginController(context));
        loader.setResources(i18nBundle);
        try {
            Pane root = loader.load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(AccessClientApp.class.getResource("/styles.css").toString());
            loginPrompt.setScene(scene);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        LoginController controller = loader.getController();
        controller.setListener(new LoginControllerListener() {
            @Override
            public void onSuccessfulLogin(Identity identity, boolean passwordPoliciesSatisfied, boolean passwordExpired,
                    boolean statusCheckStatusOk) {
                // The prompt closes first. An unmet password policy takes precedence over expiry:
                // policy unmet leads to `POLICY_NOT_SATISFIED`, otherwise expired leads to
                // `EXPIRED`, otherwise a failed status check leads to the warning and the
                // status-checks screen.
                hideLoginPrompt();
                if (passwordPoliciesSatisfied) {
                    if (!passwordExpired) {
                        if (!statusCheckStatusOk) {
                            // passwords are fine, but status checks haven't passed either
                            showStatusCheckFailedForActiveIdentityWarning();
                        }
                    } else {
                        showChangePasswordPrompt(identity, ChangePasswordContext.EXPIRED);
                    }
                } else {
                    showChangePasswordPrompt(identity, ChangePasswordContext.POLICY_NOT_SATISFIED);
                }
            }

            @Override
            public void onSuccessfulReauthentication(ch.hin.hinac2.identity.Identity identity) {
                hideLoginPrompt();

                // As in onIdentityActivated, the pending challenge is cleared once answered, so a
                // later activation does not answer it again.
                if (pendingChallenge != null) {
                    answerCramChallenge(identity, pendingChallenge);
                    pendingChallenge = null;
                }
            }

            @Override
            public void onLoginFailed(boolean retryable) {
                // A retryable failure leaves the prompt open for another try; a final failure
                // closes it and cancels the pending activation prompt.
                if (!retryable) {
                    hideLoginPrompt();
                    ServiceLocator.instance().getIdentityManager().cancelActivationPrompt(true);
                }
            }

            @Override
            public void onCancel() {
                hideLoginPrompt();
            }

            @Override
            public void onInactivityTimeout() {
                LOGGER.info("Closing login prompt due to inactivity timeout");
                hideLoginPrompt();
            }

            @Override
            public void onForgotPassphrase() {
                openForgotPassphraseLinkInBrowser();
            }
        });
        loginPrompt.show();
        loginPrompt.toFront();
    }

    private void hideLoginPrompt() {
        // Queued on the FX thread, so the null check and reset run after any pending show has
        // finished; a repeated hide only logs a warning.
        Platform.runLater(() -> {
            if (loginPrompt == null) {
                LOGGER.warn("Ignoring request to hide login prompt, it's already gone");
                return;
            }

            loginPrompt.hide();
            loginPrompt = null;
        });
    }

    private void hideChangePwdPrompt() {
        Platform.runLater(() -> {
            if (changePwdPrompt == null) {
                LOGGER.warn("Ignoring request to hide change password prompt, it's already gone");
                return;
            }

            changePwdPrompt.hide();
            changePwdPrompt = null;
        });
    }

    private void stopAutoHideOnUserInteraction() {
        mainController.stopAutoHideTimer();
    }

    /**
     * Implements the {@link ProtocolHandler} interface.
     */

    @Override
    public void onLoginRequested(Challenge challenge) { // CRAM
        // Any protocol request counts as user interaction and stops the window's auto-hide timer.
        LOGGER.info("Protocol handler requested login with CRAM challenge");
        stopAutoHideOnUserInteraction();

        ServiceLocator sl = ServiceLocator.instance();

        Optional<ch.hin.hinac2.identity.Identity> activeIdentity = sl.getIdentityManager().getActiveIdentity();

        activeIdentity.ifPresentOrElse(identity -> {
            LOGGER.info("Currently active identity: {} ({})", identity.getHinId(), identity.getEnvironment());
            // A challenge is answered only for the environment of the currently active identity;
            // otherwise it is dropped without being stored.
            if (identity.getEnvironment() == challenge.getEnv()) {
                final long nowMillis = System.currentTimeMillis();

                // Inside the CRAM idle window the challenge is answered silently, and
                // `answerCramChallenge()` restarts that window.
                if (!identity.getCredentials().isCRAMIdleTimeout(nowMillis)) {
                    LOGGER.info("Responding to CRAM challenge, without user interaction (active identity present)");
                    answerCramChallenge(identity, challenge);
                } else {
                    LOGGER.info("Identity no longer valid for CRAM (idle timeout), will prompt to unlock");
                    // Stored before prompting so `onSuccessfulReauthentication()` can answer it
                    // once the user unlocks the identity.
                    setPendingChallenge(challenge);
                    performAuthentication(new AuthenticationContext(AuthenticationSource.CRAM, identity));
                }
            } else {
                LOGGER.warn("Active identity is from a different environment than challenge, discarding challenge");
            }
        }, () -> {
            LOGGER.info("CRAM challenge received, prompting user to activate an identity");
            // No active identity: the challenge waits in `pendingChallenge` until
            // `onIdentityActivated()` answers it.
            setPendingChallenge(challenge);
            sl.getIdentityManager().promptForActivation(AuthenticationSource.CRAM, challenge.getEnv());
        });

    }

    @Override
    public void onLoginRequested() { // login
        LOGGER.info("Protocol handler requested login via hinauth://login");
        stopAutoHideOnUserInteraction();
        // Only prompts for activation; no challenge is stored, so a later activation just
        // refreshes the tray menu.
        ServiceLocator.instance().getIdentityManager().promptForActivation(AuthenticationSource.CRAM);
    }

    @Override
    public void onLogoutRequested() { // logout
        LOGGER.info("Protocol handler requested logout");
        stopAutoHideOnUserInteraction();
        ServiceLocator.instance().getIdentityManager().logout(false);
    }

    @Override
    public void onShowRequested(String screen) { // show
        LOGGER.info("Protocol handler requested show screen: {}", screen);
        stopAutoHideOnUserInteraction();
        bringMainWindowToFrontAndExecuteOnFXThread(() -> {
            // Every screen value, recognised or not, leads to the identity management screen.
            if ("/identityManagement".equals(screen)) {
                showMainScreen(Content.IDENTITY_MANAGEMENT);
            } else {
                showMainScreen(Content.IDENTITY_MANAGEMENT);
            }
        });
    }

    private void registerSystemProxy() throws SystemProxyException {
        ServiceLocator sl = ServiceLocator.instance();

        Config config = sl.getConfiguration().getConfig();

        // Only when system proxy use is configured is the OS proxy pointed at localhost on the
        // legacy HTTP proxy port; the settings returned are stored so `unregisterSystemProxy()`
        // can restore them.
        if (config.isSystemProxy()) {
            Map<String, String> registrySettings = sl.getSystemProxyManager().enableSystemProxy("localhost", config.getLegacy().getHttpProxyPort());
            sl.getSystemProxySettingsStorage().storeSettings(registrySettings);
        }
    }

    private void startClientApi() throws ClientApiException {
        ServiceLocator sl = ServiceLocator.instance();

        sl.getClientAPI().start();
    }

    private void stopLegacyProxies() {
        ServiceLocator sl = ServiceLocator.instance();

        // Configuration updates are stopped before the proxies they configure.
        sl.getWebProxyConfigManager().stopPeriodicConfigurationUpdate();

        sl.getWebProxy().stop();
        sl.getImapProxy().stop();
        sl.getPop3Proxy().stop();
        sl.getSmtpProxy().stop();
    }

    private void unregisterSystemProxy() throws SystemProxyException {
        ServiceLocator sl = ServiceLocator.instance();

        Config config = sl.getConfiguration().getConfig();
        Map<String, String> registrySettings = sl.getSystemProxySettingsStorage().loadSettings();
        // Restores the OS proxy only when system proxy use is still configured and settings were
        // stored by `registerSystemProxy()`.
        if (config.isSystemProxy() && registrySettings != null) {
            sl.getSystemProxyManager().disableSystemProxy(registrySettings);
        }
    }

    private void stopClientApi() throws ClientApiException {
        ServiceLocator sl = ServiceLocator.instance();

        sl.getClientAPI().stop();
    }

    private void openForgotPassphraseLinkInBrowser() {
        // The link text comes from the language bundle, so it can differ per language.
        String forgotPassphraseLink = i18nBundle.getString("login.forgotPassphraseLink");
        DesktopUtils.openExternalUrl(forgotPassphraseLink);
    }

    /**
     * Tray icon
     */

    private void initTrayIcon() {
        Toolkit toolkit = Toolkit.getDefaultToolkit();

        // Without tray support the app runs with no tray icon or menu.
        if (!SystemTray.isSupported()) {
            LOGGER.warn("System tray is not supported, this is unexpected but we'll keep running");
            return;
        }

        SystemTray tray = SystemTray.getSystemTray();
        String trayIconPath;
        // On macOS the "@2x" icon is chosen for Retina displays; on any OS other than macOS or
        // Windows this throws, which aborts `start()`.
        if (OSHelper.isMac()) {
            trayIconPath = String.format("/tray_icon_mac%s.png", OSHelper.isMacRetinaDisplay() ? "@2x" : "");
        } else if (OSHelper.isWindows()) {
            trayIconPath = "/tray_icon_windows.png";
        } else {
            throw new IllegalStateException("Unsupported operating system detected");
        }
        TrayIcon icon = new TrayIcon(toolkit.getImage(AccessClientApp.class.getResource(trayIconPath)));
        icon.setImageAutoSize(true);

        // Only on Windows does a left double-click open identity management; the popup menu is
        // available on both systems.
        if (OSHelper.isWindows()) {
            icon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(java.awt.event.MouseEvent e) {
                    if (e.getButton() == java.awt.event.MouseEvent.BUTTON1 && e.getClickCount() == 2) {
                        bringMainWindowToFrontAndExecuteOnFXThread(() -> showMainScreen(Content.IDENTITY_MANAGEMENT));
                    }
                }
            });
        }

        PopupMenu popup = new PopupMenu();
        initTrayMenu(popup);
        icon.setPopupMenu(popup);
        try {
            // A failure to add the icon is only logged; startup continues.
            tray.add(icon);
        } catch (AWTException e) {
            LOGGER.warn("Unable to add tray icon, this is unexpected but we'll keep running", e);
        }
    }

    private void refreshTrayMenu() {
        // Builds a fresh popup from the current identity state instead of editing the existing
        // items, using the first icon in the system tray.
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        PopupMenu popup = new PopupMenu();
        initTrayMenu(popup);
        icon.setPopupMenu(popup);
    }

    private void initTrayMenu(PopupMenu menu) {
        IdentityManager identityManager = ServiceLocator.instance().getIdentityManager();

        Optional<ch.hin.hinac2.identity.Identity> activeIdentity = identityManager.getActiveIdentity();

        // One item per registered identity, labelled with its HIN id plus the environment tag, if
        // any.
        for (Identity registeredIdentity : identityManager.getAvailableHinIds()) {
            String environmentSuffix = registeredIdentity.getHINEnv().getTag();
            String menuTitle = environmentSuffix.isEmpty() ? registeredIdentity.getHinId() : registeredIdentity.getHinId() + " " + environmentSuffix;

            MenuItem identityItem;
            // An identity counts as logged in only when both the HIN id and the environment match
            // the active identity; its label then gets the "logged in" suffix.
            if (activeIdentity.isPresent() && activeIdentity.get().getHinId().equals(registeredIdentity.getHinId()) //
                    && activeIdentity.get().getEnvironment() == registeredIdentity.getHINEnv()) {
                String titleWithLoggedInText = String.format("%s %s", menuTitle, i18nBundle.getString("menu.loggedIn"));
                identityItem = new MenuItem(titleWithLoggedInText);
            } else {
                identityItem = new MenuItem(menuTitle);
            }
            identityItem.addActionListener((evt) -> {
                // Each listener captures its own identity, so the item acts on that identity even
                // after a refresh rebuilds the menu.
                bringMainWindowToFrontAndExecuteOnFXThread(() -> onSelectHinIdFromTrayMenu(registeredIdentity));
            });
            menu.add(identityItem);

        }

        menu.addSeparator();
        // The register and identity management items exclude each other: register appears only
        // when no identities exist.
        if (identityManager.getAvailableHinIds().isEmpty()) {
            MenuItem registerIdentityItem = new MenuItem(i18nBundle.getString("menu.registerIdentity"));
            registerIdentityItem.addActionListener((evt) -> {
                bringMainWindowToFrontAndExecuteOnFXThread(() -> showMainScreen(Content.IDENTITY_REGISTRATION));
            });
            menu.add(registerIdentityItem);
        }

        if (!identityManager.getAvailableHinIds().isEmpty()) {
            MenuItem identityManagementItem = new MenuItem(i18nBundle.getString("menu.identityManagement"));
            identityManagementItem.addActionListener((evt) -> {
                bringMainWindowToFrontAndExecuteOnFXThread(() -> showMainScreen(Content.IDENTITY_MANAGEMENT));
            });
            menu.add(identityManagementItem);
        }

        MenuItem showSettings = new MenuItem(i18nBundle.getString("menu.settings"));
        showSettings.addActionListener((evt) -> {
            bringMainWindowToFrontAndExecuteOnFXThread(() -> showMainScreen(Content.GENERAL_SETTINGS));
        });
        menu.add(showSettings);
        menu.addSeparator();

        MenuItem quitItem = new MenuItem(i18nBundle.getString("menu.quit"));
        quitItem.addActionListener((evt) -> {
            // `Platform.exit()` makes JavaFX call `stop()`, which performs the full shutdown.
            Platform.runLater(() -> Platform.exit());
        });
        menu.add(quitItem);
    }

    private void registerAppReopenedEventHandler() {
        // macOS-specific
        if (Desktop.getDesktop().isSupported(Action.APP_EVENT_REOPENED)) {
            Desktop.getDesktop().addAppEventListener((AppReopenedListener) e -> {
                bringMainWindowToFrontAndExecuteOnFXThread(() -> showMainScreen(Content.IDENTITY_MANAGEMENT));
            });
        }
    }

    private void bringMainWindowToFrontAndExecuteOnFXThread(Runnable r) {
        // Runs on the FX thread: shows the stage if hidden and brings it to front, optionally
        // through the window helper, then queues `r` so it runs after the window is up.
        Platform.runLater(() -> {
            LOGGER.debug("Attempting to bring main window to front...");
            if (!primaryStage.isShowing()) {
                primaryStage.show();
            }
            primaryStage.toFront();
            if (ServiceLocator.instance().getConfiguration().getConfig().isWindowHelperEnabled()) {
                ServiceLocator.instance().getWindowHelper().bringToFront(primaryStage);
            } else {
                LOGGER.debug("Skipping window helper (disabled in config)");
            }

            if (r != null) {
                // Queued again rather than run inline, so it runs after the show and front calls
                // above have been processed.
                Platform.runLater(r);
            }
        });
    }

    /**
     * Implements the {@link AuthenticationProvider} interface.
     */
    @Override
    public void performAuthentication(AuthenticationContext context) {
        LOGGER.info("Showing login prompt");
        // The login prompt is owned by and modal to the primary stage, so the main window is
        // brought up first.
        bringMainWindowToFrontAndExecuteOnFXThread(() -> showLoginPrompt(context));
    }

    /**
     * Implements the {@link IdentityManager.AuthenticationListener} interface.
     */
    @Override
    public void onIdentityActivated(ch.hin.hinac2.identity.Identity activatedIdentity) {
        // Answers a challenge kept by `onLoginRequested(Challenge)` with the newly activated
        // identity, then clears it so it is never answered twice.
        if (pendingChallenge != null) {
            LOGGER.debug("Identity activated, answering pending CRAM challenge");
            answerCramChallenge(activatedIdentity, pendingChallenge);
            pendingChallenge = null;
        }
        // Tray changes go through `runLater`.
        Platform.runLater(() -> {
            refreshTrayMenu();
        });
    }

    @Override
    public void onIdentityRenewed(ch.hin.hinac2.identity.Identity renewedIdentity) {
    }

    @Override
    public void onIdentityLoggedOut(ch.hin.hinac2.identity.Identity loggedOutIdentity) {
        Platform.runLater(() -> {
            refreshTrayMenu();
        });
    }

    private void onSelectHinIdFromTrayMenu(Identity selectedIdentity) {
        IdentityManager identityManager = ServiceLocator.instance().getIdentityManager();
        Optional<ch.hin.hinac2.identity.Identity> activeIdentity = identityManager.getActiveIdentity();
        if (activeIdentity.isPresent() && activeIdentity.get().getHinId().equals(selectedIdentity.getHinId()) //
                && activeIdentity.get().getEnvironment().equals(selectedIdentity.getHINEnv())) {
            bringMainWindowToFrontAndExecuteOnFXThread(() -> showMainScreen(Content.IDENTITY_MANAGEMENT));
        } else {
            // Selecting a non-active identity asks for explicit activation of it; selecting the
            // active one just shows the management screen.
            identityManager.promptForActivation(AuthenticationSource.USER_EXPLICIT, selectedIdentity);
        }
    }

    @Override
    public void onIdentityActivationPromptCancelled() {
        // A cancelled activation drops any waiting challenge, so a later unrelated activation does
        // not answer it.
        clearPendingChallenge();
    }

    private void answerCramChallenge(ch.hin.hinac2.identity.Identity identity, Challenge challenge) {
        LOGGER.info("Answering CRAM challenge for session id {} with identity {}", challenge.getSessionId(), identity.getHinId());

        ServiceLocator sl = ServiceLocator.instance();

        // The response is sent asynchronously on the worker pool; this method returns without
        // waiting for the task's result.
        credMapperBgExecutor.submit(new CRAMAuthenticationTask(challenge, identity, sl.getCredMapperService(), sl.getSessionManager(), sl.getConfiguration()));

        // The idle window restarts when the task is submitted, not when it completes, so later
        // challenges are answered silently from this point on.
        identity.getCredentials().resetCRAMIdleTimeout(System.currentTimeMillis());
    }

    private void setPendingChallenge(Challenge pendingChallenge) {
        LOGGER.info("Setting pending challenge for session id: {}", pendingChallenge.getSessionId());
        this.pendingChallenge = pendingChallenge;
    }

    private void clearPendingChallenge() {
        if (pendingChallenge != null) {
            LOGGER.debug("Clearing pending challenge for session id: " + pendingChallenge.getSessionId());
            pendingChallenge = null;
        }
    }

    /**
     * Implements the {@link UpdateManager.UpdateListener} interface.
     */
    @Override
    public void onUpdateAvailable(GetUpdateInformationResponse availableUpdateInfo, Path installerPath) {
        // Runs on the FX thread. OK launches the installer and exits the app; another button does
        // nothing, and closing without a choice only logs a cancellation.
        Platform.runLater(() -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.initOwner(primaryStage);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.setTitle(i18nBundle.getString("updateAvailable.title"));
            alert.setHeaderText(i18nBundle.getString("updateAvailable.header"));
            alert.setContentText(String.format(i18nBundle.getString("updateAvailable.content"), availableUpdateInfo.getVersion()));

            alert.showAndWait().ifPresentOrElse(buttonType -> {
                if (buttonType == ButtonType.OK) {
                    LOGGER.info("User opted to install update: " + availableUpdateInfo);
                    ServiceLocator.instance().getUpdateManager().launchInstaller(installerPath);
                    Platform.exit();
                }
            }, () -> {
                LOGGER.info("User cancelled update: " + availableUpdateInfo);
            });
        });
    }

    protected abstract boolean isRunningPrivileged();

    private void showWarningIfRunningPrivileged() {
        // The subclass decides what counts as privileged.
        if (isRunningPrivileged()) {
            LOGGER.warn("Privileged execution detected");

            RuntimeProperties runtimeProperties = ServiceLocator.instance().getRuntimeProperties();

            final long nowMillis = System.currentTimeMillis();

            // The warning is repeated once 90 days have passed since the last opt-out.
            if (nowMillis - runtimeProperties.getLastPrivilegedExecutionPromptDate() > Constants.PRIVILEGED_EXECUTION_PROMPT_INTERVAL_MS) {
                LOGGER.info("Displaying privileged execution warning prompt (too early)");

                // Single-element array because the callback lambda cannot assign a local variable;
                // its value is read right after the dialog call returns.
                boolean[] optOutConfirmed = { false };

                ErrorMessageHelper.showOptOutErrorDialog(primaryStage, AlertType.WARNING, i18nBundle.getString("common.warning"),
                        i18nBundle.getString("error.privileged_execution_header"), i18nBundle.getString("error.privileged_execution_message"),
                        i18nBundle.getString("error.privileged_execution_opt_out"), (optOut) -> {
                            optOutConfirmed[0] = optOut;
                        }, ButtonType.OK);

                if (optOutConfirmed[0]) {
                    LOGGER.info("User selected to opt-out of privileged execution warning");
                    runtimeProperties.setLastPrivilegedExecutionPromptDate(nowMillis);
                } else {
                    LOGGER.info("User did not opt-out of privileged execution warning");
                }
            } else {
                LOGGER.info("Not displaying privileged execution warning prompt (too early)");
            }
        }
    }

    private void promptForAutostart() {
        ServiceLocator sl = ServiceLocator.instance();
        AutostartProvider autostartProvider = sl.getAutostartProvider();

        // When autostart is already on, no date is recorded, so the check runs again on the next
        // launch.
        if (!autostartProvider.isAutostartEnabled()) {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            ButtonType okButton = new ButtonType(i18nBundle.getString("autostartPrompt.activate"));
            ButtonType cancelButton = new ButtonType(i18nBundle.getString("common.cancel"), ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(okButton, cancelButton);
            alert.initOwner(primaryStage);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.setTitle(i18nBundle.getString("autostartPrompt.title"));
            alert.setHeaderText(i18nBundle.getString("autostartPrompt.header"));
            alert.setContentText(i18nBundle.getString("autostartPrompt.content"));

            Optional<ButtonType> result = alert.showAndWait();
            // The date is recorded however the dialog was closed, so the user is asked at most
            // once.
            sl.getRuntimeProperties().setLastAutostartPromptDate(System.currentTimeMillis());
            if (result.isPresent() && result.get() == okButton) {
                LOGGER.info("User agreed to activate autostart after prompt");

                try {
                    autostartProvider.setAutostartEnabled(true);
                } catch (AccessClientException e) {
                    LOGGER.error("Unable to enable autostart after prompt", e);
                    ErrorMessageHelper.showErrorDialog(i18nBundle.getString("error.autostart_enable_failed"));
                }
            } else if (result.isPresent() && result.get() == cancelButton) {
                LOGGER.info("User declined to activate autostart after prompt");
            }
        } else {
            LOGGER.warn("Not prompting user for autostart, autostart is already enabled");
        }
    }

    private void scheduleOSVersionCheck(HINEnv env, Config config) {
        final String OS_VERSION_CHECK_THREAD_NAME = "os-version-checker";

        ThreadFactory osVersionCheckThreadFactory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, OS_VERSION_CHECK_THREAD_NAME);
            }
        };
        // A single named thread that is not a daemon; the executor is not shut down here.
        ExecutorService executor = Executors.newSingleThreadExecutor(osVersionCheckThreadFactory);
        executor.submit(() -> {
            final URL osVersionCheckUrl = env.getOSRequirementsUrl();

            // Environments without a requirements URL skip the check.
            if (osVersionCheckUrl == null) {
                LOGGER.info("Skipping OS requirements check (no URL in this environment)");
                return;
            }

            try {
                HttpURLConnection requirementsConnection = (HttpURLConnection) osVersionCheckUrl.openConnection();
                LOGGER.info(">>> {} {}", requirementsConnection.getRequestMethod(), osVersionCheckUrl);
                int responseCode = requirementsConnection.getResponseCode();
                LOGGER.info("<<< {} {} {}", requirementsConnection.getRequestMethod(), osVersionCheckUrl, responseCode);
                // Only a 200 response is parsed; the requirements are read in the configured
                // language for the warning text.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    ClientRequirements clientRequirements = new ClientRequirements(requirementsConnection.getInputStream(), config.getLanguage());

                    if (!clientRequirements.isEnabled()) {
                        LOGGER.info("Skipping OS requirements check (check is disabled)");
                        return;
                    }

                    boolean requirementsSatisfied = clientRequirements.checkRequiredOSVersion(ServiceLocator.instance().getOsVersionProvider());
                    if (!requirementsSatisfied) {
                        LOGGER.warn("OS requirements check failed, showing warning to user");
                        // The warning is shown via `runLater` because this runs on the checker
                        // thread.
                        Platform.runLater(() -> ErrorMessageHelper.showWarningDialog(clientRequirements.getUnsupportedMessage()));
                    } else {
                        LOGGER.info("OS requirements check satisfied");
                    }
                } else {
                    LOGGER.info("Skipping OS requirements check (non-200 status code received): {}", responseCode);
                }
            } catch (IOException | IllegalArgumentException e) {
                LOGGER.error("Skipping OS requirements check (failed to fetch URL)", e);
            }
        });
    }

    private void showStatusCheckFailedForActiveIdentityWarning() {
        // After the warning, the main window switches to the status checks screen so the failing
        // checks are visible.
        ErrorMessageHelper.showWarningDialog(i18nBundle.getString("error.status_checks_failed_for_active_identity"));

        showMainScreen(Content.STATUS_CHECKS);
    }

}
