package ch.hin.hinac2.utils;

import java.util.Set;

/**
 * Holds shared defaults and limits; the class cannot be instantiated.
 */
public class Constants {
  private Constants() {
  }

  public static final String DEFAULT_KEYSTORE_ALIAS = "default";
  /**
   * The local proxy listens on four consecutive ports, one per protocol, from 5017 to 5020.
   */
  public static final int DEFAULT_PROXY_CLIENTAPI_PORT = 5017;
  public static final int DEFAULT_PROXY_SMTP_PORT = 5018;
  public static final int DEFAULT_PROXY_POP3_PORT = 5019;
  public static final int DEFAULT_PROXY_IMAP_PORT = 5020;

  /**
   * Default time after which a session is invalidated due to inactivity.
   */
  public static final int DEFAULT_SESSION_TIMEOUT = 7_200_000; // 2h in milliseconds

  /**
   * Minimum time after which a session is invalidated due to inactivity.
   */
  public static final int DEFAULT_SESSION_TIMEOUT_MIN = 900_000; // 15 minutes in milliseconds

  /**
   * Maximum time after which a session is invalidated due to inactivity.
   */
  public static final int DEFAULT_SESSION_TIMEOUT_MAX = 43_200_000; // 12 hours in milliseconds

  /**
   * Default interval in days after which credentials should be automatically renewed.
   */
  public static final int CREDENTIAL_RENEWAL_INTERVAL_DAYS = 30;

  /**
   * Maximum number of milliseconds for the credential renewal interval.
   */
  public static final long CREDENTIAL_RENEWAL_INTERVAL_MAX_MS = 30L * 24 * 60 * 60 * 1000; // 30 days

  /**
   * Minimum number of milliseconds for the credential renewal interval.
   */
  public static final long CREDENTIAL_RENEWAL_INTERVAL_MIN_MS = 5L * 60 * 1000; // 5 minutes

  /**
   * 90 days in milliseconds: 90 * 86,400,000 = 7,776,000,000, which is why the long literal is
   * needed.
   */
  public static final long PRIVILEGED_EXECUTION_PROMPT_INTERVAL_MS = 90L * 24 * 60 * 60 * 1000;

  /**
   * Epoch milliseconds; the trailing comment gives the instant in a +01:00 offset, so in UTC it is
   * one hour earlier.
   */
  public static final long HIN_CLIENT_INTRODUCTION_DATE_MS = 1577833200000L; // 2020-01-01T00:00:00.000 +01:00
  /**
   * One year in milliseconds.
   */
  public static final long ONE_YEAR_MS = 365L * 24 * 60 * 60 * 1000;

  /**
   * 3 years in milliseconds.
   */
  public static final long PASSWORD_EXPIRATION_INTERVAL_MS = 3 * 365L * 24 * 60 * 60 * 1000;

  /**
   * Kept as a long so it compares directly with long counters.
   */
  public static final long MAX_PASSWORD_CHANGE_POSTPONEMENTS = 5L;

  /**
   * 15 minutes in milliseconds, which is 900,000.
   */
  public static final long CRAM_IDLE_TIMEOUT_MS = 15L * 60 * 1000;

  public static final int CRED_MAPPER_LOGOUT_TRIES = 3;

  /**
   * 300,000 ms is 5 minutes.
   */
  public static final long STATUS_CHECK_LOCK_INTERVAL_MS = 300_000;
  public static final String CERTIFICATE_ISSUER_CN_PREFIX_PREPROD_VALUE = "QuoVadis No Reliance";
  public static final int RSA_KEY_LENGTH = 2048;
  public static final String EDDSA_CURVE_NAME = "Ed25519";
  public static final String CONFIG_FILENAME = "client.config";
  public static final String LOG_APPENDER_FILENAME = "client.log";
  public static final String USER_DESKTOP_DIRECTORY_NAME = "Desktop";
  public static final String LANG_DE = "de";
  public static final String LANG_FR = "fr";
  public static final String LANG_IT = "it";
  /**
   * Immutable set; I18NUtil falls back to German for any code not matched, so German is the
   * default.
   */
  public static final Set<String> SUPPORTED_LANGS = Set.of(LANG_DE, LANG_FR, LANG_IT);
  public static final String STYLES_RESOURCE = "/styles.css";
}
