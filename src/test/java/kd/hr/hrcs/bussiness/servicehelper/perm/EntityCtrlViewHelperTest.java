package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/** The grid of fields one dimension controls on the role's entities, and switching fields off. */
class EntityCtrlViewHelperTest {

    @Test
    void theFieldsOfTheDimensionAreListedAndTheOnesSwitchedOffReturned() {
        RoleFixture f = new RoleFixture();
        ViewFixture main = new ViewFixture();
        PermPageCacheUtil cache = new PermPageCacheUtil(main.pageCache);
        cache.updateFuncPermDataList(List.of(f.funcPerm(f.p1)));
        cache.setEntityBuCaFuncMap(f.assignedEntityFunc());
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType("entryentity"), null);
        ViewFixture grid = new ViewFixture().param("dimId", f.dimension).param("mainPageId", main.pageId)
                .param("currentHRbuCaFunc", f.func).param("parentCard", Boolean.TRUE).param("viewstatus", "0")
                .param("rowIndex", 3).withModel(new HashMap<>(), rows);

        EntityCtrlViewHelper.fillEntryentity(grid.view);

        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(f.entity, row.getString("entitytype"));
        assertEquals("org", row.getString("propkey"));
        assertEquals(f.app, row.getString("app"));
        assertTrue(row.getBoolean("enable"));
        assertEquals("1", row.getString("ismust"));

        row.set("enable", false);
        EntityCtrlViewHelper.returnDataToParent(grid.view);

        Map<?, ?> result = (Map<?, ?>) grid.returned.get(0);
        assertEquals(Set.of(f.app + "#" + f.entity + "#org"), result.get("resultSet"));
        assertEquals(String.valueOf(f.dimension), result.get("dimId"));
        assertFalse((Boolean) result.get("enableCard"));
        assertEquals(3, result.get("rowIndex"));
    }
}
