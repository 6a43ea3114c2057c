/*
 * Contract for the stored identities and the single active one. AuthenticationListener reports
 * activation, renewal, logout and cancelled prompts of the live identity, and IdentityListener
 * reports changes to the stored list. Some methods take the unlocked Identity of this package,
 * others the stored ch.hin.hinac2.config.beans.Identity entry. Both types have the same simple
 * name, so the stored entry is always written fully qualified.
 */
package ch.hin.hinac2.identity;

import ch.hin.hinac2.HINEnv;

import java.util.Date;
import java.util.List;
import java.util.Optional;

/**
 * Keeps the stored identities and the one active identity.
 */
public interface IdentityManager {

    interface AuthenticationListener {
        void onIdentityActivated(Identity identity);

        void onIdentityRenewed(Identity identity);

        void onIdentityLoggedOut(Identity identity);

        void onIdentityActivationPromptCancelled();
    }

    interface IdentityListener {
        void onIdentityAdded();

        void onIdentityRemoved();

        void onIdentityUpdated(ch.hin.hinac2.config.beans.Identity identity);
    }

    void addAuthenticationListener(AuthenticationListener listener);

    void removeAuthenticationListener(AuthenticationListener listener);

    void addIdentityListener(IdentityListener listener);

    void removeIdentityListener(IdentityListener listener);

    /**
     * RegistrationManagerImpl passes a freshly registered identity here together with the
     * passphrase chosen for it.
     */
    void addIdentity(Identity identity, String password) throws IdentityException;

    /**
     * IdentityMigrator calls this with a null emailAddress and with the keystore file's
     * modification time as lastLoginTime.
     */
    void importIdentity(String hinId, String hc1CertPath, String emailAddress, Date lastLoginTime) throws IdentityException;

    void removeIdentity(ch.hin.hinac2.config.beans.Identity identity) throws IdentityException;

    List<ch.hin.hinac2.config.beans.Identity> getAvailableHinIds();

    Optional<Identity> getActiveIdentity();

    Identity activateIdentity(ch.hin.hinac2.config.beans.Identity identity, String password) throws IdentityException;

    Identity unlockIdentity(ch.hin.hinac2.config.beans.Identity identity, String password) throws IdentityException;

    void reauthenticateActiveIdentity(String password) throws IdentityException;

    boolean promptForActivation(AuthenticationSource source);

    boolean promptForActivation(AuthenticationSource source, HINEnv requestedEnv);

    boolean promptForActivation(AuthenticationSource source, ch.hin.hinac2.config.beans.Identity identity);

    void cancelActivationPrompt(boolean engageLock);

    void logout(boolean waitForCompletion);

    void changePassphrase(ch.hin.hinac2.config.beans.Identity identity, String oldPassphrase, String newPassphrase) throws IdentityException;

    void changeSessionTimeout(int sessionTimeoutMillis);

    boolean isLockedByBruteForceChecker();
}
