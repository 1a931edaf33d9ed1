/*
 * Stand-in for the host platform's design-metadata store: the runtime metadata the host's part
 * registers, by id and category; ids are looked up by number.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataDao {

    private static final Map<String, Object> META = new ConcurrentHashMap<>();
    private static final Map<String, String> IDS = new ConcurrentHashMap<>();

    /** Setup member for the host's part: registers (null: drops) the runtime metadata of a form or entity. */
    public static void register(String number, String id, MetaCategory category, Object metadata) {
        if (metadata == null) {
            META.remove(id + "/" + category);
            IDS.remove(number + "/" + category);
        } else {
            META.put(id + "/" + category, metadata);
            IDS.put(number + "/" + category, id);
        }
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return IDS.get(number + "/" + category);
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return META.get(id + "/" + category);
    }
}
