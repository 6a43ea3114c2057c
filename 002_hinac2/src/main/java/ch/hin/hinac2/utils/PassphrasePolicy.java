package ch.hin.hinac2.utils;

public class PassphrasePolicy {

    /**
     * Only ASCII and Unicode checks by Character are applied. Special characters are neither
     * required nor rejected. Example: "Abcdefghi1" (10 chars) passes.
     */
    public static boolean satisfiesPolicy (String passphrase) {
        if (passphrase == null) {
            throw new IllegalArgumentException("Passphrase must be non-null");
        }

        // Must be at least 10 characters long
        if (passphrase.length() < 10) {
            return false;
        }

        // Must contain at least one upper case character
        if (passphrase.chars()
                .filter(Character::isUpperCase)
                .findAny()
                .isEmpty()) {
            return false;
        }

        // Must contain at least one lower case character
        if (passphrase.chars()
                .filter(Character::isLowerCase)
                .findAny()
                .isEmpty()) {
            return false;
        }

        // Must contain at least one digit
        if (passphrase.chars()
                .filter(Character::isDigit)
                .findAny()
                .isEmpty()) {
            return false;
        }

        return true;
    }

}
