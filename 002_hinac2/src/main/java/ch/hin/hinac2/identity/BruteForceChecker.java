package ch.hin.hinac2.identity;

import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.utils.LocalTimeSource;
import ch.hin.hinac2.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for brute force authentication attempts.
 */
public class BruteForceChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(BruteForceChecker.class);

    // maximum number of authentication tries within interval before locking identity
    private static final int MAX_TRIES = 10;

    // time interval in ms in which at most MAX_TRIES tries are allowed before locking identity
    private static final long INTERVAL = 5 * 60 * 1000L;

    // time interval in ms for which identity remains locked
    private static final long LOCK_INTERVAL = 10 * 60 * 1000L;

    private final RuntimeProperties runtimeProperties;
    private final LocalTimeSource localTimeSource;

    /**
     * Left holds the times in ms of recorded tries. Right holds the lock end in ms, or null when
     * unlocked. Every change is written back to the runtime properties.
     */
    private Pair<List<Long>, Long> state;

    public BruteForceChecker(
            RuntimeProperties runtimeProperties, LocalTimeSource localTimeSource) {
        this.runtimeProperties = runtimeProperties;
        this.localTimeSource = localTimeSource;
        this.state = runtimeProperties.getBruteForceCheckerState();
    }

    /**
     * Increments the brute force check counter.
     */
    public synchronized void increment() {
        try {
            // A try during an active lock is not recorded, so it cannot push the lock end further
            // out. An expired lock is cleared here first, which starts a fresh list.
            checkLocked();
        } catch (LockedException e) {
            LOGGER.info("Not incrementing brute force check counter (already locked)");
            return;
        }
        long now = localTimeSource.getTime();
        state.getLeft().add(now);
        // Example: when the tenth try falls within five minutes of the first, the lock lasts until
        // now + 600,000 ms.
        if (checkNowLocked(now)) {
            LOGGER.info("Maximum number of tries in interval exceeded, now locked");
            state = new Pair<>(state.getLeft(), now + LOCK_INTERVAL);
        }
        runtimeProperties.setBruteForceCheckerState(state);
    }

    private boolean checkNowLocked(long now) {
        int count = 0;
        for (Long ts : state.getLeft()) {
            // The comparison is strict, so a try exactly INTERVAL old no longer counts. Old
            // entries stay in the list until reset or until a lock expires.
            if (ts > now - INTERVAL) {
                count++;
            }
        }
        return count >= MAX_TRIES;
    }

    public synchronized void reset() {
        state = new Pair<>(new ArrayList<>(), null);
        runtimeProperties.setBruteForceCheckerState(state);
    }

    /**
     * Checks if the identity is locked. If the lock interval has expired, the lock state is reset.
     *
     * @throws LockedException if the identity is still locked
     */
    public void checkLocked() throws LockedException {
        Long lockedUntil = state.getRight();
        if (lockedUntil == null) {
            return;
        }
        long now = localTimeSource.getTime();
        // The lock ends at d itself, inclusively.
        if (lockedUntil <= now) {
            LOGGER.info("Lock interval expired, clearing lock");
            state = new Pair<>(new ArrayList<>(), null);
            runtimeProperties.setBruteForceCheckerState(state);
        } else {
            LOGGER.info("Brute force lock is active until {}", lockedUntil);
            throw new LockedException();
        }
    }

    public static class LockedException extends Exception {
        public LockedException() {
            super("Locked after too many tries");
        }
    }
}
