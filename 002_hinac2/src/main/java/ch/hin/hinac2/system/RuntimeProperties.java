/*
 * Declares the client's stored runtime state: three dates, the last update check and the last
 * autostart and privileged-execution prompts, two timestamp histories each paired with a
 * locked-until value, and a per-HIN-ID counter of postponed password changes. The file-backed
 * implementation in this package turns unset dates into 0.
 */
package ch.hin.hinac2.system;

import ch.hin.hinac2.utils.Pair;

import java.util.List;

public interface RuntimeProperties {
    long getLastUpdateCheckDate();

    void setLastUpdateCheckDate(long lastUpdateCheckDate);

    /**
     * The pair holds the list of timestamps on the left and the locked-until value on the right,
     * which may be null.
     */
    void setBruteForceCheckerState(Pair<List<Long>, Long> data);

    Pair<List<Long>, Long> getBruteForceCheckerState();

    void setProtocolHandlerRateLimiterState(Pair<List<Long>, Long> data);

    Pair<List<Long>, Long> getProtocolHandlerRateLimiterState();

    long getLastAutostartPromptDate();

    void setLastAutostartPromptDate(long date);

    long getLastPrivilegedExecutionPromptDate();

    void setLastPrivilegedExecutionPromptDate(long date);

    /**
     * Counted per HIN ID; 0 until first incremented.
     */
    long getNumberOfPostponedPasswordChanges(String hinId);

    void incrementNumberOfPostponedPasswordChanges(String hinId);

    void resetPostponedPasswordChanges(String hinId);
}
