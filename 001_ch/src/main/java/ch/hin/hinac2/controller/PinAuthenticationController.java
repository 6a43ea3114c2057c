/*
 * Runs the PIN login dialog for one selected identity. It binds the dialog controls to a view
 * model, fills in the identity's username and schedules a one-minute inactivity timer when FXML
 * loading calls initialize. A login click hands the PIN to the listener on a dedicated worker
 * thread through a JavaFX Task. The task's succeeded and failed handlers run on the FX thread,
 * where they reset the view model and report the outcome. Once the dialog stops showing, the timer
 * is cancelled and both executors are shut down.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.protocol.CTSdkUrlParameters;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.ui.UIUtils;
import ch.hin.hinac2.viewmodel.PinAuthenticationViewModel;

import io.allavio.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.allavio.sdk.asymmetric.api.exception.AsymmetricSDKException;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PinAuthenticationController implements Initializable {

    private final static Logger LOGGER = LoggerFactory.getLogger(PinAuthenticationController.class);

    @FXML
    private PasswordField pinField;

    @FXML
    private Button cancelButton;

    @FXML
    private Button loginButton;

    @FXML
    private Hyperlink forgotPinLink;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private TextField sdkProfileUsername;

    private final Stage prompt;
    /**
     * Owner window for the error alert raised when login fails.
     */
    private final Window primaryScene;
    private final CTSdkUrlParameters ctSdkUrlParameters;
    /**
     * Supplies the username written into sdkProfileUsername during initialize.
     */
    private final AuthenticationProfile selectedIdentity;
    private final PinAuthenticationControllerListener listener;

    private final PinAuthenticationViewModel viewModel = new PinAuthenticationViewModel();
    private ResourceBundle i18nBundle;

    /**
     * Handle of the pending inactivity callback, or null when none is scheduled. Both the FX
     * thread and the timer thread write it.
     */
    private ScheduledFuture<Void> inactivityTimeout;
    /**
     * A daemon thread, so a pending timeout never keeps the JVM running.
     */
    private final ScheduledExecutorService inactivityTimeoutExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setName("inactivity-timeout-worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * A non-daemon thread keeps the JVM alive until this executor is shut down, which the showing
     * listener in initialize does.
     */
    private final ExecutorService authenticationExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setName("activation-worker");
        thread.setDaemon(false);
        return thread;
    });

    public PinAuthenticationController(Stage prompt, Window primaryScene, CTSdkUrlParameters ctSdkUrlParameters, PinAuthenticationControllerListener listener, AuthenticationProfile selectedIdentity) {
        this.prompt = prompt;
        this.primaryScene = primaryScene;
        this.ctSdkUrlParameters = ctSdkUrlParameters;
        this.listener = listener;
        this.selectedIdentity = selectedIdentity;
    }

    @Override
    public void initialize(URL location, ResourceBundle i18nBundle) {
        // Login is enabled only while the view model allows it and no authentication is running.
        this.loginButton.disableProperty().bind(viewModel.loginPossibleProperty().not().or(viewModel.busyProperty()));
        this.pinField.textProperty().bindBidirectional(viewModel.pinProperty());
        this.cancelButton.disableProperty().bind(viewModel.busyProperty());
        this.pinField.disableProperty().bind(viewModel.busyProperty());
        this.progressBar.visibleProperty().bind(viewModel.busyProperty());

        this.sdkProfileUsername.setText(selectedIdentity.username());

        // Make sure all threads are stopped when window is hidden
        this.prompt.showingProperty().addListener((observable, oldValue, newValue) -> {
            // A change to showing is ignored, while a change to false or null counts as the window
            // being hidden.
            if (newValue != null && newValue) {
                return;
            }

            stopInactivityTimeout();
            // After shutdown, later schedule or submit calls on these executors are rejected
            // rather than run.
            inactivityTimeoutExecutor.shutdown();
            authenticationExecutor.shutdown();
        });

        this.i18nBundle = i18nBundle;
        viewModel.reset();

        Platform.runLater(() -> pinField.requestFocus());
        // The timer is scheduled only here, so in this class typing or clicking does not push it
        // back.
        startInactivityTimeout();
        LOGGER.debug("Initialized PinAuthenticationController");
    }

    /**
     * Cancels any pending timeout without interrupting it and schedules a new one a minute out.
     * When it fires, it clears the handle on the timer thread and posts onInactivityTimeout to the
     * FX thread.
     */
    private void startInactivityTimeout() {
        if (inactivityTimeout != null) {
            inactivityTimeout.cancel(false);
            inactivityTimeout = null;
        }

        inactivityTimeout = inactivityTimeoutExecutor.schedule(() -> {
            inactivityTimeout = null;
            Platform.runLater(listener::onInactivityTimeout);
            return null;
        }, 1, TimeUnit.MINUTES);
    }

    private void stopInactivityTimeout() {
        if (inactivityTimeout != null) {
            inactivityTimeout.cancel(false);
            inactivityTimeout = null;
        }
    }

    @FXML
    private void handleLoginButtonAction(ActionEvent e) {
        LOGGER.debug("User clicked login button");
        // Passes the property itself rather than its text, so the PIN is read when the task runs
        // on the worker thread.
        doAuthenticate(ctSdkUrlParameters, viewModel.pinProperty());
    }

    @FXML
    private void handleCancelButtonAction(ActionEvent e) {
        LOGGER.debug("User clicked cancel button");
        viewModel.reset();

        if (listener != null) {
            listener.onCancel();
        }
    }

    @FXML
    private void handleForgotPinLinkAction(ActionEvent e) {
        forgotPinLink.setVisited(false);
        listener.onForgotPin();
    }

    /**
     * onAuthentication runs on the worker thread and may throw, which fails the task. Within this
     * class every other callback is invoked on the FX thread.
     */
    public interface PinAuthenticationControllerListener {
        void onAuthentication(CTSdkUrlParameters ctSdkUrlParameters, char[] pin) throws AsymmetricSDKException;

        void onSuccessfulLogin();

        void onLoginFailed();

        void onCancel();

        void onInactivityTimeout();

        void onForgotPin();
    }

    /**
     * Runs on the FX thread from Task.failed. It logs, puts focus back in the PIN field, notifies
     * the listener, then shows an error alert over primaryScene with the exception and a localized
     * message.
     */
    private void onLoginFailed(Throwable e) {
        LOGGER.error("Caught error during authentication process", e);

        pinField.requestFocus();
        listener.onLoginFailed();

        AlertBuilder.errorAlert(primaryScene, i18nBundle)
                .titles("login.failed", "login.failed")
                .exception(e, "pinAuthentication.failed")
                .show();
    }

    private void doAuthenticate(final CTSdkUrlParameters ctSdkUrlParameters, final StringProperty pin) {
        // An empty PIN is ignored without setting busy, so the dialog stays as it was.
        if (viewModel.pinProperty().getValue().isEmpty()) {
            return;
        }

        // Setting busy before submitting disables the PIN field and the buttons and shows the
        // progress bar until a handler resets the view model.
        viewModel.busyProperty().set(true);

        authenticationExecutor.submit(new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // If onAuthentication throws, the task fails before this point, so the field is
                // cleared only after a successful call.
                listener.onAuthentication(ctSdkUrlParameters, pin.getValue().toCharArray());
                UIUtils.clearPassword(pinField);
                return null;
            }

            @Override
            protected void failed() {
                // Resetting the view model first clears busy, so the controls are usable again
                // before the failure is reported.
                viewModel.reset();
                onLoginFailed(getException());
            }

            @Override
            protected void succeeded() {
                viewModel.reset();
                listener.onSuccessfulLogin();
            }
        });
    }
}
