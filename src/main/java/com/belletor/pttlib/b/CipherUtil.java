/*
 * Hashes text with SHA-1 and renders the 20-byte digest as lowercase hex through a_2.
 */
package com.belletor.pttlib.b;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest of the authentication key that the hand mic has to answer with.
 */
public class CipherUtil {

    /**
     * Lowercase hex SHA-1 of the text's UTF-8 bytes, 40 characters.
     */
    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            return new String(b.a.a.a.a.a_2.a(digest));
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required algorithm on every Java platform, so this is not expected;
            // wrapping it spares callers the checked exception.
            throw new IllegalStateException(e);
        }
    }
}
