/*
 * Backs a JavaFX login form with a list of identities, a selected identity and a passphrase, and
 * unlocks or reauthenticates an identity through IdentityManager. refresh() fills the list and
 * picks a preselection from the AuthenticationContext, and it mirrors the brute-force lock into
 * locked and lockText. clickLoginButton() hands the work to one background worker as a JavaFX
 * Task. The task's failed/succeeded callbacks clear busy and the passphrase and report to the
 * ModelListener. loginPossible is bound to the selection, the passphrase and the lock, and lock
 * changes made on the worker are posted back with Platform.runLater.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.AuthenticationContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;
import ch.hin.hinac2.utils.DateUtil;
import ch.hin.hinac2.utils.I18NUtil;
import ch.hin.hinac2.utils.PasswordPolicy;
import ch.hin.hinac2.utils.WellknownPasswords;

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

public class LoginViewModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoginViewModel.class);
    private final SimpleListProperty<Identity> hinIdentities;
    private final SimpleObjectProperty<Identity> selectedHinIdentity;
    private final StringProperty passphrase;
    private final BooleanProperty identitySelectionEnabled;
    private final BooleanProperty loginPossible;
    private final BooleanProperty busy;
    private final BooleanProperty locked;
    private final StringProperty lockText;
    private final String lockedErrorMessage;
    private final AuthenticationContext authenticationContext;
    private final IdentityManager identityManager;
    private final Configuration configuration;
    private final ModelListener listener;
    private final ExecutorService activationExecutor;

    public LoginViewModel(final AuthenticationContext authenticationContext,
                          final ModelListener listener,
                          final IdentityManager identityManager,
                          final Configuration configuration) {
        this.authenticationContext = authenticationContext;

        // Loaded once here and reused by refresh() and by both tasks' brute-force error paths.
        this.lockedErrorMessage = I18NUtil.loadStrings(configuration.getConfig())
                .getString("error.locked_too_many_failed_passphrase_attempts");

        this.listener = listener;
        this.identityManager = identityManager;
        this.configuration = configuration;
        this.passphrase = new SimpleStringProperty();
        this.hinIdentities = new SimpleListProperty<>(FXCollections.observableArrayList());
        this.selectedHinIdentity = new SimpleObjectProperty<>();
        this.busy = new SimpleBooleanProperty();
        busy.set(false);

        // Executor for activating an Identity. Should be serial
        activationExecutor = Executors.newSingleThreadExecutor(
                runnable -> {
                    final Thread thread = new Thread(runnable);
                    thread.setName("activation-worker");
                    // A non-daemon thread keeps the JVM running while it is alive.
                    thread.setDaemon(false);
                    return thread;
                });
        this.locked = new SimpleBooleanProperty(false);
        this.lockText = new SimpleStringProperty();
        this.loginPossible = new SimpleBooleanProperty();
        // True only when an identity is selected, the passphrase is non-empty (a null string
        // counts as empty) and the lock is off.
        loginPossible.bind(selectedHinIdentity.isNotNull().and(passphrase.isNotEmpty()).and(Bindings.not(locked)));

        // Set once at construction: during reauthentication the identity is fixed, so selection
        // stays disabled.
        this.identitySelectionEnabled = new SimpleBooleanProperty(!authenticationContext.isReauthentication());
    }

    /**
     * @return Executor that is used to activate an Identity
     */
    @SuppressWarnings("WeakerAccess")
    ExecutorService getActivationExecutor() {
        return activationExecutor;
    }

    /**
     * Re-reads the lock state every time, but the identity list, the selection and the passphrase
     * are touched only when no migration is pending.
     */
    public void refresh() {

        if (identityManager.isLockedByBruteForceChecker()) {
            locked.set(true);
            lockText.set(lockedErrorMessage);
        } else {
            locked.set(false);
            lockText.set("");
        }

        // While an identity is being migrated, the list, the selection and the passphrase keep
        // their current values.
        if (authenticationContext.getIdentityToMigrate() == null) {
            identityManager.getAvailableHinIds().forEach(identity -> {
                // With a requested environment, only identities of that environment are added,
                // including migrated ones. Otherwise, migrated identities are skipped. The
                // contains checks stop repeated refresh() calls from adding duplicates, and
                // existing entries are never removed.
                if (authenticationContext.getRequestedEnvironment() != null) {
                    if (!hinIdentities.contains(identity) &&
                            identity.getHINEnv() == authenticationContext.getRequestedEnvironment()) {
                        hinIdentities.add(identity);
                    }
                } else if (!hinIdentities.contains(identity) && !identity.isMigrated()) {
                    hinIdentities.add(identity);
                }
            });

            // Selection precedence: the identity being reauthenticated, looked up in the config by
            // environment and HIN id; then an explicitly requested identity; then the most
            // recently used one. If there is none, the previous selection stays.
            if (authenticationContext.isReauthentication()) {
                final ch.hin.hinac2.identity.Identity requestedIdentity = authenticationContext.getIdentityToReauthenticate();
                ch.hin.hinac2.config.beans.Identity identity = configuration.getConfig().getIdentity(requestedIdentity.getEnvironment(), requestedIdentity.getHinId());
                selectedHinIdentity.setValue(identity);
            } else if (authenticationContext.getRequestedIdentity() != null) {
                selectedHinIdentity.setValue(authenticationContext.getRequestedIdentity());
            } else {
                configuration.getConfig().getMostRecentlyUsedIdentity().ifPresent(identity -> selectedHinIdentity.setValue(identity));
            }

            // Clears any passphrase typed before the refresh.
            passphrase.set("");
        }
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

    /**
     * Returns silently unless an identity is selected and the passphrase is non-empty, the same
     * first two conditions as loginPossible.
     */
    public void clickLoginButton() {

        if (selectedHinIdentity.getValue() == null ||
                passphrase.getValue().isEmpty()) {
            return;
        }

        final Identity identity = selectedHinIdentity.getValue();

        // Reauthentication always targets the active identity, so the selected value is not passed
        // on.
        if (authenticationContext.isReauthentication()) {
            doReauthenticate();
        } else {
            doAuthenticate(identity);
        }
    }

    /**
     * busy is raised on the caller's thread before submission, so the view shows work at once. The
     * single worker runs one activation at a time.
     */
    private void doAuthenticate(final Identity identity) {
        busy.set(true);
        activationExecutor.submit(new Task<Void>() {

            // Written in call() on the worker and read in succeeded() on the FX thread. They are
            // unboxed into the listener's boolean parameters.
            private Boolean passwordExpired;
            private Boolean passwordPolicySatisfied;

            @Override
            protected Void call() throws Exception {
                try {
                    // The passphrase is read from the property when call() runs on the worker, not
                    // when the button was clicked.
                    final ch.hin.hinac2.identity.Identity activatedIdentity = identityManager.activateIdentity(identity, passphrase.getValue());
                    LOGGER.debug("Successfully activated identity: " + activatedIdentity.getHinId());

                    final long currentTime = System.currentTimeMillis();
                    passwordExpired = activatedIdentity.getCredentials().isPasswordExpired(currentTime);
                    if (Boolean.TRUE.equals(passwordExpired)) {
                        final long passwordExpirationDate = activatedIdentity.getCredentials().getPasswordExpirationDate();
                        LOGGER.info("Password expired (expiration date: {}), will prompt for password change", DateUtil.formatDateTime(passwordExpirationDate));
                    }

                    // Counts as satisfied only if the passphrase is strong and not on the
                    // well-known list. For example, a strong but well-known passphrase gives
                    // false.
                    passwordPolicySatisfied = PasswordPolicy.isPasswordStrong(passphrase.getValue()) &&
                            !WellknownPasswords.isWellknownPassword(passphrase.getValue());

                    return null;
                } catch (IdentityException e) {
                    LOGGER.debug("Failed to unlock identity", e);
                    // The lock properties are changed on the FX thread via runLater. The exception
                    // is then rethrown, so failed() reports it to the listener.
                    if (e.isCausedByBruteForceChecker()) {
                        Platform.runLater(() -> {
                            locked.set(true);
                            lockText.set(lockedErrorMessage);
                        });
                    }
                    throw e;
                } catch (Exception e) {
                    // Wraps every other Exception, so failed() normally sees an IdentityException.
                    // Throwables that are not Exceptions go to onGenericError.
                    throw new IdentityException("Failed to unlock identity", e);
                }
            }

            @Override
            protected void failed() {
                // The passphrase is cleared on both outcomes, so a new attempt needs fresh input.
                busy.set(false);
                passphrase.set("");
                if (getException() instanceof IdentityException) {
                    listener.onLoginFailed((IdentityException) getException());
                } else {
                    listener.onGenericError(getException());
                }
            }

            @Override
            protected void succeeded() {
                busy.set(false);
                passphrase.set("");
                // The context's migrateToSdk value is handed on as the listener's
                // ctSdkUrlParameters.
                listener.onLoginSuccessful(identity, this.passwordPolicySatisfied, this.passwordExpired, authenticationContext.getMigrateToSdk());
            }
        });
    }

    /**
     * Checks the passphrase against the already active identity. Unlike doAuthenticate, it runs no
     * expiry or policy checks.
     */
    private void doReauthenticate() {
        busy.set(true);
        activationExecutor.submit(new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    identityManager.reauthenticateActiveIdentity(passphrase.getValue());
                    return null;
                } catch (IdentityException e) {
                    LOGGER.debug("Failed to reauthenticate identity", e);
                    if (e.isCausedByBruteForceChecker()) {
                        Platform.runLater(() -> {
                            locked.set(true);
                            lockText.set(lockedErrorMessage);
                        });
                    }
                    throw e;
                } catch (Exception e) {
                    throw new IdentityException("Failed to reauthenticate identity", e);
                }
            }

            @Override
            protected void failed() {
                busy.set(false);
                passphrase.set("");
                // call() turns every Exception into an IdentityException, so the cast matches
                // those failures.
                listener.onLoginFailed((IdentityException) getException());
            }

            @Override
            protected void succeeded() {
                busy.set(false);
                passphrase.set("");
                listener.onReauthenticationSuccessful(authenticationContext.getIdentityToReauthenticate());
            }
        });
    }

    /**
     * Cancel passes true and inactivity passes false to cancelActivationPrompt. Only cancel clears
     * the passphrase.
     */
    public void clickCancelButton() {
        identityManager.cancelActivationPrompt(true);
        passphrase.set("");
    }

    public void onInactivityTimeout() {
        identityManager.cancelActivationPrompt(false);
    }

    /**
     * Callbacks are made from the Task's failed/succeeded methods, which JavaFX runs on the FX
     * application thread.
     */
    public interface ModelListener {
        void onLoginSuccessful(ch.hin.hinac2.config.beans.Identity identity,
                               boolean passwordPolicySatisfied,
                               boolean passwordExpired,
                               CTSdkUrlParameters ctSdkUrlParameters);

        void onReauthenticationSuccessful(ch.hin.hinac2.identity.Identity identity);

        void onLoginFailed(IdentityException identityException);

        void onGenericError(final Throwable throwable);
    }

}
