/*
 * Returns a 22-character URL-safe nonce made from 16 random bytes; every instance shares one
 * SecureRandom.
 */
package ch.hin.hinac2.signature;

import java.security.SecureRandom;
import java.util.Base64;

public class NonceGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();

    public String makeRandomNonce() {
        byte[] nonce = new byte[16];
        RANDOM.nextBytes(nonce);
        // 16 bytes are 128 bits, and Base64 without padding turns them into ceil(128 / 6) = 22
        // characters drawn only from letters, digits, '-' and '_'.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
    }
}
