package ch.hin.hinac2.utils;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(DesktopUtils.class);

    private DesktopUtils() {
    }

    /**
     * Opens the URL in the default browser. AWT's Desktop is used off the JavaFX thread.
     */
    public static void openExternalUrl(String url) {
        // The browser is started on its own thread so the caller does not block; failures are only
        // logged.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            }
            catch (Exception e) {
                LOGGER.error("Failed to open URL {}", url, e);
            }
        }, "open-url").start();
    }
}
