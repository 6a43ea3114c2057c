/*
 * Lets the user pick direct or corporate-proxy networking and edit the proxy host and port, seeded
 * from the stored Config. The constructor wires bindings that report per-field validity,
 * whole-form validity and whether anything differs from the stored values.
 * saveSettingsAndNotifyChanges() shows a modal confirmation, and only on OK writes the values into
 * the Config and saves it. A failed save is shown in an error dialog. resetSettings() changes the
 * in-memory Config and the mode flags without saving.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.StringUtils;

import java.util.ResourceBundle;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkSettingsViewModel {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkSettingsViewModel.class);

    private final SimpleStringProperty corporateProxyHost;
    private final SimpleIntegerProperty corporateProxyPort;
    private final BooleanProperty corporateProxyEnabled;
    private final BooleanProperty corporateProxyDisabled;
    private final BooleanProperty corporateProxyHostValid;
    private final BooleanProperty corporateProxyPortValid;
    /**
     * The initial true is replaced by the validNetwork binding at the end of the constructor.
     */
    private final BooleanProperty allConfigValid = new SimpleBooleanProperty(true);
    /**
     * Bound to hasChanged in the constructor and exposed through hasChanged().
     */
    private final BooleanProperty portsChanged = new SimpleBooleanProperty(true);
    private final Configuration configuration;
    private final ResourceBundle resourceBundle;

    public NetworkSettingsViewModel(final Configuration configuration, final ResourceBundle resourceBundle) {
        this.configuration = configuration;
        this.resourceBundle = resourceBundle;
        final Config config = configuration.getConfig();
        // A null host in the config becomes "", so the property never starts as null.
        this.corporateProxyHost = new SimpleStringProperty(getCorporateProxyHostConfigSafeValue());
        this.corporateProxyPort = new SimpleIntegerProperty(config.getCorporateProxyPort());
        // Proxy mode starts on only if the stored host is non-empty and the port is within
        // 1..65535. For example, host "" with port 8080 starts in direct mode.
        this.corporateProxyEnabled = new SimpleBooleanProperty(!getCorporateProxyHostConfigSafeValue().isEmpty()
                && config.getCorporateProxyPort() > 0 && config.getCorporateProxyPort() <= 65535);
        // Not bound to corporateProxyEnabled: each flag changes only when set directly, as
        // resetSettings() does for both.
        this.corporateProxyDisabled = new SimpleBooleanProperty(!corporateProxyEnabled.getValue());
        final BooleanBinding proxyDisabledChanged;
        // Mode change is measured against the stored mode. If the config has a proxy, switching to
        // direct (disabled true) counts as a change. Otherwise, switching to proxy (enabled true)
        // does.
        if (isCorporateProxyEnabledInConfig()) {
            proxyDisabledChanged = Bindings.createBooleanBinding(() -> corporateProxyDisabled.getValue(), corporateProxyDisabled);
        } else {
            proxyDisabledChanged = Bindings.createBooleanBinding(() -> corporateProxyEnabled.getValue(), corporateProxyEnabled);
        }
        // True when the host differs from the stored host (null read as "") or the port differs
        // from the port of the Config captured at construction. It is recomputed only when host or
        // port is invalidated.
        final BooleanBinding proxySettingsChanged = Bindings.createBooleanBinding(
                () -> (!getCorporateProxyHostConfigSafeValue().equals(corporateProxyHost.getValueSafe())) || config.getCorporateProxyPort() != corporateProxyPort.getValue(),
                corporateProxyHost, corporateProxyPort);
        // The two change sources are listed as dependencies, so either one re-evaluates the
        // combined flag.
        final BooleanBinding hasChanged = Bindings.createBooleanBinding(() -> proxyDisabledChanged
                .or(proxySettingsChanged).get(),
                proxyDisabledChanged, proxySettingsChanged);
        // Requires a non-empty host and a port within 1..65535. For example, port 0 or 70000 makes
        // it false.
        final BooleanBinding validProxy = Bindings.createBooleanBinding(() -> (!StringUtils.isNullOrEmpty(corporateProxyHost.getValueSafe())) && (corporateProxyPort.getValue() > 0
                && corporateProxyPort.getValue() <= 65535), corporateProxyPort, corporateProxyHost);
        // Valid in direct mode whatever the fields hold; in proxy mode only when validProxy holds.
        // For example, enabled, "proxy", 70000 gives false.
        final BooleanBinding validNetwork = Bindings.createBooleanBinding(() -> (corporateProxyEnabled.and(validProxy).or(corporateProxyEnabled.not())).get(), corporateProxyEnabled,
                validProxy);
        this.corporateProxyHostValid = new SimpleBooleanProperty(false);
        // The host is flagged invalid only while proxy mode is on and the host is empty.
        this.corporateProxyHostValid.bind(Bindings.createBooleanBinding(() -> (corporateProxyEnabled.getValue() && !StringUtils.isNullOrEmpty(corporateProxyHost.getValueSafe())) ||
                        !corporateProxyEnabled.getValue(),
                corporateProxyEnabled, corporateProxyHost));
        this.corporateProxyPortValid = new SimpleBooleanProperty(false);
        // The port is flagged invalid only while proxy mode is on and the port is outside
        // 1..65535.
        this.corporateProxyPortValid.bind(Bindings.createBooleanBinding(() -> (corporateProxyEnabled.getValue() && (corporateProxyPort.getValue() > 0
                        && corporateProxyPort.getValue() <= 65535)) || !corporateProxyEnabled.getValue(),
                corporateProxyEnabled, corporateProxyPort));
        this.portsChanged.bind(hasChanged);
        this.allConfigValid.bind(validNetwork);
    }

    /**
     * Nothing is written unless the user confirms in the dialog.
     */
    public void saveSettingsAndNotifyChanges() {
        confirmBeforeStoringNetworkSettings();
    }

    /**
     * Reads through the ServiceLocator's Configuration rather than the field. A null Config or
     * host yields "".
     */
    private String getCorporateProxyHostConfigSafeValue() {
        final Config config = ServiceLocator.instance().getConfiguration().getConfig();
        String value = "";
        if (config != null && config.getCorporateProxyHost() != null) {
            value = config.getCorporateProxyHost();
        }
        return value;
    }

    private boolean isCorporateProxyEnabledInConfig() {
        final Config config = configuration.getConfig();
        final int proxyPort = config.getCorporateProxyPort();
        return !StringUtils.isNullOrEmpty(config.getCorporateProxyHost()) && proxyPort > 0 && proxyPort <= 65535;
    }

    private void confirmBeforeStoringNetworkSettings() {
        final Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(resourceBundle.getString("networkSettings.saveConfirmation.title"));
        alert.setHeaderText(resourceBundle.getString("networkSettings.saveConfirmation.header"));
        alert.setContentText(resourceBundle.getString("networkSettings.saveConfirmation.description"));

        final Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText(resourceBundle.getString("networkSettings.saveConfirmation.continue"));

        final Button cancelButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancelButton.setText(resourceBundle.getString("networkSettings.saveConfirmation.cancel"));

        // showAndWait blocks until the dialog closes. An OK result stores the settings. A Cancel
        // result does nothing, and only an empty result logs the cancellation.
        alert.showAndWait().ifPresentOrElse(buttonType -> {
            if (buttonType == ButtonType.OK) {
                storeNetworkSettingsAndNotifyConfigurationChange();
            }
        }, () -> LOGGER.info("User cancelled saving network settings"));
    }

    /**
     * Writes "" and 0 into the in-memory Config without saving, and sets both mode flags to
     * direct. The host and port properties keep their values.
     */
    public void resetSettings() {
        setCorporateProxyConfiguration("", 0);
        this.corporateProxyEnabled.setValue(false);
        this.corporateProxyDisabled.setValue(true);
    }

    private void storeNetworkSettingsAndNotifyConfigurationChange() {
        LOGGER.info("Saving network settings");
        // Direct mode is stored as "" and 0, which isCorporateProxyEnabledInConfig() reads back as
        // no proxy.
        if (Boolean.TRUE.equals(corporateProxyEnabled.getValue())) {
            setCorporateProxyConfiguration(corporateProxyHost.getValueSafe(), corporateProxyPort.getValue());
        } else {
            setCorporateProxyConfiguration("", 0);
        }

        try {
            // If saving fails, the error is logged and shown, and the in-memory Config keeps the
            // new values.
            this.configuration.save();
        } catch (ConfigurationException e) {
            LOGGER.error("Storing configuration failed", e);
            ErrorMessageHelper.showErrorDialog(resourceBundle.getString("error.config_update_failed"));
        }
    }

    private void setCorporateProxyConfiguration(final String host, final int port) {
        configuration.getConfig().setCorporateProxyHost(host);
        configuration.getConfig().setCorporateProxyPort(port);
    }

    public BooleanProperty hasChanged() {
        return portsChanged;
    }

    public SimpleIntegerProperty corporateProxyPort() {
        return corporateProxyPort;
    }

    public SimpleStringProperty corporateProxyHost() {
        return corporateProxyHost;
    }

    public BooleanProperty proxyConnectionSelected() {
        return corporateProxyEnabled;
    }

    public BooleanProperty directConnectionSelected() {
        return corporateProxyDisabled;
    }

    public BooleanProperty allConfigValidSatisfied() {
        return allConfigValid;
    }

    public BooleanProperty corporateProxyHostValid() {
        return corporateProxyHostValid;
    }

    public BooleanProperty corporateProxyPortValid() {
        return corporateProxyPortValid;
    }

}
