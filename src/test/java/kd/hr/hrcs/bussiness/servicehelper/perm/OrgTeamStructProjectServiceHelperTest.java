/*
 * Checks how structure projects are attached to the rules of an org-team permission check.
 * Projects are saved with root orgs and configured for an entity field in haos_structprojectcfg,
 * then setStructProjectConfig gets rules grouped by dimension and the form's custom parameters
 * naming the picked projects. Only the rule with dimension type "orgteam" is expected to get
 * projects: those of the parameters rather than every configured one, with a map from each project
 * to its root org. The second test passes the project id as an Integer, as JSON parsing yields for
 * small numbers, and expects it to match the Long id.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.hr.hrcs.common.model.RoleRuleInfo;

/** The org structure projects an org-team permission check works in. */
class OrgTeamStructProjectServiceHelperTest {

    /** The org app's configuration: the structure projects of the entity's field. */
    private static void haosConfigures(String entity, String propKey, Long... projects) {
        // Saves one config row per project, all for the same entity and field.
        for (Long project : projects) {
            RoleFixture.save("haos_structprojectcfg", null, "entitytype", entity, "propkey", propKey, "structproject", project);
        }
    }

    private static RoleRuleInfo rule(String entity, String propKey, String dimensionType) {
        // propKey names the field whose configured projects are looked up; the dimension type
        // decides whether the rule takes part.
        RoleRuleInfo info = new RoleRuleInfo("r", entity, 1L, propKey);
        info.setDimensionType(dimensionType);
        return info;
    }

    @Test
    void orgTeamFieldsGetTheConfiguredProjectsWithTheirRootOrgs() {
        // The nanoTime suffix gives each test its own entity, so config rows saved by other tests
        // or runs never match.
        String entity = "structprojot" + System.nanoTime();
        long root1 = 901L;
        long project1 = (Long) RoleFixture.save("haos_structproject", null, "rootorg", root1);
        long project2 = (Long) RoleFixture.save("haos_structproject", null, "rootorg", 902L);
        haosConfigures(entity, "adminorg", project1, project2);
        RoleRuleInfo orgTeam = rule(entity, "adminorg", "orgteam");
        RoleRuleInfo other = rule(entity, "creator", "user");
        Map<String, List<RoleRuleInfo>> rules = new HashMap<>();
        rules.put("dim", List.of(orgTeam, other));
        Map<String, Object> customParam = new HashMap<>();
        // This parameter key ends with the field key, and it lists project1 only, so project2 is
        // configured but not expected in the result.
        customParam.put("hr_dataperm_structprojectid_prop_adminorg", List.of(project1));

        OrgTeamStructProjectServiceHelper.setStructProjectConfig(entity, rules, customParam);

        assertEquals(List.of(project1), orgTeam.getStructProjects());
        assertEquals(Map.of(project1, root1), orgTeam.getStructRootMap());
        // The "user" rule is expected to be left alone, so its projects stay null.
        assertNull(other.getStructProjects());
    }

    @Test
    void projectIdsPassedAsIntegersInTheFormParametersStillSelect() {
        String entity = "structprojot" + System.nanoTime();
        // a preset-sized id, as the host's preset structure projects have
        long project = (Long) RoleFixture.save("haos_structproject", 90903L, "rootorg", 903L);
        // 904L is configured without a saved haos_structproject row; only the project named in the
        // parameters is expected back.
        haosConfigures(entity, "adminorg", project, 904L);
        RoleRuleInfo orgTeam = rule(entity, "adminorg", "orgteam");
        Map<String, List<RoleRuleInfo>> rules = new HashMap<>();
        rules.put("dim", List.of(orgTeam));
        Map<String, Object> customParam = new HashMap<>();
        // as a form's custom parameters come back from JSON: small numbers are Integers
        customParam.put("hr_dataperm_structprojectid", List.of(Integer.valueOf((int) project)));

        OrgTeamStructProjectServiceHelper.setStructProjectConfig(entity, rules, customParam);

        // The Integer 90903 is expected to select the Long id 90903, since (int) project keeps the
        // full value at this size.
        assertEquals(List.of(project), orgTeam.getStructProjects());
    }
}
