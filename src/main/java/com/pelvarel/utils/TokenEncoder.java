/*
 * Static helpers hex-encode bytes and MD5-hash strings. An instance holds a key, set by setKey,
 * which encode must have before use. encode turns each character of the data into two characters
 * of a 64-symbol alphabet, offset by successive key characters, and leaves the result for
 * getEncoded. generateToken separately builds a random three-part string from a multiplier.
 */
package com.pelvarel.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

/**
 * Token encoder.
 */
public class TokenEncoder {

    /**
     * Instance tag.
     */
    private static final String TAG = TokenEncoder.class.getSimpleName();

    /**
     * @param bytes the raw bytes
     * @return hexidecimal string
     */
    public static String toHex(final byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %02x gives its unsigned two-digit form, so -1 becomes "ff". A
            // 16-byte MD5 digest yields 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * @param s the raw string
     * @return MD5 hash as hexadecimal string
     */
    public static String md5(final String s) {
        String hash;
        try {
            // Create MD5 Hash
            byte[] bytes = s.getBytes("UTF-8");

            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes, 0, bytes.length);
            bytes = digest.digest();

            hash = toHex(bytes);
        } catch (Exception e) {
            StitcherLogger.e(TAG, e);
            // On any failure the input itself is returned, so callers cannot tell a hash from the
            // raw string.
            hash = s;
        }

        return hash;
    }

    /** Encoded token */
    private String encoded;

    /**
     * @return the encoded
     */
    public String getEncoded() {
        return encoded;
    }

    /** Key */
    private String key;

    /**
     * @param i multiplier for the middle part
     * @return token in the form v_(v*i)_r
     */
    public String generateToken(long i) {
        // Apart from a draw of Long.MIN_VALUE, v falls in 10..39 and the last part in 1000..3999.
        // For example, v = 12, i = 5 and a tail of 2345 give "12_60_2345". v * i wraps on long
        // overflow.
        Random random = new SecureRandom();

        /** long number generated */
        long v = 10 + (Math.abs(random.nextLong()) % 30);
        /** Second long number generated */
        long v2 = Math.abs(random.nextLong());

        /** token in format of v_(v*i)_r */
        String token = v + "_" + (v * i) + "_" + ((v2 % 3000) + 1000);
        return token;
    }

    /**
     * Set key.
     *
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @param string
     * @return first code point
     */
    public int firstCodePoint(String string) {
        // Appending "" turns null into "null". An empty string still throws at charAt(0).
        String s = string + "";
        /** characters found */
        int c = s.charAt(0);

        if (0xD800 <= c && c <= 0xDBFF) {
            if (s.length() != 1) {
                // A high surrogate followed by a second char is combined into one code point.
                // encode always passes one-char strings, so it receives the lone surrogate value
                // unchanged.
                c = (c - 0xD800) * 0x400 + (s.charAt(1) - 0xDC00) + 0x10000;
            }
        } else if (0xDC00 <= c && c <= 0xDFFF) {
            // catch error
        }

        return c;
    }

    /**
     * @param data
     */
    public void encode(String data) {
        // Null data encodes to an empty result. A null key throws when its length is read, and an
        // empty key throws ArithmeticException at the modulo once data is non-empty.
        if (data == null) {
            data = "";
        }

        /** length of data string */
        int dlen = data.length();
        /** length of key */
        int klen = key.length();

        /** v1 and v2 are alphabet indexes */
        int v1, v2;
        /** curr1 and curr2 are current char */
        int curr1, curr2;

        /** i and j are loop counters */
        int i, j;

        /** temp encoded string */
        String seed = "";

        for (i = 0, j = 0; i < dlen; i++) {
            curr1 = firstCodePoint(data.substring(i, i + 1));
            curr2 = firstCodePoint(data.substring(i, i + 1));

            // The high bits (char >> 4) go into the first output symbol, and the low four bits
            // into the second. Each is shifted by the next key character and reduced modulo 64.
            v1 = curr1 >> 4;
            j = j % klen;
            v1 += firstCodePoint(key.substring(j, j + 1));

            // Repeated subtraction reduces the sum modulo 64, giving an index into the
            // 64-character alphabet.
            while (v1 >= 64) {
                v1 -= 64;
            }

            // With key "a" (97), the data "A" (65) gives 4 + 97 = 101, which reduces to 37, the
            // symbol 'l'.
            seed += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".substring(v1, v1 + 1);
            j++;
            j = j % klen;

            // For "A", this is 65 − 64 = 1, and 1 + 97 = 98 reduces to 34, 'i'. So "A" encodes to
            // "li".
            v2 = curr2 - ((curr1 >> 4) << 4);
            v2 += firstCodePoint(key.substring(j, j + 1));

            while (v2 >= 64) {
                v2 -= 64;
            }

            seed += "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".substring(v2, v2 + 1);
            // Each data character consumes two key characters, wrapping around the key.
            j++;
        }

        // The result is stored only in encoded, which stays null until encode has run.
        encoded = seed;
    }
}
