/*
 * Lets test threads run steps on the JavaFX thread and answer dialogs. start boots the toolkit
 * once per JVM. call and run queue a step and block for its result, while later only queues it,
 * for steps that open a modal dialog. until and answer poll from the test thread for about 60
 * seconds, and answer finds an open DialogPane, presses a button of the wanted kind and returns
 * the text the dialog showed.
 */
package ch.hin.hinac2;

import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Runs test steps on the JavaFX thread (under Xvfb) and answers the dialogs the screens open.
 */
public final class Fx {

    /**
     * Read and written only inside the synchronized start(), so concurrent callers start the
     * toolkit at most once.
     */
    private static boolean started;

    private Fx() {
    }

    public static synchronized void start() {
        if (!started) {
            // Platform.startup may be called only once per JVM; a second call throws
            // IllegalStateException, hence the flag.
            Platform.startup(() -> { });
            // Keeps the toolkit alive after the last window closes, so later tests can still open
            // windows.
            Platform.setImplicitExit(false);
            started = true;
        }
    }

    /**
     * The calling thread blocks; get() throws ExecutionException wrapping the step's failure, or
     * TimeoutException after 60 seconds.
     */
    public static <T> T call(Callable<T> step) throws Exception {
        start();
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(step.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }

    public static void run(Runnable step) throws Exception {
        call(() -> {
            step.run();
            return null;
        });
    }

    /** Starts a step that may open a modal dialog, without waiting for it. */
    public static void later(Runnable step) {
        // call would wait, because a step that calls showAndWait does not return until the dialog
        // closes, for example through answer.
        start();
        Platform.runLater(step);
    }

    public static void until(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 checks 100 ms apart, about 60 seconds, and then a last check before failing.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }

    public static FXMLLoader loader(String fxml, ResourceBundle bundle) {
        // A relative fxml path is resolved against this class's package; getResource returns null
        // if the file is missing.
        FXMLLoader loader = new FXMLLoader(Fx.class.getResource(fxml), bundle);
        return loader;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Node root, String id) {
        // Returns the first node matching the CSS id selector, or null; a wrong T shows up only as
        // a ClassCastException at the caller.
        return (T) root.lookup("#" + id);
    }

    /**
     * Waits for a dialog, presses its button of the given kind and returns its text.
     */
    public static String answer(ButtonBar.ButtonData kind) throws Exception {
        // Each attempt runs on the JavaFX thread, and the sleep happens on the test thread, so the
        // toolkit stays free to show the dialog.
        for (int i = 0; i < 600; i++) {
            String text = call(() -> {
                for (Window window : Window.getWindows()) {
                    // Dialogs and Alerts show their DialogPane as the root of their own Stage,
                    // which is how open dialogs are found.
                    if (window instanceof Stage stage && stage.getScene() != null && stage.getScene().getRoot() instanceof DialogPane pane) {
                        for (ButtonType type : pane.getButtonTypes()) {
                            if (type.getButtonData() == kind) {
                                // The text is taken before the button is pressed, since pressing
                                // it closes the dialog; a null header appears as "null" in the
                                // string.
                                String shown = pane.getHeaderText() + " " + pane.getContentText();
                                ((Button) pane.lookupButton(type)).fire();
                                return shown;
                            }
                        }
                    }
                }
                // No matching button in any window yet, so the loop tries again.
                return null;
            });
            if (text != null) {
                return text;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + kind + " button");
    }
}
