/* Stand-in for the HR base layer: salted SHA-256 digest of a text. */
package kd.hr.hbp.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ShaUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ShaUtils() {
    }

    /** SHA-256 over the UTF-8 bytes of salt then text, as 64 lower-case hex digits; null for null. */
    public static String hashingBySha256(String text, String salt) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            if (salt != null) {
                digest.update(salt.getBytes(StandardCharsets.UTF_8));
            }
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
