/*
 * Reshapes the text of a function definition. createMethodExp keeps only what follows the first
 * '{' and joins the remaining non-blank trimmed lines with newlines. formatMethodExp re-lays the
 * body token by token. parseLineText splits each line at braces, parentheses, commas, semicolons
 * and spaces. addCodeStr then writes the pending text and the delimiter, adding spaces, newlines
 * and tab indentation. One Stack of '{' shared across all lines of a call tracks depth, and
 * unmatched braces either way raise KDBizException.
 */
package kd.hr.hrcs.bussiness.formula.function;

import java.util.Stack;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 函数定义拆分与格式化工具类
 */
public class FuncDefineSplitHelper {
    private static final String LEFTBRACE = "{";
    private static final String RIGHTBRACE = "}";
    private static final char EMPTY = ' ';
    private static final String EMPTYSTRING = " ";
    private static final String COMMA = ",";
    private static final Character LPARENTHESES = Character.valueOf('(');
    private static final String RPARENTHESES = ")";
    
    /**
     * Lines before the one holding the first '{' are dropped, and on that line only text after the
     * brace is kept. For example, "f(a) { x=1;" contributes " x=1;". Later lines are kept whole,
     * including any closing '}'.
     */
    @ExcludeFromJacocoGeneratedReport
    public static String createMethodExp(String funcExp) {
        // The literal matches a backslash followed by the letter t, not a tab character, so only
        // that two-character text becomes four spaces.
        funcExp = funcExp.replace("\\t", "    ");
        String[] lines = funcExp.split("\\r?\\n");
        String lineText = null;
        StringBuilder methodStr = new StringBuilder();
        boolean firstLeftBrace = false;
        int i = 0;
        for (int size = lines.length; i < size; i++) {
            lineText = lines[i].trim();
            if (!HRStringUtils.isEmpty(lineText)) {
                int len;
                if (!firstLeftBrace) {
                    int index = 0;
                    for (len = lineText.length(); index < len; index++) {
                        String ch = String.valueOf(lineText.charAt(index));
                        if (HRStringUtils.equals(ch, LEFTBRACE)) {
                            firstLeftBrace = true;
                            break;
                        }
                    }
                    if (index < len - 1)
                        methodStr.append(lineText.substring(index + 1, len));
                    continue;
                }
                // The first kept line gets no leading newline, so the result never begins with a
                // line break.
                if (methodStr.length() == 0) {
                    methodStr.append(lineText);
                    continue;
                }
                methodStr.append('\n').append(lineText);
            }
        }
        return methodStr.toString();
    }
    
    
    
    public static String formatMethodExp(String funcExp) {
        funcExp = funcExp.replace("\\t", "    ");
        String[] lines = funcExp.split("\\r?\\n");
        String lineText = null;
        StringBuilder methodStr = new StringBuilder();
        Stack<String> leftBraceStack = new Stack<>();
        int size = lines.length;
        for (int i = 0; i < size; i++) {
            lineText = lines[i].trim();
            if (!HRStringUtils.isEmpty(lineText))
                parseLineText(methodStr, lineText, leftBraceStack);
        }
        // Leftover entries mean more '{' than '}' across the whole text. An extra '}' is caught
        // earlier, in parseLineText.
        if (!leftBraceStack.isEmpty())
            throw new KDBizException(ResManager.loadKDString("函数体存在错误，存在多余的左大括号{", "FuncDefineSplitHelper_0", "swc-hsbs-business"));
        return methodStr.toString().trim();
    }

    /**
     * fromIndex marks the start of the pending token not yet written. Each delimiter flushes
     * lineText from fromIndex up to the delimiter, then moves fromIndex just past it.
     */
    private static void parseLineText(StringBuilder methodStr, String lineText, Stack<String> leftBraceStack) {
        int len = lineText.length();
        int index = 0;
        int fromIndex = 0;
        int toIndex = 0;
        while (index < len) {
            String ch = String.valueOf(lineText.charAt(index));
            String s;
            if (HRStringUtils.equals(ch, LEFTBRACE)) {
                leftBraceStack.push(ch);
                toIndex = index;
                s = ch;
                addCodeStr(s, methodStr, lineText, fromIndex, toIndex, leftBraceStack);
                fromIndex = index + 1;
            } else if (HRStringUtils.equals(ch, RIGHTBRACE)) {
                if (leftBraceStack.isEmpty())
                    throw new KDBizException(ResManager.loadKDString("函数体存在错误，存在多余的右大括号}", "FuncDefineSplitHelper_1", "swc-hsbs-business"));
                leftBraceStack.pop();
                // Drops one tab written after the previous line ended, so the '}' sits one level
                // shallower than the lines it closes.
                if (methodStr.length() != 0 && '\t' == methodStr.charAt(methodStr.length() - 1))
                    methodStr.deleteCharAt(methodStr.length() - 1);
                toIndex = index;
                s = ch;
                addCodeStr(s, methodStr, lineText, fromIndex, toIndex, leftBraceStack);
                fromIndex = index + 1;
            } else if (HRStringUtils.equals(ch, String.valueOf(LPARENTHESES)) || HRStringUtils.equals(ch, ")") ||
                HRStringUtils.equals(ch, ",") || HRStringUtils.equals(ch, ";")) {
                toIndex = index;
                s = ch;
                addCodeStr(s, methodStr, lineText, fromIndex, toIndex, leftBraceStack);
                fromIndex = index + 1;
            } else if (HRStringUtils.equals(ch, EMPTYSTRING)) {
                // A space after a token flushes that token with one separating space. A space with
                // nothing pending, such as the second of two, is appended directly, so runs of
                // spaces are kept.
                if (fromIndex < index) {
                    toIndex = index;
                    s = ch;
                    addCodeStr(s, methodStr, lineText, fromIndex, toIndex, leftBraceStack);
                } else {
                    methodStr.append(EMPTY);
                }
                fromIndex = index + 1;
            }
            index++;
        }
        // Copies text after the last delimiter to the end of the line, e.g. "b" in "a,b".
        if (fromIndex < len) {
            if (toIndex < len)
                toIndex = len;
            methodStr.append(lineText, fromIndex, toIndex);
            methodStr.append(EMPTY);
        }
    }

    
    /**
     * Example with "if(x){". '(' flushes "if", giving "if(", and ')' flushes "x", giving "if(x)".
     * Then '{' with nothing pending adds a space because the last character is ')', giving "if(x)
     * {". A newline and one tab follow, since the stack already holds that brace.
     */
    private static void addCodeStr(String key, StringBuilder methodStr, String lineText, int fromIndex, int toIndex,
        Stack<String> leftBraceStack) {
        methodStr.append(lineText, fromIndex, toIndex);
        if (!"}".equals(key) && !";".equals(key) && !String.valueOf(LPARENTHESES).equals(key) && !")".equals(key) &&
            !",".equals(key) && methodStr.length() != 0 && !LPARENTHESES.equals(Character.valueOf(methodStr.charAt(methodStr.length() - 1))) &&
            EMPTY != methodStr.charAt(methodStr.length() - 1))
            methodStr.append(EMPTY);
        if (!HRStringUtils.equals(key, EMPTYSTRING))
            methodStr.append(key);
        // Line breaks occur only when '{', '}' or ';' ends the trimmed line. For '}' the pop has
        // already happened, so the tabs reflect the outer depth.
        if (("{".equals(key) || "}".equals(key) || ";".equals(key)) && lineText.length() - 1 == toIndex) {
            methodStr.append('\n');
            for (int i = 0; i < leftBraceStack.size(); i++)
                methodStr.append('\t');
        }
    }
}
