package ch.hin.hinac2.registration;

import ch.hin.hinac2.HINEnv;

/**
 * initPassword goes to the sign-in service. The passphrase is only used for local storage.
 */
public interface RegistrationManager {

    /**
     * Registers a new identity at the sign-in service and stores it, encrypted with the passphrase.
     */
    void registerIdentity(HINEnv env, String hinId, String initPassword, String passphrase) throws RegistrationException;
}
