/*
 * Checks the lookups that report which dimensions an entity's fields are controlled by. It also
 * checks which roles hold given permission items. Both use a fixture that is bound to a fresh
 * entity.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.perm.check.helper.UserRoleServiceHelper;
import kd.hr.hrcs.common.model.RelatePermInfo;

class RoleDimRelatServiceTest {

    private final String entity = "dimrelatemp" + MemoryStore.nextId();
    private final PermCheckFixture f = new PermCheckFixture(entity);

    @Test
    void entityControlsAreListedPerEntityWithTheirDimensionsAndFields() {
        long deptDim = PermCheckFixture.dimension("basedata", "checkbox", "dimrelatdept");
        long orgDim = PermCheckFixture.dimension("hrbu", "tree", null);
        f.control("dept", deptDim, "all");
        f.control("org", orgDim, "list");

        Map<String, List<Map<String, Object>>> result =
                RoleDimRelatService.getEntityDimList(new QFilter("entitytype.number", "=", entity));

        assertEquals(Set.of(entity), result.keySet());
        // The entries come back in the order the controls were created, and neither control is
        // marked must.
        assertEquals(List.of(Map.of("dim", deptDim, "ismust", false, "propkey", "dept"),
                Map.of("dim", orgDim, "ismust", false, "propkey", "org")), result.get(entity));
    }

    @Test
    void rolesHoldingItemsAreFoundForSetsOfAppsEntitiesAndItems() {
        String role = f.role("0");
        RelatePermInfo incomplete = new RelatePermInfo(entity, f.app, f.item, entity, null, f.item);
        // The list is copied into an ArrayList because the call removes entries from the list it
        // is given, which List.of would refuse.
        List<RelatePermInfo> mainPermInfos = new java.util.ArrayList<>(List.of(incomplete,
                new RelatePermInfo(entity, f.app, f.item, entity, f.app, f.item)));

        List<RelatePermInfo> result = UserRoleServiceHelper.queryRoleIdSetByPermItemSet(Set.of(f.app), Set.of(entity),
                Set.of(f.item), mainPermInfos);

        // The entry whose app is null has been taken out of the caller's list, and only the
        // complete entry is matched to the role.
        assertEquals(1, mainPermInfos.size());
        assertEquals(1, result.size());
        assertEquals(role, result.get(0).getRole());
        assertEquals(List.of(f.app, entity, f.item),
                List.of(result.get(0).getAppId(), result.get(0).getEntityNum(), result.get(0).getPermId()));
    }
}
