/*
 * Checks the grid that lists the fields one dimension controls on a role's entities, and how
 * switched-off fields go back to the parent page. The main page's cache gets the role's function
 * permissions and the entity-to-function map, and the main page id is passed to the grid view as
 * the "mainPageId" parameter. In-memory metadata for the grid form is registered before
 * fillEntryentity runs, so the view has an entry to fill. After the only row is switched off,
 * returnDataToParent is expected to return a map with that field's key, the dimension id as a
 * string, enableCard false and the row index unchanged.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;

/** The grid of fields one dimension controls on the role's entities, and switching fields off. */
class EntityCtrlViewHelperTest {

    /**
     * The form name used to register the grid metadata; the after-each hook registers null under
     * it so the metadata does not leak into other tests.
     */
    private static final String GRID = "ctrlview_entityctrlgrid";

    @AfterEach
    void unregister() {
        EntityMetadataCache.register(GRID, null);
    }

    @Test
    void theFieldsOfTheDimensionAreListedAndTheOnesSwitchedOffReturned() {
        RoleFixture f = new RoleFixture();
        ViewFixture main = new ViewFixture();
        // Fills the main page's cache, which the grid view can reach only through the mainPageId
        // parameter set below.
        PermPageCacheUtil cache = new PermPageCacheUtil(main.pageCache);
        cache.updateFuncPermDataList(List.of(f.funcPerm(f.p1)));
        cache.setEntityBuCaFuncMap(f.assignedEntityFunc());
        // the grid form's metadata: one entry with the fields of a controlled entity field
        EntryType gridRow = new EntryType("entryentity");
        // The grid row declares every field the assertions read and the test writes, among them
        // entitytype, propkey, app, ismust and enable.
        for (String field : List.of("entitytype", "propname", "propkey", "dimension", "app", "appbasedata", "ismust",
                "issyspreset", "enable", "description", "authrange", "structproject")) {
            gridRow.addProperty(new DynamicProperty(field));
        }
        MainEntityType gridType = new MainEntityType(GRID);
        gridType.addProperty(new EntryProp("entryentity", gridRow));
        EntityMetadataCache.register(GRID, gridType);
        // rowIndex 3 is expected to come back unchanged in the return data, and dimId is expected
        // back as a string.
        ViewFixture grid = new ViewFixture(GRID).param("dimId", f.dimension).param("mainPageId", main.pageId)
                .param("currentHRbuCaFunc", f.func).param("parentCard", Boolean.TRUE).param("viewstatus", "0")
                .param("rowIndex", 3);

        EntityCtrlViewHelper.fillEntryentity(grid.view);

        DynamicObjectCollection rows = grid.view.getModel().getEntryEntity("entryentity");
        assertEquals(1, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals(f.entity, row.getString("entitytype"));
        assertEquals("org", row.getString("propkey"));
        assertEquals(f.app, row.getString("app"));
        assertTrue(row.getBoolean("enable"));
        assertEquals("1", row.getString("ismust"));

        // Switching this row off is what puts its field key into the resultSet of the return data.
        row.set("enable", false);
        EntityCtrlViewHelper.returnDataToParent(grid.view);

        Map<?, ?> result = (Map<?, ?>) grid.view.getReturnData();
        // Each key joins the app, the entity and the field key with "#", for example
        // app#entity#org.
        assertEquals(Set.of(f.app + "#" + f.entity + "#org"), result.get("resultSet"));
        assertEquals(String.valueOf(f.dimension), result.get("dimId"));
        assertFalse((Boolean) result.get("enableCard"));
        assertEquals(3, result.get("rowIndex"));
    }
}
