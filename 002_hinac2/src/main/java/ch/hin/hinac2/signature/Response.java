package ch.hin.hinac2.signature;

/**
 * The client's answer to a login challenge.
 */
public class Response {

    private final String uid;
    private final String sessionId;
    /**
     * In seconds; CRAMAuthenticationTask fills it from the server's clock rather than the local
     * one.
     */
    private final long serverTimestamp;

    public Response(String uid, String sessionId, long serverTimestamp) {
        this.uid = uid;
        this.sessionId = sessionId;
        this.serverTimestamp = serverTimestamp;
    }

    public String getUid() {
        return uid;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * @return the server time in seconds
     */
    public long getServerTimestamp() {
        return serverTimestamp;
    }
}
