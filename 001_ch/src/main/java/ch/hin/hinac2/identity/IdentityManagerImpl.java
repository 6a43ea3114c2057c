/*
 * Manages HIN identities end to end: it stores each identity's credentials in secure credential
 * storage, encrypted under a passphrase and a random per-identity salt, and keeps the identity's
 * metadata in the configuration. It also activates, unlocks, renews and logs out identities
 * against the credential mapper backend. Activation, unlocking, passphrase change and HC1
 * migration share one brute-force checker, which is consulted before decryption and incremented on
 * wrong passphrases. The single active identity sits in a volatile field that is written under
 * this instance's monitor. Background executors handle delayed credential renewal, ID-info
 * refresh, session-timeout polling and session logout. Listeners are held weakly and notified
 * under their list's lock, and any exceptions they throw are logged and ignored.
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
import ch.hin.hinac2.utils.StringUtils;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IdentityManagerImpl is the important central class of the library where all
 * interaction with the (legacy) backend happens (including authentication and
 * (de)activation). For further explanation see the description of the
 * {@linkplain IdentityManager} interface.
 */
public class IdentityManagerImpl implements IdentityManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdentityManagerImpl.class);
    /**
     * Duration of the popup lock: 30 × 60 × 1000 = 1,800,000 ms. updatePopupLockState clears the
     * lock once more than this has passed since it was engaged.
     */
    private static final int POPUP_LOCK_DURATION_MILLIS = 30 * 60 * 1000; // 30 minutes
    /**
     * Delay between a successful activation and the scheduled credential renewal. The log message
     * reports it as 60000 / 1000 = 60 seconds.
     */
    private static final int RENEW_CREDENTIALS_DELAY_MILLIS = 60000; // 60 seconds

    /**
     * Listeners are held through weak references, so a listener that nothing else references can
     * be collected. Every notification loop skips references whose target is gone. The list is
     * guarded by synchronizing on the list itself.
     */
    private final List<WeakReference<AuthenticationListener>> authenticationListeners;
    /**
     * Weakly held like the authentication listeners, and guarded by its own monitor.
     */
    private final List<WeakReference<IdentityListener>> identityListeners;
    private final Configuration configuration;
    private final AuthenticationProvider authenticationProvider;
    private final CredMapperService credMapperService;
    private final SecureCredentialStorage secureCredentialStorage;
    private final SessionManager sessionManager;
    /**
     * Runs backend session logouts and the garbage-collection request after logout. Its four
     * daemon threads let up to four sessions log out in parallel, and as daemon threads they do
     * not keep the JVM alive.
     */
    private final ExecutorService logoutExecutor = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r);
        t.setName("logout-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * A single daemon thread, so GetIdInfo refreshes started by successive activations run one at
     * a time in submission order.
     */
    private final ExecutorService getIdInfoExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("get-id-info-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Shared by activation, unlocking, passphrase change and HC1 migration, so wrong passphrases
     * on any of these paths count toward the same lock.
     */
    private final BruteForceChecker bruteForceChecker;
    /**
     * One daemon thread that runs the delayed renewal task created in scheduleRenewalIfEligible.
     */
    private final ScheduledThreadPoolExecutor renewCredentialsExecutor = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r);
        t.setName("renew-credentials-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Handle to the most recently scheduled renewal. It is reassigned on each scheduling, and only
     * this handle can be cancelled by clearPendingCredentialRenewal.
     */
    private Future<?> pendingCredentialRenewal;
    /**
     * Read without locking through getActiveIdentity. Writes happen under this instance's monitor,
     * so logout can take and clear it in one step and a renewal can compare and replace it in one
     * step.
     */
    private volatile Identity activeIdentity;
    /**
     * True from the start of a prompt until an activation succeeds or the prompt is cancelled. It
     * is guarded by this instance's monitor and makes overlapping prompts get refused.
     */
    private boolean promptingForActivation;
    /**
     * Engaged by an explicit cancel. While it is set, prompts whose source is not user-initiated
     * are refused.
     */
    private boolean popupLock;
    /**
     * Wall-clock time in milliseconds at which popupLock was engaged, or 0 while it is not
     * engaged.
     */
    private long popupLockTimeMillis;

    /**
     * Single daemon thread that runs sessionTimeoutWorker for the lifetime of this instance.
     */
    private final ExecutorService sessionTimeoutExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setName("session-timeout-worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Absolute deadline in epoch milliseconds at which the active identity is logged out; 0 means
     * no timeout is pending. The AtomicLong lets the worker thread read the deadline while other
     * threads set or clear it.
     */
    private final AtomicLong pendingSessionTimeout = new AtomicLong(0);

    /**
     * Creates a new instance, using the specified parameters.
     *
     * @param configuration The library configuration
     * @param runtimeProperties The runtime properties
     * @param authenticationProvider The authentication provider
     * @param credMapperService The credential mapper service
     * @param sessionManager The (client) session manager
     * @param secureCredentialStorage The secure credential storage service
     */
    public IdentityManagerImpl(Configuration configuration, RuntimeProperties runtimeProperties,
            AuthenticationProvider authenticationProvider, CredMapperService credMapperService,
            SessionManager sessionManager, SecureCredentialStorage secureCredentialStorage) {
        this.configuration = configuration;
        this.authenticationProvider = authenticationProvider;
        this.credMapperService = credMapperService;
        this.sessionManager = sessionManager;
        this.secureCredentialStorage = secureCredentialStorage;
        this.authenticationListeners = new ArrayList<>();
        this.identityListeners = new ArrayList<>();
        // The brute-force checker takes its settings from the runtime properties and its clock
        // from SystemTimeSource.
        this.bruteForceChecker = new BruteForceChecker(runtimeProperties, new SystemTimeSource());
        this.promptingForActivation = false;
        this.popupLock = false;

        // Starts the polling loop at once, so each instance owns a running session-timeout thread
        // even before any identity is activated. The worker field is already set here because all
        // field initializers run before the constructor body.
        sessionTimeoutExecutor.submit(sessionTimeoutWorker);
    }

    /**
     * Polls the deadline every 30 seconds instead of scheduling it, so a logout can come up to 30
     * seconds late. For example, a 600000 ms timeout set at time T fires at the first check
     * between T+600000 and T+630000. logout clears the deadline, so it fires once per deadline.
     */
    private final Runnable sessionTimeoutWorker = () -> {
        while (true) {
            long now = System.currentTimeMillis();
            long thisTimeout = pendingSessionTimeout.get();

            if (thisTimeout > 0 && thisTimeout <= now) {
                LOGGER.info("Session timed out, logging out");
                logout(false);
            }

            try {
                Thread.sleep(30000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and leaves the loop, which is the only way this
                // worker ends.
                Thread.currentThread().interrupt();
                break;
            }
        }
    };

    /**
     * Turns a relative timeout into an absolute deadline. With now = 1,000,000 and timeoutMs =
     * 600,000, the stored value is 1,600,000.
     */
    private void setPendingSessionTimeout(long timeoutMs) {
        pendingSessionTimeout.set(System.currentTimeMillis() + timeoutMs);
    }

    /**
     * Zero is the value that both the worker and changeSessionTimeout treat as no pending timeout.
     */
    private void clearPendingSessionTimeout() {
        pendingSessionTimeout.set(0);
    }

    @Override
    public void addAuthenticationListener(AuthenticationListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Authentication listener must not be null");
        }
        synchronized (authenticationListeners) {
            this.authenticationListeners.add(new WeakReference<>(listener));
        }
    }

    @Override
    public void removeAuthenticationListener(AuthenticationListener listener) {
        synchronized (authenticationListeners) {
            // Matching is by reference, not equals. Collected listeners make get() return null, so
            // passing null removes every cleared entry and logs no warning.
            if (!authenticationListeners.removeIf(e -> e.get() == listener)) {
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
            this.identityListeners.add(new WeakReference<>(listener));
        }
    }

    @Override
    public void removeIdentityListener(IdentityListener listener) {
        synchronized (identityListeners) {
            // Same reference matching as for authentication listeners; a null argument removes
            // only entries whose listener was collected.
            if (!identityListeners.removeIf(e -> e.get() == listener)) {
                LOGGER.warn("Ignoring request to unregister identity listener (not registered)");
            }
        }
    }

    @Override
    public void addIdentity(Identity identity, String password)
            throws IdentityException {
        // A fresh 32-byte salt is drawn for each added identity, so adding the same credentials
        // again produces a different encrypted blob.
        byte[] saltBytes = generateRandomSalt();
        CredentialWrapper wrapper = new CredentialWrapper(saltBytes);
        // Encrypts the raw credential bytes with the passphrase and this salt.
        // loadCredentialsForIdentity later decodes the salt from the configuration entry to
        // decrypt them, so the blob and the saved salt must stay paired.
        byte[] encryptedCredential = wrapper.encrypt(password, identity.getCredentials().getRaw());

        // The configuration entry keeps the salt as Base64 and the environment as its enum name.
        // Its last-login date starts at the epoch (Date(0)) until setActiveIdentity records a real
        // login.
        ch.hin.hinac2.config.beans.Identity configIdentity = new ch.hin.hinac2.config.beans.Identity(
                identity.getHinId(),
                Base64.getEncoder().encodeToString(saltBytes),
                identity.getEnvironment().name(),
                new Date(0));
        // The blob is written before the configuration changes, so a storage failure leaves the
        // configuration as it was. The key depends only on HIN ID and environment, so it
        // overwrites the blob of an earlier identity with the same pair.
        String storageKey = getStorageKey(configIdentity);
        try {
            secureCredentialStorage.storeKeyBlob(storageKey, encryptedCredential);
        } catch (CredentialStorageException ex) {
            throw new IdentityException("Failed to store new credential", ex);
        }

        // If an identity exists with the same ID, remove it first
        ch.hin.hinac2.config.beans.Identity staleConfigIdentity = configuration.getConfig().getIdentity(identity.getEnvironment(),
                identity.getHinId());
        // The lookup uses both environment and HIN ID, so only the entry matching both is
        // replaced, which keeps at most one entry per pair.
        if (staleConfigIdentity != null) {
            LOGGER.info("Replacing existing identity {}", staleConfigIdentity.getHinId());
            configuration.getConfig().getIdentities().remove(staleConfigIdentity);
        }
        saveIdentityAndNotifyListeners(configIdentity);
        LOGGER.info("Successfully added identity: {}", identity.getHinId());
    }

    @Override
    public void importIdentity(String hinId, String hc1CertPath, String emailAddress, Date lastLogin)
            throws IdentityException {
        // An imported entry carries only HIN ID, HC1 keystore path, email address and last login.
        // Salt and environment stay null and nothing is written to secure storage.
        ch.hin.hinac2.config.beans.Identity configIdentity = new ch.hin.hinac2.config.beans.Identity(hinId, null, null, null);
        // A missing last-login date becomes the epoch, the same value addIdentity uses for a new
        // entry.
        configIdentity.setLastLogin(lastLogin != null ? lastLogin : new Date(0L));
        configIdentity.setEmailAddress(emailAddress);
        configIdentity.setHc1CertPath(hc1CertPath);
        saveIdentityAndNotifyListeners(configIdentity);
        LOGGER.info("Successfully imported identity: {}", hinId);
    }

    /**
     * Adds to the in-memory identity list before saving. Listeners are notified only after a
     * successful save; a ConfigurationException is rethrown as IdentityException and no listener
     * is notified.
     */
    private void saveIdentityAndNotifyListeners(ch.hin.hinac2.config.beans.Identity configIdentity) throws IdentityException {
        configuration.getConfig().getIdentities().add(configIdentity);
        try {
            configuration.save();
        } catch (ConfigurationException e) {
            throw new IdentityException("Failed to save configuration", e);
        }

        synchronized (identityListeners) {
            for (WeakReference<IdentityListener> listenerReference : identityListeners) {
                IdentityListener listener = listenerReference.get();
                if (listener != null) {
                    try {
                        listener.onIdentityAdded();
                    } catch (Exception ex) {
                        logListenerException(ex, listener);
                    }
                }
            }
        }
    }

    /**
     * The listener's class is logged with the exception, and the remaining listeners in the loop
     * still run.
     */
    private void logListenerException(Exception ex, Object listener) {
        LOGGER.error("Ignoring exception thrown in listener class ({})", listener.getClass(), ex);
    }

    @Override
    public void removeIdentity(ch.hin.hinac2.config.beans.Identity identity)
            throws IdentityException {
        // Resolves the configuration's own entry by environment and HIN ID, so a caller-supplied
        // copy still removes the stored object. An unknown identity fails here before anything
        // changes.
        ch.hin.hinac2.config.beans.Identity configIdentity = getRequiredIdentity(identity.getHINEnv(),
                identity.getHinId());
        Optional<Identity> activeIdentity = getActiveIdentity();
        // The active identity is logged out without waiting only when both HIN ID and environment
        // match. The same HIN ID active in another environment stays logged in.
        if (activeIdentity.isPresent()
                && activeIdentity.get().getHinId().equals(configIdentity.getHinId())
                && activeIdentity.get().getEnvironment() == configIdentity.getHINEnv()) {
            LOGGER.info("Identity to be removed is active, logging it out");
            logout(false);
        }

        try {
            // The configuration change is the only step whose failure aborts removal. On failure
            // the blob stays in storage and no listener is told.
            configuration.getConfig().getIdentities().remove(configIdentity);
            configuration.save();
        } catch (ConfigurationException ex) {
            throw new IdentityException("Failed to completely remove identity: " + configIdentity, ex);
        }

        try {
            String storageKey = getStorageKey(configIdentity);
            secureCredentialStorage.removeKeyBlob(storageKey);
        } catch (CredentialStorageException e) {
            // Failing to delete the stored blob is only logged, so removal still completes and
            // listeners are notified.
            LOGGER.warn("Failed to remove key blob from secure credential storage, ignoring", e);
        }

        LOGGER.info("Successfully removed identity: {}", configIdentity);
        synchronized (identityListeners) {
            for (WeakReference<IdentityListener> listenerReference : identityListeners) {
                IdentityListener listener = listenerReference.get();
                if (listener != null) {
                    try {
                        listener.onIdentityRemoved();
                    } catch (Exception ex) {
                        logListenerException(ex, listener);
                    }
                }
            }
        }
    }

    @Override
    public List<ch.hin.hinac2.config.beans.Identity> getAvailableHinIds() {
        // Returns a read-only view of the configuration's live list, so later additions and
        // removals show through it and callers cannot modify the list through it.
        return Collections.unmodifiableList(configuration.getConfig().getIdentities());
    }

    @Override
    public Optional<Identity> getActiveIdentity() {
        // Reads the volatile field once, so the returned Optional is consistent even if another
        // thread switches the active identity right afterwards.
        return Optional.ofNullable(activeIdentity);
    }

    @Override
    public Identity activateIdentity(ch.hin.hinac2.config.beans.Identity identity, String password)
            throws IdentityException {
        String hinId = identity.getHinId();
        LOGGER.info("Attempting to activate identity: {}", hinId);
        // Fails with IdentityException when no stored entry matches the environment and HIN ID of
        // the given bean.
        ch.hin.hinac2.config.beans.Identity configIdentity = getRequiredIdentity(identity.getHINEnv(), hinId);

        // The lock is checked before the migration and before decrypting, and only failures caused
        // by an incorrect passphrase increment the counter. Storage or read errors do not count.
        try {
            bruteForceChecker.checkLocked();
        } catch (BruteForceChecker.LockedException ex) {
            throw new IdentityException(ex);
        }

        // An imported identity has only an HC1 keystore path and no salt or stored credential. It
        // is migrated after the brute-force check, and a wrong passphrase in the migration step is
        // counted.
        if (configIdentity.isImported()) {
            LOGGER.info("Identity is marked as imported but not migrated yet, starting migration, hinId: {}, hc1CertPath: {}", hinId, identity.getHc1CertPath());
            // After migration, configIdentity refers to the newly stored entry that has a salt and
            // an encrypted blob, so the load below can open it with the same passphrase that
            // opened the HC1 keystore.
            configIdentity = migrateImportedHC1Identity(identity, password);
            LOGGER.info("Identity migration completed, continue with activation of identity, hinId: {}, environment: {}", hinId, configIdentity.getHINEnv());
        }

        Credentials credentials;
        try {
            credentials = loadCredentialsForIdentity(password, configIdentity);
        } catch (IdentityException ex) {
            if (ex.isCausedByIncorrectPassphrase()) {
                // Only a wrong passphrase raises the counter. Other failures, such as a missing
                // blob, propagate without counting.
                bruteForceChecker.increment();
            }
            throw ex;
        }

        // The new identity uses the caller's HIN ID and the stored entry's environment, which
        // after migration comes from the HC1 certificate.
        Identity newActiveIdentity = new IdentityImpl(hinId, configIdentity.getHINEnv(), credentials);
        LOGGER.info("Successfully activated identity: {} (credentials created at: {})", hinId,
                credentials.getFormattedCreationDate());

        // Order matters here. setActiveIdentity logs out any previous identity, which cancels the
        // pending renewal, so the new renewal must be scheduled afterwards or it would be
        // cancelled at once.
        setActiveIdentity(configIdentity, newActiveIdentity);
        scheduleRenewalIfEligible(configIdentity, newActiveIdentity, password);

        // The GetIdInfo refresh runs on its own thread, so activation returns without waiting for
        // the backend. Errors in it are only logged.
        getIdInfoExecutor.submit(() -> {
            updateIdInfos(newActiveIdentity);
        });

        return newActiveIdentity;
    }

    private void setActiveIdentity(ch.hin.hinac2.config.beans.Identity configIdentity, Identity newActiveIdentity) {
        // Remember that this identity was successfully logged in once
        configIdentity.setLastLogin(new Date());
        // A failed save loses only the last-login update, and activation continues.
        try {
            configuration.save();
        } catch (ConfigurationException ex) {
            // Not critical, just log a message.
            LOGGER.warn("Failed to update last login on identity: {}", newActiveIdentity.getHinId());
        }

        synchronized (this) {
            // Clearing the prompt flag ends any prompt that led to this activation, so a later
            // promptForActivation is accepted again.
            promptingForActivation = false;
        }
        // The field is read without locking and written under the lock that a renewal checks it
        // under. Listeners get onIdentityLoggedOut for the old identity before activeIdentity
        // changes, and the old identity is not destroyed here, unlike in logout().
        Identity lastActiveIdentity = activeIdentity;
        if (lastActiveIdentity != null) {
            // Log out running identity, if any, without waiting.
            clearPendingSessionTimeout();
            // Listeners get onIdentityLoggedOut for the old identity. Its pending renewal is
            // cancelled, and its sessions are removed and logged out in the background.
            logoutIdentity(lastActiveIdentity, false);
        }
        synchronized (this) {
            activeIdentity = newActiveIdentity;
        }
        // Listeners are told only after the field is set, so getActiveIdentity already returns the
        // new identity inside onIdentityActivated.
        synchronized (authenticationListeners) {
            for (WeakReference<AuthenticationListener> listenerReference : authenticationListeners) {
                AuthenticationListener listener = listenerReference.get();
                if (listener != null) {
                    try {
                        listener.onIdentityActivated(newActiveIdentity);
                    } catch (Exception ex) {
                        logListenerException(ex, listener);
                    }
                }
            }
        }

        // Session timeout
        int sessionTimeoutMs = configuration.getConfig().getSessionTimeout();
        // The timeout is read from the configuration on each activation. For example, 900000 ms
        // leads to a logout about 15 minutes later, plus up to 30 seconds of polling slack.
        LOGGER.info("Scheduling session timeout after {} ms", sessionTimeoutMs);
        setPendingSessionTimeout(sessionTimeoutMs);
    }

    private void scheduleRenewalIfEligible(final ch.hin.hinac2.config.beans.Identity configIdentity,
            final Identity newActiveIdentity, final String password) {
        // Credential renewal
        long credentialRenewalInterval = configuration.getConfig().getCredentialRenewalInterval();
        LOGGER.debug("Using configured credential renewal interval: {}", credentialRenewalInterval);
        // A zero or negative interval skips renewal for this activation and is logged as an error.
        if (credentialRenewalInterval <= 0) {
            LOGGER.error("Invalid credential renewal interval, ignoring: {}", credentialRenewalInterval);
            return;
        }

        // Does credential renewal apply?
        if (newActiveIdentity.getCredentials().isEligibleForRenewal(credentialRenewalInterval)) {
            LOGGER.info("Credentials are stale, scheduling credential renewal for identity: {} (creation date: {}) in {} seconds...",
                    newActiveIdentity.getHinId(), newActiveIdentity.getCredentials().getCreationDate(),
                    RENEW_CREDENTIALS_DELAY_MILLIS / 1000);
            // The task captures the passphrase because renewed credentials must be re-encrypted
            // with it. An IdentityException is logged inside the task rather than surfacing
            // through the Future.
            pendingCredentialRenewal = renewCredentialsExecutor.schedule(() -> {
                try {
                    renewCredentials(configIdentity, newActiveIdentity, password);
                } catch (IdentityException ex) {
                    LOGGER.error("Failed to renew credentials for identity: " + newActiveIdentity.getHinId(), ex);
                }
            }, RENEW_CREDENTIALS_DELAY_MILLIS, TimeUnit.MILLISECONDS);
        } else {
            LOGGER.info("Credentials are still fresh (creation date: {}), not scheduling renewal", newActiveIdentity.getCredentials().getCreationDate());
        }
    }

    /**
     * Runs on the renewal thread. It builds new key material and has the backend certify it,
     * authenticating with the current EdDSA keypair. It then stores the result under the old
     * passphrase and salt, and replaces the active identity only if that identity has not changed
     * meanwhile.
     */
    private void renewCredentials(ch.hin.hinac2.config.beans.Identity configIdentity, Identity currentIdentity,
            String password) throws IdentityException {
        String hinId = currentIdentity.getHinId();

        // New key material is generated here: an Ed25519 keypair, an RSA keypair and a CSR.
        KeyPair edKeyPair;
        KeyPair rsaKeyPair;
        String csr;
        try {
            // The new Ed25519 keypair becomes the identity's signing key. The CSR for the HIN ID
            // is built from the RSA keypair of Constants.RSA_KEY_LENGTH bits.
            edKeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();

            KeyPairGenerator rsaGen = KeyPairGenerator.getInstance("RSA");
            rsaGen.initialize(Constants.RSA_KEY_LENGTH);
            rsaKeyPair = rsaGen.generateKeyPair();

            CSRGenerator csrGen = new CSRGenerator(rsaKeyPair, hinId);
            csr = csrGen.generatePEMEncodedPKCS10CSR();
        } catch (Exception ex) {
            throw new IdentityException("Failed to renew generate new key material for identity: " + hinId, ex);
        }

        LOGGER.info("Attempting to renew existing credentials (created at: {})",
                currentIdentity.getCredentials().getFormattedCreationDate());
        Credentials credentials;
        try {
            // The request is signed with the current EdDSA keypair and carries the new Ed25519
            // public key and the CSR. The returned proxy certificate is paired with the new RSA
            // private key in a PKCS#12 keystore under the HIN ID.
            KeyStore keyStore = X509Util.combineKeyAndX509CertificateToPKCS12Keystore(hinId, rsaKeyPair,
                    credMapperService.renewCredentials(
                            currentIdentity.getEnvironment(), currentIdentity.getCredentials().getEdDsaKeypair(), hinId,
                            (EdECPublicKey) edKeyPair.getPublic(), csr).getProxyCertificate());

            // From this point on, the renewed credentials have been consumed by the backend and must be stored.
            credentials = new Credentials(edKeyPair, keyStore);
            // The passphrase does not change on renewal, so the password expiration date is
            // carried over from the old credentials.
            credentials.setPasswordExpirationDate(currentIdentity.getCredentials().getPasswordExpirationDate());
        } catch (CredMapperException | KeyStoreException ex) {
            throw new IdentityException("Failed to transmit renewed credentials for identity: " + hinId, ex);
        }

        LOGGER.info("Successfully transmitted renewed credentials (created at: {}) to backend",
                credentials.getFormattedCreationDate());

        // Reuses the salt already in the configuration, so the blob can be overwritten without
        // saving the configuration again.
        CredentialWrapper wrapper = new CredentialWrapper(Base64.getDecoder().decode(configIdentity.getSalt()));
        byte[] encryptedCredential = wrapper.encrypt(password, credentials.getRaw());

        try {
            // The storage key is the same as for the old blob, so the renewed credentials replace
            // it.
            secureCredentialStorage.storeKeyBlob(getStorageKey(configIdentity), encryptedCredential);
        } catch (CredentialStorageException ex) {
            throw new IdentityException("Failed to store renewed credential", ex);
        }

        LOGGER.info("Stored new credentials (created at: {}) in credential storage",
                credentials.getFormattedCreationDate());

        // Replace the active identity with one using the renewed credentials, only if it is still
        // active: after a logout or another activation the renewed credentials are only stored.
        synchronized (this) {
            // Reference comparison against the identity captured when the renewal was scheduled.
            // Even a new activation of the same HIN ID creates a different object and blocks the
            // replacement.
            if (activeIdentity != currentIdentity) {
                LOGGER.info("Identity {} is no longer active, not replacing the active identity", hinId);
                return;
            }
            activeIdentity = new IdentityImpl(currentIdentity.getHinId(), currentIdentity.getEnvironment(), credentials);
        }
        // onIdentityRenewed receives the replacement identity, which holds the new credentials.
        synchronized (authenticationListeners) {
            for (WeakReference<AuthenticationListener> listenerReference : authenticationListeners) {
                AuthenticationListener listener = listenerReference.get();
                if (listener != null) {
                    try {
                        listener.onIdentityRenewed(activeIdentity);
                    } catch (Exception ex) {
                        logListenerException(ex, listener);
                    }
                }
            }
        }

        // Follow-up call to GetIdInfo in backend; the response is ignored.
        try {
            // Uses the renewed keypair, since activeIdentity now holds the new credentials.
            credMapperService.getIdInfo(activeIdentity.getEnvironment(), activeIdentity.getCredentials().getEdDsaKeypair(),
                    activeIdentity.getHinId());
        } catch (CredMapperException ex) {
            // Ignore
            LOGGER.warn("Ignoring error in follow-up call to GetIdInfo after successful credential renewal for ID: "
                    + activeIdentity.getHinId(), ex);
        }
    }

    /**
     * cancel(false) stops a renewal that has not started yet but lets a running one finish. A
     * running renewal then relies on its own identity check to decide whether to replace the
     * active identity.
     */
    private void clearPendingCredentialRenewal() {
        // If we have a pending credential renewal, stop it now.
        if (pendingCredentialRenewal != null) {
            LOGGER.info("Clearing pending credential renewal");
            pendingCredentialRenewal.cancel(false);
            pendingCredentialRenewal = null;
        }
    }

    @Override
    public Identity unlockIdentity(ch.hin.hinac2.config.beans.Identity identity, String password)
            throws IdentityException {
        // Verifies the passphrase by decrypting the stored blob and returns a separate Identity
        // object. Nothing is activated, scheduled or saved.
        LOGGER.info("Attempting to unlock identity: {}", identity.getHinId());
        // Unlocking consults the brute-force checker, as activation does, and does not change the
        // active identity.
        ch.hin.hinac2.config.beans.Identity configIdentity = getRequiredIdentity(identity.getHINEnv(), identity.getHinId());
        try {
            bruteForceChecker.checkLocked();
        } catch (BruteForceChecker.LockedException ex) {
            throw new IdentityException(ex);
        }
        Credentials credentials;
        try {
            credentials = loadCredentialsForIdentity(password, configIdentity);
        } catch (IdentityException ex) {
            if (ex.isCausedByIncorrectPassphrase()) {
                bruteForceChecker.increment();
            }
            throw ex;
        }
        Identity newIdentity = new IdentityImpl(configIdentity.getHinId(), configIdentity.getHINEnv(),
                credentials);
        LOGGER.info("Successfully unlocked identity: {} (credentials created at: {})", newIdentity.getHinId(),
                credentials.getFormattedCreationDate());
        return newIdentity;
    }

    @Override
    public void reauthenticateActiveIdentity(String password)
            throws IdentityException {
        Optional<Identity> optActiveIdentity = getActiveIdentity();
        if (optActiveIdentity.isEmpty()) {
            throw new IdentityException("No active identity is present");
        }
        Identity activeIdentity = optActiveIdentity.get();
        // The unlocked identity is discarded. The call only checks the passphrase against the
        // stored blob and counts a wrong one.
        unlockIdentity(getRequiredIdentity(activeIdentity.getEnvironment(), activeIdentity.getHinId()), password);
        // Only after a successful check is the idle timeout of the active identity's own
        // credentials reset to now.
        activeIdentity.getCredentials().resetCRAMIdleTimeout(System.currentTimeMillis());
        LOGGER.info("Successfully reauthenticated identity: {}", activeIdentity.getHinId());
    }

    @Override
    public boolean promptForActivation(AuthenticationSource source) {
        LOGGER.debug("Prompt for activation (unspecific), source: {}", source);
        // Passes neither environment nor identity, so the authentication provider makes the whole
        // choice.
        return promptForActivation(null, null, source);
    }

    @Override
    public boolean promptForActivation(AuthenticationSource authenticationSource, HINEnv preselectedEnv) {
        LOGGER.debug("Prompt for activation, requested env: {}, source: {}", preselectedEnv, authenticationSource);
        return promptForActivation(preselectedEnv, null, authenticationSource);
    }

    @Override
    public boolean promptForActivation(AuthenticationSource authenticationSource,
            ch.hin.hinac2.config.beans.Identity preselectedIdentity) {
        LOGGER.debug("Prompt for activation, requested identity: {}, source: {}", preselectedIdentity.getHinId(),
                authenticationSource);
        return promptForActivation(null, preselectedIdentity, authenticationSource);
    }

    /**
     * Returns false when the request is refused and true once the provider has been asked to
     * authenticate. The flag set here stays true until setActiveIdentity or cancelActivationPrompt
     * clears it.
     */
    private boolean promptForActivation(HINEnv preselectedEnv,
            ch.hin.hinac2.config.beans.Identity preselectedIdentity, AuthenticationSource source) {

        synchronized (this) {
            // Check if popup lock has expired
            updatePopupLockState();

            // Checks run in this order. An open prompt refuses every source. A popup lock refuses
            // only sources that are not user-initiated. A user-initiated source clears the lock
            // and goes ahead.
            if (promptingForActivation) {
                LOGGER.debug("Ignoring request for activation, we are already prompting");
                return false;
            } else if (!source.isUserInitiated() && popupLock) {
                LOGGER.warn("Ignoring request for activation, not user-initiated, and we are in popup-lock state");
                return false;
            } else if (source.isUserInitiated() && popupLock) {
                LOGGER.debug("Clearing popup-lock after user-initiated activation");
                popupLock = false;
                popupLockTimeMillis = 0;
            }
            promptingForActivation = true;
        }

        AuthenticationContext context = new AuthenticationContext(source, preselectedIdentity, preselectedEnv);
        // Called after the monitor is released, so a provider that calls back into this instance
        // from another thread, for example to cancel or to activate, does not block on it.
        authenticationProvider.performAuthentication(context);

        return true;
    }

    private void updatePopupLockState() {
        // Note: caller has locked this instance
        long now = System.currentTimeMillis();
        // The comparison is strict. A lock engaged at T = 0 still holds at now = 1,800,000 and is
        // cleared at now = 1,800,001.
        if (popupLock && popupLockTimeMillis + POPUP_LOCK_DURATION_MILLIS < now) {
            LOGGER.debug("Popup lock expired");
            popupLock = false;
            popupLockTimeMillis = 0;
        }
    }

    @Override
    public void cancelActivationPrompt(boolean explicit) {
        LOGGER.debug("Cancelling activation prompt (explicit: {})", explicit);

        synchronized (this) {
            // Clearing the flag lets the next prompt start, whether or not the cancel was
            // explicit.
            promptingForActivation = false;
            // Flip the popupLock bit when user explicitly aborts login
            if (explicit) {
                LOGGER.info("Activation prompt cancelled explicitly, popup lock engaged");
                popupLock = true;
                popupLockTimeMillis = System.currentTimeMillis();
            }
        }
        // Listeners are told of every cancellation, explicit or not.
        synchronized (authenticationListeners) {
            for (WeakReference<AuthenticationListener> listenerReference : authenticationListeners) {
                AuthenticationListener listener = listenerReference.get();
                if (listener != null) {
                    try {
                        listener.onIdentityActivationPromptCancelled();
                    } catch (Exception ex) {
                        logListenerException(ex, listener);
                    }
                }
            }
        }
    }

    @Override
    public void logout(boolean waitForCompletion) {
        LOGGER.info("Logging out active identity");
        // Cleared first, so the timeout worker cannot fire again for the identity being logged
        // out.
        clearPendingSessionTimeout();
        // Note: must be cleared before logoutIdentity() call, otherwise listeners might see the old, active identity.
        // It is taken and cleared at once, so a concurrent logout finds none.
        Identity myActiveIdentity;
        synchronized (this) {
            myActiveIdentity = this.activeIdentity;
            this.activeIdentity = null;
        }
        // A second concurrent logout, or a logout with nothing activated, ends here.
        if (myActiveIdentity == null) {
            LOGGER.warn("No active identity, nothing to log out");
            return;
        }
        // Listeners are notified and sessions are handed to the logout pool before the identity is
        // destroyed, so listeners still see the identity intact.
        logoutIdentity(myActiveIdentity, waitForCompletion);
        myActiveIdentity.destroy();
        // A garbage collection is requested on a pool thread after destroy, without waiting for
        // it.
        logoutExecutor.submit(System::gc);
    }

    /**
     * Shared by logout and by the identity switch in setActiveIdentity. Destroying the identity is
     * left to the caller.
     */
    private void logoutIdentity(Identity identity, boolean waitForCompletion) {
        LOGGER.info("Logging out identity: {}", identity.getHinId());
        synchronized (authenticationListeners) {
            for (WeakReference<AuthenticationListener> listenerReference : authenticationListeners) {
                AuthenticationListener listener = listenerReference.get();
                if (listener != null) {
                    try {
                        listener.onIdentityLoggedOut(identity);
                    } catch (Exception ex) {
                        logListenerException(ex, listener);
                    }
                }
            }
        }
        // Any scheduled renewal is cancelled before the sessions are taken.
        clearPendingCredentialRenewal();
        // The session manager hands over all sessions at once and forgets them. With no sessions,
        // only listeners and renewal are handled.
        Set<Session> sessions = sessionManager.removeAllSessions();
        if (sessions.isEmpty()) {
            return;
        }

        // Log out all sessions
        if (waitForCompletion) {
            LOGGER.info("Logging out {} sessions and waiting for completion", sessions.size());
            // invokeAll blocks until every LogoutCallable has finished, with at most four running
            // at once on the logout pool.
            List<LogoutCallable> logoutCallables = sessions.stream().map(LogoutCallable::new).toList();
            try {
                logoutExecutor.invokeAll(logoutCallables);
            } catch (InterruptedException ex) {
                // As specified for invokeAll, tasks not yet finished are cancelled when the wait
                // is interrupted. The interrupt flag is restored and logout continues.
                Thread.currentThread().interrupt();
                LOGGER.warn("Interrupted while waiting for logout to complete", ex);
            }
            LOGGER.info("Logged out {} sessions", sessions.size());
        } else {
            LOGGER.info("Logging out {} sessions in background", sessions.size());
            // The submitted tasks' results and failures are not collected.
            for (Session session : sessions) {
                logoutExecutor.submit(new LogoutCallable(session));
            }
        }
    }

    @Override
    public void changePassphrase(ch.hin.hinac2.config.beans.Identity identity, String currentPassphrase,
            String newPassphrase)
            throws IdentityException {
        // Empty passphrases are rejected as well as null ones, before the brute-force check runs.
        if (identity == null || currentPassphrase == null || newPassphrase == null || currentPassphrase.isEmpty() || newPassphrase.isEmpty()) {
            throw new IllegalArgumentException("Arguments must not be null or empty");
        }

        try {
            bruteForceChecker.checkLocked();
        } catch (BruteForceChecker.LockedException ex) {
            throw new IdentityException(ex);
        }

        Credentials credentials;
        try {
            // The bean passed in is used directly for decryption, the storage key and the salt
            // update; it is not looked up in the configuration.
            credentials = loadCredentialsForIdentity(currentPassphrase, identity);
        } catch (IdentityException ex) {
            if (ex.isCausedByIncorrectPassphrase()) {
                bruteForceChecker.increment();
            }
            throw ex;
        }
        LOGGER.info("Successfully loaded credentials for identity {} (credentials created at: {})",
                identity.getHinId(), credentials.getFormattedCreationDate());
        long nowMs = System.currentTimeMillis();
        // The magic passphrase only shortens expiration to now plus
        // Magic.MAGIC_PASSWORD_SHORT_EXPIRATION_INTERVAL_MS. It is still used below as the real
        // new passphrase to encrypt the credentials.
        if (Magic.MAGIC_PASSWORD_WITH_SHORT_EXPIRATION.equals(newPassphrase)) {
            /*
             * Special handling for magic
             * password that allows to set a short password expiration interval, e.g. for
             * testing
             */
            credentials.setPasswordExpirationDate(
                    nowMs + Magic.MAGIC_PASSWORD_SHORT_EXPIRATION_INTERVAL_MS);
        } else {
            // Otherwise Credentials computes the new expiration date from the time of the change.
            credentials.setPasswordExpirationDateAfterChange(nowMs);
        }
        LOGGER.info("Setting password expiration date for {}: {}",
                identity.getHinId(), DateUtil.formatDateTime(credentials.getPasswordExpirationDate()));
        // A new salt is drawn on every change, so both the blob and the salt in the configuration
        // change. loadCredentialsForIdentity can decrypt only while the two match.
        byte[] saltBytes = generateRandomSalt();
        CredentialWrapper wrapper = new CredentialWrapper(saltBytes);
        byte[] encryptedCredential = wrapper.encrypt(newPassphrase, credentials.getRaw());
        String keyId = getStorageKey(identity);
        try {
            // The blob is overwritten under the same key before the new salt is saved.
            secureCredentialStorage.storeKeyBlob(keyId, encryptedCredential);
        } catch (CredentialStorageException ex) {
            throw new IdentityException("Failed to store updated credential", ex);
        }
        try {
            identity.setSalt(Base64.getEncoder().encodeToString(saltBytes));
            configuration.save();
        } catch (ConfigurationException ex) {
            throw new IdentityException("Storing new configuration failed");
        }
        LOGGER.info("Password and salt updated for identity: {}", identity.getHinId());
    }

    @Override
    public void changeSessionTimeout(int newTimeout) {
        // Adjusts only a pending deadline, and only ever shortens it. For example, with 300000 ms
        // remaining and newTimeout 120000, the deadline moves to now + 120000; with newTimeout
        // 600000 it stays.
        long thisTimeout = pendingSessionTimeout.get();
        if (thisTimeout == 0) {
            LOGGER.debug("No pending session timeout, ignoring change of session timeout to {} ms", newTimeout);
            return;
        }

        // A deadline already in the past counts as 0 ms remaining, so a non-negative new timeout
        // changes nothing and the worker logs out at its next poll.
        long remainingMillis = Math.max(thisTimeout - System.currentTimeMillis(), 0);
        if (newTimeout < remainingMillis) {
            clearPendingSessionTimeout();
            LOGGER.debug("New session timeout of {} ms is smaller than remaining {} ms, rescheduling timeout", newTimeout,
                    remainingMillis);
            setPendingSessionTimeout(newTimeout);
        } else {
            // Intentionally do not handle the case that new timeout is larger than remaining time
            // to preserve the current session deadline.
            LOGGER.debug("New session timeout of {} ms is larger than remaining {} ms, not rescheduling timer", newTimeout,
                    remainingMillis);
        }
    }

    @Override
    public boolean isLockedByBruteForceChecker() {
        // Only queries the lock state; a failed lookup here never increments the counter.
        try {
            bruteForceChecker.checkLocked();
        } catch (BruteForceChecker.LockedException ex) {
            return true;
        }
        return false;
    }

    private byte[] generateRandomSalt() {
        // 32 random bytes (256 bits), which encode to 44 Base64 characters in the configuration.
        byte[] bytes = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(bytes);
        return bytes;
    }

    private ch.hin.hinac2.config.beans.Identity getRequiredIdentity(HINEnv hinEnv, String hinId)
            throws IdentityException {
        // Environment and HIN ID together identify an entry; null means no entry matches.
        ch.hin.hinac2.config.beans.Identity identity = configuration.getConfig().getIdentity(hinEnv, hinId);
        if (identity == null) {
            throw new IdentityException("Identity not available: " + hinId);
        }
        return identity;
    }

    private Credentials loadCredentialsForIdentity(String password, ch.hin.hinac2.config.beans.Identity configIdentity)
            throws IdentityException {
        String hinId = configIdentity.getHinId();
        byte[] encryptedCredential, credentialBytes;
        Optional<byte[]> optEncryptedCredential;
        String b64Salt = configIdentity.getSalt();
        // The salt comes from the configuration entry and must be the one used when the blob was
        // last written.
        byte[] salt = Base64.getDecoder().decode(b64Salt);
        CredentialWrapper wrapper = new CredentialWrapper(salt);
        String storageKey = getStorageKey(configIdentity);
        try {
            optEncryptedCredential = secureCredentialStorage.readKeyBlob(storageKey);
        } catch (CredentialStorageException ex) {
            // Includes the native OS error code in the message when the storage reports one.
            if (ex.hasNativeErrorCode()) {
                throw new IdentityException("Credential for HIN ID " + hinId + " could not read (OS error: "
                        + ex.getNativeErrorCode() + ")", ex);
            } else {
                throw new IdentityException("Credential for HIN ID " + hinId + " could not read", ex);
            }
        }
        // An empty result means no blob exists under this storage key.
        if (optEncryptedCredential.isEmpty()) {
            throw new IdentityException("Credential for HIN ID " + hinId + " does not exist");
        } else {
            encryptedCredential = optEncryptedCredential.get();
        }

        LOGGER.info("Trying to load credentials for identity {}, salt: '{}'",
                hinId, StringUtils.mask(b64Salt, 8, "."));
        // Decrypts with the caller's passphrase, and Credentials then parses the decrypted bytes.
        credentialBytes = wrapper.decrypt(password, encryptedCredential);
        Credentials credentials = new Credentials(credentialBytes);
        LOGGER.debug("Credentials successfully loaded (created at: {})",
                credentials.getFormattedCreationDate());

        return credentials;
    }

    private String getStorageKey(ch.hin.hinac2.config.beans.Identity identity) {
        String key;
        // Derives the storage key from HIN ID and environment. For HIN ID user1, PROD gives user1,
        // INT gives user1.int and any other environment gives user1.preprod, so one HIN ID can
        // hold one blob per environment.
        switch (identity.getHINEnv()) {
            case PROD -> key = identity.getHinId();
            case INT -> key = identity.getHinId() + ".int";
            default -> key = identity.getHinId() + ".preprod";
        }
        return key;
    }

    /**
     * Runs on the ID-info thread with the identity captured at activation, even if that identity
     * is no longer active.
     */
    private void updateIdInfos(Identity activeIdentity) {
        try {
            GetIdInfoResponse idInfoResponse = credMapperService.getIdInfo(
                    activeIdentity.getEnvironment(),
                    activeIdentity.getCredentials().getEdDsaKeypair(),
                    activeIdentity.getHinId());
            // Update stored email address
            ch.hin.hinac2.config.beans.Identity storedIdentity = configuration.getConfig()
                    .getIdentity(activeIdentity.getEnvironment(), activeIdentity.getHinId());
            // Only a non-null address that differs from the stored one triggers a save and
            // onIdentityUpdated; an unchanged address causes no write.
            if (idInfoResponse.getEmailAddress() != null
                    && !idInfoResponse.getEmailAddress().equals(storedIdentity.getEmailAddress())) {
                LOGGER.info("Updating stored email address for identity {}: {}", activeIdentity.getHinId(),
                        idInfoResponse.getEmailAddress());
                storedIdentity.setEmailAddress(idInfoResponse.getEmailAddress());
                configuration.save();
                synchronized (identityListeners) {
                    for (WeakReference<IdentityListener> listenerReference : identityListeners) {
                        IdentityListener listener = listenerReference.get();
                        if (listener != null) {
                            try {
                                listener.onIdentityUpdated(storedIdentity);
                            } catch (Exception ex) {
                                logListenerException(ex, listener);
                            }
                        }
                    }
                }
            }
        } catch (CredMapperException | ConfigurationException ex) {
            // Log warning but don't report an error
            LOGGER.warn("Error while updating identity infos (GetIdInfo)", ex);
        }
    }

    /**
     * Migrates an imported identity, that is still associated with an HC1 (X.509) certificate.
     * <p>
     * This is done by:
     * <ol>
     * <li>opening the local keystore, using the given password</li>
     * <li>refuse migration if certificate is invalid</li>
     * <li>creating new cryptographic key-material and CSR</li>
     * <li>call backend to perform migration</li>
     * <li>remove old configuration entry of imported identity, store new configuration entry</li>
     * </ol>
     * @param importedIdentity an imported identity, to be migrated
     * @param keystorePassword the keystore password
     * @return a new identity configuration object, based on the imported identity
     * @throws IdentityException in case of problems on the local system
     */
    private ch.hin.hinac2.config.beans.Identity migrateImportedHC1Identity(ch.hin.hinac2.config.beans.Identity importedIdentity,
            String keystorePassword) throws IdentityException {

        /* === PHASE 1: READ AND VALIDATE EXISTING KEYSTORE === */
        HINEnv hinEnv;
        KeyStore pkcs12Keystore;
        try {
            // read certificate object, check if local certificate is valid
            pkcs12Keystore = X509Util.getPKCS12KeystoreByPath(importedIdentity.getHc1CertPath(), keystorePassword);
            X509Certificate x509Certificate = X509Util.getX509CertficateByAliasFromPKCS12Keystore(
                    importedIdentity.getHc1CertPath(), keystorePassword, "default");
            LOGGER.info("migration started on certificate, subjectDN: '{}', issuer: '{}', serial: '{}'",
                    x509Certificate.getSubjectX500Principal().getName(), x509Certificate.getIssuerX500Principal().getName(),
                    x509Certificate.getSerialNumber());
            // The environment is taken from the certificate, since the imported entry has none.
            hinEnv = X509Util.getHinEnvironmentFromX509Certificate(x509Certificate);

            // Validity is checked against the credential mapper's time rather than the local clock.
            long timestampSeconds = credMapperService.getTime(hinEnv).getTimestampSeconds();
            X509Util.checkX509CertificateValidity(x509Certificate, hinEnv, timestampSeconds);
            LOGGER.info("certificate for migration is valid, continue with migration ");
        } catch (X509Util.CertificateValidationException certificateValidationException) {
            /* certificate is invalid, cannot migrate */
            throw new IdentityException("cannot migrate certificate, validity check failed", certificateValidationException);
        } catch (CredMapperException credMapperException) {
            throw new IdentityException("temporary problem during migration of certificate, remote time server error", credMapperException);
        } catch (CertificateException certificateException) {
            /* cannot read keystore file with given password */
            bruteForceChecker.increment();
            throw new IdentityException("could not open keystore, wrong passphrase", certificateException);
        } catch (KeyStoreException keyStoreException) {
            /* invalid keystore */
            throw new IdentityException("cannot open legacy keystore", keyStoreException);
        }

        /* === PHASE 2: CREATION OF NEW KEY MATERIAL === */
        KeyPair rsaKeyPair;
        String pem;
        try {
            //create new RSA keypair
            rsaKeyPair = X509Util.createNewRSAKeyPair();

            //create new CSR for backend request
            CSRGenerator csrGen = new CSRGenerator(rsaKeyPair, importedIdentity.getHinId());
            pem = csrGen.generatePEMEncodedPKCS10CSR();
        } catch (Exception ex) {
            throw new IdentityException(String.format("creation of new key material failed, error-msg: '%s'", ex.getLocalizedMessage()), ex);
        }

        // The EdDSASigner supplies the new EdDSA keypair. It is used both for the backend call and
        // as the signing key of the migrated credentials.
        EdDSASigner edDSASigner = new EdDSASigner();

        /* === PHASE 3: REMOTE MIGRATION CALL TO BACKEND === */
        MigrateCredentialsResponse response;
        try {
            LOGGER.info("calling migrate method in backend, hinId: '{}', env: '{}', csr:\n{}", importedIdentity.getHinId(), hinEnv, pem);
            // The request carries the old PKCS#12 keystore and its password, the new EdDSA keypair
            // and the CSR. A backend failure is raised as MigrationException.
            response = credMapperService.migrateCredentials(hinEnv, pkcs12Keystore, edDSASigner.getKeyPair(),
                    importedIdentity.getHinId(), pem, keystorePassword);
        } catch (CredMapperException credMapperException) {
            throw new MigrationException(
                    String.format("migration backend call failed, hinId: '%s', env: '%s', error-msg: '%s'",
                            importedIdentity.getHinId(), hinEnv,  credMapperException.getLocalizedMessage()),
                    credMapperException
            );
        }

        String proxyCertificatePEM = response.getProxyCertificate();
        LOGGER.info("migrate method in backend successful, hinId: '{}', env: '{}', new X509 certificate: '{}'", importedIdentity.getHinId(), hinEnv, proxyCertificatePEM);

        // combine new RSA keypair and new certificate into a keystore
        KeyStore keystore;
        try {
            // The new RSA private key and the backend's proxy certificate form the new keystore,
            // as in renewCredentials.
            keystore = X509Util.combineKeyAndX509CertificateToPKCS12Keystore(importedIdentity.getHinId(), rsaKeyPair, proxyCertificatePEM);
        } catch (KeyStoreException e) {
            throw new IdentityException("Creation of new keystore file failed", e);
        }

        Credentials credentials = new Credentials(edDSASigner.getKeyPair(), keystore);
        Identity migratedIdentity = new IdentityImpl(importedIdentity.getHinId(), hinEnv, credentials);

        /* === PHASE 4: PERSIST AND SAVE NEW STATE === */
        // add new identity, without changing any old config values
        LOGGER.info("storing new identity based on created key-material, hinId: '{}', env: '{}'", migratedIdentity.getHinId(), migratedIdentity.getEnvironment());
        // addIdentity encrypts the new credentials with the HC1 keystore password, which therefore
        // becomes the migrated identity's passphrase. It also writes the blob, saves the entry and
        // notifies listeners of an added identity.
        addIdentity(migratedIdentity, keystorePassword);

        // remove imported identity from configuration model and persist it
        LOGGER.info("removing old migrated identity from configuration , hinId: '{}', env: '{}'", importedIdentity.getHinId(), hinEnv);
        // Removes every entry with this HIN ID whose isImported() is true, in any environment;
        // entries that are not imported stay.
        configuration.getConfig().getIdentities().removeIf(
                e -> importedIdentity.getHinId().equals(e.getHinId()) && e.isImported()
        );

        try {
            configuration.save();
            // return new, migrated identity as a result of the migration process
            return configuration.getConfig().getIdentity(hinEnv, importedIdentity.getHinId());
        } catch (ConfigurationException e) {
            throw new IdentityException(String.format("storing migrated configuration failed, err-msg: '%s'", e.getLocalizedMessage()), e);
        }
    }

    /**
     * Logs out one backend session, trying at most Constants.CRED_MAPPER_LOGOUT_TRIES times.
     */
    private class LogoutCallable implements Callable<Void> {

        private final Session session;

        public LogoutCallable(Session session) {
            this.session = session;
        }

        @Override
        public Void call() throws Exception {
            byte triesLeft = Constants.CRED_MAPPER_LOGOUT_TRIES;
            // The loop uses a post-decrement. With 3 tries, triesLeft is 2, 1 and 0 inside the
            // loop, and a failure at 0 logs giving up after 3 - 0 = 3 tries. A setting of 0 or
            // less makes no attempt.
            while (triesLeft-- > 0) {
                boolean success;
                try {
                    // Only a CredMapperException counts as a failed try. Any other exception ends
                    // the task and is held in its Future.
                    credMapperService.logout(session.getEnv(), session.getLogoutHandle());
                    success = true;
                } catch (CredMapperException ex) {
                    success = false;
                }
                // Retries follow one another immediately, with no pause between attempts.
                if (success) {
                    break;
                } else if (triesLeft == 0) {
                    LOGGER.warn("Logout failed for session {}, giving up after {} tries", session, Constants.CRED_MAPPER_LOGOUT_TRIES - triesLeft);
                } else {
                    LOGGER.warn("Logout failed for session {}, will retry", session);
                }
            }
            return null;
        }
    }
}
