/*
 * Manages the user identities kept in the configuration and the encrypted credential blobs that go
 * with them: it adds, imports, removes and activates identities, holds the one active identity and
 * logs it out. Activation checks the brute-force lockout, migrates an imported legacy identity if
 * needed, decrypts the stored blob with the password, makes the result active, schedules a delayed
 * credential renewal and fetches identity info in the background. Shared state is the active
 * identity, written under this object's monitor, and the prompt and popup-lock flags, guarded by
 * the same monitor. A polling worker logs the identity out once the session deadline passes.
 * Renewal and passphrase change both rewrite the blob, so they serialize on credentialsLock.
 */
package ch.hin.hinac2.identity;

import ch.hin.hinac2.HINEnv;
import ch.hin.hinac2.backend.CredMapperException;
import ch.hin.hinac2.backend.CredMapperService;
import ch.hin.hinac2.backend.GetIdInfoResponse;
import ch.hin.hinac2.backend.MigrateCredentialsResponse;
import ch.hin.hinac2.config.Configuration;
import ch.hin.hinac2.config.ConfigurationException;
import ch.hin.hinac2.registration.CSRGenerator;
import ch.hin.hinac2.session.Session;
import ch.hin.hinac2.session.SessionManager;
import ch.hin.hinac2.signature.EdDSASigner;
import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.utils.Constants;
import ch.hin.hinac2.utils.DateUtil;
import ch.hin.hinac2.utils.Magic;
import ch.hin.hinac2.utils.SystemTimeSource;
import ch.hin.hinac2.utils.X509Util;

import java.lang.ref.WeakReference;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.EdECPublicKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityManagerImpl implements IdentityManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityManagerImpl.class);

    /**
     * Popup lock lifetime: 30 × 60,000 = 1,800,000 ms, that is 30 minutes after an explicit
     * cancel.
     */
    private static final int POPUP_LOCK_DURATION_MILLIS = 30 * 60_000;
    /**
     * Delay between a successful activation and the credential renewal it schedules, 60 seconds.
     */
    private static final int RENEW_CREDENTIALS_DELAY_MILLIS = 60_000;

    private final Configuration configuration;
    private final AuthenticationProvider authenticationProvider;
    private final CredMapperService credMapperService;
    private final SessionManager sessionManager;
    private final SecureCredentialStorage secureCredentialStorage;
    /**
     * Listeners are held weakly, so registering does not keep them alive; cleared references stay
     * in the list and are skipped when events are sent.
     */
    private final List<WeakReference<AuthenticationListener>> authenticationListeners;
    private final List<WeakReference<IdentityListener>>  identityListeners;
    private final BruteForceChecker bruteForceChecker;

    /**
     * Up to four session logouts run in parallel; the same pool also runs the garbage collection
     * request after logout. Worker threads are daemons, so they do not keep the JVM running.
     */
    private final ExecutorService logoutExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r);
        t.setName("logout-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Single daemon thread, so identity-info fetches after activation run one at a time and in
     * order.
     */
    private final ExecutorService getIdInfoExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("get-id-info-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * One daemon thread runs scheduled credential renewals, so two renewals never overlap.
     */
    private final ScheduledThreadPoolExecutor renewCredentialsExecutor = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r);
        t.setName("renew-credentials-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Handle of the last scheduled renewal, or null; it is replaced on each schedule and cleared
     * on logout or passphrase change.
     */
    private Future<?> pendingCredentialRenewal;

    /**
     * A renewal and a passphrase change both write the stored blob; they run one at a time.
     */
    private final Object credentialsLock = new Object();

    /**
     * Volatile so getActiveIdentity sees the latest value without locking; every write happens
     * inside synchronized (this).
     */
    private volatile Identity activeIdentity;

    /**
     * True from the moment a prompt is started until activation succeeds or the prompt is
     * cancelled; it blocks a second prompt.
     */
    private boolean promptingForActivation;
    /**
     * Set by an explicit cancel; while set, only user-initiated prompts are allowed.
     * popupLockTimeMillis records when it was set, so it can expire.
     */
    private boolean popupLock;
    private long popupLockTimeMillis;

    private final ExecutorService sessionTimeoutExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("session-timeout-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Absolute deadline in epoch milliseconds at which the active identity is logged out; 0 means
     * no deadline is pending.
     */
    private final AtomicLong pendingSessionTimeout = new AtomicLong(0);

    /**
     * Polls the deadline every 30 seconds rather than sleeping until it, so a logout can come up
     * to about 30 seconds late. Example: a deadline of T + 600,000 ms fires at the first poll at
     * or after that time. Because logout clears the deadline to 0, the worker does not fire twice
     * for the same session. Interrupting the thread ends the loop.
     */
    private final Runnable sessionTimeoutWorker = () -> {
        while (true) {
            long ts = System.currentTimeMillis();
            long timeoutMillis = pendingSessionTimeout.get();
            if (timeoutMillis > 0 && timeoutMillis <= ts) {
                LOGGER.info("Session timed out, logging out");
                logout(false);
            }
            try {
                Thread.sleep(30_000);
            } catch (InterruptedException e) {
                break;
            }
        }
    };

    /**
     * Wires in the collaborators, builds the brute-force checker from the runtime properties with
     * a system clock, and starts the session timeout worker, which runs for the whole life of this
     * object.
     */
    public IdentityManagerImpl(
        Configuration configuration,
        RuntimeProperties runtimeProperties,
        AuthenticationProvider authenticationProvider,
        CredMapperService credMapperService,
        SessionManager sessionManager,
        SecureCredentialStorage secureCredentialStorage
    ) {
        this.configuration = configuration;
        this.authenticationProvider = authenticationProvider;
        this.credMapperService = credMapperService;
        this.sessionManager = sessionManager;
        this.secureCredentialStorage = secureCredentialStorage;
        authenticationListeners = new ArrayList<>();
        identityListeners = new ArrayList<>();
        bruteForceChecker = new BruteForceChecker(runtimeProperties, new SystemTimeSource());
        promptingForActivation = false;
        popupLock = false;
        sessionTimeoutExecutor.submit(sessionTimeoutWorker);
    }

    /**
     * Turns a relative timeout into an absolute deadline; for example, a timeout of 900,000 ms set
     * at time T gives a deadline of T + 900,000.
     */
    private void setPendingSessionTimeout(long time) {
        pendingSessionTimeout.set(System.currentTimeMillis() + time);
    }

    private void clearPendingSessionTimeout() {
        pendingSessionTimeout.set(0);
    }

    @Override
    public void addAuthenticationListener(AuthenticationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Authentication listener must not be null");
        }
        synchronized (authenticationListeners) {
            authenticationListeners.add(new WeakReference<>(listener));
        }
    }

    @Override
    public void removeAuthenticationListener(AuthenticationListener listener) {
        synchronized (authenticationListeners) {
            if (!authenticationListeners.removeIf(callback -> callback.get() == listener)) {
                LOGGER.warn("Ignoring request to unregister authentication listener (not registered)");
            }
        }
    }

    @Override
    public void addIdentityListener(IdentityListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Identity listener must not be null");
        }
        synchronized (identityListeners) {
            identityListeners.add(new WeakReference<>(listener));
        }
    }

    @Override
    public void removeIdentityListener(IdentityListener listener) {
        synchronized (identityListeners) {
            if (!identityListeners.removeIf(callback -> callback.get() == listener)) {
                LOGGER.warn("Ignoring request to unregister identity listener (not registered)");
            }
        }
    }

    @Override
    public void addIdentity(Identity identity, String password) throws IdentityException {
        byte[] newSalt = generateRandomSalt();
        byte[] encryptedBlob = new CredentialWrapper(newSalt).encrypt(password, identity.getCredentials().getRaw());

        ch.hin.hinac2.config.beans.Identity identityConfig =
                new ch.hin.hinac2.config.beans.Identity(identity.getHinId(), Base64.getEncoder().encodeToString(newSalt),
                        identity.getEnvironment().name(), new Date(0));
        String storageKey = getStorageKey(identityConfig);
        secureCredentialStorage.storeKeyBlob(storageKey, encryptedBlob);

        ch.hin.hinac2.config.beans.Identity existingIdentity = configuration.getConfig().getIdentity(identity.getEnvironment(), identity.getHinId());
        if (existingIdentity != null) {
            LOGGER.info("Replacing existing identity {}", existingIdentity.getHinId());
            configuration.getConfig().getIdentities().remove(existingIdentity);
        }
        saveIdentityAndNotifyListeners(identityConfig);

        LOGGER.info("Successfully added identity: {}", identity.getHinId());
    }

    @Override
    public void importIdentity(String hinId, String hc1CertPath, String emailAddress, Date lastLoginTime) throws IdentityException {
        ch.hin.hinac2.config.beans.Identity identityConfig =
                new ch.hin.hinac2.config.beans.Identity(hinId, null, null, null);

        identityConfig.setLastLogin(lastLoginTime == null ? new Date(0) : lastLoginTime);
        identityConfig.setEmailAddress(emailAddress);
        identityConfig.setHc1CertPath(hc1CertPath);

        saveIdentityAndNotifyListeners(identityConfig);
        LOGGER.info("Successfully imported identity: {}", hinId);
    }

    /**
     * The entry is appended to the live identity list before saving. If the save fails, the entry
     * stays in memory and no listener is told. Listeners are only notified after a successful
     * save, and an exception thrown by one listener is logged so the others still run.
     */
    private void saveIdentityAndNotifyListeners(ch.hin.hinac2.config.beans.Identity identityConfig) throws IdentityException {
        configuration.getConfig().getIdentities().add(identityConfig);
        try {
            configuration.save();
        } catch (ConfigurationException e) {
            throw new IdentityException("Failed to save configuration", e);
        }
        synchronized (identityListeners) {
            for (WeakReference<IdentityListener> r : identityListeners) {
                IdentityListener l = r.get();
                if (l != null) {
                    try {
                        l.onIdentityAdded();
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Ignoring exception in listener (%s)", l.getClass()), e);
                    }
                }
            }
        }
    }

    @Override
    public void removeIdentity(ch.hin.hinac2.config.beans.Identity identity) throws IdentityException {
        ch.hin.hinac2.config.beans.Identity identityConfig = getRequiredIdentity(identity.getHINEnv(), identity.getHinId());
        if (getActiveIdentity().isPresent() && getActiveIdentity().get().getHinId().equals(identityConfig.getHinId())
                && getActiveIdentity().get().getEnvironment() == identityConfig.getHINEnv()
        ) {
            LOGGER.info("Identity to be removed is active, logging it out");
            logout(false);
        }
        try {
            configuration.getConfig().getIdentities().remove(identityConfig);
            configuration.save();
        } catch (ConfigurationException e) {
            throw new IdentityException("Failed to completely remove identity: " + identityConfig, e);
        }
        // Removing the blob is done on a best-effort basis: once the configuration no longer lists
        // the identity, a failure here is only logged and removal still counts as successful.
        try {
            String storageKey = getStorageKey(identityConfig);
            secureCredentialStorage.removeKeyBlob(storageKey);
        } catch (IdentityException e) {
            LOGGER.warn("Failed to remove key blob from secure credential storage, ignoring", e);
        }
        LOGGER.info("Successfully removed identity: {}", identityConfig);
        synchronized (identityListeners) {
            for (WeakReference<IdentityListener> r : identityListeners) {
                IdentityListener l = r.get();
                if (l != null) {
                    try {
                        l.onIdentityRemoved();
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Ignoring exception in listener (%s)", l.getClass()), e);
                    }
                }
            }
        }
    }

    @Override
    public List<ch.hin.hinac2.config.beans.Identity> getAvailableHinIds() {
        // Read-only view of the live list, so later additions and removals show through it, but
        // callers cannot change it.
        return Collections.unmodifiableList(configuration.getConfig().getIdentities());
    }

    @Override
    public Optional<Identity> getActiveIdentity() {
        return Optional.ofNullable(activeIdentity);
    }

    @Override
    public Identity activateIdentity(ch.hin.hinac2.config.beans.Identity identity, String password) throws IdentityException {

        String hinId = identity.getHinId();
        LOGGER.info("Attempting to activate identity: {}", hinId);
        ch.hin.hinac2.config.beans.Identity identityConfig = getRequiredIdentity(identity.getHINEnv(), hinId);

        try {
            bruteForceChecker.checkLocked();
        } catch (BruteForceChecker.LockedException e) {
            throw new IdentityException(e);
        }

        // Imported identities are migrated after the brute-force check. The migration uses the
        // password to open the legacy keystore, and a wrong one counts toward the lockout.
        if(identityConfig.isImported()) {
            // call migration handler
            LOGGER.info("Identity is marked as imported but not migrated yet, starting migration, hinId: {}, hc1CertPath: {}", hinId, identity.getHc1CertPath());
            // After migration, identityConfig points to the newly stored entry, whose environment
            // comes from the legacy certificate. The environment of the bean passed in is not used
            // from here on.
            identityConfig = migrateImportedHC1Identity(identity, password);
            LOGGER.info("Identity migration completed, continue with activation of identity, hinId: {}, environment: {}", hinId, identityConfig.getHINEnv());
        }

        Credentials credentials;
        try {
            credentials = loadCredentialsForIdentity(password, identityConfig);
        } catch (IdentityException e) {
            if (e.isCausedByIncorrectPassphrase()) {
                bruteForceChecker.increment();
            }
            throw e;
        }
        // The environment is taken from the stored entry rather than from the argument, which
        // matters when migration has just set it.
        Identity activatedIdentity = new IdentityImpl(hinId, identityConfig.getHINEnv(), credentials);
        LOGGER.info("Successfully activated identity: {}", hinId);

        // Renewal is scheduled only after the identity is active, and identity info is fetched on
        // its own thread, so activation returns without waiting for the backend.
        setActiveIdentity(identityConfig, activatedIdentity);

        scheduleRenewalIfEligible(identityConfig, activatedIdentity, password);
        getIdInfoExecutor.submit(() -> {
            updateIdInfos(activatedIdentity);
        });

        return activatedIdentity;
    }

    /**
     * Updates the last login, logs out any previously active identity by telling the listeners and
     * ending its sessions without waiting, then publishes the new identity and starts the session
     * deadline. The deadline is set last, so the timeout counts from after the listeners have run.
     * A failure to save the last-login time is only logged.
     */
    private void setActiveIdentity(ch.hin.hinac2.config.beans.Identity identity, Identity activeIdentity) {
        identity.setLastLogin(new Date());
        try {
            configuration.save();
        } catch (ConfigurationException e) {
            // Not terrible if this fails, ignore
            LOGGER.warn("Failed to update last login on identity: {}", activeIdentity.getHinId());
        }
        // Activation ends the prompt here, so a new prompt can be opened afterwards.
        synchronized (this) {
            promptingForActivation = false;
        }
        // activeIdentity is read outside any lock here; it is written under the lock that a
        // renewal checks it under.
        Identity oldActiveIdentity = this.activeIdentity;
        if (oldActiveIdentity != null) {
            // The old deadline is cleared before the old identity is logged out; otherwise the
            // timeout worker could log out the new identity using the old deadline.
            clearPendingSessionTimeout();
            logoutIdentity(oldActiveIdentity, false);
        }
        synchronized (this) {
            this.activeIdentity = activeIdentity;
        }
        synchronized (authenticationListeners) {
            for (WeakReference<AuthenticationListener> r : authenticationListeners) {
                AuthenticationListener l = r.get();
                if (l != null) {
                    try {
                        l.onIdentityActivated(activeIdentity);
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Ignoring exception in listener (%s)", l.getClass()), e);
                    }
                }
            }
        }
        // The configured session timeout is in milliseconds and counts from now.
        int sessionTimeoutMillis = configuration.getConfig().getSessionTimeout();
        LOGGER.info("Scheduling session timeout after {} ms", sessionTimeoutMillis);
        setPendingSessionTimeout(sessionTimeoutMillis);
    }

    /**
     * A non-positive interval turns renewal off, and the problem is logged as an error. Otherwise
     * the credentials decide, through isEligibleForRenewal, whether they are old enough. Only then
     * is a single renewal scheduled, 60 seconds from now.
     */
    private void scheduleRenewalIfEligible(ch.hin.hinac2.config.beans.Identity identity, Identity activatedIdentity, String password) {
        long credentialRenewalIntervalMillis = configuration.getConfig().getCredentialRenewalInterval();
        LOGGER.debug("Using configured credential renewal interval: {}", credentialRenewalIntervalMillis);
        if (credentialRenewalIntervalMillis <= 0) {
            LOGGER.error("Invalid credential renewal interval, ignoring: {}", credentialRenewalIntervalMillis);
        } else if (activatedIdentity.getCredentials().isEligibleForRenewal(credentialRenewalIntervalMillis)) {
            LOGGER.info("Credentials are stale, scheduling credential renewal for identity: {} (creation date: {}) in {} seconds...",
                activatedIdentity.getHinId(), activatedIdentity.getCredentials().getCreationDate(), RENEW_CREDENTIALS_DELAY_MILLIS / 1000);
            // The password is captured in the task until it runs or is cancelled. Only the most
            // recent scheduled renewal is tracked. A passphrase change since activation (a new
            // salt) leaves the renewal to the next activation.
            String salt = identity.getSalt();
            // The salt is compared under credentialsLock, so a passphrase change either finishes
            // before this check and changes the salt, or waits until the renewal is done.
            pendingCredentialRenewal = renewCredentialsExecutor.schedule(() -> {
                synchronized (credentialsLock) {
                    if (!salt.equals(identity.getSalt())) {
                        LOGGER.info("Passphrase changed since activation, not renewing credentials for identity: {}", activatedIdentity.getHinId());
                        return;
                    }
                    try {
                        renewCredentials(identity, activatedIdentity, password);
                    } catch (IdentityException e) {
                        LOGGER.error("Failed to renew credentials for identity: " + activatedIdentity.getHinId(), e);
                    }
                }
            }, RENEW_CREDENTIALS_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            LOGGER.info("Credentials are still fresh (creation date: {}), not scheduling renewal", activatedIdentity.getCredentials().getCreationDate());
        }
    }

    /**
     * Makes a new Ed25519 key pair and an RSA key pair of Constants.RSA_KEY_LENGTH bits, with a
     * PKCS#10 CSR for the RSA key under the hinId. It sends the new Ed25519 public key and the CSR
     * to the backend, authenticated with the current EdDSA key pair. The returned proxy
     * certificate is combined with the RSA key into a PKCS#12 keystore. The new blob is encrypted
     * with the existing salt and the same password, so the configuration does not change. The
     * password expiration date is carried over from the old credentials.
     */
    private void renewCredentials(ch.hin.hinac2.config.beans.Identity identity, Identity activatedIdentity, String password) throws IdentityException {
        String hinId = activatedIdentity.getHinId();
        KeyPair ed25519KeyPair;
        KeyPair rsa2048KeyPair;
        String csr;
        try {
            ed25519KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            KeyPairGenerator kpGeneratorRSA = KeyPairGenerator.getInstance("RSA");
            kpGeneratorRSA.initialize(Constants.RSA_KEY_LENGTH);
            rsa2048KeyPair = kpGeneratorRSA.generateKeyPair();
            csr = new CSRGenerator(rsa2048KeyPair, hinId).generatePEMEncodedPKCS10CSR();
        } catch (Exception e) {
            throw new IdentityException("Failed to renew credentials for identity: " + hinId, e);
        }
        Credentials credentials;
        try {
            var response = credMapperService.renewCredentials(
                activatedIdentity.getEnvironment(),
                activatedIdentity.getCredentials().getEdDsaKeypair(),
                hinId,
                (EdECPublicKey) ed25519KeyPair.getPublic(),
                csr
            );
            KeyStore keyStore = X509Util.combineKeyAndX509CertificateToPKCS12Keystore(
                hinId, rsa2048KeyPair, response.getProxyCertificate()
            );
            credentials = new Credentials(ed25519KeyPair, keyStore);
            credentials.setPasswordExpirationDate(activatedIdentity.getCredentials().getPasswordExpirationDate());
        } catch (CredMapperException | KeyStoreException e) {
            throw new IdentityException("Failed to renew credentials for identity: " + hinId, e);
        }
        LOGGER.info("Successfully transmitted renewed credentials to backend");
        byte[] encryptedBlob = new CredentialWrapper(Base64.getDecoder().decode(identity.getSalt())).encrypt(password, credentials.getRaw());
        String storageKey = getStorageKey(identity);
        secureCredentialStorage.storeKeyBlob(storageKey, encryptedBlob);
        // Only the identity that is still active is replaced: after a logout or another
        // activation while renewal was running, the renewed credentials are only stored.
        synchronized (this) {
            // Reference comparison: only the exact object that was activated counts. An identity
            // that is re-activated gets a new IdentityImpl, so a renewal started by an earlier
            // activation does not replace it.
            if (activeIdentity != activatedIdentity) {
                LOGGER.info("Identity {} is no longer active, not replacing the active identity", hinId);
                return;
            }
            // A fresh IdentityImpl is built rather than changing the old one, so anyone holding
            // the old reference keeps the old credentials.
            activeIdentity = new IdentityImpl(activatedIdentity.getHinId(), activatedIdentity.getEnvironment(), credentials);
        }
        synchronized (authenticationListeners) {
            for (WeakReference<AuthenticationListener> r : authenticationListeners) {
                AuthenticationListener l = r.get();
                if (l != null) {
                    try {
                        l.onIdentityRenewed(activeIdentity);
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Ignoring exception in listener (%s)", l.getClass()), e);
                    }
                }
            }
        }
        // Follow-up GetIdInfo call made with the renewed key pair. Its response is thrown away,
        // and any failure is only logged, because the renewal has already succeeded.
        try {
            credMapperService.getIdInfo(activeIdentity.getEnvironment(), activeIdentity.getCredentials().getEdDsaKeypair(), activeIdentity.getHinId());
        } catch (CredMapperException e) {
            LOGGER.warn("Ignoring error in follow-up call to GetIdInfo after successful credential renewal for ID: " + activeIdentity.getHinId(), e);
        }
    }

    /**
     * cancel(false) does not interrupt a renewal that is already running, so a running renewal
     * finishes; only one that has not started is dropped.
     */
    private void clearPendingCredentialRenewal() {
        if (pendingCredentialRenewal != null) {
            LOGGER.info("Clearing pending credential renewal");
            pendingCredentialRenewal.cancel(false);
            pendingCredentialRenewal = null;
        }
    }

    @Override
    public Identity unlockIdentity(ch.hin.hinac2.config.beans.Identity identity, String password) throws IdentityException {
        LOGGER.info("Attempting to unlock identity: {}", identity.getHinId());
        ch.hin.hinac2.config.beans.Identity identityConfig = getRequiredIdentity(identity.getHINEnv(), identity.getHinId());
        try {
            bruteForceChecker.checkLocked();
        } catch (BruteForceChecker.LockedException e) {
            throw new IdentityException(e);
        }
        Credentials credentials;
        try {
            credentials = loadCredentialsForIdentity(password, identityConfig);
        } catch (IdentityException e) {
            if (e.isCausedByIncorrectPassphrase()) {
                bruteForceChecker.increment();
            }
            throw e;
        }
        Identity unlockedIdentity = new IdentityImpl(identityConfig.getHinId(), identityConfig.getHINEnv(), credentials);
        LOGGER.info("Successfully unlocked identity: {}", unlockedIdentity.getHinId());
        return unlockedIdentity;
    }

    @Override
    public void reauthenticateActiveIdentity(String password) throws IdentityException {
        Identity activeIdentity = getActiveIdentity().orElseThrow(() -> new IdentityException("No active identity is present"));
        ch.hin.hinac2.config.beans.Identity identityConfig = getRequiredIdentity(activeIdentity.getEnvironment(), activeIdentity.getHinId());
        // Wrong passwords here count toward the lockout, as in activation.
        unlockIdentity(identityConfig, password);
        activeIdentity.getCredentials().resetCRAMIdleTimeout(System.currentTimeMillis());
        LOGGER.info("Successfully reauthenticated identity: {}", activeIdentity.getHinId());
    }

    @Override
    public boolean promptForActivation(AuthenticationSource source) {
        LOGGER.debug("Prompt for activation (unspecific), source: {}", source);
        return promptForActivation(null, null, source);
    }

    @Override
    public boolean promptForActivation(AuthenticationSource source, HINEnv requestedEnv) {
        LOGGER.debug("Prompt for activation, requested env: {}, source: {}", requestedEnv, source);
        return promptForActivation(requestedEnv, null, source);
    }

    @Override
    public boolean promptForActivation(AuthenticationSource source, ch.hin.hinac2.config.beans.Identity identity) {
        LOGGER.debug("Prompt for activation, requested identity: {}, source: {}", identity.getHinId(), source);
        return promptForActivation(null, identity, source);
    }

    // Synchronized so that concurrent requests do not open more than one prompt
    private boolean promptForActivation(HINEnv requestedEnv, ch.hin.hinac2.config.beans.Identity requestedIdentity, AuthenticationSource source) {
        synchronized (this) {
            updatePopupLockState();
            if (promptingForActivation) {
                LOGGER.debug("Ignoring request for activation, we are already prompting");
                return false;
            }
            if (!source.isUserInitiated() && popupLock) {
                LOGGER.warn("Ignoring request for activation, not user-initiated, and we are in popup-lock state");
                return false;
            }
            if (source.isUserInitiated() && popupLock) {
                LOGGER.debug("Clearing popup-lock after user-initiated activation");
                popupLock = false;
                popupLockTimeMillis = 0;
            }
            promptingForActivation = true;
        }
        authenticationProvider.performAuthentication(new AuthenticationContext(source, requestedIdentity, requestedEnv));
        return true;
    }

    /**
     * Must be called with the monitor held. The lock is released only when strictly more than 30
     * minutes have passed; at exactly 1,800,000 ms it still holds.
     */
    private void updatePopupLockState() {
        long ts = System.currentTimeMillis();
        if (popupLock && popupLockTimeMillis + POPUP_LOCK_DURATION_MILLIS < ts) {
            LOGGER.debug("Popup lock expired");
            popupLock = false;
            popupLockTimeMillis = 0;
        }
    }

    @Override
    public void cancelActivationPrompt(boolean engageLock) {
        LOGGER.debug("Cancelling activation prompt (explicit: {})", engageLock);
        synchronized (this) {
            promptingForActivation = false;
            if (engageLock) {
                LOGGER.info("Activation prompt cancelled explicitly, popup lock engaged");
                popupLock = true;
                popupLockTimeMillis = System.currentTimeMillis();
            }
        }
        synchronized (authenticationListeners) {
            for (WeakReference<AuthenticationListener> r : authenticationListeners) {
                AuthenticationListener l = r.get();
                if (l != null) {
                    try {
                        l.onIdentityActivationPromptCancelled();
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Ignoring exception in listener (%s)", l.getClass()), e);
                    }
                }
            }
        }
    }

    @Override
    public void logout(boolean waitForCompletion) {
        LOGGER.info("Logging out active identity");
        clearPendingSessionTimeout();
        // The field is taken and cleared at once, before the listeners and the backend logout
        // run, so getActiveIdentity is already empty for them and a concurrent logout finds none.
        Identity oldActiveIdentity;
        synchronized (this) {
            oldActiveIdentity = activeIdentity;
            this.activeIdentity = null;
        }
        if (oldActiveIdentity == null) {
            LOGGER.warn("No active identity, nothing to log out");
            return;
        }
        logoutIdentity(oldActiveIdentity, waitForCompletion);
        // The old identity is destroyed only after the listeners and the session logouts have been
        // started with it.
        oldActiveIdentity.destroy();
        // The garbage collection request runs on a worker thread, so logout returns without
        // waiting for it.
        logoutExecutor.submit(System::gc);
    }

    /**
     * Shared by logout and by activation over an existing identity. Listeners are told first, then
     * any pending renewal is cancelled, then every session is taken from the session manager and
     * logged out at the backend. The sessions are removed from the manager before their backend
     * logout, whether or not it later succeeds.
     */
    private void logoutIdentity(Identity logoutIdentity, boolean waitForCompletion) {
        LOGGER.info("Logging out identity: {}", logoutIdentity.getHinId());
        synchronized (authenticationListeners) {
            for (WeakReference<AuthenticationListener> r : authenticationListeners) {
                AuthenticationListener l = r.get();
                if (l != null) {
                    try {
                        l.onIdentityLoggedOut(logoutIdentity);
                    } catch (Exception e) {
                        LOGGER.warn(String.format("Ignoring exception in listener (%s)", l.getClass()), e);
                    }
                }
            }
        }
        clearPendingCredentialRenewal();
        Set<Session> sessions = sessionManager.removeAllSessions();
        if (!sessions.isEmpty()) {
            if (waitForCompletion) {
                LOGGER.info("Logging out {} sessions and waiting for completion", sessions.size());
                List<LogoutCallable> callables = sessions.stream()
                        .map(session -> new LogoutCallable(session))
                        .collect(Collectors.toList());
                try {
                    // invokeAll blocks until every callable is done. An interrupt stops the wait
                    // but not the logouts already submitted.
                    logoutExecutor.invokeAll(callables);
                } catch (InterruptedException e) {
                    LOGGER.warn("Interrupted while waiting for logout to complete", e);
                }
                LOGGER.info("Logged out {} sessions", sessions.size());
            } else {
                LOGGER.info("Logging out {} sessions in background", sessions.size());
                for (Session session : sessions) {
                    logoutExecutor.submit(new LogoutCallable(session));
                }
            }
        }
    }

    @Override
    public void changePassphrase(ch.hin.hinac2.config.beans.Identity identity, String oldPassphrase, String newPassphrase) throws IdentityException {

        if (identity == null || oldPassphrase == null || newPassphrase == null ||
                oldPassphrase.isEmpty() || newPassphrase.isEmpty()) {
            throw new IllegalArgumentException("Arguments must not be null or empty");
        }

        try {
            bruteForceChecker.checkLocked();
        } catch (BruteForceChecker.LockedException e) {
            throw new IdentityException(e);
        }

        // A renewal that is running finishes first; the blob is read and written apart from it.
        synchronized (credentialsLock) {
            Credentials credentials;
            try {
                credentials = loadCredentialsForIdentity(oldPassphrase, identity);
            } catch (IdentityException e) {
                if (e.isCausedByIncorrectPassphrase()) {
                    bruteForceChecker.increment();
                }
                throw e;
            }

            long ts = System.currentTimeMillis();
            // One specific new passphrase sets the expiration to a fixed interval from now instead
            // of the normal calculation.
            if (Magic.MAGIC_PASSWORD_WITH_SHORT_EXPIRATION.equals(newPassphrase)) {
                credentials.setPasswordExpirationDate(ts + Magic.MAGIC_PASSWORD_SHORT_EXPIRATION_INTERVAL_MS);
            } else {
                credentials.setPasswordExpirationDateAfterChange(ts);
            }

            LOGGER.info("Setting password expiration date for {}: {}",
                    identity.getHinId(), DateUtil.formatDateTime(credentials.getPasswordExpirationDate()));

            byte[] newSalt = generateRandomSalt();
            byte[] encryptedBlob = new CredentialWrapper(newSalt).encrypt(newPassphrase, credentials.getRaw());
            String storageKey = getStorageKey(identity);
            secureCredentialStorage.storeKeyBlob(storageKey, encryptedBlob);

            try {
                identity.setSalt(Base64.getEncoder().encodeToString(newSalt));
                configuration.save();
            } catch (ConfigurationException e) {
                throw new IdentityException("Storing new configuration failed");
            }
        }
        // A renewal scheduled at activation holds the old passphrase; it happens at the next
        // activation instead (a renewal that is still to run sees the new salt and does nothing).
        clearPendingCredentialRenewal();
        LOGGER.info("Password updated for identity: {}", identity.getHinId());
    }

    @Override
    public void changeSessionTimeout(int sessionTimeoutMillis) {
        long sessionTimeout = pendingSessionTimeout.get();
        if (sessionTimeout == 0) {
            LOGGER.debug("No pending session timeout, ignoring change of session timeout to {} ms", sessionTimeoutMillis);
            return;
        }
        // Clamped at 0, so a deadline that has already passed gives a remaining time of 0, and no
        // new value below 0 can move it.
        long remainingTime = Math.max(sessionTimeout - System.currentTimeMillis(), 0);
        if (sessionTimeoutMillis < remainingTime) {
            clearPendingSessionTimeout();
            LOGGER.debug("New session timeout of {} ms is smaller than remaining {} ms, rescheduling timeout", sessionTimeoutMillis, remainingTime);
            setPendingSessionTimeout(sessionTimeoutMillis);
        } else  {
            LOGGER.debug("New session timeout of {} ms is larger than remaining {} ms, not rescheduling timer", sessionTimeoutMillis, remainingTime);
        }
    }

    @Override
    public boolean isLockedByBruteForceChecker() {
        try {
            bruteForceChecker.checkLocked();
            return false;
        } catch (BruteForceChecker.LockedException e) {
            return true;
        }
    }

    /**
     * 32 random bytes, which Base64 turns into a 44-character string in the configuration.
     */
    private byte[] generateRandomSalt() {
        byte[] newSalt = new byte[32];
        new SecureRandom().nextBytes(newSalt);
        return newSalt;
    }

    /**
     * Looks up by environment and hinId together, so the same hinId can exist once in each
     * environment.
     */
    private ch.hin.hinac2.config.beans.Identity getRequiredIdentity(HINEnv env, String hinId) throws IdentityException {
        ch.hin.hinac2.config.beans.Identity identityConfig = configuration.getConfig().getIdentity(env, hinId);
        if (identityConfig == null) {
            throw new IdentityException("Identity not available: " + hinId);
        }
        return identityConfig;
    }
    /**
     * Needs the stored salt and the blob under the environment's storage key. An identity with no
     * blob fails with an IdentityException before decryption is tried. Errors from decryption,
     * including a wrong passphrase, come from CredentialWrapper.decrypt, and callers inspect them
     * with isCausedByIncorrectPassphrase.
     */
    private Credentials loadCredentialsForIdentity(String password, ch.hin.hinac2.config.beans.Identity identityConfig)
            throws IdentityException {
        String hinId = identityConfig.getHinId();
        byte[] salt = Base64.getDecoder().decode(identityConfig.getSalt());
        CredentialWrapper wrapper = new CredentialWrapper(salt);
        String storageKey = getStorageKey(identityConfig);
        Optional<byte[]> blob = secureCredentialStorage.readKeyBlob(storageKey);
        if (blob.isEmpty()) {
            throw new IdentityException("Failed to obtain credentials for identity: " + hinId);
        }
        LOGGER.info("Trying to load credentials for identity {}", hinId);
        byte[] raw = wrapper.decrypt(password, blob.get());
        LOGGER.debug("Credentials successfully loaded");
        return new Credentials(raw);
    }

    /**
     * Keeps the same hinId apart across environments: for hinId "abc", PREPROD gives
     * "abc.preprod", INT gives "abc.int", and any other environment gives plain "abc".
     */
    private String getStorageKey(ch.hin.hinac2.config.beans.Identity identityConfig) {
        if (identityConfig.getHINEnv() == HINEnv.PREPROD) {
            return identityConfig.getHinId() + ".preprod";
        }
        if(identityConfig.getHINEnv() == HINEnv.INT) {
            return identityConfig.getHinId() + ".int";
        }
        return identityConfig.getHinId();
    }

    /**
     * Runs on the get-id-info thread after activation. It only writes to the configuration, and
     * notifies listeners, when the backend returns a non-null email address that differs from the
     * stored one. Backend and save errors are logged and ignored, so activation is never affected.
     */
    private void updateIdInfos(Identity activatedIdentity) {
        try {
            GetIdInfoResponse getIdInfoResponse = credMapperService.getIdInfo(
                    activatedIdentity.getEnvironment(),
                    activatedIdentity.getCredentials().getEdDsaKeypair(),
                    activatedIdentity.getHinId());
            ch.hin.hinac2.config.beans.Identity identity = configuration.getConfig().getIdentity(activatedIdentity.getEnvironment(), activatedIdentity.getHinId());
            if (getIdInfoResponse.getEmailAddress() != null && !getIdInfoResponse.getEmailAddress().equals(identity.getEmailAddress())) {
                LOGGER.info("Updating stored email address for identity {}: {}",
                        activatedIdentity.getHinId(), getIdInfoResponse.getEmailAddress());
                identity.setEmailAddress(getIdInfoResponse.getEmailAddress());
                configuration.save();
                synchronized (identityListeners) {
                    for (WeakReference<IdentityListener> r : identityListeners) {
                        IdentityListener l = r.get();
                        if (l != null) {
                            try {
                                l.onIdentityUpdated(identity);
                            } catch (Exception e) {
                                LOGGER.warn(String.format("Ignoring exception in listener (%s)", l.getClass()), e);
                            }
                        }
                    }
                }
            }
        } catch (CredMapperException | ConfigurationException e) {
            LOGGER.warn("Error while updating identity infos (GetIdInfo)", e);
        }
    }

    /**
     * Opens the legacy PKCS#12 keystore at hc1CertPath with the user's password and reads the
     * certificate under the alias "default". The environment is taken from that certificate, and
     * the certificate's validity is checked against the backend's time for that environment, not
     * the local clock. Only a CertificateException counts as a wrong passphrase and adds to the
     * lockout; a validity failure, a time-server error or a keystore error do not.
     */
    private ch.hin.hinac2.config.beans.Identity migrateImportedHC1Identity(ch.hin.hinac2.config.beans.Identity identity, String password) throws IdentityException {

        // open Keystore and get needed info
        KeyStore keyStore;
        HINEnv env;
        try {
            keyStore = X509Util.getPKCS12KeystoreByPath(identity.getHc1CertPath(), password);
            X509Certificate certificate = X509Util.getX509CertficateByAliasFromPKCS12Keystore(identity.getHc1CertPath(), password, "default");
            LOGGER.info("migration started on certificate, subjectDN: '{}', issuer: '{}', serial: '{}'", certificate.getSubjectDN().getName(), certificate.getIssuerDN().getName(), certificate.getSerialNumber());
            // get the HIN environment from the certificate
            env = X509Util.getHinEnvironmentFromX509Certificate(certificate);
            // check the validity of X509 certificate
            X509Util.checkX509CertificateValidity(certificate, env,
                    credMapperService.getTime(env).getTimestampSeconds());
            LOGGER.info("certificate for migration is valid, continue with migration ");
        } catch (X509Util.CertificateValidationException e) {
            throw new IdentityException("cannot migrate certificate, validity check failed", e);
        }
        catch (CredMapperException e) {
            throw new IdentityException("temporary problem during migration of certificate, remote time server error", e);
        }
        catch (CertificateException e) {
            bruteForceChecker.increment();
            throw new IdentityException("could not open keystore, wrong passphrase", e);
        }
        catch (KeyStoreException e) {
            throw new IdentityException("cannot open legacy keystore", e);
        }


        // do key material creation (private key, public key, certificate request)
        KeyPair keyPair;
        String csr;
        try {
            // New RSA key pair and CSR for the migrated certificate. Any failure is wrapped and no
            // backend call is made.
            keyPair = X509Util.createNewRSAKeyPair();
            csr = new CSRGenerator(keyPair, identity.getHinId()).generatePEMEncodedPKCS10CSR();
        } catch (Exception e) {
            throw new IdentityException(
                    String.format("creation of new key material failed, error-msg: '%s'", e.getLocalizedMessage()),
                    e
            );
        }

        // call backend migrate method and do key material storage after success
        EdDSASigner edDSASigner = new EdDSASigner();
        MigrateCredentialsResponse migrateCredentialsResponse;
        try {
            LOGGER.info("calling migrate method in backend, hinId: '{}', env: '{}', csr:\n{}", identity.getHinId(), env, csr);
            // The backend gets the legacy keystore and password, together with the new EdDSA key
            // pair from EdDSASigner and the CSR. It returns the new proxy certificate that goes
            // with the new RSA key.
            migrateCredentialsResponse = credMapperService.migrateCredentials(
                    env, keyStore, edDSASigner.getKeyPair(), identity.getHinId(), csr, password);
        } catch (CredMapperException e) {
            throw new MigrationException(
                    String.format("migration backend call failed, hinId: '%s', env: '%s', error-msg: '%s'",
                            identity.getHinId(), env, e.getLocalizedMessage()),
                    e);
        }
        String newX509 = migrateCredentialsResponse.getProxyCertificate();
        LOGGER.info("migrate method in backend successful, hinId: '{}', env: '{}', new X509 certificate: '{}'", identity.getHinId(), env, newX509);

        KeyStore combinedPKCS12KeyStore;
        try {
            combinedPKCS12KeyStore = X509Util.combineKeyAndX509CertificateToPKCS12Keystore(
                    identity.getHinId(),
                    keyPair,
                    newX509);
        } catch (KeyStoreException e) {
            throw new IdentityException("Creation of new keystore file failed", e);
        }

        // The migrated credentials pair the new EdDSA key pair with the new RSA key and
        // certificate. addIdentity then encrypts them under a fresh salt with the same password
        // the user typed, so that password stays valid.
        Credentials credentials = new Credentials(edDSASigner.getKeyPair(), combinedPKCS12KeyStore);
        Identity newIdentity = new IdentityImpl(identity.getHinId(), env, credentials);
        LOGGER.info("storing new identity based on created key-material, hinId: '{}', env: '{}'", newIdentity.getHinId(), newIdentity.getEnvironment());
        addIdentity(newIdentity, password);
        LOGGER.info("removing old migrated identity from configuration , hinId: '{}', env: '{}'", identity.getHinId(), env);
        // Drops every imported entry with this hinId, in any environment. The new entry added
        // above is not imported, so it stays.
        configuration.getConfig().getIdentities().removeIf(c -> (identity.getHinId().equals(c.getHinId()) && c.isImported()));
        try {
            configuration.save();
            // Returns the entry that addIdentity stored, so the caller continues with the salt and
            // environment of the migrated identity.
            return configuration.getConfig().getIdentity(env, identity.getHinId());
        } catch (ConfigurationException e) {
            throw new IdentityException(
                    String.format("storing migrated configuration failed, err-msg: '%s'", e.getLocalizedMessage()),
                    e
            );
        }
    }
    /**
     * Logs out one session at the backend, trying up to Constants.CRED_MAPPER_LOGOUT_TRIES times
     * in a row with no pause and stopping at the first success. Backend errors are swallowed and
     * only logged as warnings, so the call never throws because of them.
     */
    private class LogoutCallable implements Callable<Void> {

        private final Session session;

        public LogoutCallable(Session session) {
            this.session = session;
        }

        @Override
        public Void call() throws Exception {
            for (int i = 0; i < Constants.CRED_MAPPER_LOGOUT_TRIES; i++) {
                boolean ok = false;
                try {
                    credMapperService.logout(session.getEnv(), session.getLogoutHandle());
                    ok = true;
                } catch (CredMapperException e) {
                    // ignore
                }
                if (!ok) {
                    // Before the last attempt more remain; the last message reports all tries.
                    if (i < Constants.CRED_MAPPER_LOGOUT_TRIES - 1) {
                        LOGGER.warn("Logout failed for session {}, will retry", session);
                    } else {
                        LOGGER.warn("Logout failed for session {}, giving up after {} tries", session, i + 1);
                    }
                } else {
                    break;
                }
            }
            return null;
        }
    }
}
