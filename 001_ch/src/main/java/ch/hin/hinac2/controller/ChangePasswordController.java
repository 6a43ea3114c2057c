/*
 * Connects the password-change dialog's controls to a ChangePasswordViewModel that holds the state
 * and logic, mostly through property bindings. The view model reports results back through the
 * ModelListener callbacks, and this controller turns them into dialogs and calls on its own
 * Listener. initialize creates the view model, so setContext works only after the FXML has been
 * loaded. Each new-password entry has a masked and an unmasked field sharing one text, and its
 * checkbox decides which one is shown.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.PasswordPolicy;
import ch.hin.hinac2.viewmodel.ChangePasswordViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordController implements Initializable, ChangePasswordViewModel.ModelListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChangePasswordController.class);

    /**
     * Kept from initialize so the result callbacks can look up dialog texts.
     */
    private ResourceBundle resourceBundle;
    @FXML
    private Label reasonLabel;
    @FXML
    private PasswordField oldPasswordField;
    @FXML
    private PasswordField newPasswordField1;
    @FXML
    private TextField newPasswordUnmaskedField1;
    @FXML
    private CheckBox unmaskPasswordCheckBox1;
    @FXML
    private ProgressBar passwordStrengthBar;
    @FXML
    private PasswordField newPasswordField2;
    @FXML
    private TextField newPasswordUnmaskedField2;
    @FXML
    private CheckBox unmaskPasswordCheckBox2;
    @FXML
    private Button changePasswordButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button postponeButton;
    @FXML
    private Label policyWarningLabel;
    @FXML
    private Label notEqualLabel;
    @FXML
    private Label scopeHintLabel;

    /**
     * Stays null until setListener is called; without it, cancel, postpone and success lead to no
     * listener call.
     */
    private Listener listener;

    /**
     * Created in initialize; setContext dereferences it, so it must not run earlier.
     */
    private ChangePasswordViewModel viewModel;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LOGGER.debug("Initialized ChangePasswordController");
        this.resourceBundle = resources;

        ServiceLocator serviceLocator = ServiceLocator.instance();
        // Passing this controller as the model listener is how change results reach the
        // onChangePassword callbacks below.
        viewModel = new ChangePasswordViewModel(serviceLocator.getIdentityManager(), serviceLocator.getRuntimeProperties(), this, resourceBundle);

        reasonLabel.textProperty().bind(viewModel.reasonProperty());
        // While the reason text is empty the label is hidden and, being unmanaged, takes no layout
        // space.
        reasonLabel.visibleProperty().bind(viewModel.reasonProperty().isEmpty().not());
        reasonLabel.managedProperty().bind(viewModel.reasonProperty().isEmpty().not());

        /** Old password handling */
        oldPasswordField.textProperty().bindBidirectional(viewModel.oldPasswordProperty());

        /** New password handling */
        newPasswordField1.textProperty().bindBidirectional(viewModel.newPassword1Property());
        // Binding managed together with visible lets the hidden field free its space, so exactly
        // one of the masked and unmasked fields is laid out, depending on the checkbox.
        newPasswordField1.managedProperty().bind(unmaskPasswordCheckBox1.selectedProperty().not());
        newPasswordField1.visibleProperty().bind(unmaskPasswordCheckBox1.selectedProperty().not());
        newPasswordUnmaskedField1.managedProperty().bind(unmaskPasswordCheckBox1.selectedProperty());
        newPasswordUnmaskedField1.visibleProperty().bind(unmaskPasswordCheckBox1.selectedProperty());
        // Through this binding and the one above, the unmasked field, the masked field and the
        // view model property all hold the same text, so typing in either field reaches the view
        // model.
        newPasswordUnmaskedField1.textProperty().bindBidirectional(newPasswordField1.textProperty());
        newPasswordField2.textProperty().bindBidirectional(viewModel.newPassword2Property());
        newPasswordField2.managedProperty().bind(unmaskPasswordCheckBox2.selectedProperty().not());
        newPasswordField2.visibleProperty().bind(unmaskPasswordCheckBox2.selectedProperty().not());
        newPasswordUnmaskedField2.managedProperty().bind(unmaskPasswordCheckBox2.selectedProperty());
        newPasswordUnmaskedField2.visibleProperty().bind(unmaskPasswordCheckBox2.selectedProperty());
        newPasswordUnmaskedField2.textProperty().bindBidirectional(newPasswordField2.textProperty());

        // The policy warning is only hidden, not unmanaged, so it keeps its space, while the
        // not-equal label also collapses.
        policyWarningLabel.visibleProperty().bind(viewModel.showPasswordPolicyWarning());
        policyWarningLabel.textProperty().bind(viewModel.policyViolationMessage());
        notEqualLabel.visibleProperty().bind(viewModel.showPasswordsNotEqualWarning());
        notEqualLabel.managedProperty().bind(viewModel.showPasswordsNotEqualWarning());

        changePasswordButton.setOnAction(v -> viewModel.changePassword());
        changePasswordButton.disableProperty().bind(viewModel.canPasswordChange().not());
        newPasswordField1.disableProperty().bind(viewModel.newPassword1WritableProperty().not());
        newPasswordField2.disableProperty().bind(viewModel.newPassword2WritableProperty().not());
        newPasswordUnmaskedField1.disableProperty().bind(viewModel.newPassword1WritableProperty().not());
        newPasswordUnmaskedField2.disableProperty().bind(viewModel.newPassword2WritableProperty().not());

        cancelButton.visibleProperty().bind(viewModel.canCancelProperty());
        cancelButton.managedProperty().bind(viewModel.canCancelProperty());
        cancelButton.setOnAction(v -> handleCancelButtonAction(v));
        postponeButton.visibleProperty().bind(viewModel.canPostponeProperty());
        postponeButton.managedProperty().bind(viewModel.canPostponeProperty());
        postponeButton.setOnAction(v -> handlePostponeButtonAction(v));

        // The strength bar appears only once the first new-password field has text.
        passwordStrengthBar.visibleProperty().bind(newPasswordField1.textProperty().isNotEmpty());
        passwordStrengthBar.progressProperty().bind(viewModel.passwordStrengthProperty());
        // The class string must be the name of a PasswordStrength constant for valueOf. It selects
        // the bar colour and the tooltip key, for example VERY_WEAK gives
        // "passwordStrength.VERY_WEAK".
        viewModel.passwordStrengthClassProperty().addListener((obs, oldValue, newValue) -> {
            PasswordPolicy.PasswordStrength strength = PasswordPolicy.PasswordStrength.valueOf(newValue);
            passwordStrengthBar.setStyle("-fx-accent: " + strength.colorHex);
            passwordStrengthBar.setTooltip(new Tooltip(resourceBundle.getString("passwordStrength." + strength.name())));
        });
        // Sets the weakest colour up front, because the listener above runs only when the class
        // changes.
        passwordStrengthBar.setStyle("-fx-accent: " + PasswordPolicy.PasswordStrength.VERY_WEAK.colorHex);
    }

    private void handleCancelButtonAction(ActionEvent actionEvent) {
        LOGGER.debug("User clicked cancel button");
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * The view model is asked to postpone only when a listener is set; the outcome returns through
     * onChangePasswordPostponed.
     */
    private void handlePostponeButtonAction(ActionEvent actionEvent) {
        LOGGER.info("User postponed password change");
        if (listener != null) {
            viewModel.postpone();
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setContext(Identity identity, ChangePasswordContext context) {
        viewModel.setContext(identity, context);
    }

    /**
     * The confirmation dialog is shown before the listener is told of the change.
     */
    @Override
    public void onChangePasswordSuccessful() {
        LOGGER.debug("password successfully changed, showing confirmation");
        ErrorMessageHelper.showInfoDialog(
                resourceBundle.getString("changepwd.successTitle"),
                resourceBundle.getString("changepwd.successContent")
        );
        if (listener != null) {
            listener.onSuccessfulPasswordChange();
        }
    }

    @Override
    public void onChangePasswordFailed(IdentityException e) {
        LOGGER.debug("password change failed, showing warning");

        // Chooses the message by cause, wrong passphrase first, then the brute-force lock, else a
        // generic failure. Focus then returns to the old-password field for another try.
        if (e.isCausedByIncorrectPassphrase()) {
            ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.wrong_passphrase"));
        } else if (e.isCausedByBruteForceChecker()) {
            ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.locked_too_many_failed_passphrase_attempts"));
        } else {
            ErrorMessageHelper.showErrorDialog(resourceBundle.getString("changepwd.failed"));
        }
        oldPasswordField.requestFocus();
    }

    /**
     * A postponement reaches the listener as onCancel; the Listener has no separate postpone
     * callback.
     */
    @Override
    public void onChangePasswordPostponed() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Lets the dialog's owner react to a completed password change or to the dialog being left by
     * cancel or postpone.
     */
    public interface Listener {
        void onSuccessfulPasswordChange();

        void onCancel();
    }
}
