/*
 * Immutable holder of the certificate text that a credential registration yields; its getter
 * returns that text unchanged.
 */
package ch.hin.hinac2.backend;

public class RegisterCredentialsResponse {

    private final String proxyCertificate;

    public RegisterCredentialsResponse(String proxyCertificate) {
        this.proxyCertificate = proxyCertificate;
    }

    /**
     * @return the issued client certificate, PEM encoded
     */
    public String getProxyCertificate() {
        return proxyCertificate;
    }
}
