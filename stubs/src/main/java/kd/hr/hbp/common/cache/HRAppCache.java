/* Stand-in for the HR base layer: in-memory app caches, one shared map per app name. */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

public final class HRAppCache {

    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static IHRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, name -> new MemoryAppCache());
    }

    private static final class MemoryAppCache implements IHRAppCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
        }

        @Override
        public <T> T get(String key, Class<T> type) {
            Object value = values.get(key);
            if (value == null || type.isInstance(value)) {
                return type.cast(value);
            }
            if (type == String.class) {
                return type.cast(value instanceof CharSequence ? value.toString() : JSON.toJSONString(value));
            }
            // A value of another type is converted as a stored copy would be read back.
            String text = value instanceof String ? (String) value : JSON.toJSONString(value);
            return JSON.parseObject(text, type);
        }
    }
}
