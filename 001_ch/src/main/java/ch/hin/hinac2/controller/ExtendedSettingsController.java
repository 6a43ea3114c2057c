/*
 * Runs the extended-settings pane: it wires its controls in initialize, shows the update manager's
 * state through a progress bar, a check button, an error label and a status text, and saves the
 * auto-hide preference. When the update manager is disabled, the controls are frozen once and no
 * listener is registered. Otherwise this controller registers as the manager's state listener, and
 * each change is re-rendered on the JavaFX thread from the manager's current state. A hidden
 * ten-click gesture on the status label opens a dialog that verifies and launches an installer
 * from a typed path, and a link opens a modal about dialog.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.ui.UIUtils;
import ch.hin.hinac2.update.UpdateManager;
import ch.hin.hinac2.utils.DateUtil;
import ch.hin.hinac2.utils.ErrorMessageHelper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedSettingsController extends MainContentController implements UpdateManager.UpdateManagerStateListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExtendedSettingsController.class);

    @FXML
    private Label updateInfoLabel;

    @FXML
    private Label updateErrorLabel;

    @FXML
    private Button checkForUpdatesButton;

    @FXML
    private ProgressBar updateProgressBar;

    @FXML
    private CheckBox autoHideCheckbox;

    @FXML
    private Hyperlink aboutLink;

    private ResourceBundle resourceBundle;
    /**
     * Counts clicks on the status label. It is set to zero in initialize and again each time it
     * reaches ten.
     */
    private int updateInfoLabelClicked;

    public void initialize(URL location, ResourceBundle resources) {

        // Stored because the click handlers and state callbacks run after initialize returns and
        // need the same bundle for their texts.
        resourceBundle = resources;

        aboutLink.setOnAction(actionEvent -> openAbout());
        checkForUpdatesButton.setOnAction(actionEvent -> checkForUpdates());

        UpdateManager updateManager = ServiceLocator.instance().getUpdateManager();
        // The disabled branch never registers a listener, so the controls keep the disabled layout
        // for the life of this pane.
        if (updateManager.isDisabled()) {
            disableUpdateControls();
        } else {
            updateManager.setUpdateManagerStateListener(this);
            // Renders the state as it stands now instead of waiting for the first change callback.
            refreshUpdateControls(updateManager.getState());
        }

        updateInfoLabelClicked = 0;
        updateInfoLabel.setOnMouseClicked(mouseEvent -> {
            // --- TESTING LOGIC ---
            // This click counter triggers a dialog that facilitates testing updates
            // by entering the location of a new installer on disk.
            updateInfoLabelClicked++;
            // Resetting before the dialog opens means each dialog needs ten new clicks, so clicks
            // 10 and 20 each open one.
            if (updateInfoLabelClicked >= 10) {
                updateInfoLabelClicked = 0;
                showUpdateTestDialog();
            }

            // -- END TESTING LOGIC
        });


        // The checkbox starts from the saved configuration value, not from the FXML default.
        autoHideCheckbox.setSelected(ServiceLocator.instance().getConfiguration()
                .getConfig().isAutoHide());

        // Each toggle writes the whole configuration at once; if saving fails the checkbox and the
        // in-memory setting go back to the stored value and the user is told.
        autoHideCheckbox.setOnAction(e -> {
            Configuration cfg = ServiceLocator.instance().getConfiguration();
            try {
                cfg.getConfig().setAutoHide(autoHideCheckbox.isSelected());
                cfg.save();
            } catch (ConfigurationException ex) {
                LOGGER.error("Failed to save configuration", ex);
                // The box is reverted first so that the next line can read the restored value back
                // from it.
                autoHideCheckbox.setSelected(!autoHideCheckbox.isSelected());
                cfg.getConfig().setAutoHide(autoHideCheckbox.isSelected());
                ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.config_update_failed"));
            }
        });
    }

    @Override
    public void onUpdateManagerStateChanged(UpdateManager.UpdateManagerState newState) {
        // The newState argument is ignored, and the manager is queried again when the runnable
        // runs. Nodes must be updated on the JavaFX application thread, so rendering is posted
        // there.
        Platform.runLater(() -> refreshUpdateControls(ServiceLocator.instance().getUpdateManager().getState()));
    }

    private void displayLastUpdateDate() {
        long timestamp = ServiceLocator.instance().getUpdateManager().getLastUpdateCheckDate();
        // Zero or a negative value means no check yet, so 0 fills the lastUpdate pattern with the
        // never text; any positive value is formatted as a date and time.
        if (timestamp <= 0) {
            updateInfoLabel.setText(String.format(resourceBundle
                            .getString("settings.checkForUpdates.lastUpdate"),
                    resourceBundle
                            .getString("settings.checkForUpdates.never")));
        } else {
            updateInfoLabel.setText(String.format(resourceBundle
                            .getString("settings.checkForUpdates.lastUpdate"),
                    DateUtil.formatDateTime(timestamp)));
        }
    }

    private void checkForUpdates() {
        // This text stays until a state refresh replaces it.
        updateInfoLabel.setText(resourceBundle.getString("settings.checkForUpdates.checkNow"));
        ServiceLocator.instance().getUpdateManager().checkForUpdates();
    }

    private void refreshUpdateControls(UpdateManager.UpdateManagerState state) {
        // PENDING_UPDATE is in neither group, so in that state the progress bar and the button are
        // both hidden while the label still shows the last check date.
        boolean activeStates = state == UpdateManager.UpdateManagerState.CHECKING_FOR_UPDATE || state == UpdateManager.UpdateManagerState.DOWNLOADING_UPDATE;
        boolean idleStates = state == UpdateManager.UpdateManagerState.IDLE || state == UpdateManager.UpdateManagerState.ERROR;
        boolean isError = state == UpdateManager.UpdateManagerState.ERROR;

        // Calling setManaged with setVisible takes hidden controls out of the layout so they leave
        // no gap.
        updateProgressBar.setVisible(activeStates);
        updateProgressBar.setManaged(activeStates);

        checkForUpdatesButton.setVisible(idleStates);
        checkForUpdatesButton.setManaged(idleStates);

        updateErrorLabel.setVisible(isError);
        updateErrorLabel.setManaged(isError);

        // Any state not listed here leaves the label text as it was.
        switch (state) {
            case ERROR:
            case IDLE:
            case PENDING_UPDATE:
                displayLastUpdateDate();
                break;
            case DOWNLOADING_UPDATE:
                updateInfoLabel.setText(resourceBundle.getString("settings.checkForUpdates.downloading"));
                break;
            case CHECKING_FOR_UPDATE:
                updateInfoLabel.setText(resourceBundle.getString("settings.checkForUpdates.checking"));
                break;
        }
    }

    /**
     * The button stays visible but disabled, and the label shows the disabled text instead of a
     * date.
     */
    private void disableUpdateControls() {
        updateProgressBar.setVisible(false);
        updateProgressBar.setManaged(false);

        checkForUpdatesButton.setVisible(true);
        checkForUpdatesButton.setVisible(true);
        checkForUpdatesButton.setDisable(true);

        updateInfoLabel.setText(resourceBundle.getString("settings.checkForUpdates.disabled"));

        updateErrorLabel.setVisible(false);
    }

    private void openAbout() {

        final Stage dialog = new Stage(StageStyle.UNDECORATED);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setResizable(false);

        FXMLLoader loader = new FXMLLoader();
        // The leading slash resolves the layout from the classpath root rather than relative to
        // the class's package.
        loader.setLocation(AccessClientApp.class.getResource("/about_dialog.fxml"));
        // Passing the bundle lets the about layout resolve its keyed texts in the same locale as
        // this pane.
        loader.setResources(resourceBundle);

        try {
            Pane pane = loader.load();
            Scene scene = new Scene(pane);
            scene.getStylesheets().add(UIUtils.getStylesResource());
            dialog.setScene(scene);
        } catch (IOException e) {
            // A missing or broken about layout becomes an unchecked exception that propagates out
            // of the link's action handler.
            throw new IllegalStateException(e);
        }

        AboutController controller = loader.getController();
        // An undecorated stage has no title-bar close button, so this listener is how the dialog
        // closes; showAndWait blocks until then.
        controller.setListener(dialog::close);

        dialog.showAndWait();
    }

    private void showUpdateTestDialog() {

        // Pre-fills the input with the Downloads folder under the user's home directory.
        File downloads = new File(System.getProperty("user.home"), "Downloads");

        TextInputDialog dialog = new TextInputDialog(downloads.getAbsolutePath());
        dialog.setTitle("FOR INTERNAL PURPOSES ONLY");
        dialog.setHeaderText("Path to HIN Client installer (e.g. /Users/me/Downloads/Setup_HIN_Client_X.Y.Z.exe)");

        dialog.initModality(Modality.APPLICATION_MODAL);
        ((Button) dialog.getDialogPane().lookupButton( ButtonType.OK ) ).setText("Test update");
        dialog.setResizable(false);
        Optional<String> result = dialog.showAndWait();
        // Cancelling yields an empty Optional, so nothing further happens.
        if(result.isPresent()) {
            try {
                Path path = Paths.get(result.get());
                // Installation runs only after verification passes. A true return from
                // installUpdate exits the application with status 0, while false leaves it running
                // with no message.
                if (ServiceLocator.instance().getUpdateManager().verifyInstaller(path)) {
                    if (ServiceLocator.instance().getUpdateManager().installUpdate(path)) {
                        //noinspection CallToSystemExit
                        System.exit(0);
                    }
                } else {
                    LOGGER.error("Installer failed verification: {}", path);
                    ErrorMessageHelper.showErrorDialog("Installer failed to verify",
                            "Installer at path is not valid. Make sure the file exists and that it is signed.");
                }
            } catch (InvalidPathException x) {
                // Text that cannot form a path is only logged, with no dialog, unlike a failed
                // verification.
                LOGGER.error("Failed to trigger update using path {}", result.get(), x);
            }
        }
    }
}
