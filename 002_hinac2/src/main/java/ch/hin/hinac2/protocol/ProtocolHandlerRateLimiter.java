package ch.hin.hinac2.protocol;

import ch.hin.hinac2.system.RuntimeProperties;
import ch.hin.hinac2.utils.LocalTimeSource;
import ch.hin.hinac2.utils.Pair;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A rate limiter for protocol handler invocations which persists its state to the runtime properties.
 *
 * The limit is defined as no-more-than {@code MAX_TRIES} in any period of length {@code INTERVAL}.
 * If this limit is exceeded, the rate limiter transitions to a locked state which raises
 * {@code LockedException} exceptions until {@code LOCK_INTERVAL} has elapsed. The locked state and its
 * expiry time are persisted to the runtime properties, so invocations are locked out even if HINac
 * is restarted.
 */
public class ProtocolHandlerRateLimiter {

    private final static Logger LOGGER = LoggerFactory.getLogger(ProtocolHandlerRateLimiter.class);

    private final RuntimeProperties runtimeProperties;
    private final LocalTimeSource localTimeSource;

    private final static int MAX_TRIES = 20;
    private final static long INTERVAL = 60 * 1000;  // within 60s
    private final static long LOCK_INTERVAL = 300 * 1000;  // lock for 5m after exceeding

    // (timestamps of invocations, optional lock expiry time)
    private Pair<List<Long>, Long> state;

    public ProtocolHandlerRateLimiter(RuntimeProperties runtimeProperties, LocalTimeSource localTimeSource) {
        this.runtimeProperties = runtimeProperties;
        this.localTimeSource = localTimeSource;
        this.state = runtimeProperties.getProtocolHandlerRateLimiterState();
    }

    /**
     * Checks the lock before recording the call, so while locked no timestamps are added. Every
     * accepted call is persisted immediately.
     */
    public synchronized void increment() throws LockedException {
        checkLocked();

        final long now = localTimeSource.getTime();
        // The timestamp list only grows until a lock expires or reset() is called; old entries are
        // counted out but never removed.
        state.getLeft().add(now);
        if (checkNowLocked(now)) {
            LOGGER.warn("Maximum number of protocol handler invocations in interval exceeded, now locked");
            // The lock ends 5 minutes after the call that tripped it, e.g. now=1000000 gives an
            // expiry of 1300000.
            state = new Pair<>(state.getLeft(), now + LOCK_INTERVAL);
        }
        runtimeProperties.setProtocolHandlerRateLimiterState(state);
    }

    /**
     * With MAX_TRIES 20 and INTERVAL 60s, the 20th call within the last 60 seconds, counting the
     * current one, triggers the lock. That call itself still goes through.
     */
    private boolean checkNowLocked(long now) {
        int numsInInterval = 0;
        for (final Long timestamp : state.getLeft()) {
            if (timestamp > now - INTERVAL) {
                numsInInterval++;
            }
        }
        return numsInInterval >= MAX_TRIES;
    }

    public synchronized void reset() {
        this.state = new Pair<>(new ArrayList<>(), null);
        runtimeProperties.setProtocolHandlerRateLimiterState(this.state);
    }

    private void checkLocked() throws LockedException {
        final Long lockExpiryTime = this.state.getRight();
        if (lockExpiryTime == null) {
            // not locked
            return;
        }

        long now = localTimeSource.getTime();
        // An expired lock also clears the history, so counting starts fresh after the lockout.
        if (lockExpiryTime <= now) {
            LOGGER.info("Protocol handler lock interval expired, clearing lock");
            // lock interval has expired, clear lock
            this.state = new Pair<>(new ArrayList<>(), null);
            runtimeProperties.setProtocolHandlerRateLimiterState(this.state);
        } else {
            throw new LockedException();
        }
    }

    public static class LockedException extends Exception {
        public LockedException() {
            super("Locked after too many protocol handler invocations");
        }
    }
}
