package ch.hin.hinac2.controller;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Counts failed attempts within a sliding time window and locks for a short duration on the first
 * lock and a long one after that.
 */
public class LockState
{
	private static final Logger LOGGER = LoggerFactory.getLogger(LockState.class);

	public enum Lock
	{
		NONE,
		SHORT,
		LONG
	}

	private List<Long> failedAttempts;
	private Long lockedUntil;
	private int numberOfLocks;
	private int maxAttempts;
	private long period;
	private long durationShort;
	private long durationLong;

	public LockState(int maxAttempts, long period, long durationShort, long durationLong)
	{
		this.maxAttempts = maxAttempts;
		this.period = period;
		this.durationShort = durationShort;
		this.durationLong = durationLong;

		this.failedAttempts = new LinkedList<>();
		this.numberOfLocks = 0;
	}

	/**
	 * Add the given timestamp as a failed attempt.<br>
	 * If the amount of failed attempts is greater or equals the maximum amount,
	 * lock the dialog for the configured period of time.<br>
	 * If it is the first time it is locked, lock for short period of time, otherwise long.
	 * @param now The timestamp (in milliseconds).
	 */
	public void addFailedAttempt(long now)
	{
		// Attempts made while locked are ignored and not counted.
		if (getLocked(now) != Lock.NONE)
		{
			return;
		}

		failedAttempts.add(now);

		// Keeps only attempts within period of now. With period 60000 and now 100000, anything
		// before 40000 is dropped.
		failedAttempts.removeIf(value -> value < now - period);

		if (failedAttempts.size() >= maxAttempts)
		{
			// A null lockedUntil means no lock has happened yet; any later lock uses the long
			// duration.
			if (lockedUntil == null)
			{
				LOGGER.warn("Locking dialog for " + durationShort + "ms due to repeated failed passphrase attempts");
				lockedUntil = now + durationShort;
			}
			else
			{
				LOGGER.warn("Locking dialog for " + durationLong + "ms due to repeated failed passphrase attempts");
				lockedUntil = now + durationLong;
			}
			this.numberOfLocks++;
		}
	}

	/**
	 * Get the locked state at the given point in time.
	 * @param now The timestamp (in milliseconds).
	 * @return The locked state.
	 */
	public Lock getLocked(long now)
	{
		if (lockedUntil == null)
		{
			return Lock.NONE;
		}
		else if (lockedUntil > now)
		{
			// Reports SHORT for the first lock and LONG once more than one lock has happened.
			if (numberOfLocks <= 1)
			{
				return Lock.SHORT;
			}
			return Lock.LONG;
		}
		return Lock.NONE;
	}
}
