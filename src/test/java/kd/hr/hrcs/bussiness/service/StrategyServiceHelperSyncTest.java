/*
 * Checks that StrategyServiceHelper.sysnSubOrgStrategy carries a header's new HR-BU, and for org
 * strategies its new source org, from an old strategy into entries already stored for other orgs.
 * Each test stores entry rows with storedEntry, builds an old and a new header with header, calls
 * the sync once, and reads the rows back through tableRow. The emp test follows entries that share
 * one source org, plus a project-team entry and the change log. The org test follows entries that
 * inherit from the changed org inside its structure subtree.
 */
package kd.hr.hrcs.bussiness.service;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

class StrategyServiceHelperSyncTest {

    /** A strategy entry, saved as the entry entity over the strategy entry table. */
    private static long storedEntry(String kind, long org, long relation, long hrbu, long sourceOrg, long inheritedOrg,
            long header) {
        // Every stored entry is dated at the epoch, so tableRow can later tell whether the sync
        // wrote a newer effective date.
        long id = newId();
        // The entity name comes from kind: "emp" gives hrcs_empstrentry and "org" gives
        // hrcs_orgstrentry. The header id is fresh for each row, so no stored entry belongs to the
        // headers built by header.
        save("hrcs_" + kind + "strentry", "id", id, "parent", header, "orgteam", org, "bussinessfield", relation, "hrbu", hrbu,
                "sourceorg", sourceOrg, "inheritedorg", inheritedOrg, "enable", "1", "effdt", new Date(0L));
        return id;
    }

    /** hrbu, source org and whether the effective date moved on from the stored one, read through the entry entity. */
    private static long[] tableRow(String kind, long entryId) {
        // queryOriginalOne with an id filter returns the single row saved by storedEntry.
        DynamicObject row = new HRBaseServiceHelper("hrcs_" + kind + "strentry").queryOriginalOne("hrbu,sourceorg,effdt",
                new QFilter[]{new QFilter("id", "=", entryId)});
        // Element 2 is 1 when effdt is later than the epoch that storedEntry wrote, so 1 means the
        // sync set a new date and 0 means the date is untouched.
        return new long[]{row.getLong("hrbu"), row.getLong("sourceorg"), row.getDate("effdt").getTime() > 0L ? 1 : 0};
    }

    private static DynamicObject header(String entity, long org, long relation, long hrbu, long sourceOrg) {
        // The header and its single entry both carry hrbu. sourceOrg goes only into the entry's
        // entrysourceorg, which lets the old and new headers of the org test differ in source org
        // while sharing org and relation.
        DynamicObject header = StrategyFixture.strategy(entity, org, newId(), hrbu, org);
        DynamicObject entry = StrategyFixture.entry(header, relation, newId(), hrbu, org);
        entry.set("entrysourceorg", sourceOrg);
        return header;
    }

    @Test
    void aChangedHrBuOfASourceOrgReachesAllEntriesOfThatSourceAndTheirProjectTeams() {
        // Both the relation and the HR-BU lookup at the end are keyed by this business type.
        long type = newId();
        long relation = StrategyFixture.relation(newId(), type, "0");
        long org = StrategyFixture.adminOrg("SY" + newId(), 0L);
        long oldBu = StrategyFixture.adminOrg("SYO" + newId(), 0L);
        long newBu = StrategyFixture.adminOrg("SYN" + newId(), 0L);
        long child1 = StrategyFixture.adminOrg("SYC1" + newId(), org);
        // Builds a chain: org, then child1 below it, then child2 below child1.
        long child2 = StrategyFixture.adminOrg("SYC2" + newId(), child1);
        // e1 and e2 both name org as their source org. They inherit from org and from child1
        // respectively, so one is a direct child and the other sits two levels down.
        long e1 = storedEntry("emp", child1, relation, oldBu, org, org, newId());
        long e2 = storedEntry("emp", child2, relation, oldBu, org, child1, newId());
        // This entry uses the same relation and old HR-BU but has a fresh source org, so only the
        // source org separates it from e1 and e2.
        long otherSource = storedEntry("emp", StrategyFixture.adminOrg("SYX" + newId(), 0L), relation, oldBu, newId(), org, newId());
        long team = StrategyFixture.adminOrg("SYT" + newId(), 0L);
        // The project-team row has no source org. It is tied to the tree only through inheritedorg
        // child2, yet the test still expects it to receive newBu.
        save("hrcs_projempstrentry", "orgteam", team, "bussinessfield", relation, "hrbu", oldBu, "inheritedorg", child2, "enable", "1");
        DynamicObject oldStrategy = header("hrcs_empstrategy", org, relation, oldBu, org);
        // The two headers differ only in hrbu (oldBu against newBu), so the HR-BU is the only
        // change to carry down.
        DynamicObject newStrategy = header("hrcs_empstrategy", org, relation, newBu, org);

        StrategyServiceHelper.sysnSubOrgStrategy(oldStrategy, newStrategy, "emp");

        assertEquals(newBu, tableRow("emp", e1)[0]);
        assertEquals(newBu, tableRow("emp", e2)[0]);
        // Only e2's date is checked; a value of 1 means its effdt moved past the epoch stored by
        // storedEntry.
        assertEquals(1, tableRow("emp", e2)[2], "effective date set");
        assertEquals(org, tableRow("emp", e2)[1], "source unchanged");
        assertEquals(oldBu, tableRow("emp", otherSource)[0], "another source's entry is left alone");
        // Reading through getHrBuByBusinessType for child1 and the relation's type shows that
        // later lookups see the HR-BU the sync pushed.
        assertEquals(newBu, StrategyApiServiceHelper.getHrBuByBusinessType(Map.of(child1, Set.of(type)),
                ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP).get(0).get("hrBuId"), "the lookup reads the pushed HR-BU");
        assertEquals(newBu, new HRBaseServiceHelper("hrcs_projempstrentry").queryOriginalOne("hrbu",
                new QFilter[]{new QFilter("orgteam", "=", team)}).getLong("hrbu"));
        // The sync is expected to record a log row whose modifyContent contains e1's id.
        assertTrue(new HRBaseServiceHelper("hbss_logview").isExists(new QFilter("modifyContent", "like", "%" + e1 + "%")));
    }

    @Test
    void anInheritingOrgPassesItsNewHrBuAndSourceOnlyDownItsOwnSubtree() {
        long type = newId();
        long relation = StrategyFixture.relation(newId(), type, "0");
        String k = "SZ" + newId();
        long source = newId();
        long newSource = newId();
        // The HR-BUs are admin orgs with no parent (0L), so they sit outside org's subtree.
        long oldBu = StrategyFixture.adminOrg(k + "O", 0L);
        long newBu = StrategyFixture.adminOrg(k + "N", 0L);
        long org = StrategyFixture.adminOrg(k + "A", 0L);
        long inheriting = StrategyFixture.adminOrg(k + "C1", org);
        long specified = StrategyFixture.adminOrg(k + "C2", org);
        // The three struct rows give org, inheriting and specified long numbers k!A, k!A!C1 and
        // k!A!C2, which places both children under org.
        StrategyFixture.struct(org, 0L, k + "!A");
        StrategyFixture.struct(inheriting, org, k + "!A!C1");
        StrategyFixture.struct(specified, org, k + "!A!C2");
        // own is org's own entry, e1 inherits from org, and e2 inherits from a fresh id. All three
        // start with oldBu and the same source.
        long own = storedEntry("org", org, relation, oldBu, source, newId(), newId());
        long e1 = storedEntry("org", inheriting, relation, oldBu, source, org, newId());
        long e2 = storedEntry("org", specified, relation, oldBu, source, newId(), newId());
        DynamicObject oldStrategy = header("hrcs_orgstrategy", org, relation, oldBu, source);
        // The new header changes both the HR-BU (oldBu to newBu) and the source org (source to
        // newSource).
        DynamicObject newStrategy = header("hrcs_orgstrategy", org, relation, newBu, newSource);

        StrategyServiceHelper.sysnSubOrgStrategy(oldStrategy, newStrategy, "org");

        assertEquals(newBu, tableRow("org", e1)[0]);
        assertEquals(newSource, tableRow("org", e1)[1]);
        // specified is inside the subtree by structure, but its entry inherits from elsewhere, so
        // the inherited-org link decides whether an entry is updated, not the subtree alone.
        assertEquals(oldBu, tableRow("org", e2)[0], "an entry inheriting from outside the subtree keeps its HR-BU");
        assertEquals(oldBu, tableRow("org", own)[0], "the org's own entry is saved by its form, not here");
    }
}
