/*
 * Produces random 12-character tokens from Latin letters of both cases and digits, drawing each
 * character independently from one shared SecureRandom.
 */
package com.dradara.codegen;

import java.security.SecureRandom;

public final class TokenGenerator {
    private TokenGenerator() {}
    public static final int LENGTH = 12;
    private static final char[] ALPHABET =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();
    public static String generate() {
        char[] out = new char[LENGTH];
        int n = ALPHABET.length;
        for (int i = 0; i < LENGTH; i++) out[i] = ALPHABET[RANDOM.nextInt(n)];
        return new String(out);
    }
}
