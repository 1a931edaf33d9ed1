/*
 * Checks the row filters that PermCheckService builds from a user's roles, and also checks its
 * customParam helpers. Before each test, an entity is registered whose main org is org, with a
 * dept basedata field and a level field. Two departments, two orgs and four employee rows are
 * saved, and the dept field is put under a department dimension. Each test builds roles,
 * assignments, org grants and rules through the fixture. It then turns filterOf's QFilter into the
 * list of visible ids, where a null filter means every row is visible. The permission cache is
 * cleared around each test so that results cached in one test are not read in another.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;

class PermCheckServiceTest {

    /**
     * A fresh id suffix on both entity numbers keeps this test's metadata, rows, controls and
     * cached permissions apart from other tests that share the in-memory store.
     */
    private final String entity = "permcheckemp" + MemoryStore.nextId();
    private final String deptEntity = "permcheckdept" + MemoryStore.nextId();
    /**
     * Every filterOf call uses the fixture's app and item, and the fixture is bound to this test's
     * entity.
     */
    private final PermCheckFixture f = new PermCheckFixture(entity);
    /**
     * One map serves a whole test, so a flag put into it changes every later filter built in that
     * test.
     */
    private final Map<String, Object> customParam = new HashMap<>();

    private long d1;
    private long d2;
    private long o1;
    private long o2;
    private long e1;
    private long e2;
    private long e3;
    private long e4;
    private long deptDim;

    /**
     * The cache is cleared after the type is registered, so no permission result from an earlier
     * test is reused. The rows are e1 (D1, O1, level 5), e2 (D2, O1, 2), e3 (D1, O2, 5) and e4
     * (D1, O1, 1), and each test picks its expected ids from this table.
     */
    @BeforeEach
    void feedTheHost() {
        MainEntityType type = new MainEntityType(entity);
        type.setPrimaryKey(new LongProp("id"));
        type.addProperty(new IntegerProp("level"));
        type.addProperty(new BasedataProp("dept", deptEntity));
        type.addProperty(new OrgProp("org", null));
        type.setMainOrg("org");
        EntityMetadataCache.register(entity, type);
        HRPermCacheMgr.clearAllCache();

        d1 = saveNamed(deptEntity, "D1");
        d2 = saveNamed(deptEntity, "D2");
        o1 = saveNamed("bos_org", "O1");
        o2 = saveNamed("bos_org", "O2");
        e1 = employee(d1, o1, 5);
        e2 = employee(d2, o1, 2);
        e3 = employee(d1, o2, 5);
        e4 = employee(d1, o1, 1);
        deptDim = PermCheckFixture.dimension("basedata", "checkbox", deptEntity);
        f.control("dept", deptDim, "all");
    }

    /**
     * Registering null drops the test entity's metadata, and clearing the cache drops whatever
     * this test's users had cached.
     */
    @AfterEach
    void undo() {
        EntityMetadataCache.register(entity, null);
        HRPermCacheMgr.clearAllCache();
    }

    private static long saveNamed(String entityNumber, String name) {
        DynamicObject object = PermCheckFixture.newObject(entityNumber);
        object.set("name", name);
        return PermCheckFixture.save(object);
    }

    private long employee(long dept, long org, int level) {
        DynamicObject employee = PermCheckFixture.newObject(entity);
        employee.set("dept", dept);
        employee.set("org", org);
        employee.set("level", level);
        return PermCheckFixture.save(employee);
    }

    /** A role limited by a rule (level >= 3), the dept dimension (D1) and, per assignment, org O1. */
    private long assignLimitedRole(long userId) {
        String role = f.role("0");
        f.roleRule(role, PermCheckFixture.rule("level", ">=", 3));
        f.roleDimension(role, deptDim);
        f.group("hrcs_roledimgrp", "role", role, deptDim, String.valueOf(d1));
        // The false flag keeps the role's own rule. Tests that pass true attach a user rule to the
        // assignment that comes back.
        long relat = f.assign(userId, role, false);
        f.orgGrant(relat, o1, false);
        return relat;
    }

    /**
     * A null result means the user's rows are not restricted at all.
     */
    private QFilter filterOf(long userId) {
        return PermCheckService.assembleUserPermQFilter(userId, f.app, entity, f.item, customParam);
    }

    /**
     * A null filter queries with no filter array and returns every row. The ids come back ordered
     * by id, so they compare with List.of in order.
     */
    private List<Long> visibleRows(QFilter filter) {
        return PermCheckFixture.ids(new HRBaseServiceHelper(entity).query("id",
                filter == null ? null : new QFilter[]{filter}, "id"));
    }

    @Test
    void usersWithDifferentRolesSeeDifferentRows() {
        long limitedUser = MemoryStore.nextId();
        assignLimitedRole(limitedUser);

        long ownRangeUser = MemoryStore.nextId();
        String customRole = f.role("0");
        f.roleRule(customRole, PermCheckFixture.rule("level", ">=", 3));
        long customRelat = f.assign(ownRangeUser, customRole, true);
        f.userRule(customRelat, PermCheckFixture.rule("level", "<=", 2));

        long freeUser = MemoryStore.nextId();
        assignLimitedRole(freeUser);
        f.assign(freeUser, f.role("0"), false);

        // The limited user sees only e1: e2 drops out by dept D2 and level 2, e3 by org O2, and e4
        // by level 1.
        assertEquals(List.of(e1), visibleRows(filterOf(limitedUser)));
        // On this assignment the user rule level <= 2 applies instead of the role's level >= 3,
        // which leaves e2 (level 2) and e4 (level 1). The role has no dimension or org grant to
        // narrow it further.
        assertEquals(List.of(e2, e4), visibleRows(filterOf(ownRangeUser)));
        // An extra role without limits lifts every restriction of the limited one, so no filter is
        // built.
        assertNull(filterOf(freeUser));
    }

    @Test
    void noRoleOrNoPermissionItemLeavesTheRowsUnrestricted() {
        long user = MemoryStore.nextId();
        // With no role at all, the user gets no filter.
        assertNull(filterOf(user));
        assignLimitedRole(user);
        // what the host's role assignment does after saving
        HRPermCacheMgr.clearAllCache();
        // An empty permission item yields no filter even though the user now holds a limited role.
        assertNull(PermCheckService.assembleUserPermQFilter(user, f.app, entity, "", customParam));
        assertEquals(List.of(e1), visibleRows(filterOf(user)));
    }

    @Test
    void ignoringDataRulesLeavesDimensionAndOrgScope() {
        long user = MemoryStore.nextId();
        assignLimitedRole(user);
        customParam.put("hr_dataperm_ignoreDataRulePerm", "true");
        // With the level rule ignored, e4 (level 1) comes back. e2 stays out through D2, and e3
        // through O2.
        assertEquals(List.of(e1, e4), visibleRows(filterOf(user)));
    }

    @Test
    void intersectionAssignmentAppliesRoleAndOwnRulesTogether() {
        long user = MemoryStore.nextId();
        String role = f.role("1");
        f.roleRule(role, PermCheckFixture.rule("level", ">=", 2));
        f.userRule(f.assign(user, role, true), PermCheckFixture.rule("level", "<=", 2));
        assertEquals(List.of(e2), visibleRows(filterOf(user)));
    }

    @Test
    void orgScopeIsLeftOutForControlledEntitiesAndWhenDimensionsAreNamed() {
        long user = MemoryStore.nextId();
        assignLimitedRole(user);
        // the entity is put under basedata control, then taken out again
        HRBaseServiceHelper control = new HRBaseServiceHelper("bd_basedatactrl");
        DynamicObject ctrl = control.generateEmptyDynamicObject();
        ctrl.set("entitynumber", entity);
        control.saveOne(ctrl);
        // While the entity is under basedata control the O1 grant is not applied, so e3 (O2)
        // appears, while the level rule still keeps e4 out.
        assertEquals(List.of(e1, e3), visibleRows(filterOf(user)));

        control.deleteOne(ctrl.getPkValue());
        // The cache is cleared after the control row is deleted, so the next filter looks up the
        // control state again.
        HRPermCacheMgr.clearAllCache();
        // Naming dimensions to check, here an id that is no dimension, also leaves the org scope
        // out and gives the same e1 and e3.
        customParam.put("hr_dataperm_needCheckDims", List.of(MemoryStore.nextId()));
        assertEquals(List.of(e1, e3), visibleRows(filterOf(user)));
    }

    @Test
    void orgGrantWithSubordinatesCoversTheSubtreeAndTheRootCoversAll() {
        long root = saveNamed("bos_org", "R");
        // The assertions below rely on O2 lying under O1 and O1 under R.
        f.orgTree(root, 0L, o1, root, o2, o1);
        long subtreeUser = MemoryStore.nextId();
        String role = f.role("0");
        f.orgGrant(f.assign(subtreeUser, role, false), o1, true);
        // The role has no rule or dimension, so granting O1 with subordinates covers O1 and O2,
        // which is all four rows.
        assertEquals(List.of(e1, e2, e3, e4), visibleRows(filterOf(subtreeUser)));

        long otherUser = MemoryStore.nextId();
        String otherRole = f.role("0");
        f.orgGrant(f.assign(otherUser, otherRole, false), o2, true);
        assertEquals(List.of(e3), visibleRows(filterOf(otherUser)));

        long rootUser = MemoryStore.nextId();
        f.orgGrant(f.assign(rootUser, otherRole, false), root, true);
        // A grant of the root with subordinates covers everything, so no filter is built.
        assertNull(filterOf(rootUser));
    }

    @Test
    void exclusionGroupTakesValuesOutOfTheIncludedOnes() {
        long user = MemoryStore.nextId();
        String role = f.role("0");
        f.roleDimension(role, deptDim);
        f.group("hrcs_roledimgrp", "role", role, deptDim, String.valueOf(d1), String.valueOf(d2));
        f.group("hrcs_roleexdimgrp", "role", role, deptDim, String.valueOf(d1));
        f.assign(user, role, false);
        // D1 and D2 are included and D1 is then excluded, which leaves D2 and therefore only e2.
        assertEquals(List.of(e2), visibleRows(filterOf(user)));
    }

    @Test
    void dynamicConditionIsResolvedForEachUserWithoutLeakingIntoTheNext() {
        // The users are the employee row ids, so UserIdCondParser's value (the user id) on the id
        // dimension picks out each user's own row.
        long firstUser = e1;
        long secondUser = e3;
        String role = f.role("0");
        long idDim = PermCheckFixture.dimension("basedata", "checkbox", entity);
        f.control("id", idDim, "all");
        f.roleDimension(role, idDim);
        f.dynaGroup("hrcs_roledimgrp", "role", role, idDim, UserIdCondParser.class);
        f.assign(firstUser, role, false);
        f.assign(secondUser, role, false);

        assertEquals(List.of(e1), visibleRows(filterOf(firstUser)));
        assertEquals(List.of(e3), visibleRows(filterOf(secondUser)));
        // Asking for the first user again after the second checks that the second user's resolved
        // value did not replace the first user's.
        assertEquals(List.of(e1), visibleRows(filterOf(firstUser)));
    }

    @Test
    void basedataPickedInF7IsLimitedByBasedataRulesAndTheDimensionButNotByOrgs() {
        long user = MemoryStore.nextId();
        String role = f.role("0");
        f.grant(role, "47156aff000000ac");
        f.roleDimension(role, deptDim);
        f.group("hrcs_roledimgrp", "role", role, deptDim, String.valueOf(d1), String.valueOf(d2));
        f.roleBdRule(role, "dept", PermCheckFixture.rule("name", "!=", "D2"), "1");
        f.roleBdRule(role, "dept", PermCheckFixture.rule("name", "=", "D9"), "0");
        f.orgGrant(f.assign(user, role, false), o2, false);

        // The filter applies to the department entity. The dimension allows D1 and D2, the name
        // rule removes D2, and the O2 grant does not take D1 away.
        QFilter filter = PermCheckService.assembleUserPermFilter4BdProp(user, f.app, entity, deptEntity, "dept", "dept",
                f.item, customParam);

        assertEquals(List.of(d1), PermCheckFixture.ids(new HRBaseServiceHelper(deptEntity).query("id",
                new QFilter[]{filter}, "id")));
    }

    @Test
    void customParamFlagsAndStructureProjectIdsAreRead() {
        assertEquals(false, PermCheckService.isCustomParamHasAll(customParam));
        customParam.put("hr_dataperm_hasall", "true");
        assertEquals(true, PermCheckService.isCustomParamHasAll(customParam));
        customParam.put("hr_dataperm_structprojectid", "[1,\"2\"]");
        customParam.put("hr_dataperm_structprojectid_prop_org", "[3]");
        PermCheckService.convertCustomParamStructProjectType(customParam);
        // A second conversion runs on values that have already been converted and must leave them
        // readable.
        PermCheckService.convertCustomParamStructProjectType(customParam);
        // The org property has its own key, which wins. Dept falls back to the general key, where
        // the string "2" comes back as 2L.
        assertEquals(List.of(3L), PermCheckService.getStructProjectIdsFromCustomParam(customParam, "org"));
        assertEquals(List.of(1L, 2L), PermCheckService.getStructProjectIdsFromCustomParam(customParam, "dept"));
        assertNull(PermCheckService.getStructProjectIdsFromCustomParam(new HashMap<>(), "dept"));
    }
}
