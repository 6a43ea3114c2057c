/*
 * Runs the remove-identity dialog. initialize creates a RemoveIdentityViewModel from the identity
 * manager and cred mapper service, passing this as its listener, and binds the password field,
 * buttons and progress bar to the model's busy and can-remove state. setIdentityToRemove has to be
 * called before the remove button or the forgot-passphrase link is used, since both hand that
 * identity to the model. Imported identities, and any removal confirmed through the
 * forgot-passphrase prompt, go to removeIdentityLocally; others go to removeIdentity. The model
 * answers through onRemoveIdentityFailed or onRemoveIdentitySuccessful, and the outcome or a
 * cancel goes to the optional Listener.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.viewmodel.RemoveIdentityViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoveIdentityController implements Initializable, RemoveIdentityViewModel.ModelListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(RemoveIdentityController.class);

  private ResourceBundle resourceBundle;

  @FXML private PasswordField passwordField;

  @FXML private Hyperlink forgotPassphraseLink;

  @FXML private ProgressBar progressBar;

  @FXML private Button removeIdentityButton;

  @FXML private Button cancelButton;

  /**
   * Must be set before any action handler runs; the remove handler calls isImported on it, which
   * throws NullPointerException while it is null.
   */
  private Identity identityToRemove;

  private RemoveIdentityViewModel viewModel;

  private Listener listener;

  @Override
  public void initialize(final URL location, final ResourceBundle resources) {
    LOGGER.debug("Initialized RemoveIdentityController");
    this.resourceBundle = resources;

    ServiceLocator locator = ServiceLocator.instance();

    viewModel =
        new RemoveIdentityViewModel(
            locator.getIdentityManager(), locator.getCredMapperService(), this);

    // While busy the password cannot be edited and cancel is locked, so no second request can
    // start.
    passwordField.disableProperty().bind(viewModel.busyProperty());
    passwordField.textProperty().bindBidirectional(viewModel.passwordProperty());

    cancelButton.disableProperty().bind(viewModel.busyProperty());

    progressBar.visibleProperty().bind(viewModel.busyProperty());

    removeIdentityButton.disableProperty().bind(viewModel.canRemoveIdentityProperty().not());
    removeIdentityButton.setOnAction(this::handleRemoveIdentityButtonAction);

    cancelButton.setOnAction(this::handleCancelButtonAction);
  }

  private void handleRemoveIdentityButtonAction(ActionEvent event) {
    LOGGER.debug("User clicked remove identity button");
    // Imported identities skip the removeIdentity path and are only removed locally.
    if (identityToRemove.isImported()) {
      viewModel.removeIdentityLocally(this.identityToRemove);
    } else {
      viewModel.removeIdentity(this.identityToRemove);
    }
  }

  private void handleCancelButtonAction(ActionEvent event) {
    LOGGER.debug("User clicked cancel button");
    if (listener != null) {
      listener.onCancel();
    }
  }

  public void setIdentityToRemove(Identity identityToRemove) {
    this.identityToRemove = identityToRemove;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onRemoveIdentityFailed(Throwable cause) {
    LOGGER.warn("Failed to remove identity", cause);
    ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.identity_removal_failed"));
    passwordField.requestFocus();
  }

  @Override
  public void onRemoveIdentitySuccessful() {
    LOGGER.debug("Identity successfully removed, showing confirmation");
    createAlert(
            Alert.AlertType.INFORMATION,
            resourceBundle.getString("removeIdentity.successTitle"),
            resourceBundle.getString("removeIdentity.successContent"))
        .showAndWait();
    if (listener != null) {
      listener.onSuccessfulRemoval();
    }
  }

  /**
   * Utility-styled alert with no graphic and no header text, used for the success message.
   */
  private Alert createAlert(Alert.AlertType alertType, String title, String content) {
    Alert alert = new Alert(alertType);
    alert.initStyle(StageStyle.UTILITY);
    alert.setGraphic(null);
    alert.setTitle(title);
    alert.setContentText(content);

    return alert;
  }

  @FXML
  private void handleForgotPassphraseLinkAction(ActionEvent event) {
    forgotPassphraseLink.setVisited(false);
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
    alert.initStyle(StageStyle.UTILITY);
    alert.setTitle(resourceBundle.getString("removeIdentity.removeWithoutRevokePrompt.title"));
    alert.setHeaderText(resourceBundle.getString("removeIdentity.removeWithoutRevokePrompt.header"));
    alert.setContentText(resourceBundle.getString("removeIdentity.removeWithoutRevokePrompt.content"));
    alert
        .showAndWait()
        .ifPresentOrElse(
            buttonType -> {
              // Only OK removes locally; the Cancel button does nothing and is not logged, while
              // an empty result logs the cancellation.
              if (buttonType == ButtonType.OK) {
                LOGGER.info("User chose to remove identity without passphrase");
                viewModel.removeIdentityLocally(identityToRemove);
              }
            },
            () -> LOGGER.info("User cancelled identity removal without passphrase"));
  }

  /**
   * Implemented by whoever opens this dialog; onSuccessfulRemoval follows the closed success
   * message, onCancel a cancel click.
   */
  public interface Listener {

    void onSuccessfulRemoval();

    void onCancel();
  }
}
