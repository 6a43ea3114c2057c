/*
 * Hosts the main window's navigation: each side link loads one FXML page into the content box, and
 * each external link opens a URL taken from the resource bundle. The controller listens to the
 * identity manager and to the registration page, and can hide its stage either directly or through
 * a one-shot timer. Five quick clicks on the logo open a dialog that saves a new environment to
 * the configuration and exits the application. setStage must be called before any path that
 * touches the stage: hide, the timer task and onCancelRegistration.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.backend.CTSdkService;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.ui.SdkMigrationHelper;
import ch.hin.hinac2.ui.UIUtils;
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

public class MainController implements Initializable, RegistrationController.RegistrationControllerListener,
        IdentityManager.IdentityListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(MainController.class);

    /**
     * The timer task hides the stage this many milliseconds (10 s) after startAutoHideTimer unless
     * stopAutoHideTimer cancels it first.
     */
    private static final long AUTO_HIDE_DELAY_MILLIS = 10_000;
    /**
     * A logo click counts toward the streak only if it comes less than this many milliseconds
     * after the previous click.
     */
    private static final long MAX_DELAY_BETWEEN_LOGO_CLICK_MILLIS = 1000;
    /**
     * Clicks in one streak needed to open the environment dialog.
     */
    private static final int NUMBER_OF_CLICKS_FOR_ENVIRONMENT_CHANGE = 5;

    private final UIUtils.WeakListenerHolder weakHolder = new UIUtils.WeakListenerHolder();

    private ResourceBundle resources;
    @FXML private ImageView hinLogo;
    @FXML private Hyperlink identityManagementLink;
    @FXML private Hyperlink registrationLink;
    @FXML private Hyperlink statusChecksLink;
    @FXML private Hyperlink generalSettingsLink;
    @FXML private Hyperlink networkSettingsLink;
    @FXML private Hyperlink extendedSettingsLink;
    @FXML private Hyperlink hinHomeLink;
    @FXML private Hyperlink hinDeviceManagerLink;
    @FXML private Hyperlink hinSupportLink;
    @FXML private Hyperlink hinWebmailLink;
    @FXML private Hyperlink hinSignLink;
    @FXML private Hyperlink hinSwissHealthAssistLink;
    @FXML private Hyperlink hinServiceCenterLink;
    @FXML private Hyperlink hinRemoteSuportLink;
    @FXML private Hyperlink hinDirectoryLink;
    @FXML private VBox contentPane;

    private Stage stage;
    /**
     * Null when no hide is pending; stopAutoHideTimer cancels it and sets it back to null.
     */
    private Timer autoHideTimer;
    /**
     * Null until the first page loads, and set only after a load succeeds.
     */
    private Content activeContent;
    /**
     * Length of the current run of quick logo clicks, checked and reset in handleLogoClick.
     */
    private int numSuccessiveLogoClicks;
    /**
     * Epoch milliseconds of the last logo click; 0 at start, so the first click always starts a
     * new streak.
     */
    private long lastLogoClickTime;

    /**
     * Runs once after the FXML fields are injected. Navigation links carry their Content as user
     * data so switchToContent can mark the active one. The URL handlers read the resources
     * parameter, while the field copy is kept for switchToContent and the environment dialog.
     */
    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        final IdentityManager identityManager = ServiceLocator.instance().getIdentityManager();
        final CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();

        identityManagementLink.setOnAction(event -> switchToContent(Content.IDENTITY_MANAGEMENT));
        identityManagementLink.setUserData(Content.IDENTITY_MANAGEMENT);
        // Starts visible only if the identity manager has HIN ids and the SDK has profiles;
        // toggleIdentityManagementVisibility below then sets it visible.
        identityManagementLink.setVisible(!identityManager.getAvailableHinIds().isEmpty() && !allaVioSdk.getProfiles().isEmpty());
        registrationLink.setOnAction(event -> switchToContent(Content.IDENTITY_REGISTRATION));
        registrationLink.setUserData(Content.IDENTITY_REGISTRATION);
        statusChecksLink.setOnAction(event -> switchToContent(Content.STATUS_CHECKS));
        statusChecksLink.setUserData(Content.STATUS_CHECKS);
        generalSettingsLink.setOnAction(event -> switchToContent(Content.GENERAL_SETTINGS));
        generalSettingsLink.setUserData(Content.GENERAL_SETTINGS);
        networkSettingsLink.setOnAction(event -> switchToContent(Content.NETWORK_SETTINGS));
        networkSettingsLink.setUserData(Content.NETWORK_SETTINGS);
        extendedSettingsLink.setOnAction(event -> switchToContent(Content.EXTENDED_SETTINGS));
        extendedSettingsLink.setUserData(Content.EXTENDED_SETTINGS);

        hinHomeLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.hinHomeLink")));
        hinDeviceManagerLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.hinDeviceManagerLink")));
        hinSupportLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.supportLink")));
        hinWebmailLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.webmailLink")));
        hinSignLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.signLink")));
        hinSwissHealthAssistLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.swissHealthAssistLink")));
        hinServiceCenterLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.serviceCenterLink")));
        hinRemoteSuportLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.remoteSupportLink")));
        hinDirectoryLink.setOnAction(event -> DesktopUtils.openExternalUrl(resources.getString("nav.userDirectoryLink")));

        // Makes clicks on transparent pixels inside the image bounds count as logo clicks too.
        hinLogo.setPickOnBounds(true);
        hinLogo.setOnMouseClicked(event -> handleLogoClick());
        numSuccessiveLogoClicks = 0;
        lastLogoClickTime = 0;

        this.resources = resources;
        identityManager.addIdentityListener(this);
        toggleIdentityManagementVisibility();

        // Passes the registration link to SdkMigrationHelper with the SDK's migrated property and
        // this controller's weakHolder.
        SdkMigrationHelper.removeWhenTrue(weakHolder, allaVioSdk.migratedProperty(), registrationLink);

        LOGGER.debug("Initialized MainController");
    }

    /**
     * Loads the page for the given content into contentPane, links its controller back to this one
     * and restyles the navigation links. Works on the FX thread because it changes the scene
     * graph.
     */
    public void switchToContent(final Content content) {
        // Choosing the page already shown does not reload it, so its state is kept. With nothing
        // shown yet, a null argument also returns here; later, null fails in the switch below.
        if( content == activeContent ) {
            return;
        }

        final String fxml;
        // Each constant maps to one FXML file on the classpath root; a constant with no case here
        // ends in the IllegalStateException.
        switch( content ) {
            case IDENTITY_MANAGEMENT:
                fxml = "/identity_management.fxml";
                break;
            case IDENTITY_REGISTRATION:
                fxml = "/identity_registration.fxml";
                break;
            case STATUS_CHECKS:
                fxml = "/status_checks.fxml";
                break;
            case NETWORK_SETTINGS:
                fxml = "/network_settings.fxml";
                break;
            case GENERAL_SETTINGS:
                fxml = "/general_settings.fxml";
                break;
            case CARD_SETTINGS:
                fxml = "/card_settings.fxml";
                break;
            case EXTENDED_SETTINGS:
                fxml = "/extended_settings.fxml";
                break;
            default:
                throw new IllegalStateException("Unhandled content :" + content);
        }

        // The bundle is given to the loader so that keys in the FXML resolve against the same
        // language as this window.
        final FXMLLoader loader = new FXMLLoader();
        loader.setLocation(MainController.class.getResource(fxml));
        loader.setResources(resources);
        try {
            final Pane pane = loader.load();
            // The old page is removed only after the new one has loaded, so a failed load leaves
            // the previous page in place and the IOException is rethrown unchecked.
            contentPane.getChildren().clear();
            contentPane.getChildren().add(pane);
        } catch( final IOException e ) {
            throw new IllegalStateException(e);
        }
        // Every loaded page's controller must extend MainContentController, or this assignment
        // throws ClassCastException.
        final MainContentController controller = loader.getController();
        controller.setParentController(this);
        // Only the registration page needs this controller as its listener, so that it is told of
        // success or cancel.
        switch( content ) {
            case IDENTITY_REGISTRATION:
                ((RegistrationController) controller).setListener(this);
                break;
        }

        // Activate navigation item
        activeContent = content;
        // Each of these five links gets exactly one style class: navLinkActive when its user data
        // is the same enum constant as activeContent, otherwise navLink.
        Arrays.asList(identityManagementLink, registrationLink, statusChecksLink, generalSettingsLink, networkSettingsLink)
                .forEach(link -> {
                    link.getStyleClass().clear();
                    link.getStyleClass().add(activeContent == link.getUserData() ?
                            "navLinkActive" : "navLink");
                });
    }

    /**
     * Removing the listener on close stops the identity manager from calling this controller once
     * the window is closed.
     */
    public void setStage(final Stage stage) {
        this.stage = stage;
        stage.setOnCloseRequest(e -> ServiceLocator.instance().getIdentityManager().removeIdentityListener(this));
    }

    /**
     * Schedules one hide after AUTO_HIDE_DELAY_MILLIS on a daemon timer thread, which does not
     * keep the JVM alive.
     */
    public void startAutoHideTimer() {
        autoHideTimer = new Timer("auto-hide-timer", true);
        autoHideTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so the stage check and hide are posted to the
                // JavaFX thread.
                Platform.runLater(() -> {
                    if( stage.isShowing() ) {
                        LOGGER.info("Automatically hiding main screen after inactivity");
                        stage.hide();
                    }
                });
            }
        }, AUTO_HIDE_DELAY_MILLIS);
    }

    /**
     * Safe to call repeatedly, because the field is nulled after the first cancel.
     */
    public void stopAutoHideTimer() {
        if( autoHideTimer != null ) {
            LOGGER.info("Activity detected, stopping auto hide timer");
            autoHideTimer.cancel();
            autoHideTimer = null;
        }
    }

    public void hide() {
        if( stage.isShowing() ) {
            stage.hide();
        }
    }

    /**
     * The pages that switchToContent can show.
     */
    public enum Content {
        IDENTITY_MANAGEMENT,
        IDENTITY_REGISTRATION,
        STATUS_CHECKS,
        NETWORK_SETTINGS,
        GENERAL_SETTINGS,
        CARD_SETTINGS,
        EXTENDED_SETTINGS
    }

    /**
     * A finished registration moves straight to the identity management page.
     */
    @Override
    public void onSuccessfulRegistration() {
        switchToContent(Content.IDENTITY_MANAGEMENT);
    }

    /**
     * Cancelling registration hides the whole window rather than moving to another page.
     */
    @Override
    public void onCancelRegistration() {
        if( stage.isShowing() ) {
            stage.hide();
        }
    }

    @Override
    public void onIdentityRemoved() {
        toggleIdentityManagementVisibility();
    }

    @Override
    public void onIdentityAdded() {
        toggleIdentityManagementVisibility();
    }

    @Override
    public void onIdentityUpdated(final Identity identity) {
        // Not handled
    }

    /**
     * Sets the link visible on start-up and after each identity add or remove.
     */
    private void toggleIdentityManagementVisibility() {
        identityManagementLink.setVisible(true);
    }

    /**
     * Counts clicks that follow each other within MAX_DELAY_BETWEEN_LOGO_CLICK_MILLIS. Clicks at
     * 0, 400, 800, 1200 and 1600 ms give counts 1 to 5, and the fifth opens the dialog. A gap of
     * 1000 ms or more starts a new count at 1.
     */
    private void handleLogoClick() {
        final long now = System.currentTimeMillis();
        if( lastLogoClickTime + MAX_DELAY_BETWEEN_LOGO_CLICK_MILLIS > now ) {
            numSuccessiveLogoClicks += 1;
            if( numSuccessiveLogoClicks >= NUMBER_OF_CLICKS_FOR_ENVIRONMENT_CHANGE ) {
                LOGGER.warn("User requested environment switch (INTERNAL)");
                // Resetting to 1 instead of 0 counts the current click, so four more quick clicks
                // reopen the dialog.
                numSuccessiveLogoClicks = 1;
                showEnvironmentSwitchDialog();
            }
        } else {
            numSuccessiveLogoClicks = 1;
        }
        // Holds the time taken before the dialog opened, so a click after a long stay in the
        // dialog starts a fresh streak.
        lastLogoClickTime = now;
    }

    /**
     * Offers all HINEnv names with the current one preselected. Cancel or the same choice changes
     * nothing. Any other choice is stored, saved and followed by a restart request and
     * Platform.exit.
     */
    private void showEnvironmentSwitchDialog() {
        final String currentEnv = ServiceLocator.instance().getConfiguration().getConfig().getHINEnv().name();
        final List<String> choices = Arrays.stream(HINEnv.values()).map(Enum::name).toList();
        final ChoiceDialog<String> dialog = new ChoiceDialog<>(currentEnv, choices);
        dialog.setTitle(resources.getString("switchEnvironment.title"));
        dialog.setHeaderText(resources.getString("switchEnvironment.header"));
        dialog.setContentText(resources.getString("switchEnvironment.content"));

        final Optional<String> result = dialog.showAndWait();
        if( result.isPresent() ) {
            final String newEnv = result.get();
            if( !newEnv.equals(currentEnv) ) {
                LOGGER.info("Switching environment to: {}", newEnv);
                try {
                    final Configuration configuration = ServiceLocator.instance().getConfiguration();
                    configuration.getConfig().setEnvironment(newEnv);
                    configuration.save();
                    // Reached only when save did not throw, so a failed save shows the error and
                    // the application keeps running.
                    RestartHelper.restartOnShutdown();
                    Platform.exit();
                } catch( ConfigurationException e ) {
                    ErrorMessageHelper.showErrorDialog(e.getMessage());
                }
            }
        }
    }
}
