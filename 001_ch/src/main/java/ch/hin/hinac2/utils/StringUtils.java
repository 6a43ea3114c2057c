/*
 * Null-tolerant equality and emptiness checks, plus masking that keeps a few characters visible at
 * both ends.
 */
package ch.hin.hinac2.utils;

import java.util.Objects;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String string1, String string2) {
        return Objects.equals(string1, string2);
    }

    public static boolean isNullOrEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * The extra exposed character goes to the end: mask("1234567890", 3, "*") gives start 1, end
     * 2, 7 hidden, producing "1*******90". From half the length (integer division) everything is
     * masked, so "abcd" with 2 gives "****". Each hidden character gets a full maskString copy.
     */
    public static String mask(String str, int exposedCharacterCount, String maskString) {
        if (exposedCharacterCount >= str.length() / 2) {
            return maskString.repeat(str.length());
        }

        int exposedCharacterCountAtStart = exposedCharacterCount / 2;
        int exposedCharacterCountAtEnd = exposedCharacterCount - exposedCharacterCountAtStart;

        int hiddenCharacterCount = str.length() - (exposedCharacterCountAtStart + exposedCharacterCountAtEnd);

        return str.substring(0, exposedCharacterCountAtStart)
            + maskString.repeat(hiddenCharacterCount)
            + str.substring(str.length() - exposedCharacterCountAtEnd);
    }
}
