/*
 * Checks three helpers that work out which structure projects and admin orgs a user may see for
 * the field "adminorg", using OrgTeamCheckFixture's two projects and its role granting admin org A
 * with its subtree. A user without any assignment is expected to get all-org permission, or every
 * configured project. After each test the fixture's rows are deleted and the permission cache is
 * emptied.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.AuthorizedStructResult;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;

class HROrgTeamServiceHelperTest {

    private final OrgTeamCheckFixture o = new OrgTeamCheckFixture();
    private final long user = MemoryStore.nextId();

    @AfterEach
    void undo() {
        // The fixture's project and structure rows live in shared tables, so they are removed
        // before the cache is cleared.
        o.undo();
        HRPermCacheMgr.clearAllCache();
    }

    @Test
    void orgTeamsPerStructureProjectAreTheGrantedOrgsWithTheirSubtree() {
        o.f.assign(user, o.role, false);
        AuthorizedOrgTeamResult result = HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(user, o.f.app, o.entity,
                o.f.item, "adminorg", "list", null, null);
        assertFalse(result.isHasAllOrgPerm());
        // A and its sub org A2 (R!A!A2) are granted, but not R!B.
        assertEquals(Set.of(o.adminOrg, o.subOrg), new HashSet<>(result.getHasPermOrgTeamMap().get(o.structProject)));
        // A project the role does not grant maps to an empty list rather than being absent.
        assertEquals(List.of(), result.getHasPermOrgTeamMap().get(o.otherStructProject));

        // A fresh user id with no role assignment is expected to have permission on all orgs.
        assertTrue(HROrgTeamServiceHelper.calAuthorizedOrgTeamsResult(MemoryStore.nextId(), o.f.app, o.entity,
                o.f.item, "adminorg", "list", null, null).isHasAllOrgPerm());
    }

    @Test
    void structureProjectsAreThoseOfTheOrgAppThatTheRolesGrant() {
        o.f.assign(user, o.role, false);
        AuthorizedStructResult result = HRUserStructProjectServiceHelper.calUserStructProjects(user, o.f.app, o.entity,
                o.f.item, "adminorg", "list", new HashMap<>());
        assertEquals(List.of(o.structProject), result.getStructProjectIds());

        AuthorizedStructResult noRole = HRUserStructProjectServiceHelper.calUserStructProjects(MemoryStore.nextId(),
                o.f.app, o.entity, o.f.item, "adminorg", "list", new HashMap<>());
        // Without a role, every project configured for the field is returned, in creation order.
        assertEquals(List.of(o.structProject, o.otherStructProject), noRole.getStructProjectIds());
    }

    @Test
    void authorizedAdminOrgsAreExpandedInTheAskedStructureProjects() {
        o.f.assign(user, o.role, false);
        Map<String, Object> customParam = new HashMap<>();
        // This key limits the lookup to the listed structure projects.
        customParam.put("hr_dataperm_structprojectid", List.of(o.structProject));
        AuthorizedOrgResult result = HRAdminOrgServiceHelper.getAuthorizedAdminOrgs(user, o.f.app, o.entity, o.f.item,
                "adminorg", "list", customParam);
        assertFalse(result.isHasAllOrgPerm());
        assertEquals(Set.of(o.adminOrg, o.subOrg), new HashSet<>(result.getHasPermOrgs()));
        // The helper writes needHisVer back into the caller's map; the test reads it from the same
        // map.
        assertEquals(false, customParam.get("needHisVer"));
    }
}
