package ch.hin.hinac2.identity;

/**
 * Asks the user to log in to an identity.
 */
public interface AuthenticationProvider {

    /**
     * Starts a login. No outcome is returned from this call.
     */
    void performAuthentication(AuthenticationContext context);
}
