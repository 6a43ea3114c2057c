package ch.hin.hinac2.identity;

import ch.hin.hinac2.HINEnv;

/**
 * Plain Identity whose ID and environment are fixed. Its credentials field is the only mutable
 * state: destroy nulls it, and every later getCredentials call returns null.
 */
public class IdentityImpl implements Identity {

    private final String hinId;
    private final HINEnv environment;
    private Credentials credentials;

    public IdentityImpl(String hinId, HINEnv environment, Credentials credentials) {
        this.hinId = hinId;
        this.environment = environment;
        this.credentials = credentials;
    }

    @Override
    public String getHinId() {
        return hinId;
    }

    @Override
    public HINEnv getEnvironment() {
        return environment;
    }

    @Override
    public Credentials getCredentials() {
        return credentials;
    }

    @Override
    public void destroy() {
        credentials = null;
    }

    @Override
    public String toString() {
        // Leaves the credentials out of the text.
        return "Identity{hinId='" + hinId + "', environment=" + environment + '}';
    }
}
