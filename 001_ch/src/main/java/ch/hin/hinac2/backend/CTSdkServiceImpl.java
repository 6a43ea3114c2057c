package ch.hin.hinac2.backend;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.ServiceLocator;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.config.beans.CTSdkConfig;
import ch.hin.hinac2.config.beans.CTSdkMigrationState;
import ch.hin.hinac2.identity.Identity;
import ch.hin.hinac2.protocol.CTSdkUrlParameters;
import ch.hin.hinac2.ui.AlertBuilder;
import ch.hin.hinac2.ui.SdkMigrationHelper;
import ch.hin.hinac2.utils.ErrorMessageHelper;
import ch.hin.hinac2.utils.I18NUtil;
import ch.hin.hinac2.utils.OSHelper;

import io.allavio.sdk.asymmetric.AsymmetricCredentialSdk;
import io.allavio.sdk.asymmetric.api.dto.AuthenticationProfile;
import io.allavio.sdk.asymmetric.api.exception.AsymmetricSDKException;
import io.allavio.sdk.asymmetric.api.exception.ExpiredCredentialException;
import io.allavio.sdk.asymmetric.api.exception.InvalidPinComplexityException;
import io.allavio.sdk.asymmetric.api.exception.InvalidPinException;
import io.allavio.sdk.asymmetric.api.exception.NotInitializedException;
import io.allavio.sdk.asymmetric.api.exception.ProfileAlreadyExistException;
import io.allavio.sdk.asymmetric.api.exception.ProfileNotFoundException;
import io.allavio.sdk.asymmetric.api.exception.SecureEnclaveNotAvailableException;
import io.allavio.sdk.asymmetric.api.exception.TpmNotAvailableException;
import io.allavio.sdk.asymmetric.api.exception.UnknownCredentialException;
import io.allavio.sdk.asymmetric.api.exception.UserTemporarilyLockedException;

import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralizes the usage of the CTSDK. It offers apis to connect to the identity provider and then retrieve or remove profiles.
 * <p>
 * Listeners allow changes to the set of profiles to be propagated.
 */
public class CTSdkServiceImpl implements CTSdkService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTSdkServiceImpl.class);

    /**
     * Message key shown instead of the startup error when a migrated user hits a permanent
     * initialization failure, so the dialog reads as a blocked device.
     */
    static final String DEVICE_BLOCKED_MESSAGE = "error.ctsdk_device_blocked";

    /**
     * Minimum interval between initialization attempts triggered in the background, i.e. by a listener.
     */
    static final long RETRY_INITIALIZATION_INTERVAL_MS = Duration.ofSeconds(5).toMillis();

    /** Maps each filterable SDK failure to the message key of its label, e.g. {@code error.ctsdk_no_tpm}. */
    public static void initializeExceptionLabel() {
        // A resolver returning an empty Optional lets other resolvers or the default label handle
        // the exception, which is why unmatched types map to null.
        I18NUtil.addExceptionResolver(e -> Optional.ofNullable(switch (e) {
            case ProfileNotFoundException ignored -> "error.ctsdk_profile_not_found";
            case ExpiredCredentialException ignored -> "error.ctsdk_expired_credentials";
            case InvalidPinComplexityException ignored -> "error.ctsdk_invalid_pin_complexity";
            case InvalidPinException ignored -> "error.ctsdk_invalid_pin_exception";
            case ProfileAlreadyExistException ignored -> "error.ctsdk_profile_already_exists";
            case UnknownCredentialException ignored -> "error.ctsdk_unknown_credential_exception";
            case UserTemporarilyLockedException ignored -> "error.ctsdk_user_temporarily_locked";
            // Both hardware variants share one label, so a missing TPM and a missing secure
            // enclave read the same to the user.
            case TpmNotAvailableException ignored -> "error.ctsdk_no_tpm";
            case SecureEnclaveNotAvailableException ignored -> "error.ctsdk_no_tpm";
            default -> null;
        }));
    }

    static {
        // Runs once when the class loads, so the labels are registered before any instance can
        // surface an SDK failure.
        initializeExceptionLabel();
    }

    private final CTSdkUIHandler uiHandler;
    private final List<WeakReference<CTSdkListener>> listeners = new ArrayList<>();
    private final CTSdkConfig ctSdkConfig;
    private final BooleanProperty migrated = new SimpleBooleanProperty(false);
    private final Map<String, BooleanProperty> profileSessionConnected = new ConcurrentHashMap<>();
    /**
     * Zero means never refreshed, so the first refreshSessions call always queries the sdk.
     */
    private long lastSessionRefresh = 0;
    /** Null initially, or once initialization has succeeded (which resets it), otherwise the last failure. */
    private Throwable initializationFailure = null;
    /** Started at wall-clock 0, so {@code 0} means none yet. */
    private long lastInitializationAttempt = 0;
    /** Started at wall-clock 0, so {@code 0} means none yet. */
    private long firstInitializationFailure = 0;
    private SdkWarning sdkWarning = SdkWarning.NONE;
    /**
     * These two flags cap the device dialog: one report while unsupported, and one more if it
     * later becomes blocked.
     */
    private boolean unsupportedDeviceReported = false;
    private boolean blockedDeviceReported = false;
    private final MigrationCheck migrationCheck = new MigrationCheck();

    public CTSdkServiceImpl(CTSdkUIHandler uiHandler) throws IOException {
        ctSdkConfig = CTSdkConfig.readConfig();
        this.uiHandler = uiHandler;
        // Going back from migrated to not migrated rolls the migration back.
        this.migrated.addListener((obs, old, migrated) -> {
            // Only a true to false transition rolls back; setting false while already false, or
            // setting true, does nothing.
            if (old && !migrated) {
                SdkMigrationHelper.rollbackMigration();
            }
        });
    }

    @Override
    public void initialize(Configuration configuration) {
        // Startup counts as a background attempt, so it is throttled like listener retries and
        // never opens an error dialog.
        initializeSdk(configuration, RetryTrigger.BACKGROUND);
    }

    protected void initSdk() throws AsymmetricSDKException {
        AsymmetricCredentialSdk.init(OSHelper.getConfigDirectory().toString());
    }

    protected long getTime() {
        return System.currentTimeMillis();
    }

    protected void reportInitializationFailure(Configuration configuration, Throwable e, boolean blocked) {
        uiHandler.bringMainWindowToFrontAndExecuteOnFXThread(stage -> {
            AlertBuilder alert = AlertBuilder.errorAlert(stage, I18NUtil.loadStrings(configuration.getConfig()));
            if (blocked) {
                alert.exceptionWithMessage(e, DEVICE_BLOCKED_MESSAGE);
            } else {
                alert.exception(e, "error.startup_error");
            }
            alert.show(true);
        });
    }

    @Override
    public boolean retrySdkUsage(Configuration configuration, RetryTrigger trigger) {
        // The SDK has already been initialized successfully.
        if (initializationFailure == null && lastInitializationAttempt > 0) {
            return true;
        }
        return initializeSdk(configuration, trigger);
    }

    /**
     * Attempts the call to {@link AsymmetricCredentialSdk#init(String)}.
     *
     * <p>
     * A failure is recorded, classified with {@link SdkFailure} and turned into a warning. On a user
     * request it is also reported through the {@link #uiHandler}.
     *
     * @param configuration the configuration
     * @param trigger who initiated the attempt
     * @return true if the SDK was initialized or is already usable
     */
    private synchronized boolean initializeSdk(Configuration configuration, RetryTrigger trigger) {
        long now = getTime();
        boolean alreadyAttempted = lastInitializationAttempt > 0;
        // Background retries are throttled.
        if (trigger == RetryTrigger.BACKGROUND && alreadyAttempted
                && now - lastInitializationAttempt < RETRY_INITIALIZATION_INTERVAL_MS) {
            LOGGER.debug("Skipping SDK initialization retry, the last attempt is too recent");
            // While throttled, the last failure still drives the banner, since the grace period
            // for an unclassified failure may have run out since the last attempt.
            if (initializationFailure != null) {
                propagateWarning(warningFor(configuration));
            }
            return false;
        }
        lastInitializationAttempt = now;
        // Cleared before the call so a success leaves it null, which retrySdkUsage reads as
        // already initialized.
        initializationFailure = null;
        try {
            initSdk();
        } catch (Exception | LinkageError e) {
            // Can be NoSuchMethodError if the methods changed.
            LOGGER.error("Caught error during initialization", e);
            initializationFailure = e;
        }
        if (initializationFailure != null) {
            // Kept across consecutive failures so the grace period for unclassified failures
            // counts from the first one, not the latest.
            if (firstInitializationFailure == 0) {
                firstInitializationFailure = now;
            }
            LOGGER.info("Sdk initialization failed, classified as {}",
                    SdkFailure.classify(initializationFailure));
            propagateWarning(warningFor(configuration));
            if (trigger == RetryTrigger.USER_REQUEST) {
                // A migrated user with a permanent failure is reported as blocked
                reportInitializationFailure(configuration, initializationFailure,
                        migrated.get() && failureIsPermanent());
            }
            return false;
        }
        // Success resets the failure tracking
        firstInitializationFailure = 0;
        propagateWarning(SdkWarning.NONE);
        // Listeners are told only on a success after an earlier attempt, as a first success
        // changes nothing they were shown.
        if (alreadyAttempted) {
            // Otherwise nothing changed
            LOGGER.info("SDK initialization succeeded on retry");
            profilesUpdated();
        }
        return true;
    }

    /**
     * Decides what the banner should say when an attempt has failed, from what is known rather than
     * from one failure alone.
     *
     * <p>
     * If the sdk has known profiles on this device, the profiles are reported as hidden. Only with
     * no profile ever, a permanent failure is reported as an unsupported device.
     */
    private SdkWarning warningFor(Configuration configuration) {
        // Known profiles take precedence over the failure class, so even a permanent failure shows
        // hidden profiles instead of an unsupported device.
        if (configuration.getConfig().isSdkProfilesKnown()) {
            return SdkWarning.PROFILES_HIDDEN;
        }
        return failureIsPermanent() ? SdkWarning.DEVICE_UNSUPPORTED : SdkWarning.NONE;
    }

    /**
     * Whether the current failure is considered permanent.
     *
     * <ul>
     * <li>permanent -- always
     * <li>transient -- never
     * </ul>
     *
     * <p>
     * An unclassified failure is permanent only once the grace period is exhausted.
     */
    private boolean failureIsPermanent() {
        return switch (SdkFailure.classify(initializationFailure)) {
            case PERMANENT -> true;
            case TRANSIENT -> false;
            // Example: with a 30 second grace and a first failure at 1000 ms, the failure becomes
            // permanent from 31000 ms on.
            case UNKNOWN -> getTime() - firstInitializationFailure >= UNCLASSIFIED_FAILURE_GRACE.toMillis();
        };
    }

    /** Idempotent: pushes an update to the UI only when the warning changes. */
    private void propagateWarning(SdkWarning warning) {
        // Repeating the same warning is a no-op, so throttled retries do not make listeners
        // refresh each time.
        if (sdkWarning == warning) {
            return;
        }
        LOGGER.info("Sdk warning: {} -> {}", sdkWarning, warning);
        sdkWarning = warning;
        // Listeners refresh to show the warning
        profilesUpdated();
    }

    @Override
    public SdkWarning sdkWarning() {
        return sdkWarning;
    }

    @Override
    public synchronized void reportUnsupportedDevice(Configuration configuration) {
        // Only reports while the banner says unsupported; a hidden-profiles or no warning state
        // never opens the dialog.
        if (sdkWarning != SdkWarning.DEVICE_UNSUPPORTED) {
            return;
        }
        // After migration the device can no longer fall back to the legacy path, so the failure is
        // reported as a block.
        boolean blocked = migrated.get();
        // Reported once, unless it later turns into a block which is reported once as well.
        if (blockedDeviceReported || (unsupportedDeviceReported && !blocked)) {
            return;
        }
        unsupportedDeviceReported = true;
        blockedDeviceReported = blocked;
        LOGGER.info("Reporting an unusable device, the failure cannot be blamed on a locked session (blocked: {})",
                blocked);
        reportInitializationFailure(configuration, initializationFailure, blocked);
    }

    @Override
    public boolean checkHinMigration() {
        migrationCheck.run();
        // Off the fx thread the property is only set later, so the state that the check has just
        // stored is answered.
        final ch.hin.hinac2.config.beans.Config config = ServiceLocator.instance().getConfiguration().getConfig();
        final CTSdkMigrationState state = config.getMigrated(config.getHINEnv());
        return state != null && state.useSdk();
    }

    /**
     * Beware, the url parameter can have empty username or challenge, only the user id is compared.
     *
     * @param urlParameter the urlParameter
     * @param authProfile  the profile
     * @return true if they match
     */
    public static boolean profileMatches(CTSdkUrlParameters urlParameter, AuthenticationProfile authProfile) {
        return urlParameter.userId().equals(authProfile.userId());
    }

    /**
     * Add a listener that is either a WeakChangeListener or the object itself needs to prevent gc.
     *
     * @param listener the listener
     */
    @Override
    public void addListener(CTSdkListener listener) {
        synchronized (listeners) {
            listeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * Lets the listeners know that there is potentially a change of profiles.
     */
    private void profilesUpdated() {
        synchronized (listeners) {
            // Listeners that have been garbage collected are dropped here, as only weak references
            // are held.
            listeners.removeIf(reference -> reference.get() == null);
            listeners
                    .stream()
                    .map(Reference::get)
                    .filter(Objects::nonNull)
                    .forEach(CTSdkListener::onProfilesUpdated);
        }
    }

    /**
     * Just to log during authentication a found username.
     *
     * @param urlParameter the urlParameter
     * @return the username
     * @throws AsymmetricSDKException if the sdk fails
     */
    private String findUsername(CTSdkUrlParameters urlParameter) throws AsymmetricSDKException {
        return getProfile(urlParameter).map(AuthenticationProfile::username).orElse("Not found");
    }

    @Override
    public Optional<AuthenticationProfile> getProfile(CTSdkUrlParameters urlParameters) throws AsymmetricSDKException {
        try {
            return AsymmetricCredentialSdk.getSdk()
                    .getProfiles()
                    .stream()
                    .filter(profile -> profileMatches(urlParameters, profile))
                    .findFirst();
        } catch (NotInitializedException notInit) {
            LOGGER.warn("Sdk not initialized");
            return Optional.empty();
        }
    }

    private List<AuthenticationProfile> getProfiles(HINEnv env) throws AsymmetricSDKException {
        return AsymmetricCredentialSdk.getSdk()
                .getProfiles()
                .stream()
                .filter(profile -> HINEnv.valueOf(profile.environment()) == env)
                .toList();
    }

    /**
     * Remember whether the sdk has known a profile, so a failure can be shown as hidden profiles.
     */
    private void rememberProfilesKnown(boolean known) {
        Configuration configuration = ServiceLocator.instance().getConfiguration();
        // Skips the save when the stored value is unchanged, so repeated listings do not rewrite
        // the configuration.
        if (configuration.getConfig().isSdkProfilesKnown() == known) {
            return;
        }
        LOGGER.info("Sdk profiles known: {}", known);
        configuration.getConfig().setSdkProfilesKnown(known);
        try {
            configuration.save();
        } catch (ConfigurationException e) {
            LOGGER.warn("Unable to save whether the sdk has profiles", e);
        }
    }

    @Override
    public List<AuthenticationProfile> getProfiles() {
        try {
            List<AuthenticationProfile> profiles = AsymmetricCredentialSdk.getSdk().getProfiles();
            // Each successful listing updates the stored flag, so an empty list clears it and a
            // later failure no longer shows hidden profiles.
            rememberProfilesKnown(!profiles.isEmpty());
            return profiles;
        } catch (AsymmetricSDKException e) {
            LOGGER.warn("Sdk error", e);
            return List.of();
        }
    }

    /**
     * Used to forget about a profile.
     * The profile can be logged in, the session will be closed.
     *
     * @param toRemove the profile to remove from the sdk
     */
    @Override
    public void removeProfile(AuthenticationProfile toRemove) {
        try {
            // Logout before removal.
            logout(toRemove);
        } catch (AsymmetricSDKException e) {
            LOGGER.info("Unable to log out during removal", e);
        }
        try {
            // The profile is removed even if logout failed; only the removal failure is raised.
            AsymmetricCredentialSdk.getSdk().removeProfile(toRemove.profileId());
            profileSessionConnected.remove(toRemove.profileId());
            Configuration configuration = ServiceLocator.instance().getConfiguration();
            configuration.getConfig().removeLastLogin(toRemove.profileId());
            configuration.save();
        } catch (AsymmetricSDKException e) {
            throw new CTSdkRuntimeException("Unexpected error when removing profiles", e);
        } catch (ConfigurationException e) {
            // Can be considered as not really important
        }
        profilesUpdated();
    }

    @Override
    public void authenticate(CTSdkUrlParameters urlParameters, char[] password) throws AsymmetricSDKException {
        if (LOGGER.isInfoEnabled()) { // Log only if info is on.
            LOGGER.info("Authenticating username {} [{}] (userId: {})", findUsername(urlParameters), urlParameters.environment(), urlParameters.userId());
        }
        AsymmetricCredentialSdk.getSdk().authenticate(
                urlParameters.cdata(),
                urlParameters.userId(),
                urlParameters.challenge(),
                password,
                urlParameters.environment());
        // Not reached when authenticate throws, so the caller still holds the password in that
        // case.
        Arrays.fill(password, (char) 0); // Erase the password array.
        getProfile(urlParameters).ifPresent(this::onLogin);
    }

    @Override
    public void register(CTSdkUrlParameters urlParameters, char[] password, String productName) throws AsymmetricSDKException {
        if (LOGGER.isInfoEnabled()) { // Log only if info is on.
            LOGGER.info("Registering username {} [{}] (userId: {})",
                    urlParameters.registrationUsername(), urlParameters.environment(), urlParameters.userId());
        }
        AsymmetricCredentialSdk.getSdk().register(
                urlParameters.cdata(),
                urlParameters.userId(),
                urlParameters.registrationUsername(),
                urlParameters.challenge(),
                password,
                productName,
                urlParameters.environment());
        Arrays.fill(password, (char) 0); // Erase the password array.
        profilesUpdated();
    }

    @Override
    public void migrateProfile(
            CTSdkUrlParameters parameters,
            char[] password,
            Identity identityToMigrate,
            String productName) throws AsymmetricSDKException {
        if (LOGGER.isInfoEnabled()) { // Log only if info is on.
            LOGGER.info("Migrating hinId {} -> username {} [{}] (userId: {})",
                    identityToMigrate.getHinId(), parameters.registrationUsername(), parameters.environment(), parameters.userId());
        }
        String publicKey = identityToMigrate.getCredentials().getPublicKeyBase64();
        String privateKey = identityToMigrate.getCredentials().getPrivateKeyBase64();
        AsymmetricCredentialSdk.getSdk().migrate(
                parameters.cdata(),
                parameters.userId(),
                parameters.registrationUsername(),
                publicKey,
                privateKey,
                parameters.challenge(),
                password,
                productName,
                parameters.environment());
        Arrays.fill(password, (char) 0); // Erase the password array.
        getProfile(parameters).ifPresent(this::onLogin);
    }

    @Override
    public BooleanProperty migratedProperty() {
        return migrated;
    }

    @Override
    public BooleanProperty profileSessionExistsProperty(AuthenticationProfile authenticationProfile) {
        return getProfileSessionConnectedProperty(authenticationProfile);
    }

    private void onLogin(AuthenticationProfile authenticationProfile) {
        try {
            Configuration configuration = ServiceLocator.instance().getConfiguration();
            configuration.getConfig()
                    .setLastLogin(authenticationProfile.profileId(), new Date());
            configuration.save();
        } catch (ConfigurationException e) {
            ErrorMessageHelper.showErrorDialog(e.getMessage());
            return;
        } finally {
            // The ui should see this profile now.
            profilesUpdated();
            waitAndRefreshSession(authenticationProfile, true);
        }
    }

    @Override
    public void logout(AuthenticationProfile authenticationProfile) throws AsymmetricSDKException {
        AsymmetricCredentialSdk.getSdk().closeSessions(authenticationProfile.profileId());
        waitAndRefreshSession(authenticationProfile, false);
    }

    @Override
    public void promptLogin(AuthenticationProfile authenticationProfile) {
        String env = getEnvOrDefaultOf(authenticationProfile);
        // No template for the environment leaves the user without a link, and this is only logged.
        String linkTemplate = ctSdkConfig.loginLink().get(env);
        if (linkTemplate != null) {
            this.uiHandler.handleCTSdkLink(
                    authenticationProfile,
                    linkTemplate
                            .replace("<username>", authenticationProfile != null ? authenticationProfile.username() : "")
            );
        } else {
            LOGGER.info("No link for env {}", env);
        }
    }

    @Override
    public void promptMigration(ch.hin.hinac2.config.beans.Identity identityToMigrate) {
        String url = ctSdkConfig.migrationLink().get(identityToMigrate.getEnvironment());
        this.uiHandler.handleCTSdkLink(
                null,
                url.replace("<username>", identityToMigrate.getHinId()));
    }

    private static String getEnvOrDefaultOf(AuthenticationProfile authenticationProfile) {
        if (authenticationProfile != null) {
            return authenticationProfile.environment();
        }
        return ServiceLocator.instance()
                .getConfiguration()
                .getConfig()
                .getEnvironment();
    }

    /**
     * Use asymmetric library to refresh cache of profiles if necessary.
     *
     * @param env the hin environment used to filter profiles
     * @return Returns true if the cached value has changed
     */
    @Override
    public boolean refreshSessions(HINEnv env) {
        // Example: with refreshSessionCacheSec 10, calls within 10000 ms of the last refresh
        // return false without asking the sdk.
        if (getTime() - lastSessionRefresh < Duration.ofSeconds(ctSdkConfig.refreshSessionCacheSec()).toMillis()) {
            return false;
        }
        lastSessionRefresh = getTime();

        try {
            return getProfiles(env)
                    .stream()
                    .map(this::refreshSession)
                    .toList()
                    .contains(true); // At least a change of status.
        } catch (AsymmetricSDKException e) {
            LOGGER.info("Status of session failed", e);
            return false;
        }
    }

    /**
     * Sets the session status right away, then checks it again with the sdk after a delay.
     *
     * @param authenticationProfile the profile to refresh.
     * @param isConnected           the status to set right away.
     */
    private void waitAndRefreshSession(AuthenticationProfile authenticationProfile, boolean isConnected) {
        // Set immediately so the UI reflects login or logout before the sdk confirms after the
        // delay.
        propagateProfileSession(authenticationProfile, isConnected); // In case the refresh fails, still refresh the property.
        Thread.ofVirtual()
                .start(() -> {
                    // Wait in a separate thread before asking the sdk for the session status.
                    try {
                        Thread.sleep(ctSdkConfig.loginRefreshProfileDelayMs());
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new CTSdkRuntimeException("Unable to check sessions", e);
                    }
                    refreshSession(authenticationProfile);
                });
    }

    private void propagateProfileSession(AuthenticationProfile authenticationProfile, boolean status) {
        Runnable runnable = () -> getProfileSessionConnectedProperty(authenticationProfile)
                .set(status);
        // The property is updated on the fx thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(runnable);
        } else {
            runnable.run();
        }
    }

    private BooleanProperty getProfileSessionConnectedProperty(AuthenticationProfile authenticationProfile) {
        if (authenticationProfile != null) { // During registration, no profile exists.
            return profileSessionConnected.computeIfAbsent(
                    authenticationProfile.profileId(),
                    keyProfileId -> new SimpleBooleanProperty(false)
            );
        }
        // A fresh unshared property, so changes to it are never seen elsewhere.
        return new SimpleBooleanProperty();
    }

    /**
     * As the cached value for each profile can be outdated, we need to refresh the value
     * to the latest fetched known.
     *
     * @param authenticationProfile to get the session status from.
     * @return if the value has changed.
     */
    private Boolean refreshSession(AuthenticationProfile authenticationProfile) {
        try {
            boolean hasOpenedSessions = AsymmetricCredentialSdk.getSdk().hasOpenedSessions(authenticationProfile.profileId());
            // Compared before propagating, since the property may be updated later on the fx
            // thread.
            boolean change = getProfileSessionConnectedProperty(authenticationProfile).get() != hasOpenedSessions;
            propagateProfileSession(authenticationProfile, hasOpenedSessions);
            return change;
        } catch (AsymmetricSDKException e) {
            LOGGER.info("Status of session failed", e);
            return false;
        }
    }

    @Override
    public URI getMonitoringUri() {
        return ctSdkConfig.statusCheckUri();
    }

    @Override
    public long getRequestFocusDelayMs() {
        return ctSdkConfig.requestFocusDelayMs();
    }

    private enum ClientCtSdkEnvironment {
        HINID_STAGING("staging.idp.example", "accounts"),
        DEV("dev.idp.example", "accounts-dev"),
        LAB("lab.idp.example", "accounts-lab"),
        TEST("test.idp.example", "accounts-test"),
        /**
         * Shares its host and realm with TEST, so both resolve to the same mode url.
         */
        INT("test.idp.example", "accounts-test"),
        PREPROD("pre.idp.example", "accounts-pre"),
        PROD("idp.example", "accounts");

        private final String baseUri;

        ClientCtSdkEnvironment(String host, String realm) {
            this.baseUri = "https://" + host + "/auth/realms/" + realm;
        }

        private URL getUrl(String path) throws MalformedURLException, URISyntaxException {
            return new URI(baseUri + path).toURL();
        }

        /**
         * The url answering the migration mode of the environment.
         *
         * @return request to get as response - LEGACY / MIGRATED
         * @throws MalformedURLException if the path cannot be created
         * @throws URISyntaxException    if the path cannot be created
         */
        public URL getModeUrl() throws MalformedURLException, URISyntaxException {
            return getUrl("/asymmetric/v1/mode");
        }
    }

    /**
     * A class to know whether we should use migration based on the server response.
     */
    private class MigrationCheck {

        /**
         * Forces one save and propagation on the first run even if the stored state already
         * matches.
         */
        private boolean firstCheck = true;

        public void run() {
            try {
                final Configuration configuration = ServiceLocator.instance().getConfiguration();
                final ch.hin.hinac2.config.beans.Config config = configuration.getConfig();
                final HINEnv hinEnv = config.getHINEnv();

                // Migration is one-way: once stored as migrated, the server is no longer asked.
                if (config.getMigrated(hinEnv) == CTSdkMigrationState.MIGRATED) {
                    // If already migrated, then always return migrated
                    propagateMigrated(true);
                    return;
                }

                // Without an answer from the server, fall back to the stored value
                final CTSdkMigrationState migrated = getEnvStatus(ClientCtSdkEnvironment.valueOf(hinEnv.toString()).getModeUrl())
                        .or(() -> Optional.ofNullable(config.getMigrated(hinEnv)))
                        .orElse(CTSdkMigrationState.LEGACY);

                // Avoid saving config if nothing changed except when there is no check done yet.
                if (migrated != config.getMigrated(hinEnv) || firstCheck) {
                    config.setMigrated(hinEnv, migrated);
                    configuration.save();
                    firstCheck = false;
                    propagateMigrated(migrated.useSdk());
                }

            } catch (MalformedURLException | URISyntaxException e) {
                LOGGER.warn("Configuration issue: unable to create migration detection url", e);
                ErrorMessageHelper.showExceptionDialog(
                        "Configuration issue: unable to create migration detection url",
                        List.of(e),
                        "common.copyToClipboard"
                );
            } catch (RuntimeException | ConfigurationException e) {
                LOGGER.error("Unable to check migration url", e);
            }
        }

        private Optional<CTSdkMigrationState> getEnvStatus(URL migrationUrl) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) migrationUrl.openConnection();
                connection.setConnectTimeout(ctSdkConfig.migrationCheckTimeout());
                connection.setReadTimeout(ctSdkConfig.migrationCheckTimeout());

                // Read response text. Expect "LEGACY" or "MIGRATED".
                String raw = new String(
                        connection.getInputStream().readAllBytes()
                ).strip();
                // Any text other than a state name throws and is treated as no answer.
                CTSdkMigrationState parsed = CTSdkMigrationState.valueOf(raw);
                LOGGER.info("Received response ->{}<- --> {}", raw, parsed);
                return Optional.of(parsed);
            } catch (RuntimeException | IOException e) {
                LOGGER.warn("Unable to check migration", e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return Optional.empty();
        }

        private void propagateMigrated(boolean migrated) {
            LOGGER.info("Migration status change detected: {}", migrated);
            if (Platform.isFxApplicationThread()) {
                CTSdkServiceImpl.this.migrated.set(migrated);
            } else {
                // The property listener may roll back the migration, so the change is made on the
                // fx thread.
                Platform.runLater(() -> CTSdkServiceImpl.this.migrated.set(migrated));
            }
        }
    }
}
