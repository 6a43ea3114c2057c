/*
 * Stand-in for the desktop integration that macOS gives the client (LaunchServices and the
 * application menu), in place of the JDK's X11 desktop peer: compiled with
 * "javac --patch-module java.desktop=stubs/mac/desktop" and used with
 * "java --patch-module java.desktop=...". It supports the application actions the client uses
 * (quit handler, open-URI handler, reopen events) and BROWSE, OPEN, BROWSE_FILE_DIR, which it
 * logs and hands to xdg-open where there is one. Like LaunchServices it delivers "hinauth:" URIs,
 * "reopen" and "quit" that the stand-in "open" command (stubs/mac/open) sends to its UNIX socket
 * (STANDIN_DESKTOP_SOCKET, default ~/.standin-desktop.sock), one request a line.
 */
package sun.awt.X11;

import java.awt.Desktop.Action;
import java.awt.desktop.AppReopenedEvent;
import java.awt.desktop.AppReopenedListener;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.desktop.SystemEventListener;
import java.awt.peer.DesktopPeer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class XDesktopPeer implements DesktopPeer {

    private static final List<Action> SUPPORTED = List.of(Action.APP_QUIT_HANDLER, Action.APP_OPEN_URI,
            Action.APP_EVENT_REOPENED, Action.BROWSE, Action.OPEN, Action.BROWSE_FILE_DIR);

    private static volatile OpenURIHandler uriHandler;
    private static volatile QuitHandler quitHandler;
    private static final List<AppReopenedListener> REOPENED = new CopyOnWriteArrayList<>();
    private static boolean listening;

    XDesktopPeer() {
    }

    /**
     * This always gives true, whereas the JDK's X11 peer reports support only when its desktop
     * libraries can be loaded.
     */
    static boolean isDesktopSupported() {
        return true;
    }

    @Override
    public boolean isSupported(Action action) {
        return SUPPORTED.contains(action);
    }

    @Override
    public void open(File file) throws IOException {
        hand("open", file.toURI().toString());
    }

    @Override
    public void edit(File file) {
        throw new UnsupportedOperationException("edit");
    }

    @Override
    public void print(File file) {
        throw new UnsupportedOperationException("print");
    }

    @Override
    public void mail(URI mailtoURL) {
        throw new UnsupportedOperationException("mail");
    }

    @Override
    public void browse(URI uri) throws IOException {
        hand("browse", uri.toString());
    }

    @Override
    public boolean browseFileDirectory(File file) {
        try {
            hand("browse file directory", file.getAbsoluteFile().getParentFile().toURI().toString());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void setOpenURIHandler(OpenURIHandler handler) {
        uriHandler = handler;
        listen();
    }

    @Override
    public void setQuitHandler(QuitHandler handler) {
        quitHandler = handler;
        listen();
    }

    @Override
    public void addAppEventListener(SystemEventListener listener) {
        if (listener instanceof AppReopenedListener reopened) {
            REOPENED.add(reopened);
            listen();
        }
    }

    /**
     * Nothing is thrown and nothing is opened when no xdg-open is on PATH. Only the log line is
     * written, so open and browse return normally, whereas the JDK's X11 peer throws IOException
     * when it cannot launch the target.
     */
    private static void hand(String what, String target) throws IOException {
        System.err.println("[desktop stand-in] " + what + " " + target);
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (Files.isExecutable(Paths.get(dir, "xdg-open"))) {
                new ProcessBuilder("xdg-open", target).inheritIO().start();
                return;
            }
        }
    }

    static Path socketPath() {
        String path = System.getenv("STANDIN_DESKTOP_SOCKET");
        return path != null ? Paths.get(path) : Paths.get(System.getProperty("user.home"), ".standin-desktop.sock");
    }

    private static synchronized void listen() {
        if (listening) {
            return;
        }
        listening = true;
        Thread thread = new Thread(() -> {
            try {
                Path path = socketPath();
                Files.deleteIfExists(path);
                ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
                server.bind(UnixDomainSocketAddress.of(path));
                while (true) {
                    try (SocketChannel client = server.accept();
                         BufferedReader in = new BufferedReader(new InputStreamReader(Channels.newInputStream(client), StandardCharsets.UTF_8))) {
                        String line;
                        while ((line = in.readLine()) != null) {
                            deliver(line.trim());
                        }
                    } catch (IOException | RuntimeException e) {
                        // A request that cannot be delivered (a URI that cannot be built) is
                        // reported, and the next one is served.
                        System.err.println("[desktop stand-in] " + e);
                    }
                }
            } catch (IOException e) {
                System.err.println("[desktop stand-in] cannot listen: " + e);
            }
        }, "desktop-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    private static void deliver(String request) {
        if (request.equals("reopen")) {
            REOPENED.forEach(listener -> listener.appReopened(new AppReopenedEvent()));
        } else if (request.equals("quit") && quitHandler != null) {
            quitHandler.handleQuitRequestWith(new QuitEvent(), new QuitResponse() {
                @Override
                public void performQuit() {
                }

                @Override
                public void cancelQuit() {
                }
            });
        } else if (request.startsWith("uri ") && uriHandler != null) {
            uriHandler.openURI(new OpenURIEvent(URI.create(request.substring(4))));
        } else {
            System.err.println("[desktop stand-in] not delivered: " + request);
        }
    }
}
