/*
 * Tests the role form's static helpers: writing operation logs before an operation runs, deciding
 * from admin-scheme and admin-group rows whether the current user is an administrator, and putting
 * org dimension ids into a view's page cache. The helpers read the current user from
 * RequestContext, so the tests set it directly; the previous user id is saved before each test and
 * restored after it.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.form.FormView;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The role form's helpers (operation log, HR administrator check, org dimensions). */
class RoleServiceTest {

    /**
     * Current user id from before the test, put back in tearDown so later tests see the original
     * context.
     */
    private long previousUser;

    @BeforeEach
    void setUp() {
        previousUser = RequestContext.get().getCurrUserId();
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setCurrUserId(previousUser);
    }

    private static Object save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(object);
    }

    @Test
    void theOperationAboutToRunIsLoggedForTheCurrentUserUnderTheAppId() {
        // The log rows are found by this user id, so it must not be used elsewhere.
        RequestContext.get().setCurrUserId(91101501L);
        // The saved app's id is expected as the log's bizappid, although the form parameter
        // carries only the app number.
        Object appId = save("bos_devportal_bizapp", "number", "roleformapp");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId("roleformapp");
        FormOperate operate = new FormOperate();
        operate.setEntityId("hrcs_role");
        operate.setView(new FormView(parameter));
        operate.setOperateKey("save");
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", "保存");
        operate.setOperateName(name);

        RoleService.commonWriteLogBeforeDoOp(new BeforeDoOperationEventArgs(operate));
        // A plain string as the event source still produces a log row, read back as logs[1] with
        // an empty opkey, because the query orders by id.
        RoleService.commonWriteLogBeforeDoOp(new BeforeDoOperationEventArgs("not an operation"));

        DynamicObject[] logs = new HRBaseServiceHelper("bos_operationlog").queryOriginalArray(
                "opkey,opname,bizobjid,bizappid,userid,status", new QFilter[]{new QFilter("userid", "=", 91101501L)}, "id");
        DynamicObject log = logs[0];
        assertEquals("save", log.getString("opkey"));
        assertEquals("保存", log.getString("opname"));
        assertEquals("hrcs_role", log.getString("bizobjid"));
        assertEquals(String.valueOf(appId), log.getString("bizappid"));
        assertEquals("1", log.getString("status"));
        assertEquals("", logs[1].getString("opkey"));

        List<OpLogAppInfo> collected = new ArrayList<>();
        // With success false the collected entry gets status "0" and the given description; it
        // lands in the list rather than the log table, so the log count stays 2.
        RoleService.addLogWithOpKey("delete", "删除", false, "hrcs_role", "app", collected, "failed");
        assertEquals("0", collected.get(0).getStatus());
        assertEquals("failed", collected.get(0).getOpDescription());
        assertEquals(2, logs.length);
    }

    @Test
    void onlyMembersOfAnHrDomainGroupOfTheEnabledSchemeOrOfTheFixedGroupAreHrAdmins() {
        // Enabled scheme with two domain groups: hrGroup's domain value makes its member an admin,
        // while otherGroup's does not.
        Object scheme = save("perm_adminscheme", "number", "roleformscheme", "enable", "1");
        Object hrGroup = save("perm_admingroup", "adminscheme", scheme, "isdomain", "1", "domain", 1386267129346523136L);
        Object otherGroup = save("perm_admingroup", "adminscheme", scheme, "isdomain", "1", "domain", 91101599L);
        // A non-domain group with no scheme, saved under a fixed id; its member 91101504 is still
        // reported as an HR admin.
        save("perm_admingroup", "id", 1393280986623636480L, "isdomain", "0");
        save("perm_useradmingroup", "user", 91101502L, "usergroup", hrGroup);
        save("perm_useradmingroup", "user", 91101503L, "usergroup", otherGroup);
        save("perm_useradmingroup", "user", 91101504L, "usergroup", 1393280986623636480L);

        RequestContext.get().setCurrUserId(91101502L);
        assertTrue(RoleService.isAdmin());
        RequestContext.get().setCurrUserId(91101503L);
        // Membership in a domain group of the enabled scheme is not enough on its own; the group's
        // domain value decides.
        assertFalse(RoleService.isHrAdmin());
        assertFalse(RoleService.isAdmin());
        RequestContext.get().setCurrUserId(91101504L);
        assertTrue(RoleService.isHrAdmin());
        // 91101505 belongs to no group and is not an admin.
        RequestContext.get().setCurrUserId(91101505L);
        assertFalse(RoleService.isAdmin());
    }

    @Test
    void theOrgDimensionIdsGoIntoThePageCacheUnderTheirNumbers() {
        // Only adminorg and orgteam are picked up; roleformotherdim is ignored, so the page cache
        // holds two entries, each holding the dimension id as a string under its number.
        save("hrcs_dimension", "number", "adminorg", "name", "admin org");
        save("hrcs_dimension", "number", "orgteam", "name", "org team");
        save("hrcs_dimension", "number", "roleformotherdim", "name", "other");
        FormView view = new FormView(new FormShowParameter());

        RoleService.getOrgDimension(view);

        Map<String, String> pageCache = view.getPageCache().getAll();
        assertEquals(2, pageCache.size());
        HRBaseServiceHelper dims = new HRBaseServiceHelper("hrcs_dimension");
        assertEquals("adminorg", dims.queryOne(Long.valueOf(pageCache.get("adminorg"))).getString("number"));
        assertEquals("orgteam", dims.queryOne(Long.valueOf(pageCache.get("orgteam"))).getString("number"));
    }
}
