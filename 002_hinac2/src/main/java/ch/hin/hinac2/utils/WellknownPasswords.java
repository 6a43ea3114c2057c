package ch.hin.hinac2.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazy, unsynchronized cache of a gzipped list; concurrent first calls may load it more than once,
 * and each sees only a complete set.
 */
public class WellknownPasswords {
  private static final Logger LOGGER = LoggerFactory.getLogger(WellknownPasswords.class);

  private static volatile Set<String> _database = null;

  public static int getNumberOfEntries() {
    if (_database == null)
      loadPasswordDictionary();
    return _database.size();
  }

  public static boolean isWellknownPassword(String password) {
    if (password == null || password.isEmpty())
      return false;

    if (_database == null)
      loadPasswordDictionary();
    // Lookup lower-cases with German rules, so the list entries must already be lower-case to
    // match.
    return _database.contains(password.toLowerCase(Locale.GERMAN));
  }

  private static void loadPasswordDictionary() {
    // A missing resource gives a null stream; that, or any read error, ends in
    // IllegalStateException.
    try (InputStream is = WellknownPasswords.class.getResourceAsStream("/wellknown_passwords.txt.gz")) {
      try (GZIPInputStream zis = new GZIPInputStream(is)) {
        // Uses the platform default charset, so non-ASCII entries depend on the system.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(zis))) {
          // Assigned only once complete, so after a read failure the field stays null and the load
          // is retried.
          Set<String> database = new HashSet<>();

          String line;
          while ((line = reader.readLine()) != null) {
            database.add(line);
          }

          _database = database;
          LOGGER.info("Loaded well-known password database ({} entries)", _database.size());
        }
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
