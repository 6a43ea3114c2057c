/*
 * Null-tolerant string checks: two nulls compare equal, exactly one null compares unequal,
 * otherwise String.equals or equalsIgnoreCase decides; isNullOrEmpty treats null like "".
 */
package ch.hin.hinac2.utils;

public class StringUtils {

    public static boolean equals (String s1, String s2) {
        if(s1 == s2) {
            return true;
        }
        if(s1 == null || s2 == null) {
            return false;
        }
        return s1.equals(s2);
    }

    public static boolean equalsIgnoreCase (String s1, String s2) {
        if(s1 == s2) {
            return true;
        }
        if(s1 == null || s2 == null) {
            return false;
        }
        return s1.equalsIgnoreCase(s2);
    }

    public static boolean isNullOrEmpty (String string) {
        return (string == null) || string.isEmpty();
    }
}
