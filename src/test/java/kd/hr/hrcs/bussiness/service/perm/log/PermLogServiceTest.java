/*
 * Checks the role-assignment modification log end to end. RoleAssignLogServiceHelper builds a log
 * from an assignment before and after a change, and PermLogServiceHelper saves it. The
 * PermLogService subscribed to hrcs.PermLogHandleEvent then passes the log to the handler class
 * named on the matching hrcs_permlogtype row, and that handler fills the detail rows. feedTheHost
 * subscribes the service and saves the log type, user, org, permission file, role and user-role
 * relation that assignment refers to. undo unsubscribes the service and turns the log off.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.PermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;

/**
 * A changed role assignment is logged, the log event reaches PermLogService through the event
 * center (subscribed as the host's configuration does), and the handler named by the log type
 * fills the log's detail rows.
 */
class PermLogServiceTest {

    /**
     * Milliseconds in one day, used to end a validity period a whole number of days after the
     * epoch.
     */
    private static final long DAY = 86_400_000L;
    private static final HRBaseServiceHelper LOG = new HRBaseServiceHelper("hrcs_permlog");
    private static final String EVENT = "hrcs.PermLogHandleEvent";

    private final PermLogService subscriber = new PermLogService();
    /**
     * MemoryStore.nextId() keeps the numbers of this instance's user, org and role distinct from
     * those of other test instances.
     */
    private final String tag = "permlog" + MemoryStore.nextId();
    private long permFile;
    private String roleId;
    private long relate;
    private long orgX;

    @BeforeEach
    void feedTheHost() {
        PermCommonUtil.setEnablePermLog(true);
        EventServiceHelper.subscribe(EVENT, subscriber);
        DynamicObject type = MemoryStore.newObject("hrcs_permlogtype");
        // The row's id is the assign-modify log type, so logs of that type are routed to
        // RoleAssignModifyLogHandler.
        type.set("id", RoleAssignLogServiceHelper.LOG_TYPE_ASSIGN_MODIFY);
        type.set("handlerclass", "kd.hr.hrcs.bussiness.service.perm.log.handler.RoleAssignModifyLogHandler");
        new HRBaseServiceHelper("hrcs_permlogtype").saveOne(type);
        long user = save("bos_user", "number", tag + "U", "name", new LocaleString("Lin"));
        orgX = save("bos_org", "number", tag + "X", "name", new LocaleString("Plant X"));
        permFile = save("hrcs_userpermfile", "user", user, "org", orgX);
        roleId = tag + "ROLE";
        save("perm_role", "id", roleId, "number", tag + "R", "name", new LocaleString("Payroll"));
        // The relation's key becomes the relate id of every assignment, and its source type "1"
        // matches the source type that assignment sets.
        relate = save("hrcs_userrolerelat", "role", roleId, "permfile", permFile, "sourcetype", "1");
    }

    @AfterEach
    void undo() {
        EventServiceHelper.unsubscribe(EVENT, subscriber);
        PermCommonUtil.setEnablePermLog(false);
    }

    /**
     * Saves an entity from alternating field-name/value pairs, so pairs must have even length;
     * keys that are not Long, such as the string id given to perm_role, come back as 0.
     */
    private static long save(String entity, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = new HRBaseServiceHelper(entity).saveOne(object);
        return id instanceof Long ? (Long) id : 0L;
    }

    private UserRoleAssignParam assignment(int validDays) {
        // Validity runs from the epoch to validDays days later. validDays * DAY is computed as a
        // long, so assignment(10) ends at 864,000,000 ms, which the log shows as 1970-01-11.
        UserRoleAssignParam param = new UserRoleAssignParam(permFile, roleId, new Date(0L), new Date(validDays * DAY), 1L);
        param.getAssignSource().setRelateId(relate);
        param.getAssignSource().setSourceType("1");
        return param;
    }

    private DynamicObject logModification(UserRoleAssignParam before, UserRoleAssignParam after) {
        // The before state travels inside the after parameter; the second argument passed below is
        // an empty parameter.
        after.setUserRoleAssignParamBefore(before);
        DynamicObjectCollection logs = new DynamicObjectCollection();
        RoleAssignLogServiceHelper.roleAssignPermLog("userRoleModify", new UserRoleAssignParam(), after, 0, logs);
        PermLogServiceHelper.savePermLogs(logs);
        // The first element of the filled collection is returned even when the log is not kept,
        // which the no-change test depends on.
        return logs.get(0);
    }

    @Test
    void aChangedValidityIsLoggedAsOneModifiedBaseField() {
        // The 10-day and 20-day assignments differ only in validity, so exactly one base-info row
        // is expected, with the two ranges as its before and after text.
        DynamicObject log = logModification(assignment(10), assignment(20));

        DynamicObject handled = LOG.queryOne(log.getPkValue());
        assertTrue(handled.getBoolean("hashandle"));
        assertEquals("修改“Lin”的“Payroll”角色。", handled.getString("description"));
        DynamicObjectCollection rows = handled.getDynamicObjectCollection("baseinfoentry");
        assertEquals(1, rows.size());
        assertEquals("有效期", rows.get(0).getString("baseinfo_changefield"));
        assertEquals("1970-01-01~1970-01-11", rows.get(0).getString("baseinfo_beforedata"));
        assertEquals("1970-01-01~1970-01-21", rows.get(0).getString("baseinfo_afterdata"));
        assertEquals(tag + "R", handled.getString("rolenumber"));
    }

    @Test
    void aModificationThatChangesNothingLeavesNoLog() {
        DynamicObject log = logModification(assignment(10), assignment(10));

        // The collection still yields a log object, but no row with its key was stored for an
        // unchanged assignment.
        assertFalse(LOG.isExists(log.getPkValue()));
    }

    @Test
    void aCustomDataRangeLogsItsOrgsAndDataRules() {
        String entity = tag + "ent";
        save("bos_entityobject", "id", entity, "number", entity);
        long rule = save("hrcs_datarule", "name", new LocaleString("Own plant"), "entitynum", entity,
                "rule", "{\"filterRow\":[{\"fieldName\":\"org\",\"compareType\":\"=\",\"value\":[{\"value\":\"1\"}]}]}");
        UserRoleAssignParam after = assignment(10);
        after.setCustomData(true);
        UserBucaPermDataParam bu = new UserBucaPermDataParam();
        bu.setBucaId(77L);
        // The value true for orgX marks it as including subordinates, which the handler renders as
        // the org name followed by a suffix.
        bu.getOrgInfos().put(orgX, true);
        after.getDataRangeParam().getBucaPermData().put(77L, bu);
        // The data rule filters org equal to 1; the handler is expected to describe it as the rule
        // name, a colon and the rendered filter, giving "Own plant:(org = 1)".
        after.getDataRangeParam().getDataRuleParams().add(new EntityDataRuleParam("app", entity, "item", rule));

        DynamicObject handled = LOG.queryOne(logModification(assignment(10), after).getPkValue());

        List<DynamicObject> baseRows = handled.getDynamicObjectCollection("baseinfoentry");
        assertEquals("自定义数据范围", baseRows.get(0).getString("baseinfo_afterdata"));
        DynamicObject orgRow = handled.getDynamicObjectCollection("rangeorgentry").get(0);
        assertEquals(77L, orgRow.getLong("rangeorg_bucafunc"));
        assertEquals("Plant X（包含下级）", orgRow.getString("rangeorg_afterorgs"));
        DynamicObject ruleRow = handled.getDynamicObjectCollection("rangedrentry").get(0);
        assertEquals(rule, ruleRow.getLong("roledr_afterdr"));
        assertEquals("Own plant:(org = 1)", ruleRow.getString("roledr_afterdrdesc"));
        assertEquals("新增", ruleRow.getString("roledr_description"));
        assertTrue(Map.of().isEmpty());
    }
}
