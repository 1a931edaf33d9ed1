/* Stand-in for the HR base layer: argument checks that throw a business exception. */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.exception.KDBizException;

public final class HRAssert {

    private HRAssert() {
    }

    public static void notBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new KDBizException(message);
        }
    }

    public static void notEmpty(Collection<?> collection, String message) {
        if (collection == null || collection.isEmpty()) {
            throw new KDBizException(message);
        }
    }

    public static void notEmpty(Map<?, ?> map, String message) {
        if (map == null || map.isEmpty()) {
            throw new KDBizException(message);
        }
    }
}
