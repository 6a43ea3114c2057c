/*
 * Shows the configured identities as panes. The most recently used identity from the configuration
 * fills a fixed pane at the top. Every other identity gets a pane loaded from FXML, either
 * collapsed or expanded, and at most one of them is expanded at a time. `refreshIdentities` is the
 * single rebuild path. It runs from `initialize`, after a toggle, and through `Platform.runLater`
 * on each identity or authentication event. Each pane's buttons and links hand off to the identity
 * manager, to status checks in the parent controller, or to modal prompts for changing a
 * passphrase or removing an identity.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.AccessClientApp;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.config.beans.Identity;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.identity.IdentityManager;
import ch.hin.hinac2.statuschecks.StatusChecks;
import ch.hin.hinac2.utils.DateUtil;
import ch.hin.hinac2.utils.DesktopUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityManagementController extends MainContentController implements IdentityManager.IdentityListener, IdentityManager.AuthenticationListener
{
	private static final Logger LOGGER = LoggerFactory.getLogger(IdentityManagementController.class);

	@FXML
	private Pane activeIdentityPane;

	@FXML
	private Label otherIdentitiesLabel;

	@FXML
	private Pane otherIdentitiesPane;

	/**
	 * Holds the identity whose pane is expanded, or null when all other identities are collapsed.
	 */
	private Identity selectedOtherIdentity;

	private ResourceBundle resourceBundle;

	@Override
	public void initialize(URL location, ResourceBundle resources)
	{
		LOGGER.debug("Initialized IdentityManagementController");

		this.resourceBundle = resources;

		// Registering for both kinds of events lets logins, logouts and changes to the identity
		// list each trigger a rebuild.
		ServiceLocator.instance().getIdentityManager().addIdentityListener(this);
		ServiceLocator.instance().getIdentityManager().addAuthenticationListener(this);

		refreshIdentities();
	}

	/**
	 * Configures a pane representing an identity in a list using information taken from an {@link Identity} instance.
	 * @param identityPane - The FXML resource to prepare.
	 * @param entry - The {@link Identity} instance which should be represented by the resource.
	 * @param allowToggle - Set to true in order to display a button for controlling additional controls (like password change).
	 */
	private void setupIdentityPane(Pane identityPane, Identity entry, boolean allowToggle)
	{
		IdentityManager identityManager = ServiceLocator.instance().getIdentityManager();
		StatusChecks statusChecks = ServiceLocator.instance().getStatusChecks();

		// The toggle button, the last-login label and the three links are optional in the FXML, so
		// they are null-checked. The other looked-up nodes are assumed present.
		ToggleButton toggleButton = (ToggleButton)identityPane.lookup("#toggleButton");
		if (toggleButton != null && allowToggle)
		{
			toggleButton.setVisible(true);
			toggleButton.setOnAction(e -> onToggleOtherIdentity(entry));
		}

		Label hinLoginNameLabel = (Label)identityPane.lookup("#hinLoginName");
		// Preproduction identities carry a visible suffix, so that the same HIN id in both
		// environments can be told apart.
		if (entry.getHINEnv() == HINEnv.PREPROD)
		{
			hinLoginNameLabel.setText(entry.getHinId() + " [PREPROD]");
		}
		else
		{
			hinLoginNameLabel.setText(entry.getHinId());
		}

		Label emailAddressLabel = (Label)identityPane.lookup("#emailAddress");
		if (entry.getEmailAddress() != null && entry.getEmailAddress().length() > 0)
		{
			emailAddressLabel.setText(entry.getEmailAddress());
			emailAddressLabel.setVisible(true);
			emailAddressLabel.setManaged(true);
		}
		else
		{
			emailAddressLabel.setVisible(false);
			emailAddressLabel.setManaged(false);
		}

		Label lastLoginLabel = (Label)identityPane.lookup("#lastLogin");
		if (lastLoginLabel != null)
		{
			Date lastLogin = entry.getLastLogin();
			// `getLastLogin` must not be null here. A time of 0 or below shows the localized
			// "never" text instead of a date.
			if (lastLogin.getTime() > 0)
			{
				lastLoginLabel.setText(DateUtil.formatDateTime(lastLogin));
			}
			else
			{
				lastLoginLabel.setText(resourceBundle.getString("identityManagement.never"));
			}
		}

		ImageView statusChecksFailedWarning = (ImageView)identityPane.lookup("#statusChecksFailedWarningIcon");
		Button logInLogOutButton = (Button)identityPane.lookup("#logInLogOutButton");

		Optional<ch.hin.hinac2.identity.Identity> currentIdentity = identityManager.getActiveIdentity();
		// The match uses the HIN id alone, so the environment does not affect whether the button
		// offers logout.
		boolean isCurrentIdentity = currentIdentity.isPresent() && currentIdentity.get().getHinId().equals(entry.getHinId());

		if (isCurrentIdentity)
		{
			logInLogOutButton.setText(resourceBundle.getString("identityManagement.logout"));
			// When the identity is active the button logs out, and otherwise it starts an explicit
			// user activation prompt for this entry.
			logInLogOutButton.setOnAction(e -> identityManager.logout(false));
		}
		else
		{
			logInLogOutButton.setText(resourceBundle.getString("identityManagement.login"));
			logInLogOutButton.setOnAction(e -> identityManager.promptForActivation(AuthenticationSource.USER_EXPLICIT, entry));
		}

		// The warning icon shows only when a status check failed for this HIN id. Picking on
		// bounds makes the whole icon area clickable, and a click switches the parent to the
		// status checks view.
		statusChecksFailedWarning.setVisible(statusChecks.isCheckFailed(entry.getHinId()));
		statusChecksFailedWarning.setPickOnBounds(true);
		statusChecksFailedWarning.setOnMouseClicked(e ->
		{
			getParentController().switchToContent(MainController.Content.STATUS_CHECKS);
		});

		Hyperlink changePassphraseLink = (Hyperlink)identityPane.lookup("#changePassphraseLink");
		if (changePassphraseLink != null)
		{
			changePassphraseLink.setOnAction(e -> onChangePassphrase(entry));
		}

		Hyperlink removeIdentityLink = (Hyperlink)identityPane.lookup("#removeIdentityLink");
		if (removeIdentityLink != null)
		{
			removeIdentityLink.setOnAction(e -> onRemoveIdentity(entry));
		}

		Hyperlink addWorkstationLink = (Hyperlink)identityPane.lookup("#addWorkstationLink");
		if (addWorkstationLink != null)
		{
			addWorkstationLink.setOnAction(e -> onAddWorkstation());
		}
	}

	/**
	 * Reloads all configured identities and refreshes the UI.
	 */
	private void refreshIdentities()
	{
		Config config = ServiceLocator.instance().getConfiguration().getConfig();
		Optional<Identity> mostRecentlyUsedIdentityOptional = config.getMostRecentlyUsedIdentity();
		activeIdentityPane.setVisible(!mostRecentlyUsedIdentityOptional.isEmpty());

		// The panes of other identities are rebuilt on every refresh, so panes and handlers from a
		// previous refresh never pile up.
		otherIdentitiesPane.getChildren().clear();

		// With no most recently used identity, the top pane, the label and the list are all
		// hidden, and the pane loses its highlight.
		if (mostRecentlyUsedIdentityOptional.isEmpty())
		{
			activeIdentityPane.setVisible(false);
			this.setActiveContentPaneHighlighted(false);
			otherIdentitiesLabel.setVisible(false);
			otherIdentitiesPane.setVisible(false);
		}
		else
		{
			activeIdentityPane.setVisible(true);
			Identity currentIdentityConfig = mostRecentlyUsedIdentityOptional.get();
			// `allowToggle` is false, so the top pane never gets the expand button.
			setupIdentityPane(activeIdentityPane, currentIdentityConfig, false);

			// The top pane is highlighted only while the logged-in identity has the same HIN id as
			// the most recently used one. With no one logged in, it is not highlighted.
			ServiceLocator.instance().getIdentityManager().getActiveIdentity().ifPresentOrElse(
					activeIdentity -> setActiveContentPaneHighlighted(currentIdentityConfig.getHinId().equals(activeIdentity.getHinId())),
					() -> setActiveContentPaneHighlighted(false)
			);

			// An entry is dropped only if both its HIN id and its environment match the top
			// identity. Example: with "abc" PROD on top, "abc" PREPROD stays in the list. The
			// remaining entries are sorted by HIN id.
			List<Identity> otherIdentities = config
					.getIdentities()
					.stream()
					.filter(e -> !e.getHinId().equals(currentIdentityConfig.getHinId())
									|| e.getHINEnv() != currentIdentityConfig.getHINEnv())
					.sorted(Comparator.comparing(Identity::getHinId))
					.collect(Collectors.toList());

			if (otherIdentities.isEmpty())
			{
				otherIdentitiesLabel.setVisible(false);
				otherIdentitiesPane.setVisible(false);
			}
			else
			{
				otherIdentitiesLabel.setVisible(true);
				otherIdentitiesPane.setVisible(true);

				for (Identity entry : otherIdentities)
				{
					Pane identityPane = loadOtherIdentityPane(entry);
					otherIdentitiesPane.getChildren().add(identityPane);
				}

				// The localized header pattern receives the number of other identities.
				otherIdentitiesLabel.setText(String.format(resourceBundle.getString("identityManagement.otherIdentities"), otherIdentities.size()));
			}
		}
	}

	/**
	 * Loads the FXML resource corresponding to a particular non-active identity.
	 * Expanded panes contain more information and add some additional action buttons.
	 * @param entry The {@link Identity} instance corresponding to the pane content to fill in.
	 * @return A pane containing (possibly only minimal details of) the identity specified.
	 */
	private Pane loadOtherIdentityPane(Identity entry)
	{
		try
		{
			// Only the selected identity gets the expanded layout; matching is by HIN id and
			// environment.
			boolean expandedView = selectedOtherIdentity != null && entry.getHinId().equals(selectedOtherIdentity.getHinId())
					&& entry.getHINEnv() == selectedOtherIdentity.getHINEnv();
			// The layout is chosen per entry, so a refresh after a toggle loads the expanded FXML
			// for the selected entry and the collapsed FXML for every other entry.
			String fxml = expandedView
					? "/identity_management_identity.fxml"
					: "/identity_management_identity_collapsed.fxml";

			Pane pane = FXMLLoader.load(IdentityManagementController.class.getResource(fxml), resourceBundle);
			// Panes in this list always get the toggle button, which calls
			// `onToggleOtherIdentity`.
			setupIdentityPane(pane, entry, true);

			return pane;
		}
		catch (IOException e)
		{
			// A missing or broken bundled FXML is rethrown unchecked rather than handled.
			throw new IllegalStateException(e);
		}
	}

	private void onChangePassphrase(Identity identity)
	{
		Stage changePwdPrompt = new Stage(StageStyle.UNDECORATED);
		changePwdPrompt.initModality(Modality.APPLICATION_MODAL);
		changePwdPrompt.setResizable(false);
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(AccessClientApp.class.getResource("/change_password_prompt.fxml"));
		loader.setResources(resourceBundle);

		try
		{
			Pane root = loader.load();
			Scene scene = new Scene(root);
			scene.getStylesheets().add(AccessClientApp.class.getResource("/styles.css").toString());
			changePwdPrompt.setScene(scene);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}

		ChangePasswordController controller = loader.getController();
		// The context marks the prompt as started by the user from this view.
		controller.setContext(identity, ChangePasswordContext.USER_EXPLICIT);
		// Both outcomes only close the stage. The list is refreshed by the identity events, not by
		// this listener.
		controller.setListener(new ChangePasswordController.Listener()
		{
			@Override
			public void onSuccessfulPasswordChange()
			{
				changePwdPrompt.close();
			}

			@Override
			public void onCancel()
			{
				changePwdPrompt.close();
			}
		});

		changePwdPrompt.showAndWait();
	}

	private void onRemoveIdentity(Identity identity)
	{
		IdentityManager identityManager = ServiceLocator.instance().getIdentityManager();
		// The active identity is matched by HIN id and logged out before the prompt opens, so that
		// logout stands whether the removal is later confirmed or cancelled.
		if (identityManager.getActiveIdentity().isPresent() && identity.getHinId().equals(identityManager.getActiveIdentity().get().getHinId()))
		{
			identityManager.logout(false);
		}
		showIdentityRemovalPrompt(identity);
	}

	private void onAddWorkstation()
	{
		DesktopUtils.openExternalUrl(resourceBundle.getString("identityManagement.addWorkstationLink"));
	}

	private void setActiveContentPaneHighlighted(boolean highlighted)
	{
		// The two style classes are swapped, not toggled. The `contains` checks keep either class
		// from being added twice, so calling this again with the same value leaves the style class
		// list unchanged.
		String highlightedClass = "activeIdentityPaneHighlighted";
		String nonHighlightedClass = "activeIdentityPane";

		if (highlighted)
		{
			if (!activeIdentityPane.getStyleClass().contains(highlightedClass))
			{
				activeIdentityPane.getStyleClass().add(highlightedClass);
			}
			if (activeIdentityPane.getStyleClass().contains(nonHighlightedClass))
			{
				activeIdentityPane.getStyleClass().remove(nonHighlightedClass);
			}
		}
		else
		{
			if (!activeIdentityPane.getStyleClass().contains(nonHighlightedClass))
			{
				activeIdentityPane.getStyleClass().add(nonHighlightedClass);
			}
			if (activeIdentityPane.getStyleClass().contains(highlightedClass))
			{
				activeIdentityPane.getStyleClass().remove(highlightedClass);
			}
		}
	}

	private void showIdentityRemovalPrompt(Identity identity)
	{
		Stage removeIdentityPrompt = new Stage(StageStyle.UNDECORATED);
		removeIdentityPrompt.initModality(Modality.APPLICATION_MODAL);
		removeIdentityPrompt.setResizable(false);
		FXMLLoader loader = new FXMLLoader();
		loader.setLocation(AccessClientApp.class.getResource("/remove_identity_prompt.fxml"));
		loader.setResources(resourceBundle);

		try
		{
			Pane root = loader.load();
			Scene scene = new Scene(root);
			scene.getStylesheets().add(AccessClientApp.class.getResource("/styles.css").toString());
			removeIdentityPrompt.setScene(scene);
		}
		catch (IOException ex)
		{
			throw new IllegalStateException(ex);
		}

		RemoveIdentityController controller = loader.getController();
		controller.setIdentityToRemove(identity);
		controller.setListener(new RemoveIdentityController.Listener()
		{
			@Override
			public void onSuccessfulRemoval()
			{
				removeIdentityPrompt.close();
			}

			@Override
			public void onCancel()
			{
				removeIdentityPrompt.close();
			}
		});

		removeIdentityPrompt.showAndWait();
	}

	/**
	 * Toggles the expand/collapse state of a particular identity, opening it as the only selected identity or collapsing it.
	 * @param toggleIdentity The identity to expand/collapse.
	 */
	private void onToggleOtherIdentity(Identity toggleIdentity)
	{
		// Compared by HIN id and environment, as the expanded layout is chosen, so a config change
		// that yields new Identity objects still collapses the selected one.
		if (this.selectedOtherIdentity != null && toggleIdentity.getHinId().equals(this.selectedOtherIdentity.getHinId())
				&& toggleIdentity.getHINEnv() == this.selectedOtherIdentity.getHINEnv())
		{
			// Toggling the expanded entry again collapses it. Example: with A expanded, clicking A
			// clears the selection.
			this.selectedOtherIdentity = null;
		}
		else
		{
			// Example: with A expanded, clicking B selects B, so after the refresh A is collapsed
			// and B is expanded.
			this.selectedOtherIdentity = toggleIdentity;
		}
		// Only a refresh applies the new selection, because pane layouts are chosen when the panes
		// are loaded.
		refreshIdentities();
	}

	@Override
	public void onIdentityAdded()
	{
		// UI work is posted with `Platform.runLater`, because scene nodes must be changed on the
		// JavaFX application thread.
		Platform.runLater(() -> refreshIdentities());
	}

	@Override
	public void onIdentityRemoved()
	{
		Platform.runLater(() ->
		{
			// When no HIN ids remain, the parent switches to identity registration instead of
			// rebuilding an empty list.
			if (ServiceLocator.instance().getIdentityManager().getAvailableHinIds().isEmpty())
			{
				getParentController().switchToContent(MainController.Content.IDENTITY_REGISTRATION);
			}
			else
			{
				refreshIdentities();
			}
		});
	}

	@Override
	public void onIdentityUpdated(Identity identity)
	{
		Platform.runLater(() -> refreshIdentities());
	}

	@Override
	public void onIdentityActivated(ch.hin.hinac2.identity.Identity identity)
	{
		Platform.runLater(() -> refreshIdentities());
	}

	/**
	 * Renewals leave the list as it is, so no rebuild is triggered.
	 */
	@Override
	public void onIdentityRenewed(ch.hin.hinac2.identity.Identity identity)
	{
	}

	@Override
	public void onIdentityLoggedOut(ch.hin.hinac2.identity.Identity identity)
	{
		Platform.runLater(() -> refreshIdentities());
	}

	/**
	 * A cancelled activation prompt leaves the list as it is.
	 */
	@Override
	public void onIdentityActivationPromptCancelled()
	{
	}
}
