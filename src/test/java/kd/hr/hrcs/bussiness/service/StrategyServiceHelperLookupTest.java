/*
 * Checks the read side of StrategyServiceHelper. It covers finding the nearest company or group
 * above an admin org by long number, and reading an HR-BU from enabled employee or org strategy
 * entries. It also resolves HR-BU and inherited org through a strategy type row whose classname
 * names StrategyTypeInvokeServiceHelper, and exercises the plain strategy loaders used by forms.
 * Admin org tables are prepared once in hostTables; each test then works on rows keyed by fresh
 * ids, so the tests share no data. Long numbers join levels with !, so a child of G is G!M and its
 * child is G!M!D.
 */
package kd.hr.hrcs.bussiness.service;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.servicehelper.strategytype.StrategyTypeInvokeServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

class StrategyServiceHelperLookupTest {

    @BeforeAll
    static void hostTables() {
        // Runs once for the class because the org tables are shared by every test in it.
        StrategyFixture.adminOrgTables();
    }

    private static long tableOrg(String longNumber, long typeStd) {
        // Every org made here has parent 0, so the hierarchy exists only in longNumber, which is
        // what the company lookup walks.
        return StrategyFixture.tableOrg(longNumber, 0L, typeStd);
    }

    @Test
    void nearestGroupOrCompanyWalksUpTheStructure() {
        String g = "G" + newId();
        // The group, company and departments differ only in longNumber and in the typeStd value
        // passed.
        long group = tableOrg(g, 1010L);
        long company = tableOrg(g + "!M", 1020L);
        long dept = tableOrg(g + "!M!D", 1030L);
        // G!MD begins with the company's G!M, but the next character is not the separator, so it
        // is not below the company.
        long lookalike = tableOrg(g + "!MD", 1030L);

        // With false the nearest company is expected; with true the search continues to the group.
        assertEquals(company, StrategyServiceHelper.getCompanyByAdminOrgId(dept, false).getLong("id"));
        assertEquals(group, StrategyServiceHelper.getCompanyByAdminOrgId(dept, true).getLong("id"));
        assertEquals(group, StrategyServiceHelper.getCompanyByAdminOrgId(lookalike, false).getLong("id"),
                "a long number that only starts like the company's is not below it");
        // With true the company counts for itself, so both dept and company resolve to company;
        // with false the company itself is skipped, and since nothing above it is a company the
        // result is null.
        assertEquals(company, StrategyServiceHelper.getOnlyCompanyByAdminOrgId(dept, true).getLong("id"));
        assertEquals(company, StrategyServiceHelper.getOnlyCompanyByAdminOrgId(company, true).getLong("id"));
        assertNull(StrategyServiceHelper.getOnlyCompanyByAdminOrgId(company, false), "no company above the company");
        // An id with no org row gives null rather than an exception.
        assertNull(StrategyServiceHelper.getCompanyByAdminOrgId(newId(), false));
    }

    @Test
    void hrBuOfOneOrgAndBusinessFieldComesFromItsEnabledEntry() {
        // The relation is only an id; the entry lookups below need no relation row.
        long relation = newId();
        long org = StrategyFixture.adminOrg("LK" + newId(), 0L);
        long bu = StrategyFixture.adminOrg("LKB" + newId(), 0L);
        long entry = newId();
        // Same org and relation in both tables, but only the employee entry is enabled, so only
        // the employee lookup should find one.
        save("hrcs_empstrentry", "id", entry, "orgteam", org, "bussinessfield", relation, "hrbu", bu, "enable", "1");
        save("hrcs_orgstrentry", "orgteam", org, "bussinessfield", relation, "hrbu", bu, "enable", "0");

        Map<String, Object> emp = StrategyServiceHelper.getHrbuFromManageEmpStrategy(org, relation);

        // The result map tags the match as defStrategy and carries the entry id and the hrbu as a
        // DynamicObject.
        assertEquals("defStrategy", emp.get("type"));
        assertEquals(entry, emp.get("id"));
        assertEquals(bu, ((DynamicObject) emp.get("hrbu")).getLong("id"));
        assertTrue(StrategyServiceHelper.getHRBUFromManageOrgStrategy(org, relation).isEmpty(), "disabled entry");
    }

    private static DynamicObject strategyTypeRow(long relation, String type, String className) {
        // The row is never stored, so each call can vary type and classname without leaving
        // strategy rows behind.
        DynamicObject row = new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrcs_strategy").generateEmptyDynamicObject();
        row.set("id", newId());
        row.set("bussinessfield", relation);
        row.set("strategytype", type);
        row.set("classname", className);
        return row;
    }

    @Test
    void strategyTypeClassNamedInTheDataResolvesTheGoverningOrg() {
        long relation = newId();
        String k = "ST" + newId();
        long parent = StrategyFixture.adminOrg(k + "P", 0L);
        long org = StrategyFixture.adminOrg(k + "A", parent);
        long bu = StrategyFixture.adminOrg(k + "B", 0L);
        StrategyFixture.struct(parent, 0L, k + "!P");
        StrategyFixture.struct(org, parent, k + "!P!A");
        // parent holds an enabled org entry pointing at bu, and org holds an enabled employee
        // entry pointing at itself; the two calls below each reach a different one.
        save("hrcs_orgstrentry", "orgteam", parent, "bussinessfield", relation, "hrbu", bu, "sourceorg", parent, "enable", "1");
        save("hrcs_empstrentry", "orgteam", org, "bussinessfield", relation, "hrbu", org, "sourceorg", org, "enable", "1");
        save("bos_org_structure", "org", org, "view", 11L);
        String className = StrategyTypeInvokeServiceHelper.class.getName();

        // Type 0 with argument 2 is expected to give parent's HR-BU bu, with parent as
        // inheritedorg.
        Map<Long, Map<String, Object>> byParent = StrategyServiceHelper.getHrbuByStrategyType(
                strategyTypeRow(relation, "0", className), List.of(org), "2", false);
        // Type 4 with argument 1 is expected to give org itself as both hrbu and inheritedorg.
        Map<Long, Map<String, Object>> self = StrategyServiceHelper.getHrbuByStrategyType(
                strategyTypeRow(relation, "4", className), List.of(org), "1", false);

        assertEquals(bu, ((DynamicObject) byParent.get(org).get("hrbu")).getLong("id"));
        assertEquals(parent, ((DynamicObject) byParent.get(org).get("inheritedorg")).getLong("id"));
        assertEquals(org, ((DynamicObject) self.get(org).get("hrbu")).getLong("id"), "own org as HR-BU");
        assertEquals(org, ((DynamicObject) self.get(org).get("inheritedorg")).getLong("id"));
        // Type 3 and an empty classname both give an empty map, while a class name that does not
        // load gives null, so callers must tell no result apart from a failed lookup.
        assertTrue(StrategyServiceHelper.getHrbuByStrategyType(strategyTypeRow(relation, "3", className), List.of(org), "1", false)
                .isEmpty());
        assertTrue(StrategyServiceHelper.getHrbuByStrategyType(strategyTypeRow(relation, "0", ""), List.of(org), "1", false).isEmpty());
        assertNull(StrategyServiceHelper.getHrbuByStrategyType(strategyTypeRow(relation, "0", "no.such.Clazz"), List.of(org), "1", false));
    }

    @Test
    void eachOrgOfOneLookupGetsItsOwnHrBu() {
        long relation = newId();
        String k = "SX" + newId();
        long x = StrategyFixture.adminOrg(k + "X", 0L);
        long z = StrategyFixture.adminOrg(k + "Z", 0L);
        // x and z each get an employee entry, a view registration and a stored header that point
        // at the org itself.
        for (long org : new long[]{x, z}) {
            save("hrcs_empstrentry", "orgteam", org, "bussinessfield", relation, "hrbu", org, "sourceorg", org, "enable", "1");
            save("bos_org_structure", "org", org, "view", 11L);
            DynamicObject header = StrategyFixture.strategy("hrcs_empstrategy", org, newId(), org, org);
            StrategyFixture.entry(header, relation, newId(), org, org);
            StrategyFixture.store("hrcs_empstrategy", header);
        }
        String className = StrategyTypeInvokeServiceHelper.class.getName();

        // Each type runs with the last flag false and true; with true the result key becomes the
        // relation id followed by hrbu, e.g. relation 42 gives the key 42hrbu.
        for (String type : new String[]{"4", "5"}) {
            Map<Long, Map<String, Object>> one = StrategyServiceHelper.getHrbuByStrategyType(
                    strategyTypeRow(relation, type, className), List.of(x, z), "1", false);
            Map<Long, Map<String, Object>> all = StrategyServiceHelper.getHrbuByStrategyType(
                    strategyTypeRow(relation, type, className), List.of(x, z), "1", true);
            for (long org : new long[]{x, z}) {
                assertEquals(org, ((DynamicObject) one.get(org).get("hrbu")).getLong("id"), "type " + type);
                assertEquals(org, ((DynamicObject) all.get(org).get(relation + "hrbu")).getLong("id"), "type " + type + " all fields");
            }
        }
    }

    @Test
    void everyOrgUnderOneParentOrCompanyGetsItsStrategy() {
        long relation = newId();
        String k = "PX" + newId();
        long type = newId();
        // company is saved as an admin org whose org type carries the company standard, at level 1
        // and as the current version.
        save("haos_adminorgtype", "id", type, "adminorgtypestd", ManageStrategyConstants.ID_ORGTYPE_COMPANY);
        long company = newId();
        save("haos_adminorg", "id", company, "number", k + "P", "adminorgtype", type, "level", 1, "iscurrentversion", "1",
                "otclassify", ManageStrategyConstants.LONG_ORGTEAM_ADMINORG, "structnumber", k + "P");
        long x = StrategyFixture.adminOrg(k + "X", company);
        long z = StrategyFixture.adminOrg(k + "Z", company);
        long bu = StrategyFixture.adminOrg(k + "B", 0L);
        // x and z are stored as children of company, with long numbers starting from company's
        // own.
        StrategyFixture.struct(company, 0L, k + "P");
        StrategyFixture.struct(x, company, k + "P!" + k + "X");
        StrategyFixture.struct(z, company, k + "P!" + k + "Z");
        // Only company has an org entry; x and z have none, so both are expected to get bu from
        // company under types 0 and 2.
        save("hrcs_orgstrentry", "orgteam", company, "bussinessfield", relation, "hrbu", bu, "sourceorg", company, "enable", "1");
        String className = StrategyTypeInvokeServiceHelper.class.getName();

        for (String strategyType : new String[]{"0", "2"}) {
            Map<Long, Map<String, Object>> result = StrategyServiceHelper.getHrbuByStrategyType(
                    strategyTypeRow(relation, strategyType, className), List.of(x, z), "2", false);
            assertEquals(bu, ((DynamicObject) result.get(x).get("hrbu")).getLong("id"), "type " + strategyType);
            assertEquals(bu, ((DynamicObject) result.get(z).get("hrbu")).getLong("id"), "type " + strategyType);
        }
    }

    @Test
    void strategyReadsForFormsShowEnabledStrategiesAndOrgLevels() {
        long org = StrategyFixture.adminOrg("RD" + newId(), 0L);
        // The employee header is stored disabled while the org header is left enabled, so the two
        // readers can be told apart.
        DynamicObject disabled = StrategyFixture.strategy("hrcs_empstrategy", org, newId(), org, org);
        disabled.set("enable", "0");
        StrategyFixture.store("hrcs_empstrategy", disabled);
        StrategyFixture.store("hrcs_orgstrategy", StrategyFixture.strategy("hrcs_orgstrategy", org, newId(), org, org));
        StrategyFixture.struct(org, 0L, "RD!" + org);

        // The employee reader returns null for the disabled header, while the org reader finds its
        // enabled one.
        assertNull(StrategyServiceHelper.getEmpStrategyByOrg(org));
        assertEquals(org, StrategyServiceHelper.getOrgStrategyByOrg(org).getLong("orgteam.id"));
        // The bulk loader still returns the disabled header.
        assertEquals(1, StrategyServiceHelper.loadEmpStrategyByOrgTeamIdList(java.util.Set.of(org)).length, "loads ignore enable");
        // The long number RD!org has two segments, and the expected level for the org is 2.
        assertEquals(Map.of(org, 2), StrategyHandleServiceHelper.getOrgLevelMap(java.util.Set.of(org)));
    }
}
