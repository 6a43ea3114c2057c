/*
 * Loads the resource bundle for the configured language, falling back to German for any code other
 * than French or Italian.
 */
package ch.hin.hinac2.utils;

import ch.hin.hinac2.config.beans.Config;

import java.util.Locale;
import java.util.ResourceBundle;

public class I18NUtil {
  private I18NUtil() {}

  public static ResourceBundle loadStrings(Config config) {
    String langCode = switch (config.getLanguage()) {
      case Constants.LANG_FR -> Locale.FRENCH.getLanguage();
      case Constants.LANG_IT -> Locale.ITALIAN.getLanguage();
      default -> Locale.GERMAN.getLanguage();
    };
    // The CH country makes lookup try a Swiss bundle before the plain language one.
    return ResourceBundle.getBundle("LangStrings", new Locale(langCode, "CH"));
  }
}
