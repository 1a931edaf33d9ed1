/*
 * Stand-in for the host platform: the HR data access helper of one entity, over the in-memory
 * store. load/query give whole objects, queryOriginal* give flat rows named as selected.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class HRBaseServiceHelper {

    private String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    private static QFilter[] idFilter(Object pk) {
        return new QFilter[]{new QFilter("id", "=", pk)};
    }

    private static QFilter[] idsFilter(Object[] pks) {
        return new QFilter[]{new QFilter("id", "in", pks)};
    }

    private static QFilter[] array(QFilter filter) {
        return filter == null ? null : new QFilter[]{filter};
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }

    // ---- create ----------------------------------------------------------------------------

    public DynamicObject generateEmptyDynamicObject() {
        return MemoryStore.newObject(entityName);
    }

    public DynamicObject generateEmptyDynamicObject(String entityNumber) {
        return MemoryStore.newObject(entityNumber);
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        DynamicObject row = new DynamicObject(MemoryStore.type(entityName + "." + entryKey));
        row.set("id", 0L);
        return row;
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryKey) {
        return parent.getDynamicObjectCollection(entryKey);
    }

    // ---- load: whole objects ---------------------------------------------------------------

    public DynamicObject[] load(String fields, QFilter[] filters) {
        return load(fields, filters, null);
    }

    /**
     * The field list is ignored in this stub: each matching object comes back whole from the
     * in-memory store, unlike the host's helper, which loads only the listed properties.
     */
    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy) {
        return MemoryStore.load(entityName, filters, orderBy, -1).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] load(String fields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.load(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] load(QFilter[] filters) {
        return load("", filters, null);
    }

    public DynamicObject[] load(Object[] pks) {
        return load("", idsFilter(pks), null);
    }

    public DynamicObject loadOne(Object pk) {
        return first(load("", idFilter(pk), null));
    }

    public DynamicObject loadOne(String fields, Object pk) {
        return first(load(fields, idFilter(pk), null));
    }

    public DynamicObject loadOne(String fields, QFilter filter) {
        return first(load(fields, array(filter), null));
    }

    public DynamicObject loadOne(String fields, QFilter[] filters) {
        return first(load(fields, filters, null));
    }

    public DynamicObject loadOne(QFilter[] filters) {
        return first(load("", filters, null));
    }

    public DynamicObject loadSingle(Object pk) {
        return loadOne(pk);
    }

    public DynamicObject loadDynamicObject(Object pk) {
        return loadOne(pk);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return first(load("", array(filter), null));
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        return first(load("", filters, null));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return load("", filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters, String orderBy) {
        return load("", filters, orderBy);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return load("", idsFilter(pks), null);
    }

    // ---- query -----------------------------------------------------------------------------

    public DynamicObject[] query(String fields, QFilter[] filters) {
        return load(fields, filters, null);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy) {
        return load(fields, filters, orderBy);
    }

    public DynamicObject[] query(String fields, QFilter[] filters, String orderBy, int top) {
        return load(fields, filters, orderBy, top);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return load("", filters, null);
    }

    public DynamicObject[] query(String fields, Object[] pks) {
        return load("", idsFilter(pks), null);
    }

    public DynamicObject queryOne(QFilter[] filters) {
        return first(load("", filters, null));
    }

    public DynamicObject queryOne(Object pk) {
        return loadOne(pk);
    }

    /**
     * The field list is ignored here too, so the whole object is returned, not only the fields
     * named.
     */
    public DynamicObject queryOne(String fields, Object pk) {
        return loadOne(pk);
    }

    public DynamicObject queryOne(String fields, QFilter filter) {
        return first(load(fields, array(filter), null));
    }

    public DynamicObject queryOne(String fields, QFilter[] filters) {
        return first(load(fields, filters, null));
    }

    public DynamicObject queryOne(String fields, QFilter[] filters, String orderBy) {
        return first(load(fields, filters, orderBy));
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters) {
        return queryOriginalCollection(fields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy) {
        return MemoryStore.query(entityName, fields, filters, orderBy, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String fields, QFilter[] filters, String orderBy, int top) {
        return MemoryStore.query(entityName, fields, filters, orderBy, top);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters) {
        return queryOriginalArray(fields, filters, null);
    }

    public DynamicObject[] queryOriginalArray(String fields, QFilter[] filters, String orderBy) {
        return queryOriginalCollection(fields, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String fields, Object pk) {
        return first(queryOriginalArray(fields, idFilter(pk)));
    }

    public DynamicObject queryOriginalOne(String fields, QFilter filter) {
        return first(queryOriginalArray(fields, array(filter)));
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters) {
        return first(queryOriginalArray(fields, filters));
    }

    /** With no field list: all fields of the first object that passes. */
    public DynamicObject queryOriginalOne(QFilter[] filters) {
        return first(load("", filters, null));
    }

    public DynamicObject queryOriginalOne(String fields, QFilter[] filters, String orderBy) {
        return first(queryOriginalArray(fields, filters, orderBy));
    }

    public DataSet queryDataSet(String algoKey, String fields) {
        return queryDataSet(algoKey, fields, null, null);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters) {
        return queryDataSet(algoKey, fields, filters, null);
    }

    public DataSet queryDataSet(String algoKey, String fields, QFilter[] filters, String orderBy) {
        return QueryServiceHelper.queryDataSet(algoKey, entityName, fields, filters, orderBy);
    }

    /** The values of one selected property, converted to the type asked for; a new, changeable list. */
    public <T> List<T> queryTranPropList(String fields, QFilter[] filters, String property, Class<T> type) {
        List<T> values = new java.util.ArrayList<>();
        for (DynamicObject row : queryOriginalCollection(fields, filters)) {
            Object value = row.get(property);
            values.add(type.cast(type == Long.class ? (Object) row.getLong(property)
                    : type == String.class ? (Object) row.getString(property) : value));
        }
        return values;
    }

    public boolean isExists(Object pk) {
        return MemoryStore.count(entityName, idFilter(pk)) > 0;
    }

    public boolean isExists(QFilter filter) {
        return MemoryStore.count(entityName, array(filter)) > 0;
    }

    public boolean isExists(QFilter[] filters) {
        return MemoryStore.count(entityName, filters) > 0;
    }

    public int count(QFilter[] filters) {
        return MemoryStore.count(entityName, filters);
    }

    public int count(String entityName, QFilter[] filters) {
        return MemoryStore.count(entityName, filters);
    }

    // ---- save ------------------------------------------------------------------------------

    /** Saves the objects and returns them, with their ids, as the host does. */
    public Object[] save(DynamicObject[] objects) {
        Arrays.stream(objects).forEach(object -> MemoryStore.save(entityName, object));
        return objects;
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object[] save(List<DynamicObject> objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        return MemoryStore.save(entityName, object);
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public void updateOne(DynamicObject object) {
        saveOne(object);
    }

    // ---- delete ----------------------------------------------------------------------------

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            MemoryStore.delete(entityName, pk);
        }
    }

    public void delete(Long[] pks) {
        delete((Object[]) pks);
    }

    public void deleteOne(Object pk) {
        MemoryStore.delete(entityName, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
    }

    public int deleteByFilter(QFilter[] filters) {
        int count = 0;
        for (DynamicObject object : MemoryStore.load(entityName, filters, null, -1)) {
            count += MemoryStore.delete(entityName, object.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
