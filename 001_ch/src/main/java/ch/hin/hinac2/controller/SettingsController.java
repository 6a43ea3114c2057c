/*
 * Runs the settings pane for autostart, session timeout and language. initialize fills both combo
 * boxes from parallel lists of label and value pairs, selects the entry matching the stored
 * configuration and only then attaches the change handlers, finally calling refresh to show the
 * autostart state. Each handler writes through a private setter that saves the configuration and
 * shows an error dialog on failure, then calls refresh. The timeout setter also hands the new
 * value to the identity manager, and the language setter shows a restart alert. SdkMigrationHelper
 * takes the timeout controls off the scene once the SDK's migrated property turns true.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.AccessClientException;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.ui.SdkMigrationHelper;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.OSHelper;
import ch.hin.hinac2.utils.RestartHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController extends MainContentController {

  private static final Logger LOGGER = LoggerFactory.getLogger(SettingsController.class);

  @FXML private Label autostartLabel;

  @FXML private CheckBox autostartCheckBox;

  @FXML private ComboBox<String> sessionTimeoutComboBox;

  @FXML private ComboBox<String> languageComboBox;

  @FXML private Node sessionTimeoutHeader;

  @FXML private Node sessionTimeoutDescription;

  private ResourceBundle resourceBundle;

  /**
   * Entry i matches combo item i, so the selected index picks the pair; values are milliseconds,
   * e.g. 900000 ms is 15 minutes.
   */
  private List<Pair<String, Integer>> sessionTimeouts;

  /**
   * Entry i matches combo item i; the values are the language codes stored in the configuration.
   */
  private List<Pair<String, String>> languages;

  @Override
  public void initialize(final URL location, final ResourceBundle resources) {
    LOGGER.debug("Initialized SettingsController");
    this.resourceBundle = resources;
    final Config config = ServiceLocator.instance().getConfiguration().getConfig();

    // The handler is attached only when autostart is available; otherwise refresh disables the
    // check box.
    if (!OSHelper.isAutostartDisabled()) {
      this.autostartCheckBox.setOnAction(
          event -> {
            // refresh reads the provider's real state afterwards, so a toggle that failed resets
            // the check box.
            this.setAutostartEnabled(this.autostartCheckBox.isSelected());
            this.refresh();
          });
    }

    this.sessionTimeouts = new ArrayList<>();
    this.sessionTimeouts.add(
        new Pair<>(resourceBundle.getString("settings.timeout.15m"), 900000));
    this.sessionTimeouts.add(
        new Pair<>(resourceBundle.getString("settings.timeout.30m"), 1800000));
    this.sessionTimeouts.add(
        new Pair<>(resourceBundle.getString("settings.timeout.1h"), 3600000));
    this.sessionTimeouts.add(
        new Pair<>(resourceBundle.getString("settings.timeout.2h"), 7200000));
    this.sessionTimeouts.add(
        new Pair<>(resourceBundle.getString("settings.timeout.4h"), 14400000));
    this.sessionTimeouts.add(
        new Pair<>(resourceBundle.getString("settings.timeout.8h"), 28800000));
    this.sessionTimeouts.add(
        new Pair<>(resourceBundle.getString("settings.timeout.12h"), 43200000));
    this.sessionTimeouts.forEach(t -> sessionTimeoutComboBox.getItems().add(t.getKey()));
    // Stored value in milliseconds, compared exactly against the list values.
    final int sessionTimeoutVal = config.getSessionTimeout();

    // index of the default timeout (2h)
    final OptionalInt defaultIndex =
        IntStream.range(0, sessionTimeouts.size())
            .filter(
                i -> Constants.DEFAULT_SESSION_TIMEOUT == this.sessionTimeouts.get(i).getValue().intValue())
            .findFirst();

    // Checked only when assertions are enabled; the fallback below calls getAsInt on this index.
    assert defaultIndex
            .isPresent()
        : "Inconsistent configuration, SessionTimeout combobox has to contain default timeout value 7200000";

    // Selection happens before the handler is attached, so it does not trigger a save; e.g. a
    // stored 3600000 selects index 2 (1h), while an unlisted 600000 takes the fallback branch.
    IntStream.range(0, sessionTimeouts.size())
        .filter(i -> sessionTimeoutVal == this.sessionTimeouts.get(i).getValue().intValue())
        .findFirst()
        .ifPresentOrElse(
            i -> sessionTimeoutComboBox.getSelectionModel().select(i),
            () -> {
              LOGGER.warn(
                  String.format(
                      "SessionTimeoutValue %s not matching any predefined combo box value, falling back to"
                          + " default value: %s ",
                      sessionTimeoutVal, Constants.DEFAULT_SESSION_TIMEOUT));
              // The fallback is saved and sent to the identity manager, not only shown.
              setSessionTimeout(Constants.DEFAULT_SESSION_TIMEOUT);
              sessionTimeoutComboBox.getSelectionModel().select(defaultIndex.getAsInt());
            });
    // Attached after the initial selection; each later pick saves the value at the same index in
    // sessionTimeouts.
    sessionTimeoutComboBox.setOnAction(
        event -> {
          this.setSessionTimeout(
              sessionTimeouts.get(sessionTimeoutComboBox.getSelectionModel().getSelectedIndex()).getValue());
          this.refresh();
        });

    // i18n languages
    this.languages = new ArrayList<>();
    this.languages.add(new Pair<>(resourceBundle.getString("settings.language.de"), "de"));
    this.languages.add(new Pair<>(resourceBundle.getString("settings.language.fr"), "fr"));
    this.languages.add(new Pair<>(resourceBundle.getString("settings.language.it"), "it"));
    this.languages.forEach(lang -> languageComboBox.getItems().add(lang.getKey()));
    // A missing or unknown code selects the first entry (de) without saving it, unlike the timeout
    // fallback.
    String language = config.getLanguage();

    OptionalInt languageIndex =
        IntStream.range(0, languages.size())
            .filter(
                i -> {
                  return languages.get(i).getValue().equals(language);
                })
            .findFirst();
    languageIndex.ifPresentOrElse(
        i -> languageComboBox.getSelectionModel().select(languageIndex.getAsInt()),
        () -> languageComboBox.getSelectionModel().select(0));
    // Attached after the initial selection for the same reason as the timeout handler.
    languageComboBox.setOnAction(
        event -> {
          this.setLanguage(
              languages.get(languageComboBox.getSelectionModel().getSelectedIndex()).getValue());
          this.refresh();
        });

    // Sets the autostart label and check box for the first time.
    this.refresh();

    // Remove the session timeout settings from the scene graph once the SDK migration is done.
    SdkMigrationHelper.removeWhenTrue(
        weakHolder,
        ServiceLocator.instance().getAllaVioSdk().migratedProperty(),
        sessionTimeoutHeader,
        sessionTimeoutComboBox,
        sessionTimeoutDescription);
  }

  /**
   * Reads the autostart state from the provider on every call instead of trusting the check box.
   */
  private void refresh() {
    if (OSHelper.isAutostartDisabled()) {
      this.autostartLabel.setText(resourceBundle.getString("settings.autostart.disabled"));
      this.autostartCheckBox.setSelected(false);
      this.autostartCheckBox.setDisable(true);
    } else {
      this.autostartLabel.setText(resourceBundle.getString("settings.autostart.description"));
      boolean autostartEnabled = ServiceLocator.instance().getAutostartProvider().isAutostartEnabled();
      this.autostartCheckBox.setSelected(autostartEnabled);
      this.autostartCheckBox.setDisable(false);
    }
  }

  /**
   * A failure only shows an error; the caller's refresh then restores the check box.
   */
  private void setAutostartEnabled(boolean autostartEnabled) {
    ServiceLocator locator = ServiceLocator.instance();
    try {
      locator.getAutostartProvider().setAutostartEnabled(autostartEnabled);
    } catch (AccessClientException e) {
      LOGGER.error("Failed to toggle autostart", e);
      ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.autostart_enable_failed"));
    }
  }

  private void setSessionTimeout(int sessionTimeout) {
    Configuration configuration = ServiceLocator.instance().getConfiguration();
    int previousSessionTimeout = configuration.getConfig().getSessionTimeout();
    // Re-selecting the current value skips saving and the identity manager call.
    if (sessionTimeout != previousSessionTimeout) {
      LOGGER.info("Setting new session timeout: {} ms", sessionTimeout);
      try {
        configuration.getConfig().setSessionTimeout(sessionTimeout);
        configuration.save();
        // The running identity manager is told only after the save succeeded; a save failure
        // puts the previous value back in the in-memory config.
        ServiceLocator.instance().getIdentityManager().changeSessionTimeout(sessionTimeout);
      } catch (ConfigurationException e) {
        configuration.getConfig().setSessionTimeout(previousSessionTimeout);
        LOGGER.error("Failed to set session timeout", e);
        ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.config_update_failed"));
      }
    }
  }

  /**
   * The restart alert appears only after the save succeeded; an unchanged code does nothing.
   */
  private void setLanguage(String language) {
    Configuration configuration = ServiceLocator.instance().getConfiguration();
    if (!configuration.getConfig().getLanguage().equals(language)) {
      LOGGER.info("Setting language to: {}", language);
      try {
        configuration.getConfig().setLanguage(language);
        configuration.save();
        RestartHelper.showRestartNecessaryAlert(this.resourceBundle);
      } catch (ConfigurationException e) {
        LOGGER.error("Failed to set language", e);
        ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.config_update_failed"));
      }
    }
  }
}
