package ch.hin.hinac2.identity;

import ch.hin.hinac2.HINEnv;

/**
 * Describes the context in which an authentication event occurs.
 */
public final class AuthenticationContext {

    private final AuthenticationSource source;
    /**
     * Non-null only when built by the re-authentication constructor; isReauthentication reads
     * exactly this field.
     */
    private final Identity identityToReauthenticate;
    private final ch.hin.hinac2.config.beans.Identity requestedIdentity;
    private final HINEnv requestedEnvironment;

    /**
     * Creates context for authentication within HINAC (not re-authentication).
     * @param source The source of the authentication
     * @param requestedIdentity Optional identity bean requested by the application
     * @param requestedEnvironment Optional HIN environment requested by the application
     */
    public AuthenticationContext(
            AuthenticationSource source,
            ch.hin.hinac2.config.beans.Identity requestedIdentity,
            HINEnv requestedEnvironment) {
        // The source is required by both constructors, so getSource never returns null.
        if (source == null) {
            throw new IllegalArgumentException("Authentication source must not be null");
        }
        this.source = source;
        this.requestedIdentity = requestedIdentity;
        this.requestedEnvironment = requestedEnvironment;
        this.identityToReauthenticate = null;
    }

    /**
     * Creates context for re-authentication.
     * @param source The source of the authentication
     * @param identityToReauthenticate The identity to reauthenticate
     */
    public AuthenticationContext(
            AuthenticationSource source, Identity identityToReauthenticate) {
        if (source == null || identityToReauthenticate == null) {
            throw new IllegalArgumentException(
                    "Authentication source and identity to reauthenticate must not be null");
        }
        this.source = source;
        this.identityToReauthenticate = identityToReauthenticate;
        // Requested identity and environment are never set on re-authentication, so their getters
        // return null here.
        this.requestedIdentity = null;
        this.requestedEnvironment = null;
    }

    public AuthenticationSource getSource() {
        return source;
    }

    public HINEnv getRequestedEnvironment() {
        return requestedEnvironment;
    }

    public ch.hin.hinac2.config.beans.Identity getRequestedIdentity() {
        return requestedIdentity;
    }

    /**
     * True only for contexts built by the two-argument constructor, which rejects a null identity.
     */
    public boolean isReauthentication() {
        return identityToReauthenticate != null;
    }

    public Identity getIdentityToReauthenticate() {
        return identityToReauthenticate;
    }
}
