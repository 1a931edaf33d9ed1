/* Stand-in for the host platform: a cache of one type inside this process, bounded by its config. */
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemoryCache {

    private final int timeoutSeconds;
    private final boolean timeToLive;
    private final int maxItems;
    /** Access order, so the least recently used item is dropped first when full. */
    private final LinkedHashMap<String, Item> items;

    LocalMemoryCache(CacheConfigInfo config) {
        this.timeoutSeconds = config == null ? 0 : config.getTimeout();
        this.timeToLive = config == null || config.isTimeToLive();
        this.maxItems = config == null ? 0 : config.getMaxItemSize();
        this.items = new LinkedHashMap<String, Item>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Item> eldest) {
                return maxItems > 0 && size() > maxItems;
            }
        };
    }

    public synchronized Object get(String key) {
        Item item = items.get(key);
        if (item == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (item.expiresAt <= now) {
            items.remove(key);
            return null;
        }
        if (!timeToLive) {
            item.expiresAt = expiry(now);
        }
        return item.value;
    }

    public synchronized void put(String key, Object value) {
        if (value == null) {
            items.remove(key);
            return;
        }
        items.put(key, new Item(value, expiry(System.currentTimeMillis())));
    }

    public synchronized void remove(String[] keys) {
        if (keys != null) {
            for (String key : keys) {
                items.remove(key);
            }
        }
    }

    private long expiry(long now) {
        return timeoutSeconds > 0 ? now + timeoutSeconds * 1000L : Long.MAX_VALUE;
    }

    private static final class Item {
        final Object value;
        long expiresAt;

        Item(Object value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
