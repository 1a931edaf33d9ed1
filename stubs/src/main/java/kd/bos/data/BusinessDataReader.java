/* Stand-in for the host platform's cached reader: whole objects of an entity by id, read from the store. */
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject object : MemoryStore.load(type.getName(), filters, null, -1)) {
            result.put(object.getPkValue(), object);
        }
        return result;
    }

    /** The objects of those ids, by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return loadFromCache(type, new QFilter[]{new QFilter("id", "in", pks)});
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, Boolean loadReferenceData) {
        return MemoryStore.load(type.getName(), new QFilter[]{new QFilter("id", "in", pks)}, null, -1)
                .toArray(new DynamicObject[0]);
    }
}
