/*
 * Checks that PermPageCacheUtil keeps its data in the PageCache of one page id. A second util
 * built on the same id sees what the first stored, while a different id sees nothing. page()
 * builds a util on this instance's unique page id, and undo() clears its controls after each test.
 * The tests cover assigned functions and their data permissions, dimension controls, group lists
 * and result sets, and the loading of HR business functions.
 */
package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

class PermPageCacheUtilTest {

    private final String pageId = "pagecachepage" + MemoryStore.nextId();

    private PermPageCacheUtil page() {
        return new PermPageCacheUtil(new PageCache(pageId, false));
    }

    @AfterEach
    void undo() {
        page().clearControl();
    }

    @Test
    void assignedFunctionsAndTheirDataPermissionsStayWithThePage() {
        PermPageCacheUtil util = page();
        // The key list already contains CustomFilter_OrgIds before anything is stored.
        assertTrue(util.getKeyList().contains("CustomFilter_OrgIds"));
        util.setAssignedHrBuCaSet(Set.of("11", "12"));
        util.addDataPerm("11", new RoleDataPermModel(11L));

        PermPageCacheUtil samePage = page();
        assertEquals(11L, samePage.getDataPerm("11").getHrBuCaFunc());
        assertEquals(Set.of("11"), samePage.getAllDataPerm().keySet());
        // A util on a different page id finds no data permission for the same key.
        assertNull(new PermPageCacheUtil(new PageCache(pageId + "x", false)).getDataPerm("11"));
        // Clearing through one util empties the data seen by the other, since both read the same
        // page cache.
        samePage.clearAllDataPerm();
        assertNull(util.getDataPerm("11"));
        // Field permission data that was never set reads as an empty map, not null.
        assertEquals(Map.of(), util.getFieldPermData());
    }

    @Test
    void dimensionControlsAreSharedUntilThePageClearsThem() {
        PermPageCacheUtil util = page();
        String control = PermPageCacheUtil.CONTROL_PREFIX + pageId;
        String groups = PermPageCacheUtil.GRP_CONTROL_PREFIX + pageId;
        String results = PermPageCacheUtil.DIM_RESULT_PREFIX + pageId;
        util.addControl(control, "g1", Map.of("dim", "5"));
        util.addControl(control, "g2", Map.of("dim", "6"));
        // Adding null for "g2" removes it, so only "g1" remains in getAllControl.
        util.addControl(control, "g2", null);
        util.setGrpControlList(groups, "g1", List.of("a", "b"));
        util.setDimResultSet(results, "g1", Set.of("x"));

        PermPageCacheUtil samePage = page();
        assertEquals(Map.of("dim", "5"), samePage.getControl(control, "g1"));
        assertEquals(Set.of("g1"), samePage.getAllControl(control).keySet());
        assertEquals(List.of("a", "b"), samePage.getGrpControlList(groups, "g1"));
        assertEquals(Set.of("x"), samePage.getDimResultSet(results));

        // clearControl empties controls, group lists and dimension results alike; the getters then
        // return empty collections, not null.
        samePage.clearControl();
        assertTrue(util.getAllControl(control).isEmpty());
        assertTrue(util.getGrpControlList(groups, "g1").isEmpty());
        assertTrue(util.getDimResultSet(results).isEmpty());
    }

    @Test
    void hrBusinessFunctionsAreLoadedOnceForThePage() {
        HRBaseServiceHelper funcs = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObject func = funcs.generateEmptyDynamicObject();
        func.set("number", "pagecachefunc" + MemoryStore.nextId());
        func.set("name", "Pagecache function");
        func.set("enable", "1");
        String funcId = String.valueOf(funcs.saveOne(func));

        // The first call loads the enabled function by its id and returns its name.
        assertEquals("Pagecache function", page().getAllHrBuCaMap().get(funcId).get("name"));
        funcs.deleteOne(Long.valueOf(funcId));
        // The function is deleted but still returned, so the map loaded earlier is served again
        // for this page instead of being queried anew.
        assertEquals("Pagecache function", page().getAllHrBuCaMap().get(funcId).get("name"));
    }
}
