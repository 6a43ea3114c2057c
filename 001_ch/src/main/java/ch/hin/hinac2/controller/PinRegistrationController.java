/*
 * Runs the dialog in which a user chooses and confirms a new PIN. Property bindings tie the masked
 * and unmasked fields, the hints, the strength bar and the buttons to a view model that checks
 * policy, confirmation and strength. Register hands the PIN to the listener on a new background
 * thread and posts the result back to the FX thread with Platform.runLater. A server rejection for
 * PIN complexity keeps the dialog open for a new attempt. Any other failure cancels registration
 * and shows an error alert whose message depends on whether this is an SDK migration.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.protocol.CTSdkUrlParameters;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.ui.UIUtils;
import ch.hin.hinac2.utils.PasswordPolicy.PasswordStrength;
import ch.hin.hinac2.viewmodel.PinRegistrationViewModel;

import io.allavio.sdk.asymmetric.api.exception.AsymmetricSDKException;
import io.allavio.sdk.asymmetric.api.exception.InvalidPinComplexityException;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.BooleanBinding;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles user interactions of the pin registration dialog.
 */
public class PinRegistrationController implements Initializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(PinRegistrationController.class);

    /**
     * onRegistration is called on a background thread. Within this class the other two callbacks
     * run on the FX thread.
     */
    public interface PinRegistrationControllerListener {

        /**
         * Triggered when the user submits a PIN in the registration dialog.
         *
         * @param ctSdkUrlParameters The user URL parameters.
         * @param pin                The PIN chosen by the user
         */
        void onRegistration(CTSdkUrlParameters ctSdkUrlParameters, char[] pin) throws AsymmetricSDKException;

        /**
         * Triggered when registration was successful.
         */
        void onSuccessfulRegistration();


        /**
         * Triggered when user cancels the registration dialog.
         */
        void onCancelRegistration();
    }

    @FXML
    private PasswordField pinField;

    /**
     * Each PIN input is a pair of fields: a masked PasswordField and a plain TextField that share
     * their text, with a checkbox choosing which one is shown.
     */
    @FXML
    private TextField unmaskedPinField;

    @FXML
    private CheckBox unmaskPinCheckBox;

    @FXML
    private Label policyHint;

    @FXML
    private Label pinRejectedHint;

    @FXML
    private PasswordField pinConfirmationField;

    @FXML
    private CheckBox unmaskPinConfirmationCheckBox;

    @FXML
    private TextField unmaskedPinConfirmationField;

    @FXML
    private ProgressBar passwordStrengthBar;

    @FXML
    private Label pinConfirmHint;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private Button pinRegisterButton;

    @FXML
    private Button cancelButton;

    private final CTSdkUrlParameters ctSdkUrlParameters;
    private final PinRegistrationControllerListener listener;
    private final PinRegistrationViewModel viewModel = new PinRegistrationViewModel();

    /**
     * Selects the error message used when registration fails for a reason other than PIN
     * complexity.
     */
    private final boolean sdkMigration;
    /**
     * Owner window for the error alert.
     */
    private final Window primaryStage;
    /**
     * Assigned in initialize and then read by the strength tooltip and the error alert, so neither
     * may run before initialize.
     */
    private ResourceBundle resourceBundle;


    public PinRegistrationController(Window window, final CTSdkUrlParameters ctSdkUrlParameters, PinRegistrationControllerListener listener, boolean sdkMigration) {
        this.primaryStage = window;
        this.ctSdkUrlParameters = ctSdkUrlParameters;
        this.listener = listener;
        this.sdkMigration = sdkMigration;
    }

    @Override
    public void initialize(URL location, ResourceBundle resourceBundle) {
        LOGGER.debug("Initialized PinRegistrationController");

        this.resourceBundle = resourceBundle;

        pinRegisterButton.setOnAction(event -> onRegisterButtonClicked());
        cancelButton.setOnAction(event -> onCancelButtonClicked());

        pinField.textProperty().bindBidirectional(viewModel.pinProperty());
        // Unlike the other busy bindings, this one is bidirectional, so the disabled state of the
        // field and busy stay equal in both directions.
        pinField.disableProperty().bindBidirectional(viewModel.busyProperty());
        // Visible and managed are bound together, so the hidden field of a pair also gives up its
        // layout space.
        pinField.managedProperty().bind(unmaskPinCheckBox.selectedProperty().not());
        pinField.visibleProperty().bind(unmaskPinCheckBox.selectedProperty().not());
        unmaskedPinField.managedProperty().bind(unmaskPinCheckBox.selectedProperty());
        unmaskedPinField.visibleProperty().bind(unmaskPinCheckBox.selectedProperty());
        // Binding the plain field to the masked field keeps both in sync with the view model's
        // PIN, whichever one the user types in.
        unmaskedPinField.textProperty().bindBidirectional(pinField.textProperty());

        // The policy hint stays visible and takes up space until the PIN satisfies the policy.
        policyHint.visibleProperty().bind(viewModel.pinPolicySatisfiedProperty().not());
        policyHint.managedProperty().bind(viewModel.pinPolicySatisfiedProperty().not());
        pinRejectedHint.visibleProperty().bind(viewModel.pinRejectedProperty());
        pinRejectedHint.managedProperty().bind(viewModel.pinRejectedProperty());

        // Confirmation can be entered only after the PIN meets the policy, and never while a
        // registration is running.
        pinConfirmationField.disableProperty().bind(viewModel.pinPolicySatisfiedProperty().not().or(viewModel.busyProperty()));
        pinConfirmationField.textProperty().bindBidirectional(viewModel.pinConfirmationProperty());
        pinConfirmationField.managedProperty().bind(unmaskPinConfirmationCheckBox.selectedProperty().not());
        pinConfirmationField.visibleProperty().bind(unmaskPinConfirmationCheckBox.selectedProperty().not());
        unmaskedPinConfirmationField.managedProperty().bind(unmaskPinConfirmationCheckBox.selectedProperty());
        unmaskedPinConfirmationField.visibleProperty().bind(unmaskPinConfirmationCheckBox.selectedProperty());
        unmaskedPinConfirmationField.textProperty().bindBidirectional(pinConfirmationField.textProperty());

        // The confirmation hint is shown while the confirmation does not match yet and the server
        // has not rejected the PIN. The rejection hint takes precedence.
        BooleanBinding showConfirmHint = viewModel.pinConfirmationSatisfiedProperty().not().and(viewModel.pinRejectedProperty().not());
        pinConfirmHint.visibleProperty().bind(showConfirmHint);
        pinConfirmHint.managedProperty().bind(showConfirmHint);

        // The view model alone decides when Register is enabled.
        pinRegisterButton.disableProperty().bind(viewModel.canRegisterProperty().not());
        cancelButton.disableProperty().bind(viewModel.busyProperty());
        progressBar.visibleProperty().bind(viewModel.busyProperty());

        // The strength bar appears once any PIN text exists, and its fill follows the view model's
        // strength value.
        passwordStrengthBar.visibleProperty().bind(viewModel.pinProperty().isNotEmpty());
        passwordStrengthBar.progressProperty().bind(viewModel.pinStrengthProperty());
        viewModel.pinStrengthClassProperty().addListener((observable, oldValue, newValue) -> {
            // The new value must be the name of a PasswordStrength constant. valueOf throws for
            // any other string.
            PasswordStrength passwordStrength = PasswordStrength.valueOf(newValue);
            passwordStrengthBar.setStyle("-fx-accent: " + passwordStrength.colorHex);
            // Tooltip keys take the form passwordStrength.<constant name>, for example
            // passwordStrength.VERY_WEAK.
            passwordStrengthBar.setTooltip(new Tooltip(resourceBundle.getString("passwordStrength." + passwordStrength.name())));
        });

        // The listener above fires only on changes, so the starting colour is set here directly.
        passwordStrengthBar.setStyle("-fx-accent: " + PasswordStrength.VERY_WEAK.colorHex);
        pinField.requestFocus();
    }

    private void onRegisterButtonClicked() {
        doRegister();
    }

    private void onCancelButtonClicked() {
        if (listener != null) {
            listener.onCancelRegistration();
        }
    }

    /**
     * PIN complexity rejections are routed to onPinRejected and keep the dialog open. Any other
     * exception first notifies onCancelRegistration, then logs and shows an alert whose message
     * key depends on sdkMigration.
     */
    public void onRegistrationFailed(Exception exception) {
        if ((exception instanceof InvalidPinComplexityException)) {
            onPinRejected(exception);
        } else {
            listener.onCancelRegistration();
            LOGGER.warn("Failed to register profile", exception);

            String messageKey;
            if (sdkMigration) {
                messageKey = "error.migration_failed_permanent.error_message";
            } else {
                messageKey = "error.registration_failed";
            }

            AlertBuilder.errorAlert(primaryStage, resourceBundle)
                    .exception(exception, messageKey)
                    .show();
        }
    }

    private void onPinRejected(Exception exception) {
        LOGGER.info("Pin rejected by the server, keeping the registration dialog open: {}", exception.getMessage());
        // The rejection flag turns on the rejection hint and, through the binding in initialize,
        // hides the confirmation hint.
        viewModel.pinRejectedProperty().set(true);
        // Clearing the confirmation makes the user confirm whatever PIN they choose next.
        pinConfirmationField.clear();
        viewModel.busyProperty().set(false);

        // Focuses whichever PIN field is visible and selects its text, so the next keystrokes
        // replace the rejected PIN.
        TextField focusTarget = unmaskPinCheckBox.isSelected() ? unmaskedPinField : pinField;
        focusTarget.requestFocus();
        focusTarget.selectAll();
    }

    private void doRegister() {
        // An empty PIN does nothing and busy is left false.
        if (viewModel.pinProperty().getValue().isEmpty()) {
            return;
        }

        viewModel.busyProperty().set(true);

        // A plain new thread is started per attempt, so the blocking listener call stays off the
        // FX thread.
        Thread background = new Thread(() -> {
            try {
                // The PIN is read on this background thread after busy has disabled the field.
                char[] pin = viewModel.pinProperty().getValue().toCharArray();
                listener.onRegistration(ctSdkUrlParameters, pin);

                // Clearing the fields and the success callback run on the FX thread, and only
                // after onRegistration returned without throwing.
                Platform.runLater(() -> {
                    UIUtils.clearPassword(pinField);
                    UIUtils.clearPassword(pinConfirmationField);
                    LOGGER.info("Successfully registered new HIN profile: {}", ctSdkUrlParameters.userId());
                    listener.onSuccessfulRegistration();
                });
            } catch (AsymmetricSDKException | RuntimeException exception) {
                Platform.runLater(() -> {
                    LOGGER.error("Failed to register new HIN identity", exception);
                    onRegistrationFailed(exception);
                });
            } finally {
                // Runnables posted with runLater run in the order they were posted, so busy is
                // cleared only after the success or failure handler above has run.
                Platform.runLater(() -> viewModel.busyProperty().set(false));
            }
        });

        background.start();
    }
}
