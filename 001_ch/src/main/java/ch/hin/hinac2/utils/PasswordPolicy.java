/*
 * Rates a password by an estimated brute-force entropy. getEntropyBits sizes a character pool from
 * the classes present, and getPasswordStrength maps the bits to a level carrying a hex color and a
 * fraction; isPasswordStrong accepts STRONG and VERY_STRONG.
 */
package ch.hin.hinac2.utils;

public class PasswordPolicy {

    public enum PasswordStrength {
        VERY_WEAK(35, "#FF0000", 0.2),
        WEAK(59, "#897600", 0.4),
        STRONG(119, "#52AD00", 0.7),
        VERY_STRONG(120, "#00FF00", 1.0);

        public final int minEntropyBits;
        public final String colorHex;
        public final double progressBarValue;

        PasswordStrength(int minEntropyBits, String colorHex, double progressBarValue) {
            this.minEntropyBits = minEntropyBits;
            this.colorHex = colorHex;
            this.progressBarValue = progressBarValue;
        }
    }

    /**
     * Pool: lowercase 26, uppercase 26, digits 10, the 33 ASCII symbols, 95 at most; bits =
     * ceil(length × log2(pool)). Example: "Abcdefgh12" has a pool of 62, and 10 × 5.954 = 59.54
     * rounds up to 60, giving STRONG.
     */
    static int getEntropyBits(String password) {
        int charsetSize = 0;
        if (password.chars().filter(Character::isLowerCase).findAny().isPresent()) {
            charsetSize += 26;
        }
        if (password.chars().filter(Character::isUpperCase).findAny().isPresent()) {
            charsetSize += 26;
        }
        if (password.chars().filter(Character::isDigit).findAny().isPresent()) {
            charsetSize += 10;
        }
        String symbols = " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
        if (password.chars().filter(c -> symbols.indexOf(c) != -1).findAny().isPresent()) {
            charsetSize += symbols.length();
        }
        // An empty string gives pow(0,0) = 1 and 0 bits. Characters outside every class give
        // log(0), and the cast yields Integer.MIN_VALUE. Beyond about 156 characters of a full
        // pool, pow reaches infinity and the cast yields Integer.MAX_VALUE.
        return (int) Math.ceil(
            Math.log(Math.pow(charsetSize, password.length())) / Math.log(2)
        );
    }

    /**
     * Each minEntropyBits acts as an inclusive upper bound: ≤35 VERY_WEAK, 36–59 WEAK, 60–119
     * STRONG, 120 and above VERY_STRONG. A null password throws NullPointerException in
     * getEntropyBits.
     */
    public static PasswordStrength getPasswordStrength(String password) {
        int entropyBits = getEntropyBits(password);
        if (entropyBits <= PasswordStrength.VERY_WEAK.minEntropyBits) {
            return PasswordStrength.VERY_WEAK;
        }
        if (entropyBits <= PasswordStrength.WEAK.minEntropyBits) {
            return PasswordStrength.WEAK;
        }
        if (entropyBits <= PasswordStrength.STRONG.minEntropyBits) {
            return PasswordStrength.STRONG;
        }
        return PasswordStrength.VERY_STRONG;
    }

    public static boolean isPasswordStrong(String password) {
        PasswordStrength strength = getPasswordStrength(password);
        return strength == PasswordStrength.STRONG || strength == PasswordStrength.VERY_STRONG;
    }
}
