/*
 * Stand-in for the host platform's metadata cache: answers the type registered by the host's part
 * (the example or a test feeding a business entity), else a type built from what the store holds.
 */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.impl.MemoryStore;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** Setup member for the host's part: registers (null: drops) the metadata of an entity. */
    public static void register(String number, MainEntityType type) {
        if (type == null) {
            TYPES.remove(number);
        } else {
            TYPES.put(number, type);
        }
    }

    public static MainEntityType getDataEntityType(String number) {
        MainEntityType type = TYPES.get(number);
        if (type != null) {
            return type;
        }
        MainEntityType built = new MainEntityType(number);
        built.setAlias("t_" + number);
        built.setPrimaryKey(new LongProp("id"));
        for (IDataEntityProperty property : MemoryStore.type(number).getProperties()) {
            if (built.getProperty(property.getName()) == null) {
                built.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(property.getName()));
            }
        }
        return built;
    }

    /** The type of an entity cut down to the given fields. */
    public static kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getSubDataEntityType(String number,
            java.util.Collection<String> fields) {
        MainEntityType sub = new MainEntityType(number);
        for (String field : fields) {
            sub.addProperty(new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty(field));
        }
        return sub;
    }
}
