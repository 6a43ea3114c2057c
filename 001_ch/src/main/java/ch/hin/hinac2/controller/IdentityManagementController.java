/*
 * Drives a JavaFX screen that lists the user's identities. It shows legacy identities from the
 * configuration and, once the SDK migration flag is on, SDK profiles converted to identities, with
 * one shown as active and the rest as expandable panes. initialize registers the controller with
 * the identity manager and the SDK service, and every data-changing callback schedules
 * refreshIdentities on the FX thread, which rebuilds the whole view. setupIdentityPane wires each
 * pane's links and button to handlers that open modal prompts or delegate to IdentityManager or
 * CTSdkService. Two fields carry state across refreshes: selectedOtherIdentity, the expanded pane,
 * and displayedActiveIdentity, which the highlight listener reads.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.backend.CTSdkListener;
import ch.hin.hinac2.backend.CTSdkService;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.statuschecks.StatusChecks;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.ui.SdkMigrationHelper;
import ch.hin.hinac2.ui.UIUtils;
import ch.hin.hinac2.utils.DateUtil;
import ch.hin.hinac2.utils.DesktopUtils;
import ch.hin.hinac2.utils.ErrorMessageHelper;

import io.allavio.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.allavio.sdk.asymmetric.api.exception.AsymmetricSDKException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each identity, authentication or profile event that changes data only schedules
 * refreshIdentities through Platform.runLater, so the rebuild runs on the FX application thread
 * whatever thread delivers the event.
 */
public class IdentityManagementController extends MainContentController implements IdentityManager.IdentityListener, IdentityManager.AuthenticationListener, CTSdkListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityManagementController.class);
    @FXML
    private Pane sdkUnavailablePane;
    @FXML
    private Label sdkUnavailableLabel;
    @FXML
    private Hyperlink sdkRetryLink;
    @FXML
    private Hyperlink sdkHelpLink;
    @FXML
    private Pane activeIdentityPane;
    @FXML
    private Label otherIdentitiesLabel;
    @FXML
    private Pane otherIdentitiesPane;
    /**
     * The other identity whose pane is loaded with the expanded layout; null means every other
     * identity is collapsed. It is compared by HIN id and environment, so it stays valid when a
     * refresh builds new Identity objects.
     */
    private Identity selectedOtherIdentity;

    /**
     * The identity currently shown in the active identity pane.
     */
    private Identity displayedActiveIdentity = null;
    /**
     * Set in initialize; every label text, alert and external URL is looked up through it, so no
     * refresh can run before initialize.
     */
    private ResourceBundle resourceBundle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LOGGER.debug("Initialized IdentityManagementController");
        this.resourceBundle = resources;
        // Binding managed to visible makes the warning pane take no layout space while it is
        // hidden.
        sdkUnavailablePane.managedProperty().bind(sdkUnavailablePane.visibleProperty());
        setHyperlinkAction(sdkRetryLink, this::onRetrySdkUsage);
        // The help URL key is chosen when the link is clicked, not at setup, so it follows the
        // migration flag as it is at that moment.
        setHyperlinkAction(sdkHelpLink, () -> DesktopUtils.openExternalUrl(resourceBundle.getString(ServiceLocator.instance().getAllaVioSdk().migratedProperty().get() ? "error.ctsdk_device_blocked.helpLink.url" : "error.ctsdk_no_tpm.helpLink.url")));

        var locator = ServiceLocator.instance();
        locator.getIdentityManager().addIdentityListener(this);
        locator.getIdentityManager().addAuthenticationListener(this);
        locator.getAllaVioSdk().addListener(this);
        // A change of the migration flag switches between the legacy list and the profile list, so
        // the whole view is rebuilt.
        locator.getAllaVioSdk().migratedProperty().addListener(weakHolder.changeListener((observable, oldValue, newValue) -> refreshIdentities()));
        // The first build runs after all listeners are registered, so an event arriving during
        // setup still leads to a later refresh.
        refreshIdentities();
    }

    /**
     * Fills a pane loaded from an identity layout by looking up its nodes by id. The toggle button
     * is shown and wired only for other identities, and only if the layout has one. The login
     * name, email, login button and warning icon nodes are cast and used without a null check, so
     * every identity layout must contain them.
     */
    private void setupIdentityPane(Pane identityPane, Identity identity, boolean otherIdentity) {
        CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();
        {
            ToggleButton toggleButton = (ToggleButton) identityPane.lookup("#toggleButton");
            if (toggleButton != null && otherIdentity) {
                toggleButton.setVisible(true);
                toggleButton.setOnAction(e -> onToggleOtherIdentity(identity));
            }
        }

        {
            Label hinLoginNameLabel = (Label) identityPane.lookup("#hinLoginName");
            // Shows the HIN id followed by the environment tag, for example id "abc" with tag "T"
            // gives "abc T".
            hinLoginNameLabel.setText("%s %s".formatted(identity.getHinId(), identity.getHINEnv().getTag()));
        }
        configureEmail(identityPane, identity);
        configureLastLogin(identityPane, identity);
        configureLoginLogout(identityPane, identity);

        Hyperlink changePasswordLink = (Hyperlink) identityPane.lookup("#changePassphraseLink");
        setHyperlinkAction(changePasswordLink, () -> onChangePassphrase(identity));

        Hyperlink removeIdentityLink = (Hyperlink) identityPane.lookup("#removeIdentityLink");
        setHyperlinkAction(removeIdentityLink, () -> onRemoveIdentity(identity));

        Hyperlink addWorkstationLink = (Hyperlink) identityPane.lookup("#addWorkstationLink");
        setHyperlinkAction(addWorkstationLink, this::onAddWorkstation);

        //The passphrase change link is removed once migrated to the SDK
        SdkMigrationHelper.removeWhenTrue(weakHolder, allaVioSdk.migratedProperty(), identityPane.lookup("#changePassphraseLink"));
    }

    /**
     * Picks one of three button modes. A legacy identity that is active gets a fixed logout
     * action. Before migration every identity gets a fixed login action. After migration the text
     * follows the profile's session state.
     */
    private void configureLoginLogout(Pane identityPane, Identity identity) {
        IdentityManager identityManager = ServiceLocator.instance().getIdentityManager();
        CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();
        StatusChecks statusChecks = ServiceLocator.instance().getStatusChecks();

        ImageView statusWarning = (ImageView) identityPane.lookup("#statusChecksFailedWarningIcon");
        Button login = (Button) identityPane.lookup("#logInLogOutButton");

        //If this legacy identity is the active one, only offer logout
        var activeIdentity = identityManager.getActiveIdentity();
        // Only the HIN id is compared here, not the environment.
        boolean isActive = activeIdentity.isPresent() && activeIdentity.get().getHinId().equals(identity.getHinId());
        if (isActive && identity.isLegacy()) {
            // The active pane is reused across refreshes, so its button text may still be bound
            // from an earlier migrated setup; setText on a bound property throws, hence the unbind
            // first.
            login.textProperty().unbind();
            login.setText(resourceBundle.getString("identityManagement.logout"));
            login.setOnAction(e -> identityManager.logout(false));
        } else if (!allaVioSdk.migratedProperty().get()) {
            login.textProperty().unbind();
            login.setText(resourceBundle.getString("identityManagement.login"));
            login.setOnAction(e -> onLogin(identity));
        } else {
            // The text is bound through two mappings, session flag to key and key to localized
            // string. A session becoming true turns the key into "identityManagement.logout", so
            // the label flips without a refresh.
            login.textProperty().bind(allaVioSdk.profileSessionExistsProperty(identity.getSdkProfile()).map(x -> x ? "identityManagement.logout" : "identityManagement.login").map(resourceBundle::getString));
            // Only migrated identities can log out here; a non-migrated one goes through onLogin,
            // which may offer migration instead.
            if (identity.isMigrated()) {
                login.setOnAction(e -> onLoginOrLogout(identity));
            } else {
                login.setOnAction(e -> onLogin(identity));
            }
        }
        // Set up status checks warning icon
        boolean warn = statusChecks.isCheckFailed(identity.getHinId());
        statusWarning.setVisible(warn);
        // Picking on bounds lets clicks on transparent parts of the image reach the handler.
        statusWarning.setPickOnBounds(true);
        statusWarning.setOnMouseClicked((MouseEvent t) -> getParentController().switchToContent(MainController.Content.STATUS_CHECKS));
    }

    /**
     * Writes "never" when the last login time is zero or negative, for example a Date at epoch 0,
     * and skips the whole step when the layout has no lastLogin label.
     */
    private void configureLastLogin(Pane identityPane, Identity identity) {
        Label lastLoginLabel = (Label) identityPane.lookup("#lastLogin");
        if (lastLoginLabel != null) {
            Date lastLogin = identity.getLastLogin();
            if (lastLogin.getTime() > 0) {
                lastLoginLabel.setText(DateUtil.formatDateTime(lastLogin));
            } else {
                lastLoginLabel.setText(resourceBundle.getString("identityManagement.never"));
            }
        }
    }

    /**
     * An empty or null address hides the label and drops it from layout, so no blank row is left.
     */
    private static void configureEmail(Pane identityPane, Identity identity) {
        Label emailLabel = (Label) identityPane.lookup("#emailAddress");
        if (identity.getEmailAddress() != null && !identity.getEmailAddress().isEmpty()) {
            emailLabel.setText(identity.getEmailAddress());
            emailLabel.setVisible(true);
            emailLabel.setManaged(true);
        } else {
            emailLabel.setVisible(false);
            emailLabel.setManaged(false);
        }
    }

    /**
     * Lookups return null when the loaded layout has no node with that id; such links are skipped
     * silently.
     */
    private void setHyperlinkAction(Hyperlink hyperlink, Runnable runnable) {
        if (hyperlink != null) {
            hyperlink.setOnAction(e -> runnable.run());
        }
    }

    /**
     * Rebuilds the whole screen from the configuration and the SDK profiles, choosing the active
     * identity and recreating every other identity pane.
     */
    private void refreshIdentities() {
        Config config = ServiceLocator.instance().getConfiguration().getConfig();
        CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();

        // The migration state comes from the configuration for the current environment, not from
        // the SDK service's property.
        boolean isMigrated = config.getMigrated(config.getHINEnv()).useSdk();
        List<Identity> profiles = isMigrated ? getCTSdkProfiles(config) : List.of();
        // When migrated, a legacy identity that already has a matching profile is dropped so the
        // same account is not listed twice. The result is collected into an ArrayList so the
        // profiles can be appended.
        List<Identity> identities = new ArrayList<>(config.getIdentities()).stream().filter(id -> !isMigrated || SdkMigrationHelper.findProfileOfLegacy(id).isEmpty()).collect(Collectors.toCollection(ArrayList::new));
        identities.addAll(profiles);

        var latest = profiles.stream().max(Comparator.comparing(Identity::getLastLogin));
        // The most recently used identity counts only if it is still in the list. It then competes
        // with the profile with the latest login, and whichever logged in later becomes active.
        Optional<Identity> activeIdentity = mostRecentIdentity(
                config.getMostRecentlyUsedIdentity().filter(identities::contains).orElse(null),
                latest.orElse(null));


        refreshSdkWarning(allaVioSdk.sdkWarning());

        activeIdentityPane.setVisible(activeIdentity.isPresent());
        // Old panes are removed before rebuilding, otherwise each refresh would append a second
        // copy of every other identity.
        otherIdentitiesPane.getChildren().clear();
        if (activeIdentity.isEmpty()) {
            // Written under the instance lock, which the highlight listener also takes.
            synchronized (this) {
                displayedActiveIdentity = null;
            }
            activeIdentityPane.setVisible(false);
            setActiveContentPaneHighlighted(false);
            otherIdentitiesLabel.setVisible(false);
            otherIdentitiesPane.setVisible(false);
        } else {
            synchronized (this) {
                displayedActiveIdentity = activeIdentity.get();
            }
            activeIdentityPane.setVisible(true);
            setupIdentityPane(activeIdentityPane, displayedActiveIdentity, false);
            // For a profile the highlight follows its session property. The listener is removed
            // before it is added, so repeated refreshes returning the same property object keep a
            // single registration.
            if (allaVioSdk.migratedProperty().get() && displayedActiveIdentity.getSdkProfile() != null) {
                BooleanProperty profileSession = allaVioSdk.profileSessionExistsProperty(displayedActiveIdentity.getSdkProfile());
                profileSession.removeListener(activeContentPaneHighlightListener);
                profileSession.addListener(activeContentPaneHighlightListener);
                boolean isActive = profileSession.get();
                setActiveContentPaneHighlighted(isActive);
            } else {
                // For a legacy identity the highlight is on only when the identity manager's
                // active identity has the same HIN id.
                ServiceLocator.instance().getIdentityManager().getActiveIdentity().ifPresentOrElse(id -> {
                    boolean isActive = displayedActiveIdentity.getHinId().equals(id.getHinId());
                    setActiveContentPaneHighlighted(isActive);
                }, () -> setActiveContentPaneHighlighted(false));
            }
            // An identity is excluded only if both HIN id and environment match the active one.
            // For example, active "a" in one environment leaves "a" in another environment among
            // the others. The rest are sorted by HIN id.
            List<Identity> otherIdentities = identities.stream().filter(x -> !x.getHinId().equals(displayedActiveIdentity.getHinId()) || x.getHINEnv() != displayedActiveIdentity.getHINEnv()).sorted(Comparator.comparing(Identity::getHinId)).toList();
            if (otherIdentities.isEmpty()) {
                otherIdentitiesLabel.setVisible(false);
                otherIdentitiesPane.setVisible(false);
            } else {
                otherIdentitiesLabel.setVisible(true);
                otherIdentitiesPane.setVisible(true);

                for (Identity identity : otherIdentities) {
                    Pane identityPane = loadOtherIdentityPane(identity);
                    otherIdentitiesPane.getChildren().add(identityPane);
                }
                // The bundle pattern is filled with the count, so three other identities pass 3
                // into it.
                otherIdentitiesLabel.setText(String.format(resourceBundle.getString("identityManagement.otherIdentities"), otherIdentities.size()));
            }
        }
    }

    /**
     * NONE hides the pane. PROFILES_HIDDEN shows the unavailable text with the retry link.
     * DEVICE_UNSUPPORTED shows blocked or unsupported text and a matching help link, depending on
     * migration. Any other non-NONE value shows the pane with the label's previous text and
     * neither link.
     */
    private void refreshSdkWarning(CTSdkService.SdkWarning warning) {
        sdkUnavailablePane.setVisible(warning != CTSdkService.SdkWarning.NONE);
        if (warning == CTSdkService.SdkWarning.PROFILES_HIDDEN) {
            sdkUnavailableLabel.setText(resourceBundle.getString("identityManagement.sdkUnavailable"));
        } else if (warning == CTSdkService.SdkWarning.DEVICE_UNSUPPORTED) {
            boolean migrated = ServiceLocator.instance().getAllaVioSdk().migratedProperty().get();
            sdkUnavailableLabel.setText(resourceBundle.getString(migrated ? "identityManagement.sdkDeviceBlocked" : "identityManagement.sdkUnsupportedDevice"));
            sdkHelpLink.setText(resourceBundle.getString(migrated ? "identityManagement.sdkDeviceBlocked.helpLink" : "error.ctsdk_no_tpm.helpLink.text"));
        }
        boolean hideRetry = warning != CTSdkService.SdkWarning.PROFILES_HIDDEN;
        sdkRetryLink.setVisible(!hideRetry);
        sdkRetryLink.setManaged(!hideRetry);
        sdkHelpLink.setVisible(warning == CTSdkService.SdkWarning.DEVICE_UNSUPPORTED);
        sdkHelpLink.setManaged(warning == CTSdkService.SdkWarning.DEVICE_UNSUPPORTED);
    }

    /**
     * The retry runs on a virtual thread so the FX thread is not blocked. The link stays disabled
     * meanwhile to stop repeated clicks, and the finally block re-enables it on the FX thread even
     * if the retry throws.
     */
    private void onRetrySdkUsage() {
        var locator = ServiceLocator.instance();
        sdkRetryLink.setDisable(true);
        Thread.ofVirtual().start(() -> {
            try {
                locator.getAllaVioSdk().retrySdkUsage(locator.getConfiguration(), CTSdkService.RetryTrigger.USER_REQUEST);
            } finally {
                Platform.runLater(() -> sdkRetryLink.setDisable(false));
            }
        });
    }

    /**
     * Returns an empty list when the SDK service itself is not migrated. Any exception is logged,
     * shown in a dialog and treated as no profiles, so the refresh continues with the legacy
     * identities alone.
     */
    private List<Identity> getCTSdkProfiles(Config config) {
        try {
            CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();
            if (!allaVioSdk.migratedProperty().get()) {
                return List.of();
            }
            return allaVioSdk.getProfiles().stream().map(p -> SdkMigrationHelper.toIdentity(p, config)).toList();
        } catch (Exception e) {
            LOGGER.error("Unable to retrieve sdk profiles", e);
            ErrorMessageHelper.showExceptionDialog("Unexpected error when retrieving TrustId identities", List.of(e), resourceBundle.getString("common.copyToClipboard"));
            return List.of();
        }

    }


    /**
     * Returns whichever of the two identities was logged in to more recently.
     */
    private Optional<Identity> mostRecentIdentity(Identity mru, Identity mostRecentAvailableProfile) {
        // A missing value on either side makes the other one win; both missing gives an empty
        // Optional.
        if (mru == null) {
            return Optional.ofNullable(mostRecentAvailableProfile);
        } else if (mostRecentAvailableProfile == null) {
            return Optional.of(mru);
        }
        // The comparison is strict, so equal login times select the profile.
        if (mru.getLastLogin().after(mostRecentAvailableProfile.getLastLogin())) {
            return Optional.of(mru);
        } else {
            return Optional.of(mostRecentAvailableProfile);
        }
    }

    private Pane loadOtherIdentityPane(Identity identity) {
        try {
            // Only the selected other identity is loaded expanded, matched by HIN id and
            // environment, so the selection survives a refresh that creates new Identity objects.
            String fxmlFile = selectedOtherIdentity != null && identity.getHinId().equals(selectedOtherIdentity.getHinId()) && identity.getHINEnv() == selectedOtherIdentity.getHINEnv() ? "/identity_management_identity.fxml" : "/identity_management_identity_collapsed.fxml";
            // Loading with the resource bundle lets the layout resolve its localized texts. A new
            // pane is created on every refresh.
            Pane identityPane = FXMLLoader.load(IdentityManagementController.class.getResource(fxmlFile), resourceBundle);
            setupIdentityPane(identityPane, identity, true);
            return identityPane;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * When the SDK migration check is true, the SDK flow is used: a migrated identity gets its
     * profile's login prompt and any other gets the migration prompt. Otherwise a migrated
     * identity is mapped back to its legacy identity for legacy activation, falling back to the
     * SDK login when no legacy identity exists.
     */
    private void onLogin(Identity identity) {
        CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();
        if (allaVioSdk.checkHinMigration()) {
            if (identity.isMigrated()) {
                allaVioSdk.promptLogin(identity.getSdkProfile());
            } else {
                allaVioSdk.promptMigration(identity);
            }
            return;
        }
        Identity loginIdentity = identity;
        if (identity.isMigrated()) {
            Optional<Identity> legacyOptional = SdkMigrationHelper.findLegacyIdentityOfProfile(identity.getSdkProfile());
            if (legacyOptional.isEmpty()) {
                allaVioSdk.promptLogin(identity.getSdkProfile());
                return;
            }
            loginIdentity = legacyOptional.get();
        }
        ServiceLocator.instance().getIdentityManager().promptForActivation(AuthenticationSource.USER_EXPLICIT, loginIdentity);
    }

    private void onChangePassphrase(Identity identity) {
        // An undecorated, application-modal stage; showAndWait blocks until the listener closes it
        // on success or cancel.
        Stage changePwdPrompt = new Stage(StageStyle.UNDECORATED);
        changePwdPrompt.initModality(Modality.APPLICATION_MODAL);
        changePwdPrompt.setResizable(false);
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(AccessClientApp.class.getResource("/change_password_prompt.fxml"));
        loader.setResources(resourceBundle);
        try {
            Pane root = loader.load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(UIUtils.getStylesResource());
            changePwdPrompt.setScene(scene);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The controller exists only after load, so the context and listener must be set after
        // loading and before showing.
        ChangePasswordController controller = loader.getController();
        controller.setContext(identity, ChangePasswordContext.USER_EXPLICIT);
        controller.setListener(new ChangePasswordController.Listener() {
            @Override
            public void onSuccessfulPasswordChange() {
                changePwdPrompt.close();
            }

            @Override
            public void onCancel() {
                changePwdPrompt.close();
            }
        });
        changePwdPrompt.showAndWait();
    }

    /**
     * An identity backed by an SDK profile goes to the profile confirmation alert. A legacy
     * identity is logged out first if it is the active one, matched by HIN id, and then the
     * removal prompt opens.
     */
    private void onRemoveIdentity(Identity identity) {
        if (identity.getSdkProfile() != null) {
            onRemoveProfile(identity.getSdkProfile());
            return;
        }
        IdentityManager identityManager = ServiceLocator.instance().getIdentityManager();
        identityManager.getActiveIdentity().ifPresent(activeIdentity -> {
            if (identity.getHinId().equals(activeIdentity.getHinId())) {
                identityManager.logout(false);
            }
        });
        showIdentityRemovalPrompt(identity);
    }

    private void onAddWorkstation() {
        DesktopUtils.openExternalUrl(resourceBundle.getString("identityManagement.addWorkstationLink"));
    }

    /**
     * An existing session is ended and an SDK error is shown as an alert; without a session the
     * login flow runs. The button text updates through its binding.
     */
    private void onLoginOrLogout(Identity identity) {
        CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();
        var profileOfIdentity = getSdkProfile(identity);
        if (allaVioSdk.profileSessionExistsProperty(profileOfIdentity).get()) {
            try {
                allaVioSdk.logout(profileOfIdentity);
            } catch (AsymmetricSDKException e) {
                AlertBuilder.errorAlert(null, resourceBundle, "onLogout", e);
            }
        } else {
            onLogin(identity);
        }
    }

    private static AuthenticationProfile getSdkProfile(Identity identity) {
        return identity.getSdkProfile();
    }

    /**
     * Swaps two style classes so exactly one is present. The contains checks keep the list from
     * gaining duplicates, so calling this repeatedly with the same value changes nothing.
     */
    private void setActiveContentPaneHighlighted(boolean enabled) {
        String highlightClass = "activeIdentityPaneHighlighted";
        String defaultClass = "activeIdentityPane";
        if (enabled) {
            if (!activeIdentityPane.getStyleClass().contains(highlightClass)) {
                activeIdentityPane.getStyleClass().add(highlightClass);
            }
            activeIdentityPane.getStyleClass().remove(defaultClass);
        } else {
            if (!activeIdentityPane.getStyleClass().contains(defaultClass)) {
                activeIdentityPane.getStyleClass().add(defaultClass);
            }
            activeIdentityPane.getStyleClass().remove(highlightClass);
        }
    }

    /**
     * Defers to the FX thread so it can be fired from any thread. It ignores newValue and
     * recomputes from the identity shown now, so a change on another profile's property still
     * yields the current profile's state.
     */
    private final ChangeListener<Boolean> activeContentPaneHighlightListener = weakHolder.changeListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
        // The field is read once, on the FX thread. It is null when no active identity is shown.
        final Identity displayed = displayedActiveIdentity;
        if (displayed == null) {
            return;
        }
        synchronized (this) {
            setActiveContentPaneHighlighted(displayed.getSdkProfile() != null && ServiceLocator.instance().getAllaVioSdk().profileSessionExistsProperty(displayed.getSdkProfile()).get());
        }
    }));

    /**
     * Same modal pattern as the passphrase prompt: load, inject the identity and listener, then
     * block until either callback closes the stage.
     */
    private void showIdentityRemovalPrompt(Identity identity) {
        Stage removeIdentityPrompt = new Stage(StageStyle.UNDECORATED);
        removeIdentityPrompt.initModality(Modality.APPLICATION_MODAL);
        removeIdentityPrompt.setResizable(false);
        FXMLLoader loader = new FXMLLoader();
        loader.setLocation(AccessClientApp.class.getResource("/remove_identity_prompt.fxml"));
        loader.setResources(resourceBundle);
        try {
            Pane root = loader.load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(UIUtils.getStylesResource());
            removeIdentityPrompt.setScene(scene);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        RemoveIdentityController controller = loader.getController();
        controller.setIdentityToRemove(identity);
        controller.setListener(new RemoveIdentityController.Listener() {
            @Override
            public void onSuccessfulRemoval() {
                removeIdentityPrompt.close();
            }

            @Override
            public void onCancel() {
                removeIdentityPrompt.close();
            }
        });
        removeIdentityPrompt.showAndWait();
    }

    private void onToggleOtherIdentity(Identity otherIdentity) {
        // The selection is compared by HIN id and environment, so after a refresh, clicking a
        // freshly built identity that is expanded collapses it. The refresh then rebuilds the
        // panes with the new expansion state.
        if (selectedOtherIdentity != null && otherIdentity.getHinId().equals(selectedOtherIdentity.getHinId())
                && otherIdentity.getHINEnv() == selectedOtherIdentity.getHINEnv()) {
            selectedOtherIdentity = null;
        } else {
            selectedOtherIdentity = otherIdentity;
        }
        // The expansion state is applied only by rebuilding every pane, because the collapsed and
        // expanded layouts are separate files.
        refreshIdentities();
    }

    /**
     * Added, updated, activated and logged-out events all lead to the same full rebuild on the FX
     * thread.
     */
    @Override
    public void onIdentityAdded() {
        Platform.runLater(this::refreshIdentities);
    }

    @Override
    public void onIdentityRemoved() {
        // When no HIN ids remain, the app switches to identity registration instead of showing an
        // empty list.
        Platform.runLater(() -> {
            if (ServiceLocator.instance().getIdentityManager().getAvailableHinIds().isEmpty()) {
                getParentController().switchToContent(MainController.Content.IDENTITY_REGISTRATION);
            } else {
                refreshIdentities();
            }
        });
    }

    @Override
    public void onIdentityUpdated(Identity identity) {
        Platform.runLater(this::refreshIdentities);
    }

    @Override
    public void onIdentityActivated(ch.hin.hinac2.identity.Identity identity) {
        Platform.runLater(this::refreshIdentities);
    }

    /**
     * Cancelled activation prompts and renewals change nothing shown here, so they are ignored.
     */
    @Override
    public void onIdentityActivationPromptCancelled() {
    }

    @Override
    public void onIdentityRenewed(ch.hin.hinac2.identity.Identity identity) {
    }

    @Override
    public void onIdentityLoggedOut(ch.hin.hinac2.identity.Identity identity) {
        Platform.runLater(this::refreshIdentities);
    }

    @Override
    public void onProfilesUpdated() {
        Platform.runLater(this::refreshIdentities);
    }

    /**
     * The environment tag gets a leading space for the message. Enum.valueOf throws if the
     * profile's environment is not a HINEnv constant name. The profile is removed only when OK is
     * chosen.
     */
    private void onRemoveProfile(AuthenticationProfile profile) {
        CTSdkService allaVioSdk = ServiceLocator.instance().getAllaVioSdk();
        String hinEnv = " " + HINEnv.valueOf(profile.environment()).getTag();
        new AlertBuilder(null, resourceBundle, Alert.AlertType.CONFIRMATION)
                .titles("profileManagement.removeTitle", "profileManagement.removeHeader")
                .message("profileManagement.removeMessage", profile.username(), hinEnv)
                .onChoice(result -> {
                    if (result.isPresent() && result.get().equals(ButtonType.OK)) {
                        allaVioSdk.removeProfile(profile);
                    }
                })
                .show();
    }
}
