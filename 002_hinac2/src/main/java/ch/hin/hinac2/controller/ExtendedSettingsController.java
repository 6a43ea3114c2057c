/*
 * Drives the settings view's update section by mirroring the update manager's state in its labels,
 * progress bar and check button. `initialize` registers this controller as the manager's state
 * listener and paints the current state at once. Later state changes arrive through
 * `onUpdateManagerStateChanged`, which re-applies the manager's current state on the JavaFX
 * thread. The check button asks the manager to check for updates, and the link opens a modal about
 * dialog. Ten clicks on the info label open a dialog that takes an installer path, verifies and
 * installs that installer, and then ends the process.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.ServiceLocator;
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

public class ExtendedSettingsController extends MainContentController implements UpdateManager.UpdateManagerStateListener
{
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
	private Hyperlink aboutLink;

	private ResourceBundle resourceBundle;

	/**
	 * Counts clicks on the info label since the last time the installer dialog opened. It is reset
	 * to 0 each time it reaches 10.
	 */
	private int updateInfoLabelClicked;

	@Override
	public void initialize(URL location, ResourceBundle resourceBundle)
	{
		// Kept in a field because the label helpers and the dialogs read localized text long after
		// `initialize` returns.
		this.resourceBundle = resourceBundle;

		aboutLink.setOnAction(e -> openAbout());
		checkForUpdatesButton.setOnAction(e -> checkForUpdates());

		UpdateManager updateManager = ServiceLocator.instance().getUpdateManager();
		updateManager.setUpdateManagerStateListener(this);
		// The controls are painted once from the current state, so they are correct before any
		// change event has fired.
		refreshUpdateControls(updateManager.getState());

		updateInfoLabelClicked = 0;
		updateInfoLabel.setOnMouseClicked(e ->
		{
			updateInfoLabelClicked++;
			// Example: the tenth click makes the count 10, which resets it to 0 and opens the
			// dialog. The next ten clicks open it again.
			if (updateInfoLabelClicked >= 10)
			{
				updateInfoLabelClicked = 0;
				showUpdateTestDialog();
			}
		});
	}

	@Override
	public void onUpdateManagerStateChanged(UpdateManager.UpdateManagerState state)
	{
		// The passed state is not used. The runnable reads the manager's state when it runs on the
		// FX thread, so the controls show the state at that moment.
		Platform.runLater(() ->
		{
			UpdateManager updateManager = ServiceLocator.instance().getUpdateManager();
			refreshUpdateControls(updateManager.getState());
		});
	}

	private void displayLastUpdateDate()
	{
		UpdateManager updateManager = ServiceLocator.instance().getUpdateManager();
		long lastUpdateCheckDate = updateManager.getLastUpdateCheckDate();
		// A timestamp of zero or below counts as "no check yet". Both branches fill the same
		// localized pattern, with either the "never" text or the formatted date.
		if (lastUpdateCheckDate <= 0)
		{
			this.updateInfoLabel.setText(
					String.format(
							resourceBundle.getString("settings.checkForUpdates.lastUpdate"),
							resourceBundle.getString("settings.checkForUpdates.never")
					)
			);
		}
		else
		{
			String formattedDateTime = DateUtil.formatDateTime(lastUpdateCheckDate);
			this.updateInfoLabel.setText(
				  	String.format(
									resourceBundle.getString("settings.checkForUpdates.lastUpdate"),
									formattedDateTime
					)
			);
		}
	}

	private void checkForUpdates()
	{
		// This text shows only until the manager reports `CHECKING_FOR_UPDATE`, when
		// `refreshUpdateControls` replaces it.
		this.updateInfoLabel.setText(resourceBundle.getString("settings.checkForUpdates.checkNow"));
		ServiceLocator.instance().getUpdateManager().checkForUpdates();
	}

	private void refreshUpdateControls(UpdateManager.UpdateManagerState state)
	{
		// `PENDING_UPDATE` is in neither set, so in that state the progress bar and the button are
		// both hidden and the label shows the last check date. Each control's managed flag follows
		// its visible flag, so hidden controls take no layout space.
		boolean active = state == UpdateManager.UpdateManagerState.CHECKING_FOR_UPDATE
				|| state == UpdateManager.UpdateManagerState.DOWNLOADING_UPDATE;
		boolean inactive = state == UpdateManager.UpdateManagerState.IDLE
				|| state == UpdateManager.UpdateManagerState.ERROR;
		updateProgressBar.setVisible(active);
		updateProgressBar.setManaged(active);

		checkForUpdatesButton.setVisible(inactive);
		checkForUpdatesButton.setManaged(inactive);

		updateErrorLabel.setVisible(state == UpdateManager.UpdateManagerState.ERROR);
		updateErrorLabel.setManaged(state == UpdateManager.UpdateManagerState.ERROR);

		switch (state)
		{
			case CHECKING_FOR_UPDATE:
				updateInfoLabel.setText(resourceBundle.getString("settings.checkForUpdates.checking"));
				break;
			case ERROR:
			case IDLE:
			case PENDING_UPDATE:
				this.displayLastUpdateDate();
				break;
			case DOWNLOADING_UPDATE:
				updateInfoLabel.setText(resourceBundle.getString("settings.checkForUpdates.downloading"));
				break;
		}
	}

	/**
	 * Opens the about dialog
	 */
	private void openAbout()
	{
		// Builds an undecorated, application-modal stage that blocks input to the other windows
		// until it closes.
		Stage promptStage = new Stage(StageStyle.UNDECORATED);
		promptStage.initModality(Modality.APPLICATION_MODAL);
		promptStage.setResizable(false);
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(AccessClientApp.class.getResource("/about_dialog.fxml"));
		loader.setResources(resourceBundle);

		try
		{
			Pane root = loader.load();
			Scene scene = new Scene(root);
			scene.getStylesheets().add(AccessClientApp.class.getResource("/styles.css").toString());
			promptStage.setScene(scene);
		}
		catch (IOException ex)
		{
			// A load failure here means the bundled FXML or CSS is unusable, so it is rethrown
			// unchecked rather than handled.
			throw new IllegalStateException(ex);
		}

		AboutController controller = loader.getController();
		// The controller exists only after `load()`, so the close listener can be attached only
		// now.
		controller.setListener(promptStage::close);

		// Blocks until the about controller's listener closes the stage.
		promptStage.showAndWait();
	}

	private void showUpdateTestDialog()
	{
		File downloadFolder = new File(System.getProperty("user.home"), "Downloads");
		// The input is prefilled with the absolute path of the Downloads folder in the user's home
		// directory.
		TextInputDialog dialog = new TextInputDialog(downloadFolder.getAbsolutePath());
		dialog.setTitle("FOR INTERNAL PURPOSES ONLY");
		dialog.setHeaderText("Path to HIN Client installer (e.g. /Users/me/Downloads/Setup_HIN_Client_X.Y.Z.exe)");
		dialog.initModality(Modality.APPLICATION_MODAL);

		Button buttonOk = (Button)dialog.getDialogPane().lookupButton(ButtonType.OK);
		buttonOk.setText("Test update");

		dialog.setResizable(false);

		Optional<String> result = dialog.showAndWait();
		if (result.isPresent())
		{
			try
			{
				// `Paths.get` throws `InvalidPathException` for text that is not a valid path.
				// That exception is caught below and logged, and no dialog is shown.
				Path path = Paths.get(result.get());
				if (!ServiceLocator.instance().getUpdateManager().verifyInstaller(path))
				{
					LOGGER.error("Installer failed verification: " + path);
					ErrorMessageHelper.showErrorDialog(
							"Installer failed to verify",
							"Installer at path is not valid. Make sure the file exists and that it is signed."
					);
					return;
				}
				// When the manager reports that it could not start the install, the method returns
				// without a message and the app keeps running.
				if (!ServiceLocator.instance().getUpdateManager().installUpdate(path))
				{
					return;
				}
				// Once the installer has been handed off, the JVM exits with status 0.
				System.exit(0);
			}
			catch (InvalidPathException e)
			{
				LOGGER.error("Failed to trigger update using path " + result.get(), e);
			}
		}
	}
}
