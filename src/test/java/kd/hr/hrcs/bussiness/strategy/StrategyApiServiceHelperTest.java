/*
 * Tests the HR-BU strategy API against data built by StrategyFixture. One part reads the HR-BU of
 * each asked org and business type from org, employee and project entry tables. Another reports
 * which asked types have an enabled entry for each HR-BU. The largest part covers
 * batchModifyStrategyByOrg, which derives HR-BUs again after an org moves or changes type and
 * carries the result to descendants, follower entries and project team entries. moveScenario
 * builds the stale state those tests start from, move builds one request, and entryHrbu and
 * projHrbu read the results back.
 */
package kd.hr.hrcs.bussiness.strategy;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.adminOrg;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.entry;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.relation;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.store;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.strategy;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.strategyType;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

/**
 * Tests share only the static helpers; each one draws new ids from newId, so rows from other tests
 * never match its queries.
 */
class StrategyApiServiceHelperTest {

    /**
     * Expected result row; the org key is adminOrgId for org and employee queries and
     * projectTeamId for project queries, and HashMap equality compares contents.
     */
    private static Map<String, Long> row(String orgKey, long org, long type, long hrbu) {
        Map<String, Long> map = new HashMap<>();
        map.put(orgKey, org);
        map.put("businessTypeId", type);
        map.put("hrBuId", hrbu);
        return map;
    }

    @Test
    void hrBuByBusinessTypeReadsTheEntriesOfTheAskedOrgsAndTypes() {
        long typeA = newId();
        long typeB = newId();
        long relA = relation(newId(), typeA, "0");
        long relB = relation(newId(), typeB, "0");
        long org1 = adminOrg("API1", 0L);
        long org2 = adminOrg("API2", 0L);
        long hrbu1 = newId();
        long hrbu2 = newId();
        long hrbu3 = newId();
        // Entries point to a relation id, yet results report the business type, so the helper maps
        // relA back to typeA.
        save("hrcs_orgstrentry", "orgteam", org1, "bussinessfield", relA, "hrbu", hrbu1, "enable", "1");
        save("hrcs_orgstrentry", "orgteam", org1, "bussinessfield", relB, "hrbu", hrbu2, "enable", "1");
        save("hrcs_orgstrentry", "orgteam", org2, "bussinessfield", relA, "hrbu", hrbu3, "enable", "1");
        save("hrcs_empstrentry", "orgteam", org1, "bussinessfield", relA, "hrbu", hrbu3, "enable", "1");

        // org1 asks only typeA, so its typeB entry with hrbu2 is left out; org2 asks both types
        // but has only a typeA entry.
        Map<Long, Set<Long>> ask = new HashMap<>();
        ask.put(org1, Set.of(typeA));
        ask.put(org2, Set.of(typeA, typeB));
        List<Map<String, Long>> orgResult = StrategyApiServiceHelper.getHrBuByBusinessType(ask,
                ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG);
        assertEquals(2, orgResult.size());
        assertTrue(orgResult.contains(row("adminOrgId", org1, typeA, hrbu1)));
        assertTrue(orgResult.contains(row("adminOrgId", org2, typeA, hrbu3)));

        // With the employee object id only the hrcs_empstrentry row is read, giving hrbu3 for
        // org1.
        List<Map<String, Long>> empResult = StrategyApiServiceHelper.getHrBuByBusinessType(Map.of(org1, Set.of(typeA)),
                ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP);
        assertEquals(List.of(row("adminOrgId", org1, typeA, hrbu3)), empResult);

        // An empty request gives an empty list even with a null object id.
        assertTrue(StrategyApiServiceHelper.getHrBuByBusinessType(new HashMap<>(), null).isEmpty());
    }

    @Test
    void projectTeamHrBuByBusinessTypeReadsTheProjectEntries() {
        long type = newId();
        long rel = relation(newId(), type, "0");
        long team = adminOrg("APIT", 0L);
        long hrbu = newId();
        save("hrcs_projempstrentry", "orgteam", team, "bussinessfield", rel, "hrbu", hrbu, "enable", "1");
        // The project org entry carries another HR-BU, so a result from the employee object id
        // shows that only project employee entries are read.
        save("hrcs_projorgstrentry", "orgteam", team, "bussinessfield", rel, "hrbu", newId(), "enable", "1");

        assertEquals(List.of(row("projectTeamId", team, type, hrbu)), ProjStrategyServiceHelper.getHrBuByBusinessType(
                Map.of(team, Set.of(type)), ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP));
    }

    @Test
    void strategyExistForHrBuChecksOrgEntriesThenEmployeeEntries() {
        long typeA = newId();
        long typeB = newId();
        long relA = relation(newId(), typeA, "0");
        long relB = relation(newId(), typeB, "0");
        long org = adminOrg("EX1", 0L);
        long buOrgOnly = newId();
        long buEmpOnly = newId();
        long buNone = newId();
        save("hrcs_orgstrentry", "orgteam", org, "bussinessfield", relA, "hrbu", buOrgOnly, "enable", "1");
        save("hrcs_empstrentry", "orgteam", org, "bussinessfield", relB, "hrbu", buEmpOnly, "enable", "1");
        save("hrcs_empstrentry", "orgteam", org, "bussinessfield", relA, "hrbu", buNone, "enable", "0");

        // buOrgOnly has only a typeA entry, in the org table; buEmpOnly has only a typeB entry, in
        // the employee table; buNone has only a disabled one.
        Map<Long, Set<Long>> ask = new HashMap<>();
        ask.put(buOrgOnly, Set.of(typeA, typeB));
        ask.put(buEmpOnly, Set.of(typeB));
        ask.put(buNone, Set.of(typeA));
        Map<Long, Set<Long>> result = StrategyApiServiceHelper.judgeStrategyExist4HrBu(ask);
        assertEquals(Set.of(typeA), result.get(buOrgOnly));
        assertEquals(Set.of(typeB), result.get(buEmpOnly));
        assertFalse(result.containsKey(buNone), "a disabled entry does not count");

        // An empty request gives null, not an empty map.
        assertNull(StrategyApiServiceHelper.judgeStrategyExist4HrBu(new HashMap<>()));
    }

    /** Org P (new parent, HR-BU hrbuP), org A moved under P, org C below A; A and C inherit from their parent. */
    static final class Moved {
        /**
         * Business type and the relation that the entries reference.
         */
        long type;
        long rel;
        /**
         * The new parent, the moved org and the moved org's child.
         */
        long parent;
        long moved;
        long child;
        /**
         * HR-BU that P holds, and the stale HR-BU that A and C still hold before the move.
         */
        long hrbuParent;
        long hrbuOld;
        /**
         * Project team whose entries inherit from the moved org.
         */
        long team;
    }

    /**
     * Uses a fresh type and relation; the overload that takes them lets two scenarios share one
     * relation.
     */
    static Moved moveScenario(String prefix) {
        long type = newId();
        return moveScenario(prefix, type, relation(newId(), type, "0"));
    }

    static Moved moveScenario(String prefix, long type, long rel) {
        Moved m = new Moved();
        m.type = type;
        m.rel = rel;
        // A strategy type with code 0 on the relation, used for every header and entry in this
        // scenario.
        long sameParent = strategyType(m.rel, "0");
        // oldParent gets no structure row; it only appears as the org that A's strategies still
        // point to.
        long oldParent = adminOrg(prefix + "O", 0L);
        m.parent = adminOrg(prefix + "P", 0L);
        m.moved = adminOrg(prefix + "A", m.parent);
        m.child = adminOrg(prefix + "C", m.moved);
        // The structure already places A under P and C under A; the strategies saved below are
        // what the move must bring in line with it.
        struct(m.parent, 0L, prefix + "R!" + prefix + "P");
        struct(m.moved, m.parent, prefix + "R!" + prefix + "P!" + prefix + "A");
        struct(m.child, m.moved, prefix + "R!" + prefix + "P!" + prefix + "A!" + prefix + "C");
        m.hrbuParent = adminOrg(prefix + "HP", 0L);
        m.hrbuOld = adminOrg(prefix + "HO", 0L);
        // Both org and employee strategies get the same three headers, each with one entry row.
        for (String entity : new String[]{"hrcs_orgstrategy", "hrcs_empstrategy"}) {
            DynamicObject p = strategy(entity, m.parent, sameParent, m.hrbuParent, m.parent);
            entry(p, m.rel, sameParent, m.hrbuParent, m.parent);
            store(entity, p);
            // A's header and entry still hold hrbuOld and oldParent, and C's hold hrbuOld and A.
            DynamicObject a = strategy(entity, m.moved, sameParent, m.hrbuOld, oldParent);
            entry(a, m.rel, sameParent, m.hrbuOld, oldParent);
            store(entity, a);
            DynamicObject c = strategy(entity, m.child, sameParent, m.hrbuOld, m.moved);
            entry(c, m.rel, sameParent, m.hrbuOld, m.moved);
            store(entity, c);
        }
        m.team = adminOrg(prefix + "T", 0L);
        // Project org and employee entries of the team hold hrbuOld inherited from A.
        save("hrcs_projorgstrentry", "orgteam", m.team, "bussinessfield", m.rel, "hrbu", m.hrbuOld,
                "inheritedorg", m.moved, "enable", "1");
        save("hrcs_projempstrentry", "orgteam", m.team, "bussinessfield", m.rel, "hrbu", m.hrbuOld,
                "inheritedorg", m.moved, "enable", "1");
        return m;
    }

    /**
     * One request: org moved under parent, with no type change; the type ids stay 0.
     */
    static Map<String, Object> move(long org, long parent) {
        Map<String, Object> param = new HashMap<>();
        param.put("orgTeamId", org);
        param.put("parentOrgTeamId", parent);
        param.put("parentChange", true);
        param.put("orgTypeChange", false);
        param.put("orgTypeId", 0L);
        param.put("oldOrgTypeId", 0L);
        return param;
    }

    /**
     * Reads the first entry row of the org's strategy, which moveScenario fills with one row.
     */
    static long entryHrbu(String entity, long org) {
        return StrategyFixture.load(entity, org).getDynamicObjectCollection("entryentity").get(0).getLong("entryhrbu");
    }

    static long projHrbu(String entity, long team) {
        return new HRBaseServiceHelper(entity).queryOriginalOne("hrbu", new QFilter[]{new QFilter("orgteam", "=", team)})
                .getLong("hrbu");
    }

    @Test
    void orgMoveRederivesTheOrgItsDescendantsAndTheirProjectTeams() {
        Moved m = moveScenario("MV" + newId());

        // Only A is named, yet C and the team's entries must change too.
        HRMServiceResult result = StrategyApiServiceHelper.batchModifyStrategyByOrg(List.of(move(m.moved, m.parent)));

        assertTrue(result.isSuccess(), result.getMessage());
        for (String entity : new String[]{"hrcs_orgstrategy", "hrcs_empstrategy"}) {
            DynamicObject moved = StrategyFixture.load(entity, m.moved);
            // A now inherits from P with hrbuParent and change type 0, while C follows with change
            // type 1.
            assertEquals(m.parent, moved.getLong("inheritedorg.id"), entity);
            assertEquals(m.hrbuParent, moved.getLong("hrbu.id"), entity);
            assertEquals("0", moved.getString("changetype"), entity);
            assertEquals(m.hrbuParent, entryHrbu(entity, m.moved), entity);
            assertEquals(m.hrbuParent, entryHrbu(entity, m.child), entity + " child");
            assertEquals("1", StrategyFixture.load(entity, m.child).getString("changetype"), entity);
        }
        assertEquals(m.hrbuParent, projHrbu("hrcs_projempstrentry", m.team));
        assertEquals(m.hrbuParent, projHrbu("hrcs_projorgstrentry", m.team), "org changes reach the project org entries");
        // The log row is found by the number of the moved org.
        assertTrue(new HRBaseServiceHelper("hbss_logview").isExists(new QFilter("modifybillno", "=",
                StrategyFixture.load("hrcs_orgstrategy", m.moved).getString("orgteam.number"))), "change log written");
    }

    @Test
    void eachMovedOrgPassesItsOwnHrBuToItsProjectTeams() {
        long type = newId();
        long rel = relation(newId(), type, "0");
        // Both scenarios use one relation, so each team's entries can only be told apart by their
        // inherited org; each must get its own new parent's HR-BU.
        Moved first = moveScenario("MA" + newId(), type, rel);
        Moved second = moveScenario("MB" + newId(), type, rel);

        HRMServiceResult result = StrategyApiServiceHelper.batchModifyStrategyByOrg(
                List.of(move(first.moved, first.parent), move(second.moved, second.parent)));

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(first.hrbuParent, projHrbu("hrcs_projorgstrentry", first.team));
        assertEquals(second.hrbuParent, projHrbu("hrcs_projorgstrentry", second.team));
        assertEquals(first.hrbuParent, projHrbu("hrcs_projempstrentry", first.team));
        assertEquals(second.hrbuParent, projHrbu("hrcs_projempstrentry", second.team));
    }

    @Test
    void anOrgWhoseEntryInheritsFromTheMovedOrgFollowsIt() {
        Moved m = moveScenario("ME" + newId());
        // Strategy type codes 5 and 4 on the same relation; follower's header uses code 4 and
        // points to itself, while its entry uses code 5 and points to the moved org.
        long custom = strategyType(m.rel, "5");
        long self = strategyType(m.rel, "4");
        long follower = adminOrg("MEF" + newId(), 0L);
        for (String entity : new String[]{"hrcs_orgstrategy", "hrcs_empstrategy"}) {
            DynamicObject f = strategy(entity, follower, self, follower, follower);
            entry(f, m.rel, custom, m.hrbuOld, m.moved);
            store(entity, f);
        }

        HRMServiceResult result = StrategyApiServiceHelper.batchModifyStrategyByOrg(List.of(move(m.moved, m.parent)));

        assertTrue(result.isSuccess(), result.getMessage());
        // The follower's entry moves to hrbuParent although the follower has no place in the moved
        // org's structure.
        assertEquals(m.hrbuParent, entryHrbu("hrcs_orgstrategy", follower));
        assertEquals(m.hrbuParent, entryHrbu("hrcs_empstrategy", follower));
    }

    @Test
    void anOrgBecomingACompanyBecomesTheCompanyItsDescendantsFollow() {
        StrategyFixture.adminOrgTables();
        long type = newId();
        long rel = relation(newId(), type, "0");
        long sameParent = strategyType(rel, "0");
        long sameCompany = strategyType(rel, "2");
        long self = strategyType(rel, "4");
        String k = "TC" + newId();
        // Four orgs form a chain; the third is the one whose type changes.
        long company = StrategyFixture.tableOrg(k, 0L, 1020L);
        long dept = StrategyFixture.tableOrg(k + "!P", company, 1030L);
        long becoming = StrategyFixture.tableOrg(k + "!P!A", dept, 1020L);
        long below = StrategyFixture.tableOrg(k + "!P!A!C", becoming, 1030L);
        // Each row holds the org, the header strategy type, the entry strategy type, and two
        // further values passed to both header and entry.
        Object[][] strategies = {{company, sameParent, self, company, company}, {dept, sameParent, sameParent, company, company},
                {becoming, self, self, becoming, becoming}, {below, sameCompany, sameCompany, company, company}};
        for (String entity : new String[]{"hrcs_orgstrategy", "hrcs_empstrategy"}) {
            for (Object[] s : strategies) {
                DynamicObject header = strategy(entity, (Long) s[0], (Long) s[1], (Long) s[3], (Long) s[4]);
                entry(header, rel, (Long) s[2], (Long) s[3], (Long) s[4]);
                store(entity, header);
            }
        }
        // Reuses the request builder, then switches it from a parent change to a type change to
        // company.
        Map<String, Object> typeChange = move(becoming, dept);
        typeChange.put("parentChange", false);
        typeChange.put("orgTypeChange", true);
        typeChange.put("orgTypeId", ManageStrategyConstants.ID_ORGTYPE_COMPANY);
        typeChange.put("oldOrgTypeId", 1030L);

        HRMServiceResult result = StrategyApiServiceHelper.batchModifyStrategyByOrg(List.of(typeChange));

        assertTrue(result.isSuccess(), result.getMessage());
        DynamicObject belowStrategy = StrategyFixture.load("hrcs_orgstrategy", below);
        // below, which follows its company, now takes becoming as HR-BU and inherited org in both
        // strategy entities.
        assertEquals(becoming, belowStrategy.getLong("hrbu.id"));
        assertEquals(becoming, entryHrbu("hrcs_empstrategy", below));
        assertEquals(becoming, belowStrategy.getLong("inheritedorg.id"));
        assertEquals(becoming, entryHrbu("hrcs_orgstrategy", below));
        assertEquals(becoming, StrategyFixture.load("hrcs_orgstrategy", becoming).getLong("hrbu.id"), "own HR-BU kept");
    }

    @Test
    void invalidModelsFailTheWholeBatchBeforeAnyChange() {
        Moved m = moveScenario("IV" + newId());
        // Parent 0 counts as no parent; noType asks for a type change with type id 0; nothing asks
        // for no change.
        Map<String, Object> noParent = move(m.moved, 0L);
        Map<String, Object> noType = move(m.child, m.moved);
        noType.put("parentChange", false);
        noType.put("orgTypeChange", true);
        Map<String, Object> nothing = move(m.child, m.moved);
        nothing.put("parentChange", false);

        HRMServiceResult empty = StrategyApiServiceHelper.batchModifyStrategyByOrg(List.of());
        // The first request here is valid, yet the invalid second one refuses the whole batch.
        HRMServiceResult parentMissing = StrategyApiServiceHelper.batchModifyStrategyByOrg(List.of(move(m.child, m.moved), noParent));
        HRMServiceResult typeMissing = StrategyApiServiceHelper.batchModifyStrategyByOrg(List.of(noType));
        HRMServiceResult noChange = StrategyApiServiceHelper.batchModifyStrategyByOrg(List.of(nothing));

        assertFalse(empty.isSuccess());
        assertEquals("fail", empty.getReturnCode());
        assertFalse(parentMissing.isSuccess());
        assertTrue(parentMissing.getMessage().contains("parentOrgTeamId is null"));
        assertTrue(typeMissing.getMessage().contains("orgTypeId is null"));
        assertTrue(noChange.getMessage().contains("not parentChange and not orgTypeChange"));
        // C still holds hrbuOld, so the valid request in the refused batch was not applied either.
        assertEquals(m.hrbuOld, entryHrbu("hrcs_orgstrategy", m.child), "nothing changed");
    }
}
