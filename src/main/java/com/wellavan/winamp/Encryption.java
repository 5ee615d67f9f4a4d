/*
 * Encodes strings by XOR-ing each char with the key repeated cyclically and wrapping the result in
 * Base64. decrypt undoes encrypt with the same key, because XOR with the same char is its own
 * inverse.
 */
package com.wellavan.winamp;

import android.util.Base64;

import javax.annotation.Nonnull;

final class Encryption {

    @Nonnull
    static String decrypt(@Nonnull String token, @Nonnull String key) {
        return xor(new String(Base64.decode(token, Base64.DEFAULT)), key);
    }

    @Nonnull
    static String encrypt(@Nonnull String token, @Nonnull String key) {
        return new String(Base64.encode(xor(token, key).getBytes(), Base64.DEFAULT));
    }

    @Nonnull
    private static String xor(@Nonnull String a, @Nonnull String b) {
        final char[] a_chars = a.toCharArray();
        final int a_length = a_chars.length;
        final char[] b_chars = b.toCharArray();
        final int b_length = b_chars.length;
        final char[] xor = new char[a_length];
        for (int i = 0; i < a_length; i++) {
            // The key index wraps: a 5-char input with a 2-char key uses key chars 0,1,0,1,0. An
            // empty key with non-empty input makes the modulo throw ArithmeticException.
            xor[i] = (char) (a_chars[i] ^ b_chars[i % b_length]);
        }
        return new String(xor);
    }
}
