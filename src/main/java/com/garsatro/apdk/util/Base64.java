/*
 * Encodes bytes as standard padded Base64 in one pass, turning each group of three input bytes
 * into four output characters.
 */
package com.garsatro.apdk.util;

/**
 * Base64 encoding (standard alphabet, padded, no line breaks).
 */
public class Base64 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encodeBytes(byte[] source) {
        if (source == null) {
            throw new NullPointerException("Cannot serialize a null array.");
        }
        // Each started group of three bytes yields four characters, so 2 bytes need ((2+2)/3)*4 =
        // 4 characters.
        StringBuilder out = new StringBuilder(((source.length + 2) / 3) * 4);
        for (int i = 0; i < source.length; i += 3) {
            int b0 = source[i] & 0xff;
            int b1 = (i + 1 < source.length) ? source[i + 1] & 0xff : 0;
            int b2 = (i + 2 < source.length) ? source[i + 2] & 0xff : 0;
            out.append(ALPHABET[b0 >> 2]);
            out.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
            // Missing bytes are read as zero and their characters become '='; the two bytes of
            // "Ma" (0x4D, 0x61) encode as "TWE=".
            out.append(i + 1 < source.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
            out.append(i + 2 < source.length ? ALPHABET[b2 & 0x3f] : '=');
        }
        return out.toString();
    }
}
