/*
 * Names where an authentication comes from and says whether that source counts as user-initiated.
 */
package ch.hin.hinac2.identity;

public enum AuthenticationSource {

    CRAM,
    CLI,
    WEB_PROXY,
    MAIL_PROXY,
    CLIENT_API,
    USER_EXPLICIT;

    public boolean isUserInitiated() {
        switch (this) {
            case CRAM:
            case CLI:
            case CLIENT_API:
            case USER_EXPLICIT:
                return true;
            // Proxy sources return false, as would any constant added without its own case.
            case MAIL_PROXY:
            case WEB_PROXY:
            default:
                return false;
        }
    }
}
