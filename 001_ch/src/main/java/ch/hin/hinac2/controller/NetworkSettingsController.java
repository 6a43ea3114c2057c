/*
 * Binds the network settings page to a NetworkSettingsViewModel built from the shared
 * configuration: connection-mode radio buttons, proxy host and port, validation labels, and
 * save/reset buttons. The view model holds the values and validity flags, so the controls only
 * mirror them. The client-port section is handed to SdkMigrationHelper together with the SDK's
 * migrated property.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.ui.SdkMigrationHelper;
import ch.hin.hinac2.viewmodel.NetworkSettingsViewModel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.function.UnaryOperator;

import javafx.fxml.FXML;
import javafx.scene.Node;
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
    @FXML private Node clientPortsHeader;
    @FXML private Node clientPortsDescription;
    @FXML private Node clientPortsBox;
    @FXML private TextField corporateProxyHost;
    @FXML private TextField corporateProxyPort;
    @FXML private Button saveButton;
    @FXML private Button resetButton;
    @FXML private RadioButton corporateProxyDirectConnectionRadioButton;
    @FXML private RadioButton corporateProxyUseProxyRadioButton;
    @FXML private Label invalidProxyHost;
    @FXML private Label invalidProxyPort;

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        LOGGER.debug("Initialized NetworkSettingsController");
        final ServiceLocator serviceLocator = ServiceLocator.instance();
        final NetworkSettingsViewModel viewModel = new NetworkSettingsViewModel(serviceLocator.getConfiguration(), resources);
        final PortNumberConverterAndFormatter formatter = new PortNumberConverterAndFormatter();

        // The group makes the two radio buttons mutually exclusive, and each is bound both ways to
        // its own view-model flag.
        final ToggleGroup corporateProxyRadioGroup = new ToggleGroup();
        corporateProxyDirectConnectionRadioButton.setToggleGroup(corporateProxyRadioGroup);
        corporateProxyDirectConnectionRadioButton.selectedProperty().bindBidirectional(viewModel.directConnectionSelected());
        corporateProxyUseProxyRadioButton.setToggleGroup(corporateProxyRadioGroup);
        corporateProxyUseProxyRadioButton.selectedProperty().bindBidirectional(viewModel.proxyConnectionSelected());

        corporateProxyHost.textProperty().bindBidirectional(viewModel.corporateProxyHost());
        // The port text goes through the converter below: typing "8080" stores 8080, and text that
        // does not parse stores 0.
        corporateProxyPort.textProperty().bindBidirectional(viewModel.corporateProxyPort(), formatter);
        // Binding managed as well as visible keeps the hidden proxy fields from using layout space
        // in direct mode.
        corporateProxyDetails.visibleProperty().bind(viewModel.proxyConnectionSelected());
        corporateProxyDetails.managedProperty().bind(viewModel.proxyConnectionSelected());

        // Each error label is shown, and takes layout space, only while the matching validity flag
        // is false.
        invalidProxyHost.visibleProperty().bind(viewModel.corporateProxyHostValid().not());
        invalidProxyHost.managedProperty().bind(viewModel.corporateProxyHostValid().not());
        invalidProxyPort.visibleProperty().bind(viewModel.corporateProxyPortValid().not());
        invalidProxyPort.managedProperty().bind(viewModel.corporateProxyPortValid().not());

        // Save is enabled only when every value is valid and something differs from the stored
        // settings.
        saveButton.disableProperty().bind(viewModel.allConfigValidSatisfied().not().or(viewModel.hasChanged().not()));
        saveButton.setOnMouseClicked(event -> viewModel.saveSettingsAndNotifyChanges());
        resetButton.setOnMouseClicked(event -> viewModel.resetSettings());

        SdkMigrationHelper.removeWhenTrue(weakHolder, ServiceLocator.instance().getAllaVioSdk().migratedProperty(),
                clientPortsHeader, clientPortsDescription, clientPortsBox);
    }

    /**
     * Converts between the port field's text and the view model's Number.
     */
    private static class PortNumberConverterAndFormatter extends StringConverter<Number> {
        @Override
        public String toString(final Number object) {
            // Null shows an empty field; a fractional value is cut to its int part, so 8080.7
            // shows "8080".
            return object != null ? String.valueOf(object.intValue()) : "";
        }

        @Override
        public Number fromString(final String string) {
            Integer portNumber;
            try {
                // Any failure, including null, empty or non-numeric text, falls back to 0. No
                // range check is made here, so "99999" gives 99999.
                portNumber = Integer.parseInt(string);
            } catch( Exception e ) {
                portNumber = 0;
            }

            return portNumber;
        }

        /**
         * Builds a formatter that rewrites each typed or pasted piece of text as its integer
         * value: "07" becomes "7", "a" becomes "", and a deletion's empty text stays empty.
         */
        public TextFormatter<String> formatPort() {
            final UnaryOperator<TextFormatter.Change> filter = change -> {
                if( change.isContentChange() ) {
                    String portString;
                    try {
                        portString = String.valueOf(Integer.parseInt(change.getText()));
                    } catch( Exception e ) {
                        portString = "";
                    }
                    change.setText(portString);
                }
                return change;
            };

            return new TextFormatter<>(filter);
        }
    }
}
