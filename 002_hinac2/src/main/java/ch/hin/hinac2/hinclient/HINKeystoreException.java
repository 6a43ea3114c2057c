/*
 * Keystore failure whose flag, false unless set, lets callers tell a wrong passphrase apart from
 * other load failures.
 */
package ch.hin.hinac2.hinclient;

import ch.hin.hinac2.AccessClientException;

public class HINKeystoreException extends AccessClientException {
	private boolean isPassphraseError;

	public HINKeystoreException(String message) {
		super(message);
	}

	public HINKeystoreException(String message, Throwable cause) {
		super(message, cause);
	}

	public void setPassphraseError(boolean passphraseError) {
		isPassphraseError = passphraseError;
	}

	public boolean isPassphraseError() {
		return isPassphraseError;
	}
}
