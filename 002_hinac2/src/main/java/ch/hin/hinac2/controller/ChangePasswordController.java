/*
 * Controller for a password-change form that binds its fields, warnings and buttons to a
 * ChangePasswordViewModel, which holds the logic. The controller passes itself to the view model
 * as its ModelListener and turns the reported results into dialogs or calls to its own Listener.
 * The view model is created in initialize, so setContext only works after FXML loading is done.
 * The password fields are bound bidirectionally, so typing updates the model and changes made by
 * the model reach the fields.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.identity.IdentityException;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.viewmodel.ChangePasswordViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePasswordController implements Initializable, ChangePasswordViewModel.ModelListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ChangePasswordController.class);

    private ResourceBundle resourceBundle;

    public interface Listener {
        void onSuccessfulPasswordChange();
        void onCancel();
    }

    @FXML
    private Label reasonLabel;

    @FXML
    private PasswordField oldPasswordField;

    @FXML
    private PasswordField newPasswordField1;

    @FXML
    private PasswordField newPasswordField2;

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
     * May stay null; cancel and postpone then have no effect beyond logging, and success only
     * shows its dialog.
     */
    private Listener listener;


    private ChangePasswordViewModel viewModel;

    @Override
    public void initialize(final URL url, final ResourceBundle rb) {
        LOGGER.debug("Initialized ChangePasswordController");
        this.resourceBundle = rb;
        final ServiceLocator serviceLocator = ServiceLocator.instance();
        // The view model gets the identity manager, the runtime properties, this controller as its
        // callback and the bundle.
        viewModel = new ChangePasswordViewModel(serviceLocator.getIdentityManager(),
            serviceLocator.getRuntimeProperties(), this, rb);

        reasonLabel.textProperty().bind(viewModel.reasonProperty());
        // Visible and managed are both bound, so an empty reason hides the label and frees its
        // layout space.
        reasonLabel.visibleProperty().bind(viewModel.reasonProperty().isEmpty().not());
        reasonLabel.managedProperty().bind(viewModel.reasonProperty().isEmpty().not());

        oldPasswordField.textProperty().bindBidirectional(viewModel.oldPasswordProperty());
        newPasswordField1.textProperty().bindBidirectional(viewModel.newPassword1Property());
        newPasswordField2.textProperty().bindBidirectional(viewModel.newPassword2Property());

        policyWarningLabel.visibleProperty().bind(viewModel.showPasswordPolicyWarning());
        policyWarningLabel.managedProperty().bind(viewModel.showPasswordPolicyWarning());

        notEqualLabel.visibleProperty().bind(viewModel.showPasswordsNotEqualWarning());
        notEqualLabel.managedProperty().bind(viewModel.showPasswordsNotEqualWarning());

        changePasswordButton.setOnAction(event -> viewModel.changePassword());
        // The button stays disabled whenever the view model reports that a change is not possible.
        changePasswordButton.disableProperty().bind(viewModel.canPasswordChange().not());

        // The view model can lock each new-password field separately.
        newPasswordField1.disableProperty().bind(viewModel.newPassword1WritableProperty().not());
        newPasswordField2.disableProperty().bind(viewModel.newPassword2WritableProperty().not());

        cancelButton.visibleProperty().bind(viewModel.canCancelProperty());
        cancelButton.managedProperty().bind(viewModel.canCancelProperty());
        cancelButton.setOnAction(this::handleCancelButtonAction);

        postponeButton.visibleProperty().bind(viewModel.canPostponeProperty());
        postponeButton.managedProperty().bind(viewModel.canPostponeProperty());
        postponeButton.setOnAction(this::handlePostponeButtonAction);
    }

    private void handleCancelButtonAction(final ActionEvent event) {
        LOGGER.debug("User clicked cancel button");
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void handlePostponeButtonAction(final ActionEvent event) {
        LOGGER.info("User postponed password change");
        if (listener != null) {
            // A postponement is forwarded only when a listener is set; onChangePasswordPostponed
            // later reports it to that listener.
            viewModel.postpone();
        }
    }

    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Needs initialize to have run first, because viewModel is null until then.
     */
    public void setContext(final Identity identity, final ChangePasswordContext context) {
        viewModel.setContext(identity, context);
    }

    @Override
    public void onChangePasswordSuccessful() {
        LOGGER.debug("password successfully changed, showing confirmation");
        // The confirmation is shown before the listener is notified, which may close the prompt.
        ErrorMessageHelper.showInfoDialog(resourceBundle.getString("changepwd.successTitle"),
            resourceBundle.getString("changepwd.successContent"));
        if (listener != null) {
            listener.onSuccessfulPasswordChange();
        }
    }

    @Override
    public void onChangePasswordFailed(final IdentityException e) {
        LOGGER.debug("password change failed, showing warning");
        // An incorrect passphrase is checked before a lockout by the brute-force checker; any
        // other cause gets the generic failure message.
        if (e.isCausedByIncorrectPassphrase()) {
            ErrorMessageHelper.showErrorDialog(
                resourceBundle.getString("error.wrong_passphrase"));
        } else if (e.isCausedByBruteForceChecker()) {
            ErrorMessageHelper.showErrorDialog(
                resourceBundle.getString("error.locked_too_many_failed_passphrase_attempts"));
        } else {
            ErrorMessageHelper.showErrorDialog(resourceBundle.getString("changepwd.failed"));
        }
        // Focus goes back to the old password field so the user can retype it right away.
        oldPasswordField.requestFocus();
    }

    @Override
    public void onChangePasswordPostponed() {
        // A postponement reaches the listener as onCancel, so the listener cannot tell it apart
        // from a cancel.
        if (listener != null) {
            listener.onCancel();
        }
    }
}
