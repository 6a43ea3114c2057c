/*
 * Failure of an identity operation, classified after the fact by walking its cause chain. The
 * isCausedBy checks look for a given exception type anywhere below this one. The permanent and
 * transient checks find the nearest CredMapperException in the chain and read its HTTP status.
 */
package ch.hin.hinac2.identity;

import ch.hin.hinac2.backend.CredMapperException;
import ch.hin.hinac2.utils.X509Util;

import javax.crypto.AEADBadTagException;

public class IdentityException extends Exception {

    public IdentityException(String message) {
        super(message);
    }

    public IdentityException(String message, Throwable cause) {
        super(message, cause);
    }

    public IdentityException(Throwable cause) {
        super(cause);
    }

    /**
     * The stored credentials failed their authentication tag: the passphrase does not open them.
     */
    public boolean isCausedByIncorrectPassphrase() {
        return isCausedBy(AEADBadTagException.class);
    }

    public boolean isCausedByBruteForceChecker() {
        return isCausedBy(BruteForceChecker.LockedException.class);
    }

    public boolean isCausedByInvalidCertificate() {
        return isCausedBy(X509Util.CertificateValidationException.class);
    }

    /**
     * The server refused the request for good (HTTP 401).
     */
    public boolean isPermanentError() {
        // A status of 0, meaning no CredMapperException or one that received no response, never
        // equals 401, so such an error is not permanent.
        return getCredMapperStatus() == java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
    }

    /**
     * The server could not be reached or failed; trying again later may succeed.
     */
    public boolean isTransientError() {
        // Every CredMapperException other than a 401 counts as transient, including status 0, 403
        // or 500; with no CredMapperException in the chain the result is false.
        return findCredMapperException() != null && !isPermanentError();
    }

    private int getCredMapperStatus() {
        CredMapperException e = findCredMapperException();
        return e == null ? 0 : e.getStatus();
    }

    private CredMapperException findCredMapperException() {
        // Returns the nearest match, so a deeper CredMapperException with a different status is
        // ignored.
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            if (t instanceof CredMapperException credMapperException) {
                return credMapperException;
            }
        }
        return null;
    }

    /**
     * The walk starts at getCause, so this exception is not tested itself, only the exceptions
     * beneath it.
     */
    private boolean isCausedBy(Class<? extends Throwable> type) {
        for (Throwable t = getCause(); t != null; t = t.getCause()) {
            if (type.isInstance(t)) {
                return true;
            }
        }
        return false;
    }
}
