/*
 * Runs the main window. It has a side navigation whose links each load one FXML page into the
 * content pane, links that open external web pages, an auto-hide timer for the stage and a hidden
 * environment switch. switchToContent loads the page for a Content value, gives the page's
 * controller this as parent, and restyles the navigation so only the active link is marked. The
 * controller also listens to the IdentityManager and shows the identity-management link only while
 * HIN ids are available. setStage must be called before the timer, hide or the registration
 * callbacks are used, since they all read the stage.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.utils.DesktopUtils;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.RestartHelper;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController implements Initializable, RegistrationController.RegistrationControllerListener, IdentityManager.IdentityListener {

	/**
	 * The pages of the content pane. Each value has its own FXML file in switchToContent and is
	 * stored as user data on its navigation link.
	 */
	public enum Content {
		IDENTITY_MANAGEMENT,
		IDENTITY_REGISTRATION,
		STATUS_CHECKS,
		NETWORK_SETTINGS,
		GENERAL_SETTINGS,
		CARD_SETTINGS,
		EXTENDED_SETTINGS,
	}

	private static final Logger LOGGER= LoggerFactory.getLogger(MainController.class);

	/**
	 * 10 * 1000 = 10,000 ms, the wait before startAutoHideTimer hides the stage.
	 */
	private static final long AUTO_HIDE_DELAY_MILLIS = 10L * 1000L;
	/**
	 * Two logo clicks count as successive only when the second comes less than 1,000 ms after the
	 * first.
	 */
	private static final long MAX_DELAY_BETWEEN_LOGO_CLICK_MILLIS = 1 * 1000L;
	private static final int NUMBER_OF_CLICKS_FOR_ENVIRONMENT_CHANGE = 5;

	private ResourceBundle resources;

	@FXML
	private ImageView hinLogo;
	@FXML
	private Hyperlink identityManagementLink;
	@FXML
	private Hyperlink registrationLink;
	@FXML
	private Hyperlink statusChecksLink;
	@FXML
	private Hyperlink generalSettingsLink;
	@FXML
	private Hyperlink networkSettingsLink;
	@FXML
	private Hyperlink cardSettingsLink;
	@FXML
	private Hyperlink extendedSettingsLink;
	@FXML
	private Hyperlink hinHomeLink;
	@FXML
	private Hyperlink hinSupportLink;
	@FXML
	private Hyperlink hinWebmailLink;
	@FXML
	private Hyperlink hinSignLink;
	@FXML
	private Hyperlink hinServiceCenterLink;
	@FXML
	private Hyperlink hinRemoteSuportLink;
	@FXML
	private Hyperlink hinDirectoryLink;
	@FXML
	private VBox contentPane;

	/**
	 * Set by setStage and null until then.
	 */
	private Stage stage;
	/**
	 * The pending auto-hide timer, or null once it has been stopped.
	 */
	private Timer autoHideTimer;

	/**
	 * The page currently shown, null before the first switch. It is set only after a page has
	 * loaded.
	 */
	private Content activeContent;

  	/**
  	 * The length of the current run of quick logo clicks; together with lastLogoClickTime, in
  	 * epoch milliseconds, it drives handleLogoClick.
  	 */
  	private int numSuccessiveLogoClicks;
	private long lastLogoClickTime;

	@Override
	public void initialize(URL url, ResourceBundle resources) {

		IdentityManager identityManager= ServiceLocator.instance().getIdentityManager();

		identityManagementLink.setOnAction(e -> switchToContent(Content.IDENTITY_MANAGEMENT));
		// The user data ties each link to its page so switchToContent can mark the active link.
		identityManagementLink.setUserData(Content.IDENTITY_MANAGEMENT);
		identityManagementLink.setVisible(identityManager.getAvailableHinIds().isEmpty());
		registrationLink.setOnAction(e -> switchToContent(Content.IDENTITY_REGISTRATION));
		registrationLink.setUserData(Content.IDENTITY_REGISTRATION);
		statusChecksLink.setOnAction(e -> switchToContent(Content.STATUS_CHECKS));
		statusChecksLink.setUserData(Content.STATUS_CHECKS);
		generalSettingsLink.setOnAction(e -> switchToContent(Content.GENERAL_SETTINGS));
		generalSettingsLink.setUserData(Content.GENERAL_SETTINGS);
		networkSettingsLink.setOnAction(e -> switchToContent(Content.NETWORK_SETTINGS));
		networkSettingsLink.setUserData(Content.NETWORK_SETTINGS);
		cardSettingsLink.setOnAction(e -> switchToContent(Content.CARD_SETTINGS));
		cardSettingsLink.setUserData(Content.CARD_SETTINGS);
		extendedSettingsLink.setOnAction(e -> switchToContent(Content.EXTENDED_SETTINGS));
		extendedSettingsLink .setUserData(Content.EXTENDED_SETTINGS);
		hinHomeLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.hinHomeLink")));
		hinSupportLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.supportLink")));
		hinWebmailLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.webmailLink")));
		hinSignLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.signLink")));
		hinServiceCenterLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.serviceCenterLink")));
		hinRemoteSuportLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.remoteSupportLink")));
		hinDirectoryLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.userDirectoryLink")));

		// Picking on bounds makes clicks on transparent parts of the logo count too.
		hinLogo.setPickOnBounds(true);
		hinLogo.setOnMouseClicked(event -> handleLogoClick());
		// offer an environment switch after 5 successive logo clicks
		numSuccessiveLogoClicks = 0;
		lastLogoClickTime = 0;

		// Stored for page loading, the environment dialog and the Content-switching methods; the
		// link handlers above capture the parameter directly.
		this.resources= resources;

		// The close-request handler set in setStage undoes this registration.
		identityManager.addIdentityListener(this);

		// Sets the final visibility of the identity-management link, which is shown only when at
		// least one HIN id is available.
		toggleIdentityManagementVisibility();

		LOGGER.debug("Initialized MainController");
	}

	/**
	 * Asking for the page already shown does nothing, so the page is not reloaded and keeps its
	 * state.
	 */
	public void switchToContent(Content content) {

		if (content == activeContent)
			return;

		String name;
		switch (content) {
			case IDENTITY_MANAGEMENT:
				name= "/identity_management.fxml";
				break;
			case IDENTITY_REGISTRATION:
				name = "/identity_registration.fxml";
				break;
			case STATUS_CHECKS:
				name= "/status_checks.fxml";
				break;
			case GENERAL_SETTINGS:
				name= "/general_settings.fxml";
				break;
			case NETWORK_SETTINGS:
				name= "/network_settings.fxml";
				break;
			case CARD_SETTINGS:
				name= "/card_settings.fxml";
				break;
			case EXTENDED_SETTINGS:
				name= "/extended_settings.fxml";
				break;
			default:
				throw new IllegalStateException("Unhandled content :" + content);
		}

		// The page is loaded with the same resource bundle as the main window.
		FXMLLoader loader= new FXMLLoader();
		loader.setLocation(MainController.class.getResource(name));
		loader.setResources(resources);

		// The pane is cleared only after a successful load, so a failed load leaves the old page
		// and activeContent in place and surfaces as an IllegalStateException.
		try {
			Pane p= loader.load();
			contentPane.getChildren().clear();
			contentPane.getChildren().add(p);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}

		// Every page controller must extend MainContentController; otherwise this assignment fails
		// with a ClassCastException.
		MainContentController controller = loader.getController();
		controller.setParentController(this);

		// Only the registration page needs extra wiring. This controller becomes its listener so
		// it can switch pages or hide the window when registration ends.
		switch (content) {
			case IDENTITY_REGISTRATION:
				((RegistrationController)controller).setListener(this);
				break;
		}

		activeContent= content;

		Hyperlink[] links= {
				identityManagementLink, registrationLink, statusChecksLink, generalSettingsLink, networkSettingsLink, cardSettingsLink,
				extendedSettingsLink
		};

		// Each link's style is reset and then set to navLinkActive if its user data equals the new
		// page, or navLink otherwise. For example, after switching to STATUS_CHECKS only
		// statusChecksLink is active.
		Arrays.asList(links).forEach(link -> {
			link.getStyleClass().clear();
			link.getStyleClass().add(activeContent == link.getUserData() ? "navLinkActive" : "navLink");
		});
	}

	public void setStage(Stage stage) {
		this.stage= stage;

		// make sure the registered listener is removed when the window is closed
		stage.setOnCloseRequest(event -> ServiceLocator.instance().getIdentityManager().removeIdentityListener(this));
	}

	/**
	 * Uses a daemon Timer, so it never holds the JVM open. After 10 seconds the hide is passed to
	 * the JavaFX thread, where it acts only if the stage is still showing.
	 */
	public void startAutoHideTimer() {

		autoHideTimer= new Timer("auto-hide-timer", true);
		autoHideTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Platform.runLater(() -> {
					if (stage.isShowing()) {
						LOGGER.info("Automatically hiding main screen after inactivity");
						stage.hide();
					}
				});
			}

		}, AUTO_HIDE_DELAY_MILLIS);
	}

	/**
	 * Does nothing when no timer is pending; cancelling drops the scheduled hide.
	 */
	public void stopAutoHideTimer() {

		if (autoHideTimer != null) {
			LOGGER.info("Activity detected, stopping auto hide timer");
			autoHideTimer.cancel();
			autoHideTimer= null;
		}
	}

	public void hide() {
		if (stage.isShowing()) {
			stage.hide();
		}
	}

	// ****************************************************************************************
	//
	// RegistrationControllerListener interface
	//
	// ****************************************************************************************

	@Override
	public void onSuccessfulRegistration() {
		// After a successful registration the identity-management page is shown.
		switchToContent(Content.IDENTITY_MANAGEMENT);
	}

	@Override
	public void onCancelRegistration() {
		// Cancelling registration hides the window rather than switching pages.
		if (stage.isShowing()) {
			stage.hide();
		}
	}

	// ****************************************************************************************
	//
	// IdentityListener interface
	//
	// ****************************************************************************************

	@Override
	public void onIdentityRemoved() {
		// Adding or removing an identity re-evaluates the identity-management link.
		toggleIdentityManagementVisibility();
	}

	@Override
	public void onIdentityAdded() {
		toggleIdentityManagementVisibility();
	}

	@Override
	public void onIdentityUpdated(Identity identity) {
	}

	// ****************************************************************************************
	//
	// internal utility methods
	//
	// ****************************************************************************************

	// Toggle the visibility of the links for the identity management
	private void toggleIdentityManagementVisibility() {
		IdentityManager identityManager= ServiceLocator.instance().getIdentityManager();
		identityManagementLink.setVisible(!identityManager.getAvailableHinIds().isEmpty());
	}

	private void handleLogoClick() {
		// A click 1,000 ms or more after the last one starts a new run at 1. Clicks that then
		// follow 400, 500, 800 and 600 ms apart raise the count to 5 and open the dialog.
		long now = System.currentTimeMillis();

		if (lastLogoClickTime + MAX_DELAY_BETWEEN_LOGO_CLICK_MILLIS > now) {
			numSuccessiveLogoClicks++;

			if (numSuccessiveLogoClicks >= NUMBER_OF_CLICKS_FOR_ENVIRONMENT_CHANGE) {
				LOGGER.warn("User requested environment switch (INTERNAL)");
				// The run restarts at 1 rather than 0, so four further quick clicks reopen the
				// dialog. lastLogoClickTime is then set to the time taken before the dialog
				// opened.
				numSuccessiveLogoClicks = 1;
				showEnvironmentSwitchDialog();
			}
		} else {
			numSuccessiveLogoClicks = 1;
		}

		lastLogoClickTime = now;
	}

	private void showEnvironmentSwitchDialog() {
		// The dialog lists every HINEnv name and preselects the configured one.
		String currentEnv= ServiceLocator.instance().getConfiguration().getConfig().getHINEnv().name();
		List<String> envs= Arrays.stream(HINEnv.values()).map(HINEnv::name).collect(Collectors.toList());

		ChoiceDialog<String> dialog= new ChoiceDialog<>(currentEnv, envs);
		dialog.setTitle(resources.getString("switchEnvironment.title"));
		dialog.setHeaderText(resources.getString("switchEnvironment.header"));
		dialog.setContentText(resources.getString("switchEnvironment.content"));

		Optional<String> result= dialog.showAndWait();

		if (result.isPresent()) {
			String selectedEnv= result.get();

			// Picking the current environment or closing the dialog leaves everything unchanged.
			if (!selectedEnv.equals(currentEnv)) {
				LOGGER.info("Switching environment to: {}", selectedEnv);

				try {
					Configuration config= ServiceLocator.instance().getConfiguration();
					// The new environment is saved first; then restartOnShutdown is called before
					// Platform.exit ends the JavaFX application.
					config.getConfig().setEnvironment(selectedEnv);
					config.save();
					RestartHelper.restartOnShutdown();
					Platform.exit();
				} catch (ConfigurationException ex) {
					// A configuration error is shown to the user and the application keeps
					// running.
					ErrorMessageHelper.showErrorDialog(ex.getMessage());
				}
			}
		}
	}
}
