/*
 * Controls the About dialog and sets up all of its behaviour in initialize. It shows the version
 * and fills a combo box of open-source libraries whose license text is loaded from classpath
 * resources. It also offers links to open the log and config folders, and it exports the log to
 * the desktop on a background thread, returning to the FX thread through Platform.runLater for
 * dialogs and control state. The debug checkbox writes its state to the configuration and saves
 * it. Clicks on the logo are counted in its userData. Closing reaches the caller only through the
 * Listener given to setListener.
 */
package ch.hin.hinac2.controller;

import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.OSHelper;
import ch.hin.hinac2.utils.RestartHelper;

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
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.text.Font;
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
    private ComboBox<String> ossLibrariesComboBox;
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

    /**
     * Stays null until setListener is called, and in that case the close button does nothing.
     */
    private Listener listener;
    /**
     * Kept from initialize so later callbacks, the export error dialog and the restart alert, can
     * look up their texts.
     */
    private ResourceBundle resourceBundle;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.resourceBundle = resources;

        closeButton.setOnAction(e -> {
            if (listener != null) {
                listener.onClose();
            }
        });

        this.versionLabel.setText("HIN Client " + Version.getDisplayVersion());

        // Makes a click anywhere inside the image's bounds count, not only on its visible pixels.
        hinLogo.setPickOnBounds(true);
        hinLogo.setOnMouseClicked(e -> happyEaster());
        // The logo's userData holds the click counter read by happyEaster, starting at 0.
        hinLogo.setUserData(0);

        String apacheLicense = "LICENSE_ASL2.txt";
        String gplWithCEPLicense = "LICENSE_GPLwithCP.txt";

        // Each pair maps a display name to the classpath file holding that library's license text.
        List<Pair<String, String>> ossLibraries = new ArrayList<>();
        ossLibraries.add(new Pair<>("Liberica OpenJDK", gplWithCEPLicense));
        ossLibraries.add(new Pair<>("Java Native Access", apacheLicense));
        ossLibraries.add(new Pair<>("Jackson", apacheLicense));
        ossLibraries.add(new Pair<>("Log4j", apacheLicense));
        ossLibraries.add(new Pair<>("Apache HttpClient", apacheLicense));
        ossLibraries.add(new Pair<>("Apache Commons", apacheLicense));
        ossLibraries.add(new Pair<>("SLFJ4J", "LICENSE_SLF4J.txt"));
        ossLibraries.add(new Pair<>("Protocol Buffers", "LICENSE_PROTOBUF.txt"));
        ossLibraries.add(new Pair<>("Jetty", apacheLicense));
        ossLibraries.add(new Pair<>("LittleProxy", apacheLicense));
        ossLibraries.add(new Pair<>("junixsocket", apacheLicense));

        ossLibraries.forEach(p -> ossLibrariesComboBox.getItems().add(p.getKey()));
        // Each index maps to ossLibraries by position, so the combo items and the list must keep
        // the same order.
        ossLibrariesComboBox.getSelectionModel().selectedIndexProperty().addListener((obs, oldValue, newValue) -> {
            final Pair<String, String> selected = ossLibraries.get(newValue.intValue());
            // The leading slash looks the file up at the classpath root, and a read failure keeps
            // the previous text.
            try (InputStream is = this.getClass().getResourceAsStream("/" + selected.getValue())) {
                licenseTextArea.setText(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                // ignored, license text stays unchanged
            }
        });
        // The index listener is registered first, so selecting index 0 fires it and the first
        // license shows immediately.
        ossLibrariesComboBox.getSelectionModel().select(0);

        openLogDirectoryLink.setOnAction(e -> browseFileDirectory(OSHelper.getLogFile()));
        openConfigDirectoryLink.setOnAction(e -> browseFileDirectory(OSHelper.getConfigFile()));

        exportLogLink.setOnAction(event -> exportLog());

        // The checkbox starts from the stored setting; each toggle is saved through setDebugLog.
        boolean debugEnabled = ServiceLocator.instance().getConfiguration().getConfig().isDebug();
        debugLogCheckBox.setSelected(debugEnabled);
        debugLogCheckBox.setOnAction(event -> setDebugLog(debugLogCheckBox.isSelected()));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Browse a directory and select file (or parent folder if {@code file} is not a directory).
     *
     * @param file a directory or file
     */
    private void browseFileDirectory(File file) {
        Desktop desktop = Desktop.getDesktop();

        // Uses the desktop's own browse action when available. Otherwise a file is replaced by its
        // parent folder, which is then opened with explorer.exe on Windows or open on macOS; other
        // platforms only log. Failures are logged, not thrown.
        if (desktop.isSupported(Desktop.Action.BROWSE_FILE_DIR)) {
            desktop.browseFileDirectory(file);
        } else {
            String path = file.isDirectory() ? file.getAbsolutePath() : file.getParentFile().getAbsolutePath();
            if (OSHelper.isWindows()) {
                try {
                    Runtime.getRuntime().exec(new String[]{ "explorer.exe", "/n,", "/e,", path });
                } catch (IOException e) {
                    LOGGER.error("Invoking explorer.exe failed for path: " + path, e);
                }
            } else if (OSHelper.isMac()) {
                try {
                    Runtime.getRuntime().exec(new String[]{ "open", path });
                } catch (IOException e) {
                    LOGGER.error("Invoking open on failed for path: " + path, e);
                }
            } else {
                LOGGER.error("Failed to browse {}, don't know how to open a path on this platform", file);
            }
        }
    }

    /**
     * Copy the log file to the desktop and then open the file browser.
     */
    private void exportLog() {
        // Both controls stay disabled while the copy runs, so a second export cannot start and the
        // dialog cannot close mid-copy. The failure path and the success path each re-enable them
        // on the FX thread.
        exportLogLink.setDisable(true);
        closeButton.setDisable(true);
        new Thread(() -> {
            try {
                // The copy keeps the log file's name in the desktop folder, and REPLACE_EXISTING
                // overwrites an earlier export of the same name.
                File destFile = new File(OSHelper.getUserDesktopDirectory(), OSHelper.getLogFile().getName());
                Files.copy(OSHelper.getLogFile().toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                LOGGER.info("Successfully exported log file to {}", destFile.getAbsolutePath());
            } catch (IOException e) {
                Platform.runLater(() -> ErrorMessageHelper.showExceptionDialog(
                        resourceBundle.getString("error.copyLogFileFailed"),
                        List.of(e), resourceBundle.getString("common.copyToClipboard")));
                // The controls are enabled again on the FX thread, as on the success path below.
                Platform.runLater(() -> {
                    exportLogLink.setDisable(false);
                    closeButton.setDisable(false);
                });
                return;
            }

            // The finally block re-enables the controls even if opening the folder throws.
            Platform.runLater(() -> {
                try {
                    browseFileDirectory(OSHelper.getUserDesktopDirectory());
                } finally {
                    exportLogLink.setDisable(false);
                    closeButton.setDisable(false);
                }
            });
        }, "log-exporter").start();
    }

    /**
     * Each click raises the counter by one until a click finds it at 5 or more. Clicks one to five
     * take it from 0 to 5, and the sixth shows the message in the license area with the default
     * font and resets it to 0.
     */
    private void happyEaster() {
        int numberOfClicks = (int) hinLogo.getUserData();
        if (numberOfClicks >= 5) {
            licenseTextArea.setText("Made with love by Examplesoft AG, Jane Doe.\nWe ❤ pixels!");
            licenseTextArea.setFont(Font.getDefault());
            hinLogo.setUserData(0);
        } else {
            hinLogo.setUserData(numberOfClicks + 1);
        }
    }

    /**
     * The restart alert appears only after a successful save. If the save fails, the error is
     * logged and the in-memory flag and the checkbox both keep the new value.
     */
    private void setDebugLog(boolean debugEnabled) {
        Configuration configuration = ServiceLocator.instance().getConfiguration();
        configuration.getConfig().setDebug(debugEnabled);
        LOGGER.info("User set debug logging to: {}", debugEnabled);
        try {
            configuration.save();
            RestartHelper.showRestartNecessaryAlert(resourceBundle);
        } catch (ConfigurationException e) {
            LOGGER.error("Failed to toggle debug logging", e);
        }
    }

    /**
     * Callback through which the dialog's owner learns that the close button was pressed.
     */
    interface Listener {
        void onClose();
    }
}
