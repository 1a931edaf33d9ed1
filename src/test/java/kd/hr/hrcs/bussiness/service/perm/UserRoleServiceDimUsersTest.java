/*
 * Checks which holders of a role UserRoleService.getUserListByDims returns for given values of a
 * department dimension. Setup registers an entity whose dept field is controlled by a basedata
 * dimension and gives the role the group value "71". It gives one holder a plain assignment and
 * the other a custom-enabled assignment with its own group value "72", so each holder passes
 * through a different scope. The users helper sends values keyed by the dimension number, and the
 * answer map is read for "userIds", "code" and "msg". Metadata and the permission cache are reset
 * around each test.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckFixture;

/** Which holders of a role pass the given dimension values. */
class UserRoleServiceDimUsersTest {

    /**
     * The entity name carries a fresh id, so each test instance gets its own entity name.
     */
    private final PermCheckFixture f = new PermCheckFixture("dimusers_ent" + MemoryStore.nextId());
    private String role;
    private String dimNumber;
    private long roleUser;
    private long customUser;

    @BeforeEach
    void setUp() {
        MainEntityType type = new MainEntityType(f.entity);
        type.setPrimaryKey(new LongProp("id"));
        type.addProperty(new BasedataProp("dept", "dimusers_dept"));
        type.addProperty(new OrgProp("org", null));
        type.setMainOrg("org");
        EntityMetadataCache.register(f.entity, type);
        // Cleared after registering, so the service reads the type just registered.
        HRPermCacheMgr.clearAllCache();
        long deptDim = PermCheckFixture.dimension("basedata", "checkbox", "dimusers_dept");
        // The service keys dimension values by the dimension's number, not its id, so the number
        // is read back from the saved record.
        dimNumber = new HRBaseServiceHelper("hrcs_dimension").queryOne(deptDim).getString("number");
        f.control("dept", deptDim, "all");
        role = f.role("0");
        f.roleDimension(role, deptDim);
        f.group("hrcs_roledimgrp", "role", role, deptDim, "71");
        roleUser = MemoryStore.nextId();
        customUser = MemoryStore.nextId();
        f.assign(roleUser, role, false);
        // The custom-enabled relation gets its own group of "72": the test expects this holder on
        // 72 only and the plain holder on 71 only.
        long customRelat = f.assign(customUser, role, true);
        f.group("hrcs_userroledimgrp", "userrolerelat", customRelat, deptDim, "72");
    }

    @AfterEach
    void tearDown() {
        EntityMetadataCache.register(f.entity, null);
        HRPermCacheMgr.clearAllCache();
    }

    private Map<String, Object> users(String roleNumber, Object... deptValues) {
        Map<String, List<Object>> dimValues = new HashMap<>();
        // With no values the map stays empty; the second test expects every holder back in that
        // case.
        if (deptValues.length > 0) {
            dimValues.put(dimNumber, Arrays.asList(deptValues));
        }
        return UserRoleService.getUserListByDims(f.app, f.entity, roleNumber, dimValues);
    }

    @Test
    void holdersPassByTheRoleScopeOrTheirOwnCustomScope() {
        assertEquals(Collections.singletonList(roleUser), users(role, "71").get("userIds"));
        // The value is passed as a Long here and as a String for 71; both are expected to match.
        assertEquals(Collections.singletonList(customUser), users(role, 72L).get("userIds"));
        assertEquals(Collections.emptyList(), users(role, "73").get("userIds"));
        assertEquals("200", users(role, "71").get("code"));
        // Both values are asked for, but the given user list holds only roleUser, so only it comes
        // back.
        assertEquals(Arrays.asList(roleUser), UserRoleService.getUserListByDimsAndGivenUsers(f.app, f.entity, role,
                Collections.singletonMap(dimNumber, Arrays.asList("71", "72")), Collections.singletonList(roleUser)).get("userIds"));
    }

    @Test
    void withoutValuesEveryHolderCountsAndUnknownOrDimensionlessRolesFail() {
        assertEquals(2, ((List<?>) users(role).get("userIds")).size());
        assertEquals("500", users("dimusers_no_such_role", "71").get("code"));
        // A fresh role with a holder but no hrcs_roledimension row; the service is expected to
        // answer code 500 with the "role has no dim" message.
        String bare = f.role("0");
        f.assign(roleUser, bare, false);
        Map<String, Object> noDim = users(bare, "71");
        assertEquals("500", noDim.get("code"));
        assertEquals("role has no dim, please config", noDim.get("msg"));
    }
}
