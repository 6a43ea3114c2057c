/*
 * Runs update checks on one daemon background thread. Each check fetches an update descriptor,
 * either from the cred mapper service or from a URL given as a system property, and asks
 * UpdateChecker whether it is newer than currentVersion. If so, the installer is downloaded into
 * the runtime directory and its code signature is verified. A forced update then hands the
 * installer to the update service and exits the JVM; otherwise a weakly held listener is told.
 * Every step is published through updateState to the volatile state field and a weakly held state
 * listener. When disabled, the public start, check and stop calls do nothing; after
 * stopCheckingForUpdates the executor accepts no new tasks.
 */
package ch.hin.hinac2.update;

import ch.hin.hinac2.backend.CredMapperException;
import ch.hin.hinac2.backend.CredMapperService;
import ch.hin.hinac2.backend.GetUpdateInformationResponse;
import ch.hin.hinac2.backend.HINSSLSocketFactory;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.utils.CodeSigningVerifier;
import ch.hin.hinac2.utils.OSHelper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManagerImpl implements UpdateManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateManagerImpl.class);
    /**
     * The first scheduled check runs 10 seconds after startCheckingForUpdates.
     */
    private static final long INITIAL_UPDATE_CHECK_DELAY_SECS = 10;
    /**
     * 3600 seconds, one hour, counted from the end of one check to the start of the next, because
     * the task uses a fixed delay rather than a fixed rate.
     */
    private static final long PERIODIC_UPDATE_CHECK_DELAY_SECS = 3600;
    // Allow specifying an override update URL for testing purposes
    private static final String PROPERTY_OVERRIDE_UPDATE_URL = "ch.hin.hinac2.override_update_url";

    /**
     * Passed to UpdateChecker together with the fetched descriptor to decide whether an update is
     * needed.
     */
    private final String currentVersion;
    private final Configuration configuration;
    private final RuntimeProperties runtimeProperties;
    private final CodeSigningVerifier codeSigningVerifier;
    private final UpdateServiceInvoker updateServiceInvoker;
    private final CredMapperService credMapperService;

    /**
     * Held weakly so the manager does not keep the listener alive. The field is null until the
     * setter is called, and get() may return null after collection, so both cases are checked
     * before each notification.
     */
    private WeakReference<UpdateListener> updateListener;
    private WeakReference<UpdateManagerStateListener> updateManagerStateListener;
    /**
     * Written from the background thread and read through getState without synchronization, so
     * it is volatile.
     */
    private volatile UpdateManagerState state;

    /**
     * Read once in the constructor from OSHelper; no shown code changes it afterwards.
     */
    private boolean disabled;

    /**
     * A single thread runs periodic and explicit checks one after another, never at the same time,
     * so the state sequences of two checks cannot interleave. The thread is a daemon so it does
     * not keep the JVM running.
     */
    private ScheduledExecutorService backgroundExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.setName("bg-update-checker");
        return thread;
    });

    public UpdateManagerImpl(Configuration configuration, RuntimeProperties runtimeProperties, CodeSigningVerifier codeSigningVerifier, UpdateServiceInvoker updateServiceInvoker, String currentVersion, CredMapperService credMapperService) {
        this.configuration = configuration;
        this.runtimeProperties = runtimeProperties;
        this.codeSigningVerifier = codeSigningVerifier;
        this.updateServiceInvoker = updateServiceInvoker;
        this.credMapperService = credMapperService;
        this.currentVersion = currentVersion;
        this.updateListener = null;
        this.updateManagerStateListener = null;
        this.state = UpdateManagerState.IDLE;
        this.disabled = OSHelper.isAutoUpdateDisabled();

        // If the auto update service is disabled, simply return on every call
        if (disabled) {
            LOGGER.warn("Updates are disabled for this installation. HIN Client may be out of date.");
        }
    }

    @Override
    public UpdateManagerState getState() {
        return state;
    }

    @Override
    public void setUpdateListener(UpdateListener listener) {
        // Replaces any earlier listener. Passing null yields a reference whose get() returns null,
        // so later notifications are skipped.
        updateListener = new WeakReference<UpdateListener>(listener);
    }

    @Override
    public void setUpdateManagerStateListener(UpdateManagerStateListener listener) {
        updateManagerStateListener = new WeakReference<UpdateManagerStateListener>(listener);
    }

    @Override
    public void startCheckingForUpdates() {
        if (disabled) {
            return;
        }

        // Deletes leftover .exe and .pkg files from the same runtime directory that downloads are
        // written to, before the first check runs.
        cleanUpDownloadDir(); // Clean up any previously downloaded installers

        LOGGER.info("Starting update checker in background");
        // With scheduleWithFixedDelay, a run that throws suppresses all later runs.
        // doCheckForUpdate catches RuntimeException after the descriptor fetch for this reason,
        // and a long download pushes the next check back.
        backgroundExecutor.scheduleWithFixedDelay(this::doCheckForUpdate, INITIAL_UPDATE_CHECK_DELAY_SECS, PERIODIC_UPDATE_CHECK_DELAY_SECS, TimeUnit.SECONDS);
    }

    @Override
    public void checkForUpdates() {
        if (disabled) {
            return;
        }

        LOGGER.info("Check for updates requested (explicitly)");
        // Queued behind any check already running on the single thread; the returned Future is
        // discarded.
        backgroundExecutor.submit(this::doCheckForUpdate);
    }

    @Override
    public void stopCheckingForUpdates() {
        if (disabled) {
            return;
        }

        LOGGER.info("Stopping update checker");
        // Interrupts a running check and drops queued ones; a shut-down executor cannot be
        // restarted, so this ends the check lifecycle.
        backgroundExecutor.shutdownNow();
    }

    @Override
    public long getLastUpdateCheckDate() {
        // Epoch milliseconds, written by doCheckForUpdate only after a descriptor has been
        // fetched.
        return runtimeProperties.getLastUpdateCheckDate();
    }

    /**
     * The field is assigned before the listener is called, so a listener that calls getState sees
     * the new value. The listener runs on the background thread.
     */
    private void updateState(UpdateManagerState state) {
        this.state = state;
        if (updateManagerStateListener != null) {
            UpdateManagerStateListener managerStateListener = updateManagerStateListener.get();
            if (managerStateListener != null) {
                managerStateListener.onUpdateManagerStateChanged(state);
            }
        }
    }

    /**
     * State sequences: no update gives CHECKING_FOR_UPDATE then IDLE; a verified download gives
     * CHECKING_FOR_UPDATE, DOWNLOADING_UPDATE, PENDING_UPDATE; a failed fetch, failed download or
     * runtime exception ends in ERROR.
     */
    private void doCheckForUpdate() {
        LOGGER.debug("Checking for available updates...");
        updateState(UpdateManagerState.CHECKING_FOR_UPDATE);

        // Read the latest update information from the cred mapper service (or use override URL)
        final GetUpdateInformationResponse latestUpdateInfo;
        // Read on every run, so setting the property while the program runs takes effect at the
        // next check.
        String overrideUpdateUrl = System.getProperty(PROPERTY_OVERRIDE_UPDATE_URL);
        if (overrideUpdateUrl != null) {
            LOGGER.warn("Using update URL override (DEVELOPMENT ONLY): {}", overrideUpdateUrl);
            try {
                latestUpdateInfo = getUpdateInformationFromOverrideUrl(overrideUpdateUrl);
            } catch (IOException | URISyntaxException e) {
                LOGGER.warn("Fetching latest update from override URL failed", e);
                updateState(UpdateManagerState.ERROR);
                return;
            }
        } else {
            try {
                latestUpdateInfo = credMapperService.getUpdateInformation(configuration.getConfig().getHINEnv());
            } catch (CredMapperException e) {
                LOGGER.warn("Update check failed, update descriptor could not be downloaded", e);
                updateState(UpdateManagerState.ERROR);
                return;
            }
        }
        LOGGER.debug("Latest update: {}", latestUpdateInfo);

        // Check if an update is needed and act accordingly
        runtimeProperties.setLastUpdateCheckDate(System.currentTimeMillis());
        // A runtime exception, such as IllegalArgumentException when a version string cannot be
        // parsed, is turned into ERROR, so it neither leaves a state behind nor ends the periodic
        // checks.
        try {
            UpdateChecker checker = new UpdateChecker(latestUpdateInfo, currentVersion);
            if (checker.shouldUpdate()) {
                LOGGER.info("Found available update: {}", latestUpdateInfo);

                updateState(UpdateManagerState.DOWNLOADING_UPDATE);
                // Empty covers a bad URL, a file name that escapes the download directory, an I/O
                // failure and a failed signature check.
                Optional<Path> installer = downloadUpdate(latestUpdateInfo);
                if(installer.isPresent()) {
                    tryToInstallDownloadedUpdate(latestUpdateInfo, installer.get());
                } else {
                    updateState(UpdateManagerState.ERROR);
                }
            } else {
                LOGGER.info("Update check successful (latest version: {}), no update required", latestUpdateInfo.getVersion());
                updateState(UpdateManagerState.IDLE);
            }
        } catch (RuntimeException e) {
            LOGGER.warn("Update check failed, some version or the update could not be interpreted", e);
            updateState(UpdateManagerState.ERROR);
        }
    }

    /**
     * Priorities are compared case-sensitively. A null priority matches neither string and reaches
     * the warning branch, because "force".equals(null) is false.
     */
    private void tryToInstallDownloadedUpdate(GetUpdateInformationResponse updateInformation, Path installer) {
        updateState(UpdateManagerState.PENDING_UPDATE);
        String updatePriority = updateInformation.getUpdatePriority();
        if("force".equals(updatePriority)) {
            final boolean updateStarted = installUpdate(installer);
            if (updateStarted) {
                // Ends the JVM with status 0, so the state stays PENDING_UPDATE;
                // UpdateServiceInvoker must have started everything it needs before returning
                // true.
                System.exit(0);
            } else {
                // Since the update service could not be invoked, let the user know there is an
                // update available and let them take action. Note that the installer may have
                // already been copied to the download dir, so it could be re-attempted manually.
                notifyUpdateAvailable(updateInformation, installer);
            }
        } else if("atLeisure".equals(updatePriority)){
            // Neither the update service nor the installer should be launched at this point, just let the user know
            notifyUpdateAvailable(updateInformation, installer);
        } else {
            LOGGER.warn("Unknown update priority: {}, ignoring update", updatePriority);
        }
    }

    private void notifyUpdateAvailable(GetUpdateInformationResponse updateInformation, Path installerPath) {
        if (updateListener != null) {
            UpdateListener listener = updateListener.get();
            if (listener != null) {
                listener.onUpdateAvailable(updateInformation, installerPath);
            }
        }
    }

    private Optional<Path> downloadUpdate(GetUpdateInformationResponse updateInformation) {
        // Download updates into a file with same name as in the download URL
        URL downloadUrl;
        Path tempFile;
        try {
            // The URI constructor throws URISyntaxException for an unparsable string. toURL throws
            // MalformedURLException for an unknown protocol, or IllegalArgumentException for a
            // relative URI; the latter reaches the RuntimeException handler in doCheckForUpdate.
            downloadUrl = new URI(updateInformation.getDownloadUrl()).toURL();
            LOGGER.info("Downloading update from URL: " + downloadUrl);
            // Truncate query part (which may contain special characters that cannot be used as file name)
            String path = downloadUrl.getPath(); // extract path
            String filename = path.substring(path.lastIndexOf('/') + 1);
            // A malformed % sequence makes decode throw IllegalArgumentException, which also ends
            // the check in ERROR.
            filename = URLDecoder.decode(filename, StandardCharsets.UTF_8); // decode + characters
            // getDownloadDir creates the directory if needed, so the normalized parent comparison
            // below has a real directory to match.
            File downloadDir = getDownloadDir();
            File newFile = new File(downloadDir, filename);
            tempFile = Paths.get(newFile.getAbsolutePath()).normalize();
            Path downloadDirPath = Paths.get(downloadDir.getAbsolutePath()).normalize();
            if (!downloadDirPath.equals(tempFile.getParent())) {
                LOGGER.error("Failed to download update, invalid file name in download URL: " + updateInformation);
                return Optional.empty();
            }
        } catch (MalformedURLException | URISyntaxException e) {
            LOGGER.error("Failed to download update: " + updateInformation, e);
            return Optional.empty();
        }

        // Download the installer into the download directory
        try {
            // The cast only holds for https URLs; any other scheme throws ClassCastException,
            // which doCheckForUpdate turns into ERROR.
            HttpsURLConnection con = (HttpsURLConnection) downloadUrl.openConnection();
            con.setSSLSocketFactory(new HINSSLSocketFactory());
            LOGGER.info(">>> {} {}", con.getRequestMethod(), downloadUrl);

            try (InputStream in = con.getInputStream()) {
                // An earlier download with the same file name is overwritten.
                Files.copy(in, tempFile, StandardCopyOption.REPLACE_EXISTING);
            }
            // The response code is logged only after the body was read; an error status makes
            // getInputStream throw IOException first, so it goes to the catch instead.
            LOGGER.info("<<< {} {} {}", con.getRequestMethod(), downloadUrl, con.getResponseCode());
            LOGGER.info("Successfully downloaded to file: " + tempFile);
        } catch (IOException e) {
            LOGGER.error("Update could not be downloaded", e);
            try {
                // Removes a partial file. If the file was never created, delete throws
                // NoSuchFileException, which is swallowed like any other IOException.
                Files.delete(tempFile);
            } catch (IOException e2) {
                // Just ignore this
            }
            return Optional.empty();
        }

        // Verify code signing of downloaded installer
        boolean verified = verifyInstaller(tempFile);
        // A file that fails verification stays on disk; cleanUpDownloadDir deletes it on the next
        // start if it ends in .exe or .pkg.
        if(!verified) {
            LOGGER.warn("Failed to verify downloaded update: {}", tempFile);
            return Optional.empty();
        } else {
            LOGGER.info("Successfully verified downloaded installer: {}", tempFile);
        }

        return Optional.of(tempFile);
    }

    @Override
    public boolean verifyInstaller(Path installer) {
        return codeSigningVerifier.verifyInstaller(installer.toFile());
    }

    @Override
    public boolean installUpdate(Path installer) {
        LOGGER.info("Attempting to install update by invoking update service");
        boolean updateStarted = updateServiceInvoker.startUpdate(installer);
        if (updateStarted) {
            LOGGER.info("Update service invocation successful, now exiting");
            return true;
        } else {
            LOGGER.error("Update service invocation failed, will fall back to manual path");
            return false;
        }
    }

    /**
     * On a system that is neither macOS nor Windows nothing is launched, and nothing is logged
     * beyond the line above.
     */
    @Override
    public void launchInstaller(Path installer) {
        LOGGER.info("Attempting to launch installer manually, will require authorization");
        if(OSHelper.isMac()) {
            installUpdateManuallyOnMac(installer);
        } else if (OSHelper.isWindows()) {
            installUpdateManuallyOnWindows(installer);
        }
    }

    public boolean isDisabled() {
        return disabled;
    }

    private void installUpdateManuallyOnMac(Path installer) {
        LOGGER.debug("Attempting to launch installer at: " + installer);
        // The first %s is the package path inside single quotes of the shell command; the second
        // is the prompt shown in the authorization dialog.
        final String SCRIPT_TEMPLATE_ONELINE = "do shell script \"/usr/sbin/installer -verbose -package '%s' -target /\" with prompt \"%s\" with administrator privileges";
        final String PROMPT_MESSAGE = "HIN Client benötigt Adminrechte um sich zu aktualisieren.";
        // Escape the path for the single-quoted shell argument, then for the AppleScript string literal
        String shellEscapedPath = installer.toString().replace("'", "'\\''");
        String escapedPath = shellEscapedPath.replace("\\", "\\\\").replace("\"", "\\\"");
        String scriptOneLine = String.format(SCRIPT_TEMPLATE_ONELINE, escapedPath, PROMPT_MESSAGE);
        executeCommand(new String[]{"/usr/bin/osascript", "-e", scriptOneLine});
    }

    private void installUpdateManuallyOnWindows(Path installer) {
        // Run the installer silently, writing a setup log
        executeCommand(new String[]{installer.toString(), "/VERYSILENT", "/SUPPRESSMSGBOXES", "/LOG"});
    }

    /**
     * Redirecting to a File truncates both logs on each launch. The process is started but never
     * awaited, so callers learn nothing about its exit status; only a failure to start is logged.
     */
    private void executeCommand(String[] command) {
        // Installer output goes to log files in the download dir
        File errFile = new File(getDownloadDir(), "installer-err.log");
        File outFile = new File(getDownloadDir(), "installer.log");
        try {
            new ProcessBuilder(command)
                    .redirectError(errFile)
                    .redirectOutput(outFile)
                    .start();
            // Does not wait for process to complete, just starts it
        } catch (IOException e) {
            LOGGER.error("Failed to launch installer", e);
        }
    }

    /**
     * The result of mkdirs is ignored; the directory is returned whether it already existed, was
     * created or could not be created.
     */
    private File getDownloadDir() {
        File dir = OSHelper.getRuntimeDirectory();
        dir.mkdirs();
        return dir;
    }

    /**
     * Unlike getDownloadDir it does not create the directory. listFiles returns null when the path
     * is missing, is not a directory or cannot be read. The suffix match is case-sensitive, so a
     * file ending in .EXE is kept.
     */
    private void cleanUpDownloadDir() {
        File dir = OSHelper.getRuntimeDirectory();
        File[] removeFiles = dir.listFiles((d, name) -> name.endsWith(".exe") || name.endsWith(".pkg"));
        if (removeFiles == null) {
            LOGGER.warn("Unable to clean download directory {} (not a directory?)", dir);
        } else {
            for (File removeFile : removeFiles) {
                if (removeFile.delete()) {
                    LOGGER.info("Removed file {}", removeFile);
                } else {
                    LOGGER.warn("Failed to remove file {}", removeFile);
                }
            }
        }
    }

    /**
     * Unknown JSON properties are ignored and missing ones keep their defaults. readValue opens
     * the URL itself, through the default connection setup rather than HINSSLSocketFactory.
     */
    private GetUpdateInformationResponse getUpdateInformationFromOverrideUrl(String overrideUrl) throws IOException, URISyntaxException {
        ObjectMapper om = new ObjectMapper();
        om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        URL updateUrl = new URI(overrideUrl).toURL();
        return om.readValue(updateUrl, GetUpdateInformationResponse.class);
    }
}
