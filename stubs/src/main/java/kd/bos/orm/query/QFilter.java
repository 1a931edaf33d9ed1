/*
 * Stand-in for the host platform: a filter condition (field path, operator, value). and/or append
 * to this filter and return it; a chain is evaluated left to right against stored objects.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Pattern EXPRESSION = Pattern.compile(
            "^\\s*(\\S+?)\\s*(!=|<>|>=|<=|=|>|<|\\snot\\s+like\\s|\\slike\\s|\\sis\\s+not\\s+null|\\sis\\s+null"
                    + "|\\snot\\s+in\\s|\\sin\\s)\\s*(.*?)\\s*$", Pattern.CASE_INSENSITIVE);

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        Matcher matcher = EXPRESSION.matcher(" " + expression + " ");
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported filter expression: " + expression);
        }
        String operand = matcher.group(3);
        Object value = operand;
        if ("?".equals(operand)) {
            value = params[0];
        } else if (operand.startsWith("'") && operand.endsWith("'") && operand.length() > 1) {
            value = operand.substring(1, operand.length() - 1);
        } else if (operand.matches("-?\\d+(\\.\\d+)?")) {
            value = new BigDecimal(operand);
        }
        return new QFilter(matcher.group(1), matcher.group(2).replace("<>", "!="), value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    /** The filters joined onto this one, in order (this one first, as "and", when includeThis). */
    public List<QFilterNest> getNests(boolean includeThis) {
        List<QFilterNest> result = new ArrayList<>();
        if (includeThis) {
            result.add(new QFilterNest("and", new QFilter(property, cp, value)));
        }
        for (Object[] nest : nests) {
            result.add(new QFilterNest((String) nest[0], (QFilter) nest[1]));
        }
        return result;
    }

    /** A filter joined onto another by "and" or "or". */
    public static class QFilterNest implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String toSerializedString() {
        StringBuilder text = new StringBuilder("(").append(property).append(' ').append(cp).append(' ')
                .append(valueList(value)).append(')');
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSerializedString());
        }
        return text.toString();
    }

    @Override
    public String toString() {
        return toSerializedString();
    }

    /**
     * Evaluates the chain left to right; resolver gives the values that a field path has on the
     * object tested (several when the path crosses entry rows, any of which may match).
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        List<Object> fieldValues = property.matches("-?\\d+(\\.\\d+)?")
                ? List.of(new BigDecimal(property)) : resolver.apply(property);
        if (fieldValues.isEmpty()) {
            fieldValues = new ArrayList<>();
            fieldValues.add(null);
        }
        for (Object fieldValue : fieldValues) {
            if (matches(normalize(fieldValue))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object field) {
        switch (cp) {
            case "is null":
                return field == null;
            case "is not null":
                return field != null;
            case "in":
                return valueList(value).stream().anyMatch(v -> compare(field, v) == 0);
            case "not in":
                return valueList(value).stream().noneMatch(v -> compare(field, v) == 0);
            case "like":
                return like(field, value);
            case "not like":
                return !like(field, value);
            case "ftlike":
                String text = String.valueOf(value);
                return like(field, text.contains("%") ? text : "%" + text + "%");
            case "=":
                return compare(field, value) == 0;
            case "!=":
            case "<>":
                return compare(field, value) != 0;
            case ">":
                return field != null && compare(field, value) > 0;
            case ">=":
                return field != null && compare(field, value) >= 0;
            case "<":
                return field != null && compare(field, value) < 0;
            case "<=":
                return field != null && compare(field, value) <= 0;
            default:
                throw new IllegalArgumentException("unsupported operator: " + cp);
        }
    }

    private static boolean like(Object field, Object pattern) {
        if (field == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(field.toString()).matches();
    }

    private static List<Object> valueList(Object value) {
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

    private static Object normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).getPkValue());
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value;
    }

    /** Orders two values; a missing value reads as the column default (0, blank or false). */
    public static int compare(Object left, Object right) {
        Object a = normalize(left);
        Object b = normalize(right);
        if (a == null && b == null) {
            return 0;
        }
        if (a == null || b == null) {
            Object other = a == null ? b : a;
            Object blank = other instanceof BigDecimal ? BigDecimal.ZERO
                    : other instanceof Boolean ? Boolean.FALSE : other instanceof String ? "" : null;
            if (blank == null) {
                return a == null ? -1 : 1;
            }
            return a == null ? compare(blank, b) : compare(a, blank);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b);
        }
        if ((a instanceof BigDecimal || b instanceof BigDecimal) && isNumber(a) && isNumber(b)) {
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).trim().compareTo(((String) b).trim());
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isNumber(Object value) {
        return value instanceof BigDecimal || value.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }
}
