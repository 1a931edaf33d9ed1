/* Stand-in for the HR base layer: the cache shared by everything of one app. */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    /** Stores the value under the key; a null value removes the key. */
    void put(String key, Object value);

    /** The value under the key as the given type, or null when there is none. */
    <T> T get(String key, Class<T> type);
}
