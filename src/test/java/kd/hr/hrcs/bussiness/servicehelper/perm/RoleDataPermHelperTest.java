/*
 * Tests that a role saved through newRole can be loaded back into the role page's cache. The page
 * view is given the role id, and its cache is seeded with the function's assigned dimension and
 * function set before loadPermData runs. The checks then compare the loaded scope with what
 * RoleFixture fed to the save: org, dimension value, data rule and disabled dimension relation.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;

/** Loading a saved role's data scope into the role page. */
class RoleDataPermHelperTest {

    @Test
    void theSavedScopeOfARoleIsLoadedIntoThePageCache() {
        RoleFixture f = new RoleFixture();
        RoleBean bean = f.roleBean("ROLEL1");
        // item1 of the save result is the success flag; the role's id is set on the bean.
        assertTrue(SaveRoleServiceHelper.newRole(f.app, new RoleContext(), bean, new HashSet<>(),
                new ArrayList<>(List.of(f.funcPerm(f.p1))), f.permData("V1", null, f.p1), f.allHrBuCaMap(),
                f.fieldPerms("1"), new HashSet<>(Set.of(f.func)), f.assignedDim(), f.assignedEntityFunc(),
                new HashMap<>(), new HashMap<>(), new ArrayList<>(), f.assignScopes()).item1);
        ViewFixture page = new ViewFixture().param("roleId", bean.getId());
        PermPageCacheUtil cache = new PermPageCacheUtil(page.pageCache);
        // Dimension info is keyed by the dimension id as a string, the same form the fixture uses
        // for dimId.
        Map<String, Object> dimInfo = new HashMap<>();
        dimInfo.put("dimId", String.valueOf(f.dimension));
        dimInfo.put("dimensionNumber", "roledim");
        cache.setAssignedHrBuCaDim(Map.of(f.func, Map.of(String.valueOf(f.dimension), dimInfo)));
        cache.setAssignedHrBuCaSet(Set.of(f.func));

        RoleDataPermHelper.loadPermData(page.view, cache);

        RoleDataPermModel model = cache.getAllDataPerm().get(f.func);
        assertEquals(Set.of(String.valueOf(f.org)), model.getOrgMap().keySet());
        assertEquals(Boolean.TRUE, model.getOrgMap().get(String.valueOf(f.org)).get("includeSub"));
        DimModel dim = model.getDimGroupMap().values().iterator().next().getDimMap().values().iterator().next();
        assertEquals(String.valueOf(f.dimension), dim.getDimId());
        assertEquals("Org", dim.getName());
        assertEquals("haos_adminorg", dim.getDataSource());
        assertEquals(Set.of("V1"), dim.getDimValues().keySet());
        // The data rule is found under the key app#entity and then by the rule id.
        assertEquals(List.of(f.p1), model.getAppEntity2DataRules().get(f.app + "#" + f.entity).getDataRuleMap()
                .get(f.rule).getPermItem());
        assertEquals(Set.of(f.app + "#" + f.entity + "#org"),
                model.getRoleDimRelatDisableMap().get(String.valueOf(f.dimension)));
        // After loading, the cache also holds an original copy of the assigned dimensions, keyed
        // by function.
        assertEquals(Set.of(f.func), cache.getOriginalHrBuCaDim().keySet());
    }
}
