/*
 * Writes data-permission restrictions as script text instead of QFilters: a condition reads
 * "field op value" (texts quoted, lists in brackets), joined by "and"/"or", each side bracketed.
 * Null stands for no restriction: ANDed with another it gives the other; ORed it gives the other.
 */
package kd.hr.hrcs.common.utils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;

public class DataRuleScriptUtil {

    public static String scriptAnd(String a, String b) {
        return join(a, b, "and");
    }

    public static String scriptOr(String a, String b) {
        return join(a, b, "or");
    }

    private static String join(String a, String b, String op) {
        if (a == null || a.isEmpty()) {
            return b;
        }
        if (b == null || b.isEmpty()) {
            return a;
        }
        return "(" + a + ") " + op + " (" + b + ")";
    }

    /** The script of a stored data rule (a filter condition as JSON) on the entity. */
    public static String convertJsonToScript(MainEntityType entityType, String dataRuleJson) {
        QFilter filter = HRPermCommonUtil.getQFilterFromFilterCondition(entityType.getName(), dataRuleJson);
        return filter == null ? null : toScript(filter, null);
    }

    /** The script of a dimension filter; propType "long" writes the values as numbers, else as texts. */
    public static String convertInQFilter2Script(QFilter filter, String propType, String entityNumber) {
        return toScript(filter, propType);
    }

    private static String toScript(QFilter filter, String propType) {
        String script = null;
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            QFilter part = nest.getFilter();
            String partScript = part.getNests(false).isEmpty() ? condition(part, propType) : toScript(part, propType);
            script = script == null ? partScript : join(script, partScript, nest.getOp());
        }
        return script;
    }

    private static String condition(QFilter filter, String propType) {
        String cp = filter.getCP();
        if ("is null".equals(cp) || "is not null".equals(cp)) {
            return filter.getProperty() + " " + cp;
        }
        Object value = filter.getValue();
        if ("in".equals(cp) || "not in".equals(cp)) {
            return filter.getProperty() + " " + cp + " (" + values(value).stream().map(v -> literal(v, propType))
                    .collect(Collectors.joining(",")) + ")";
        }
        return filter.getProperty() + " " + cp + " " + literal(value, propType);
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object value, String propType) {
        if (value == null) {
            return "null";
        }
        if ("long".equals(propType) || (propType == null && value instanceof Number)) {
            return value.toString();
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }
}
