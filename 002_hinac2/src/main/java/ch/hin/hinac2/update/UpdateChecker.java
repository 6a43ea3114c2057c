package ch.hin.hinac2.update;

import ch.hin.hinac2.backend.GetUpdateInformationResponse;

/**
 * Decides whether the published version is newer than the running one.
 */
public class UpdateChecker {

    private final SemVer latestVersion;
    private final SemVer currentVersion;

    /**
     * @throws IllegalArgumentException when a version cannot be parsed
     */
    public UpdateChecker(GetUpdateInformationResponse latestUpdateInfo, String currentVersion) {
        this.latestVersion = new SemVer(latestUpdateInfo.getVersion());
        this.currentVersion = new SemVer(currentVersion);
    }

    public boolean shouldUpdate() {
        // Strictly newer only: an equal version gives no update, and a newer running version is
        // never replaced by an older one.
        return latestVersion.compareTo(currentVersion) > 0;
    }
}
