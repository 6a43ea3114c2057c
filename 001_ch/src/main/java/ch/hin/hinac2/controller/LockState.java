package ch.hin.hinac2.controller;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks failed passphrase attempts and derives a time-based lock; all times are in ms and passed
 * in by the caller.
 */
public class LockState {

    private static final Logger LOGGER = LoggerFactory.getLogger(LockState.class);

    private List<Long> failedAttempts;

    private Long lockedUntil;

    private int numberOfLocks;

    private int maxAttempts;
    private long period;
    private long durationShort;
    private long durationLong;

    public LockState(int maxAttempts, long period, long durationShort, long durationLong) {
        this.maxAttempts = maxAttempts;
        this.period = period;
        this.durationShort = durationShort;
        this.durationLong = durationLong;
        this.failedAttempts = new LinkedList<>();
        this.numberOfLocks = 0;
    }

    /**
     * Add a failed attempt to the LockState. Triggers a lock if the failed attempts exceed the max allowed
     * attempts per period.
     *
     * @param now Current time in ms
     */
    public void addFailedAttempt(long now) {
        // Attempts made while locked are neither recorded nor extend the lock.
        if (getLocked(now) != Lock.NONE) {
            // Don't lock again if still locked.
            return;
        }

        // count number of failed attempts inside the relevant period
        failedAttempts.add(now);
        // Only attempts within the last period count; with a period of 60000 and now = 100000,
        // attempts before 40000 are dropped. The list therefore never grows beyond the attempts of
        // one period.
        failedAttempts.removeIf(a -> a < now - period);

        if (failedAttempts.size() >= maxAttempts) {
            if (lockedUntil == null) {
                // Common case: We just hit the max number of attempts for the first time.
                LOGGER.warn("Locking dialog for {} ms due to repeated failed passphrase attempts", durationShort);
                lockedUntil = now + durationShort;
            } else {
                // Rare case: Locked before. Now locked more than once, even though it was not seen by the user
                LOGGER.warn("Locking dialog for {} ms due to repeated failed passphrase attempts", durationLong);
                // Any lock after the first uses the long duration, even if the earlier lock
                // expired unseen.
                lockedUntil = now + durationLong;
            }

            numberOfLocks++;
        }
    }

    public Lock getLocked(long now) {
        if (lockedUntil == null) {
            return Lock.NONE;
        }
        if (lockedUntil > now) {
            // One lock so far means the short duration applies; numberOfLocks is never reset, so
            // every later lock reports LONG.
            if (numberOfLocks <= 1) {
                return Lock.SHORT;
            } else {
                return Lock.LONG;
            }
        }
        return Lock.NONE;
    }
    public enum Lock { NONE, SHORT, LONG };

}
