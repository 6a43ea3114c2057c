package ch.hin.hinac2.system;

/**
 * Identifies this installation towards the sign-in service.
 */
public interface ClientIdentityProvider {

    /**
     * Identifies the installation, so it should give the same id on every call.
     */
    String getUniqueAuthenticatorId();
}
