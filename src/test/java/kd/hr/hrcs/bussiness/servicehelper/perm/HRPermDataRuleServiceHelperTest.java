/*
 * Checks which permission items a role's data-rule page offers for an entity. The main page's
 * cache gets three function-permission entries (p1, p2 and a list item) and a data rule for p1,
 * and the list item is also saved as a perm_permitem row. buildControlItem is expected to put
 * "checkall" first, then p1 and p2 only. getPermItemMapInfoList with FALSE is expected to drop p1,
 * which already has a rule, leaving p2 with its id lowercased as key.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/** The permission items a data rule can be set for, on the data-rule page of a role. */
class HRPermDataRuleServiceHelperTest {

    /**
     * Sorting the ids makes the comparisons independent of the order the helper returns items in.
     */
    private static List<String> ids(List<Map<String, String>> items) {
        return items.stream().map(item -> item.get("id")).sorted().collect(Collectors.toList());
    }

    @Test
    void itemsGrantedOnTheEntityAreOfferedWithoutThoseHavingARuleAlready() {
        RoleFixture f = new RoleFixture();
        ViewFixture main = new ViewFixture();
        PermPageCacheUtil cache = new PermPageCacheUtil(main.pageCache);
        Map<String, String> listItem = f.funcPerm("4730fc9f000003ae");
        cache.updateFuncPermDataList(List.of(f.funcPerm(f.p1), f.funcPerm(f.p2), listItem));
        // Gives p1 a data rule, which is why p1 is missing from the free list.
        cache.addAllDataPerm(f.permData("V1", null, f.p1));
        RoleFixture.save("perm_permitem", "4730fc9f000003ae", "number", "list", "name", "List");
        ViewFixture rulePage = new ViewFixture().param("mainPageId", main.pageId).param("currentHRbuCaFunc", f.func);

        List<Map<String, String>> all = HRPermDataRuleServiceHelper.buildControlItem(rulePage.view, f.entity, f.app);
        List<Map<String, String>> free = HRPermDataRuleServiceHelper.getPermItemMapInfoList(rulePage.view, f.entity,
                f.app, Boolean.FALSE);

        assertEquals("checkall", all.get(0).get("id"));
        // subList(1, ...) skips the leading "checkall" entry; the list item granted above is not
        // among the expected ids.
        assertEquals(ids(List.of(Map.of("id", f.p1), Map.of("id", f.p2))), ids(all.subList(1, all.size())));
        assertEquals(List.of(f.p2), ids(free));
        assertEquals(f.p2.toLowerCase(java.util.Locale.ROOT), free.get(0).get("key"));
    }
}
