/*
 * Connects the network settings form to a NetworkSettingsViewModel using JavaFX bindings, so the
 * form's values live in the view model and not in the controller. initialize builds the view model
 * from the shared configuration and app context. It binds the proxy radio buttons, the proxy host
 * and port fields and the five service port fields both ways. Warning labels, the proxy detail box
 * and the save button are bound to the view model's validity and change properties, while save and
 * reset only call into the view model.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.viewmodel.NetworkSettingsViewModel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkSettingsController extends MainContentController {

    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkSettingsController.class);

    @FXML private HBox corporateProxyDetails;
    @FXML private TextField clientApi;
    @FXML private TextField imap;
    @FXML private TextField smtp;
    @FXML private TextField pop3;
    @FXML private TextField http;
    @FXML private TextField corporateProxyHost;
    @FXML private TextField corporateProxyPort;
    @FXML private Button saveButton;
    @FXML private Button resetButton;
    @FXML private RadioButton corporateProxyDirectConnectionRadioButton;
    @FXML private RadioButton corporateProxyUseProxyRadioButton;
    @FXML private Label invalidPortNumber;
    @FXML private Label notDistinctWarning;
    @FXML private Label invalidProxyHost;
    @FXML private Label invalidProxyPort;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        LOGGER.debug("Initialized NetworkSettingsController");

        ServiceLocator serviceLocator = ServiceLocator.instance();
        Configuration configuration = serviceLocator.getConfiguration();

        NetworkSettingsViewModel viewModel = new NetworkSettingsViewModel(configuration, resourceBundle, serviceLocator.getAppContext());
        PortNumberConverterAndFormatter portNumberConverterAndFormatter = new PortNumberConverterAndFormatter();

        // The toggle group lets only one radio button be selected at a time. Each button's
        // selected state is also bound both ways to its own view model flag, so picking one button
        // clears the other flag in the view model too.
        ToggleGroup corporateProxyRadioGroup = new ToggleGroup();
        corporateProxyDirectConnectionRadioButton.setToggleGroup(corporateProxyRadioGroup);
        corporateProxyDirectConnectionRadioButton.selectedProperty().bindBidirectional(viewModel.directConnectionSelected());
        corporateProxyUseProxyRadioButton.setToggleGroup(corporateProxyRadioGroup);
        corporateProxyUseProxyRadioButton.selectedProperty().bindBidirectional(viewModel.proxyConnectionSelected());

        corporateProxyHost.textProperty().bindBidirectional(viewModel.corporateProxyHost());
        // The proxy port goes through the same converter, so an empty or non-numeric entry reaches
        // the view model as 0.
        corporateProxyPort.textProperty().bindBidirectional(viewModel.corporateProxyPort(), portNumberConverterAndFormatter);
        // Binding both visible and managed hides the proxy box and also frees its space in the
        // layout while a direct connection is selected.
        corporateProxyDetails.visibleProperty().bind(viewModel.proxyConnectionSelected());
        corporateProxyDetails.managedProperty().bind(viewModel.proxyConnectionSelected());

        invalidProxyHost.visibleProperty().bind(viewModel.corporateProxyHostValid().not());
        invalidProxyHost.managedProperty().bind(viewModel.corporateProxyHostValid().not());
        invalidProxyPort.visibleProperty().bind(viewModel.corporateProxyPortValid().not());
        invalidProxyPort.managedProperty().bind(viewModel.corporateProxyPortValid().not());

        // One converter instance serves every port field because it has no fields of its own. Each
        // field still gets its own TextFormatter from formatPort.
        http.textProperty().bindBidirectional(viewModel.http(), portNumberConverterAndFormatter);
        http.setTextFormatter(portNumberConverterAndFormatter.formatPort());
        http.disableProperty().bind(viewModel.httpEnabled().not());

        pop3.textProperty().bindBidirectional(viewModel.pop3(), portNumberConverterAndFormatter);
        pop3.setTextFormatter(portNumberConverterAndFormatter.formatPort());
        pop3.disableProperty().bind(viewModel.pop3Enabled().not());

        smtp.textProperty().bindBidirectional(viewModel.smtp(), portNumberConverterAndFormatter);
        smtp.setTextFormatter(portNumberConverterAndFormatter.formatPort());
        smtp.disableProperty().bind(viewModel.smtpEnabled().not());

        imap.textProperty().bindBidirectional(viewModel.imap(), portNumberConverterAndFormatter);
        imap.setTextFormatter(portNumberConverterAndFormatter.formatPort());
        imap.disableProperty().bind(viewModel.imapEnabled().not());

        clientApi.textProperty().bindBidirectional(viewModel.clientApi(), portNumberConverterAndFormatter);
        clientApi.setTextFormatter(portNumberConverterAndFormatter.formatPort());
        clientApi.disableProperty().bind(viewModel.clientApiEnabled().not());

        // Save stays disabled while any setting is invalid or while nothing has changed, so both
        // conditions must hold to enable it.
        saveButton.disableProperty().bind(viewModel.allConfigValidSatisfied().not().or(viewModel.hasChanged().not()));
        saveButton.setOnAction((saveEvent) ->
            viewModel.saveSettingsAndNotifyChanges()
        );

        resetButton.setOnAction((resetEvent) ->
            viewModel.resetSettings()
        );

        // These two warnings bind only visible, not managed, so their space in the layout is kept
        // even when they are hidden.
        invalidPortNumber.visibleProperty().bind(viewModel.arePortsValid().not());
        notDistinctWarning.visibleProperty().bind(viewModel.valuesDistinct().not());
    }

    /**
     * Converts between field text and Number for the port bindings and creates the input filters
     * for the port fields.
     */
    private static class PortNumberConverterAndFormatter extends StringConverter<Number> {

        @Override
        public String toString(Number port) {
            // A null value shows as an empty field, and 8080 shows as "8080".
            return port != null ? String.valueOf(port.intValue()) : "";
        }

        @Override
        public Number fromString(String string) {
            // Any parse failure leaves the default 0. For example "", "abc" and null all give 0,
            // because parseInt throws NumberFormatException for each.
            Integer port = 0;
            try {
                port = Integer.parseInt(string);
            } catch (Exception ignored) {
                // empty or non-numeric text maps to port 0
            }
            return port;
        }

        /**
         * Returns a new formatter on every call because a TextFormatter can be attached to only
         * one text control.
         */
        public TextFormatter<String> formatPort(){
            return new TextFormatter<>(change -> {
                if (change.isContentChange()) {
                    String newText = "";
                    try {
                        // Only the inserted fragment is parsed, not the whole field text. Typing
                        // "5" stays "5", typing "a" becomes "" so nothing is inserted, and pasting
                        // "007" becomes "7". A pure deletion has empty inserted text, so it stays
                        // "" and the deletion still goes through.
                        newText = String.valueOf(Integer.parseInt(change.getText()));
                    } catch (Exception ignored) {
                        // An empty string or non-parseable string is not valid in this case
                    }
                    change.setText(newText);
                }
                return change;
            });
        }
    }
}
