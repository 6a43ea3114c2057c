/*
 * Drives the JavaFX login dialog. In initialize, the FXML-injected controls are bound to a
 * LoginViewModel that this class creates and also listens to. User clicks go into the view model,
 * and its outcomes come back through the ModelListener callbacks, which pass them on to a
 * LoginControllerListener set by the owner. A one-minute inactivity timer, run on a single shared
 * daemon thread, aborts the dialog; the login button, Enter, cancel, the forgot-passphrase link
 * and both success callbacks cancel it. When the authentication context carries an identity to
 * migrate, a username text field is bound instead of the identity combo box.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.AuthenticationContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.MigrationException;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;
import ch.hin.hinac2.ui.AlertBuilder;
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
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginController implements Initializable, LoginViewModel.ModelListener {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LoginController.class);

	/**
	 * Set through setListener; only the cancel handler checks it for null, so every other path
	 * needs it set first.
	 */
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

	// only used while migrating
	@FXML
	private TextField migratedIdentityUsername;

	private ResourceBundle i18nBundle;
	private final LoginViewModel viewModel;

	// After one minute of inactivity, the login is aborted. One worker serves every login prompt.
	private static final ScheduledExecutorService inactivityTimeoutExecutor =
			Executors.newSingleThreadScheduledExecutor(runnable-> {
				Thread thread = new Thread(runnable);
				thread.setName("inactivity-timeout-worker");
				// Daemon, so a pending timeout never keeps the JVM from exiting.
				thread.setDaemon(true);
				return thread;
			});

	/**
	 * The pending timer, or null when none is scheduled; it is written both on the FX thread and,
	 * when it fires, on the worker thread.
	 */
	private ScheduledFuture<Void> inactivityTimeout;
	/**
	 * Non-null switches initialize into migration mode and is passed on with a successful login.
	 */
	private final Identity identityToMigrate;
	
	public LoginController(AuthenticationContext authenticationContext) {
		ServiceLocator serviceLocator = ServiceLocator.instance();
		this.viewModel = new LoginViewModel(authenticationContext,
				this,
				serviceLocator.getIdentityManager(),
				serviceLocator.getConfiguration());

		this.identityToMigrate = authenticationContext.getIdentityToMigrate();
	}

	public void setListener(LoginControllerListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void initialize(URL url, ResourceBundle resources) {
		if (identityToMigrate != null) {
			// Binding before the set makes the field show the HIN id of the migrated identity at
			// once.
			migratedIdentityUsername.textProperty().bind(viewModel.getSelectedHinIdentity().map(Identity::getHinId));
			viewModel.getSelectedHinIdentity().set(identityToMigrate);
		} else {
			hinIdentityComboBox.setConverter(new StringConverter<>() {
				@Override
				public String toString(Identity mappedObject) {
					// Identities outside PROD get their environment in brackets, so the same HIN
					// id from two environments can be told apart.
					if (mappedObject.getHINEnv() != HINEnv.PROD) {
						return mappedObject.getHinId() + " [" + mappedObject.getHINEnv() + "]";
					} else {
						return mappedObject.getHinId();
					}
				}

				@Override
				public Identity fromString(String string) {
					return null;
				}
			});
			hinIdentityComboBox.itemsProperty().bind(viewModel.getHinIdentities());
			hinIdentityComboBox.valueProperty().bindBidirectional(viewModel.getSelectedHinIdentity());
			// Identity selection is locked while a login is running or when the view model
			// disallows changing it.
			hinIdentityComboBox.disableProperty().bind(viewModel.getBusy().or(viewModel.getIdentitySelectionEnabled().not()));
			hinIdentityComboBox.getSelectionModel().clearSelection();
		}


		// Login is clickable only when the view model allows it, nothing is running and no lock is
		// active.
		loginButton.disableProperty().bind(viewModel.getLoginPossible().not().or(viewModel.getBusy()).or(viewModel.getLocked()));

		passphraseField.textProperty().bindBidirectional(viewModel.getPassphrase());

		cancelButton.disableProperty().bind(viewModel.getBusy());

		// Disable the passphrase field immediately after the user clicks the login button
		passphraseField.disableProperty().bind(viewModel.getBusy());

		lockLabel.visibleProperty().bind(viewModel.getLocked());
		lockLabel.textProperty().bind(viewModel.getLockText());
		progressBar.visibleProperty().bind(viewModel.getBusy());

		this.i18nBundle = resources;

		// Runs after all bindings exist, so the first values the view model publishes reach the
		// controls.
		viewModel.refresh();
		// Focus the passphrase text field.
		// The requestFocus() call must be delayed, otherwise it does not trigger properly.
		Platform.runLater(()-> passphraseField.requestFocus());

		startInactivityTimeout();

		LOGGER.debug("Initialized LoginController");
	}

	private void startInactivityTimeout() {
		// Restarting cancels any earlier timer first; cancel(false) lets a timer that is already
		// running finish rather than interrupting it.
		if (inactivityTimeout != null) {
			inactivityTimeout.cancel(false);
			inactivityTimeout = null;
		}

		// TODO check if we can reuse the parent controllers inactivity timeout.
		//      that would remove some duplication. Maybe even move all logic up to MainController level.
		inactivityTimeout = inactivityTimeoutExecutor.schedule(()->{
			// The timer has fired, so the reference is dropped; the view model is told on the
			// worker thread, and the listener is called later on the FX thread.
			inactivityTimeout = null;

			viewModel.onInactivityTimeout();

			// Close entire login dialog - no more dialogs (forgot passphrase, select identity, edit identity, etc) shall appear
			Platform.runLater(() -> {
				listener.onInactivityTimeout();
			});

			// Returning null satisfies the Callable<Void> that yields a ScheduledFuture<Void>.
			return null;
		}, 1L, TimeUnit.MINUTES);
	}

	private void stopInactivityTimeout() {
		if (inactivityTimeout != null) {
			inactivityTimeout.cancel(false);
			inactivityTimeout = null;
		}
	}
	    
	@FXML
	private void handleHINIdentityComboBoxAction(ActionEvent actionEvent) {
		// Focus the password field: There is no reason to take your hand away from the keyboard.
		passphraseField.requestFocus();
	}

	@FXML
    private void handleLoginButtonAction(ActionEvent actionEvent) {
		LOGGER.debug("User clicked login button");
		// The timer is stopped before the attempt starts, so it cannot fire while the login is
		// running.
		stopInactivityTimeout();
		viewModel.clickLoginButton();
	}

	@FXML
	private void handleCancelButtonAction(ActionEvent actionEvent) {
		LOGGER.debug("User clicked cancel button");
		stopInactivityTimeout();
		viewModel.clickCancelButton();

		if (listener != null) {
			listener.onCancel();
		}
	}

	@FXML
	private void handlePassphraseFieldAction(ActionEvent actionEvent) {
		// Handle press of enter
		if (!viewModel.getLocked().get() && viewModel.getLoginPossible().get()) {
			stopInactivityTimeout();
			viewModel.clickLoginButton();
		}
	}
	
	@FXML
    private void handleForgotPassphraseLinkAction(ActionEvent actionEvent) {
		stopInactivityTimeout();
		// Clears the visited style, so the link looks fresh if the dialog is shown again.
		forgotPassphraseLink.setVisited(false);
		listener.onForgotPassphrase();
    }

	@Override
	public void onLoginSuccessful(Identity hinIdentity, boolean passwordPolicySatisfied, boolean passwordExpired, CTSdkUrlParameters ctSdkUrlParameters) {
		stopInactivityTimeout();
		listener.onSuccessfulLogin(hinIdentity, passwordPolicySatisfied, passwordExpired, ctSdkUrlParameters, identityToMigrate);
	}

	@Override
	public void onReauthenticationSuccessful(ch.hin.hinac2.identity.Identity identity) {
		stopInactivityTimeout();
		listener.onSuccessfulReauthentication(identity);
	}

	@Override
	public void onLoginFailed(IdentityException e) {

		// We show an error message to the user and then refocus the passphrase field
		LOGGER.error("caught error during login process", e);
		LOGGER.info("Displaying error to user: {}", e.getMessage());

		// user is not allowed to retry login
		boolean fatalError = false;

		ButtonType additionalInformationButton = new ButtonType(i18nBundle.getString("error.migration_failed_permanent.button_name"));

		ButtonType[] additionalButtonArray = new ButtonType[] {};

		String errorMessage;
		// The first matching cause wins. For example, a transient MigrationException that is
		// neither a wrong passphrase, nor an invalid certificate, nor a brute-force lock shows the
		// transient message and still allows a retry. Only the invalid-certificate or
		// permanent-migration branch and the fallback branch mark the error fatal.
		if (e.isCausedByIncorrectPassphrase()) {
			errorMessage = i18nBundle.getString("error.wrong_passphrase");

		} else if (e.isCausedByInvalidCertificate() || e instanceof MigrationException && e.isPermanentError()) {
			errorMessage = i18nBundle.getString("error.migration_failed_permanent.error_message");
			additionalButtonArray = new ButtonType[] {additionalInformationButton};
			fatalError = true;
		} else if (e.isCausedByBruteForceChecker()) {
			errorMessage = i18nBundle.getString("error.locked_too_many_failed_passphrase_attempts");
		} else if (e instanceof MigrationException && e.isTransientError()) {
			errorMessage = i18nBundle.getString("error.migration_failed_transient");
		} else {
			errorMessage = i18nBundle.getString("error.login_failed");
			fatalError = true;
		}

		// Blocks until the user closes the dialog, owned by the login window, and returns the
		// button pressed, if any.
		Optional<ButtonType> selectedButton = ErrorMessageHelper.showExpandableErrorDialog(loginPane.getScene().getWindow(),
				i18nBundle.getString("login.failed"),
				i18nBundle.getString("login.failed"),
				errorMessage,
				null,
				null,
				e, additionalButtonArray);

		if (selectedButton.isPresent() && selectedButton.get() == additionalInformationButton) {
			// open additional information page
			DesktopUtils.openExternalUrl(i18nBundle.getString("error.migration_failed_permanent.button_url"));
		}

		passphraseField.requestFocus();
		// The owner decides whether to keep the dialog; allowRetry is false exactly when the error
		// was classified fatal above.
		listener.onLoginFailed(!fatalError);
	}

	@Override
	public void onGenericError(Throwable t) {
		// The owner is told to cancel before an unowned error alert is shown, and the inactivity
		// timer is not stopped here.
		listener.onCancel();
		AlertBuilder.errorAlert(null, i18nBundle, "error.title", t).show();
	}

	/**
	 * Callbacks through which the owning code learns how the dialog ended or that it must switch
	 * to the forgot-passphrase flow.
	 */
	public interface LoginControllerListener {
		void onSuccessfulLogin(Identity hinIdentity, boolean passwordPolicySatisfied, boolean passwordExpired, CTSdkUrlParameters ctSdkUrlParameters, Identity migratedIdentity);
		void onSuccessfulReauthentication(ch.hin.hinac2.identity.Identity identity);
		/**
		 * allowRetry is false for errors after which the user may not try again.
		 */
		void onLoginFailed(boolean allowRetry);
		void onCancel();
		void onInactivityTimeout();
		void onForgotPassphrase();
	}

}
