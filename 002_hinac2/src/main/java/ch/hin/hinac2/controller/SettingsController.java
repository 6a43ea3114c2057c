/*
 * Shows and applies the general settings: system proxy, autostart, session timeout and language.
 * Each control's action handler applies the choice at once through the configuration, the
 * autostart provider or the system proxy manager. It then calls refresh, which re-reads both check
 * boxes from those sources, so a change that failed is shown unticked again. The combo boxes hold
 * only display labels. The parallel pair lists map a selected index back to the stored value, so
 * each list and its combo items must stay in the same order. Failures are logged and shown in an
 * error dialog, not thrown.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.AccessClientException;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.systemproxy.SystemProxyException;
import ch.hin.hinac2.systemproxy.SystemProxyManager;
import ch.hin.hinac2.systemproxy.SystemProxySettingsStorage;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.ErrorMessageHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController extends MainContentController {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsController.class);

    @FXML
    private CheckBox systemProxyCheckBox;

    @FXML
    private CheckBox autostartCheckBox;

    /**
     * Items are the label strings from sessionTimeouts, in the same order, so a selected index is
     * also an index into that list.
     */
    @FXML
    private ComboBox sessionTimeoutComboBox;

    @FXML
    private ComboBox languageComboBox;

    private ResourceBundle resourceBundle;
    /**
     * Pairs of display label and stored value. Position in each list equals position in its combo
     * box.
     */
    private List<Pair<String, Integer>> sessionTimeouts;
    private List<Pair<String, String>> languages;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        LOGGER.debug("Initialized SettingsController");
        resourceBundle = resources;

        Configuration configuration = ServiceLocator.instance().getConfiguration();
        final Config config = configuration.getConfig();

        autostartCheckBox.setOnAction(event -> {
            setAutostartEnabled(autostartCheckBox.isSelected());
            // refresh reads the autostart state back from the provider, so after a failed toggle
            // the check box returns to the real state.
            refresh();
        });

        systemProxyCheckBox.setOnAction(event -> {
            // setSystemProxy stores false when enabling fails, and refresh then unticks the box.
            setSystemProxy(systemProxyCheckBox.isSelected());
            refresh();
        });

        // timeout values in milliseconds
        sessionTimeouts = new ArrayList<>();
        // Values are in milliseconds. For example, 15 min is 15 × 60 × 1000 = 900000, and 12 h is
        // 43200000.
        sessionTimeouts.add(new Pair<>(resourceBundle.getString("settings.timeout.15m"), 900000));
        sessionTimeouts.add(new Pair<>(resourceBundle.getString("settings.timeout.30m"), 1800000));
        sessionTimeouts.add(new Pair<>(resourceBundle.getString("settings.timeout.1h"), 3600000));
        sessionTimeouts.add(new Pair<>(resourceBundle.getString("settings.timeout.2h"), 7200000));
        sessionTimeouts.add(new Pair<>(resourceBundle.getString("settings.timeout.4h"), 14400000));
        sessionTimeouts.add(new Pair<>(resourceBundle.getString("settings.timeout.8h"), 28800000));
        sessionTimeouts.add(new Pair<>(resourceBundle.getString("settings.timeout.12h"), 43200000));
        sessionTimeouts.forEach(pair -> sessionTimeoutComboBox.getItems().add(pair.getKey()));

        int sessionTimeoutValue = config.getSessionTimeout();

        // The assert runs only when assertions are enabled. The fallback below calls getAsInt,
        // which throws NoSuchElementException if this index is empty.
        OptionalInt indexOfDefaultTimeout = IntStream.range(0, sessionTimeouts.size())
                .filter(i -> Constants.DEFAULT_SESSION_TIMEOUT == sessionTimeouts.get(i).getValue())
                .findFirst();
        assert indexOfDefaultTimeout.isPresent() : "Inconsistent configuration, SessionTimeout combobox has to contain default timeout value 7200000";

        // Needs an exact millisecond match. A stored 3600000 selects index 2. A stored 1000000
        // matches nothing, so the fallback writes the default to the configuration and selects it.
        IntStream.range(0, sessionTimeouts.size())
                .filter(i -> sessionTimeoutValue == sessionTimeouts.get(i).getValue())
                .findFirst()
                .ifPresentOrElse(
                        i -> sessionTimeoutComboBox.getSelectionModel().select(i),

                        () -> {
                            LOGGER.warn(String.format("SessionTimeoutValue %s not matching any predefined combo box value, falling back to default value: %s ", sessionTimeoutValue, Constants.DEFAULT_SESSION_TIMEOUT));
                            setSessionTimeout(Constants.DEFAULT_SESSION_TIMEOUT);
                            sessionTimeoutComboBox.getSelectionModel().select(indexOfDefaultTimeout.getAsInt());
                        }
                );

        // The combo box fires its action on any value change, including the programmatic select
        // above. Attaching the handler only here keeps initialization from calling
        // setSessionTimeout.
        sessionTimeoutComboBox.setOnAction(event -> {
            setSessionTimeout(sessionTimeouts.get(sessionTimeoutComboBox.getSelectionModel().getSelectedIndex()).getValue());
            refresh();
        });

        languages = new ArrayList<>();
        languages.add(new Pair<>(resourceBundle.getString("settings.language.de"), "de"));
        languages.add(new Pair<>(resourceBundle.getString("settings.language.fr"), "fr"));
        languages.add(new Pair<>(resourceBundle.getString("settings.language.it"), "it"));

        languages.forEach(pair -> languageComboBox.getItems().add(pair.getKey()));


        // Unlike the session timeout, an unknown stored language, such as "en", only selects the
        // first entry and writes nothing to the configuration.
        String languageValue = config.getLanguage();
        final OptionalInt indexOfLanguage = IntStream.range(0, languages.size())
                .filter(i -> languages.get(i).getValue().equals(languageValue))
                .findFirst();
        indexOfLanguage.ifPresentOrElse(
                        i -> languageComboBox.getSelectionModel().select(indexOfLanguage.getAsInt()),
                        () -> languageComboBox.getSelectionModel().select(0)
        );

        languageComboBox.setOnAction(event -> {
            setLanguage(languages.get(languageComboBox.getSelectionModel().getSelectedIndex()).getValue());
            refresh();
        });

        // Sets the check boxes for the first time. Their action handlers do not run on this
        // programmatic setSelected.
        this.refresh();
    }

    /**
     * Reads state fresh from its sources on every call and keeps no copy in this controller.
     */
    private void refresh() {
        Configuration configuration = ServiceLocator.instance().getConfiguration();
        final Config config = configuration.getConfig();
        boolean systemProxyEnabled = config.isSystemProxy();
        boolean autostartEnabled = ServiceLocator.instance().getAutostartProvider().isAutostartEnabled();

        systemProxyCheckBox.setSelected(systemProxyEnabled);
        autostartCheckBox.setSelected(autostartEnabled);
    }

    private void setAutostartEnabled(boolean enabled) {
        ServiceLocator serviceLocator = ServiceLocator.instance();
        try {
            serviceLocator.getAutostartProvider().setAutostartEnabled(enabled);
        } catch (AccessClientException e) {
            LOGGER.error("Failed to toggle autostart", e);
            ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.autostart_enable_failed"));
        }
    }

    private void setSystemProxy(boolean enabled) {
        LOGGER.info("Setting system proxy configuration: {}", enabled);
        ServiceLocator serviceLocator = ServiceLocator.instance();

        Configuration configuration = serviceLocator.getConfiguration();

        SystemProxyManager systemProxyManager = serviceLocator.getSystemProxyManager();
        SystemProxySettingsStorage systemProxySettingsStorage = serviceLocator.getSystemProxySettingsStorage();
        if (enabled) {
            try {
                // The proxy points at localhost on the legacy HTTP proxy port. The returned map is
                // stored so that the disable branch can load it and pass it back.
                Map<String, String> proxySettings = systemProxyManager.enableSystemProxy("localhost", configuration.getConfig().getLegacy().getHttpProxyPort());
                systemProxySettingsStorage.storeSettings(proxySettings);
            } catch (SystemProxyException e) {
                // The flag stays off when the system proxy could not be set.
                enabled = false;
                ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.system_proxy_registration_failed"));
            }
        } else {
            try {
                Map<String, String> previousSystemProxySettings = systemProxySettingsStorage.loadSettings();
                // A null result means nothing was stored. The disable call is then skipped, but
                // false is still saved below.
                if (previousSystemProxySettings!=null) {
                    systemProxyManager.disableSystemProxy(previousSystemProxySettings);
                }
            } catch (SystemProxyException e) {
                // A failed disable shows a dialog, but the flag below is still saved as false.
                ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.system_proxy_deregistration_failed"));
            }
        }

        // The flag is saved after the system proxy call; the user is told when the save fails.
        configuration.getConfig().setSystemProxy(enabled);
        try {
            configuration.save();
        } catch (ConfigurationException e) {
            LOGGER.error("Failed to save configuration", e);
            ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.config_update_failed"));
        }
    }

    private void setSessionTimeout(int sessionTimeout) {
        Configuration configuration = ServiceLocator.instance().getConfiguration();
        int previousSessionTimeout = configuration.getConfig().getSessionTimeout();
        // The same value is a no-op, so re-selecting the current entry neither saves nor updates
        // the identity manager.
        if (sessionTimeout != previousSessionTimeout) {
            LOGGER.info("Setting new session timeout: {} ms", sessionTimeout);
            try {
                // If save throws, the in-memory config gets the previous value back and the
                // identity manager is not updated.
                configuration.getConfig().setSessionTimeout(sessionTimeout);
                configuration.save();
                ServiceLocator.instance().getIdentityManager().changeSessionTimeout(sessionTimeout);
            } catch (ConfigurationException e) {
                configuration.getConfig().setSessionTimeout(previousSessionTimeout);
                LOGGER.error("Failed to set session timeout", e);
                ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.config_update_failed"));
            }
        }
    }

    private void setLanguage(String language) {
        Configuration configuration = ServiceLocator.instance().getConfiguration();
        // Skips the save when the language is unchanged. If the save fails, the new language stays
        // in the in-memory config, unlike the session timeout, which is rolled back.
        if (!configuration.getConfig().getLanguage().equals(language)) {
            LOGGER.info("Setting language to: {}", language);
            try {
                configuration.getConfig().setLanguage(language);
                configuration.save();
            } catch (ConfigurationException e) {
                LOGGER.error("Failed to set language", e);
                ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.config_update_failed"));
            }
        }
    }
}
