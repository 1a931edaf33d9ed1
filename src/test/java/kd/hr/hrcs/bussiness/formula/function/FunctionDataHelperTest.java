/*
 * Tests FunctionDataHelper and FuncDefineSplitHelper against function types and functions saved
 * through HRBaseServiceHelper before each test. The fixture has one app, fdh_app, and four types:
 * two general ones with scope "1", an app type with scope "2" listing fdh_app in its appscope, and
 * a scope "2" type listing no app. Five functions hang under these types, and one of them is
 * disabled. Every saved id is recorded in saved so the after-each hook can delete it. Results are
 * narrowed to the fdh_ prefix so other stored functions do not disturb the comparisons.
 */
package kd.hr.hrcs.bussiness.formula.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class FunctionDataHelperTest {

    /**
     * Entity name and id of every object saved in the test, in save order, for deletion
     * afterwards.
     */
    private final List<Object[]> saved = new ArrayList<>();

    private Object save(String entity, Object... pairs) {
        return store(entity, null, pairs);
    }

    /** Saves the object; the multi-base-data field appscope, when apps are given, holds them. */
    private Object store(String entity, Object[] apps, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        // Pairs alternate field name and value, so their count must be even; an odd count fails
        // when pairs[i + 1] runs past the end.
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        for (Object app : apps == null ? new Object[0] : apps) {
            object.getDynamicObjectCollection("appscope").addNew().set("fbasedataid", app);
        }
        Object id = helper.saveOne(object);
        saved.add(new Object[]{entity, id});
        return id;
    }

    /**
     * Creates an enabled function type whose name is its number plus "-name"; the scope goes into
     * rgfscopetype and the apps into appscope.
     */
    private Object type(String number, String scope, Object... apps) {
        return store("hrcs_functiontype", apps, "number", number, "name", number + "-name", "enable", "1",
                "rgfscopetype", scope);
    }

    /**
     * Saves a function in status "C" under the given type as its group, with uniqueCode, name and
     * number all set to the code.
     */
    private void function(String code, Object group, String enable) {
        save("hrcs_function", "uniqueCode", code, "name", code, "number", code, "group", group, "enable", enable,
                "status", "C");
    }

    @BeforeEach
    void feed() {
        Object app = save("bos_devportal_bizapp", "number", "fdh_app");
        Object general = type("FDH_GEN", "1");
        Object appType = type("FDH_APP", "2", app);
        Object excluded = type("FDH_EXT", "1");
        Object otherApp = type("FDH_OTHER", "2");
        function("fdh_gen_on", general, "1");
        function("fdh_gen_off", general, "0");
        function("fdh_app_on", appType, "1");
        function("fdh_ext_on", excluded, "1");
        function("fdh_other_on", otherApp, "1");
    }

    @AfterEach
    void clean() {
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
    }

    private static List<String> codes(DynamicObject[] functions) {
        return Arrays.stream(functions).map(f -> f.getString("uniqueCode")).filter(c -> c.startsWith("fdh_"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void anAppSeesGeneralAndItsOwnEnabledFunctionsLessTheExcludedTypes() {
        // fdh_app sees the general types and its own app type, minus FDH_EXT, which is excluded by
        // type number. fdh_gen_off is left out because it is disabled, and fdh_other_on because
        // its type lists no app.
        assertEquals(List.of("fdh_app_on", "fdh_gen_on"),
                codes(FunctionDataHelper.getFunctionArrayByAppNumber("fdh_app", false, Set.of("FDH_EXT"), null)));
        assertEquals(List.of("fdh_app_on", "fdh_ext_on", "fdh_gen_on"),
                codes(FunctionDataHelper.getFunctionArrayByAppNumber("fdh_app", false, null, null)));
        // excluded by name, and an unknown app keeps the general types only
        assertEquals(List.of("fdh_ext_on"),
                codes(FunctionDataHelper.getFunctionArrayByAppNumber("fdh_none", false, null, Set.of("FDH_GEN-name"))));
    }

    @Test
    void theTreeHoldsEveryFunctionOfTheAppThenOneNodePerGroup() {
        List<TreeNodeItem> nodes = FunctionDataHelper.getAllFunctionTreeItemByAppNumber("fdh_app", Set.of("FDH_EXT"), null);

        // Functions appear under their unique code and groups as "FC_" plus the type number, hence
        // the filter on both cases of the prefix.
        List<String> ids = nodes.stream().map(TreeNodeItem::getId).filter(id -> id.contains("fdh_") || id.contains("FDH_"))
                .sorted().collect(Collectors.toList());
        // Unlike the array call, the tree keeps the disabled fdh_gen_off. FDH_EXT's group and
        // function are excluded, and FDH_OTHER never shows for fdh_app.
        assertEquals(List.of("FC_FDH_APP", "FC_FDH_GEN", "fdh_app_on", "fdh_gen_off", "fdh_gen_on"), ids);
        TreeNodeItem group = nodes.stream().filter(n -> "FC_FDH_GEN".equals(n.getId())).findFirst().get();
        assertEquals("FDH_GEN-name", group.getName());
        // Groups carry the type name and hang under the root node "FC".
        assertEquals("FC", group.getParentId());
    }

    @Test
    void aFunctionBodyIsReLaidAndUnbalancedBracesAreRefused() {
        // The signature line up to its brace is dropped, each remaining line is trimmed and blank
        // lines are removed, and the rest is joined with "\n"; the closing brace stays on the last
        // line.
        String body = FuncDefineSplitHelper.createMethodExp("func a(x) {\n  if (x) { return 1; }\n\n return 0; }");
        assertEquals("if (x) { return 1; }\nreturn 0; }", body);
        // Formatting puts a space before an opening brace and indents the body by one tab per
        // level.
        assertEquals("if(x) {\n\treturn 1;\n}", FuncDefineSplitHelper.formatMethodExp("if(x){\n  return 1;\n}"));
        // A missing closing brace and a stray closing brace both raise KDBizException.
        assertThrows(KDBizException.class, () -> FuncDefineSplitHelper.formatMethodExp("if (x) { return 1;"));
        assertThrows(KDBizException.class, () -> FuncDefineSplitHelper.formatMethodExp("return 1; }"));
    }
}
