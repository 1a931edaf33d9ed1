/*
 * Runs the rules the event plugin applies once a scheme matches. It checks that a role using the
 * scheme's own range gets the scheme's org ranges and data rules copied into the user's relation.
 * It also checks that an existing relation is renewed instead of duplicated, that one role's
 * relation is not reused for another, and that org and history-versioned base-data values match
 * through the org long number and the business id. Every test goes through handle, which creates a
 * change record, runs the plugin, asserts success and leaves the bills to be inspected through
 * lastAssignEntry.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.dyna.DynaRuleTestData;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/** Event rules: role ranges copied from the scheme, renewal of relations already granted. */
class DynaPermEventRulesTest {

    /**
     * Job-level rule item, rebuilt before each test for the schemes' conditions.
     */
    private DynamicObject levelItem;

    @BeforeEach
    void setUp() {
        levelItem = DynaRuleTestData.ruleItem("enum", "hrpi_empjobrel", "joblevel");
    }

    @AfterEach
    void tearDown() {
        // Turns validity-time checking back off after the renewal test switches it on, so other
        // tests keep the default.
        PermCommonUtil.setEnableValidateTime(false);
    }

    private static DynamicObject[] find(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters);
    }

    /**
     * Each call saves a new change record with event code 1090, so repeated calls in one test
     * yield separate events and separate bills.
     */
    private static DynaPermConsumeContext handle(long subscription, long employee, long assignment) {
        long record = DynaPermEventFixture.changeRecord(employee, assignment, 1090L);
        DynaPermConsumeContext context = (DynaPermConsumeContext) new DynaPermEventPlugin()
                .handleEvent(DynaPermEventFixture.event(subscription, record));
        // The plugin's deal result is passed as the assertion message, so a failed event shows its
        // reason.
        assertEquals(DynaPermConsumeContext.DEAL_SUCCESS, context.getDealStatus(), context.getDealResult());
        return context;
    }

    /**
     * Sorts the user's bills by id and takes the highest, which these tests treat as the bill of
     * the latest event. If the user has no bill, the index -1 throws and the test fails.
     */
    private static DynamicObjectCollection lastAssignEntry(long user) {
        DynamicObject[] bills = find("hrcs_permapplybill", new QFilter("user", "=", user));
        Arrays.sort(bills, (a, b) -> Long.compare(a.getLong("id"), b.getLong("id")));
        return bills[bills.length - 1].getDynamicObjectCollection("assignentry");
    }

    @Test
    void customRangeRoleGetsTheSchemeRangesAndIsRenewedNotDuplicated() {
        long subscription = DynaPermEventFixture.scene("1");
        String role = DynaPermEventFixture.role();
        DynamicObject scheme = DynaPermEventFixture.scheme(subscription, "rulescustom" + subscription,
                DynaPermEventFixture.levelCondition(levelItem, "in", "L3"), 30, role);
        // the role uses the scheme's own range
        DynamicObject roleEntry = scheme.getDynamicObjectCollection("roleentry").get(0);
        // Switches the role entry to the scheme's custom range and saves it. Saving first is
        // needed so the plugin reads customenable "1" for this role.
        roleEntry.set("customenable", "1");
        new HRBaseServiceHelper("hrcs_dynascheme").saveOne(scheme);
        // A fresh id makes the app, entity and permission-item numbers unique across runs in the
        // shared store.
        long n = MemoryStore.nextId();
        String app = "rulesapp" + n;
        String entity = "rulesentity" + n;
        String permItem = "rulesitem" + n;
        DynaPermEventFixture.save("bos_devportal_bizapp", "name", "rules bizapp", "id", app, "number", app);
        DynaPermEventFixture.save("bos_entityobject", "name", "rules entityobject", "id", entity, "number", entity);
        DynaPermEventFixture.save("perm_permitem", "name", "rules permitem", "id", permItem, "number", permItem);
        long func = (Long) DynaPermEventFixture.save("hbss_hrbucafunc", "name", "rules hrbucafunc", "number", "F" + n).getPkValue();
        long rangeOrg = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "range").getPkValue();
        long rule = (Long) DynaPermEventFixture.save("hrcs_datarule", "name", "rule").getPkValue();
        long bdRule = (Long) DynaPermEventFixture.save("hrcs_datarule", "name", "bd rule").getPkValue();
        Object schemeId = scheme.getPkValue();
        Object entryId = roleEntry.getPkValue();
        // Org range for this role entry: rangeOrg with sub-orgs included, under the business
        // function func. The test expects it copied into the user's hrcs_userrole row.
        DynaPermEventFixture.save("hrcs_dynaschorg", "scheme", schemeId, "role", role, "roleentryid", entryId,
                "bucafunc", func, "org", rangeOrg, "includesuborg", true);
        HRBaseServiceHelper ruleHelper = new HRBaseServiceHelper("hrcs_dynaschdatarule");
        DynamicObject dataRule = ruleHelper.generateEmptyDynamicObject();
        dataRule.set("scheme", schemeId);
        dataRule.set("role", role);
        dataRule.set("roleentryid", entryId);
        dataRule.set("bucafunc", func);
        dataRule.set("app", app);
        dataRule.set("entitytype", entity);
        // One permission-item data rule plus a base-data rule on the org property. Both are
        // expected to reappear in the user's hrcs_userdatarule.
        DynamicObject ruleRow = dataRule.getDynamicObjectCollection("dataruleentry").addNew();
        ruleRow.set("permitem", permItem);
        ruleRow.set("datarule", rule);
        DynamicObject bdRow = dataRule.getDynamicObjectCollection("rolebdruleentry").addNew();
        bdRow.set("propkey", "org");
        bdRow.set("propentnum", "haos_adminorg");
        bdRow.set("bddatarule", bdRule);
        ruleHelper.saveOne(dataRule);
        long org = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "HR").getPkValue();
        long user = MemoryStore.nextId();
        long[] emp = DynaPermEventFixture.employee(user, org, "L3");

        handle(subscription, emp[0], emp[1]);

        DynamicObject[] relats = find("hrcs_userrolerelat", new QFilter("user", "=", user), new QFilter("role", "=", role));
        assertEquals(1, relats.length);
        // The granted relation keeps customenable "1", and its single org row carries the scheme's
        // range instead of the employee's own org.
        assertEquals("1", relats[0].getString("customenable"));
        DynamicObject[] orgs = find("hrcs_userrole", new QFilter("userrolerealt", "=", relats[0].getPkValue()));
        assertEquals(1, orgs.length);
        assertEquals(rangeOrg, orgs[0].getLong("org"));
        assertTrue(orgs[0].getBoolean("includesuborg"));
        DynamicObject[] rules = find("hrcs_userdatarule", new QFilter("userrolerelate", "=", relats[0].getPkValue()));
        assertEquals(1, rules.length);
        assertEquals(rule, rules[0].getDynamicObjectCollection("dataruleentry").get(0).getLong("datarule"));
        DynamicObjectCollection bdRules = rules[0].getDynamicObjectCollection("bddataruleentry");
        assertEquals(1, bdRules.size());
        assertEquals(bdRule, bdRules.get(0).getLong("bddatarule"));
        // First grant: assign_dealway "1".
        assertEquals("1", lastAssignEntry(user).get(0).getString("assign_dealway"));

        // the next event finds the relation with the same ranges and renews it
        handle(subscription, emp[0], emp[1]);

        // The second event still leaves exactly one relation for the role, and the new bill's
        // entry has assign_dealway "2" for the same role.
        assertEquals(1, find("hrcs_userrolerelat", new QFilter("user", "=", user), new QFilter("role", "=", role)).length);
        DynamicObjectCollection renewed = lastAssignEntry(user);
        assertEquals("2", renewed.get(0).getString("assign_dealway"));
        assertEquals(role, renewed.get(0).getString("assign_role"));
    }

    @Test
    void customRangeRelationOfOneRoleIsNotTakenForAnotherRoleWithTheSameRange() {
        long subscription = DynaPermEventFixture.scene("1");
        String held = DynaPermEventFixture.role();
        String pending = DynaPermEventFixture.role();
        DynamicObject scheme = DynaPermEventFixture.scheme(subscription, "rulestwo" + subscription,
                DynaPermEventFixture.levelCondition(levelItem, "in", "L3"), 30, held, pending);
        long func = (Long) DynaPermEventFixture.save("hbss_hrbucafunc", "name", "rules hrbucafunc",
                "number", "F" + subscription).getPkValue();
        long rangeOrg = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "range").getPkValue();
        for (DynamicObject roleEntry : scheme.getDynamicObjectCollection("roleentry")) {
            roleEntry.set("customenable", "1");
            DynaPermEventFixture.save("hrcs_dynaschorg", "scheme", scheme.getPkValue(), "role",
                    roleEntry.getString("role.id"), "roleentryid", roleEntry.getPkValue(), "bucafunc", func,
                    "org", rangeOrg, "includesuborg", true);
        }
        // Saves the customenable flags set inside the loop. The hrcs_dynaschorg rows were already
        // saved one by one.
        new HRBaseServiceHelper("hrcs_dynascheme").saveOne(scheme);
        long org = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "HR").getPkValue();
        long user = MemoryStore.nextId();
        long[] emp = DynaPermEventFixture.employee(user, org, "L3");
        long file = (Long) DynaPermEventFixture.save("hrcs_userpermfile", "user", user, "org", org,
                "permfileenable", "1").getPkValue();
        // the user already holds the first role with the same range, from this scheme
        DynamicObject relat = DynaPermEventFixture.save("hrcs_userrolerelat", "user", user, "role", held,
                "permfile", file, "customenable", "1", "sourcetype", "4", "scheme", scheme.getPkValue());
        DynaPermEventFixture.save("hrcs_userrole", "userrolerealt", relat.getPkValue(), "role", held,
                "bucafunc", func, "org", rangeOrg, "includesuborg", true);

        handle(subscription, emp[0], emp[1]);

        // The pending role must end up with its own relation instead of being treated as already
        // held.
        assertEquals(1, find("hrcs_userrolerelat", new QFilter("user", "=", user), new QFilter("role", "=", pending)).length);
    }

    @Test
    void ownRangeRelationOfTheSchemeIsRenewedWithTheNewValidity() {
        // Enables validity-time checks for this test only; tearDown turns them off again.
        PermCommonUtil.setEnableValidateTime(true);
        long subscription = DynaPermEventFixture.scene("1");
        String role = DynaPermEventFixture.role();
        DynamicObject scheme = DynaPermEventFixture.scheme(subscription, "rulesrenew" + subscription,
                DynaPermEventFixture.levelCondition(levelItem, "in", "L3"), 1, role);
        long org = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "Legal").getPkValue();
        long user = MemoryStore.nextId();
        long[] emp = DynaPermEventFixture.employee(user, org, "L3");
        // The user's only file on this org is disabled ("0"). The plugin is expected to re-enable
        // it instead of creating another.
        long file = (Long) DynaPermEventFixture.save("hrcs_userpermfile", "user", user, "org", org,
                "permfileenable", "0").getPkValue();
        // Start and end at time zero, so the relation's validity has long passed before the event
        // renews it.
        Date old = new Date(0L);
        DynamicObject relat = DynaPermEventFixture.save("hrcs_userrolerelat", "user", user, "role", role,
                "permfile", file, "customenable", "0", "sourcetype", "4", "validstart", old, "validend", old);

        handle(subscription, emp[0], emp[1]);

        // the disabled file of the org is enabled again, no new file made
        DynamicObject[] files = find("hrcs_userpermfile", new QFilter("user", "=", user));
        assertEquals(1, files.length);
        assertEquals("1", files[0].getString("permfileenable"));
        DynamicObject renewed = DynaPermEventFixture.load("hrcs_userrolerelat", relat.getPkValue());
        // The renewed relation now refers to the scheme and its end lies in the future. It is
        // still the user's only relation.
        assertEquals(scheme.getPkValue(), renewed.getLong("scheme"));
        assertTrue(renewed.getDate("validend").after(new Date()));
        assertEquals(1, find("hrcs_userrolerelat", new QFilter("user", "=", user)).length);
        DynamicObject entry = lastAssignEntry(user).get(0);
        assertEquals("2", entry.getString("assign_dealway"));
        // The renewal entry has assign_dealway "2" and assign_filechangetype "2".
        assertEquals("2", entry.getString("assign_filechangetype"));
    }

    @Test
    void orgValuesMatchByLongNumberAndHistoryVersionsByTheirBusinessId() {
        long n = MemoryStore.nextId();
        String positionEntity = "rulesposition" + n;
        // Marks the made-up position entity as history-modelled. The finally block below clears
        // the flag so the global setting does not leak.
        HisModelServiceHelper.setHisModel(positionEntity, true);
        try {
            Object positionType = DynaPermEventFixture.save("bos_entityobject", "name", "position", "number", positionEntity)
                    .getPkValue();
            DynamicObject orgItem = DynaRuleTestData.ruleItem("org", "hrpi_emporgrel", "adminorg");
            DynamicObject posItem = DynaRuleTestData.ruleItem("bd", "hrpi_emporgrel", "position");
            posItem.set("entitytype", positionType);
            new HRBaseServiceHelper("hrcs_dynaruleitem").saveOne(posItem);
            long parentOrg = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "Group").getPkValue();
            long org = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "Plant").getPkValue();
            // Long numbers place org under parentOrg: the child's number extends the parent's n!01
            // with !02, so the containsub condition on parentOrg covers org.
            DynaPermEventFixture.save("haos_adminorgstruct", "adminorg", parentOrg, "structlongnumber", n + "!01");
            DynaPermEventFixture.save("haos_adminorgstruct", "adminorg", org, "structlongnumber", n + "!01!02");
            // The first row acts as the business object, and the second is a version whose boid
            // points back to it.
            long positionBoid = (Long) DynaPermEventFixture.save(positionEntity, "name", "Welder").getPkValue();
            long positionVersion = (Long) DynaPermEventFixture.save(positionEntity, "name", "Welder v2",
                    "boid", positionBoid).getPkValue();
            long subscription = DynaPermEventFixture.scene("1");
            String role = DynaPermEventFixture.role();
            // The position condition names the business id, while the employee's org relation
            // below points at the version row. The match succeeds only if versions are compared by
            // their boid.
            DynaPermEventFixture.scheme(subscription, "rulesorg" + n, DynaRuleTestData.condition("T01 and T02",
                    orgItem, "containsub", String.valueOf(parentOrg), posItem, "equals", String.valueOf(positionBoid)), 1, role);
            long user = MemoryStore.nextId();
            long[] emp = DynaPermEventFixture.employee(user, org, "L1");
            DynaPermEventFixture.save("hrpi_emporgrel", "assignment", emp[1], "adminorg", org, "position", positionVersion);

            handle(subscription, emp[0], emp[1]);

            DynamicObjectCollection assigned = lastAssignEntry(user);
            assertEquals(role, assigned.get(0).getString("assign_role"));
        } finally {
            HisModelServiceHelper.setHisModel(positionEntity, false);
        }
    }
}
