/* Stand-in for the host platform: a parsed formula expression; here the variables (field paths) it names. */
package kd.bos.entity.formula;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BOSExpression {

    private static final Pattern NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_.]*(\\s*\\()?");
    private static final Set<String> WORDS = Set.of("and", "or", "not", "in", "is", "null", "true", "false", "like");

    private final String expression;

    public BOSExpression(String expression) {
        this.expression = expression;
    }

    /** Names in the expression outside string literals, that are neither functions nor key words. */
    public Set<String> getVars() {
        Set<String> vars = new LinkedHashSet<>();
        String text = expression.replaceAll("'(?:[^']|'')*'|\"(?:[^\"\\\\]|\\\\.)*\"", " ");
        Matcher matcher = NAME.matcher(text);
        while (matcher.find()) {
            String name = matcher.group();
            if (matcher.group(1) == null && !WORDS.contains(name.toLowerCase(Locale.ROOT))) {
                vars.add(name);
            }
        }
        return vars;
    }
}
