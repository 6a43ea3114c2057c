package ch.hin.hinac2.legacy.proxy.web;

/**
 * Authentication provider which returns whether the server should request a client certificate or not
 */
interface ClientCertificateAuthenticationProvider {

    /**
     * @return true, if server should request client certificate, false otherwise
     */
    boolean requestClientCertificate();
}
