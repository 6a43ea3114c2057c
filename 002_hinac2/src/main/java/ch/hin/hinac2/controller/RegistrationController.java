/*
 * Runs the identity registration form. Fields, hints, the progress bar and the buttons are bound
 * to a RegistrationViewModel, and the register button starts registration in that view model. The
 * controller hears the outcome as the view model's listener: a failure shows an error alert, and a
 * success shows a dialog that can open a setup link. An optional RegistrationControllerListener
 * set by the owner is told about cancel, or about success once the dialog is answered. The init
 * password field reformats typed text through a change filter.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.registration.RegistrationException;
import ch.hin.hinac2.utils.DesktopUtils;
import ch.hin.hinac2.viewmodel.RegistrationViewModel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationController extends MainContentController implements RegistrationViewModel.ModelListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistrationController.class);

    @FXML private TextField hinIdentityField;
    @FXML private Label identityExistsHint;
    @FXML private TextField initPasswordField;
    @FXML private PasswordField passphraseField;
    @FXML private Label passphrasePolicyHint;
    @FXML private PasswordField passphraseConfirmField;
    @FXML private Label passphraseConfirmHint;
    @FXML private ProgressBar progressBar;
    @FXML private Button registerButton;
    @FXML private Button cancelButton;

    /**
     * Optional. Every use checks for null, so cancel and success are silently dropped when no
     * listener is set.
     */
    private RegistrationControllerListener listener;
    private RegistrationViewModel viewModel;
    private ResourceBundle resourceBundle;

    public void setListener(RegistrationControllerListener registrationControllerListener) {
        this.listener = registrationControllerListener;
    }

    /**
     * Callbacks to the owner of this form. Success is reported only after the user answers the
     * success dialog.
     */
    public interface RegistrationControllerListener {
        void onSuccessfulRegistration();
        void onCancelRegistration();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        LOGGER.debug("Initialized RegistrationController");

        // Kept because the alerts built in the listener callbacks need localized strings.
        this.resourceBundle = resourceBundle;

        registerButton.setOnAction(this::onRegisterButtonClicked);
        cancelButton.setOnAction(this::onCancelButtonClicked);
        initPasswordField.setTextFormatter(new TextFormatter<>(initPwTextChanger));

        ServiceLocator locator = ServiceLocator.instance();

        viewModel = new RegistrationViewModel(locator.getIdentityManager(), locator.getRegistrationManager(), resourceBundle, locator.getConfiguration());
        viewModel.setListener(this);
        viewModel.setResourceBundle(this.resourceBundle);

        hinIdentityField.textProperty().bindBidirectional(viewModel.hinLoginNameProperty());
        // Input fields and the cancel button are disabled while the view model reports busy, so
        // values cannot change during a registration.
        hinIdentityField.disableProperty().bind(viewModel.busyProperty());

        identityExistsHint.visibleProperty().bind(viewModel.identityAlreadyExistsProperty());
        identityExistsHint.managedProperty().bind(viewModel.identityAlreadyExistsProperty());

        initPasswordField.textProperty().bindBidirectional(viewModel.initPasswordProperty());
        initPasswordField.disableProperty().bind(viewModel.busyProperty());

        passphraseField.textProperty().bindBidirectional(viewModel.passphraseProperty());
        passphraseField.disableProperty().bindBidirectional(viewModel.busyProperty());
        passphrasePolicyHint.visibleProperty().bind(viewModel.passphrasePolicySatisfiedProperty().not());
        passphrasePolicyHint.managedProperty().bind(viewModel.passphrasePolicySatisfiedProperty().not());

        // The confirmation field can be used only after the passphrase satisfies the policy.
        passphraseConfirmField.disableProperty().bind(viewModel.passphrasePolicySatisfiedProperty().not());
        passphraseConfirmField.textProperty().bindBidirectional(viewModel.passphraseConfirmationProperty());
        passphraseConfirmHint.visibleProperty().bind(viewModel.passphraseConfirmationSatisfiedProperty().not());
        passphraseConfirmHint.managedProperty().bind(viewModel.passphraseConfirmationSatisfiedProperty().not());

        registerButton.disableProperty().bind(viewModel.canRegisterProperty().not());
        cancelButton.disableProperty().bind(viewModel.busyProperty());

        progressBar.visibleProperty().bind(viewModel.busyProperty());

        hinIdentityField.requestFocus();
    }

    private void onRegisterButtonClicked(ActionEvent actionEvent) {
        viewModel.register();
    }

    private void onCancelButtonClicked(ActionEvent actionEvent) {
        if (this.listener != null) {
            this.listener.onCancelRegistration();
        }
    }

    @Override
    public void onRegistrationFailed(final RegistrationException exception) {
        LOGGER.warn("Failed to register identity", exception);

        Alert resultAlert = new Alert(Alert.AlertType.ERROR);

        // The message depends on the exception's transient flag, so the user gets a different text
        // when retrying may help.
        if (exception.isTransientError()) {
            resultAlert.setContentText(resourceBundle.getString("error.registration_failed_transient"));
        } else {
            resultAlert.setContentText(resourceBundle.getString("error.registration_failed"));
        }
        resultAlert.showAndWait();
    }

    @Override
    public void onRegistrationSuccessful() {
        // This button type has no ButtonData, unlike the finish button, so the button bar places
        // and treats the two differently.
        ButtonType registerIdentityOnOtherMachine = new ButtonType(resourceBundle.getString("registration.successPrompt.setupIdentityOnOtherMachine"));
        ButtonType finishButton = new ButtonType(resourceBundle.getString("common.finish"), ButtonBar.ButtonData.FINISH);

        Alert resultAlert = new Alert(Alert.AlertType.INFORMATION, resourceBundle.getString("registration.successPrompt.content"), registerIdentityOnOtherMachine, finishButton);
        resultAlert.setTitle(resourceBundle.getString("registration.successPrompt.title"));
        resultAlert.setHeaderText(resourceBundle.getString("registration.successPrompt.header"));

        // let each button size to its own text instead of a shared width
        DialogPane dialogPane = resultAlert.getDialogPane();
        // Each button type is looked up as its rendered node in the dialog pane before uniform
        // sizing is switched off on it.
        resultAlert.getButtonTypes().stream()
                .map(dialogPane::lookupButton)
                .forEach(button -> ButtonBar.setButtonUniformSize(button, false));

        // Both buttons notify the listener, and the setup-other-machine button opens the link
        // first. If showAndWait returns no response, the listener is not called.
        resultAlert.showAndWait().ifPresent(response -> {
            if (response == registerIdentityOnOtherMachine) {
                DesktopUtils.openExternalUrl(resourceBundle.getString("registration.successPrompt.setupIdentityOnOtherMachineLink"));
            }
            if (this.listener != null) {
                this.listener.onSuccessfulRegistration();
            }
        });
    }

    /**
     * Filters additions only, so deletions pass unchanged. A change is rejected when the field
     * would exceed 9 characters, and added text is upper-cased. When the field reaches 4
     * characters a dash is appended and the caret moves one place further. For example, typing
     * "abcd" gives "ABCD-", and four more letters give "ABCD-EFGH", after which a tenth character
     * is rejected. Pasting "abcdefgh" into an empty field gives "ABCD-EFGH".
     */
    private final UnaryOperator<TextFormatter.Change> initPwTextChanger = change -> {
        if (change.isAdded()) {
            if (change.getControlNewText().length() > 9) {
                return null;
            }
            String text = change.getText().toUpperCase();
            if (change.getControlNewText().length() == 4) {
                change.setText(text + "-");
                change.selectRange(change.getCaretPosition() + 1, change.getCaretPosition() + 1);
            } else if (text.length() == 8 && change.getControlText().length() == 0) {
                change.setText(text.substring(0, 4) + "-" + text.substring(4));
                change.selectRange(change.getCaretPosition() + 1, change.getCaretPosition() + 1);
            } else {
                change.setText(text);
            }
        }
        return change;
    };

}
