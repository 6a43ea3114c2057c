package ch.hin.hinac2.update;

import ch.hin.hinac2.backend.GetUpdateInformationResponse;

import java.nio.file.Path;

public interface UpdateManager {
    /**
     * ERROR is a state of its own, reported through the state listener like the others.
     */
    public static enum UpdateManagerState {
        /**
         * Update manager is idle.
         */
        IDLE,

        /**
         * Update manager is currently checking for an update.
         */
        CHECKING_FOR_UPDATE,

        /**
         * Update manager is currently downloading the update.
         */
        DOWNLOADING_UPDATE,

        /**
         * Update manager has downloaded an update that is pending.
         */
        PENDING_UPDATE,

        /**
         * Update manager encountered an error.
         */
        ERROR,
    }

    UpdateManagerState getState();

    void setUpdateManagerStateListener(UpdateManagerStateListener listener);

    void setUpdateListener(UpdateListener listener);

    /**
     * Compare with checkForUpdates, which runs a single check.
     */
    void startCheckingForUpdates();

    void checkForUpdates();

    void stopCheckingForUpdates();

    long getLastUpdateCheckDate();

    /**
     * Returns whether the installation went ahead.
     */
    boolean installUpdate(Path installerPath);

    void launchInstaller(Path path);

    boolean verifyInstaller(Path path);

    interface UpdateManagerStateListener {
        void onUpdateManagerStateChanged(UpdateManagerState state);
    }

    interface UpdateListener {
        /**
         * The installer path points to the downloaded update, ready for verifyInstaller and
         * installUpdate.
         */
        void onUpdateAvailable(GetUpdateInformationResponse updateInfo, Path installerPath);
    }
}
