/*
 * Stand-in for the host platform: a property bag with its DynamicObjectType. get("a.b") follows a
 * reference held as an object or as a bare id found in the store; "x_id" is the id of reference x;
 * a missing entry property reads as an empty collection.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.impl.MemoryStore;

public class DynamicObject {

    final Map<String, Object> values = new LinkedHashMap<>();
    private final DynamicObjectType dynamicObjectType;
    private Object parent;
    private final DataEntityState dataEntityState = new DataEntityState(this);

    public DynamicObject() {
        this(null);
    }

    public DynamicObject(DynamicObjectType dynamicObjectType) {
        this.dynamicObjectType = dynamicObjectType == null ? new DynamicObjectType() : dynamicObjectType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public DynamicObjectType getDataEntityType() {
        return dynamicObjectType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || dynamicObjectType.getProperty(name) != null;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getParent() == null) {
            value = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), this,
                    (DynamicObjectCollection) value);
        }
        if (!java.util.Objects.equals(values.put(name, value), value)) {
            dataEntityState.markChanged(name);
        }
        if (dynamicObjectType.getProperty(name) == null) {
            dynamicObjectType.addProperty(new DynamicProperty(name));
        }
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object raw = values.get(name.substring(0, dot));
            if ("id".equals(name.substring(dot + 1)) && (raw instanceof Number || raw instanceof String)) {
                return raw;
            }
            Object head = getDynamicObject(name.substring(0, dot));
            return head == null ? null : ((DynamicObject) head).get(name.substring(dot + 1));
        }
        Object refId = values.get(name + "_id");
        return refId == null ? null : MemoryStore.find(refId);
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number || value instanceof String) {
            return MemoryStore.find(value);
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), this);
        set(name, rows);
        return rows;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    /** The value of the index-th property of the type (a query row: the index-th selected field). */
    public Object get(int index) {
        return get(dynamicObjectType.getProperties().get(index).getName());
    }

    public long getLong(int index) {
        return toLong(get(index));
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : value instanceof DynamicObject
                ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public Integer getInteger(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Timestamp getTimestamp(String name) {
        Date date = getDate(name);
        return date == null || date instanceof Timestamp ? (Timestamp) date : new Timestamp(date.getTime());
    }

    /** The field's multi-language value, held as an OrmLocaleValue as the host holds it. */
    @SuppressWarnings("unchecked")
    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof OrmLocaleValue) {
            return (OrmLocaleValue) value;
        }
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value instanceof Map) {
            localeValue.putAll((Map<String, String>) value);
        } else if (value != null) {
            localeValue.setLocaleValue(value.toString());
        }
        if (!(value instanceof ILocaleString) || values.containsKey(name)) {
            set(name, localeValue);
        }
        return localeValue;
    }

    private static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim()).longValue();
    }

    @Override
    public String toString() {
        return dynamicObjectType.getName() + values;
    }
}
