/*
 * Contract for health checks: a last-check date, per-hinId failure flags, and four checks whose
 * Result is PASS, FAIL, or NONE when a check is skipped.
 */
package ch.hin.hinac2.statuschecks;

import ch.hin.hinac2.identity.Identity;

import java.util.Date;

public interface StatusChecks {

    void setLastCheckDate(Date lastCheckDate);

    Date getLastCheckDate();

    void setCheckFailed(String hinId);

    void clearCheckFailed(String hinId);

    boolean isCheckFailed(String hinId);

    Result checkConnectivity();

    Result checkPlatformAvailability();

    Result checkProxyAuthentication(Identity identity);

    Result checkCramAuthentication(Identity identity);

    enum Result {PASS, FAIL, NONE}
}
