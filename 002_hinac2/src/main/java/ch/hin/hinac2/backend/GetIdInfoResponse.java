/*
 * Immutable holder of an identity's HIN ID and e-mail address; only the e-mail has a getter, while
 * toString prints both values.
 */
package ch.hin.hinac2.backend;

public class GetIdInfoResponse {

    private final String hinId;
    private final String emailAddress;

    public GetIdInfoResponse(String hinId, String emailAddress) {
        this.hinId = hinId;
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    public String toString() {
        return "GetIdInfoResponse{hinId='" + hinId + "', emailAddress='" + emailAddress + "'}";
    }
}
