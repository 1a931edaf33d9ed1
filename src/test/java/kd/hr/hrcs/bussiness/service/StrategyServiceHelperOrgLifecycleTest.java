/*
 * Covers the org lifecycle entry points of StrategyServiceHelper for both strategy kinds in KINDS.
 * These are enabling orgs (re-enabling disabled strategies or creating new ones from the
 * parent's), the second enable pass for orgs that already have strategies, disabling, and
 * deleting. Each call returns an HRMServiceResult whose success flag and message are checked,
 * including the failure returned for an empty list. Relations made in the enable test are retired
 * after each test through relations. Entries are matched by bussinessfield id through entryOf,
 * since one strategy can hold entries for several relations.
 */
package kd.hr.hrcs.bussiness.service;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

class StrategyServiceHelperOrgLifecycleTest {

    /**
     * The org kind comes first; setup uses KINDS[0] to give the org strategy the org relation and
     * the employee strategy the employee relation.
     */
    private static final String[] KINDS = {"hrcs_orgstrategy", "hrcs_empstrategy"};
    private final List<Long> relations = new java.util.ArrayList<>();

    @org.junit.jupiter.api.AfterEach
    void retireSetup() {
        StrategyFixture.retire(relations);
    }

    /**
     * Returns null when the strategy has no entry for the relation, so a missing entry surfaces as
     * a NullPointerException at the following getLong.
     */
    private static DynamicObject entryOf(DynamicObject strategy, long relation) {
        return strategy.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getLong("bussinessfield.id") == relation).findFirst().orElse(null);
    }

    /**
     * An unsaved bos_org row carrying only id and parentorg, the form in which
     * enableOrgStrategyByOrg receives orgs.
     */
    private static DynamicObject orgRow(long id, long parent) {
        DynamicObject row = new HRBaseServiceHelper("bos_org").generateEmptyDynamicObject();
        row.set("id", id);
        row.set("parentorg", parent);
        return row;
    }

    @Test
    void enablingOrgsReenablesTheirStrategiesOrCreatesThemFromTheParent() {
        // Both all-field business types are saved enabled under their business object and get
        // headers typed 0 and 4.
        for (long allField : new long[]{ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP,
                ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG}) {
            save("hrcs_bussinesstype", "id", allField, "bussinessobject", allField == ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP
                    ? ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP : ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG,
                    "enable", "1", "isallfield", "1");
            StrategyFixture.strategyType(allField, "0");
            StrategyFixture.strategyType(allField, "4");
        }
        long empRel = StrategyFixture.relation(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP, newId(), "0");
        long orgType = newId();
        long orgRel = StrategyFixture.relation(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG, orgType, "0");
        // orgSame (type 0) and orgOwn (type 4) are kept to check which default each new org entry
        // receives; the employee relation's type 4 header is not checked.
        long empSame = StrategyFixture.strategyType(empRel, "0");
        StrategyFixture.strategyType(empRel, "4");
        relations.add(empRel);
        relations.add(orgRel);
        long orgSame = StrategyFixture.strategyType(orgRel, "0");
        long orgOwn = StrategyFixture.strategyType(orgRel, "4");
        long parent = StrategyFixture.adminOrg("EN" + newId(), 0L);
        long parentBu = StrategyFixture.adminOrg("ENBU" + newId(), 0L);
        for (String kind : KINDS) {
            // parent gets a strategy of each kind with HR-BU parentBu, and one entry for that
            // kind's relation.
            DynamicObject p = StrategyFixture.strategy(kind, parent, newId(), parentBu, parent);
            StrategyFixture.entry(p, kind.equals(KINDS[0]) ? orgRel : empRel, newId(), parentBu, parent);
            StrategyFixture.store(kind, p);
        }
        long dept = StrategyFixture.adminOrg("ENDEPT" + newId(), parent);
        // hrOrg is registered under the view of orgType, making it an HR-BU for orgRel; dept is
        // registered under no view.
        long hrOrg = StrategyFixture.adminOrg("ENHR" + newId(), parent);
        long view = newId();
        save("hbss_hrbucafunc", "id", view, "visible", "1");
        save("hbss_bussinessfield", "id", orgType, "controlfuntype", view);
        save("bos_org_structure", "org", hrOrg, "view", view);
        long disabled = StrategyFixture.adminOrg("ENOFF" + newId(), parent);
        for (String kind : KINDS) {
            // The disabled org gets disabled strategies of both kinds, each with an entry for
            // orgRel.
            DynamicObject off = StrategyFixture.strategy(kind, disabled, newId(), parentBu, parent);
            off.set("enable", "0");
            StrategyFixture.entry(off, orgRel, newId(), parentBu, parent);
            StrategyFixture.store(kind, off);
        }

        // One call carries all three cases: one org to re-enable and two whose strategies must be
        // created.
        HRMServiceResult result = StrategyServiceHelper.enableOrgStrategyByOrg(
                List.of(orgRow(disabled, parent), orgRow(dept, parent), orgRow(hrOrg, parent)));

        assertTrue(result.isSuccess(), result.getMessage());
        for (String kind : KINDS) {
            // Both the header and its first entry must switch back to 1.
            DynamicObject reenabled = StrategyFixture.load(kind, disabled);
            assertEquals("1", reenabled.getString("enable"), kind);
            assertEquals("1", reenabled.getDynamicObjectCollection("entryentity").get(0).getString("entryenable"), kind);
        }
        DynamicObject deptOrg = StrategyFixture.load("hrcs_orgstrategy", dept);
        // dept takes parentBu and inherits from parent, with the type 0 header orgSame as its
        // default.
        assertEquals(parentBu, deptOrg.getLong("hrbu.id"), "a new org takes its parent's HR-BU");
        assertEquals(parentBu, entryOf(deptOrg, orgRel).getLong("entryhrbu.id"));
        assertEquals(parent, entryOf(deptOrg, orgRel).getLong("entryinheritedorg.id"));
        assertEquals(orgSame, entryOf(deptOrg, orgRel).getLong("entrydefstrategy.id"));
        assertEquals(parentBu, entryOf(StrategyFixture.load("hrcs_empstrategy", dept), empRel).getLong("entryhrbu.id"));
        assertEquals(empSame, entryOf(StrategyFixture.load("hrcs_empstrategy", dept), empRel).getLong("entrydefstrategy.id"));
        DynamicObject hrOrgEntry = entryOf(StrategyFixture.load("hrcs_orgstrategy", hrOrg), orgRel);
        // hrOrg's entry points at hrOrg itself, with the type 4 header orgOwn.
        assertEquals(hrOrg, hrOrgEntry.getLong("entryhrbu.id"), "an HR org of the business type governs itself");
        assertEquals(orgOwn, hrOrgEntry.getLong("entrydefstrategy.id"));
        // the new org's entry is what the HR-BU lookup reads (the entry entity over the strategy entry table)
        assertEquals(parentBu, StrategyApiServiceHelper.getHrBuByBusinessType(Map.of(dept, Set.of(orgType)),
                ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG).get(0).get("hrBuId"));

        // An empty list is reported as a failure, not as a no-op.
        assertFalse(StrategyServiceHelper.enableOrgStrategyByOrg(List.of()).isSuccess());
    }

    @Test
    void reenablingOnlyTouchesOrgsThatHaveStrategies() {
        long org = StrategyFixture.adminOrg("TW" + newId(), 0L);
        for (String kind : KINDS) {
            DynamicObject off = StrategyFixture.strategy(kind, org, newId(), org, org);
            off.set("enable", "0");
            StrategyFixture.entry(off, newId(), newId(), org, org);
            StrategyFixture.store(kind, off);
        }
        // none is only an id, with no org and no strategy.
        long none = newId();

        // In the mixed list only org has strategies; a list holding only none succeeds, with a
        // message naming the empty list.
        HRMServiceResult result = StrategyServiceHelper.enableOrgStrategyByOrgTwice(List.of(org, none));
        HRMServiceResult nothing = StrategyServiceHelper.enableOrgStrategyByOrgTwice(List.of(none));

        assertTrue(result.isSuccess());
        assertEquals("1", StrategyFixture.load("hrcs_empstrategy", org).getString("enable"));
        assertNull(StrategyFixture.load("hrcs_orgstrategy", none));
        assertTrue(nothing.isSuccess());
        assertTrue(nothing.getMessage().contains("hasSetOrgStrategyList is empty"));
        // An empty input list fails here too.
        assertFalse(StrategyServiceHelper.enableOrgStrategyByOrgTwice(List.of()).isSuccess());
    }

    @Test
    void disablingOrgsDisablesTheirEnabledStrategies() {
        long org = StrategyFixture.adminOrg("DI" + newId(), 0L);
        long other = StrategyFixture.adminOrg("DO" + newId(), 0L);
        for (String kind : KINDS) {
            // Both orgs start with enabled strategies of each kind, so the check on other shows
            // that only the listed org is changed.
            for (long o : new long[]{org, other}) {
                DynamicObject s = StrategyFixture.strategy(kind, o, newId(), o, o);
                StrategyFixture.entry(s, newId(), newId(), o, o);
                StrategyFixture.store(kind, s);
            }
        }
        // This org has no strategies at all, which drives the empty-list success message.
        long orgWithoutOrgStrategy = StrategyFixture.adminOrg("DN" + newId(), 0L);

        HRMServiceResult result = StrategyServiceHelper.disableStrategyByOrg(List.of(org));
        HRMServiceResult none = StrategyServiceHelper.disableStrategyByOrg(List.of(orgWithoutOrgStrategy));

        assertTrue(result.isSuccess());
        for (String kind : KINDS) {
            DynamicObject s = StrategyFixture.load(kind, org);
            assertEquals("0", s.getString("enable"), kind);
            // Disabling sets both the header and its entry to 0.
            assertEquals("0", s.getDynamicObjectCollection("entryentity").get(0).getString("entryenable"), kind);
            assertEquals("1", StrategyFixture.load(kind, other).getString("enable"), kind);
        }
        // The disable log is keyed by the org strategy's primary key as a string.
        assertTrue(new HRBaseServiceHelper("hbss_logview").isExists(new QFilter("modifybillid", "=", StrategyFixture.load(
                "hrcs_orgstrategy", org).getPkValue().toString())), "disable logged");
        assertTrue(none.isSuccess());
        assertTrue(none.getMessage().contains("orgStrategyByOrgList is empty"));
        assertFalse(StrategyServiceHelper.disableStrategyByOrg(List.of()).isSuccess());
    }

    @Test
    void deletingStrategiesNeedsTheOrgsGoneAndWithoutChildren() {
        // gone has no admin org row, while stillThere does.
        long gone = newId();
        long stillThere = StrategyFixture.adminOrg("DE" + newId(), 0L);
        long goneParent = newId();
        // goneParent has no org row of its own, but a current structure row names it as parentorg,
        // so it still counts as having a child.
        StrategyFixture.save("haos_adminorgstruct", "adminorg", newId(), "parentorg", goneParent, "iscurrentdata", "1");
        for (long org : new long[]{gone, stillThere, goneParent}) {
            // Each org gets rows in all four strategy tables, so the delete can be checked table
            // by table.
            StrategyFixture.save("hrcs_orgstrentry", "orgteam", org, "hrbu", org);
            StrategyFixture.save("hrcs_empstrentry", "orgteam", org, "hrbu", org);
            for (String kind : KINDS) {
                StrategyFixture.store(kind, StrategyFixture.strategy(kind, org, newId(), org, org));
            }
        }

        // The mixed list is refused because stillThere is still an admin org.
        HRMServiceResult exists = StrategyServiceHelper.deleteStrategyByOrg(List.of(gone, stillThere));
        // goneParent is refused because of its child in the structure table.
        HRMServiceResult hasChild = StrategyServiceHelper.deleteStrategyByOrg(List.of(goneParent));
        HRMServiceResult deleted = StrategyServiceHelper.deleteStrategyByOrg(List.of(gone));

        assertEquals("adminorg exist , cannot delete strategy.", exists.getMessage());
        assertEquals("adminorg has child node, cannot delete strategy.", hasChild.getMessage());
        assertTrue(deleted.isSuccess());
        // Only gone is cleared from all four tables; goneParent's rows remain after its refused
        // delete.
        for (String entity : new String[]{"hrcs_orgstrentry", "hrcs_empstrentry", "hrcs_orgstrategy", "hrcs_empstrategy"}) {
            assertFalse(new HRBaseServiceHelper(entity).isExists(new QFilter("orgteam", "=", gone)), entity);
            assertTrue(new HRBaseServiceHelper(entity).isExists(new QFilter("orgteam", "=", goneParent)), entity);
        }
        assertNotNull(StrategyFixture.load("hrcs_orgstrategy", stillThere));
        // An empty list fails instead of deleting nothing.
        assertFalse(StrategyServiceHelper.deleteStrategyByOrg(List.of()).isSuccess());
    }
}
