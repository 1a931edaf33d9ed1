/* Stand-in for the HR base layer: texts of collections and maps for log lines. */
package kd.hr.hbp.common.util;

import java.util.Collection;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public final class LoggerStrUtil {

    private LoggerStrUtil() {
    }

    public static String collectionToStr(Collection<?> collection) {
        return collection == null ? "null" : collection.toString();
    }

    /** "{k1=v1, k2=v2}", each value by its own toString. */
    public static String mapToString(Map<?, ?> map) {
        return map == null ? "null" : map.toString();
    }

    public static String qFilterToString(QFilter filter) {
        return String.valueOf(filter);
    }
}
