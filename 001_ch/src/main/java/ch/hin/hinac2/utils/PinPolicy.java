/*
 * Accepts a PIN by length alone and separately estimates its entropy, using the password formula
 * and thresholds; satisfiesPolicy never consults the strength.
 */
package ch.hin.hinac2.utils;

public class PinPolicy {
    public static boolean satisfiesPolicy(String pin) {
        if (pin == null) {
            throw new IllegalArgumentException("Pin must be non-null");
        }
        // Any characters count, so "aaaaaaaa" passes, while seven characters of any kind fail.
        return pin.length() >= 8;
    }

    private PinPolicy() { }

    /**
     * Example: "12345678" has a pool of 10, 8 × 3.32 = 26.6 rounds to 27 bits (VERY_WEAK).
     * "Abcd1234" has a pool of 62, 47.6 rounds to 48 bits (WEAK).
     */
    static int getEntropyBits(String pin) {
        int charsetSize = 0;
        if (pin.chars().anyMatch(Character::isLowerCase)) {
            charsetSize += 26;
        }
        if (pin.chars().anyMatch(Character::isUpperCase)) {
            charsetSize += 26;
        }
        if (pin.chars().anyMatch(Character::isDigit)) {
            charsetSize += 10;
        }
        String symbols = " !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
        if (pin.chars().anyMatch(c -> symbols.indexOf(c) != -1)) {
            charsetSize += symbols.length();
        }
        return (int) Math.ceil(
            Math.log(Math.pow(charsetSize, pin.length())) / Math.log(2)
        );
    }

    /**
     * Thresholds are inclusive upper bounds: ≤35, ≤59 and ≤119 bits, with VERY_STRONG from 120.
     */
    public static PinStrength getPinStrength(String pin) {
        int entropyBits = getEntropyBits(pin);
        if (entropyBits <= PinStrength.VERY_WEAK.minEntropyBits) {
            return PinStrength.VERY_WEAK;
        }
        if (entropyBits <= PinStrength.WEAK.minEntropyBits) {
            return PinStrength.WEAK;
        }
        if (entropyBits <= PinStrength.STRONG.minEntropyBits) {
            return PinStrength.STRONG;
        }
        return PinStrength.VERY_STRONG;
    }

    public enum PinStrength {
        VERY_WEAK(35, "#FF0000", 0.2),
        WEAK(59, "#897600", 0.4),
        STRONG(119, "#52AD00", 0.7),
        VERY_STRONG(120, "#00FF00", 1.0);

        public final int minEntropyBits;
        public final String colorHex;
        public final double progressBarValue;

        PinStrength(int minEntropyBits, String colorHex, double progressBarValue) {
            this.minEntropyBits = minEntropyBits;
            this.colorHex = colorHex;
            this.progressBarValue = progressBarValue;
        }
    }
}
