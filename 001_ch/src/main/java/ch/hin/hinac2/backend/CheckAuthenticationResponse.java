package ch.hin.hinac2.backend;

/**
 * JSON response for Check Authentication Service
 */
public class CheckAuthenticationResponse {
    /**
     * Fields stay mutable with setters so the JSON mapper can fill them after construction.
     */
    private String emailAddress;
    /**
     * Null until set, as nothing here assigns a default.
     */
    private String hinId;

    /**
     * {@linkplain #emailAddress}
     * @return {@linkplain #emailAddress}
     */
    public String getEmailAddress() {
        return emailAddress;
    }

    /**
     * {@linkplain #emailAddress}
     * @param emailAddress {@linkplain #emailAddress}
     */
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * {@linkplain #hinId}
     * @return {@linkplain #hinId}
     */
    public String getHinId() {
        return hinId;
    }

    /**
     * {@linkplain #hinId}
     * @param hinId {@linkplain #hinId}
     */
    public void setHinId(String hinId) {
        this.hinId = hinId;
    }
}
