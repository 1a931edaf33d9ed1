/*
 * The cache behind the *WithCache wrappers: each result is kept as JSON in the HR permission cache
 * (HRPermCacheMgr, cleared whenever permissions change) under a key made of every argument, and
 * read back into new objects, so a caller that changes what it got changes no other call's data.
 */
package kd.hr.hrcs.bussiness.service.perm.check.cache;

import java.util.Collection;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;

final class PermCheckCache {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private PermCheckCache() {
    }

    /** The cache key of the arguments; collections are written sorted, so their order does not matter. */
    static String key(Object... args) {
        StringBuilder key = new StringBuilder();
        for (Object arg : args) {
            if (key.length() > 0) {
                key.append('|');
            }
            if (arg instanceof Collection) {
                TreeSet<String> sorted = ((Collection<?>) arg).stream().map(String::valueOf)
                        .collect(Collectors.toCollection(TreeSet::new));
                key.append(sorted);
            } else {
                key.append(Objects.toString(arg));
            }
        }
        return key.toString();
    }

    /** The cached value of the key, else the loaded one (then cached); a new object each call. */
    static <T> T get(String type, String key, TypeReference<T> valueType, Supplier<T> loader) {
        String json = HRPermCacheMgr.getCache(type, key);
        try {
            if (json != null) {
                return MAPPER.readValue(json, valueType);
            }
            T value = loader.get();
            HRPermCacheMgr.putCache(type, key, MAPPER.writeValueAsString(value));
            return value;
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
