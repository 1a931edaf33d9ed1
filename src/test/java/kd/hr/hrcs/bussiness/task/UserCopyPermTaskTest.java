/*
 * Checks UserCopyPermTask, which copies roles onto the permission files listed in targetUserId.
 * Plain roles come from sourceUserRoleId; custom roles come from a JSON list of role-to-relation
 * maps in customSourceUserRoleId. run() captures the feedback through an overridden
 * feedbackCustomdata, checks that setTaskId records the id under "userCopyPermTaskId" in the
 * "hrcs" app cache, then executes and stops the task. The tests check the copied relations and
 * platform user-role orgs of a valid copy, and the error feedback of a malformed custom list.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;

/** The background task copying roles, plain and custom, onto target permission files. */
class UserCopyPermTaskTest {

    /**
     * Fills a new object from alternating field name/value pairs and returns the saved id as
     * given.
     */
    private static Object save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(object);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> run(Map<String, Object> params) {
        // A one-element array lets the anonymous subclass pass the feedback map out of the
        // override.
        Map<String, Object>[] custom = new Map[1];
        UserCopyPermTask task = new UserCopyPermTask() {
            @Override
            public void feedbackCustomdata(Map<String, Object> customData) {
                custom[0] = customData;
            }
        };
        task.setTaskId("user-copy-task");
        assertEquals("user-copy-task", HRAppCache.get("hrcs").get("userCopyPermTaskId", String.class));
        task.execute(RequestContext.get(), params);
        // After stop(), the failing test expects no task id left in the cache.
        task.stop();
        return custom[0];
    }

    @Test
    void copiesPlainRolesAndTheCustomScopeOfSourceRelationsOntoTheTargets() {
        long org = (Long) save("bos_org", "name", "task copy org");
        long org2 = (Long) save("bos_org", "name", "task copy org 2");
        // The plain role's business function scope is org, without sub orgs; the first test
        // expects org among the target user's platform orgs.
        save("hrcs_rolebu", "role", "taskcopyRole", "hrbucafunc", 11L, "org", org, "containssub", false);
        long sourceRelation = 3_000_000_091_105L;
        // The fixed id lets the custom JSON refer to this relation.
        save("hrcs_userrolerelat", "id", sourceRelation, "role", "taskcopyRoleC", "customenable", "1");
        // The custom scope of the source relation is org2 with sub orgs, which the test expects
        // copied to the target user.
        save("hrcs_userrole", "userrolerealt", sourceRelation, "org", org2, "bucafunc", 12L, "includesuborg", true);
        long emptyRelation = 3_000_000_091_106L;
        // This custom relation has no scope rows, and the test expects no relation for
        // taskcopyRoleE on the target.
        save("hrcs_userrolerelat", "id", emptyRelation, "role", "taskcopyRoleE", "customenable", "1");
        long user = (Long) save("bos_user", "name", "task copy target");
        // The target permission file, whose user is checked in perm_userrole afterwards.
        long target = (Long) save("hrcs_userpermfile", "user", user, "org", org);

        Map<String, Object> params = new HashMap<>();
        params.put("sourceUserRoleId", Collections.singletonList("taskcopyRole"));
        // The JSON is an array of single-entry objects mapping a role number to its source
        // relation id, e.g. [{"taskcopyRoleC":3000000091105},{"taskcopyRoleE":3000000091106}].
        params.put("customSourceUserRoleId", "[{\"taskcopyRoleC\":" + sourceRelation + "},{\"taskcopyRoleE\":" + emptyRelation + "}]");
        params.put("targetUserId", Collections.singletonList(target));
        params.put("startDate", 1767225600000L);
        Map<String, Object> feedback = run(params);

        assertEquals(true, feedback.get("success"));
        assertEquals("successNotice", feedback.get("msgType"));
        assertEquals(3000, feedback.get("showTime"));
        DynamicObject[] relations = new HRBaseServiceHelper("hrcs_userrolerelat").query("role,customenable,sourcetype,user",
                new QFilter[]{new QFilter("permfile", "=", target)});
        // Each relation is formatted as role/customenable/sourcetype and sorted. The plain role is
        // copied with customenable 0 and the custom role with 1, and both have sourcetype 2.
        assertEquals(Arrays.asList("taskcopyRole/0/2", "taskcopyRoleC/1/2"), Arrays.stream(relations)
                .map(it -> it.getString("role") + "/" + it.getString("customenable") + "/" + it.getString("sourcetype"))
                .sorted().collect(Collectors.toList()));
        // The platform user-role rows of the target user cover both the plain role's org and the
        // custom scope's org2.
        Set<Long> platformOrgs = Arrays.stream(new HRBaseServiceHelper("perm_userrole").query("org",
                new QFilter[]{new QFilter("user", "=", user)})).map(it -> it.getLong("org")).collect(Collectors.toSet());
        assertEquals(new java.util.HashSet<>(Arrays.asList(org, org2)), platformOrgs);
    }

    @Test
    void aMalformedCustomListIsReportedAsAFailedCopy() {
        Map<String, Object> params = new HashMap<>();
        params.put("sourceUserRoleId", Collections.emptyList());
        // A plain string that is not a JSON list makes the whole copy fail.
        params.put("customSourceUserRoleId", "not a list");
        params.put("targetUserId", Collections.singletonList(91100599L));
        Map<String, Object> feedback = run(params);

        assertEquals(false, feedback.get("success"));
        assertEquals("errorNotice", feedback.get("msgType"));
        // On failure, no showTime is set and the task id is no longer cached.
        assertEquals(null, feedback.get("showTime"));
        assertEquals(null, HRAppCache.get("hrcs").get("userCopyPermTaskId", String.class));
    }
}
