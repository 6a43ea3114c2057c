package ch.hin.hinac2.macos.update;

import ch.hin.hinac2.update.UpdateServiceInvoker;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides a level of indirection between an external process and
 * our client update service.
 * <p>
 * We actually do not start the client update service instance from within this
 * class because the service is started by launchd. For it to react to a change
 * in the directory {@link #QUEUE_DIRECTORY_PATH} a corresponding plist for the
 * service needs to be installed by launchd and specify the directory to watch
 * for changes. A second requirement is that the client update service checks
 * for the file right when it starts up, because otherwise it may be missed.
 * 
 **/
public class MacUpdateServiceInvoker implements UpdateServiceInvoker {

    private static final Logger LOGGER = LoggerFactory.getLogger(MacUpdateServiceInvoker.class);

    private final String QUEUE_DIRECTORY_PATH = "/Library/Application Support/ch.hin.client/update-service-queue";
    private final String PACKAGE_FILENAME = "update.pkg";

    private final String LAUNCHD_REGISTRATION_PATH = "/Library/LaunchDaemons/ch.hin.client.updater.plist";

    @Override
    public boolean startUpdate(Path installer) {
        Path queuePath = Paths.get(QUEUE_DIRECTORY_PATH);

        // Ensure that the queue directory exists and is a directory
        if (!Files.exists(queuePath) || !Files.isDirectory(queuePath)) {
            LOGGER.error("Failed to start update, queue directory does not exist or is not a directory");
            return false;
        }

        // And is writable
        if (!Files.isWritable(queuePath)) {
            LOGGER.error("Failed to start update, queue directory is not writable");
            return false;
        }

        // Without the launchd plist nothing watches the queue directory, so a queued package would
        // never be installed.
        if (!checkLaunchdRegistration()) {
            LOGGER.error("Failed to start update, launchd registration for update service not present: {}", LAUNCHD_REGISTRATION_PATH);
            return false;
        }

        try {
            // Moving the package into the watched directory is what triggers the update service;
            // an older queued package is replaced.
            Files.move(installer, Paths.get(QUEUE_DIRECTORY_PATH, PACKAGE_FILENAME), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            LOGGER.error("Failed to start update, could not move installer to queue directory", e);
            return false;
        }

        // True means only that the package was queued, not that installation succeeded.
        return true;
    }

    /**
     * Check whether the plist from the installer package is installed
     *
     * @return {@code true} if the launchd registration is installed into {@link #LAUNCHD_REGISTRATION_PATH}, {@code false} otherwise
     */
    private boolean checkLaunchdRegistration() {
        // Only presence of the file is checked, not its content.
        if (Files.exists(Paths.get(LAUNCHD_REGISTRATION_PATH)))
            return true;
        else {
            return false;
        }
    }
}
