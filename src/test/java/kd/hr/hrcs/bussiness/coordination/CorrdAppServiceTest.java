/*
 * Checks CorrdAppService and CoordBizObjService on app configs that link an admin org to
 * coordination business objects. Two configs share one org, one enabled and one disabled, so the
 * test can tell the enabled-only existence check from the queries, which return every matching
 * config.
 */
package kd.hr.hrcs.bussiness.coordination;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;

class CorrdAppServiceTest {

    @Test
    void appConfigsOfAnOrgAndBusinessObjectAreFoundWhenEnabled() {
        long org = StrategyFixture.adminOrg("CA" + newId(), 0L);
        DynamicObject bizObj = save("hrcs_coordbizobject", "number", "CAB" + newId(), "name", "object");
        DynamicObject disabledObj = save("hrcs_coordbizobject", "number", "CAD" + newId(), "name", "other");
        DynamicObject cfg = save("hrcs_coordappcfg", "org", org, "coordbizobject", bizObj.getLong("id"), "enable", "1");
        save("hrcs_coordappcfg", "org", org, "coordbizobject", disabledObj.getLong("id"), "enable", "0");

        // isExists matches on both org and business object, and it counts only configs whose
        // enable is "1".
        assertTrue(CorrdAppService.isExists(org, bizObj.getLong("id")));
        assertFalse(CorrdAppService.isExists(org, disabledObj.getLong("id")), "a disabled config does not count");
        DynamicObjectCollection byId = CorrdAppService.query(List.of(cfg.getPkValue()));
        assertEquals(1, byId.size());
        // The query by primary key returns the joined org and business object names; only six
        // characters are compared because the generated number follows "org CA" in the name the
        // test expects.
        assertEquals("org CA", byId.get(0).getString("org.name").substring(0, 6));
        assertEquals("object", byId.get(0).getString("coordbizobject.name"));
        // A plain org filter returns both configs, the disabled one included.
        assertEquals(2, CorrdAppService.query(new QFilter[]{new QFilter("org", "=", org)}).size());
        assertEquals("object", CoordBizObjService.load(bizObj.getPkValue()).getString("name"));
    }
}
