/*
 * Backs a JavaFX change-password dialog: the view writes the three password fields, and
 * constructor-built bindings derive field writability, warnings, a strength hint and whether the
 * change button is enabled. setContext must run first, because it supplies the identity and
 * decides whether the change is forced, cancellable or postponable. changePassword and postpone
 * then call IdentityManager and RuntimeProperties and report the outcome through ModelListener.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.PasswordPolicy;
import ch.hin.hinac2.utils.WellknownPasswords;

import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordViewModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangePasswordViewModel.class);

    private IdentityManager identityManager;
    private RuntimeProperties runtimeProperties;
    private ModelListener listener;
    private ResourceBundle resourceBundle;

    /**
     * Localised explanation shown when the change is forced; null otherwise.
     */
    private StringProperty reason;
    private StringProperty oldPassword;
    private StringProperty newPassword1;
    private StringProperty newPassword2;
    private BooleanProperty busy;

    private BooleanProperty canPasswordChange;
    private BooleanProperty newPassword1Writable;
    private BooleanProperty newPassword2Writable;
    private BooleanProperty showPasswordNotEqualWarning;
    private BooleanProperty showPasswordPolicyWarning;
    private StringProperty policyViolationMessage;

    private BooleanProperty canPostpone;
    private BooleanProperty canCancel;
    /**
     * True for expired or policy-violating passwords; it is set by setContext and has no accessor.
     */
    private BooleanProperty isForced;

    private StringProperty passwordStrengthClass;
    private DoubleProperty passwordStrength;

    private ChangePasswordContext context;
    private Identity identity;

    public interface ModelListener {

        void onChangePasswordSuccessful();

        void onChangePasswordFailed(IdentityException ex);

        void onChangePasswordPostponed();

    }

    public ChangePasswordViewModel(IdentityManager identityManager, RuntimeProperties runtimeProperties, ModelListener listener, ResourceBundle resourceBundle) {
        this.identityManager = identityManager;
        this.runtimeProperties = runtimeProperties;
        this.listener = listener;
        this.resourceBundle = resourceBundle;

        this.reason = new SimpleStringProperty();

        this.oldPassword = new SimpleStringProperty();
        this.newPassword1 = new SimpleStringProperty();
        this.newPassword2 = new SimpleStringProperty();

        this.canCancel = new SimpleBooleanProperty(true);
        this.canPostpone = new SimpleBooleanProperty(false);
        this.isForced = new SimpleBooleanProperty( false);

        this.newPassword1Writable = new SimpleBooleanProperty(false);
        this.newPassword2Writable = new SimpleBooleanProperty(false);
        this.canPasswordChange = new SimpleBooleanProperty(false);

        this.showPasswordPolicyWarning = new SimpleBooleanProperty(false);
        this.showPasswordNotEqualWarning = new SimpleBooleanProperty(false);

        this.busy = new SimpleBooleanProperty(false);

        // Re-evaluated on every change of newPassword1; getValueSafe turns null into "", so an
        // untouched field is checked as an empty string.
        var satisfiesPasswordPolicy = Bindings.createBooleanBinding(
                () -> PasswordPolicy.isPasswordStrong(newPassword1.getValueSafe()),
                newPassword1
        );
        // Mirrors the binding in a property so that strengthHint can read it and list it as a
        // dependency.
        var satisfiesPasswordPolicyProp = new SimpleBooleanProperty(false);
        satisfiesPasswordPolicyProp.bind(satisfiesPasswordPolicy);

        var isWellKnownPassword = Bindings.createBooleanBinding(
                () -> WellknownPasswords.isWellknownPassword(newPassword1.getValueSafe()),
                newPassword1
        );
        var isWellKnownPasswordProp = new SimpleBooleanProperty(false);
        isWellKnownPasswordProp.bind(isWellKnownPassword);


        // A password counts as strong only if it meets the policy and is not on the well-known
        // list.
        var isPasswordStrong = satisfiesPasswordPolicy.and(isWellKnownPassword.not());
        // The policy failure takes precedence: a well-known password that also fails the policy
        // shows the too-weak hint. An empty string means both checks passed.
        var strengthHint = Bindings.createStringBinding(() -> {
            if (!satisfiesPasswordPolicyProp.getValue()) {
                return resourceBundle.getString("registration.passwordTooWeakHint");
            }
            if (isWellKnownPasswordProp.getValue()) {
                return resourceBundle.getString("registration.passwordIsWellKnown");
            }
            return "";
        }, satisfiesPasswordPolicyProp, isWellKnownPasswordProp);

        this.policyViolationMessage = new SimpleStringProperty();
        this.policyViolationMessage.bind(strengthHint);


        var isNewPasswordEqual = Bindings.createBooleanBinding(
                () -> newPassword1.getValueSafe().equals(newPassword2.getValueSafe()),
                newPassword1, newPassword2);

        // Fields unlock in order: the first new field needs an old password, and the confirmation
        // field also needs a non-empty, strong first password.
        this.newPassword1Writable.bind(oldPassword.isNotEmpty());
        this.newPassword2Writable.bind(oldPassword.isNotEmpty().and(newPassword1.isNotEmpty()).and(isPasswordStrong));

        // Stays hidden until the old password and first new password are both typed, so an empty
        // form shows no warning.
        this.showPasswordPolicyWarning.bind(isPasswordStrong.not().and(oldPassword.isNotEmpty()).and(newPassword1.isNotEmpty()));
        // The mismatch warning appears only for a strong first password and a non-empty
        // confirmation, so a weak password shows only the policy warning.
        this.showPasswordNotEqualWarning.bind(isPasswordStrong.and(isNewPasswordEqual.not()).and(newPassword2.isNotEmpty()));

        // busy.not() disables the action while changePassword runs.
        this.canPasswordChange.bind(oldPassword.isNotEmpty()
                .and(newPassword1.isNotEmpty())
                .and(newPassword2.isNotEmpty())
                .and(isNewPasswordEqual)
                .and(isPasswordStrong)
                .and(this.busy.not())
        );

        passwordStrengthClass = new SimpleStringProperty();
        passwordStrengthClass.bind(
                Bindings.createStringBinding(
                        () -> PasswordPolicy.getPasswordStrength(newPassword1.getValueSafe()).name(),
                        newPassword1
                )
        );

        // Shares the same strength computation, exposed as the enum's progressBarValue for a
        // progress bar.
        passwordStrength = new SimpleDoubleProperty(0.0);
        passwordStrength.bind(
                Bindings.createDoubleBinding(
                        () -> PasswordPolicy.getPasswordStrength(newPassword1.getValueSafe()).progressBarValue,
                        newPassword1
                )
        );
    }

    public void setListener(ModelListener listener) {
        this.listener = listener;
    }

    public BooleanProperty canPasswordChange() {
        return canPasswordChange;
    }

    public BooleanProperty showPasswordPolicyWarning() {
        return showPasswordPolicyWarning;
    }

    public StringProperty policyViolationMessage() {
        return policyViolationMessage;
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

    public StringProperty passwordStrengthClassProperty() {
        return passwordStrengthClass;
    }
    public DoubleProperty passwordStrengthProperty() {
        return passwordStrength;
    }

    /**
     * Requires setContext first. busy is raised around the IdentityManager call, which holds
     * canPasswordChange false, and is lowered after either outcome. An IdentityException is logged
     * and passed to the listener rather than rethrown.
     */
    public void changePassword() {
        if (identity == null) {
            throw new IllegalStateException("View model not initialized");
        }
        LOGGER.info("Changing password for identity: {}", identity.getHinId());
        busy.setValue(true);
        try {
            identityManager.changePassphrase(identity, oldPassword.getValueSafe(), newPassword1.getValueSafe());
            listener.onChangePasswordSuccessful();
            // The postponement counter is reset only after a successful change, so the next forced
            // change starts with the full allowance again.
            runtimeProperties.resetPostponedPasswordChanges(identity.getHinId());
        } catch (IdentityException ex) {
            LOGGER.error("Changing password failed", ex);
            listener.onChangePasswordFailed(ex);
        }
        busy.setValue(false);
    }

    /**
     * Increments the stored postponement count for this identity without checking the limit
     * itself; whether the option is offered comes from canPostpone, computed in setContext.
     */
    public void postpone() {
        if (identity == null) {
            throw new IllegalStateException("View model not initialized");
        }
        LOGGER.info("User postponed password change");
        runtimeProperties.incrementNumberOfPostponedPasswordChanges(identity.getHinId());
        listener.onChangePasswordPostponed();
    }

    public void setContext(Identity hinIdentity, ChangePasswordContext context) {
        this.identity = hinIdentity;

        // Forced contexts remove Cancel and allow Postpone only while the stored count is below
        // MAX_PASSWORD_CHANGE_POSTPONEMENTS. For example, a count equal to that maximum disables
        // it.
        if (context == ChangePasswordContext.EXPIRED || context == ChangePasswordContext.POLICY_NOT_SATISFIED) {
            this.isForced.setValue(true);
            this.canCancel.setValue(false);
            long numberOfPostponedPasswordChanges = runtimeProperties.getNumberOfPostponedPasswordChanges(hinIdentity.getHinId());
            this.canPostpone.setValue(numberOfPostponedPasswordChanges < Constants.MAX_PASSWORD_CHANGE_POSTPONEMENTS);

            String reason;
            if (context == ChangePasswordContext.EXPIRED) {
                reason = resourceBundle.getString("changepwd.expiredReason");
            } else {
                reason = resourceBundle.getString("changepwd.policyNotSatisifiedReason");
            }
            this.reason.setValue(reason);
        } else {
            this.reason.setValue(null);
            this.isForced.setValue(false);
            this.canPostpone.setValue(false);
            this.canCancel.setValue(true);
        }
    }

}
