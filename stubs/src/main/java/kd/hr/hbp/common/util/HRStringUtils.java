/* Stand-in for the HR base layer: string helpers. */
package kd.hr.hbp.common.util;

import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;

public final class HRStringUtils extends StringUtils {

    private HRStringUtils() {
    }

    /** Null-safe equality; two nulls are equal. Callers pass texts or values read from maps. */
    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean startsWithIgnoreCase(String text, String prefix) {
        return text != null && prefix != null && text.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWithIgnoreCase(String text, String suffix) {
        return text != null && suffix != null && suffix.length() <= text.length()
                && text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Joins the elements with no separator; null elements count as empty. */
    public static String join(Object[] elements) {
        if (elements == null) {
            return null;
        }
        StringBuilder joined = new StringBuilder();
        for (Object element : elements) {
            if (element != null) {
                joined.append(element);
            }
        }
        return joined.toString();
    }
}
