/*
 * Drives the identity registration form. initialize builds a RegistrationViewModel from services
 * taken from ServiceLocator, registers itself as the model's listener and binds the inputs, hints,
 * buttons and progress bars to the model's properties, so enabling, visibility and validation
 * feedback follow the model rather than event code. A register click calls the model's register,
 * and the outcome comes back through onRegistrationFailed or onRegistrationSuccessful. Success, or
 * a cancel click, is passed on to the RegistrationControllerListener given to setListener, which
 * may be null.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.registration.RegistrationException;
import ch.hin.hinac2.utils.DesktopUtils;
import ch.hin.hinac2.utils.PasswordPolicy;
import ch.hin.hinac2.viewmodel.RegistrationViewModel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationController extends MainContentController implements RegistrationViewModel.ModelListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationController.class);

  @FXML private TextField hinIdentityField;
  @FXML private Label identityExistsHint;

  @FXML private TextField initPasswordField;

  @FXML private PasswordField passwordField;
  @FXML private TextField unmaskedPasswordField;
  @FXML private CheckBox unmaskPasswordCheckBox;
  @FXML private ProgressBar passwordStrengthBar;

  @FXML private Label policyHint;

  @FXML private PasswordField passwordConfirmationField;
  @FXML private CheckBox unmaskPasswordConfirmationCheckBox;
  @FXML private TextField unmaskedPasswordConfirmationField;
  @FXML private Label passwordConfirmHint;

  @FXML private ProgressBar progressBar;

  @FXML private Button registerButton;
  @FXML private Button cancelButton;

  /**
   * May stay null; both places that call it check for null first, so with no listener a cancel
   * click or a finished success dialog does nothing further.
   */
  private RegistrationControllerListener listener;

  private RegistrationViewModel viewModel;

  /**
   * Kept from initialize because the failure and success dialogs and the strength tooltip look up
   * their texts later, outside initialize.
   */
  private ResourceBundle resourceBundle;

  public void setListener(final RegistrationControllerListener listener) {
    this.listener = listener;
  }

  @Override
  public void initialize(final URL url, final ResourceBundle resourceBundle) {
    LOGGER.debug("Initialized RegistrationController");
    this.resourceBundle = resourceBundle;

    registerButton.setOnAction(event -> onRegisterButtonClicked());
    cancelButton.setOnAction(event -> onCancelButtonClicked());

    // Every edit of the init password field goes through initPwTextChanger before it reaches the
    // text, so the value pushed to the model is already upper-cased and dashed.
    initPasswordField.setTextFormatter(new TextFormatter<>(initPwTextChanger));

    final ServiceLocator locator = ServiceLocator.instance();
    // The model exists only after initialize, so every binding below and both listener callbacks
    // rely on initialize having run first.
    viewModel =
        new RegistrationViewModel(
            locator.getIdentityManager(),
            locator.getRegistrationManager(),
            resourceBundle,
            locator.getConfiguration());
    viewModel.setListener(this);
    viewModel.setResourceBundle(this.resourceBundle);

    hinIdentityField.textProperty().bindBidirectional(viewModel.hinLoginNameProperty());
    hinIdentityField.disableProperty().bind(viewModel.busyProperty());

    identityExistsHint.visibleProperty().bind(viewModel.identityAlreadyExistsProperty());
    identityExistsHint.managedProperty().bind(viewModel.identityAlreadyExistsProperty());

    initPasswordField.textProperty().bindBidirectional(viewModel.initPasswordProperty());
    initPasswordField.disableProperty().bind(viewModel.busyProperty());

    passwordField.textProperty().bindBidirectional(viewModel.passwordProperty());
    passwordField.disableProperty().bindBidirectional(viewModel.busyProperty());

    // Exactly one of the masked and unmasked password fields is visible and takes layout space,
    // chosen by the check box.
    passwordField.managedProperty().bind(unmaskPasswordCheckBox.selectedProperty().not());
    passwordField.visibleProperty().bind(unmaskPasswordCheckBox.selectedProperty().not());

    unmaskedPasswordField.managedProperty().bind(unmaskPasswordCheckBox.selectedProperty());
    unmaskedPasswordField.visibleProperty().bind(unmaskPasswordCheckBox.selectedProperty());
    // Chaining the unmasked field to passwordField, which is itself bound to the model, keeps
    // typed text when the check box is toggled, and edits in either field reach the model.
    unmaskedPasswordField.textProperty().bindBidirectional(passwordField.textProperty());

    // password policy hint
    policyHint
        .visibleProperty()
        .bind(passwordField.textProperty().isNotEmpty().and(viewModel.passwordPolicySatisfiedProperty().not()));
    // The hint is shown only while the password is non-empty and fails the policy, so an empty
    // field shows no violation; its text always follows the model's current violation message.
    policyHint.textProperty().bind(viewModel.policyViolationMessage());

    // Confirmation stays locked until the password satisfies the policy, and during a running
    // request.
    passwordConfirmationField
        .disableProperty()
        .bind(viewModel.passwordPolicySatisfiedProperty().not().or(viewModel.busyProperty()));
    passwordConfirmationField.textProperty().bindBidirectional(viewModel.passwordConfirmationProperty());
    passwordConfirmationField
        .managedProperty()
        .bind(unmaskPasswordConfirmationCheckBox.selectedProperty().not());
    passwordConfirmationField
        .visibleProperty()
        .bind(unmaskPasswordConfirmationCheckBox.selectedProperty().not());

    unmaskedPasswordConfirmationField
        .managedProperty()
        .bind(unmaskPasswordConfirmationCheckBox.selectedProperty());
    unmaskedPasswordConfirmationField
        .visibleProperty()
        .bind(unmaskPasswordConfirmationCheckBox.selectedProperty());
    unmaskedPasswordConfirmationField
        .textProperty()
        .bindBidirectional(passwordConfirmationField.textProperty());

    // Unlike the policy hint, this hint does not depend on the field being non-empty; it shows and
    // takes layout space whenever the model reports the confirmation unsatisfied.
    passwordConfirmHint.visibleProperty().bind(viewModel.passwordConfirmationSatisfiedProperty().not());
    passwordConfirmHint.managedProperty().bind(viewModel.passwordConfirmationSatisfiedProperty().not());

    // Whether registration is possible is decided entirely by the model's canRegister property.
    registerButton.disableProperty().bind(viewModel.canRegisterProperty().not());

    cancelButton.disableProperty().bind(viewModel.busyProperty());

    progressBar.visibleProperty().bind(viewModel.busyProperty());

    // Password strength bar
    passwordStrengthBar.visibleProperty().bind(viewModel.passwordProperty().isNotEmpty());
    passwordStrengthBar.progressProperty().bind(viewModel.passwordStrengthProperty());
    // valueOf requires the class string to be the exact name of a PasswordStrength constant,
    // otherwise it throws IllegalArgumentException; the tooltip key is built from that name, e.g.
    // VERY_WEAK gives passwordStrength.VERY_WEAK.
    viewModel
        .passwordStrengthClassProperty()
        .addListener(
            (observable, oldValue, newValue) -> {
              PasswordPolicy.PasswordStrength strength = PasswordPolicy.PasswordStrength.valueOf(newValue);
              passwordStrengthBar.setStyle("-fx-accent: " + strength.colorHex);
              passwordStrengthBar.setTooltip(
                  new Tooltip(resourceBundle.getString("passwordStrength." + strength.name())));
            });
    // The listener above fires only on changes, so the starting colour is set by hand.
    passwordStrengthBar.setStyle("-fx-accent: " + PasswordPolicy.PasswordStrength.VERY_WEAK.colorHex);

    hinIdentityField.requestFocus();
  }

  // Upper-cases the init password and formats it as XXXX-XXXX (at most 9 characters)
  private final UnaryOperator<TextFormatter.Change> initPwTextChanger =
      change -> {
        // Only changes that add text are rewritten; deletions pass unchanged, so a dash removed
        // with backspace is not put back.
        if (change.isAdded()) {
          // Returning null rejects the whole edit, so a paste that would exceed nine characters is
          // dropped, not truncated.
          if (change.getControlNewText().length() > 9) {
            return null;
          }
          String upperCaseText = change.getText().toUpperCase();
          // The length check uses the text as it would be after the edit, so typing "d" after
          // "abc" becomes "ABCD-" and the caret is moved one place further to sit after the dash.
          if (change.getControlNewText().length() == 4) {
            change.setText(upperCaseText + "-");
            change.selectRange(change.getCaretPosition() + 1, change.getCaretPosition() + 1);
          } else if (upperCaseText.length() == 8 && change.getControlText().length() == 0) {
            // Only an eight-character insert into an empty field is split, e.g. pasting "abcd1234"
            // gives "ABCD-1234"; pasting "abcd-1234" is nine characters and is only upper-cased.
            change.setText(upperCaseText.substring(0, 4) + "-" + upperCaseText.substring(4));
            change.selectRange(change.getCaretPosition() + 1, change.getCaretPosition() + 1);
          } else {
            change.setText(upperCaseText);
          }
        }
        return change;
      };

  /**
   * The result is not returned here; it arrives through the ModelListener callbacks below.
   */
  private void onRegisterButtonClicked() {
    viewModel.register();
  }

  private void onCancelButtonClicked() {
    if (listener != null) {
      listener.onCancelRegistration();
    }
  }

  @Override
  public void onRegistrationFailed(final RegistrationException e) {
    LOGGER.warn("Failed to register identity", e);
    Alert alert = new Alert(Alert.AlertType.ERROR);
    if (e.isTransientError()) {
      alert.setContentText(resourceBundle.getString("error.registration_failed_transient"));
    } else {
      alert.setContentText(resourceBundle.getString("error.registration_failed"));
    }

    alert.showAndWait();
  }

  @Override
  public void onRegistrationSuccessful() {
    ButtonType otherMachineButton =
        new ButtonType(resourceBundle.getString("registration.successPrompt.setupIdentityOnOtherMachine"));
    ButtonType finishButton =
        new ButtonType(resourceBundle.getString("common.finish"), ButtonBar.ButtonData.FINISH);

    Alert alert =
        new Alert(
            Alert.AlertType.INFORMATION,
            resourceBundle.getString("registration.successPrompt.content"),
            otherMachineButton,
            finishButton);
    alert.setTitle(resourceBundle.getString("registration.successPrompt.title"));
    alert.setHeaderText(resourceBundle.getString("registration.successPrompt.header"));

    // Prevent buttons from being sized uniformly
    DialogPane dialogPane = alert.getDialogPane();
    // lookupButton returns the node the dialog pane created for each button type, which is what
    // the button bar sizes.
    alert
        .getButtonTypes()
        .stream()
        .map(
            dialogPane::lookupButton)
        .forEach(
            button -> ButtonBar.setButtonUniformSize(button, false));

    alert
        .showAndWait()
        .ifPresent(
            clickedButton -> {
              // Compared by identity with the ButtonType instance created above, not by label.
              if (clickedButton == otherMachineButton) {
                DesktopUtils.openExternalUrl(
                    resourceBundle.getString("registration.successPrompt.setupIdentityOnOtherMachineLink"));
              }

              if (listener != null) {
                listener.onSuccessfulRegistration();
              }
            });
  }

  /**
   * Implemented by the owner of this form; onSuccessfulRegistration runs after the success dialog
   * closes, onCancelRegistration on a cancel click.
   */
  public interface RegistrationControllerListener {

    void onSuccessfulRegistration();

    void onCancelRegistration();
  }
}
