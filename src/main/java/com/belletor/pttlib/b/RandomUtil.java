/*
 * Builds random strings by drawing each character uniformly from 62 letters and digits, using one
 * shared SecureRandom.
 */
package com.belletor.pttlib.b;

import java.security.SecureRandom;

/**
 * Random keys for the hand-mic authentication.
 */
public class RandomUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * A string of the given length made of ASCII letters and digits.
     */
    public static String randomString(int length) {
        // Length 0 gives an empty string; a negative length makes the StringBuilder constructor
        // throw.
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
