/*
 * Drives the login prompt. The view is bound to a LoginViewModel, which runs the login and reports
 * back through the ModelListener callbacks, and the controller forwards each outcome to a
 * LoginControllerListener. The button, Enter and link handlers stop a one-minute inactivity
 * timeout that initialize starts; if the timeout fires first, the view model is told, and then the
 * listener is told on the JavaFX thread. A failed login becomes a localized error dialog whose
 * message and retry flag depend on the kind of IdentityException. setListener must be called
 * before the timeout or any outcome can fire, because most callbacks use the listener without a
 * null check.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.AuthenticationContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.MigrationException;
import ch.hin.hinac2.utils.DesktopUtils;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.viewmodel.LoginViewModel;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController implements Initializable, LoginViewModel.ModelListener {

    /**
     * Receives the outcome of the prompt. The flag passed to onLoginFailed is true only for a
     * wrong passphrase, a brute-force lock or a transient migration error.
     */
    public interface LoginControllerListener {

        void onSuccessfulLogin(Identity identity, boolean passphrasePolicySatisfied, boolean passphraseExpired, boolean statusChecksOk);
        void onSuccessfulReauthentication(ch.hin.hinac2.identity.Identity identity);
        void onLoginFailed(boolean retryPossible);
        void onCancel();
        void onInactivityTimeout();
        void onForgotPassphrase();
    }

    private static final Logger LOGGER= LoggerFactory.getLogger(LoginController.class);

    private LoginControllerListener listener;

    @FXML
    private BorderPane loginPane;

    @FXML
    private ComboBox<Identity> hinIdentityComboBox;

    @FXML
    private PasswordField passphraseField;

    @FXML
    private Button cancelButton;

    @FXML
    private Button loginButton;

    @FXML
    private Hyperlink forgotPassphraseLink;

    @FXML
    private Label lockLabel;

    @FXML
    private ProgressBar progressBar;

    /**
     * Kept from initialize because onLoginFailed needs it to build its error texts and button
     * labels.
     */
    private ResourceBundle i18nBundle;

    private LoginViewModel viewModel;

    /**
     * Daemon thread, so a pending inactivity timeout never keeps the JVM alive after the UI exits.
     * One worker serves every login prompt.
     */
    private static final ScheduledExecutorService inactivityTimeoutExecutor = Executors.newSingleThreadScheduledExecutor((runnable) -> {
       Thread thread = new Thread(runnable);
       thread.setName("inactivity-timeout-worker");
       thread.setDaemon(true);
       return thread;
    });

    /**
     * The pending one-minute timeout of this prompt, or null when none is scheduled or once it has
     * fired. It is written both from the JavaFX thread and from the timeout worker.
     */
    private ScheduledFuture inactivityTimeout;

    /**
     * Builds the view model with this controller as its listener, taking the identity manager,
     * configuration and status checks from the ServiceLocator. The FXML fields are still null here
     * and are only used from initialize on.
     */
    public LoginController(AuthenticationContext authenticationContext) {
        ServiceLocator serviceLocator = ServiceLocator.instance();
        viewModel= new LoginViewModel(authenticationContext, this, serviceLocator.getIdentityManager(), serviceLocator.getConfiguration(), serviceLocator.getStatusChecks());
    }

    public void setListener(LoginControllerListener listener) {
        this.listener= listener;
    }
    @Override
    public void initialize(URL url, ResourceBundle i18nBundle) {
        // Shows each identity by its HIN id, with " [PREPROD]" appended for the PREPROD
        // environment, so id x becomes "x [PREPROD]". fromString returns null, so text is never
        // turned back into an identity.
        hinIdentityComboBox.setConverter(new StringConverter<Identity>() {

            @Override
            public String toString(Identity identity) {
                if (identity.getHINEnv() == HINEnv.PREPROD)
                    return identity.getHinId() + " [PREPROD]";
                else
                    return identity.getHinId();
            }

            @Override
            public Identity fromString(String s) {
                return null;
            }
        });
        hinIdentityComboBox.itemsProperty().bind(viewModel.getHinIdentities());
        // The binding is bidirectional, so a pick in the box updates the view model and a
        // selection made by the view model shows in the box.
        hinIdentityComboBox.valueProperty().bindBidirectional(viewModel.getSelectedHinIdentity());

        // Login is clickable only while the view model allows a login, is not busy and is not
        // locked; any one of the three conditions disables it.
        loginButton.disableProperty().bind(viewModel.getLoginPossible().not()
                 .or(viewModel.getBusy())
                .or(viewModel.getLocked()));
        passphraseField.textProperty().bindBidirectional(viewModel.getPassphrase());

        // While a login runs, cancel, the passphrase field and the identity box are all disabled.
        // The box is also disabled whenever the view model turns identity selection off.
        cancelButton.disableProperty().bind(viewModel.getBusy());
        hinIdentityComboBox.disableProperty().bind(viewModel.getBusy().or(viewModel.getIdentitySelectionEnabled().not()));
        passphraseField.disableProperty().bind(viewModel.getBusy());

        lockLabel.visibleProperty().bind(viewModel.getLocked());
        lockLabel.textProperty().bind(viewModel.getLockText());

        progressBar.visibleProperty().bind(viewModel.getBusy());

        this.i18nBundle= i18nBundle;
        hinIdentityComboBox.getSelectionModel().clearSelection();
        viewModel.refresh();

        // Request focus later, once the event queue is free again.
        Platform.runLater(() -> passphraseField.requestFocus());

        // The prompt times out if no login, cancel or forgot-passphrase action stops the timer
        // within one minute of opening.
        startInactivityTimeout();

        LOGGER.debug("Initialized LoginController");
    }

    /**
     * Replaces any pending timeout. The old one is cancelled without interrupting a run in
     * progress, then a fresh one-minute task is scheduled on the shared worker.
     */
    private void startInactivityTimeout() {

        if (inactivityTimeout != null) {
            inactivityTimeout.cancel(false);
            inactivityTimeout= null;
        }

        // Runs on the worker thread. It clears the field first so a later stop has nothing to
        // cancel, tells the view model on this same thread, and hands the listener call to the
        // JavaFX thread.
        inactivityTimeout= inactivityTimeoutExecutor.schedule(() -> {
            inactivityTimeout= null;
            viewModel.onInactivityTimeout();
            Platform.runLater(() -> listener.onInactivityTimeout());
        }, 1, TimeUnit.MINUTES);
    }

    /**
     * Does nothing when no timeout is pending, so handlers may call it more than once.
     */
    private void stopInactivityTimeout() {

        if (inactivityTimeout != null) {
            inactivityTimeout.cancel(false);
            inactivityTimeout= null;
        }
    }

    @FXML
    private void handleHINIdentityComboBoxAction(ActionEvent ev) {
        // Selecting an identity moves focus to the passphrase field so it can be typed at once.
        passphraseField.requestFocus();
    }
    @FXML
    private void handleLoginButtonAction(ActionEvent ev) {
        LOGGER.debug("User clicked login button");
        // The timeout is cancelled before the login starts, so it cannot fire while the view model
        // works.
        stopInactivityTimeout();
        viewModel.clickLoginButton();
    }
    @FXML
    private void handleCancelButtonAction(ActionEvent ev) {
        LOGGER.debug("User clicked cancel button");
        stopInactivityTimeout();
        viewModel.clickCancelButton();
        // Unlike the other callbacks, cancel checks the listener for null.
        if (listener != null) {
            listener.onCancel();
        }
    }
    @FXML
    private void handlePassphraseFieldAction(ActionEvent ev) {
        // Enter acts like the login button only when the prompt is unlocked and a login is
        // possible; otherwise the key press does nothing and the timeout keeps running.
        if (!viewModel.getLocked().get() && viewModel.getLoginPossible().get()) {
            stopInactivityTimeout();
            viewModel.clickLoginButton();
        }
    }
    @FXML
    private void handleForgotPassphraseLinkAction(ActionEvent ev) {
        stopInactivityTimeout();
        // Resets the visited state so the link keeps its unvisited look.
        forgotPassphraseLink.setVisited(false);
        listener.onForgotPassphrase();
    }

    /**
     * Called by the view model on success. The timeout is stopped before the listener takes over.
     */
    @Override
    public void onLoginSuccessful(Identity identity, boolean passphrasePolicySatisfied, boolean passphraseExpired, boolean statusChecksOk) {
        stopInactivityTimeout();
        listener.onSuccessfulLogin(identity, passphrasePolicySatisfied, passphraseExpired, statusChecksOk);
    }

    @Override
    public void onReauthenticationSuccessful(ch.hin.hinac2.identity.Identity identity) {
        stopInactivityTimeout();
        listener.onSuccessfulReauthentication(identity);
    }

    @Override
    public void onLoginFailed(IdentityException ex) {

        LOGGER.error("caught error during login process", ex);

        LOGGER.info("Displaying error to user: " + ex.getMessage());

        // A new button instance is made on each call, and the dialog's result is later matched
        // against it by reference.
        ButtonType checkOnlineButtonType= new ButtonType(i18nBundle.getString("error.migration_failed_permanent.button_name"));
        // Stays empty unless the certificate or permanent-migration case adds the online-check
        // button.
        ButtonType[] buttons = {};

        String errorMessage;
        boolean retryPossible;

        // The first matching case wins. For example, an exception flagged both as a wrong
        // passphrase and as a brute-force lock gets the wrong-passphrase message with retry
        // allowed.
        if (ex.isCausedByIncorrectPassphrase()) {

            errorMessage= i18nBundle.getString("error.wrong_passphrase");
            retryPossible= true;

        } else if (ex.isCausedByInvalidCertificate() || (ex instanceof MigrationException && ex.isPermanentError())) {

            errorMessage= i18nBundle.getString("error.migration_failed_permanent.error_message");
            buttons = new ButtonType[]{checkOnlineButtonType};
            retryPossible= false;

        } else if (ex.isCausedByBruteForceChecker()) {

            errorMessage= i18nBundle.getString("error.locked_too_many_failed_passphrase_attempts");
           retryPossible= true;

        } else  if (ex instanceof MigrationException && ex.isTransientError()){

            errorMessage= i18nBundle.getString("error.migration_failed_transient");
            retryPossible= true;

        } else {

            errorMessage= i18nBundle.getString("error.login_failed");
            retryPossible= false;
        }

        // The same localized text is used for the title and the header, and the chosen button is
        // read once the dialog returns.
        Optional<ButtonType> buttonType = ErrorMessageHelper.showExpandableErrorDialog(loginPane.getScene().getWindow(),
                i18nBundle.getString("login.failed"),
                i18nBundle.getString("login.failed"),
                errorMessage,
                ex,
                buttons
        );

        // Only the certificate and permanent-migration cases offer this button, so only there can
        // the URL from the bundle be opened.
        if (buttonType.isPresent() && buttonType.get() == checkOnlineButtonType) {
            DesktopUtils.openExternalUrl(i18nBundle.getString("error.migration_failed_permanent.button_url"));
        }

        passphraseField.requestFocus();

        // The listener hears of the failure only after the dialog has been handled and focus is
        // back on the passphrase field.
        listener.onLoginFailed(retryPossible);
    }
}
