package ch.hin.hinac2.utils;

public class PassphrasePolicy {

    /**
     * Checks if the given passphrase satisfies the required passphrase policy.
     *
     * @param passphrase the passphrase that should be verified.
     * @return {@code true} if the passphrase satisfies the policy, {@code false} if not.
     * @throws IllegalArgumentException if the 'passphrase' parameter is {@code null}.
     */
    public static boolean satisfiesPolicy(String passphrase) {
        if (passphrase == null) {
            throw new IllegalArgumentException("Passphrase must be non-null");
        }
        if (passphrase.length() < 10) {
            return false;
        }
        if (passphrase.chars() // rule: >=1 uppercase letter
                .filter(c -> Character.isUpperCase(c))
                .findAny()
                .isEmpty()) {
            return false;
        }
        if (passphrase.chars() // rule: >=1 lowercase letter
                .filter(c -> Character.isLowerCase(c))
                .findAny()
                .isEmpty()) {
            return false;
        }
        if (passphrase.chars() // rule: >=1 number
                .filter(c -> Character.isDigit(c))
                .findAny()
                .isEmpty()) {
            return false;
        }
        return true;
    }

    private PassphrasePolicy() { }
}
