/*
 * Stand-in for the host platform's database of business objects: one in-memory store, entity
 * number -> objects by id, ids from one global counter. A new object holds the designed defaults of
 * the entity's registered metadata. Save inserts (id 0 gets a new id, entry rows too) or replaces by
 * id and keeps a copy; loads return copies; queries shape flat rows.
 */
package kd.bos.orm.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static final AtomicLong ID = new AtomicLong(1_000_000_000_000L);
    private static final CloneUtils COPIER = new CloneUtils(false, false);
    private static final Map<String, Map<Object, DynamicObject>> DATA = new ConcurrentHashMap<>();
    private static final Map<Object, String> OWNER = new ConcurrentHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private MemoryStore() {
    }

    public static long nextId() {
        return ID.incrementAndGet();
    }

    /** The shared type of an entity, built on first use. */
    public static DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    /** A new object of the entity: the designed defaults of its registered metadata, id 0. */
    public static DynamicObject newObject(String entity) {
        DynamicObject object = new DynamicObject(type(entity));
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (property instanceof DynamicProperty && ((DynamicProperty) property).getDefValue() != null) {
                object.set(property.getName(), ((DynamicProperty) property).getDefValue());
            }
        }
        object.set("id", 0L);
        return object;
    }

    private static DynamicObject copy(DynamicObject object) {
        return (DynamicObject) COPIER.clone(object);
    }

    /** An id as the store keys it: a number as Long, else its text. */
    static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = String.valueOf(id).trim();
        return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
    }

    private static boolean isEmptyId(Object id) {
        return id == null || "".equals(String.valueOf(id).trim()) || Long.valueOf(0L).equals(key(id));
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return DATA.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject object) {
        if (isEmptyId(object.get("id"))) {
            object.set("id", nextId());
        }
        for (IDataEntityProperty property : new ArrayList<>(object.getDynamicObjectType().getProperties())) {
            Object value = object.get(property.getName());
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    /** Saves the object under its entity and returns its id; a new object gets its ids here. */
    public static synchronized Object save(String entity, DynamicObject object) {
        assignIds(object);
        Object key = key(object.getPkValue());
        Map<Object, DynamicObject> table = table(entity);
        DynamicObject previous = table.put(key, copy(object));
        OWNER.put(key, entity);
        TX.onRollback(() -> restore(entity, key, previous));
        SharedTables.write(entity, object);
        return object.getPkValue();
    }

    public static synchronized boolean delete(String entity, Object id) {
        Object key = key(id);
        DynamicObject previous = table(entity).remove(key);
        SharedTables.remove(entity, key);
        if (previous != null) {
            OWNER.remove(key);
            TX.onRollback(() -> restore(entity, key, previous));
        }
        return previous != null;
    }

    private static synchronized void restore(String entity, Object key, DynamicObject previous) {
        if (previous == null) {
            table(entity).remove(key);
            OWNER.remove(key);
        } else {
            table(entity).put(key, previous);
            OWNER.put(key, entity);
        }
    }

    /** The stored object of an id, whatever its entity, or null. */
    public static synchronized DynamicObject find(Object id) {
        if (isEmptyId(id)) {
            return null;
        }
        Object key = key(id);
        String entity = OWNER.get(key);
        return entity == null ? null : table(entity).get(key);
    }

    // ---- reading ---------------------------------------------------------------------------

    /** The values a field path has on an object; several when the path crosses entry rows. */
    public static List<Object> resolve(DynamicObject object, String path) {
        List<Object> result = new ArrayList<>();
        resolveInto(object, path.trim(), result);
        return result;
    }

    private static void resolveInto(Object source, String path, List<Object> out) {
        if (source instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) source) {
                resolveInto(row, path, out);
            }
            return;
        }
        if (!(source instanceof DynamicObject)) {
            source = find(source);
            if (source == null) {
                out.add(null);
                return;
            }
        }
        DynamicObject object = (DynamicObject) source;
        int dot = path.indexOf('.');
        if (dot < 0 || object.getDynamicObjectType().getProperty(path) != null) {
            Object value = object.get(path);
            if (value instanceof DynamicObjectCollection) {
                resolveInto(value, "id", out);
            } else {
                out.add(value);
            }
            return;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = object.get(head);
        if (value == null) {
            out.add(null);
        } else if (value instanceof DynamicObject && "id".equals(rest)) {
            out.add(((DynamicObject) value).getPkValue());
        } else if (value instanceof DynamicObject && ((DynamicObject) value).getDynamicObjectType().getProperty(
                rest.split("\\.")[0]) == null && find(((DynamicObject) value).getPkValue()) != null) {
            resolveInto(find(((DynamicObject) value).getPkValue()), rest, out);
        } else if (!(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection) && "id".equals(rest)) {
            out.add(value);
        } else {
            resolveInto(value, rest, out);
        }
    }

    private static boolean matches(DynamicObject object, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(path -> resolve(object, path))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static synchronized List<DynamicObject> stored(String entity) {
        if (SharedTables.isShared(entity)) {
            SharedTables.read(entity, table(entity), id -> {
                DynamicObject object = new DynamicObject(type(entity));
                object.set("id", id);
                OWNER.putIfAbsent(id, entity);
                return object;
            });
        }
        return new ArrayList<>(table(entity).values());
    }

    /** Copies of the stored objects that pass the filters, ordered, at most top (top < 0: all). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject object : stored(entity)) {
            if (matches(object, filters)) {
                pairs.add(new DynamicObject[]{copy(object), object});
            }
        }
        sort(pairs, orderBy);
        List<DynamicObject> result = new ArrayList<>();
        MainEntityType metadata = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject[] pair : pairs) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(withReferences(pair[0], metadata, false));
        }
        return result;
    }

    /**
     * As the host's ORM loads them: a reference field holding a bare id (a base-data field of the
     * entity's metadata, the fbasedataid of multi-base-data rows) gives a copy of the stored object of
     * that id (ids are global); an id found nowhere stays as it is.
     */
    private static DynamicObject withReferences(DynamicObject object, MainEntityType metadata, boolean row) {
        for (IDataEntityProperty property : new ArrayList<>(object.getDynamicObjectType().getProperties())) {
            String name = property.getName();
            Object value = object.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    withReferences(entryRow, metadata, true);
                }
            } else if ((value instanceof Number || value instanceof String)
                    && (row && "fbasedataid".equals(name) || metadata.findProperty(name) instanceof BasedataProp)) {
                DynamicObject referenced = find(value);
                if (referenced != null) {
                    object.set(name, copy(referenced));
                    object.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                }
            }
        }
        return object;
    }

    public static int count(String entity, QFilter[] filters) {
        return load(entity, filters, null, -1).size();
    }

    /**
     * Flat rows of the selected fields ("a", "a.b", "x as y", "x y"), named as selected. A selected entry
     * field gives one row per entry row, the filters then applying to that row.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        List<String[]> columns = new ArrayList<>();
        for (String item : splitList(selectFields)) {
            String[] parts = item.trim().split("(?i)\\s+(?:as\\s+)?");
            columns.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        List<DynamicObject[]> pairs = new ArrayList<>();
        for (DynamicObject object : stored(entity)) {
            for (DynamicObject view : expand(object, columns)) {
                if (!matches(view, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] column : columns) {
                    List<Object> values = resolve(view, column[0]);
                    row.set(column[1], flat(values.isEmpty() ? null : values.get(0)));
                }
                pairs.add(new DynamicObject[]{row, view});
            }
        }
        sort(pairs, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (DynamicObject[] pair : pairs) {
            if (top >= 0 && result.size() >= top) {
                break;
            }
            result.add(pair[0]);
        }
        return result;
    }

    private static Object flat(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** One view of the object per row of the first entry that a selected field crosses. */
    private static List<DynamicObject> expand(DynamicObject object, List<String[]> columns) {
        for (String[] column : columns) {
            int dot = column[0].indexOf('.');
            if (dot > 0 && object.get(column[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                String entry = column[0].substring(0, dot);
                DynamicObjectCollection rows = (DynamicObjectCollection) object.get(entry);
                List<DynamicObject> views = new ArrayList<>();
                for (DynamicObject row : rows) {
                    DynamicObject view = copy(object);
                    view.set(entry, new DynamicObjectCollection(rows.getDynamicObjectType(), view, List.of(row)));
                    views.add(view);
                }
                if (views.isEmpty()) {
                    views.add(object);
                }
                return views;
            }
        }
        return List.of(object);
    }

    private static List<String> splitList(String text) {
        List<String> items = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    /** Sorts [result, source] pairs by "field [asc|desc], ...", read from the result or its source. */
    private static void sort(List<DynamicObject[]> pairs, String orderBy) {
        Comparator<DynamicObject[]> comparator = null;
        for (String item : splitList(orderBy)) {
            String[] parts = item.split("\\s+");
            String field = parts[0];
            boolean desc = parts.length > 1 && "desc".equals(parts[1].toLowerCase(Locale.ROOT));
            Comparator<DynamicObject[]> next = (a, b) -> QFilter.compare(sortValue(a, field), sortValue(b, field));
            next = desc ? next.reversed() : next;
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        if (comparator != null) {
            pairs.sort(comparator);
        }
    }

    private static Object sortValue(DynamicObject[] pair, String field) {
        if (pair[0].getDynamicObjectType().getProperty(field) != null) {
            return pair[0].get(field);
        }
        List<Object> values = resolve(pair[1], field);
        return values.isEmpty() ? null : values.get(0);
    }

}
