/*
 * Stand-in for macOS's part of starting the client on this Linux machine: JNA is made to report
 * macOS (os.name is changed only while com.sun.jna.Platform initialises, so JavaFX, AWT, Netty and
 * junixsocket still see Linux), it loads its Linux dispatch library, and it finds the stand-in
 * frameworks (libSystem.so, libSecurity.so, libCoreFoundation.so, built from stubs/mac/native).
 * In place of macOS's window server (no window manager runs here), it gives each window the client
 * shows the focus, as macOS does for the active app, and keeps dialogs in front of their window.
 *
 * Usage: MacHost <folder of the stand-in frameworks> [client arguments...]
 */
package mac.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.EventHandler;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

public final class MacHost {

    private MacHost() {
    }

    public static void main(String[] args) throws IOException, ClassNotFoundException {
        prepare(Paths.get(args[0]));
        actAsWindowServer();
        ch.hin.hinac2.macos.Main.main(Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * What macOS's window server does for the client: as macOS makes a window that the active app
     * shows its key window, each window the client shows gets the focus (the first one as the app is
     * launched); and when a window closes, the dialogs that belong to another window stay in front
     * of it. Waits in the background until JavaFX has started.
     */
    private static void actAsWindowServer() {
        Thread waiter = new Thread(() -> {
            while (true) {
                try {
                    Platform.runLater(() -> Window.getWindows().addListener((ListChangeListener<Window>) change -> {
                        while (change.next()) {
                            change.getAddedSubList().stream().filter(Stage.class::isInstance).forEach(MacHost::focusWhenShown);
                            if (change.wasRemoved()) {
                                Platform.runLater(() -> Window.getWindows().stream()
                                        .filter(window -> window instanceof Stage && ((Stage) window).getOwner() != null)
                                        .forEach(dialog -> ((Stage) dialog).toFront()));
                            }
                        }
                    }));
                    return;
                } catch (IllegalStateException notStartedYet) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "mac-window-server");
        waiter.setDaemon(true);
        waiter.start();
    }

    private static void focusWhenShown(Window window) {
        window.addEventHandler(WindowEvent.WINDOW_SHOWN, new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent shown) {
                window.removeEventHandler(WindowEvent.WINDOW_SHOWN, this);
                window.requestFocus();
            }
        });
    }

    /**
     * Must run before anything touches JNA.
     */
    public static void prepare(Path frameworkDir) throws IOException, ClassNotFoundException {
        String arch = System.getProperty("os.arch").equals("aarch64") ? "aarch64" : "x86-64";
        Path dispatchDir = Files.createDirectories(frameworkDir.resolve("jnidispatch"));
        try (InputStream in = MacHost.class.getResourceAsStream("/com/sun/jna/linux-" + arch + "/libjnidispatch.so")) {
            Files.copy(in, dispatchDir.resolve("libjnidispatch.so"), StandardCopyOption.REPLACE_EXISTING);
        }
        System.setProperty("jna.boot.library.path", dispatchDir.toAbsolutePath().toString());
        System.setProperty("jna.library.path", frameworkDir.toAbsolutePath().toString());

        String osName = System.getProperty("os.name");
        System.setProperty("os.name", "Mac OS X");
        try {
            // JNA's Platform reads os.name once, while the class initialises, so restoring it
            // afterwards leaves JNA reporting macOS.
            Class.forName("com.sun.jna.Platform");
        } finally {
            System.setProperty("os.name", osName);
        }
    }
}
