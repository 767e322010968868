/*
 * Generates random secrets made only of ASCII letters and digits, for example to put in a query
 * string without escaping.
 */
package com.cloudbees.opscenter.plugins.notification.endpoint.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public final class HmacUtils {

    /**
     * There are 62 symbols, and each position is an independent uniform pick, so a 32-character
     * secret has 62^32 possible values, about 2^190.
     */
    private static final char[] SECRET_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private HmacUtils() {
    }

    /**
     * A fresh random secret of the given number of letters and digits, from a strong secure random
     * source.
     */
    public static String generateSecret(int length) throws NoSuchAlgorithmException {
        // A new strong instance is taken on each call. It throws NoSuchAlgorithmException when the
        // platform configures no strong algorithm, and on some platforms it can block while
        // waiting for entropy.
        SecureRandom random = SecureRandom.getInstanceStrong();
        // A length of 0 gives an empty string, and a negative length throws
        // NegativeArraySizeException here.
        StringBuilder secret = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            secret.append(SECRET_CHARACTERS[random.nextInt(SECRET_CHARACTERS.length)]);
        }
        return secret.toString();
    }
}
