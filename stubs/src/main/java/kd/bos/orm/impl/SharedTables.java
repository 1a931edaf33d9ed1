/*
 * Stand-in for the host platform's table metadata of the entities whose rows the given SQL also reads
 * or writes: on the host an entity and its table are one set of rows. For these entities (and no
 * others) the store keeps the declared columns in H2 too: a save or delete writes them through, a read
 * takes what H2 holds (rows added, changed or removed by SQL). An entity that lies over another
 * entity's entry table sees the same rows.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public final class SharedTables {

    private static final String STRATEGY_ROW = " fentryid:L ^fid entryorgteam=forgteamid:L bussinessfield=fbussinessfieldid:L"
            + " entrydefstrategy=fstrategyid:L entryhrbu=fhrbuid:L entrysourceorg=fsourceorgid:L"
            + " entryinheritedorg=finheritedorgid:L entryenable=fenable:S entryeffdt=feffdt:T entrychangetype=fchangetype:S";
    private static final String STRATEGY_ENTRY = " fentryid:L orgteam=forgteamid:L bussinessfield=fbussinessfieldid:L"
            + " strategy=fstrategyid:L hrbu=fhrbuid:L sourceorg=fsourceorgid:L inheritedorg=finheritedorgid:L"
            + " enable=fenable:S effdt=feffdt:T changetype=fchangetype:S parent=fid:L";

    /** entity[.entry property] route table key:type [^parent column] field=column:type ... (L long, I int, S text, T time). */
    private static final String[] SPECS = {
            "perm_userrole permission t_perm_userrole fid:S user=fuserid:L role=froleid:S",
            "perm_role permission t_perm_role fid:S number=fnumber:S enable=fenable:S",
            "perm_roleperm permission t_perm_roleperm fid:S roleid=froleid:S",
            "perm_roleperm.roleperm permission t_perm_rolepermdetial fentryid:S ^fid entity=fentitytypeid:S"
                    + " bizapp=fbizappid:S permitem=fpermitemid:S droleid=froleid:S",
            "hrcs_labelpolicytask hr t_hrcs_labelpolicytask fid:L processedquantity=fprocessedquantity:I"
                    + " matchedquantity=fmatchedquantity:I modifier=fmodifierid:L modifytime=fmodifytime:T",
            "hrcs_orgstrategy.entryentity hr t_hbss_orgstrentry" + STRATEGY_ROW,
            "hrcs_empstrategy.entryentity hr t_hbss_empstrentry" + STRATEGY_ROW,
            "hrcs_projorgstrategy.entryentity hr t_hbss_projorgstrentry" + STRATEGY_ROW,
            "hrcs_projempstrategy.entryentity hr t_hbss_projempstrentry" + STRATEGY_ROW,
            "hrcs_orgstrentry hr t_hbss_orgstrentry" + STRATEGY_ENTRY,
            "hrcs_empstrentry hr t_hbss_empstrentry" + STRATEGY_ENTRY,
            "hrcs_projorgstrentry hr t_hbss_projorgstrentry" + STRATEGY_ENTRY,
            "hrcs_projempstrentry hr t_hbss_projempstrentry" + STRATEGY_ENTRY,
            "hrcs_userrolerelat hr t_hrcs_userrolerelat fid:L user=fuserid:L role=froleid:S",
            "hrcs_userdatarule hr t_hrcs_userdatarule fid:L userrolerelate=fuserrolerealtid:L app=fappid:S"
                    + " entitytype=fentitytypeid:S",
            "hrcs_userdatarule.dataruleentry hr t_hrcs_userdataruleentry fentryid:L ^fid permitem=fpermitemid:S"
                    + " datarule=fdataruleid:L",
            "hrcs_userdatarule.bddataruleentry hr t_hrcs_userbdruleentry fentryid:L ^fid propkey=fpropkey:S"
                    + " bddatarule=fdataruleid:L",
            "hrcs_roledatarule hr t_hrcs_roledatarule fid:L role=froleid:S app=fappid:S entitytype=fentitytypeid:S",
            "hrcs_roledatarule.roledataruleentry hr t_hrcs_roledataruleentry fentryid:L ^fid permitem=fpermitemid:S"
                    + " datarule=fdataruleid:L",
            "hrcs_roledatarule.hrcs_rolebdruleentry hr t_hrcs_rolebdruleentry fentryid:L ^fid propkey=fpropkey:S"
                    + " bddatarule=fdataruleid:L",
            "hrcs_datarule hr t_hrcs_datarule fid:L rule=frule:S entitynum=fentitynum:S enable=fenable:S",
            "hrcs_dynascheme hr t_hrcs_dynascheme fid:L number=fnumber:S boid=fboid:L iscurrentversion=fiscurrentversion:S",
            "hrcs_dynascheme.actionentry hr t_hrcs_dynaschscene fentryid:L ^fid seq=fseq:I personitem=fpersonitemid:L"
                    + " scene=fsceneid:L entryboid=fentryboid:L",
            "haos_adminorg hr t_haos_adminorg fid:L adminorgtype=fadminorgtypeid:L iscurrentversion=fiscurrentversion:S",
            "haos_adminorgstruct hr t_haos_adminstruct fid:L adminorg=fadminorgid:L structlongnumber=fstructlongnumber:S"
                    + " iscurrentdata=fiscurrentdata:S structproject=fstructprojectid:L otclassify=fotclassifyid:L level=flevel:I",
            "haos_structproject hr t_haos_structproject fid:L rootorg=frootorgid:L issyspreset=fissyspreset:S",
            "hrcs_functiontype hr t_hrcs_functiontype fid:L number=fnumber:S name=fname:S",
            "hrcs_functiontype.appscope hr t_hrcs_fttypeappscope fpkid:L ^fid fbasedataid=fbasedataid:S",
            "perm_functionperm permission t_perm_functionperm fid:S entitytype=fdentitytypeid:S permitem=fpermitemid:S",
            "perm_permitem permission t_perm_permitem fid:S",
            "perm_bizobjapp permission t_perm_bizobjapp fid:S bizapp=fbizappid:S bizobj=fbizobjid:S",
            "bos_org sys t_org_org fid:L number=fnumber:S enable=fenable:S orgpattern=forgpatternid:L",
            "bos_org_structure sys t_org_structure fid:L org=forgid:L view=fviewid:L longnumber=flongnumber:S"
                    + " isfreeze=fisfreeze:S",
            "bos_org_viewschema sys t_org_viewschema fid:L treetype=ftreetype:S isdefault=fisdefault:S",
    };

    private static final class Table {
        String entry;
        DBRoute route;
        String name;
        String key;
        String keyType;
        String parent;
        final Map<String, String[]> fields = new LinkedHashMap<>();
    }

    private static final Map<String, List<Table>> TABLES = new HashMap<>();

    static {
        for (String spec : SPECS) {
            String[] words = spec.split(" ");
            Table table = new Table();
            String[] entity = words[0].split("\\.");
            table.entry = entity.length > 1 ? entity[1] : null;
            table.route = DBRoute.of(words[1]);
            table.name = words[2];
            table.key = words[3].split(":")[0];
            table.keyType = words[3].split(":")[1];
            for (int i = 4; i < words.length; i++) {
                if (words[i].startsWith("^")) {
                    table.parent = words[i].substring(1);
                } else {
                    String[] pair = words[i].split("[=:]");
                    table.fields.put(pair[0], new String[]{pair[1], pair[2]});
                }
            }
            TABLES.computeIfAbsent(entity[0], e -> new ArrayList<>()).add(table);
        }
    }

    private SharedTables() {
    }

    static boolean isShared(String entity) {
        return TABLES.containsKey(entity);
    }


    private static String sqlType(String type) {
        switch (type) {
            case "L":
                return "BIGINT";
            case "I":
                return "INT";
            case "T":
                return "TIMESTAMP";
            default:
                return "VARCHAR(4000)";
        }
    }

    /** Creates the table, or adds missing columns; outside the running transaction (DDL commits). */
    private static void ensure(Table table) {
        try (TXHandle none = TX.notSupported()) {
            DB.execute(table.route, "CREATE TABLE IF NOT EXISTS " + table.name + " (" + table.key + " "
                    + sqlType(table.keyType) + ")");
            List<String> columns = new ArrayList<>();
            if (table.parent != null) {
                columns.add(table.parent + " " + sqlType(table.keyType));
            }
            for (String[] column : table.fields.values()) {
                columns.add(column[0] + " " + sqlType(column[1]));
            }
            for (String column : columns) {
                DB.execute(table.route, "ALTER TABLE " + table.name + " ADD COLUMN IF NOT EXISTS " + column);
            }
        }
    }

    /**
     * Creates the declared tables of a route, as the host's database holds them from the start; DB calls
     * it at the route's first use, before any statement runs on it.
     */
    public static void prepare(String routeKey) {
        for (List<Table> tables : TABLES.values()) {
            for (Table table : tables) {
                if (table.route.getRouteKey().equals(routeKey)) {
                    ensure(table);
                }
            }
        }
    }

    /** A value as the column holds it. */
    private static Object column(Object value, String type) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        } else if (value instanceof ILocaleString) {
            value = ((ILocaleString) value).getLocaleValue();
        }
        if (value == null || "".equals(value) && !"S".equals(type)) {
            return "I".equals(type) ? (Object) 0 : null;
        }
        String text = value.toString().trim();
        switch (type) {
            case "L":
                return value instanceof Number ? (Object) ((Number) value).longValue()
                        : text.matches("-?\\d{1,18}") ? Long.valueOf(text) : null;
            case "I":
                return value instanceof Number ? (Object) ((Number) value).intValue()
                        : text.matches("-?\\d{1,9}") ? Integer.valueOf(text) : null;
            case "T":
                return value instanceof Date ? new Timestamp(((Date) value).getTime()) : null;
            default:
                return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
        }
    }

    /** The field's value with the column's value; the field keeps its value (and kind) when they agree. */
    private static void overlay(DynamicObject object, String field, String type, Object value) {
        Object current = object.get(field);
        if (same(column(current, type), value)) {
            return;
        }
        if (value == null || current == null || current instanceof DynamicObject) {
            object.set(field, value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
        } else if (current instanceof Long) {
            object.set(field, Long.valueOf(value.toString()));
        } else if (current instanceof Integer) {
            object.set(field, Integer.valueOf(value.toString()));
        } else if (current instanceof BigDecimal) {
            object.set(field, new BigDecimal(value.toString()));
        } else if (current instanceof Boolean) {
            object.set(field, "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
        } else if (current instanceof Date) {
            object.set(field, new Date(((Date) value).getTime()));
        } else {
            object.set(field, value.toString());
        }
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    // ---- writing -------------------------------------------------------------------------------

    private static void upsert(Table table, Object key, Object parent, DynamicObject object) {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        if (table.parent != null && parent != null) {
            names.add(table.parent);
            values.add(column(parent, table.keyType));
        }
        for (Map.Entry<String, String[]> field : table.fields.entrySet()) {
            names.add(field.getValue()[0]);
            values.add(column(object.get(field.getKey()), field.getValue()[1]));
        }
        values.add(column(key, table.keyType));
        // a table of keys alone has nothing to update: the row is there or is inserted
        int updated = names.isEmpty() ? DB.query(table.route, "SELECT COUNT(*) FROM " + table.name + " WHERE "
                + table.key + " = ?", values.toArray(), rs -> rs.next() ? rs.getInt(1) : 0)
                : DB.update(table.route, "UPDATE " + table.name + " SET " + String.join(" = ?, ", names)
                + " = ? WHERE " + table.key + " = ?", values.toArray());
        if (updated == 0) {
            names.add(table.key);
            DB.update(table.route, "INSERT INTO " + table.name + " (" + String.join(", ", names) + ") VALUES ("
                    + String.join(", ", java.util.Collections.nCopies(names.size(), "?")) + ")", values.toArray());
        }
    }

    /** Writes the saved object's columns (and entry rows) through to its tables. */
    static void write(String entity, DynamicObject object) {
        for (Table table : TABLES.getOrDefault(entity, List.of())) {
            Object id = object.getPkValue();
            if (table.entry == null) {
                upsert(table, id, null, object);
                continue;
            }
            Object rows = object.get(table.entry);
            List<Object> kept = new ArrayList<>();
            List<DynamicObject> list = rows instanceof DynamicObjectCollection ? (DynamicObjectCollection) rows : List.of();
            for (DynamicObject row : list) {
                kept.add(column(row.getPkValue(), table.keyType));
            }
            List<Object> params = new ArrayList<>(kept);
            params.add(0, column(id, table.keyType));
            DB.update(table.route, "DELETE FROM " + table.name + " WHERE " + table.parent + " = ?"
                    + (kept.isEmpty() ? "" : " AND " + table.key + " NOT IN ("
                    + String.join(", ", java.util.Collections.nCopies(kept.size(), "?")) + ")"), params.toArray());
            for (DynamicObject row : list) {
                upsert(table, row.getPkValue(), id, row);
            }
        }
    }

    /** Removes the deleted object's rows (and entry rows). */
    static void remove(String entity, Object id) {
        for (Table table : TABLES.getOrDefault(entity, List.of())) {
            DB.update(table.route, "DELETE FROM " + table.name + " WHERE " + (table.entry == null ? table.key : table.parent)
                    + " = ?", new Object[]{column(id, table.keyType)});
        }
    }

    // ---- reading -------------------------------------------------------------------------------

    /** Rows of the table: key -> {parent, column values in field order}. */
    private static Map<Object, Object[]> rows(Table table) {
        StringBuilder sql = new StringBuilder("SELECT ").append(table.key).append(", ")
                .append(table.parent == null ? "NULL" : table.parent);
        for (String[] column : table.fields.values()) {
            sql.append(", ").append(column[0]);
        }
        return DB.query(table.route, sql.append(" FROM ").append(table.name).toString(), rs -> {
            Map<Object, Object[]> result = new LinkedHashMap<>();
            while (rs.next()) {
                Object[] values = new Object[table.fields.size() + 1];
                for (int i = 0; i < values.length; i++) {
                    values[i] = rs.getObject(i + 2);
                }
                result.put(rs.getObject(1) == null ? "row" + result.size() : MemoryStore.key(rs.getObject(1)), values);
            }
            return result;
        });
    }

    private static void overlayAll(Table table, DynamicObject object, Object[] values) {
        int i = 1;
        for (Map.Entry<String, String[]> field : table.fields.entrySet()) {
            overlay(object, field.getKey(), field.getValue()[1], values[i++]);
        }
    }

    /** Brings the stored objects of the entity in line with what its tables hold. */
    static void read(String entity, Map<Object, DynamicObject> stored, java.util.function.Function<Object, DynamicObject> creator) {
        for (Table table : TABLES.getOrDefault(entity, List.of())) {
            Map<Object, Object[]> rows = rows(table);
            if (table.entry == null) {
                stored.keySet().removeIf(key -> !rows.containsKey(key));
                for (Map.Entry<Object, Object[]> row : rows.entrySet()) {
                    DynamicObject object = stored.computeIfAbsent(row.getKey(), creator);
                    overlayAll(table, object, row.getValue());
                }
                continue;
            }
            Map<Object, Map<Object, Object[]>> byParent = new HashMap<>();
            for (Map.Entry<Object, Object[]> row : rows.entrySet()) {
                byParent.computeIfAbsent(MemoryStore.key(row.getValue()[0]), k -> new LinkedHashMap<>()).put(row.getKey(), row.getValue());
            }
            for (DynamicObject object : stored.values()) {
                DynamicObjectCollection collection = object.getDynamicObjectCollection(table.entry);
                Map<Object, Object[]> held = byParent.getOrDefault(MemoryStore.key(object.getPkValue()), new HashMap<>());
                // rows keep their order; rows gone from the table go, rows new in it come last
                List<DynamicObject> old = new ArrayList<>(collection);
                collection.clear();
                for (DynamicObject row : old) {
                    Object[] values = held.remove(MemoryStore.key(row.getPkValue()));
                    if (values != null) {
                        collection.add(row);
                        overlayAll(table, row, values);
                    }
                }
                for (Map.Entry<Object, Object[]> row : held.entrySet()) {
                    DynamicObject entryRow = collection.addNew();
                    entryRow.set("id", row.getKey());
                    overlayAll(table, entryRow, row.getValue());
                }
            }
        }
    }
}
