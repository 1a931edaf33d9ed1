/* Stand-in for the HR base layer: MD5 digest of a text. */
package kd.hr.hbp.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class HRMD5Util {

    private HRMD5Util() {
    }

    /** The MD5 of the UTF-8 bytes as 32 lower-case hex digits; null for null. */
    public static String getMD5String(String text) {
        if (text == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return ShaUtils.toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 not available", e);
        }
    }
}
