/*
 * Supplies wall-clock milliseconds since the Unix epoch from System.currentTimeMillis.
 */
package ch.hin.hinac2.utils;

public final class SystemTimeSource implements LocalTimeSource {

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }
}
