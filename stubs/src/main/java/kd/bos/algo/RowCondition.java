/*
 * Stand-in for the host platform's DataSet expressions: parses a SQL-like condition over the
 * columns of a DataSet (and, or, not, parentheses, = <> != > >= < <=, [not] in (list) or
 * [not] in param, [not] like, is [not] null, 'text' and number literals) and evaluates it per row.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.orm.query.QFilter;

final class RowCondition {

    private static final Pattern TOKEN = Pattern.compile(
            "\\s*('(?:[^']|'')*'|<>|!=|>=|<=|[=<>(),]|[A-Za-z_][\\w.]*|-?\\d+(?:\\.\\d+)?)");

    private final List<String> tokens = new ArrayList<>();
    private final Map<String, Object> params;
    private int pos;

    interface Node {
        boolean test(Row row);
    }

    private RowCondition(String expression, Map<String, Object> params) {
        this.params = params == null ? Collections.emptyMap() : params;
        Matcher matcher = TOKEN.matcher(expression);
        int end = 0;
        while (end < expression.length() && matcher.find(end) && matcher.start() == end) {
            tokens.add(matcher.group(1));
            end = matcher.end();
        }
        if (expression.substring(end).trim().length() > 0) {
            throw new IllegalArgumentException("cannot parse condition: " + expression);
        }
    }

    static Node parse(String expression, Map<String, Object> params) {
        RowCondition parser = new RowCondition(expression, params);
        Node node = parser.or();
        if (parser.pos != parser.tokens.size()) {
            throw new IllegalArgumentException("cannot parse condition: " + expression);
        }
        return node;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : null;
    }

    private boolean accept(String word) {
        if (word.equalsIgnoreCase(peek())) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw new IllegalArgumentException("expected " + word + " at " + peek());
        }
    }

    private Node or() {
        Node left = and();
        while (accept("or")) {
            Node a = left;
            Node b = and();
            left = row -> a.test(row) || b.test(row);
        }
        return left;
    }

    private Node and() {
        Node left = unary();
        while (accept("and")) {
            Node a = left;
            Node b = unary();
            left = row -> a.test(row) && b.test(row);
        }
        return left;
    }

    private Node unary() {
        if (accept("not")) {
            Node inner = unary();
            return row -> !inner.test(row);
        }
        if ("(".equals(peek())) {
            pos++;
            Node inner = or();
            expect(")");
            return inner;
        }
        return predicate();
    }

    private interface Operand {
        Object value(Row row);
    }

    private Operand operand() {
        String token = tokens.get(pos++);
        if (token.startsWith("'")) {
            String text = token.substring(1, token.length() - 1).replace("''", "'");
            return row -> text;
        }
        if (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-') {
            return row -> token;
        }
        return row -> row.get(token);
    }

    private Node predicate() {
        Operand left = operand();
        boolean negate = accept("not");
        if (accept("in")) {
            List<Operand> items = new ArrayList<>();
            if (accept("(")) {
                if (!accept(")")) {
                    do {
                        items.add(operand());
                    } while (accept(","));
                    expect(")");
                }
            } else {
                Object param = params.get(tokens.get(pos++));
                Collection<?> values = param instanceof Collection ? (Collection<?>) param : Collections.singleton(param);
                for (Object value : values) {
                    items.add(row -> value);
                }
            }
            return row -> {
                Object value = left.value(row);
                boolean found = false;
                for (Operand item : items) {
                    if (QFilter.compare(value, item.value(row)) == 0) {
                        found = true;
                        break;
                    }
                }
                return found != negate;
            };
        }
        if (accept("like")) {
            Operand pattern = operand();
            return row -> {
                Object value = left.value(row);
                String regex = ("" + pattern.value(row)).replaceAll("([\\\\.\\[\\]{}()*+?^$|])", "\\\\$1")
                        .replace("%", ".*").replace("_", ".");
                boolean match = value != null && Pattern.compile(regex, Pattern.DOTALL).matcher(value.toString()).matches();
                return match != negate;
            };
        }
        if (accept("is")) {
            boolean notNull = accept("not");
            expect("null");
            return row -> (left.value(row) == null) != notNull;
        }
        String op = tokens.get(pos++);
        Operand right = operand();
        return row -> {
            int cmp = QFilter.compare(left.value(row), right.value(row));
            switch (op) {
                case "=":
                    return cmp == 0;
                case "<>":
                case "!=":
                    return cmp != 0;
                case ">":
                    return cmp > 0;
                case ">=":
                    return cmp >= 0;
                case "<":
                    return cmp < 0;
                case "<=":
                    return cmp <= 0;
                default:
                    throw new IllegalArgumentException("unknown operator " + op);
            }
        };
    }
}
