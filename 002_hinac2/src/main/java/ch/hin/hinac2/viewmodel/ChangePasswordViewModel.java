/*
 * Backs a password-change dialog with JavaFX properties. The view writes the old password and the
 * two new entries, and bindings built once in the constructor derive which fields are editable,
 * which warning shows and whether the change action is enabled. setContext must run before
 * changePassword or postpone, because both throw IllegalStateException while no identity is set.
 * changePassword calls the identity manager on the calling thread and reports the outcome through
 * the listener, while postpone records a deferral in the runtime properties.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.PassphrasePolicy;

import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordViewModel {
	private static final Logger LOGGER = LoggerFactory.getLogger(ChangePasswordViewModel.class);

	/**
	 * Receives the outcome of changePassword and postpone once the initialization check has
	 * passed.
	 */
	public interface ModelListener {
		void onChangePasswordSuccessful();

		void onChangePasswordFailed(IdentityException exception);

		void onChangePasswordPostponed();
	}

	private StringProperty reason;
	private StringProperty oldPassword;
	private StringProperty newPassword1;
	private StringProperty newPassword2;
	private BooleanProperty busy;
	/**
	 * Bound in the constructor, so it is true only when all three fields are non-empty, both new
	 * entries are equal, the first satisfies the passphrase policy and no change is running;
	 * calling set on it while bound throws.
	 */
	private BooleanProperty canPasswordChange;
	private BooleanProperty	newPassword1Writable;
	private BooleanProperty	newPassword2Writable;
	private BooleanProperty showPasswordNotEqualWarning;
	private BooleanProperty showPasswordPolicyWarning;
	private BooleanProperty canPostpone;
	private BooleanProperty canCancel;
	private BooleanProperty isForced;
	private ChangePasswordContext context;
	private Identity identity;
	private IdentityManager identityManager;
	private RuntimeProperties runtimeProperties;
	private ResourceBundle resourceBundle;
	private ModelListener listener;

	public ChangePasswordViewModel(final IdentityManager identityManager, final RuntimeProperties runtimeProperties, final ModelListener listener,
			final ResourceBundle resourceBundle) {
		this.identityManager = identityManager;
		this.runtimeProperties = runtimeProperties;
		this.listener = listener;
		this.resourceBundle = resourceBundle;
		reason = new SimpleStringProperty();
		oldPassword = new SimpleStringProperty();
		newPassword1 = new SimpleStringProperty();
		newPassword2 = new SimpleStringProperty();
		canCancel = new SimpleBooleanProperty(true);
		canPostpone = new SimpleBooleanProperty(false);
		isForced = new SimpleBooleanProperty(false);
		newPassword1Writable = new SimpleBooleanProperty(false);
		newPassword2Writable = new SimpleBooleanProperty(false);
		canPasswordChange = new SimpleBooleanProperty(false);
		showPasswordPolicyWarning = new SimpleBooleanProperty(false);
		showPasswordNotEqualWarning = new SimpleBooleanProperty(false);
		busy = new SimpleBooleanProperty(false);

		// Re-evaluates the policy on every change of newPassword1, and getValueSafe turns null
		// into an empty string, so the policy never receives null.
		final BooleanBinding newPassword1Valid = Bindings.createBooleanBinding(
				() -> PassphrasePolicy.satisfiesPolicy(newPassword1Property().getValueSafe()),
				new Observable[]{newPassword1});

		// Two untouched fields count as matching here, but canPasswordChange still stays false
		// because it also requires every field to be non-empty.
		final BooleanBinding passwordsMatch = Bindings
				.createBooleanBinding(() -> newPassword1.getValueSafe().equals(newPassword2.getValueSafe()),
						new Observable[]{newPassword1, newPassword2});

		newPassword1Writable.bind(oldPassword.isNotEmpty());
		// The confirmation field unlocks only after the first entry passes the policy, so the user
		// cannot confirm a password the policy rejects.
		newPassword2Writable.bind(oldPassword.isNotEmpty().and(newPassword1.isNotEmpty()).and(newPassword1Valid));

		// Neither warning shows on an empty form. The policy warning needs an invalid first entry
		// and the mismatch warning needs a valid one, so at most one of them is shown at a time.
		showPasswordPolicyWarning.bind(newPassword1Valid.not().and(oldPassword.isNotEmpty()).and(newPassword1.isNotEmpty()));
		showPasswordNotEqualWarning.bind(newPassword1Valid.and(passwordsMatch.not()).and(newPassword2.isNotEmpty()));

		canPasswordChange.bind(oldPassword.isNotEmpty().and(newPassword1.isNotEmpty()).and(newPassword2.isNotEmpty())
								.and(passwordsMatch).and(newPassword1Valid).and(busy.not()));
	}

	/**
	 * Replaces the listener given to the constructor, and later calls report to it.
	 */
	public void setListener(ModelListener listener) { this.listener = listener; }

	public BooleanProperty canPasswordChange() {
		return canPasswordChange;
	}

	public BooleanProperty showPasswordPolicyWarning() {
		return showPasswordPolicyWarning;
	}

	public BooleanProperty showPasswordsNotEqualWarning() {
		return showPasswordNotEqualWarning;
	}
	
	public BooleanProperty newPassword1WritableProperty() {
		return newPassword1Writable;
	}
	
	public BooleanProperty newPassword2WritableProperty() {
		return newPassword2Writable;
	}
	
	public StringProperty reasonProperty() {
		return reason;
	}
	
	public StringProperty oldPasswordProperty() {
		return oldPassword;
	}

	public StringProperty newPassword1Property() {
		return newPassword1;
	}

	public StringProperty newPassword2Property() {
		return newPassword2;
	}

	public BooleanProperty canPostponeProperty() {
		return canPostpone;
	}

	public BooleanProperty canCancelProperty() {
		return canCancel;
	}

	public void changePassword() {
		if (null == this.identity) {
			throw new IllegalStateException("View model not initialized");
		}
		
		LOGGER.info("Changing password for identity: {}", identity.getHinId());

		// While busy is true, canPasswordChange is false through its binding, which blocks a
		// second submit during the call.
		busy.setValue(true);
		try {
			// If changePassphrase throws IdentityException, the failure callback runs and the
			// postponement count is left as it was. On success, the listener is notified before
			// the count is reset.
			identityManager.changePassphrase(identity, oldPassword.getValueSafe(), newPassword1.getValueSafe());
			listener.onChangePasswordSuccessful();
			runtimeProperties.resetPostponedPasswordChanges(identity.getHinId());
		} catch (IdentityException e) {
			LOGGER.error("Changing password failed", e);
			listener.onChangePasswordFailed(e);
		}
		busy.setValue(false);
	}
	
	public void postpone() {
		if (null == this.identity) {
			throw new IllegalStateException("View model not initialized");
		}
		
		LOGGER.info("User postponed password change");
		// Each postpone adds one to the stored count for this HIN ID, and setContext compares that
		// count with the maximum.
		runtimeProperties.incrementNumberOfPostponedPasswordChanges(identity.getHinId());
		listener.onChangePasswordPostponed();
	}

	public void setContext(final Identity identity, final ChangePasswordContext context) {
		this.identity = identity;
		
		// Only an expired password or a policy failure forces the change. Any other context,
		// including null, takes the else branch.
		if (context == ChangePasswordContext.EXPIRED
			|| context == ChangePasswordContext.POLICY_NOT_SATISFIED) {
			
			isForced.setValue(true);
			canCancel.setValue(false);
			long postponedCount = runtimeProperties.getNumberOfPostponedPasswordChanges(identity.getHinId());
			// For example, if the maximum were 3, counts 0 to 2 would allow postponing, and a
			// count of 3 or more would not.
			canPostpone.setValue(postponedCount < Constants.MAX_PASSWORD_CHANGE_POSTPONEMENTS);
			reason.setValue(context == ChangePasswordContext.EXPIRED ?
								resourceBundle.getString("changepwd.expiredReason")
								: resourceBundle.getString("changepwd.policyNotSatisifiedReason"));
		} else {
			// Clearing the reason keeps a reused view model from showing text left over from an
			// earlier forced context.
			reason.setValue(null);
			isForced.setValue(false);
			canPostpone.setValue(false);
			canCancel.setValue(true);
		}
	}
}
