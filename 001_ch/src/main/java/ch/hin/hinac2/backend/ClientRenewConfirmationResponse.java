package ch.hin.hinac2.backend;

import java.net.HttpURLConnection;

/**
 * JSON response for Client Renew Confirmation Service
 */
public class ClientRenewConfirmationResponse {
    private final int statusCode;

    /**
     * Constructor
     *
     * @param statusCode HTTP status code received from the server
     */
    public ClientRenewConfirmationResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Determines if the server confirmed the renew request previously.
     *
     * @return true or false
     */
    public boolean isAlreadyConfirmed() {
        // Only exactly 200 counts as confirmed; any other code, including other 2xx codes, means
        // not confirmed.
        return statusCode == HttpURLConnection.HTTP_OK;
    }
}
