/*
 * Static helpers that build JavaFX alerts, show them with showAndWait and return the Optional it
 * yields for the pressed button. Since showAndWait blocks in a nested event loop, every method
 * must run on the JavaFX application thread. The two exception dialogs share compileErrorReport,
 * whose text fills the expandable details area. The opt-out dialog swaps in its own DialogPane so
 * that its details toggle becomes a checkbox.
 */
package ch.hin.hinac2.utils;

import ch.hin.hinac2.Version;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class ErrorMessageHelper {

  private ErrorMessageHelper() {
  }

  /**
   * Unlike the plain error and warning variants, this one drops the default icon and uses a
   * utility-style window.
   */
  public static Optional<ButtonType> showInfoDialog(String header, String message) {
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setGraphic(null);
    alert.initStyle(StageStyle.UTILITY);
    alert.setHeaderText(header);
    alert.setContentText(message);

    return alert.showAndWait();
  }

  public static Optional<ButtonType> showErrorDialog(String message) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.setContentText(message);

    return alert.showAndWait();
  }

  public static Optional<ButtonType> showErrorDialog(String header, String message) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.setHeaderText(header);
    alert.setContentText(message);

    return alert.showAndWait();
  }

  public static Optional<ButtonType> showWarningDialog(String message) {
    Alert alert = new Alert(Alert.AlertType.WARNING);
    alert.setContentText(message);

    return alert.showAndWait();
  }

  /**
   * copyToClipboardButtonText may be null; then only the alert's default button is offered and
   * nothing is ever copied.
   */
  public static Optional<ButtonType> showExceptionDialog(String message,
                                     List<Exception> exceptions,
                                     String copyToClipboardButtonText) {
    Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.setContentText(message);

    VBox expContent = new VBox();
    expContent.setMaxWidth(Double.MAX_VALUE);

    String exceptionText = compileErrorReport(exceptions);

    TextArea textArea = new TextArea(exceptionText);
    textArea.setMaxWidth(Double.MAX_VALUE);
    textArea.setMaxHeight(Double.MAX_VALUE);
    VBox.setVgrow(textArea, Priority.ALWAYS);

    expContent.getChildren().add(textArea);

    alert.getDialogPane().setExpandableContent(expContent);

    if (copyToClipboardButtonText != null) {
      // A ButtonType built from text alone carries ButtonData.OTHER, which the check after closing
      // relies on to recognise this button.
      alert.getButtonTypes().add(new ButtonType(copyToClipboardButtonText));
    }

    Optional<ButtonType> result = alert.showAndWait();

    // The copy happens after the dialog has closed, so the copy button also dismisses the dialog,
    // and its result is still returned.
    if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.OTHER) {
      Clipboard clipboard = Clipboard.getSystemClipboard();
      ClipboardContent clipboardContent = new ClipboardContent();
      clipboardContent.putString(exceptionText);
      clipboard.setContent(clipboardContent);
    }

    return result;
  }

  /**
   * The given button types are added next to the alert's default OK button rather than replacing
   * it.
   */
  public static Optional<ButtonType> showExpandableErrorDialog(Window owner,
                                           String title,
                                           String headerText,
                                           String contentText,
                                           Exception e,
                                           ButtonType... buttonTypes) {
    final Alert alert = new Alert(Alert.AlertType.ERROR);
    alert.initModality(Modality.APPLICATION_MODAL);
    alert.initOwner(owner);
    alert.initStyle(StageStyle.UTILITY);
    alert.setTitle(title);
    alert.setHeaderText(headerText);
    alert.setContentText(contentText);

    VBox expContent = new VBox();
    expContent.setMaxWidth(Double.MAX_VALUE);

    String exceptionText = compileErrorReport(Collections.singletonList(e));

    TextArea textArea = new TextArea(exceptionText);
    textArea.setMaxWidth(Double.MAX_VALUE);
    textArea.setMaxHeight(Double.MAX_VALUE);
    VBox.setVgrow(textArea, Priority.ALWAYS);

    expContent.getChildren().add(textArea);

    alert.getDialogPane().setExpandableContent(expContent);

    alert.getDialogPane().getButtonTypes().addAll(buttonTypes);

    // Turns off wrapping on every button, the default one included, so long labels stay on one
    // line.
    for (ButtonType buttonType: alert.getDialogPane().getButtonTypes()) {
      ((Button)alert.getDialogPane().lookupButton(buttonType)).setWrapText(false);
    }

    return alert.showAndWait();
  }

  public static Optional<ButtonType> showOptOutErrorDialog(Window owner,
                                       Alert.AlertType alertType,
                                       String title,
                                       String headerText,
                                       String contentText,
                                       String optOutMessage,
                                       Consumer<Boolean> optOutAction,
                                       ButtonType... buttonTypes) {
    final Alert alert = new Alert(alertType);
    alert.initModality(Modality.APPLICATION_MODAL);
    alert.initOwner(owner);
    alert.initStyle(StageStyle.UTILITY);

    // CSS is applied before this pane is discarded so the default icon for the alert type is
    // resolved and can be moved onto the replacement pane.
    var dialogPane = alert.getDialogPane();
    dialogPane.applyCss();
    var graphic = dialogPane.getGraphic();

    // Replaces the details toggle with an opt-out checkbox
    alert.setDialogPane(new DialogPane() {
      // The pane calls this to build its details toggle; the checkbox reports its new state to
      // optOutAction on every click, not just once.
      @Override
      protected Node createDetailsButton() {
        CheckBox optOutCheckBox = new CheckBox();
        optOutCheckBox.setText(optOutMessage);
        optOutCheckBox.setOnAction(e -> optOutAction.accept(optOutCheckBox.isSelected()));
        return optOutCheckBox;
      }
    });
    // The fresh pane starts without buttons, so only the given types appear; content and header
    // are set after the swap so they reach the pane that is shown.
    alert.getDialogPane().getButtonTypes().addAll(buttonTypes);
    alert.getDialogPane().setContentText(contentText);
    // The details button only appears when expandable content exists, so an empty group keeps the
    // checkbox visible without adding anything to show.
    alert.getDialogPane().setExpandableContent(new Group());
    alert.getDialogPane().setExpanded(true);
    alert.getDialogPane().setGraphic(graphic);
    alert.setTitle(title);
    alert.setHeaderText(headerText);
    return alert.showAndWait();
  }

  /**
   * Writes the user agent and a blank line, then per exception its localized message, a blank line
   * and its stack trace; an empty list yields just the first two lines.
   */
  private static String compileErrorReport(List<Exception> exceptions) {
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter(sw);
    pw.println(Version.getUserAgent());
    pw.println();
    for (Exception e: exceptions) {
      pw.println(e.getLocalizedMessage());
      pw.println();
      e.printStackTrace(pw);
    }

    return sw.toString();
  }
}
