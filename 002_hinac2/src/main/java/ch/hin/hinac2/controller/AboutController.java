/*
 * Controller for an about dialog that shows the version, lets the user pick a bundled open-source
 * library to read its license text from a classpath resource, opens the log and configuration
 * directories, copies the log file to the desktop in the background and toggles debug logging in
 * the shared configuration. FXML calls initialize after injecting the fields, and all handlers are
 * wired there. Closing is reported through the Listener given to setListener. The logo's user data
 * holds a click counter for a hidden message.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.OSHelper;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutController implements Initializable {
    private static final Logger LOGGER = LoggerFactory.getLogger(AboutController.class);

    @FXML
    private ImageView hinLogo;
    @FXML
    private Button closeButton;
    @FXML
    private Label versionLabel;
    @FXML
    private ComboBox ossLibrariesComboBox;
    @FXML
    private CheckBox debugLogCheckBox;
    @FXML
    private TextArea licenseTextArea;
    @FXML
    private Hyperlink openLogDirectoryLink;
    @FXML
    private Hyperlink openConfigDirectoryLink;
    @FXML
    private Hyperlink exportLogLink;

    private Listener listener;
    /**
     * Each pair maps a display name to a resource file at the classpath root; list positions match
     * the combo box indices, and the selection handler relies on that.
     */
    private List<Pair<String, String>> ossLibraryLicenses;
    /**
     * Kept so later handlers, such as the export error and the restart alert, can look up their
     * strings.
     */
    private ResourceBundle resourceBundle;

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        this.resourceBundle = resources;
        // listener for the close button
        closeButton.setOnAction(event -> {
            // The listener may still be unset, in which case the close button does nothing.
            if (listener != null) {
                listener.onClose();
            }
        });

        versionLabel.setText("HIN Client " + Version.getDisplayVersion());

        // Picking on bounds makes clicks on transparent parts of the image count too.
        hinLogo.setPickOnBounds(true);
        hinLogo.setOnMouseClicked(event -> happyEaster());
        // The click counter starts at 0 as an Integer, because happyEaster casts the user data to
        // Integer.
        hinLogo.setUserData(0);

        ossLibraryLicenses = new ArrayList<>();
        ossLibraryLicenses.add(new Pair<>("Java Native Access", "LICENSE_ASL2.txt"));
        ossLibraryLicenses.add(new Pair<>("Jackson", "LICENSE_ASL2.txt"));
        ossLibraryLicenses.add(new Pair<>("Log4j", "LICENSE_ASL2.txt"));
        ossLibraryLicenses.add(new Pair<>("Apache HttpClient", "LICENSE_ASL2.txt"));
        ossLibraryLicenses.add(new Pair<>("Apache Commons", "LICENSE_ASL2.txt"));
        ossLibraryLicenses.add(new Pair<>("SLFJ4J", "LICENSE_SLF4J.txt"));
        ossLibraryLicenses.add(new Pair<>("Protocol Buffers", "LICENSE_PROTOBUF.txt"));
        ossLibraryLicenses.add(new Pair<>("Jetty", "LICENSE_ASL2.txt"));
        ossLibraryLicenses.add(new Pair<>("LittleProxy", "LICENSE_ASL2.txt"));
        ossLibraryLicenses.add(new Pair<>("junixsocket", "LICENSE_ASL2.txt"));

        // Names are added in list order, so combo index i corresponds to
        // ossLibraryLicenses.get(i).
        ossLibraryLicenses.forEach(p -> ossLibrariesComboBox.getItems().add(p.getKey()));
        // Listener for the library ComboBox to update the license TextArea
        ossLibrariesComboBox.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> {
            // newValue is the newly selected index; for example, choosing "Jackson" gives 1, which
            // loads LICENSE_ASL2.txt.
            final Pair<String,String> selectedItem = ossLibraryLicenses.get(newValue.intValue());
            // The leading slash resolves the name at the classpath root instead of relative to
            // this class's package; a read failure leaves the previous text in place.
            try (InputStream stream = getClass().getResourceAsStream("/" + selectedItem.getValue())) {
                licenseTextArea.setText(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Intentionally left empty.
            }
        });
        // This selection happens after the listener is registered, so it fires the listener and
        // the first library's license is shown when the dialog opens.
        ossLibrariesComboBox.getSelectionModel().select(0);

        // Each link opens the directory that contains the file in the system file manager.
        openLogDirectoryLink.setOnAction(event -> browseFileDirectory(OSHelper.getLogFile()));
        openConfigDirectoryLink.setOnAction(event -> browseFileDirectory(OSHelper.getConfigFile()));
        exportLogLink.setOnAction(event -> exportLog());

        final boolean debugEnabled = ServiceLocator.instance().getConfiguration().getConfig().isDebug();
        debugLogCheckBox.setSelected(debugEnabled);
        // The action fires only on user toggles, not on the setSelected call above, so syncing the
        // initial state does not save the configuration.
        debugLogCheckBox.setOnAction(event -> setDebugLog(debugLogCheckBox.isSelected()));
    }

    /**
     * Set a listener to be notified when the dialog is closed.
     */
    public void setListener(final Listener listener) {
        this.listener = listener;
    }

    private void browseFileDirectory(final File file) {
        // Where the desktop does not support BROWSE_FILE_DIR, the request is silently ignored.
        if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            Desktop.getDesktop().browseFileDirectory(file);
        }
    }

    private void exportLog() {
        try {
            // Both controls are disabled so the dialog cannot be closed and a second export cannot
            // start while the copy runs; done() enables them again.
            exportLogLink.setDisable(true);
            closeButton.setDisable(true);
            // A new single-thread executor is created for each export click.
            ExecutorService exportExecutor = Executors.newSingleThreadExecutor();
            exportExecutor.submit(new Task<Void>() {

                // The target keeps the log file's name inside the user's desktop directory; it is
                // computed when the task is created, on the calling thread.
                final File targetFile = new File(OSHelper.getUserDesktopDirectory(), OSHelper.getLogFile().getName());

                @Override
                protected Void call() throws Exception {
                    // REPLACE_EXISTING makes repeated exports overwrite an earlier copy on the
                    // desktop instead of failing.
                    Files.copy(OSHelper.getLogFile().toPath(), targetFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    LOGGER.info("Successfully exported log file to {}", targetFile.getAbsolutePath());
                    return null;
                }

                @Override
                protected void done() {
                    // done() runs on the thread that finished the task; get() rethrows any failure
                    // from call() wrapped in an ExecutionException, which sends it to the catch
                    // block.
                    try {
                        get();
                        // open in the file manager that directory
                        browseFileDirectory(OSHelper.getUserDesktopDirectory());
                    } catch (Exception e) {
                        LOGGER.error("Exporting log file failed", e);
                        // done() runs off the JavaFX thread, so the dialog is posted with
                        // runLater.
                        Platform.runLater(() -> ErrorMessageHelper.showExceptionDialog(resourceBundle.getString("error.copyLogFileFailed"),
                            List.of(e),
                            resourceBundle.getString("common.copyToClipboard")));
                    } finally {
                        // The finally block makes sure the controls come back after both success
                        // and failure.
                        Platform.runLater(() -> {
                            exportLogLink.setDisable(false);
                            closeButton.setDisable(false);
                        });
                    }
                }
            });
            // The worker ends once the export has run.
            exportExecutor.shutdown();
        } catch (Exception e) {
            // Only failures while setting up or submitting the task arrive here; copy errors are
            // handled in done().
            LOGGER.error("Exporting log file failed", e);
        }
    }

    /**
     * Each click raises the counter by one. Starting from 0, five clicks reach 5, and the sixth
     * click sees 5 >= 5, shows the message in place of the license text and resets the counter to
     * 0.
     */
    private void happyEaster() {
        // Easter egg: shown after the logo has been clicked several times
        final Integer numberOfClicks = (Integer)hinLogo.getUserData();
        if (numberOfClicks >= 5) {
            licenseTextArea.setText("Made with love by Example Studio GmbH, Jane Doe.\nWe \u2764 pixels!");
            licenseTextArea.setFont(Font.getDefault());
            hinLogo.setUserData(0);
        } else {
            hinLogo.setUserData(numberOfClicks + 1);
        }
    }

    /**
     * Changes the in-memory flag first and then saves it. If saving fails, the error is logged, no
     * alert is shown and the changed flag stays in memory.
     */
    private void setDebugLog(final boolean enabled) {
        final Configuration configuration = ServiceLocator.instance().getConfiguration();
        configuration.getConfig().setDebug(enabled);
        LOGGER.info("User set debug logging to: {}", enabled);
        try {
            configuration.save();

            // Offer the user to quit the client right away, since the change needs a restart
            final Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.initStyle(StageStyle.UTILITY);
            alert.setGraphic(null);
            alert.setTitle(resourceBundle.getString("info.restartNecessary.title"));
            alert.setHeaderText(resourceBundle.getString("info.restartNecessary.title"));
            alert.setContentText(resourceBundle.getString("info.restartNecessary.content"));
            // A ButtonType built from text alone gets ButtonData.OTHER, which is what the check
            // below tests; the alert's own OK button only closes it.
            alert.getButtonTypes().add(new ButtonType(resourceBundle.getString("common.quitNow")));
            final Optional<ButtonType> result = alert.showAndWait();
            if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OTHER) {
                LOGGER.info("User initiated shutdown, quitting HIN Client");
                // Platform.exit shuts down the JavaFX application.
                Platform.exit();
            }
        } catch (ConfigurationException e) {
            LOGGER.error("Failed to toggle debug logging", e);
        }
    }

    interface Listener {
        void onClose();
    }
}
