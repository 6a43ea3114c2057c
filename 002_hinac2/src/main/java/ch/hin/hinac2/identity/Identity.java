package ch.hin.hinac2.identity;

import ch.hin.hinac2.HINEnv;

/**
 * An unlocked identity with its credentials.
 */
public interface Identity {

    String getHinId();

    HINEnv getEnvironment();

    /**
     * May return null once destroy() has run, as IdentityImpl shows.
     */
    Credentials getCredentials();

    /**
     * Drops the reference to the key material; the identity is unusable afterwards.
     */
    void destroy();
}
