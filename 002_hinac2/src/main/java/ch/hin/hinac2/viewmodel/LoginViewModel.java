package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.AuthenticationContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.statuschecks.StatusChecks;
import ch.hin.hinac2.utils.DateUtil;
import ch.hin.hinac2.utils.PassphrasePolicy;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the business logic used by the Login view.
 */

public class LoginViewModel {
	/**
	 * Backs the login view: identity choice, passphrase entry and activation or reauthentication
	 * on a background worker.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(LoginViewModel.class);

	public interface ModelListener {
		void onLoginSuccessful(Identity hinIdentity, boolean passphrasePolicySatisfied, boolean passphraseExpired, boolean statusChecksOk);

		void onReauthenticationSuccessful(ch.hin.hinac2.identity.Identity identity);

		void onLoginFailed(IdentityException exception);
	}

	private final SimpleListProperty<Identity> hinIdentities;
	private final SimpleObjectProperty<Identity> selectedHinIdentity;
	private final StringProperty passphrase;
	private final BooleanProperty identitySelectionEnabled;

	private final BooleanProperty loginPossible;
	private final BooleanProperty busy;
	private final BooleanProperty locked;
	private final StringProperty lockText;

	private final AuthenticationContext authenticationContext;
	private final IdentityManager identityManager;
	private final Configuration configuration;
	private final StatusChecks statusChecks;
	private final ResourceBundle i18nBundle;


	private final ModelListener listener;

	private final ExecutorService activationExecutor;

	public LoginViewModel(final AuthenticationContext authenticationContext, final ModelListener listener, final IdentityManager identityManager,
			final Configuration configuration, StatusChecks statusChecks) {
		this.authenticationContext = authenticationContext;

		//Get the language strings bundle to be used
		final Locale currentLocale = Locale.getDefault();
		// Only French gets its own bundle. Every other default language, English included, falls
		// back to de_CH.
		if(currentLocale.getLanguage().equals(new Locale("fr").getLanguage())) {
			i18nBundle = ResourceBundle.getBundle("LangStrings", new Locale("fr", "CH"));
		}
		else //Default case if we can't find other language just return the german version
		{
			i18nBundle = ResourceBundle.getBundle("LangStrings", new Locale("de", "CH"));
		}

		this.listener = listener;
		this.identityManager = identityManager;
		this.configuration = configuration;
		this.statusChecks = statusChecks;
		passphrase = new SimpleStringProperty();
		hinIdentities = new SimpleListProperty<>(FXCollections.observableArrayList());
		selectedHinIdentity = new SimpleObjectProperty<>();

		busy = new SimpleBooleanProperty();
		busy.set(false);

		// One thread runs activations one after another, so two submitted logins never run at
		// once. A non-daemon thread keeps the JVM alive until the executor is shut down.
		this.activationExecutor = Executors.newSingleThreadExecutor((runnable) -> {
			Thread thread = new Thread(runnable);
			thread.setName("activation-worker");
			thread.setDaemon(false);
			return thread;
		});

		locked = new SimpleBooleanProperty(false);
		lockText = new SimpleStringProperty();

		loginPossible = new SimpleBooleanProperty();
		// Login needs a chosen identity and a passphrase, and is blocked while the brute-force
		// lock is set.
		loginPossible.bind(selectedHinIdentity.isNotNull().and(passphrase.isNotEmpty()).and(Bindings.not(locked)));

		// Fixed at construction. In reauthentication the identity is preset by refresh and cannot
		// be changed.
		identitySelectionEnabled = new SimpleBooleanProperty(!authenticationContext.isReauthentication());
	}

	ExecutorService getActivationExecutor() {
		return activationExecutor;
	}

	/**
	 * Safe to call again. Identities are only added, and contains skips duplicates, so entries
	 * from earlier calls stay even if no longer offered.
	 */
	public void refresh() {
		if (identityManager.isLockedByBruteForceChecker()) {
			locked.set(true);
			lockText.set(i18nBundle.getString("error.locked_too_many_failed_passphrase_attempts"));
		} else {
			locked.set(false);
			lockText.set("");
		}

		identityManager.getAvailableHinIds().forEach((identity) -> {
			//Request from other application -> can only be the same HIN Environment
			if(authenticationContext.getRequestedEnvironment() != null) {
				//hinIdentities need to be unique using contains
				//We now need to filter the identities to match the same environment requested
				if(!hinIdentities.contains(identity) && identity.getHINEnv() == authenticationContext.getRequestedEnvironment()) {
					hinIdentities.add(identity);
				}
			} else {
				//Treat the situation normally if there's no other application requesting the HIN Environment of the Identity
				if(!hinIdentities.contains(identity)) {
					hinIdentities.add(identity);
				}
			}

		});

		//Pre-select the identity to use
		if (authenticationContext.isReauthentication()) {
			ch.hin.hinac2.identity.Identity hinIdentityToReauthenticate = authenticationContext.getIdentityToReauthenticate();
			// Reauthentication selects the configured identity matching the active one's
			// environment and HIN id.
			selectedHinIdentity.setValue(configuration.getConfig().getIdentity(hinIdentityToReauthenticate.getEnvironment(), hinIdentityToReauthenticate.getHinId()));
		} else {
			if(authenticationContext.getRequestedIdentity() != null) {
				selectedHinIdentity.setValue(authenticationContext.getRequestedIdentity());
			}
			else {
				// Falls back to the most recently used identity. If there is none, the previous
				// selection stays.
				configuration.getConfig().getMostRecentlyUsedIdentity().ifPresent(it -> selectedHinIdentity.setValue(it));
			}
		}

		// Clears the passphrase on every refresh, so loginPossible turns false until the user
		// types again.
		passphrase.set("");
	}

	public BooleanProperty getLoginPossible() {
		return loginPossible;
	}

	public BooleanProperty getIdentitySelectionEnabled() {
		return identitySelectionEnabled;
	}

	public ListProperty<Identity> getHinIdentities() {
		return hinIdentities;
	}

	public SimpleObjectProperty<Identity> getSelectedHinIdentity() {
		return selectedHinIdentity;
	}

	public StringProperty getPassphrase() {
		return passphrase;
	}

	public BooleanProperty getBusy() {
		return busy;
	}

	public BooleanProperty getLocked() {
		return locked;
	}

	public StringProperty getLockText() {
		return lockText;
	}

	public void clickLoginButton() {
		if (selectedHinIdentity.getValue() == null) {
			// "Login" should not be clickable without selecting an identity
			return;
		}

		// getValue would throw on a null passphrase. The constructor and refresh only ever set it
		// to "" or user input, so it is not null here.
		if (passphrase.getValue().isEmpty()) {
			// "Login" should not be clickable without a passphrase
			return;
		}

		Identity selectedIdentity = selectedHinIdentity.getValue();

		if (authenticationContext.isReauthentication()) {
			// handle in separate task
			doReauthenticate();
		} else {
			// handle in separate task
			doAuthenticate(selectedIdentity);
		}


	}

	private void doAuthenticate(Identity identity) {
		busy.set(true);
		// This code runs in the JavaFX Application Thread, so we load passphraseExpired from the task later and pass it to the listener

		activationExecutor.submit(new Task<Void>() {

			private Boolean statusChecksOk;
			private Boolean passphraseExpired;
			private Boolean passphrasePolicySatisfied;
			private Identity activatedIdentityConfig;

			@Override
			protected Void call() throws Exception {
				try {
					// Reads the passphrase property from the worker thread. It must not be cleared
					// before activation reads it, and failed and succeeded clear it only
					// afterwards.
					ch.hin.hinac2.identity.Identity activatedIdentity = identityManager.activateIdentity(identity, passphrase.getValue());
					LOGGER.debug("Successfully activated identity: " + activatedIdentity.getHinId());
					// Activation may have replaced the entry (an imported identity is migrated), so
					// the listener gets the entry that the configuration holds now.
					activatedIdentityConfig = configuration.getConfig().getIdentity(activatedIdentity.getEnvironment(), activatedIdentity.getHinId());

					StatusChecks.Result cramCheckResult = statusChecks.checkCramAuthentication(activatedIdentity);
					StatusChecks.Result proxyCheckResult = statusChecks.checkProxyAuthentication(activatedIdentity);
					LOGGER.info("Status checks after activation: CRAM={} PROXY={}", cramCheckResult, proxyCheckResult);
					// Only FAIL counts as a failed check, so any other result leaves
					// statusChecksOk true.
					statusChecksOk = cramCheckResult != StatusChecks.Result.FAIL && proxyCheckResult != StatusChecks.Result.FAIL;
					// Records the outcome per HIN id, so a later pass clears an earlier failure.
					if(statusChecksOk)
						statusChecks.clearCheckFailed(identity.getHinId());
					else
						statusChecks.setCheckFailed(identity.getHinId());

					//check if password is expired
					long currentDate = System.currentTimeMillis();
					passphraseExpired = activatedIdentity.getCredentials().isPasswordExpired(currentDate);
					if(passphraseExpired) {
						long passwordExpirationDate = activatedIdentity.getCredentials().getPasswordExpirationDate();

						LOGGER.info("Password expired (expiration date: {}), will prompt for password change",
								DateUtil.formatDateTime(passwordExpirationDate));
					}

					//check if password policy is satisfied
					passphrasePolicySatisfied = PassphrasePolicy.satisfiesPolicy(passphrase.getValue());

				} catch (IdentityException e) {
					LOGGER.debug("Failed to unlock identity", e);
					if (e.isCausedByBruteForceChecker()) {
						// The bound UI properties are written on the JavaFX thread.
						Platform.runLater(() -> {
							locked.set(true);
							lockText.set(i18nBundle.getString("error.locked_too_many_failed_passphrase_attempts"));
						});
					}
					// Rethrow so that failed() is called
					throw e;
				} catch (Exception e) {
					// Wraps every other exception, so failed() can always cast getException() to
					// IdentityException.
					throw new IdentityException("Failed to unlock identity", e);
				}
				return null;
			}

			@Override
			protected void failed() {
				// Running on JavaFX thread, can directly change UI
				busy.set(false);
				passphrase.set("");
				listener.onLoginFailed((IdentityException) getException());
			}

			@Override
			protected void succeeded() {
				// Running on JavaFX thread, can directly change UI
				busy.set(false);
				passphrase.set("");
				// The Boolean fields are set only when call() completes normally, which is the
				// only path to succeeded(), so unboxing here does not meet null.
				listener.onLoginSuccessful(activatedIdentityConfig, passphrasePolicySatisfied, passphraseExpired, statusChecksOk);
			}
		});
	}

	private void doReauthenticate() {
		busy.set(true);

		// This code runs in the JavaFX Application Thread
		activationExecutor.submit(new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					identityManager.reauthenticateActiveIdentity(passphrase.getValue());
				} catch (IdentityException e) {
					LOGGER.debug("Failed to reauthenticate identity", e);
					if (e.isCausedByBruteForceChecker()) {
						Platform.runLater(() -> {
							locked.set(true);
							lockText.set(i18nBundle.getString("error.locked_too_many_failed_passphrase_attempts"));
						});
					}
					// Rethrow so that failed() is called
					throw e;
				} catch (Exception e) {
					throw new IdentityException("Failed to reauthenticate identity", e);
				}
				return null;
			}

			@Override
			protected void failed() {
				// Running on JavaFX thread, can directly change UI
				busy.set(false);
				passphrase.set("");
				listener.onLoginFailed((IdentityException) getException());
			}

			@Override
			protected void succeeded() {
				// Running on JavaFX thread, can directly change UI
				busy.set(false);
				passphrase.set("");
				// Reports the identity from the context, not the list selection.
				listener.onReauthenticationSuccessful(authenticationContext.getIdentityToReauthenticate());
			}
		});
	}

	public void clickCancelButton() {
		// The flag separates a user cancel (true) from an inactivity timeout (false), and the
		// passphrase is cleared only on a user cancel.
		identityManager.cancelActivationPrompt(true);
		passphrase.set("");
	}

	/**
	 * Called when no user input received for a certain amount of time (and thus the prompt should be closed)
	 */
	public void onInactivityTimeout() {
		identityManager.cancelActivationPrompt(false);
	}
}
