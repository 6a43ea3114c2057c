package ch.hin.hinac2.utils;

/**
 * Test hook: changing the passphrase to this value makes it expire soon, so that the forced
 * passphrase change can be tried.
 */
public class Magic {

    public static final String MAGIC_PASSWORD_WITH_SHORT_EXPIRATION = "Expire-Soon-Passphrase-2024";

    /**
     * 5 * 60 * 1000 ms is five minutes.
     */
    public static final long MAGIC_PASSWORD_SHORT_EXPIRATION_INTERVAL_MS = 5 * 60 * 1000L;

    private Magic() {
    }
}
