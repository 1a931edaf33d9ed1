/*
 * Stand-in for the host platform: a distributed cache region, kept in memory. A region holds
 * named groups (a "type" or a hash key), each a map of field -> value with an optional expiry.
 */
package kd.bos.cache;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    private final String region;
    private final Map<String, Map<String, Item>> groups = new ConcurrentHashMap<>();

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void put(String type, String key, Object value, int expireSeconds) {
        if (value == null) {
            remove(type, key);
            return;
        }
        group(type).put(key, new Item(value, expireSeconds));
    }

    public Object get(String type, String key) {
        Map<String, Item> group = groups.get(type);
        if (group == null) {
            return null;
        }
        Item item = group.get(key);
        if (item == null) {
            return null;
        }
        if (item.isExpired()) {
            group.remove(key, item);
            return null;
        }
        return item.value;
    }

    /** Drops one field of a type or hash. */
    public void remove(String type, String key) {
        Map<String, Item> group = groups.get(type);
        if (group != null) {
            group.remove(key);
        }
    }

    /** Drops a whole key: a type or a hash and all it holds. */
    public void remove(String key) {
        groups.remove(key);
    }

    /** Drops the given keys, each a whole type or hash. */
    public void remove(String[] keys) {
        if (keys != null) {
            for (String key : keys) {
                remove(key);
            }
        }
    }

    /** Drops a whole type with every key in it. */
    public void removeType(String type) {
        groups.remove(type);
    }

    public void hset(String key, byte[] field, byte[] value) {
        hset(key, field, value, 0);
    }

    public void hset(String key, byte[] field, byte[] value, int expireSeconds) {
        if (value == null) {
            remove(key, fieldName(field));
            return;
        }
        group(key).put(fieldName(field), new Item(value.clone(), expireSeconds));
    }

    public byte[] hget(String key, byte[] field) {
        Object value = get(key, fieldName(field));
        return value instanceof byte[] ? ((byte[]) value).clone() : null;
    }

    public Map<byte[], byte[]> hgetAll(String key) {
        Map<byte[], byte[]> result = new LinkedHashMap<>();
        Map<String, Item> group = groups.get(key);
        if (group == null) {
            return result;
        }
        group.forEach((field, item) -> {
            if (!item.isExpired() && item.value instanceof byte[]) {
                result.put(field.getBytes(StandardCharsets.ISO_8859_1), ((byte[]) item.value).clone());
            }
        });
        return result;
    }

    private Map<String, Item> group(String name) {
        return groups.computeIfAbsent(name, n -> new ConcurrentHashMap<>());
    }

    /** Bytes map one to one onto ISO-8859-1 chars, so any field survives the round trip. */
    private static String fieldName(byte[] field) {
        return new String(field, StandardCharsets.ISO_8859_1);
    }

    private static final class Item {
        final Object value;
        final long expiresAt;

        Item(Object value, int expireSeconds) {
            this.value = value;
            this.expiresAt = expireSeconds > 0 ? System.currentTimeMillis() + expireSeconds * 1000L : Long.MAX_VALUE;
        }

        boolean isExpired() {
            return System.currentTimeMillis() >= expiresAt;
        }
    }
}
