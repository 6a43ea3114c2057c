package ch.hin.hinac2.backend;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;

import io.allavio.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.allavio.sdk.asymmetric.api.exception.AsymmetricSDKException;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.BooleanProperty;

public interface CTSdkService {
    /**
     * Shared by implementations; the shown code does not use it. Thirty seconds, i.e. 30,000 ms.
     */
    Duration UNCLASSIFIED_FAILURE_GRACE = Duration.ofSeconds(30);

    /**
     * NONE means no warning applies; the other values name the specific problem.
     */
    enum SdkWarning {
        NONE,
        PROFILES_HIDDEN,
        DEVICE_UNSUPPORTED
    }

    /**
     * Initialize the SDK.
     */
    void initialize(Configuration config);

    /**
     * Retries SDK utilization.
     *
     * @param config The configuration to use.
     * @param trigger The trigger for the retry request.
     */
    boolean retrySdkUsage(Configuration config, RetryTrigger trigger);

    /**
     * Posture of the SDK in the context of the AC's security setup.
     *
     * @return {@link SdkWarning}
     */
    SdkWarning sdkWarning();

    /**
     * Returns whether the device lacks the security module, i.e. the SDK reports the device as unsupported.
     */
    default boolean securityModuleMissing() {
        // Only DEVICE_UNSUPPORTED counts as a missing module; PROFILES_HIDDEN and NONE both yield
        // false.
        return sdkWarning() == SdkWarning.DEVICE_UNSUPPORTED;
    }

    /**
     * Marks that the device appears to lack the security module.
     */
    void reportUnsupportedDevice(Configuration config);

    /**
     * Listeners are called through onProfilesUpdated when the set of profiles changes.
     */
    void addListener(CTSdkListener listener);

    /**
     * List all authentication profiles known to the SDK.
     */
    List<AuthenticationProfile> getProfiles();

    /**
     * Register a profile for use with the SDK.
     *
     * @param productName The registration label of this client.
     */
    void register(CTSdkUrlParameters params, char[] pin, String productName) throws AsymmetricSDKException;

    /**
     * Replace a profile with a token-bound profile for use with the SDK.
     *
     * @param identityToMigrate The identity whose keys move to the token-bound profile.
     * @param productName       The registration label of this client.
     */
    void migrateProfile(CTSdkUrlParameters params, char[] oldPin, Identity identityToMigrate, String productName) throws AsymmetricSDKException;

    /**
     * Retrieves an authentication profile for the given URL parameters.
     *
     * @param params The URL parameters of the identity provider.
     * @throws AsymmetricSDKException An SDK exception has occured, indicating a communication or profile problem.
     */
    Optional<AuthenticationProfile> getProfile(CTSdkUrlParameters params) throws AsymmetricSDKException;

    /**
     * Authenticates an existing SDK profile on the login page.
     *
     * @param personalPin The user-provided PIN.
     */
    void authenticate(CTSdkUrlParameters params, char[] personalPin) throws AsymmetricSDKException;

    /**
     * Removes a SDK profile.
     *
     * @param profile The profile to remove.
     */
    void removeProfile(AuthenticationProfile profile);

    /**
     * Ends the SDK session for the profile; failures surface as AsymmetricSDKException.
     */
    void logout(AuthenticationProfile profile) throws AsymmetricSDKException;

    /**
     * Returns whether a HIN migration check has occured.
     */
    boolean checkHinMigration();

    /**
     * Observable flag for JavaFX bindings, so UI state can follow the migration result.
     */
    BooleanProperty migratedProperty();

    /**
     * Returns whether an SDK session for this profile exists.
     */
    BooleanProperty profileSessionExistsProperty(AuthenticationProfile profile);

    /**
     * Takes the configuration bean Identity, not ch.hin.hinac2.identity.Identity as used by
     * migrateProfile.
     */
    void promptMigration(ch.hin.hinac2.config.beans.Identity identity);

    /**
     * Asks the user to log in with the given profile.
     */
    void promptLogin(AuthenticationProfile profile);

    /**
     * Refreshes sessions and profiles of the specified HIN environment.
     */
    boolean refreshSessions(HINEnv env);

    /**
     * Returns the monitoring URI.
     */
    URI getMonitoringUri();

    /**
     * Returns the necessary delay for requesting focus for the application window in milliseconds.
     */
    long getRequestFocusDelayMs();

    /**
     * Value to identify what issued the retry request.
     */
    enum RetryTrigger {
        /**
         * Retry issued without user action, for example by a scheduled check.
         */
        BACKGROUND,
        /**
         * Retry explicitly requested by the user.
         */
        USER_REQUEST
    }
}
