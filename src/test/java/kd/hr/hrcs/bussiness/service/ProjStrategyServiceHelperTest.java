/*
 * Tests ProjStrategyServiceHelper, which keeps the management strategies of project teams in step
 * with those teams. StrategyFixture builds the admin orgs, strategy headers with entries,
 * relations and strategy types. The team and projStruct helpers add the team and structure rows
 * the helper reads. The tests cover enabling and disabling by team, creating strategies for new
 * teams from an admin org or a parent team, re-pointing a moved team and its descendants, and
 * resolving an HR-BU through an inherited org. Relations created under the project employee
 * business object are retired after each test.
 */
package kd.hr.hrcs.bussiness.service;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

class ProjStrategyServiceHelperTest {

    /**
     * Business object id of project employee strategies; relations and business types registered
     * under it are what addStrategyByProjectTeam turns into entries.
     */
    private static final long PROJ_EMP = ManageStrategyConstants.LONG_PROJ_BUSSINESSOBJECTID_ID_EMP;
    /**
     * Only relations under PROJ_EMP are collected here, because each one adds an entry to
     * strategies built later (the second addStrategyByProjectTeam call grows to two entries), so
     * leftovers would change other runs.
     */
    private final List<Long> relations = new ArrayList<>();

    @AfterEach
    void retireSetup() {
        StrategyFixture.retire(relations);
    }

    /** A project team as the host keeps it: team info, and the org-team view every strategy reads. */
    private static long team(String number, long parent, long belongAdminOrg) {
        // The same id is saved in both team entities, so the team info view and the org-team view
        // describe one team.
        long id = newId();
        for (String entity : new String[]{"haos_adminorgteamnoperm", "haos_projteambaseinfo"}) {
            save(entity, "id", id, "number", number, "parentorg", parent, "belongadminorg", belongAdminOrg,
                    "otclassify", ManageStrategyConstants.LONG_ORGTEAM_PROJ, "iscurrentversion", "1", "status", "C",
                    "enable", "1", "establishmentdate", new Date(), "level", 2);
        }
        return id;
    }

    private static void projStruct(long team, long parent, String longNumber) {
        // Level is the count of "!"-separated segments, so "K!N!M" gives 3; structproject,
        // otclassify and iscurrentdata mark the row as current project team structure.
        save("haos_adminorgstruct", "adminorg", team, "parentorg", parent, "structlongnumber", longNumber,
                "level", longNumber.split("!").length, "structproject", ManageStrategyConstants.PROJ_STRUCT_PROJECT,
                "otclassify", ManageStrategyConstants.LONG_ORGTEAM_PROJ, "iscurrentdata", "1");
    }

    private static long entryHrbu(String entity, long team) {
        // HR-BU id of the first entry of the team's strategy in the given entity; it throws if the
        // team has no strategy or no entry.
        return StrategyFixture.load(entity, team).getDynamicObjectCollection("entryentity").get(0).getLong("entryhrbu.id");
    }

    @Test
    void enablingAndDisablingProjectTeamsFlipsBothStrategyKinds() {
        long team = newId();
        long other = newId();
        // Each entity gets a disabled strategy with one entry for both team and other, so the
        // calls can be checked for touching only the named team.
        for (String entity : new String[]{"hrcs_projempstrategy", "hrcs_projorgstrategy"}) {
            for (long t : new long[]{team, other}) {
                DynamicObject s = StrategyFixture.strategy(entity, t, newId(), t, t);
                s.set("enable", "0");
                StrategyFixture.entry(s, newId(), newId(), t, t);
                StrategyFixture.store(entity, s);
            }
        }

        ProjStrategyServiceHelper.enableStrategyByProjectTeamIds(List.of(team));
        // The header flag of one kind and the entry flag of the other are checked, so both levels
        // are covered across the two strategy kinds.
        assertEquals("1", StrategyFixture.load("hrcs_projorgstrategy", team).getString("enable"));
        assertEquals("1", StrategyFixture.load("hrcs_projempstrategy", team).getDynamicObjectCollection("entryentity").get(0)
                .getString("entryenable"));
        assertEquals("0", StrategyFixture.load("hrcs_projempstrategy", other).getString("enable"));

        // Disabling turns the same flags back to "0", checked again at header level on one kind
        // and entry level on the other.
        ProjStrategyServiceHelper.disableStrategyByProjectTeamIds(List.of(team));
        assertEquals("0", StrategyFixture.load("hrcs_projempstrategy", team).getString("enable"));
        assertEquals("0", StrategyFixture.load("hrcs_projorgstrategy", team).getDynamicObjectCollection("entryentity").get(0)
                .getString("entryenable"));
    }

    @Test
    void newProjectTeamsGetStrategiesFromTheirAdminOrgOrParentTeam() {
        // The project employee business object with a project org type, and one isallfield
        // business type under it, supply the header's default strategy types.
        save("hrcs_bussinessobject", "id", PROJ_EMP, "orgtype", ManageStrategyConstants.LONG_ORGTYPE_PROJECT);
        long allField = newId();
        save("hrcs_bussinesstype", "id", allField, "bussinessobject", PROJ_EMP, "enable", "1", "isallfield", "1");
        // Per the assertions, strategy type "1" is expected for a team under a parent team and "2"
        // for a team under an admin org, once for the header and once for the entry relation.
        long followTeam = StrategyFixture.strategyType(allField, "1");
        long followAdminOrg = StrategyFixture.strategyType(allField, "2");
        long businessType = newId();
        long relation = StrategyFixture.relation(PROJ_EMP, businessType, "0");
        relations.add(relation);
        long entryFollowTeam = StrategyFixture.strategyType(relation, "1");
        long entryFollowAdminOrg = StrategyFixture.strategyType(relation, "2");
        long adminOrg = StrategyFixture.adminOrg("PJ" + newId(), 0L);
        // The admin org gets an org-team row of admin-org kind, next to the project-kind rows that
        // team writes for each team.
        save("haos_adminorgteamnoperm", "id", adminOrg, "otclassify", ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);
        long bu = StrategyFixture.adminOrg("PJB" + newId(), 0L);
        DynamicObject adminStrategy = StrategyFixture.strategy("hrcs_empstrategy", adminOrg, newId(), bu, adminOrg);
        // The admin org's employee strategy has an entry under another relation of the same
        // business type with HR-BU bu, and the top team's HR-BU is expected to come from it.
        StrategyFixture.entry(adminStrategy, StrategyFixture.relation(newId(), businessType, "0"), newId(), bu, adminOrg);
        StrategyFixture.store("hrcs_empstrategy", adminStrategy);
        long topTeam = team("PJT" + newId(), adminOrg, adminOrg);
        long subTeam = team("PJS" + newId(), topTeam, adminOrg);

        // subTeam comes first in the list, yet its HR-BU is expected from topTeam's strategy made
        // in this same call, so input order must not matter.
        ProjStrategyServiceHelper.addStrategyByProjectTeam(List.of(subTeam, topTeam), "hrcs_projempstrategy", true);

        DynamicObject top = StrategyFixture.load("hrcs_projempstrategy", topTeam);
        assertEquals(followAdminOrg, top.getLong("defstrategytype.id"), "a team under an admin org follows the admin org");
        assertEquals(adminOrg, top.getLong("inheritedorg.id"));
        assertEquals(entryFollowAdminOrg, top.getDynamicObjectCollection("entryentity").get(0).getLong("entrydefstrategy.id"));
        assertEquals(bu, entryHrbu("hrcs_projempstrategy", topTeam));
        DynamicObject sub = StrategyFixture.load("hrcs_projempstrategy", subTeam);
        assertEquals(followTeam, sub.getLong("defstrategytype.id"));
        assertEquals(topTeam, sub.getLong("inheritedorg.id"));
        assertEquals(entryFollowTeam, sub.getDynamicObjectCollection("entryentity").get(0).getLong("entrydefstrategy.id"));
        assertEquals(bu, entryHrbu("hrcs_projempstrategy", subTeam), "the parent team's HR-BU, created in the same call");

        // A second relation under PROJ_EMP, with a strategy type "2", is the business type the
        // existing top team strategy lacks.
        long relation2 = StrategyFixture.relation(PROJ_EMP, newId(), "0");
        relations.add(relation2);
        StrategyFixture.strategyType(relation2, "2");
        // With an existing strategy the call adds only the missing entry instead of a second
        // strategy, which gives two entries.
        ProjStrategyServiceHelper.addStrategyByProjectTeam(List.of(topTeam), "hrcs_projempstrategy", false);
        assertEquals(2, StrategyFixture.load("hrcs_projempstrategy", topTeam).getDynamicObjectCollection("entryentity").size(),
                "an existing strategy gets the missing business type");
    }

    @Test
    void movedProjectTeamFollowsItsNewParentTeamWithItsDescendants() {
        long relation = StrategyFixture.relation(newId(), newId(), "0");
        long followTeam = StrategyFixture.strategyType(relation, "1");
        long adminOrg = StrategyFixture.adminOrg("PM" + newId(), 0L);
        String k = "PM" + newId();
        // oldParent has no structure row, while newParent, moved and below form the chain N, N!M,
        // N!M!B under the admin org.
        long oldParent = team(k + "O", adminOrg, adminOrg);
        long newParent = team(k + "N", adminOrg, adminOrg);
        long moved = team(k + "M", newParent, adminOrg);
        long below = team(k + "B", moved, adminOrg);
        projStruct(newParent, adminOrg, k + "!N");
        projStruct(moved, newParent, k + "!N!M");
        projStruct(below, moved, k + "!N!M!B");
        long oldBu = newId();
        long newBu = StrategyFixture.adminOrg("PMB" + newId(), 0L);
        // Rows are {team, inherited org, HR-BU}: moved and below still point at oldParent and
        // moved with oldBu, and newParent at the admin org with newBu.
        for (long[] t : new long[][]{{newParent, adminOrg, newBu}, {moved, oldParent, oldBu}, {below, moved, oldBu}}) {
            DynamicObject s = StrategyFixture.strategy("hrcs_projempstrategy", t[0], followTeam, t[2], t[1]);
            StrategyFixture.entry(s, relation, followTeam, t[2], t[1]);
            StrategyFixture.store("hrcs_projempstrategy", s);
        }
        // Each map moves the team given by orgTeamId under the team given by parentOrgTeamId.
        Map<String, Object> param = new HashMap<>();
        param.put("orgTeamId", moved);
        param.put("parentOrgTeamId", newParent);

        ProjStrategyServiceHelper.batchModifyProjStrategyByOrg(List.of(param));

        DynamicObject movedStrategy = StrategyFixture.load("hrcs_projempstrategy", moved);
        // The moved team now inherits from newParent at both header and entry level and takes its
        // HR-BU newBu, and below follows although it was not named.
        assertEquals(newParent, movedStrategy.getLong("inheritedorg.id"));
        assertEquals(newBu, entryHrbu("hrcs_projempstrategy", moved));
        assertEquals(newParent, movedStrategy.getDynamicObjectCollection("entryentity").get(0).getLong("entryinheritedorg.id"));
        assertEquals(newBu, entryHrbu("hrcs_projempstrategy", below), "descendant teams follow");
    }

    @Test
    void aDescendantTeamWithoutAStrategyIsPassedOverWhenItsParentMoves() {
        long relation = StrategyFixture.relation(newId(), newId(), "0");
        long followTeam = StrategyFixture.strategyType(relation, "1");
        long adminOrg = StrategyFixture.adminOrg("PN" + newId(), 0L);
        String k = "PN" + newId();
        long newParent = team(k + "N", adminOrg, adminOrg);
        long moved = team(k + "M", newParent, adminOrg);
        // bare sits under moved just like below, but it never gets a strategy.
        long bare = team(k + "B", moved, adminOrg);
        long below = team(k + "L", moved, adminOrg);
        projStruct(newParent, adminOrg, k + "!N");
        projStruct(moved, newParent, k + "!N!M");
        projStruct(bare, moved, k + "!N!M!B");
        projStruct(below, moved, k + "!N!M!L");
        long newBu = StrategyFixture.adminOrg("PNB" + newId(), 0L);
        for (long[] t : new long[][]{{newParent, adminOrg, newBu}, {moved, adminOrg, newId()}, {below, moved, newId()}}) {
            DynamicObject s = StrategyFixture.strategy("hrcs_projempstrategy", t[0], followTeam, t[2], t[1]);
            StrategyFixture.entry(s, relation, followTeam, t[2], t[1]);
            StrategyFixture.store("hrcs_projempstrategy", s);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("orgTeamId", moved);
        param.put("parentOrgTeamId", newParent);

        ProjStrategyServiceHelper.batchModifyProjStrategyByOrg(List.of(param));

        assertEquals(newBu, entryHrbu("hrcs_projempstrategy", moved));
        assertEquals(newBu, entryHrbu("hrcs_projempstrategy", below), "the other descendant still follows");
        // The helper creates nothing for bare; StrategyFixture.load returns null for a team
        // without a strategy.
        assertNull(StrategyFixture.load("hrcs_projempstrategy", bare));
    }

    @Test
    void hrBuOfAnInheritedOrgComesFromTheProjectEntryElseTheAdminEntry() {
        long type = newId();
        long relation = StrategyFixture.relation(newId(), type, "0");
        long team = newId();
        long adminOrg = newId();
        long teamBu = newId();
        long adminBu = newId();
        // Entries are saved directly, with no strategy headers: the team's project entry holds
        // teamBu and the admin org's employee entry holds adminBu, both under the same relation.
        save("hrcs_projempstrentry", "orgteam", team, "bussinessfield", relation, "hrbu", teamBu);
        save("hrcs_empstrentry", "orgteam", adminOrg, "bussinessfield", relation, "hrbu", adminBu);

        // The team's project entry matches on business type and gives teamBu; adminOrg has no
        // project entry, so its HR-BU comes from the hrcs_empstrentry row.
        assertEquals(teamBu, ProjStrategyServiceHelper.getHrBuByInheritedorg(team, type, 0L, "hrcs_projempstrentry"));
        assertEquals(adminBu, ProjStrategyServiceHelper.getHrBuByInheritedorg(adminOrg, 0L, relation, "hrcs_projempstrentry"),
                "the business type is read from the relation when not given");
        // With the project org entry entity the employee entry is not consulted, and no match
        // gives 0.
        assertEquals(0L, ProjStrategyServiceHelper.getHrBuByInheritedorg(adminOrg, type, 0L, "hrcs_projorgstrentry"));
        // getStrategies returns a map even when a team has entries but no strategy header, and
        // that team has no value in it.
        assertNotNull(ProjStrategyServiceHelper.getStrategies(java.util.Set.of(team), new kd.hr.hbp.business.servicehelper
                .HRBaseServiceHelper("hrcs_projempstrategy")));
        assertNull(ProjStrategyServiceHelper.getStrategies(java.util.Set.of(team), new kd.hr.hbp.business.servicehelper
                .HRBaseServiceHelper("hrcs_projempstrategy")).get(team));
    }
}
