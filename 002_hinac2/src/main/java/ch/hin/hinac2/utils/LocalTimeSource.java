package ch.hin.hinac2.utils;

/**
 * Source of the current time in milliseconds since the epoch.
 */
public interface LocalTimeSource {

    /**
     * Milliseconds, unlike the server timestamps, which are in seconds.
     */
    long getTime();
}
