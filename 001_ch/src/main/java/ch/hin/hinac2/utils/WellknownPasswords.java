/*
 * Reports whether a password is in a bundled gzip word list, loaded on first use into a static set
 * that serves all later lookups; getNumberOfEntries also triggers the load.
 */
package ch.hin.hinac2.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WellknownPasswords {
    private static final Logger LOGGER = LoggerFactory.getLogger(WellknownPasswords.class);

    /**
     * Null until the first load; lines are stored verbatim.
     */
    private static Set<String> _database = null;

    public static int getNumberOfEntries() {
        if (_database == null) {
            loadPasswordDictionary();
        }
        return _database.size();
    }

    public static boolean isWellknownPassword(String password) {
        if (password == null || password.isEmpty()) {
            return false;
        }

        if (_database == null) {
            loadPasswordDictionary();
        }
        // The input is lowercased with the German locale, so only lowercase list entries can ever
        // match. Null or empty input returns false without loading.
        return _database.contains(password.toLowerCase(Locale.GERMAN));
    }

    /**
     * A missing resource throws NullPointerException with the given message; read errors become
     * IllegalStateException; both reach the calling lookup.
     */
    private static void loadPasswordDictionary() {
        // The dictionary is a gzipped text resource with one password per line
        try (InputStream inputStream = Objects.requireNonNull(Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream("wellknown_passwords.txt.gz"),
                "Unable to load wellknown password");
            GZIPInputStream gis = new GZIPInputStream(inputStream);
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(gis))) {

            _database = new HashSet<>();
            String line;

            // Lines are decoded with the platform default charset. Duplicates collapse in the set,
            // so the logged count is distinct entries.
            while ((line = bufferedReader.readLine()) != null) {
                _database.add(line);
            }

            LOGGER.info("Loaded well-known password database ({} entries)", _database.size());

        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
