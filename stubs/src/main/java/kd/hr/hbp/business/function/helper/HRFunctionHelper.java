/*
 * Stand-in for the HR base layer's formula engine: evaluates a logical expression of true/false
 * literals with and/or/not (also && || !) and parentheses to a Boolean.
 */
package kd.hr.hbp.business.function.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;

public class HRFunctionHelper {

    public static Object executeFunction(String expression, Map<String, Object> params) {
        Parser parser = new Parser(tokens(expression));
        boolean value = parser.or();
        if (parser.pos != parser.tokens.size()) {
            throw new KDBizException("Cannot evaluate expression: " + expression);
        }
        return value;
    }

    private static List<String> tokens(String expression) {
        List<String> tokens = new ArrayList<>();
        String text = expression.replace("&&", " and ").replace("||", " or ").replace("(", " ( ")
                .replace(")", " ) ").replace("!", " not ");
        for (String token : text.trim().split("\\s+")) {
            if (!token.isEmpty()) {
                tokens.add(token.toLowerCase(Locale.ROOT));
            }
        }
        return tokens;
    }

    private static final class Parser {
        private final List<String> tokens;
        private int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        private boolean take(String token) {
            if (pos < tokens.size() && tokens.get(pos).equals(token)) {
                pos++;
                return true;
            }
            return false;
        }

        boolean or() {
            boolean value = and();
            while (take("or")) {
                value = and() | value;
            }
            return value;
        }

        boolean and() {
            boolean value = unary();
            while (take("and")) {
                value = unary() & value;
            }
            return value;
        }

        boolean unary() {
            if (take("not")) {
                return !unary();
            }
            if (take("(")) {
                boolean value = or();
                if (!take(")")) {
                    throw new KDBizException("Missing ) in expression");
                }
                return value;
            }
            if (take("true")) {
                return true;
            }
            if (take("false")) {
                return false;
            }
            throw new KDBizException("Unexpected token in expression: " + (pos < tokens.size() ? tokens.get(pos) : "end"));
        }
    }
}
