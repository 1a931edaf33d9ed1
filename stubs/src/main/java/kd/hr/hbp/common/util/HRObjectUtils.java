/* Stand-in for the HR base layer: emptiness check and copying of any value. */
package kd.hr.hbp.common.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;

import kd.bos.dataentity.utils.ObjectUtils;

public final class HRObjectUtils {

    private HRObjectUtils() {
    }

    /** True for null, an empty text, collection, map, array or Optional. */
    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    /**
     * A deep copy: maps, lists, sets and arrays are copied with copied contents; other
     * serializable values are copied by serialization; texts, numbers and the rest are shared.
     */
    @SuppressWarnings("unchecked")
    public static <T> T clone(T value) {
        return (T) copy(value);
    }

    private static Object copy(Object value) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Enum) {
            return value;
        }
        if (value instanceof Map) {
            Map<Object, Object> copied = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> copied.put(k, copy(v)));
            return copied;
        }
        if (value instanceof List) {
            List<Object> copied = new ArrayList<>();
            ((List<?>) value).forEach(v -> copied.add(copy(v)));
            return copied;
        }
        if (value instanceof Set) {
            Set<Object> copied = new LinkedHashSet<>();
            ((Set<?>) value).forEach(v -> copied.add(copy(v)));
            return copied;
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            Object copied = Array.newInstance(value.getClass().getComponentType(), length);
            for (int i = 0; i < length; i++) {
                Array.set(copied, i, copy(Array.get(value, i)));
            }
            return copied;
        }
        if (value instanceof Serializable) {
            try {
                return SerializationUtils.clone((Serializable) value);
            } catch (SerializationException notCopyable) {
                return value;
            }
        }
        return value;
    }
}
