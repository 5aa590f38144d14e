/*
 * Generates random identifiers from one shared SecureRandom, choosing each of the twelve
 * characters uniformly from the thirty-six lower case letters and digits.
 */
package io.moderne.cli;

import java.security.SecureRandom;

public final class IdGenerator {
    private static final char[] ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    private static final SecureRandom random = new SecureRandom();

    private IdGenerator() {
    }

    /**
     * A random 12 character identifier of lower case letters and digits.
     */
    public static String randomId() {
        char[] id = new char[12];
        for (int i = 0; i < id.length; i++) {
            // nextInt(36) returns 0 to 35, so every draw is a valid index into ALPHABET.
            id[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }
        return new String(id);
    }
}
