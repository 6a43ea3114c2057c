package ch.hin.hinac2.identity;

/**
 * Why the passphrase is changed; all but USER_EXPLICIT force the change.
 */
public enum ChangePasswordContext {
    /**
     * Started by the user. The other two come from expiry or a failed policy check.
     */
    USER_EXPLICIT,
    EXPIRED,
    POLICY_NOT_SATISFIED
}
