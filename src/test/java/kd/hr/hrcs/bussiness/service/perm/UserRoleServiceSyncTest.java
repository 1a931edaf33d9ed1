/*
 * Builds one employee with an employment relation to a labor relation type, an assignment to an
 * admin org and a linked user, then runs syncPermFiles for that type. The response should succeed
 * with one new permission file and no updated ones, read from the data map under "newCount" and
 * "updCount".
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

/** The permission-file sync, started from its web service, answers with its counts. */
class UserRoleServiceSyncTest {

    /**
     * Pairs are set as field name then value; the id is cast to Long, so only entities with
     * numeric ids may be saved here.
     */
    private static long save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return (Long) helper.saveOne(object);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theSyncServiceReturnsTheCounts() {
        long laborType = save("hbss_laborreltype", "name", "ws sync type");
        long org = save("bos_adminorg", "name", "ws sync org");
        long emp = save("hrpi_employee", "name", "ws sync emp");
        // This relation ties the employee to laborType, the type passed to the sync; both flags
        // are "1".
        save("hrpi_empentrel", "employee", emp, "laborreltype", laborType, "ishired", "1", "iscurrentdata", "1");
        save("hrpi_assignment", "employee", emp, "org", org);
        long user = save("bos_user", "name", "ws sync user");
        // Links the bos_user to the employee.
        save("hrpi_personuserrel", "employee", emp, "user", user);

        // One labor type, one matching employee with a user: the data is expected to read newCount
        // 1, updCount 0.
        HrApiResponse response = new UserRoleService().syncPermFiles(Collections.singletonList(laborType));

        assertTrue(response.isSuccess());
        Map<String, Object> data = (Map<String, Object>) response.getData();
        assertEquals(1, data.get("newCount"));
        assertEquals(0, data.get("updCount"));
    }
}
