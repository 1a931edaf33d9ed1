/*
 * Checks HRBizPermServiceHelper.getEntityDimValue, which returns the dimension values a user may
 * use on one entity's permission item. Each test builds a grant with PermCheckFixture and then
 * compares the returned value set. A grant here means a dimension, a control tying an entity field
 * to it, a role carrying the dimension, include and exclude groups, and an assignment to a fresh
 * user id. The org cases run over a small org tree that includes a sibling whose long number
 * starts with another org's.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckFixture;

class HRBizPermServiceHelperTest {

    /**
     * The nextId suffix gives each test instance its own entity names, so rows saved by other
     * tests never appear in this test's queries.
     */
    private final String entity = "bizpermemp" + MemoryStore.nextId();
    private final String deptEntity = "bizpermdept" + MemoryStore.nextId();
    private final PermCheckFixture f = new PermCheckFixture(entity);

    /**
     * Runs both before and after each test, so that no permission result cached by one test is
     * read by another.
     */
    @BeforeEach
    @AfterEach
    void clearCache() {
        HRPermCacheMgr.clearAllCache();
    }

    /**
     * Saves a department row and returns its primary key as a string, the form in which
     * DimValueResult reports values.
     */
    private String dept(String name) {
        DynamicObject dept = new HRBaseServiceHelper(deptEntity).generateEmptyDynamicObject();
        dept.set("name", name);
        return String.valueOf(new HRBaseServiceHelper(deptEntity).saveOne(dept));
    }

    @Test
    void valueRangeOfOneDimensionIsTheIncludedLessTheExcludedValues() {
        String d1 = dept("D1");
        String d2 = dept("D2");
        // D3 is saved but never granted; its absence shows the range comes from the groups and not
        // from every department row.
        dept("D3");
        long dim = PermCheckFixture.dimension("basedata", "checkbox", deptEntity);
        f.control("dept", dim, "all");
        long user = MemoryStore.nextId();
        String role = f.role("0");
        f.roleDimension(role, dim);
        f.group("hrcs_roledimgrp", "role", role, dim, d1, d2);
        // Worked case: included {D1, D2} less excluded {D2} leaves {D1}.
        f.group("hrcs_roleexdimgrp", "role", role, dim, d2);
        f.assign(user, role, false);

        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(user, f.app, entity, f.item, dim);
        assertFalse(result.isAll());
        assertEquals(Set.of(d1), result.getDimValues());

        // This role never gets a roleDimension call, so it sets no limit on dim and the user is
        // expected to get the whole range.
        long freeUser = MemoryStore.nextId();
        f.assign(freeUser, f.role("0"), false);
        assertTrue(HRBizPermServiceHelper.getEntityDimValue(freeUser, f.app, entity, f.item, dim).isAll());
    }

    @Test
    void orgFunctionDimensionIsExpandedOverTheOrgTreeLessTheExcludedOrgs() {
        long root = MemoryStore.nextId();
        long unit = MemoryStore.nextId();
        long excluded = MemoryStore.nextId();
        long kept = MemoryStore.nextId();
        long sibling = MemoryStore.nextId();
        // Arguments pair each org with its parent: root under 0, unit under root, excluded and
        // kept under unit, sibling under root.
        f.orgTree(root, 0L, unit, root, excluded, unit, kept, unit, sibling, root);
        long dim = f.hrbuDimension();
        f.control("org", dim, "all");
        long user = MemoryStore.nextId();
        String role = f.role("0");
        f.roleDimension(role, dim);
        // Grants unit with its subordinates, so the range is unit, excluded and kept; removing
        // excluded leaves unit and kept.
        f.orgTeamGroup(role, dim, 0L, unit, true);
        f.group("hrcs_roleexdimgrp", "role", role, dim, String.valueOf(excluded));
        f.assign(user, role, false);

        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(user, f.app, entity, f.item, dim);
        assertEquals(Set.of(String.valueOf(unit), String.valueOf(kept)), result.getDimValues());
    }

    @Test
    void intersectedOrgRangeKeepsTheUserOrgsUnderTheRoleOrgButNotASiblingWhoseNumberStartsWithIt() {
        long root = MemoryStore.nextId();
        long unit = MemoryStore.nextId();
        long kept = MemoryStore.nextId();
        // The sibling's long number root!<unit>0 starts with the unit's root!<unit>.
        long sibling = unit * 10;
        f.orgTree(root, 0L, unit, root, kept, unit, sibling, root);
        long dim = f.hrbuDimension();
        f.control("org", dim, "all");
        long user = MemoryStore.nextId();
        String role = f.role("1");
        f.roleDimension(role, dim);
        f.orgTeamGroup(role, dim, 0L, unit, true);
        // Passing true returns the relation id, which the next line uses to attach a user-level
        // group to this one assignment.
        long relat = f.assign(user, role, true);
        f.group("hrcs_userroledimgrp", "userrolerelat", relat, dim, String.valueOf(kept), String.valueOf(sibling));

        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(user, f.app, entity, f.item, dim);
        // Only kept is both in the user group {kept, sibling} and in unit's subtree; a bare
        // long-number prefix match would wrongly keep sibling.
        assertEquals(Set.of(String.valueOf(kept)), result.getDimValues());
    }

    @Test
    void excludingASiblingWhoseNumberStartsWithTheIncludedOrgKeepsTheIncludedOrgWhole() {
        long root = MemoryStore.nextId();
        long unit = MemoryStore.nextId();
        long kept = MemoryStore.nextId();
        // The sibling's long number root!<unit>0 starts with the unit's root!<unit>.
        long sibling = unit * 10;
        f.orgTree(root, 0L, unit, root, kept, unit, sibling, root);
        long dim = f.hrbuDimension();
        f.control("org", dim, "all");
        long user = MemoryStore.nextId();
        String role = f.role("0");
        f.roleDimension(role, dim);
        f.orgTeamGroup(role, dim, 0L, unit, true);
        f.group("hrcs_roleexdimgrp", "role", role, dim, String.valueOf(sibling));
        f.assign(user, role, false);

        DimValueResult result = HRBizPermServiceHelper.getEntityDimValue(user, f.app, entity, f.item, dim);
        // Unit and kept stay, because sibling lies outside unit's subtree even though its long
        // number starts with unit's.
        assertEquals(Set.of(String.valueOf(unit), String.valueOf(kept)), result.getDimValues());
    }
}
