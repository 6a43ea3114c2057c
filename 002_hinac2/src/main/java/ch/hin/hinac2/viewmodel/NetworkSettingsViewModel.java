/*
 * Backs the network settings form: it loads the corporate proxy host and port and the five local
 * service ports from the configuration into JavaFX properties, and derives bindings for validity,
 * duplicates and unsaved changes that the view reaches through the accessor methods. Saving runs a
 * fixed chain: saveSettingsAndNotifyChanges probes the entered ports for ones held by other
 * programs, warns if any are found, then asks for confirmation. Only on OK are the values written
 * back into the configuration, the configuration saved and all five network services restarted.
 * resetSettings puts the form back to default ports and a direct connection without saving
 * anything.
 */
package ch.hin.hinac2.viewmodel;

import ch.hin.hinac2.AppContext;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.Config;
import ch.hin.hinac2.config.beans.Legacy;
import ch.hin.hinac2.legacy.clientapi.ClientApiException;
import ch.hin.hinac2.legacy.proxy.ProxyException;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.StringUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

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

    private SimpleStringProperty corporateProxyHost;
    private SimpleIntegerProperty corporateProxyPort;

    private SimpleIntegerProperty http;
    private SimpleBooleanProperty httpEnabled;
    private SimpleIntegerProperty pop3;
    private SimpleBooleanProperty pop3Enabled;
    private SimpleIntegerProperty smtp;
    private SimpleBooleanProperty smtpEnabled;
    private SimpleIntegerProperty imap;
    private SimpleBooleanProperty imapEnabled;
    private SimpleIntegerProperty clientApi;
    private SimpleBooleanProperty clientApiEnabled;
    /**
     * Two separate properties for the proxy and direct-connection choices; nothing binds one to
     * the other, so code that changes one must also set the other, as the constructor and
     * resetSettings do.
     */
    private BooleanProperty corporateProxyEnabled;
    private BooleanProperty corporateProxyDisabled;

    private BooleanProperty corporateProxyHostValid;
    private BooleanProperty corporateProxyPortValid;
    private BooleanProperty allPortsValid;
    private BooleanProperty allConfigValid;

    /**
     * True while any port or proxy value differs from what was loaded; the view reads it through
     * hasChanged().
     */
    private BooleanProperty portsChanged;
    private BooleanProperty portsDistinct;

    /**
     * Port settings taken from the configuration at construction; the change binding compares the
     * form fields against its getters, and the busy-port probe skips its ports.
     */
    private final Legacy portSettings;
    private final Configuration configuration;
    private final ResourceBundle resourceBundle;

    public NetworkSettingsViewModel(final Configuration configuration, final ResourceBundle resourceBundle, final AppContext appContext) {
        this.configuration = configuration;
        this.resourceBundle = resourceBundle;

        Config config = this.configuration.getConfig();
        this.portSettings = config.getLegacy();

        // fill UI from config
        this.corporateProxyHost = new SimpleStringProperty(getCorporateProxyHostConfigSafeValue());
        this.corporateProxyPort = new SimpleIntegerProperty(config.getCorporateProxyPort());
        // Proxy mode starts selected only when the stored host is non-empty and the stored port is
        // in 1..65535; a stored host with port 0, for example, opens in direct mode.
        this.corporateProxyEnabled = new SimpleBooleanProperty(!getCorporateProxyHostConfigSafeValue().isEmpty() && config.getCorporateProxyPort() > 0 && config.getCorporateProxyPort() <= 65535);
        this.corporateProxyDisabled = new SimpleBooleanProperty(!this.corporateProxyEnabled.getValue());

        // based on the actual mode, we evaluate different bindings (proxy vs *no* proxy)

        final BooleanBinding proxyModeChangedBinding;

        // The mode counts as changed when the opposite of the stored mode is now selected: with a
        // proxy stored, selecting direct connection makes this true, and with no proxy stored,
        // selecting the proxy does.
        if (isCorporateProxyEnabledInConfig()) {
            proxyModeChangedBinding = Bindings.createBooleanBinding(() -> this.corporateProxyDisabled.getValue(), this.corporateProxyDisabled);
        } else {
            proxyModeChangedBinding = Bindings.createBooleanBinding(() -> this.corporateProxyEnabled.getValue(), this.corporateProxyEnabled);
        }

        // Compares the fields with the stored values, treating a null stored host as an empty
        // string, so an untouched empty host field does not count as a change.
        final BooleanBinding proxySettingsChangedBinding = Bindings.createBooleanBinding(() ->
                !getCorporateProxyHostConfigSafeValue().equals(this.corporateProxyHost.getValueSafe()) ||
                        config.getCorporateProxyPort() != this.corporateProxyPort.getValue(), this.corporateProxyHost, this.corporateProxyPort);

        // Either a mode change or an edited host or port marks the proxy part as changed; this
        // feeds portsChanged below.
        final BooleanBinding proxyChangedBinding = Bindings.createBooleanBinding(() ->
                proxyModeChangedBinding.or(proxySettingsChangedBinding).get(), proxyModeChangedBinding, proxySettingsChangedBinding);

        // Host must be non-empty and the port within 1..65535; this only matters while proxy mode
        // is selected.
        final BooleanBinding corporateProxyHostAndPortValid = Bindings.createBooleanBinding(() ->
                !StringUtils.isNullOrEmpty(this.corporateProxyHost.getValueSafe()) && (this.corporateProxyPort.getValue() > 0) && (this.corporateProxyPort.getValue() <= 65535),
                this.corporateProxyPort, this.corporateProxyHost);

        // Passes when proxy mode is off, or when it is on and host and port pass the check above,
        // so in direct mode whatever is left in the fields is ignored.
        final BooleanBinding corporateProxyConfigValid = Bindings.createBooleanBinding(() ->
                (this.corporateProxyEnabled.and(corporateProxyHostAndPortValid).or(this.corporateProxyEnabled.not())).get(), this.corporateProxyEnabled, corporateProxyHostAndPortValid);

        this.corporateProxyHostValid = new SimpleBooleanProperty(false);
        // Per-field flags for the view: direct mode always passes, while proxy mode needs a
        // non-empty host here and a port in 1..65535 below.
        this.corporateProxyHostValid.bind(Bindings.createBooleanBinding(() ->
                (this.corporateProxyEnabled.getValue() && !StringUtils.isNullOrEmpty(this.corporateProxyHost.getValueSafe())) || !this.corporateProxyEnabled.getValue(), this.corporateProxyEnabled, this.corporateProxyHost));

        this.corporateProxyPortValid = new SimpleBooleanProperty(false);
        this.corporateProxyPortValid.bind(Bindings.createBooleanBinding(() ->
                (this.corporateProxyEnabled.getValue() && this.corporateProxyPort.getValue() > 0 && this.corporateProxyPort.getValue() <= 65535 || !this.corporateProxyEnabled.getValue()), this.corporateProxyEnabled, this.corporateProxyPort));

        // Snapshot of the application context taken at construction; the property is not bound, so
        // later changes to that setting are not followed.
        final BooleanProperty legacyDisabled = new SimpleBooleanProperty(appContext.isLegacyComponentsDisabled());

        // legacy services are shown as disabled when legacy components are turned off
        this.http = new SimpleIntegerProperty(this.portSettings.getHttpProxyPort());
        // Each enabled flag is the service's stored switch combined with the legacy switch, so
        // with legacy components disabled all five read false whatever the configuration says.
        this.httpEnabled = new SimpleBooleanProperty(this.portSettings.isHttpProxyEnabled() && !legacyDisabled.get());
        this.pop3 = new SimpleIntegerProperty(this.portSettings.getPop3ProxyPort());
        this.pop3Enabled = new SimpleBooleanProperty(this.portSettings.isPop3ProxyEnabled() && !legacyDisabled.get());
        this.smtp = new SimpleIntegerProperty(this.portSettings.getSmtpProxyPort());
        this.smtpEnabled = new SimpleBooleanProperty(this.portSettings.isSmtpProxyEnabled() && !legacyDisabled.get());
        this.imap = new SimpleIntegerProperty(this.portSettings.getImapProxyPort());
        this.imapEnabled = new SimpleBooleanProperty(this.portSettings.isImapProxyEnabled() && !legacyDisabled.get());
        this.clientApi = new SimpleIntegerProperty(this.portSettings.getClientApiPort());
        this.clientApiEnabled = new SimpleBooleanProperty(this.portSettings.isClientApiEnabled() && !legacyDisabled.get());

        // all five ports must lie within the valid port range
        final BooleanBinding allValid = Bindings.createBooleanBinding(() ->
                countValidPorts(getPortsAsBoxedList()) == 5, this.http, this.pop3, this.smtp, this.imap, this.clientApi);

        // All five ports must pass countValidPorts; a single port of 0 or 70000 gives a count of 4
        // and makes this false.
        this.allPortsValid = new SimpleBooleanProperty(false);
        this.allPortsValid.bind(allValid);

        // whether port or proxy values differ from the stored configuration
        final BooleanBinding hasChanged = Bindings.createBooleanBinding(() ->
                this.http.intValue() != this.portSettings.getHttpProxyPort() ||
                this.pop3.intValue() != this.portSettings.getPop3ProxyPort() ||
                this.smtp.intValue() != this.portSettings.getSmtpProxyPort() ||
                this.imap.intValue() != this.portSettings.getImapProxyPort() ||
                this.clientApi.intValue() != this.portSettings.getClientApiPort(),
                this.http, this.pop3, this.smtp, this.imap, this.clientApi);

        // Port changes are measured against portSettings; combined with proxyChangedBinding this
        // tells the view whether there is anything to save.
        this.portsChanged = new SimpleBooleanProperty(false);
        this.portsChanged.bind(hasChanged.or(proxyChangedBinding));

        // no port may be used twice
        final BooleanBinding allDistinct = Bindings.createBooleanBinding(() ->
            this.getPortsAsBoxedList().stream().filter(i ->
                    this.getPortsAsBoxedList().indexOf(i) != this.getPortsAsBoxedList().lastIndexOf(i)).distinct().count() == 0, this.http, this.pop3, this.smtp, this.imap, this.clientApi);

        // A port is a duplicate when its first and last index in the list differ; with http and
        // imap both 5016, the value sits at index 0 and 3, survives the filter, and the count of 1
        // makes this false.
        this.portsDistinct = new SimpleBooleanProperty(false);
        this.portsDistinct.bind(allDistinct);

        // The whole form is valid when the proxy part passes and either legacy components are
        // disabled, which skips the port checks, or all ports are in range and distinct.
        this.allConfigValid = new SimpleBooleanProperty(false);
        this.allConfigValid.bind(corporateProxyConfigValid
                .and(legacyDisabled.or(allValid.and(allDistinct))));
    }

    /**
     * Entry point for the save action; the busy-port probe runs first so the user can be warned
     * before the normal save confirmation.
     */
    public void saveSettingsAndNotifyChanges() {
        final List<Integer> filtered = filterBusyNetworkPorts(getPortsAsBoxedList());

        if (filtered.size() > 0) {
            confirmBusyPortsBeforeConfirmStoringNetworkSettings(filtered);
        } else {
            confirmBeforeStoringNetworkSettings();
        }
    }

    /**
     * Reads the host from the configuration obtained through ServiceLocator and never returns
     * null: a missing config or host yields an empty string.
     */
    private String getCorporateProxyHostConfigSafeValue() {
        Config config = ServiceLocator.instance().getConfiguration().getConfig();

        String value = "";

        if (config != null && config.getCorporateProxyHost() != null) {
            value = config.getCorporateProxyHost();
        }

        return value;
    }
    /**
     * Counts the entries in 1..65535; the caller compares the result with five, the size of the
     * port list.
     */
    private long countValidPorts(final List<Integer> portValues) {
        return portValues
                .stream()
                .filter(value -> (value > 0 ) && (value <= 65535 ))
                .count();
    }

    /**
     * Same rule as the initial proxy selection, a non-empty stored host and a stored port in
     * 1..65535; it decides which mode-change binding the constructor builds.
     */
    private boolean isCorporateProxyEnabledInConfig() {
        final Config config = this.configuration.getConfig();

        final int port = config.getCorporateProxyPort();

        return !StringUtils.isNullOrEmpty(config.getCorporateProxyHost()) &&
                (port > 0) && (port <= 65535) ;
    }

    /**
     * Shown when busy ports were found, with the description text followed by the list, for
     * example [8080, 9000]. Only OK moves on to the save confirmation; any other button or closing
     * the dialog ends the save.
     */
    private void confirmBusyPortsBeforeConfirmStoringNetworkSettings(final List<Integer> filteredNetworkPorts) {
        final Alert alert = new Alert(Alert.AlertType.WARNING);

        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(this.resourceBundle.getString("networkSettings.portsBusyWarning.title"));
        alert.setHeaderText(this.resourceBundle.getString("networkSettings.portsBusyWarning.header"));
        alert.setContentText(String.format("%s %s", this.resourceBundle.getString("networkSettings.portsBusyWarning.description"), Arrays.toString(filteredNetworkPorts.toArray())));

        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                confirmBeforeStoringNetworkSettings();
            }
        });
    }

    /**
     * Final confirmation with relabelled OK and Cancel buttons; only OK stores and restarts, and a
     * dialog closed without any result is logged as a cancel.
     */
    private void confirmBeforeStoringNetworkSettings() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);

        alert.initModality(Modality.APPLICATION_MODAL);
        alert.setTitle(this.resourceBundle.getString("networkSettings.saveConfirmation.title"));
        alert.setHeaderText(this.resourceBundle.getString("networkSettings.saveConfirmation.header"));
        alert.setContentText(this.resourceBundle.getString("networkSettings.saveConfirmation.description"));

        Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        okButton.setText(this.resourceBundle.getString("networkSettings.saveConfirmation.continue"));

        Button cancelButton = (Button) alert.getDialogPane().lookupButton(ButtonType.CANCEL);
        cancelButton.setText(this.resourceBundle.getString("networkSettings.saveConfirmation.cancel"));

        alert.showAndWait().ifPresentOrElse(response -> {
            if (response == ButtonType.OK) {
                storeNetworkSettingsAndNotifyConfigurationChange();
            }
        }, () -> LOGGER.info("User cancelled saving network settings"));
    }

    /**
     * Returns, in input order, the entered ports that could not be bound locally. With all stored
     * ports unchanged nothing is probed and the list is empty; if imap is moved to 8080 and
     * another program listens there, binding fails and the result is [8080].
     */
    private List<Integer> filterBusyNetworkPorts(final List<Integer> networkPorts) {
        // ports already configured are skipped, since our own services may hold them
        // a remaining port that cannot be bound is considered busy

        final List<Integer> legacyPorts = List.of(this.portSettings.getHttpProxyPort(), this.portSettings.getPop3ProxyPort(), this.portSettings.getSmtpProxyPort(), this.portSettings.getImapProxyPort(), this.portSettings.getClientApiPort());

        return networkPorts
                .stream()
                .filter(port -> !legacyPorts.contains(port))
                .collect(Collectors.toList())
                .stream()
                .filter(port -> {
                    try {
                        // Opening and closing a server socket is the probe: success means the port
                        // was free at that moment and yields false, and any IOException marks the
                        // port busy.
                        final ServerSocket socket = new ServerSocket(port);

                        socket.close();

                        return false;
                    } catch (IOException ex) {
                        return true;
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Changes the form only, nothing is stored until the save path runs; proxy host and port are
     * cleared and direct connection is selected by setting both mode properties.
     */
    public void resetSettings() {
        this.http.set(5016);
        this.clientApi.set(Constants.DEFAULT_PROXY_CLIENTAPI_PORT);
        this.pop3.set(Constants.DEFAULT_PROXY_POP3_PORT);
        this.smtp.set(Constants.DEFAULT_PROXY_SMTP_PORT);
        this.imap.set(Constants.DEFAULT_PROXY_IMAP_PORT);
        this.corporateProxyHost.set("");
        this.corporateProxyPort.set(0);
        this.corporateProxyEnabled.setValue(false);
        this.corporateProxyDisabled.setValue(true);
    }

    /**
     * Copies the five ports into the configuration's legacy settings, then the proxy host and
     * port, or an empty host and port 0 when direct mode is selected, which later reads back as no
     * proxy. Restart only follows a successful save: a ConfigurationException skips it and shows
     * the config error, while a failing restart shows the network service error after the
     * configuration has already been saved.
     */
    private void storeNetworkSettingsAndNotifyConfigurationChange() {
        LOGGER.info("Saving network settings");
        this.configuration.getConfig().getLegacy().setHttpProxyPort(this.http.intValue());
        this.configuration.getConfig().getLegacy().setPop3ProxyPort(this.pop3.intValue());
        this.configuration.getConfig().getLegacy().setSmtpProxyPort(this.smtp.intValue());
        this.configuration.getConfig().getLegacy().setImapProxyPort(this.imap.intValue());
        this.configuration.getConfig().getLegacy().setClientApiPort(this.clientApi.intValue());

        if (this.corporateProxyEnabled.getValue()) {
            setCorporateProxyConfiguration(this.corporateProxyHost.getValueSafe(), this.corporateProxyPort.getValue());
        } else {
            setCorporateProxyConfiguration("", 0);
        }

        try {
            this.configuration.save();
            restartNetworkServices();
        } catch (ConfigurationException ex) {
            LOGGER.error("Storing configuration failed", ex);
            ErrorMessageHelper.showErrorDialog(this.resourceBundle.getString("error.config_update_failed"));
        } catch (ProxyException | ClientApiException ex) {
            LOGGER.error("Restarting network services failed", ex);
            ErrorMessageHelper.showErrorDialog(this.resourceBundle.getString("error.network_service_start_failed"));
        }
    }

    private void setCorporateProxyConfiguration(final String host, final int port) {
        this.configuration.getConfig().setCorporateProxyHost(host);
        this.configuration.getConfig().setCorporateProxyPort(port);
    }

    /**
     * Stops all five services, then starts them in the same order so they come up with the saved
     * ports; an exception from any stop or start ends the sequence at that point and is reported
     * by the caller.
     */
    private void restartNetworkServices() throws ProxyException,
            ClientApiException {
        final ServiceLocator serviceLocator = ServiceLocator.instance();
        serviceLocator.getWebProxy().stop();
        serviceLocator.getImapProxy().stop();
        serviceLocator.getPop3Proxy().stop();
        serviceLocator.getSmtpProxy().stop();
        serviceLocator.getClientAPI().stop();

        serviceLocator.getWebProxy().start();
        serviceLocator.getImapProxy().start();
        serviceLocator.getPop3Proxy().start();
        serviceLocator.getSmtpProxy().start();
        serviceLocator.getClientAPI().start();
    }

    /**
     * Fixed order http, pop3, smtp, imap, clientApi; List.of gives an immutable list, and the
     * duplicate check relies on the positions in it.
     */
    private List<Integer> getPortsAsBoxedList() {
        return List.of(this.http.intValue(),
                this.pop3.intValue(),
                this.smtp.intValue(),
                this.imap.intValue(),
                this.clientApi.intValue());
    }

    // properties are exposed here to bind via these
    public SimpleIntegerProperty http() {
        return this.http;
    }

    public SimpleBooleanProperty httpEnabled() {
        return httpEnabled;
    }

    public SimpleIntegerProperty pop3() {
        return this.pop3;
    }

    public SimpleBooleanProperty pop3Enabled() {
        return pop3Enabled;
    }

    public SimpleIntegerProperty smtp() {
        return this.smtp;
    }

    public SimpleBooleanProperty smtpEnabled() {
        return smtpEnabled;
    }

    public SimpleIntegerProperty imap() {
        return this.imap;
    }

    public SimpleBooleanProperty imapEnabled() {
        return imapEnabled;
    }

    public SimpleIntegerProperty clientApi() {
        return this.clientApi;
    }

    public SimpleBooleanProperty clientApiEnabled() {
        return clientApiEnabled;
    }

    public BooleanProperty arePortsValid() {
        return this.allPortsValid;
    }

    public BooleanProperty hasChanged() {
        return this.portsChanged;
    }

    public BooleanProperty valuesDistinct() {
        return this.portsDistinct;
    }

    public SimpleIntegerProperty corporateProxyPort() {
        return this.corporateProxyPort;
    }

    public SimpleStringProperty corporateProxyHost() {
        return this.corporateProxyHost;
    }

    public BooleanProperty proxyConnectionSelected() {
        return this.corporateProxyEnabled;
    }

    public BooleanProperty directConnectionSelected() {
        return this.corporateProxyDisabled;
    }

    public BooleanProperty allConfigValidSatisfied() {
        return this.allConfigValid;
    }

    public BooleanProperty corporateProxyHostValid() {
        return this.corporateProxyHostValid;
    }

    public BooleanProperty corporateProxyPortValid() {
        return this.corporateProxyPortValid;
    }
}
