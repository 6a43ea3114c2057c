/*
 * Drives the client's JavaFX screens. Each test gets a fresh Client in a temporary directory and
 * opens a view, either in a window of its own through show or inside the main window through main.
 * It then fills fields, fires controls and checks the screen as well as the Client's
 * configuration, identity manager, server and runtime properties. Node work goes through Fx.run,
 * Fx.call or Fx.later, dialogs are answered with Fx.answer, and background outcomes are awaited
 * with Fx.until. Windows opened by the helpers are kept in stages and closed after each test, and
 * methods are ordered so the environment switch runs last.
 */
package ch.hin.hinac2.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.hin.hinac2.Client;
import ch.hin.hinac2.Fx;
import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.config.JSONConfiguration;
import ch.hin.hinac2.identity.AuthenticationContext;
import ch.hin.hinac2.identity.AuthenticationSource;
import ch.hin.hinac2.identity.ChangePasswordContext;
import ch.hin.hinac2.config.beans.Identity;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The screens under Xvfb, through their controllers and the services joined as the client joins
 * them, with the stand-in sign-in service.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScreensTest {

    /**
     * Every FXML view of the client; the first test loads each of them in three languages.
     */
    private static final List<String> VIEWS = List.of("/main.fxml", "/identity_management.fxml", "/identity_registration.fxml",
            "/status_checks.fxml", "/general_settings.fxml", "/network_settings.fxml", "/card_settings.fxml",
            "/extended_settings.fxml", "/identity_management_identity.fxml", "/identity_management_identity_collapsed.fxml",
            "/login.fxml", "/change_password_prompt.fxml", "/remove_identity_prompt.fxml", "/about_dialog.fxml");

    @TempDir
    Path dir;

    private Client client;
    /**
     * German Swiss bundle, used both to load the screens and to build the expected texts in
     * assertions.
     */
    private final ResourceBundle german = ResourceBundle.getBundle("LangStrings", new Locale("de", "CH"));
    /**
     * Copy-on-write lists, so a test can iterate them while entries are appended from other
     * threads without a ConcurrentModificationException.
     */
    private final List<Stage> stages = new CopyOnWriteArrayList<>();
    /**
     * Strings recorded by the listeners, such as "failed true" or "success prompted", which tests
     * check or wait for.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Identities handed to onSuccessfulLogin, in arrival order.
     */
    private final List<Identity> loggedIn = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        // A new Client per test keeps identities, configuration and server state from carrying
        // over between tests.
        client = new Client(dir.toFile());
    }

    @AfterEach
    void tearDown() {
        // Closes every window opened through show or main.
        Fx.later(() -> stages.forEach(Stage::close));
    }

    /** Loads a view into a window of its own, as the client shows its prompts. */
    private <T> T show(String fxml, Object controller) throws Exception {
        return Fx.call(() -> {
            FXMLLoader loader = Fx.loader(fxml, german);
            // With a controller given, the factory hands that one instance to the loader whatever
            // type the FXML asks for. With null, the loader creates the controller itself, and
            // that controller is returned.
            if (controller != null) {
                loader.setControllerFactory(type -> controller);
            }
            Pane root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.getScene().getStylesheets().add(getClass().getResource("/styles.css").toString());
            stage.show();
            // Recorded for tearDown. Tests that read stages.get(0) rely on this being the first
            // window the test opened.
            stages.add(stage);
            return loader.getController();
        });
    }

    /** Opens the main window on a page, as AccessClientApp.createInitialScene does. */
    private Parent main(MainController.Content content) throws Exception {
        return Fx.call(() -> {
            FXMLLoader loader = Fx.loader("/main.fxml", german);
            Pane root = loader.load();
            Stage stage = new Stage();
            MainController controller = loader.getController();
            // The controller gets its stage and is switched to the requested page before the scene
            // is set and shown.
            controller.setStage(stage);
            controller.switchToContent(content);
            stage.setScene(new Scene(root));
            stage.show();
            stages.add(stage);
            return root;
        });
    }

    private static void click(Node node) {
        // The arguments after the button give click count 1, no modifier keys, the primary button
        // down, synthesized true and no pick result. Each call fires one single click, so repeated
        // clicks mean repeated events.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    @Test
    void everyViewLoadsWithItsControllerInEveryLanguage() throws Exception {
        // An identity is registered first, because the LoginController below needs an
        // AuthenticationContext holding one.
        Identity identity = client.register("views");
        for (String language : List.of("de", "fr", "it")) {
            ResourceBundle bundle = ResourceBundle.getBundle("LangStrings", new Locale(language, "CH"));
            for (String view : VIEWS) {
                Object controller = Fx.call(() -> {
                    FXMLLoader loader = Fx.loader(view, bundle);
                    // LoginController is built here with its context as a constructor argument.
                    // Every other controller comes from its no-argument constructor, and
                    // reflection failures surface as IllegalStateException.
                    loader.setControllerFactory(type -> {
                        try {
                            return type == LoginController.class
                                    ? new LoginController(new AuthenticationContext(AuthenticationSource.USER_EXPLICIT, identity, null))
                                    : type.getDeclaredConstructor().newInstance();
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    Pane root = loader.load();
                    assertNotNull(root);
                    return loader.getController();
                });
                // Only the two identity_management_identity views load without a controller; every
                // other view must produce one.
                assertEquals(view.startsWith("/identity_management_identity"), controller == null, view);
            }
            // In each language this text must begin with a space.
            assertTrue(bundle.getString("cardSettings.deprecationInfo3").startsWith(" "), language);
        }
        assertEquals("Connexion", ResourceBundle.getBundle("LangStrings", new Locale("fr", "CH")).getString("login.title"));
        assertEquals("Accesso", ResourceBundle.getBundle("LangStrings", new Locale("it", "CH")).getString("login.title"));
        // With French as the default locale, a de_CH lookup still yields the German title, so the
        // default locale does not replace the requested bundle. The finally block then sets the
        // default to Locale.GERMANY.
        Locale.setDefault(Locale.FRENCH);
        try {
            assertEquals("Anmelden", ResourceBundle.getBundle("LangStrings", new Locale("de", "CH")).getString("login.title"));
        } finally {
            Locale.setDefault(Locale.GERMANY);
        }
    }

    @Test
    void registrationScreenRegistersAnIdentity() throws Exception {
        // The server knows the user with init password QRST-5678, while the form enters "Screen"
        // and "qrst5678". The identity is then found under "screen", so the input is accepted in
        // that case and without the dash.
        client.server.addUser("screen", "QRST-5678", "screen@acme.example");
        Parent root = main(MainController.Content.IDENTITY_REGISTRATION);
        Fx.run(() -> {
            ((TextField) Fx.node(root, "hinIdentityField")).setText("Screen");
            ((TextField) Fx.node(root, "initPasswordField")).setText("qrst5678");
            ((TextField) Fx.node(root, "passphraseField")).setText(Client.PASSPHRASE);
            ((TextField) Fx.node(root, "passphraseConfirmField")).setText(Client.PASSPHRASE);
            ((Button) Fx.node(root, "registerButton")).fire();
        });
        // Registration ends in a dialog answered with its FINISH button; afterwards the page shows
        // the active identity pane.
        Fx.answer(ButtonData.FINISH);
        assertNotNull(client.configuration.getConfig().getIdentity(HINEnv.PROD, "screen"));
        Fx.until(() -> Fx.node(root, "activeIdentityPane") != null);
    }

    /** Shows the login prompt for an identity; its listener records what happens. */
    private Parent showLogin(Identity identity) throws Exception {
        // The listener is attached after the window is shown and records outcomes in events and
        // loggedIn.
        LoginController controller = new LoginController(new AuthenticationContext(AuthenticationSource.USER_EXPLICIT, identity, null));
        show("/login.fxml", controller);
        controller.setListener(new LoginController.LoginControllerListener() {
            public void onSuccessfulLogin(Identity identity, boolean firstTimeLogin, boolean identityMigrated, boolean ldifChecked) {
                loggedIn.add(identity);
                events.add("success " + identity.getHinId());
            }

            public void onSuccessfulReauthentication(ch.hin.hinac2.identity.Identity identity) {
            }

            public void onLoginFailed(boolean retryPossible) {
                events.add("failed " + retryPossible);
            }

            public void onCancel() {
            }

            public void onInactivityTimeout() {
            }

            public void onForgotPassphrase() {
                events.add("forgot");
            }
        });
        // The login window is the test's first window, so its root is stages.get(0).
        return Fx.call(() -> stages.get(0).getScene().getRoot());
    }

    private static void logIn(Parent loginPrompt, String passphrase) throws Exception {
        Fx.run(() -> {
            ((TextField) Fx.node(loginPrompt, "passphraseField")).setText(passphrase);
            ((Button) Fx.node(loginPrompt, "loginButton")).fire();
        });
    }

    @Test
    void loginPromptActivatesWithTheRightPassphraseOnly() throws Exception {
        Parent root = showLogin(client.register("prompted"));
        logIn(root, "wrong");
        // A wrong passphrase opens an error dialog whose text contains error.wrong_passphrase. The
        // listener then reports a failure with retry possible.
        assertTrue(Fx.answer(ButtonData.OK_DONE).contains(german.getString("error.wrong_passphrase")));
        Fx.until(() -> events.contains("failed true"));

        logIn(root, Client.PASSPHRASE);
        Fx.until(() -> events.contains("success prompted"));
        // A successful login also makes this identity the identity manager's active one.
        assertEquals("prompted", client.identityManager.getActiveIdentity().orElseThrow().getHinId());

        // There is no polling here: the "forgot" event is expected as soon as the fire has run.
        Fx.run(() -> ((javafx.scene.control.Hyperlink) Fx.node(root, "forgotPassphraseLink")).fire());
        assertTrue(events.contains("forgot"));
    }

    @Test
    void loginWithAnImportedIdentityHandsOnTheMigratedOneForTheForcedChange() throws Exception {
        logIn(showLogin(client.importFromOldClient("carried", dir)), Client.PASSPHRASE);
        Fx.until(() -> events.contains("success carried"));
        // The identity passed to onSuccessfulLogin must accept a passphrase change and unlock with
        // the new passphrase. This shows the listener receives the migrated identity.
        client.identityManager.changePassphrase(loggedIn.get(0), Client.PASSPHRASE, "Another-Long-Passphrase-77");
        assertEquals("carried", client.identityManager.unlockIdentity(loggedIn.get(0), "Another-Long-Passphrase-77").getHinId());
    }

    @Test
    void changePassphrasePromptChangesItAndAForcedOneCanBePostponed() throws Exception {
        Identity identity = client.register("changer");
        ChangePasswordController forced = show("/change_password_prompt.fxml", null);
        Fx.run(() -> {
            forced.setListener(new ChangePasswordController.Listener() {
                public void onSuccessfulPasswordChange() {
                    events.add("changed");
                }

                public void onCancel() {
                    events.add("postponed");
                }
            });
            // EXPIRED marks the change as forced. The postpone button is then visible and the
            // cancel button hidden, and postponing calls onCancel and counts one postponement for
            // the identity.
            forced.setContext(identity, ChangePasswordContext.EXPIRED);
        });
        Parent root = Fx.call(() -> stages.get(0).getScene().getRoot());
        assertTrue(Fx.call(() -> Fx.node(root, "postponeButton").isVisible() && !Fx.node(root, "cancelButton").isVisible()));
        Fx.run(() -> ((Button) Fx.node(root, "postponeButton")).fire());
        assertEquals(List.of("postponed"), events);
        assertEquals(1, client.runtimeProperties.getNumberOfPostponedPasswordChanges("changer"));

        // Completing the change is confirmed in a dialog and reported through
        // onSuccessfulPasswordChange, and it resets the postponement count to 0.
        changeFromPrompt(root);
        Fx.answer(ButtonData.OK_DONE);
        Fx.until(() -> events.contains("changed"));
        assertEquals("changer", client.identityManager.unlockIdentity(identity, "Another-Long-Passphrase-77").getHinId());
        assertEquals(0, client.runtimeProperties.getNumberOfPostponedPasswordChanges("changer"));
    }

    private static void changeFromPrompt(Parent prompt) {
        // Queued with Fx.later instead of awaited, so the caller can go on to answer the dialog
        // the change opens.
        Fx.later(() -> {
            ((TextField) Fx.node(prompt, "oldPasswordField")).setText(Client.PASSPHRASE);
            ((TextField) Fx.node(prompt, "newPasswordField1")).setText("Another-Long-Passphrase-77");
            ((TextField) Fx.node(prompt, "newPasswordField2")).setText("Another-Long-Passphrase-77");
            ((Button) Fx.node(prompt, "changePasswordButton")).fire();
        });
    }

    private static Parent openChangePrompt() {
        // Searches every open window, including those the client opened itself, for a root holding
        // a changePasswordButton; null means no change prompt is open. Checked exceptions are
        // rethrown unchecked so the method fits inside Fx.until lambdas.
        try {
            return Fx.call(() -> Window.getWindows().stream().filter(window -> window.getScene() != null)
                    .map(window -> window.getScene().getRoot())
                    .filter(root -> root.lookup("#changePasswordButton") != null).findFirst().orElse(null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void voluntaryChangeFromTheIdentitiesPageConfirmsItAndClosesThePrompt() throws Exception {
        Identity identity = client.register("voluntary");
        // The identity is activated before the page opens, so the active identity pane and its
        // change link exist.
        client.identityManager.activateIdentity(identity, Client.PASSPHRASE);
        Parent root = main(MainController.Content.IDENTITY_MANAGEMENT);
        Fx.later(() -> ((Hyperlink) Fx.node(Fx.node(root, "activeIdentityPane"), "changePassphraseLink")).fire());
        // The client opens this prompt itself rather than through show, so it is found by
        // searching the windows.
        Fx.until(() -> openChangePrompt() != null);
        changeFromPrompt(openChangePrompt());
        // Fx.answer returns the dialog's text, here the success title and content joined by a
        // space. Once it is answered, the prompt must be closed.
        assertEquals(german.getString("changepwd.successTitle") + " " + german.getString("changepwd.successContent"),
                Fx.answer(ButtonData.OK_DONE));
        assertNull(openChangePrompt());
        assertEquals("voluntary", client.identityManager.unlockIdentity(identity, "Another-Long-Passphrase-77").getHinId());
    }

    @Test
    void removePromptRevokesAndRemovesTheIdentity() throws Exception {
        Identity identity = client.register("leaving");
        RemoveIdentityController controller = show("/remove_identity_prompt.fxml", null);
        Fx.run(() -> {
            controller.setIdentityToRemove(identity);
            controller.setListener(new RemoveIdentityController.Listener() {
                public void onSuccessfulRemoval() {
                    events.add("removed");
                }

                public void onCancel() {
                }
            });
        });
        Parent root = Fx.call(() -> stages.get(0).getScene().getRoot());
        Fx.run(() -> {
            ((TextField) Fx.node(root, "passwordField")).setText(Client.PASSPHRASE);
            ((Button) Fx.node(root, "removeIdentityButton")).fire();
        });
        // The removal is confirmed in a dialog. The identity is then gone from the configuration,
        // and the server has no public key for it.
        Fx.answer(ButtonData.OK_DONE);
        Fx.until(() -> events.contains("removed"));
        assertNull(client.configuration.getConfig().getIdentity(HINEnv.PROD, "leaving"));
        assertNull(client.server.publicKeyOf("leaving"));
    }

    @Test
    void identityManagementShowsTheIdentitiesAndLogsOut() throws Exception {
        client.register("first");
        // Two identities with the second one active, so one identity is counted under
        // otherIdentities.
        client.identityManager.activateIdentity(client.register("second"), Client.PASSPHRASE);
        Parent root = main(MainController.Content.IDENTITY_MANAGEMENT);
        Node active = Fx.node(root, "activeIdentityPane");
        assertEquals("second", Fx.call(() -> ((Label) Fx.node(active, "hinLoginName")).getText()));
        assertEquals(String.format(german.getString("identityManagement.otherIdentities"), 1),
                Fx.call(() -> ((Label) Fx.node(root, "otherIdentitiesLabel")).getText()));
        // On the active pane this button logs out, leaving no active identity.
        Fx.run(() -> ((Button) Fx.node(active, "logInLogOutButton")).fire());
        assertTrue(client.identityManager.getActiveIdentity().isEmpty());
    }

    @Test
    void generalSettingsChangeTheSessionTimeoutAndTheLanguage() throws Exception {
        Parent root = main(MainController.Content.GENERAL_SETTINGS);
        Fx.run(() -> {
            ComboBox<?> timeout = Fx.node(root, "sessionTimeoutComboBox");
            // Index 0 of the timeout list is 900_000 and index 2 of the language list is "it", as
            // the saved file shows. Selecting alone saves; no save button is pressed.
            timeout.getSelectionModel().select(0);
            ComboBox<?> language = Fx.node(root, "languageComboBox");
            language.getSelectionModel().select(2);
        });
        JSONConfiguration saved = new JSONConfiguration(dir.toFile());
        assertEquals(900_000, saved.getConfig().getSessionTimeout());
        assertEquals("it", saved.getConfig().getLanguage());

        // Autostart is a launch agent plist under the user's home. It is deleted first so that
        // only this run's toggle can create it; the first fire writes it and the second removes
        // it.
        java.nio.file.Path agent = java.nio.file.Paths.get(System.getProperty("user.home"), "Library/LaunchAgents/ch.hin.client.plist");
        java.nio.file.Files.deleteIfExists(agent);
        Fx.run(() -> ((CheckBox) Fx.node(root, "autostartCheckBox")).fire());
        assertTrue(java.nio.file.Files.readString(agent).contains("<string>ch.hin.client</string>"));
        Fx.run(() -> ((CheckBox) Fx.node(root, "autostartCheckBox")).fire());
        assertFalse(java.nio.file.Files.exists(agent));
    }

    @Test
    void networkSettingsResetTheFormAndLeaveTheConfigurationAlone() throws Exception {
        client.configuration.getConfig().setCorporateProxyHost("proxy.example");
        client.configuration.getConfig().setCorporateProxyPort(3128);
        Parent root = main(MainController.Content.NETWORK_SETTINGS);
        // Reset restores the form's defaults, an empty corporate host and HTTP port 5016, without
        // changing the stored configuration.
        Fx.run(() -> ((Button) Fx.node(root, "resetButton")).fire());
        assertEquals("", Fx.call(() -> ((TextField) Fx.node(root, "corporateProxyHost")).getText()));
        assertEquals("5016", Fx.call(() -> ((TextField) Fx.node(root, "http")).getText()));
        assertEquals("proxy.example", client.configuration.getConfig().getCorporateProxyHost());
    }

    @Test
    void networkSettingsSaveNewPortsAndRestartTheServices() throws Exception {
        // The client API is running before the port change, so saving must move it to the new
        // port.
        client.services.getClientAPI().start();
        int newPort;
        // The OS assigns a free port, which is released again when the socket closes and then
        // serves as the new port.
        try (ServerSocket socket = new ServerSocket(0)) {
            newPort = socket.getLocalPort();
        }
        Parent root = main(MainController.Content.NETWORK_SETTINGS);
        Fx.run(() -> {
            TextField clientApi = Fx.node(root, "clientApi");
            clientApi.setText(String.valueOf(newPort));
            // commitValue commits the typed text to the field's value before saving.
            clientApi.commitValue();
        });
        Fx.later(() -> ((Button) Fx.node(root, "saveButton")).fire());
        Fx.answer(ButtonData.OK_DONE);
        try {
            // Polled until the status endpoint answers 200 on the new port; a connection error
            // counts as not yet.
            Fx.until(() -> {
                try {
                    return ((java.net.HttpURLConnection) new java.net.URL("http://localhost:" + newPort + "/clientapi/status")
                            .openConnection()).getResponseCode() == 200;
                } catch (java.io.IOException e) {
                    return false;
                }
            });
            assertEquals(newPort, new JSONConfiguration(dir.toFile()).getConfig().getLegacy().getClientApiPort());
        } finally {
            client.services.getClientAPI().stop();
            client.services.getWebProxy().stop();
            client.services.getImapProxy().stop();
            client.services.getPop3Proxy().stop();
            client.services.getSmtpProxy().stop();
        }
    }

    @Test
    void extendedSettingsCheckForUpdatesAndAboutTogglesDebugLogging() throws Exception {
        // An update is published so the check has something to find. Before any check, the label
        // says never.
        client.server.publishUpdate("1.0.0-1", "old.pkg", new byte[] { 1 }, "atLeisure");
        Parent root = main(MainController.Content.EXTENDED_SETTINGS);
        String before = Fx.call(() -> ((Label) Fx.node(root, "updateInfoLabel")).getText());
        assertTrue(before.contains(german.getString("settings.checkForUpdates.never")), before);
        assertEquals(german.getString("settings.checkForUpdates.checkNow"), Fx.call(() -> ((Button) Fx.node(root, "checkForUpdatesButton")).getText()));
        Fx.run(() -> ((Button) Fx.node(root, "checkForUpdatesButton")).fire());
        // The check runs in the background: first the runtime properties get a check date, then
        // the label stops saying never.
        Fx.until(() -> client.runtimeProperties.getLastUpdateCheckDate() > 0);
        Fx.until(() -> {
            try {
                return !Fx.call(() -> ((Label) Fx.node(root, "updateInfoLabel")).getText()).contains(german.getString("settings.checkForUpdates.never"));
            } catch (Exception e) {
                return false;
            }
        });

        Fx.later(() -> ((javafx.scene.control.Hyperlink) Fx.node(root, "aboutLink")).fire());
        // The about dialog is found by its debugLogCheckBox in any open window.
        Fx.until(() -> {
            try {
                return Fx.call(() -> javafx.stage.Window.getWindows().stream()
                        .anyMatch(w -> w.getScene() != null && w.getScene().lookup("#debugLogCheckBox") != null));
            } catch (Exception e) {
                return false;
            }
        });
        Fx.later(() -> javafx.stage.Window.getWindows().stream().filter(w -> w.getScene().lookup("#debugLogCheckBox") != null)
                .findFirst().map(w -> (CheckBox) w.getScene().lookup("#debugLogCheckBox")).ifPresent(CheckBox::fire));
        // Turning on debug logging asks for a restart in a dialog and saves the flag to the
        // configuration file.
        assertTrue(Fx.answer(ButtonData.OK_DONE).contains(german.getString("info.restartNecessary.content")));
        assertTrue(new JSONConfiguration(dir.toFile()).getConfig().isDebug());
    }

    /** Last: the switch ends the JavaFX platform, as it ends the client. */
    @Test
    @SuppressWarnings("unchecked")
    @Order(Integer.MAX_VALUE)
    void fiveClicksOnTheLogoSwitchTheEnvironment() throws Exception {
        Parent root = main(MainController.Content.GENERAL_SETTINGS);
        // Five separate click events on the logo open the environment dialog.
        Fx.later(() -> {
            for (int i = 0; i < 5; i++) {
                click(Fx.node(root, "hinLogo"));
            }
        });
        Fx.until(() -> {
            try {
                // The dialog is the window whose root is a DialogPane containing a combo box. peek
                // selects PREPROD in it, while the count tells whether such a window exists yet.
                return Fx.call(() -> javafx.stage.Window.getWindows().stream()
                        .filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof javafx.scene.control.DialogPane)
                        .map(w -> (ComboBox<?>) w.getScene().getRoot().lookup(".combo-box")).filter(java.util.Objects::nonNull)
                        .peek(choice -> ((ComboBox<String>) choice).getSelectionModel().select("PREPROD")).count() > 0);
            } catch (Exception e) {
                return false;
            }
        });
        Fx.answer(ButtonData.OK_DONE);
        // Each poll reads client.config afresh until the saved environment is PREPROD.
        Fx.until(() -> {
            try {
                return new JSONConfiguration(dir.toFile()).getConfig().getHINEnv() == HINEnv.PREPROD;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void statusChecksScreenRunsTheChecks() throws Exception {
        // With an active identity, the expected results are that the platform and authentication
        // checks pass and the connectivity check fails.
        client.identityManager.activateIdentity(client.register("status"), Client.PASSPHRASE);
        Parent root = main(MainController.Content.STATUS_CHECKS);
        Fx.run(() -> ((Button) Fx.node(root, "checkNowButton")).fire());
        Fx.until(() -> client.services.getStatusChecks().getLastCheckDate() != null);
        Fx.until(() -> {
            try {
                return Fx.call(() -> ((ImageView) Fx.node(root, "platformCheckImageView")).getImage().getUrl().endsWith("check-icon.png")
                        && ((ImageView) Fx.node(root, "authCheckImageView")).getImage().getUrl().endsWith("check-icon.png")
                        && ((ImageView) Fx.node(root, "connectivityCheckImageView")).getImage().getUrl().endsWith("failure-icon.png"));
            } catch (Exception e) {
                return false;
            }
        });
        // The three icons must differ at pixel (8, 8), so success, failure and inactive states are
        // told apart by the image itself and not only by file name.
        assertEquals(3, java.util.stream.Stream.of("/check-icon.png", "/failure-icon.png", "/inactive-icon.png")
                .map(icon -> new javafx.scene.image.Image(icon).getPixelReader().getArgb(8, 8)).distinct().count());
    }
}
