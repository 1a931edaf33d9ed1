/* Stand-in for the host platform: loads and creates whole business objects in the in-memory store. */
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return MemoryStore.newObject(entityName);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters) {
        return load(entityName, fields, filters, null);
    }

    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy) {
        return MemoryStore.load(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    /** One page of the objects: pageSize objects from page pageIndex (0-based) on. */
    public static DynamicObject[] load(String entityName, String fields, QFilter[] filters, String orderBy,
            int pageIndex, int pageSize) {
        List<DynamicObject> all = MemoryStore.load(entityName, filters, orderBy, -1);
        int from = Math.min(all.size(), pageIndex * pageSize);
        return all.subList(from, Math.min(all.size(), from + pageSize)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, "");
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String fields) {
        List<DynamicObject> objects = MemoryStore.load(entityName, new QFilter[]{new QFilter("id", "=", pk)}, null, 1);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String fields, QFilter[] filters) {
        List<DynamicObject> objects = MemoryStore.load(entityName, filters, null, 1);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String fields) {
        return loadSingle(pk, entityName, fields);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** Drops the cached objects of a type; the stand-in reads the store directly and keeps no such cache. */
    public static void removeCache(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
    }
}
