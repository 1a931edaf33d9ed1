/*
 * Checks one level of the lazily loaded org-team tree that PermLazyOTTreeHelper returns for the
 * current user's admin groups. Each test builds an OrgTeamFixture with a given group level, asks
 * for the children of one node in the fixture's project, and checks which orgs come back and how
 * they are flagged for permission and leaf state. The fixture switches the request's user, so
 * every test closes it afterwards.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.ot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.hr.hrcs.common.model.OrgTeamTreeBean;

class PermLazyOTTreeHelperTest {

    private OrgTeamFixture f;

    @AfterEach
    void undo() {
        // Restores the request's user, which the fixture and some tests change.
        f.close();
    }

    private static Map<Long, OrgTeamTreeBean> byId(List<OrgTeamTreeBean> beans) {
        // toMap throws on a repeated id, so a duplicate node in the result also fails the test.
        return beans.stream().collect(Collectors.toMap(OrgTeamTreeBean::getId, b -> b));
    }

    @Test
    void aGroupHoldingOneBranchSeesOnlyThatBranchUnderTheRoot() {
        f = new OrgTeamFixture(3);

        // With the last flag false, disabled orgs are left out, as the level-two test shows.
        List<OrgTeamTreeBean> level1 = PermLazyOTTreeHelper.getHasAdminPermOrgList(f.root, List.of(f.project), false, false);

        // Only B, the org the level-3 group holds, is listed under the root; A and C are absent.
        assertEquals(List.of(f.orgB), level1.stream().map(OrgTeamTreeBean::getId).collect(Collectors.toList()));
        OrgTeamTreeBean b = level1.get(0);
        assertTrue(b.isHasPerm());
        // B has the child B1, so it is not a leaf.
        assertFalse(b.isLeaf());
        assertEquals(f.longNumber("R!B"), b.getStructLongNumber());

        // Below the granted org everything is granted.
        List<OrgTeamTreeBean> level2 = PermLazyOTTreeHelper.getHasAdminPermOrgList(f.orgB, List.of(f.project), false, false);
        assertEquals(1, level2.size());
        assertEquals(f.orgB1, level2.get(0).getId());
        assertTrue(level2.get(0).isHasPerm());
        assertTrue(level2.get(0).isLeaf());
    }

    @Test
    void aGroupOfLevelTwoSeesAllEnabledChildrenAndDisabledOnesOnlyWhenAsked() {
        f = new OrgTeamFixture(2);

        Map<Long, OrgTeamTreeBean> enabled = byId(PermLazyOTTreeHelper.getHasAdminPermOrgList(f.root, List.of(f.project), false, false));
        assertEquals(Set.of(f.orgA, f.orgB), enabled.keySet());
        // A has no children, so it comes back both granted and a leaf.
        assertTrue(enabled.get(f.orgA).isHasPerm() && enabled.get(f.orgA).isLeaf());
        assertFalse(enabled.get(f.orgB).isLeaf());

        // With the last flag on, the disabled C is added, carrying the 已停用 label.
        Map<Long, OrgTeamTreeBean> all = byId(PermLazyOTTreeHelper.getHasAdminPermOrgList(f.root, List.of(f.project), false, true));
        assertEquals(Set.of(f.orgA, f.orgB, f.orgC), all.keySet());
        assertEquals("已停用", all.get(f.orgC).getLabelPara().get(0).getLabel());
    }

    @Test
    void aSiblingWhoseNumberStartsWithTheGrantedOnesIsNotGranted() {
        f = new OrgTeamFixture(3);
        // BX's long number begins with B's long number as text, but BX is not below B.
        long orgBX = f.addOrg("BX", "R!BX", f.root);
        f.addOrg("BX1", "R!BX!BX1", orgBX);

        assertTrue(PermLazyOTTreeHelper.getHasAdminPermOrgList(orgBX, List.of(f.project), false, false).isEmpty());
    }

    @Test
    void aUserWithoutAdminGroupSeesNothing() {
        f = new OrgTeamFixture(3);
        // A fresh user id with no admin group; close still restores the user saved before the
        // fixture was built.
        kd.bos.context.RequestContext.get().setCurrUserId(kd.bos.orm.impl.MemoryStore.nextId());

        assertTrue(PermLazyOTTreeHelper.getHasAdminPermOrgList(f.root, List.of(f.project), false, false).isEmpty());
    }

    @Test
    void cascadeKeepsGrantedNodesWithDescendantsAndMarksLeaves() {
        f = new OrgTeamFixture(3);

        // The overload with an empty set and its first flag on still keeps B and marks it as not a
        // leaf, since B1 sits below it.
        List<OrgTeamTreeBean> level1 = PermLazyOTTreeHelper.getHasAdminPermOrgList(f.root, List.of(f.project), Set.of(), true, false, false);

        assertEquals(List.of(f.orgB), level1.stream().map(OrgTeamTreeBean::getId).collect(Collectors.toList()));
        assertFalse(level1.get(0).isLeaf());
    }
}
