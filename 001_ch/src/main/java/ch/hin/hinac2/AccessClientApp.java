/*
 * Runs the desktop client as a JavaFX application that stays alive in the tray and answers
 * requests handed to it by a protocol handler. init() sets up logging, calls the subclass hook
 * beforeStart(), which must create the ServiceLocator, then initializes the SDK and installs the
 * proxy selector. start() builds the window, dialog factories, listeners, tray icon and background
 * checks. Later protocol callbacks reach the UI through
 * bringMainWindowToFrontAndExecuteOnFXThread. A CRAM challenge that needs user input waits in
 * pendingChallenge until an identity is activated or re-authenticated, and legacyLoginInProgress
 * keeps background SDK probes from reporting while a login prompt is open.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.backend.CTSdkService;
import ch.hin.hinac2.backend.CTSdkUIHandler;
import ch.hin.hinac2.backend.GetUpdateInformationResponse;
import ch.hin.hinac2.config.ClientRequirements;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.CorporateProxySelector;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.config.migration.ConfigMigrator;
import ch.hin.hinac2.controller.ChangePasswordController;
import ch.hin.hinac2.controller.LoginController;
import ch.hin.hinac2.controller.MainController;
import ch.hin.hinac2.controller.PinAuthenticationController;
import ch.hin.hinac2.controller.PinRegistrationController;
import ch.hin.hinac2.identity.AuthenticationContext;
import ch.hin.hinac2.identity.AuthenticationProvider;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.identity.migration.IdentityMigrator;
import ch.hin.hinac2.protocol.CTSdkProtocolHandler;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;
import ch.hin.hinac2.protocol.HINAuthHandler;
import ch.hin.hinac2.protocol.ProtocolHandler;
import ch.hin.hinac2.protocol.ProtocolHandlerRateLimiter;
import ch.hin.hinac2.signature.Challenge;
import ch.hin.hinac2.system.AutostartProvider;
import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.tasks.CRAMAuthenticationTask;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.ui.PinAuthenticationDialogFactory;
import ch.hin.hinac2.ui.PinRegistrationDialogFactory;
import ch.hin.hinac2.ui.PinSdkMigrationDialogFactory;
import ch.hin.hinac2.ui.SdkMigrationHelper;
import ch.hin.hinac2.ui.TrayIcon;
import ch.hin.hinac2.ui.UIUtils;
import ch.hin.hinac2.update.UpdateManager;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.DesktopUtils;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.I18NUtil;
import ch.hin.hinac2.utils.ModuleUtils;
import ch.hin.hinac2.utils.OSHelper;
import ch.hin.hinac2.utils.SystemTimeSource;

import io.allavio.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.allavio.sdk.asymmetric.api.exception.AsymmetricSDKException;

import java.awt.Desktop;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.QuitResponse;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;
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
 * Main application.
 */
public abstract class AccessClientApp extends Application implements ProtocolHandler, CTSdkProtocolHandler, AuthenticationProvider, IdentityManager.AuthenticationListener, UpdateManager.UpdateListener, CTSdkUIHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AccessClientApp.class);

    /**
     * Created in start() with a rate limiter, so it stays null until start() reaches that point;
     * protected so subclasses can reach it.
     */
    protected HINAuthHandler hinAuthHandler;

    /**
     * Set at the start of start(); every prompt, alert and dialog factory uses it as owner, so it
     * must be set before any of them is created.
     */
    private Stage primaryStage;
    private Scene mainScene;
    /**
     * Assigned only in createInitialScene(); before that, any call into
     * stopAutoHideOnUserInteraction or registerAutoHide has no controller to act on.
     */
    private MainController mainController;
    /**
     * Loaded first in start() from the config language; every dialog text and the non-production
     * error popup read from it.
     */
    private ResourceBundle i18nBundle;

    /**
     * Non-null exactly while a login prompt exists; showLoginPrompt uses it to refuse a second
     * prompt, and hideLoginPrompt clears it on the FX thread.
     */
    private Stage loginPrompt;
    /**
     * Non-null exactly while the change-password prompt exists; it acts as the same
     * single-instance guard as loginPrompt.
     */
    private Stage changePwdPrompt;

    /**
     * Shown once, in a single dialog, when the primary stage first appears and the list is not
     * empty.
     */
    private final List<Exception> startupExceptions = new ArrayList<>();
    /**
     * Keeps startup errors to one dialog, because onShown fires every time the primary stage is
     * shown again.
     */
    private boolean hasShownStartupErrors = false;
    /**
     * Volatile because the FX thread sets it in onShown while virtual threads read it in
     * probeSdkUsage; it stays false in autostart mode until the user first opens the window.
     */
    private volatile boolean mainWindowShown = false;
    //Flags a login prompt (or a follow-up change-password prompt) is open for the legacy CRAM flow.
    private volatile boolean legacyLoginInProgress = false;
    /**
     * Creates the wrapper for the migratedProperty listener registered in start().
     */
    private final UIUtils.WeakListenerHolder weakHolder = new UIUtils.WeakListenerHolder();

    /**
     * Set in init() by checking whether the launcher runtime module is on the module path;
     * subclasses may read it.
     */
    protected boolean hasNativeLauncher = false;

    /**
     * When a subclass has stored a quit response here, stop() completes it with performQuit before
     * forcing the VM to exit.
     */
    protected QuitResponse pendingQuitResponse;

    /**
     * A CRAM challenge that is waiting for the user to unlock or activate an identity; it is
     * answered and cleared in onIdentityActivated or onSuccessfulReauthentication, and dropped
     * when the activation prompt is cancelled.
     */
    private Challenge pendingChallenge;

    //Worker pool for background CRAM authentication tasks, so the calling thread is not blocked.
    private final ExecutorService credMapperBgExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r);
        t.setName("cred-mapper-worker");
        // Daemon threads do not keep the JVM alive; with a fixed pool of four, at most four
        // challenges are answered at once and any further ones wait in the queue.
        t.setDaemon(true);
        return t;
    });

    /**
     * The three dialog factories are created in start() after primaryStage and i18nBundle are set,
     * because their constructors take both.
     */
    private PinRegistrationDialogFactory pinRegistrationDialog;
    private PinAuthenticationDialogFactory pinAuthenticationDialogFactory;
    private PinSdkMigrationDialogFactory pinSdkMigrationDialog;
    private TrayIcon trayIcon;

    /**
     * Shared by every PIN authentication dialog; success, failure, cancel and inactivity all close
     * the dialog the same way, while forgot-PIN only opens a link and leaves the dialog open.
     */
    private final PinAuthenticationController.PinAuthenticationControllerListener pinAuthenticationControllerListener = new PinAuthenticationController.PinAuthenticationControllerListener() {

        @Override
        public void onSuccessfulLogin() {
            hideDialog();
        }

        @Override
        public void onLoginFailed() {
            hideDialog();
        }

        @Override
        public void onCancel() {
            hideDialog();
        }

        @Override
        public void onInactivityTimeout() {
            hideDialog();
        }

        @Override
        public void onForgotPin() {
            // The help link comes from the localized bundle, so each language can point to its own
            // page.
            DesktopUtils.openExternalUrl(i18nBundle.getString("pinAuthentication.forgotPinLink"));
        }

        @Override
        public void onAuthentication(CTSdkUrlParameters ctSdkUrlParameters, char[] pin) throws AsymmetricSDKException {
            LOGGER.debug("activating identity: {}", ctSdkUrlParameters.userId());
            // Passes the protocol parameters and the entered PIN to the SDK; an
            // AsymmetricSDKException is not caught here, so it goes back to the PIN controller
            // that called this method.
            ServiceLocator.instance().getAllaVioSdk().authenticate(ctSdkUrlParameters, pin);
        }

        // Closes the dialog first, then hides the main window, which happens only when auto-hide
        // is configured.
        private void hideDialog(){
            pinAuthenticationDialogFactory.hide();
            hidePrimaryStage();
        }
    };

    /**
     * Shared by every plain PIN registration dialog; migration registrations use
     * MigrationPinRegistrationControllerListener instead.
     */
    private final PinRegistrationController.PinRegistrationControllerListener pinRegistrationControllerListener = new PinRegistrationController.PinRegistrationControllerListener() {

        @Override
        public void onSuccessfulRegistration() {
            // The registration dialog is closed before the success dialog opens, and the switch to
            // identity management and the stage hide wait until the success dialog's callback
            // runs.
            pinRegistrationDialog.hide();
            pinRegistrationDialog.registrationSuccessfulDialog(() -> {
                mainController.switchToContent(MainController.Content.IDENTITY_MANAGEMENT);
                hidePrimaryStage();
            });
        }

        @Override
        public void onCancelRegistration() {
            hideDialog();
        }

        @Override
        public void onRegistration(CTSdkUrlParameters ctSdkUrlParameters, char[] pin) throws AsymmetricSDKException {
            // The registration label passed to the SDK is localized, so its text follows the
            // configured language.
            ServiceLocator.instance().getAllaVioSdk().register(ctSdkUrlParameters, pin, i18nBundle.getString("ctsdkApi.registration_label"));
        }

        private void hideDialog(){
            pinRegistrationDialog.hide();
            hidePrimaryStage();
        }
    };

    //Cancels auto-hide (without hiding the window) once the user interacts with the
    // app. Removed the first time it fires so it does not react to later clicks.
    private final EventHandler<javafx.scene.input.MouseEvent> cancelAutoHideHandler =
            new EventHandler<javafx.scene.input.MouseEvent>() {
                @Override
                public void handle(javafx.scene.input.MouseEvent event) {
                    stopAutoHideOnUserInteraction();
                    // Inside an anonymous class, this is the handler itself, so the same instance
                    // added in registerAutoHide is the one removed here; a lambda's this would
                    // refer to the application instead.
                    mainScene.removeEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, this);
                }
            };

    private final LoginController.LoginControllerListener loginControllerListener = new LoginController.LoginControllerListener() {

        // Shared by every login prompt built in showLoginPrompt, so the outcome callbacks below
        // always act on the current loginPrompt field.
        @Override
        public void onSuccessfulLogin(
            final Identity identity,
            final boolean passwordPolicySatisfied,
            final boolean passwordExpired,
            final CTSdkUrlParameters parameters,
            final Identity identityToMigrate
        ) {
            // Hiding is deferred to the FX thread, so the follow-up steps below run before the
            // prompt is actually gone.
            hideLoginPrompt();
            // Non-null parameters mean this login unlocked a legacy identity for SDK migration, so
            // the PIN migration dialog opens and the password checks below are skipped.
            if(parameters != null) {
                bringMainWindowToFrontAndExecuteOnFXThread((s) -> pinSdkMigrationDialog.show(parameters, new MigrationPinRegistrationControllerListener(parameters)));
                return;
            }
            // The policy check comes first: if the policy is not satisfied and the password is
            // also expired, the prompt opens with POLICY_NOT_SATISFIED, not EXPIRED.
            if (!passwordPolicySatisfied) {
                showChangePasswordPrompt(identity, ChangePasswordContext.POLICY_NOT_SATISFIED);
            } else if (passwordExpired) {
                showChangePasswordPrompt(identity, ChangePasswordContext.EXPIRED);
            } else {
                hidePrimaryStage();
            }
        }

        @Override
        public void onSuccessfulReauthentication(ch.hin.hinac2.identity.Identity identity) {
            hideLoginPrompt();
            // A challenge that was parked because the CRAM idle timeout had passed is answered
            // with the re-authenticated identity and then cleared, so it is answered only once.
            if (pendingChallenge != null) {
                answerCramChallenge(identity, pendingChallenge);
                pendingChallenge = null;
            }
        }

        @Override
        public void onLoginFailed(boolean canTryAgain) {
            // While retries remain the prompt stays open; after the last failure it closes, and
            // the identity manager's activation prompt is cancelled with true as its argument.
            if (!canTryAgain) {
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
            DesktopUtils.openExternalUrl(i18nBundle.getString("login.forgotPassphraseLink"));
        }

        // Builds an undecorated, application-modal, always-on-top stage owned by the main window;
        // a second request while one is open is only logged.
        private void showChangePasswordPrompt(Identity identity, ChangePasswordContext context) {
            if (changePwdPrompt != null) {
                LOGGER.warn("Ignoring request to show change password prompt, prompt is already shown");
                return;
            }

            changePwdPrompt = new Stage(StageStyle.UNDECORATED);
            changePwdPrompt.initModality(Modality.APPLICATION_MODAL);
            changePwdPrompt.initOwner(primaryStage);
            changePwdPrompt.setAlwaysOnTop(true);
            changePwdPrompt.setResizable(false);

            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(AccessClientApp.class.getResource("/change_password_prompt.fxml"));
            // The factory ignores the requested class and always supplies a new
            // ChangePasswordController, so the FXML must name that controller type.
            loader.setControllerFactory(e -> new ChangePasswordController());
            loader.setResources(i18nBundle);

            try {
                Pane pane = loader.load();
                Scene scene = new Scene(pane);
                scene.getStylesheets().add(UIUtils.getStylesResource());
                changePwdPrompt.setScene(scene);
            } catch (IOException e) {
                // A missing or broken FXML resource is turned into an unchecked
                // IllegalStateException, because this listener method cannot throw a checked
                // exception.
                throw new IllegalStateException(e);
            }

            // The controller exists only after load() has run, so the context and listener can
            // only be set at this point.
            ChangePasswordController controller = loader.getController();
            controller.setContext(identity, context);
            controller.setListener(new ChangePasswordController.Listener() {
                @Override
                public void onSuccessfulPasswordChange() {
                    hideChangePwdPrompt();
                }

                @Override
                public void onCancel() {
                    hideChangePwdPrompt();
                }

                private void hideChangePwdPrompt() {
                    // Runs on the FX thread and checks for null first, so a second success or
                    // cancel callback does no harm.
                    Platform.runLater(() -> {
                        if (changePwdPrompt == null) {
                            LOGGER.warn("Ignoring request to hide change password prompt, it's already gone");
                            return;
                        }

                        changePwdPrompt.hide();
                        changePwdPrompt = null;
                        // The legacy-login flag stays true only if a login prompt is still open.
                        legacyLoginInProgress = loginPrompt != null;
                    });
                }
            });

            // toFront after show raises the prompt above other windows, on top of the
            // always-on-top setting.
            changePwdPrompt.show();
            changePwdPrompt.toFront();

        }

        // Deferred to the FX thread; if showChangePasswordPrompt has already set changePwdPrompt
        // by the time this runs, the flag below stays true, so background probes keep quiet until
        // the password prompt closes as well.
        private void hideLoginPrompt() {
            Platform.runLater(() -> {
                if (loginPrompt == null) {
                    LOGGER.warn("Ignoring request to hide login prompt, it's already gone");
                    return;
                }

                loginPrompt.hide();
                loginPrompt = null;
                legacyLoginInProgress = changePwdPrompt != null;
            });
        }
    };

    @Override
    public void init() throws Exception {
        // Installed first so that failures in the rest of init() and on any thread without its own
        // handler reach uncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(this::uncaughtExceptionHandler);

        // The guard avoids reading the system properties when info logging is off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("HIN Client starting up, version: {}, java version: {}, FX version: {}, OS: '{} {} {}'",
                Version.getVersion(),
                System.getProperty("java.version"),
                System.getProperty("javafx.version"),
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"));
        }

        // A native launcher is detected only by whether that runtime module is present on the
        // module path.
        hasNativeLauncher = ModuleUtils.isModulePresent("com.install4j.runtime");
        LOGGER.debug("Has native launcher: {}", hasNativeLauncher);

        // The subclass hook must install the ServiceLocator; a null locator afterwards fails
        // init() with IllegalStateException and stops launch.
        beforeStart();

        var locator = ServiceLocator.instance();
        if (locator == null) {
            throw new IllegalStateException("Service locator not set up after beforeStart()");
        }

        // The SDK is initialized with the loaded configuration before the debug flag, proxy
        // selector or identity provider are used.
        locator.getAllaVioSdk().initialize(locator.getConfiguration());

        //If in debug mode, enable debug logging
        if (locator.getConfiguration().getConfig().isDebug()) {
            enableDebugLogging();
        }

        //Configure proxy selector
        ProxySelector.setDefault(new CorporateProxySelector(locator.getConfiguration()));

        // The ID comes from the client identity provider and is only logged here.
        String authId = locator.getClientIdentityProvider().getUniqueAuthenticatorId();
        LOGGER.info("Unique authenticator ID: {}", authId);
    }

    @Override
    public void start(final Stage primaryStage) throws Exception {
        // Only logs uncaught errors on the FX launcher thread; the default handler from init()
        // still covers other threads.
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> LOGGER.error("Uncaught exception occurred", e));

        var locator = ServiceLocator.instance();
        try {
            Config config = locator.getConfiguration().getConfig();

            //Init i18n resources
            i18nBundle = I18NUtil.loadStrings(config);

            //init primary stage with defaults
            this.primaryStage = primaryStage;
            // The localized title takes the display version through String.format; a non-empty
            // environment tag is appended after one space, while an empty tag leaves the title as
            // it is.
            String title = String.format(i18nBundle.getString("app.title"), Version.getDisplayVersion());
            HINEnv env = config.getHINEnv();
            String envTag = env.getTag();
            this.primaryStage.setTitle(envTag.isEmpty() ? title : title + " " + envTag);
            this.primaryStage.setOnCloseRequest(e -> LOGGER.debug("Primary stage closed"));
            // mainWindowShown is set before the probe starts, so a probe started here may already
            // report an unusable device; startup errors follow in the same callback.
            this.primaryStage.setOnShown(e -> {
                mainWindowShown = true;
                recoverSdkUsage();
                displayErrorsDuringStartup();
            });
            //Re-probe the SDK when the app regains focus.
            this.primaryStage.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                // Each time the window gains focus, a new SDK probe starts on a virtual thread.
                if (Boolean.TRUE.equals(isFocused)) {
                    recoverSdkUsage();
                }
            });
            // One extra probe after the grace period runs whether or not the window is ever shown;
            // if it is not shown, the probe only retries and never reports.
            scheduleSdkRecoveryProbe();

            // The app is passed twice because it implements both protocol handler interfaces; the
            // rate limiter reads runtime properties and the system clock.
            hinAuthHandler = new HINAuthHandler(this, this, new ProtocolHandlerRateLimiter(locator.getRuntimeProperties(), new SystemTimeSource()));

            pinRegistrationDialog = new PinRegistrationDialogFactory(primaryStage, i18nBundle);
            pinAuthenticationDialogFactory = new PinAuthenticationDialogFactory(primaryStage, i18nBundle);
            pinSdkMigrationDialog = new PinSdkMigrationDialogFactory(primaryStage, i18nBundle);

            // Registering here makes onIdentityActivated, onIdentityLoggedOut and the other
            // identity callbacks below fire.
            locator.getIdentityManager().addAuthenticationListener(this);

            // Runs before createInitialScene, so identities imported from the legacy client
            // already count when the first screen is chosen.
            performHC1MigrationOnFirstLaunch();

            startCheckingForUpdates();

            // The return value is ignored here; the tray handlers call the same method again and
            // act on its result.
            locator.getAllaVioSdk().checkHinMigration();

            locator.getAllaVioSdk().migratedProperty()
                .addListener(weakHolder.changeListener((observableValue, oldValue, migrated) -> {
                    // Only a change to true after the window has been shown starts a new probe; a
                    // flip back to false is ignored.
                    if (Boolean.TRUE.equals(migrated) && mainWindowShown) {
                        recoverSdkUsage();
                    }
                }));

            //Add handler for escape key
            primaryStage.addEventHandler(javafx.scene.input.KeyEvent.KEY_RELEASED, event -> {
                // Escape only hides the window; the application keeps running in the tray.
                if (KeyCode.ESCAPE == event.getCode()) {
                    primaryStage.hide();
                }
            });

            // The tray icon is built before the scene, and its callbacks reach mainController
            // through showMainScreen only when they fire.
            initTrayIcon();

            // Sets mainController and mainScene, which setScene and registerAutoHide below depend
            // on.
            createInitialScene();

            primaryStage.setScene(mainScene);
            primaryStage.setResizable(false);

            // close window does not do JVM shutdown
            Platform.setImplicitExit(false);

            // In autostart mode the window stays hidden, so auto-hide is not registered and
            // onShown is delayed until the user first opens it.
            if (isAutostart()) {
                LOGGER.info("Autostart: not showing main window");
            } else {
                primaryStage.show();
                registerAutoHide(config);
            }

            //Show warning if running privileged
            Platform.runLater(this::showWarningIfRunningPrivileged);

            registerAppReopenedEventHandler();

            promptForAutostart();

            // Runs on its own thread, so a slow requirements endpoint does not delay startup.
            scheduleOSVersionCheck(env, config);

            LOGGER.info("Application startup complete");
        } catch (Exception e) {
            // The exception is logged and rethrown, so JavaFX treats the start as failed.
            LOGGER.error("HIN Client failed to start", e);
            throw e;
        }
    }

    /**
     * Must set up the ServiceLocator instance before init() continues; any exception thrown here
     * stops launch.
     */
    protected abstract void beforeStart() throws Exception;

    @Override
    public void stop() throws Exception {
        LOGGER.info("Application stopping (clean shutdown)");

        //Stop update checks and log out
        var locator = ServiceLocator.instance();
        // Update checks stop before logout, so no update callback runs during shutdown.
        locator.getUpdateManager().stopCheckingForUpdates();
        locator.getIdentityManager().logout(true);

        LOGGER.info("Application stopped");

        // If a quit response was stored, the quit is confirmed here; the VM is then ended with
        // System.exit(0) in any case, even if non-daemon threads such as the OS checker are still
        // running.
        if (pendingQuitResponse != null) {
            pendingQuitResponse.performQuit();
        }

        //Force VM shutdown, even if non-daemon threads are still alive.
        System.exit(0);
    }

    /**
     * Raises the application's loggers to DEBUG and sets netty to INFO; getName() returns the same
     * name that was passed to getLogger.
     */
    private void enableDebugLogging() {
        LOGGER.warn("DEBUG LOGGING IS ENABLED, DO NOT USE IN PRODUCTION");
        Configurator.setLevel(LogManager.getLogger("ch.hin.hinac2").getName(), Level.DEBUG);
        Configurator.setLevel(LogManager.getLogger("io.netty").getName(), Level.INFO);
    }


    /**
     * Runs only on first launch; an identity migration error is logged and does not stop the
     * config migration, and the config is saved only if ConfigMigrator finished without a
     * ConfigurationException.
     */
    private void performHC1MigrationOnFirstLaunch() {
        var locator = ServiceLocator.instance();
        if (locator.getConfiguration().isFirstLaunch()) {
            //Migrate identities
            LOGGER.info("[MIGRATION] started to import identities from legacy HIN Client...");
            try {
                new IdentityMigrator(locator.getIdentityManager()).runMigration();
                LOGGER.info("[MIGRATION] done importing identities");
            } catch (IdentityException e) {
                LOGGER.warn("[MIGRATION] identity migration ran into errors, import might not have completed successfully, continue start procedure.", e);
            }

            //Migrate config
            LOGGER.info("[MIGRATION] starting to migrate configuration from legacy HIN Client...");
            try {
                new ConfigMigrator(locator.getConfiguration()).runMigration();
                //Persist to disk
                locator.getConfiguration().save();
                LOGGER.info("[MIGRATION] done importing configuration");
            } catch (ConfigurationException e) {
                LOGGER.warn("[MIGRATION] config migration ran into errors, some settings might not have been imported", e);
            }
        }
    }

    /**
     * The timer starts only when auto-hide is configured, but the first-click filter and the focus
     * listener are always added, so any click or focus stops the timer.
     */
    private void registerAutoHide(Config config) {
        if (config.isAutoHide()) {
            mainController.startAutoHideTimer();
        }
        mainScene.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, cancelAutoHideHandler);
        primaryStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                stopAutoHideOnUserInteraction();
            }
        });
    }

    /**
     * Any value of the system property, even an empty one, disables the background checks; only an
     * absent property enables them.
     */
    private void startCheckingForUpdates() {
        var locator = ServiceLocator.instance();
        if (System.getProperty("ch.hin.hinac2.disable_update_checks") == null) {
            locator.getUpdateManager().startCheckingForUpdates();
        } else {
            LOGGER.warn("Background update checks are disabled");
        }

        //Regardless of whether automatic update checks are enabled, set update listener for manual checks.
        locator.getUpdateManager().setUpdateListener(this);
    }

    /**
     * Shows all collected startup exceptions in one dialog with a copy-to-clipboard button, and
     * only once per run.
     */
    private void displayErrorsDuringStartup() {
        if (!this.hasShownStartupErrors && !this.startupExceptions.isEmpty()) {
            ErrorMessageHelper.showExceptionDialog(
                i18nBundle.getString("error.startup_errors_occurred"),
                this.startupExceptions,
                i18nBundle.getString("common.copyToClipboard"));
            this.hasShownStartupErrors = true;
        }
    }

    /**
     * Reads the named launch parameter autostart; a missing parameter gives null, which
     * parseBoolean turns into false, and only the text true in any letter case gives true.
     */
    protected boolean isAutostart() {
        return Boolean.parseBoolean((String) getParameters().getNamed().get("autostart"));
    }

    /**
     * Deferred to the FX thread so callers on other threads can switch the content.
     */
    private void showMainScreen(MainController.Content content) {
        Platform.runLater(() -> mainController.switchToContent(content));
    }

    /**
     * Registration is the first screen only when there are no legacy identities and the SDK is not
     * migrated; with no legacy identities but a migrated SDK, identity management is shown.
     */
    private void createInitialScene() {
        LOGGER.info("Creating initial scene");
        var locator = ServiceLocator.instance();
        final MainController.Content initialContent;
        if (locator.getIdentityManager().getAvailableHinIds().isEmpty() && !locator.getAllaVioSdk().migratedProperty().get()) {
            initialContent = MainController.Content.IDENTITY_REGISTRATION;
        } else {
            initialContent = MainController.Content.IDENTITY_MANAGEMENT;
        }

        FXMLLoader fxmlLoader = new FXMLLoader();
        fxmlLoader.setLocation(AccessClientApp.class.getResource("/main.fxml"));
        fxmlLoader.setResources(i18nBundle);
        Pane parent;
        try {
            // A missing or broken main.fxml becomes an IllegalStateException and fails start().
            parent = fxmlLoader.load();
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }

        mainController = fxmlLoader.getController();
        mainController.setStage(primaryStage);
        mainController.switchToContent(initialContent);

        mainScene = new Scene(parent);
        mainScene.getStylesheets().add(UIUtils.getStylesResource());
        // Whenever focus enters anything in the main scene, sessions are refreshed; the boolean
        // result is not used here.
        mainScene.getRoot().focusWithinProperty().addListener((observableValue, oldValue, newValue) -> {
            if (Boolean.TRUE.equals(newValue)) {
                refreshSessions();
            }
        });
    }

    /**
     * Asks the SDK to refresh sessions for the configured environment and returns its result; the
     * tray icon receives this as a callback.
     */
    private boolean refreshSessions() {
        return ServiceLocator.instance().getAllaVioSdk().refreshSessions(ServiceLocator.instance().getConfiguration().getConfig().getHINEnv());
    }

    /**
     * Builds an undecorated, application-modal login stage owned by the main window; a second
     * request is only logged while the first prompt exists.
     */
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
        // A context that carries SDK migration parameters gets the migration login layout; any
        // other context gets the plain login layout.
        if (context.getMigrateToSdk() == null) {
            loader.setLocation(AccessClientApp.class.getResource("/login.fxml"));
        } else {
            loader.setLocation(AccessClientApp.class.getResource("/pin_migration_login.fxml"));
        }
        // Every controller the loader requests is a LoginController built with this context, so it
        // knows the source, the identity and any migration target.
        loader.setControllerFactory(e -> new LoginController(context));
        loader.setResources(i18nBundle);

        try {
            Pane pane = loader.load();
            Scene scene = new Scene(pane);
            scene.getStylesheets().add(UIUtils.getStylesResource());
            loginPrompt.setScene(scene);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }

        LoginController controller = loader.getController();
        controller.setListener(loginControllerListener);

        //Delay showing the prompt by the SDK's request focus delay
        Thread.ofVirtual().start(() -> {
            // The prompt waits for the SDK's focus delay on a virtual thread, so the FX thread is
            // never blocked by the sleep.
            try {
                Thread.sleep(ServiceLocator.instance().getAllaVioSdk().getRequestFocusDelayMs());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                // In finally, so an interrupt only shortens the wait and the prompt is still
                // shown, on the FX thread.
                Platform.runLater(() -> {
                    loginPrompt.show();
                    loginPrompt.toFront();
                });

            }
        });
    }

    /**
     * Stops the controller's timer without hiding the window.
     */
    private void stopAutoHideOnUserInteraction() {
        mainController.stopAutoHideTimer();
    }

    /**
     * Retries SDK usage with the user-request trigger and returns the SDK's verdict directly.
     */
    @Override
    public boolean validateSdkUsage() {
        var locator = ServiceLocator.instance();
        return locator.getAllaVioSdk().retrySdkUsage(locator.getConfiguration(), CTSdkService.RetryTrigger.USER_REQUEST);
    }

    /**
     * Runs the probe on a virtual thread because retrySdkUsage may block.
     */
    private void recoverSdkUsage() {
        Thread.ofVirtual().start(this::probeSdkUsage);
    }

    /**
     * Probes the SDK once after {@linkplain CTSdkService#UNCLASSIFIED_FAILURE_GRACE the startup grace period} has
     * elapsed.
     */
    private void scheduleSdkRecoveryProbe() {
        // If interrupted during the grace wait, the interrupt flag is restored and no probe is
        // run.
        Thread.ofVirtual().start(() -> {
            try {
                Thread.sleep(CTSdkService.UNCLASSIFIED_FAILURE_GRACE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            probeSdkUsage();
        });
    }

    /**
     * A successful retry ends here; otherwise an unusable device is reported only when no legacy
     * login prompt is open and the window has been shown, for example after the user opens a
     * hidden autostart window.
     */
    private void probeSdkUsage() {
        var locator = ServiceLocator.instance();
        if (locator.getAllaVioSdk().retrySdkUsage(locator.getConfiguration(), CTSdkService.RetryTrigger.BACKGROUND)) {
            return;
        }
        LOGGER.info("Sdk still unusable after a background probe");
        //Do not report while a legacy login prompt is open.
        if (legacyLoginInProgress) {
            // Skips the report while a legacy login or change-password prompt is open.
            LOGGER.info("Not reporting an unusable device while a legacy login is in progress");
            return;
        }
        //Only report once the main window has been shown.
        if (mainWindowShown) {
            // Reports only once the user can see the main window.
            locator.getAllaVioSdk().reportUnsupportedDevice(locator.getConfiguration());
        }
    }

    /**
     * The profile is looked up twice: an empty first lookup starts a migration of a matching
     * legacy identity, any exception there gives the permanent migration error, and the second
     * lookup decides between the profile-not-found error and the PIN dialog.
     */
    @Override
    public void onAuthenticationRequest(CTSdkUrlParameters ctSdkUrlParameters) {
        LOGGER.info("Protocol handler requested authentication with CloutdTrust SDK");
        // Any protocol request counts as user interaction, so the auto-hide timer stops.
        stopAutoHideOnUserInteraction();
        var locator = ServiceLocator.instance();
        try {
            Optional<AuthenticationProfile> profile = locator.getAllaVioSdk().getProfile(ctSdkUrlParameters);
            if (profile.isEmpty()) {
                migrateToSdk(ctSdkUrlParameters);
                return;
            }
        } catch (Exception ex) {
            showErrorPopup("error.migration_failed_permanent.error_message", ex);
            return;
        }

        Optional<AuthenticationProfile> profile;
        try {
            profile = locator.getAllaVioSdk().getProfile(ctSdkUrlParameters);
            if (profile.isEmpty()) {
                showErrorPopup("error.ctsdk_profile_not_found",  null);
                return;
            }
        } catch (AsymmetricSDKException ex) {
            showErrorPopup("error.ctsdk_profile_not_found", ex);
            return;
        }

        // The PIN dialog is opened on the FX thread after the window is brought to front, with
        // both the URL parameters and the found profile.
        bringMainWindowToFrontAndExecuteOnFXThread(s ->
            pinAuthenticationDialogFactory.show(
                new PinAuthenticationDialogFactory.PinAuthenticationParam(ctSdkUrlParameters,profile.get()),
                pinAuthenticationControllerListener
            ));
    }


    /**
     * Logs the bundle key as the message, then shows a localized error alert; whichever choice the
     * user makes hides the window if auto-hide is on.
     */
    private void showErrorPopup(String messageBundleKey, Exception ex) {
        LOGGER.error(messageBundleKey, ex);
        AlertBuilder.errorAlert(primaryStage, i18nBundle)
            .message(messageBundleKey)
            .exception(ex)
            .onChoice(ignored -> hidePrimaryStage())
            .show();
    }

    @Override
    public void onRegistrationRequest(CTSdkUrlParameters ctSdkUrlParameters) {
        LOGGER.info("Protocol handler requested registration with CRAM challenge");
        stopAutoHideOnUserInteraction();

        // Registration needs no profile lookup; the PIN dialog opens straight away with the shared
        // registration listener.
        bringMainWindowToFrontAndExecuteOnFXThread(s -> pinRegistrationDialog.show(ctSdkUrlParameters, pinRegistrationControllerListener));

    }

    //Shows a login prompt to migrate the matching legacy identity to the SDK
    private void migrateToSdk(final CTSdkUrlParameters ctSdkUrlParameters) {

        // The registration username from the request is matched against every legacy identity in
        // the configured environment, and the first match is used.
        var locator = ServiceLocator.instance();
        Config config = locator.getConfiguration().getConfig();

        Optional<Identity> match = locator
            .getIdentityManager()
            .getAvailableHinIds().stream()
            .filter(identity -> SdkMigrationHelper.isMatching(ctSdkUrlParameters.registrationUsername(), identity, config.getHINEnv()))
            .findFirst();

        // Without a matching legacy identity, only an error alert is shown and no login prompt
        // opens.
        if (match.isEmpty()) {
            AlertBuilder.errorAlert(primaryStage, i18nBundle)
            .message("error.no_identity_to_migrate")
            .show();
            return;
        }

        final Identity identityToMigrate = match.get();
        LOGGER.info("Migrating identity {}", identityToMigrate);
        // The CRAM context carries no identity, only the environment and the migration target,
        // which makes showLoginPrompt use the migration layout and lets onSuccessfulLogin open the
        // PIN migration dialog.
        showLoginPrompt(new AuthenticationContext(AuthenticationSource.CRAM, null, config.getHINEnv()).migrateToSdk(ctSdkUrlParameters, identityToMigrate));
    }

    @Override
    public void onLoginRequested(Challenge challenge) {
        LOGGER.info("Protocol handler requested login with CRAM challenge");
        stopAutoHideOnUserInteraction();

        var locator = ServiceLocator.instance();
        locator.getIdentityManager().getActiveIdentity().ifPresentOrElse(identity -> {
            LOGGER.info("Currently active identity: {} ({})", identity.getHinId(), identity.getEnvironment());
            // A challenge from another environment than the active identity is logged and dropped;
            // it is not stored as pending.
            if (identity.getEnvironment() == challenge.getEnv()) {
                long now = System.currentTimeMillis();
                // Within the idle window the challenge is answered without a prompt; after it, the
                // challenge is parked and a login prompt unlocks the same identity.
                if (!identity.getCredentials().isCRAMIdleTimeout(now)) {
                    //if identity is present and CRAM cache is not expired -> use it directly
                    LOGGER.info("Responding to CRAM challenge, without user interaction (active identity present)");
                    answerCramChallenge(identity, challenge);
                } else {
                    //if identity passphrase is present but cache is expired -> ask for password
                    LOGGER.info("Identity no longer valid for CRAM (idle timeout), will prompt to unlock");
                    setPendingChallenge(challenge);
                    performAuthentication(new AuthenticationContext(AuthenticationSource.CRAM, identity));
                }
            } else {
                LOGGER.warn("Active identity is from a different environment than challenge, discarding challenge");
            }
        }, () -> {
            //if no active identity -> show prompt for activation
            LOGGER.info("CRAM challenge received, prompting user to activate an identity");
            // With no active identity, the challenge waits while the user activates one for the
            // challenge's environment; onIdentityActivated then answers it.
            setPendingChallenge(challenge);
            locator.getIdentityManager().promptForActivation(AuthenticationSource.CRAM, challenge.getEnv());
        });
    }

    @Override
    public void onLoginRequested() {
        LOGGER.info("Protocol handler requested login via hinauth://login");
        stopAutoHideOnUserInteraction();

        var locator = ServiceLocator.instance();
        // Without a challenge, only the activation prompt is shown and nothing is stored as
        // pending.
        locator.getIdentityManager().promptForActivation(AuthenticationSource.CRAM);
    }

    @Override
    public void onLogoutRequested() {
        LOGGER.info("Protocol handler requested logout");
        stopAutoHideOnUserInteraction();

        var locator = ServiceLocator.instance();
        // Logs out with false as the argument, while stop() passes true.
        locator.getIdentityManager().logout(false);
    }

    @Override
    public void onShowRequested(String screen) {
        LOGGER.info("Protocol handler requested show screen: {}", screen);
        stopAutoHideOnUserInteraction();

        bringMainWindowToFrontAndExecuteOnFXThread(s -> {
            // Only /identityManagement switches content; any other screen value still brings the
            // window to the front but keeps its content.
            if ("/identityManagement".equals(screen)) {
                showMainScreen(MainController.Content.IDENTITY_MANAGEMENT);
            }
        });
    }

    private void initTrayIcon() {
        // The content and identity callbacks bring the window to front first, the profile callback
        // decides on its own, and refreshSessions is handed over as the refresh action.
        trayIcon = new TrayIcon(i18nBundle,
            (content) -> bringMainWindowToFrontAndExecuteOnFXThread(stage -> showMainScreen(content)),
            (identity) -> bringMainWindowToFrontAndExecuteOnFXThread(stage -> onSelectHinIdFromTrayMenu(identity)),
            this::onSelectSdkProfileFromTrayMenu,
            this::refreshSessions);
        trayIcon.init();
    }

    private void registerAppReopenedEventHandler() {
        // The reopen event is registered only where the platform supports it, for example when the
        // dock icon is clicked again.
        if (Desktop.getDesktop().isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
            Desktop.getDesktop().addAppEventListener((AppReopenedListener) e -> bringMainWindowToFrontAndExecuteOnFXThread(s -> showMainScreen(MainController.Content.IDENTITY_MANAGEMENT)));
        }
    }

    @Override
    public void bringMainWindowToFrontAndExecuteOnFXThread(final Consumer<Stage> consumer) {
        // Runs on the FX thread: shows the window if hidden, raises it, and uses the window helper
        // only when config enables it; the consumer runs in a second runLater, after this block,
        // and a null consumer is allowed.
        Platform.runLater(() -> {
            LOGGER.debug("Attempting to bring main window to front...");
            if (!primaryStage.isShowing()) {
                primaryStage.show();
            }
            primaryStage.toFront();
            //Optionally also make use of the WindowHelper
            if (ServiceLocator.instance().getConfiguration().getConfig().isWindowHelperEnabled()) {
                ServiceLocator.instance().getWindowHelper().bringToFront(primaryStage);
            } else {
                LOGGER.debug("Skipping window helper (disabled in config)");
            }

            if(consumer != null) {
                Platform.runLater(() -> consumer.accept(primaryStage));
            }
        });
    }

    @Override
    public void performAuthentication(AuthenticationContext context) {
        LOGGER.info("Showing login prompt");
        // The flag is set at once, before the prompt exists, so a background probe that finishes
        // in between does not report an unusable device.
        legacyLoginInProgress = true;
        bringMainWindowToFrontAndExecuteOnFXThread(s -> showLoginPrompt(context));
    }

    @Override
    public void onIdentityActivationPromptCancelled() {
        // A cancelled activation discards any parked challenge, so a later activation does not
        // answer it.
        clearPendingChallenge();
    }

    @Override
    public void onIdentityLoggedOut(ch.hin.hinac2.identity.Identity identity) {
        // The tray menu rebuild is deferred to the FX thread, because listener callbacks may
        // arrive on other threads.
        Platform.runLater(trayIcon::refreshTrayMenu);
    }

    @Override
    public void onIdentityActivated(ch.hin.hinac2.identity.Identity identity) {
        // A parked challenge is answered with the newly activated identity and cleared, so it is
        // answered only once.
        if (pendingChallenge != null) {
            LOGGER.debug("Identity activated, answering pending CRAM challenge");
            answerCramChallenge(identity, pendingChallenge);
            pendingChallenge = null;
        }
        Platform.runLater(trayIcon::refreshTrayMenu);
    }

    @Override
    public void onIdentityRenewed(ch.hin.hinac2.identity.Identity identity) {
        //Do nothing
    }

    /**
     * After SDK migration, selecting a legacy ID prompts migration instead of activation; the ID
     * that is already active and in the same environment only opens identity management, and any
     * other ID is activated explicitly.
     */
    private void onSelectHinIdFromTrayMenu(Identity identity) {
        CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();

        if(allaVioSdk.checkHinMigration()) {
            allaVioSdk.promptMigration(identity);
            return;
        }

        var identityManager = ServiceLocator.instance().getIdentityManager();
        Optional<ch.hin.hinac2.identity.Identity> activeIdentity = identityManager.getActiveIdentity();
        // Both the ID and the environment must match; the same ID in another environment still
        // triggers activation.
        if (activeIdentity.isPresent()
                && activeIdentity.get().getHinId().equals(identity.getHinId())
                && activeIdentity.get().getEnvironment().equals(identity.getHINEnv())) {
            bringMainWindowToFrontAndExecuteOnFXThread(stage -> showMainScreen(MainController.Content.IDENTITY_MANAGEMENT));
        } else {
            identityManager.promptForActivation(AuthenticationSource.USER_EXPLICIT, identity);
        }
    }

    /**
     * After migration, a profile with a session opens identity management and one without a
     * session prompts its login; before migration, the profile's legacy identity is handled like a
     * legacy selection, or a generic login prompt opens when no legacy identity is found.
     */
    private void onSelectSdkProfileFromTrayMenu(final AuthenticationProfile profile) {
        CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();

        if (allaVioSdk.checkHinMigration()) {
            if (allaVioSdk.profileSessionExistsProperty(profile).get()) {
                bringMainWindowToFrontAndExecuteOnFXThread(stage -> showMainScreen(MainController.Content.IDENTITY_MANAGEMENT));
            } else {
                allaVioSdk.promptLogin(profile);
            }
            return;
        }

        Optional<Identity> identityForProfile = SdkMigrationHelper.findLegacyIdentityOfProfile(profile);
        if (identityForProfile.isEmpty()) {
            allaVioSdk.promptLogin(null);
            return;
        }

        bringMainWindowToFrontAndExecuteOnFXThread(stage -> onSelectHinIdFromTrayMenu(identityForProfile.get()));
    }

    private void answerCramChallenge(ch.hin.hinac2.identity.Identity identity, Challenge challenge) {
        LOGGER.info("Answering CRAM challenge for session id {} with identity {}", challenge.getSessionId(), identity.getHinId());
        var locator = ServiceLocator.instance();
        // The answer is computed on the worker pool, so the caller, often the FX thread, does not
        // wait for the cred-mapper round trip.
        credMapperBgExecutor.submit(new CRAMAuthenticationTask(
                challenge,
                identity,
                locator.getCredMapperService(),
                locator.getSessionManager(),
                locator.getConfiguration()
        ));
        //reset CRAM cache timeout
        identity.getCredentials().resetCRAMIdleTimeout(System.currentTimeMillis());
    }

    private void setPendingChallenge(Challenge challenge) {
        LOGGER.info("Setting pending challenge for session id: {}", challenge.getSessionId());
        // A newer challenge replaces any challenge still pending, so only the latest one is
        // answered.
        this.pendingChallenge = challenge;
    }

    private void clearPendingChallenge() {
        // Logs only when there was something to clear.
        if (this.pendingChallenge != null) {
            LOGGER.debug("Clearing pending challenge for session id: {}", this.pendingChallenge.getSessionId());
            this.pendingChallenge = null;
        }
    }

    @Override
    public void onUpdateAvailable(GetUpdateInformationResponse updateInfo, Path downloadedFile) {
        // Runs on the FX thread and blocks in showAndWait; only OK launches the installer and then
        // calls Platform.exit, which leads to stop() and its forced exit.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
            alert.initOwner(primaryStage);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.setTitle(i18nBundle.getString("updateAvailable.title"));
            alert.setHeaderText(i18nBundle.getString("updateAvailable.header"));
            alert.setContentText(String.format(i18nBundle.getString("updateAvailable.content"), updateInfo.getVersion()));
            // Another button does nothing, and the cancel message is logged only when the dialog
            // returns no button.
            alert.showAndWait().ifPresentOrElse(clickedButton -> {
                if (clickedButton == ButtonType.OK) {
                    LOGGER.info("User opted to install update: {}", updateInfo);
                    ServiceLocator.instance().getUpdateManager().launchInstaller(downloadedFile);
                    Platform.exit();
                }
            }, () -> LOGGER.info("User cancelled update: {}", updateInfo));
        });
    }


    /**
     * Subclasses decide how privileged execution is detected on their platform.
     */
    protected abstract boolean isRunningPrivileged();

    private void showWarningIfRunningPrivileged() {
        if (isRunningPrivileged()) {
            LOGGER.warn("Privileged execution detected");
            var locator = ServiceLocator.instance();
            RuntimeProperties runtimeProperties = locator.getRuntimeProperties();
            long now = System.currentTimeMillis();
            // Recorded date 0 gives now minus 0, which is above any positive interval, so the
            // warning shows; the date is stored only on opt-out, so without opt-out the warning
            // appears on every start.
            if (now - runtimeProperties.getLastPrivilegedExecutionPromptDate() > Constants.PRIVILEGED_EXECUTION_PROMPT_INTERVAL_MS) {
                LOGGER.info("Displaying privileged execution warning prompt (too early)");
                // One-element array so the dialog's callback lambda can write the opt-out choice.
                final boolean[] optOut = new boolean[]{false};
                ErrorMessageHelper.showOptOutErrorDialog(
                    primaryStage,
                    Alert.AlertType.WARNING,
                    i18nBundle.getString("common.warning"),
                    i18nBundle.getString("error.privileged_execution_header"),
                    i18nBundle.getString("error.privileged_execution_message"),
                    i18nBundle.getString("error.privileged_execution_opt_out"),
                    val -> optOut[0] = val,
                    ButtonType.OK
                );
                if (optOut[0]) {
                    LOGGER.info("User selected to opt-out of privileged execution warning");
                    runtimeProperties.setLastPrivilegedExecutionPromptDate(now);
                } else {
                    LOGGER.info("User did not opt-out of privileged execution warning");
                }
            } else {
                LOGGER.info("Not displaying privileged execution warning prompt (too early)");
            }
        }
    }

    private void promptForAutostart() {
        // Three conditions skip the prompt: autostart disabled by the OS helper, any earlier
        // prompt date above zero, or autostart already enabled.
        if (OSHelper.isAutostartDisabled()) {
            return;
        }

        var locator = ServiceLocator.instance();
        RuntimeProperties runtimeProperties = locator.getRuntimeProperties();
        if (runtimeProperties.getLastAutostartPromptDate() > 0L) {
            return;
        }

        AutostartProvider autostartProvider = locator.getAutostartProvider();
        if (autostartProvider.isAutostartEnabled()) {
            LOGGER.warn("Not prompting user for autostart, autostart is already enabled");
            return;
        }

        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

            ButtonType yesButtonType = new ButtonType(i18nBundle.getString("autostartPrompt.activate"));
            ButtonType noButtonType = new ButtonType(i18nBundle.getString("common.cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
            alert.getButtonTypes().setAll(yesButtonType, noButtonType);

            alert.initOwner(primaryStage);
            alert.initModality(Modality.APPLICATION_MODAL);
            alert.setTitle(i18nBundle.getString("autostartPrompt.title"));
            alert.setHeaderText(i18nBundle.getString("autostartPrompt.header"));
            alert.setContentText(i18nBundle.getString("autostartPrompt.content"));
            Optional<ButtonType> answer = alert.showAndWait();
            // The date is stored after any outcome, including closing the dialog, so the user is
            // asked at most once.
            runtimeProperties.setLastAutostartPromptDate(System.currentTimeMillis());

            if (answer.isPresent() && answer.get() == yesButtonType) {
                LOGGER.info("User agreed to activate autostart after prompt");
                try {
                    // A failure to enable autostart is logged and shown as a localized error; the
                    // stored prompt date is kept anyway.
                    autostartProvider.setAutostartEnabled(true);
                } catch (AccessClientException e) {
                    LOGGER.error("Unable to enable autostart after prompt", e);
                    ErrorMessageHelper.showErrorDialog(i18nBundle.getString("error.autostart_enable_failed"));
                }
            } else if (answer.isPresent() && answer.get() == noButtonType) {
                LOGGER.info("User declined to activate autostart after prompt");
            }
        });
    }

    protected void scheduleOSVersionCheck(HINEnv env, Config config) {
        // A plain named thread, not a daemon, fetches the requirements; stop() still ends it
        // through System.exit.
        new Thread(() -> {
            URL url = env.getOSRequirementsUrl();
            // Environments without a requirements URL skip the check.
            if (url == null) {
                LOGGER.info("Skipping OS requirements check (no URL in this environment)");
                return;
            }

            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                LOGGER.info(">>> {} {}", connection.getRequestMethod(), url);
                int status = connection.getResponseCode();
                LOGGER.info("<<< {} {} {}", connection.getRequestMethod(), url, status);
                // Only a 200 response is parsed, using the configured language; any other status
                // only logs.
                if (status == HttpURLConnection.HTTP_OK) {
                    ClientRequirements requirements = new ClientRequirements(connection.getInputStream(), config.getLanguage());

                    if (!requirements.isEnabled()) {
                        LOGGER.info("Skipping OS requirements check (check is disabled)");
                        return;
                    }

                    // A failed OS version check shows the localized unsupported message on the FX
                    // thread.
                    if (!requirements.checkRequiredOSVersion(ServiceLocator.instance().getOsVersionProvider())) {
                        LOGGER.warn("OS requirements check failed, showing warning to user");
                        Platform.runLater(() -> ErrorMessageHelper.showWarningDialog(requirements.getUnsupportedMessage()));
                    } else {
                        LOGGER.info("OS requirements check satisfied");
                    }
                } else {
                    LOGGER.info("Skipping OS requirements check (non-200 status code received): {}", status);
                }
            } catch (IOException | IllegalArgumentException e) {
                // Network errors and IllegalArgumentException, such as from parsing or the version
                // check, only log and skip the check.
                LOGGER.error("Skipping OS requirements check (failed to fetch URL)", e);
            }
        }, "os-version-checker")
                .start();
    }



    private void hidePrimaryStage() {
        // Hides the window only when it is showing and auto-hide is configured; otherwise the
        // window stays open after dialogs close.
        if (primaryStage.isShowing() && ServiceLocator.instance().getConfiguration().getConfig().isAutoHide()) {
            //only hide when the auto-hide property is set
            primaryStage.hide();
        }
    }

    private void uncaughtExceptionHandler(Thread thread, Throwable throwable) {
        LOGGER.error("Unexpected error", throwable);
        //in non-prod environments, display popup (does not make any sense in prod).
        if (ServiceLocator.instance().getConfiguration().getConfig().getHINEnv() != HINEnv.PROD) {
            // Production only logs; other environments also open an error popup owned by the main
            // window.
            UIUtils.openUnexpectedErrorDialogPopup(
                this.primaryStage,
                throwable,
                i18nBundle);
        }
    }

    @Override
    public void handleCTSdkLink(
            AuthenticationProfile authenticationProfile,
            String url
    ) {
        // The profile argument is not used; the link opens in the system browser.
        DesktopUtils.openExternalUrl(url);
    }

    /**
     * Listener for PIN registration while migrating a legacy identity to the SDK.
     */
    private class MigrationPinRegistrationControllerListener implements PinRegistrationController.PinRegistrationControllerListener {
        /**
         * Captured from the login success that started the migration; onRegistration uses these
         * parameters, not the ones passed to it.
         */
        private final CTSdkUrlParameters migrateToSdkParameters;

        public MigrationPinRegistrationControllerListener(CTSdkUrlParameters migrateToSdkParameters) {
            this.migrateToSdkParameters = migrateToSdkParameters;
        }

        @Override
        public void onRegistration(CTSdkUrlParameters ctSdkUrlParameters, char[] pin) throws AsymmetricSDKException {
            //The active identity is the one being migrated.

            var locator = ServiceLocator.instance();
            // The identity unlocked by the migration login is expected to be active; without one,
            // registration fails with IllegalStateException.
            ch.hin.hinac2.identity.Identity activeIdentity = locator.getIdentityManager().getActiveIdentity()
                .orElseThrow(() -> new IllegalStateException("No active identity available"));

            locator
                .getAllaVioSdk()
                .migrateProfile(
                    migrateToSdkParameters,
                    pin,
                    activeIdentity,
                    i18nBundle.getString("ctsdkApi.registration_label"));

            // The configuration is saved after the profile migration; a save failure is only
            // logged, so the registration still counts as successful.
            try {
                locator.getConfiguration().save();
            } catch (ConfigurationException e) {
                LOGGER.warn("Unable to save configuration", e);
            }
        }

        @Override
        public void onSuccessfulRegistration() {
            pinSdkMigrationDialog.hide();
            // The success dialog comes from the plain registration factory, and its callback
            // switches to identity management and hides the window.
            pinRegistrationDialog.registrationSuccessfulDialog(() -> {
                mainController.switchToContent(MainController.Content.IDENTITY_MANAGEMENT);
                hidePrimaryStage();
            });
        }

        @Override
        public void onCancelRegistration() {
            // Cancelling closes the migration dialog and hides the window if auto-hide is on;
            // nothing is migrated.
            closeDialog();
        }

        private void closeDialog() {
            pinSdkMigrationDialog.hide();
            hidePrimaryStage();
        }
    }
}
