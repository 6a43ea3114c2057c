/*
 * Provides the build version in full form, as a display form without the build suffix, and inside
 * a User-Agent string.
 */
package ch.hin.hinac2;

import ch.hin.hinac2.utils.OSHelper;

public class Version {

   private static final String VERSION = "3.5.1-11989";

   public static String getVersion() {
      return VERSION;
   }

   public static String getDisplayVersion() {
      // The text before the first hyphen is kept, so "3.5.1-11989" displays as "3.5.1".
      int index = VERSION.indexOf("-");
      if (index == -1) {
         return VERSION;
      }
      return VERSION.substring(0, index);
   }

   public static String getUserAgent() {
      StringBuilder sb = new StringBuilder();
      sb.append("AC2/");
      sb.append(VERSION);
      sb.append(" (");
      // Any platform that is not a Mac is reported as Windows.
      sb.append(OSHelper.isMac() ? "macOS" : "Windows");
      sb.append(" ");
      sb.append(System.getProperty("os.version"));
      sb.append("; ");
      sb.append(OSHelper.is64Bit() ? "x64" : "x86");
      sb.append(")");
      return sb.toString();
   }

}
