/*
 * Runs health checks of network reachability, the backend platform, the local HTTP proxy and CRAM
 * authentication. Most checks retry once after a fixed pause; the platform check does not retry.
 * Configuration and services are fetched from ServiceLocator on every call rather than held, so
 * changes to the configuration apply to the next check. The last check date and the per-hinId
 * failure flags live only in memory in this object and are not synchronized.
 */
package ch.hin.hinac2.statuschecks;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.Version;
import ch.hin.hinac2.backend.CheckAuthenticationResponse;
import ch.hin.hinac2.backend.CredMapperException;
import ch.hin.hinac2.backend.CredMapperService;
import ch.hin.hinac2.backend.GetIdInfoResponse;
import ch.hin.hinac2.backend.GetTimeResponse;
import ch.hin.hinac2.config.beans.Legacy;
import ch.hin.hinac2.identity.Identity;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusChecksImpl implements StatusChecks {

    private final static Logger LOGGER = LoggerFactory.getLogger(StatusChecksImpl.class);

    /**
     * Applied to each attempt, so one URL can take about 5 + 5 seconds per attempt, twice, plus
     * the 2.5 second pause, roughly 22.5 seconds, not counting name lookup.
     */
    private static final int CONNECTIVITY_CHECK_CONNECT_TIMEOUT = 5 * 1000;
    private static final int CONNECTIVITY_CHECK_READ_TIMEOUT = 5 * 1000;
    private static final int RETRY_DELAY_MILLIS = 2500;

    private Date lastCheckDate;
    /**
     * A plain HashSet keyed by hinId: adding twice is harmless, removing an absent id does
     * nothing, and concurrent callers need outside locking.
     */
    private final Set<String> failedChecks = new HashSet<>();
    /**
     * When true, checkProxyAuthentication reports NONE whatever the configuration says.
     */
    private final boolean skipProxyCheck;

    public StatusChecksImpl() {
        this(false);
    }

    public StatusChecksImpl(boolean skipProxyCheck) {
        this.skipProxyCheck = skipProxyCheck;
    }

    @Override
    public void setCheckFailed(String hinId) {
        failedChecks.add(hinId);
    }

    @Override
    public void clearCheckFailed(String hinId) {
        failedChecks.remove(hinId);
    }

    @Override
    public boolean isCheckFailed(String hinId) {
        return failedChecks.contains(hinId);
    }

    @Override
    public void setLastCheckDate(Date lastCheckDate) {
        this.lastCheckDate = lastCheckDate;
    }

    @Override
    public Date getLastCheckDate() {
        return lastCheckDate;
    }

    @Override
    public Result checkConnectivity() {
        // The second URL is tried only after the first has failed both of its attempts, and its
        // result is final.
        if (checkURLReachable("https://www.hin.ch/") == Result.PASS) {
            return Result.PASS;
        }

        // attempt a fallback to another url
        return checkURLReachable("https://www.bag.admin.ch/");
    }

    /**
     * At most two attempts, with one pause between them.
     */
    private Result checkURLReachable(String url) {
        Result result = doConnectivityCheckForURL(url);
        if (result == Result.PASS) {
            return result;
        }

        LOGGER.warn("Retrying connection check for url {}...", url);

        // The pause is taken even if the thread was interrupted, because sleepBeforeRetry swallows
        // the interrupt and only restores the flag.
        sleepBeforeRetry();

        return doConnectivityCheckForURL(url);
    }

    @Override
    public Result checkPlatformAvailability() {
        // Any successful getTime call counts as available; the timestamp is only logged. A
        // CredMapperException gives FAIL without a retry, and other exceptions propagate.
        final HINEnv hinEnv = ServiceLocator.instance().getConfiguration().getConfig().getHINEnv();
        final CredMapperService credMapperService = ServiceLocator.instance().getCredMapperService();

        try {
            final GetTimeResponse getTimeResponse = credMapperService.getTime(hinEnv);
            LOGGER.info("Platform check successful: {}", getTimeResponse.getTimestampSeconds());
            return Result.PASS;
        } catch (CredMapperException e) {
            return Result.FAIL;
        }
    }

    @Override
    public Result checkProxyAuthentication(Identity identity) {
        final Legacy legacyConfig = ServiceLocator.instance().getConfiguration().getConfig().getLegacy();

        // NONE marks the check as not applicable, which differs from FAIL, so callers can tell a
        // disabled proxy from a broken one.
        if (skipProxyCheck || !legacyConfig.isHttpProxyEnabled()) {
            LOGGER.info("Skipping proxy authentication check (proxy disabled)");
            return Result.NONE;
        }

        Result result = doCheckProxyAuthentication(legacyConfig.getHttpProxyPort(), identity);
        if (result == Result.PASS) {
            return result;
        }

        LOGGER.warn("Proxy authentication check failed, retrying...");

        sleepBeforeRetry();

        // The retry reads the same proxy port from the same configuration snapshot.
        return doCheckProxyAuthentication(legacyConfig.getHttpProxyPort(), identity);
    }

    @Override
    public Result checkCramAuthentication(Identity identity) {
        final CredMapperService credMapperService = ServiceLocator.instance().getCredMapperService();

        try {
            // Only CredMapperException triggers the single retry; a null identity, credential or
            // other runtime error propagates to the caller.
            final GetIdInfoResponse getIdInfoResponse = credMapperService.getIdInfo(identity.getEnvironment(), identity.getCredentials().getEdDsaKeypair(), identity.getHinId());
            LOGGER.info("CRAM check successful: {}", getIdInfoResponse.getEmailAddress());
            return Result.PASS;
        } catch (CredMapperException e) {
            LOGGER.warn("CRAM check failed: {}, retrying...", e.getMessage());

            sleepBeforeRetry();

            try {
                final GetIdInfoResponse getIdInfoResponse = credMapperService.getIdInfo(identity.getEnvironment(), identity.getCredentials().getEdDsaKeypair(), identity.getHinId());
                LOGGER.info("CRAM check successful (GetIdInfo): {}", getIdInfoResponse.getEmailAddress());
                return Result.PASS;
            } catch (CredMapperException e1) {
                LOGGER.warn("CRAM check failed after retry", e1);
                return Result.FAIL;
            }
        }
    }

    private Result doConnectivityCheckForURL(String url) {
        final HttpURLConnection connectivityCheckConn;
        try {
            // Any HTTP response counts as PASS, including 3xx, 4xx and 5xx, because redirects are
            // not followed and only reaching the server matters; only an IOException gives FAIL.
            connectivityCheckConn = (HttpURLConnection) new URL(url).openConnection();
            connectivityCheckConn.setReadTimeout(CONNECTIVITY_CHECK_READ_TIMEOUT);
            connectivityCheckConn.setConnectTimeout(CONNECTIVITY_CHECK_CONNECT_TIMEOUT);
            connectivityCheckConn.setInstanceFollowRedirects(false);
            int connectivityCheckRespCode = connectivityCheckConn.getResponseCode();
            connectivityCheckConn.disconnect();
            LOGGER.info("Connectivity check succeeded for url {}, HTTP status {}", url, connectivityCheckRespCode);
            return Result.PASS;
        } catch (IOException e) {
            LOGGER.warn("Connectivity check for url {} failed: {}", url, e.getMessage());
            return Result.FAIL;
        }
    }

    private Result doCheckProxyAuthentication(int port, Identity identity) {
        try {
            // The request goes through an HTTP proxy on the loopback host at the configured port,
            // so it checks that this proxy authenticates as the expected identity.
            final Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", port));
            final URL url = identity.getEnvironment().getProxyStatusCheckUrl();
            final HttpURLConnection checkAuth = (HttpURLConnection) url.openConnection(proxy);
            checkAuth.setReadTimeout(CONNECTIVITY_CHECK_READ_TIMEOUT);
            checkAuth.setConnectTimeout(CONNECTIVITY_CHECK_CONNECT_TIMEOUT);
            checkAuth.setRequestProperty("User-Agent", Version.getUserAgent());
            checkAuth.setRequestProperty("Accept", "application/json");

            // No method is set, so this logs the default GET.
            LOGGER.info(">>> {} {}", url, checkAuth.getRequestMethod());
            int status = checkAuth.getResponseCode();
            LOGGER.info("<<< {} {} {}", url, checkAuth.getRequestMethod(), status);

            // Only status 200 passes; other 2xx codes fail like any other status.
            if (status == HttpURLConnection.HTTP_OK) {
                LOGGER.info("CheckAuthentication call ({} via {}) successful: {}", url, proxy, status);

                final ObjectMapper objectMapper = new ObjectMapper();
                // Unknown properties are ignored, so the response only needs a usable hinId field;
                // a JSON body of null makes readValue return null, handled below.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                final CheckAuthenticationResponse checkAuthenticationResponse = objectMapper.readValue(checkAuth.getInputStream(), CheckAuthenticationResponse.class);
                if (checkAuthenticationResponse == null) {
                    LOGGER.warn("Unable to parse payload of CheckAuthentication");
                    return Result.FAIL;
                } else {
                    if (checkAuthenticationResponse.getHinId() == null || checkAuthenticationResponse.getHinId().isEmpty()) {
                        LOGGER.warn("CheckAuthentication response does not contain 'hinId'");
                        return Result.FAIL;
                    } else if (!identity.getHinId().equals(checkAuthenticationResponse.getHinId())) {
                        LOGGER.warn("CheckAuthentication response hinId does not match expected value");
                        return Result.FAIL;
                    } else {
                        LOGGER.info("CheckAuthentication succeeded");
                        return Result.PASS;
                    }
                }
            } else {
                LOGGER.warn("Non-200 status code returned for CheckAuthentication: {}", status);
                return Result.FAIL;
            }
        } catch (IOException e) {
            LOGGER.warn("CheckAuthentication failed", e);
            return Result.FAIL;
        }
    }

    /**
     * Shared fixed pause of RETRY_DELAY_MILLIS before each single retry in the checks above.
     */
    private void sleepBeforeRetry() {
        try {
            // An interrupt only shortens the wait. The interrupt flag is restored for the caller
            // to see, and the retry still happens.
            Thread.sleep(RETRY_DELAY_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
