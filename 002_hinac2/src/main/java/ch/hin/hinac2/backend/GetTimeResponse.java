/*
 * Immutable holder of a server timestamp, counted in seconds rather than milliseconds.
 */
package ch.hin.hinac2.backend;

public class GetTimeResponse {

    private final long timestampSeconds;

    public GetTimeResponse(long timestampSeconds) {
        this.timestampSeconds = timestampSeconds;
    }

    public long getTimestampSeconds() {
        return timestampSeconds;
    }
}
