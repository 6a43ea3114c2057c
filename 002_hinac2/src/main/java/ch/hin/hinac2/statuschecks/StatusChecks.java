package ch.hin.hinac2.statuschecks;

import ch.hin.hinac2.identity.Identity;

import java.util.Date;

/**
 * Connectivity and authentication checks and their recorded state. NONE means a check was not
 * applicable.
 */
public interface StatusChecks {

    void setLastCheckDate(Date lastPlatformCheckDate);

    Date getLastCheckDate();

    void setCheckFailed(String name);

    void clearCheckFailed(String name);

    boolean isCheckFailed(String name);

    Result checkConnectivity();

    Result checkPlatformAvailability();

    Result checkProxyAuthentication(Identity identity);

    Result checkCramAuthentication(Identity identity);

    enum Result {PASS, FAIL, NONE}
}
