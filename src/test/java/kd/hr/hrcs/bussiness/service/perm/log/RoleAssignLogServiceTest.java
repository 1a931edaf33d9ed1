/*
 * Checks RoleAssignLogService on cancelled assignments. collectRoleAssignInfos reads each
 * hrcs_userrolerelat row into a UserRoleAssignParam. logRoleAssignCancel then writes one
 * hrcs_permlog delete entry per parameter, storing the serialised parameter as the before data.
 * The setup saves one relation that comes from a dynamic scheme and one assigned by hand, and it
 * sets the current user to 42.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogServiceHelper;

/** Cancelling assignments: their current state is captured first, then one delete log per assignment is written. */
class RoleAssignLogServiceTest {

    private static final HRBaseServiceHelper LOG = new HRBaseServiceHelper("hrcs_permlog");

    private final String tag = "assignlog" + MemoryStore.nextId();
    /**
     * Captured when the instance is constructed, before feedTheHost changes the current user, so
     * that undo can restore it.
     */
    private final long previousUser = RequestContext.get().getCurrUserId();
    private String roleId;
    private long byScheme;
    private long byHand;

    @BeforeEach
    void feedTheHost() {
        PermCommonUtil.setEnablePermLog(true);
        RequestContext.get().setCurrUserId(42L);
        roleId = tag + "ROLE";
        long scheme = save("hrcs_dynascheme", "name", new LocaleString("New hires"));
        // Source type "4" with a scheme key; the captured parameter is expected to carry the
        // scheme's name "New hires" and this relation's key.
        byScheme = save("hrcs_userrolerelat", "role", roleId, "permfile", 501L, "customenable", "0",
                "validstart", new Date(0L), "validend", new Date(86_400_000L), "sourcetype", "4", "scheme", scheme);
        // The hand-made relation has source type "1", no scheme and no validity end.
        byHand = save("hrcs_userrolerelat", "role", roleId, "permfile", 502L, "customenable", "0",
                "validstart", new Date(0L), "sourcetype", "1");
    }

    @AfterEach
    void undo() {
        PermCommonUtil.setEnablePermLog(false);
        RequestContext.get().setCurrUserId(previousUser);
    }

    /**
     * Saves an entity from alternating field-name/value pairs; the cast requires the entity's
     * generated key to be a Long.
     */
    private static long save(String entity, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        return (Long) new HRBaseServiceHelper(entity).saveOne(object);
    }

    @Test
    void cancelledAssignmentsAreCapturedWithTheirSourceAndLoggedAsDeletes() {
        List<UserRoleAssignParam> params = RoleAssignLogService.collectRoleAssignInfos(List.of(byScheme, byHand));

        assertEquals(2, params.size());
        // The two parameters are told apart by permission file; 501 belongs to the scheme
        // relation.
        UserRoleAssignParam schemed = params.stream().filter(p -> p.getPermFileId() == 501L).findFirst().get();
        assertEquals("4", schemed.getAssignSource().getSourceType());
        assertEquals("New hires", schemed.getAssignSource().getSchemeName());
        assertEquals(byScheme, schemed.getAssignSource().getRelateId());
        // No creator was set on the relation, and the captured creator is expected to be 42, the
        // current user set in feedTheHost.
        assertEquals(42L, schemed.getCreatorId());

        RoleAssignLogService.logRoleAssignCancel(params, "pc");

        DynamicObject[] logs = LOG.load("", new QFilter[]{new QFilter("role", "=", roleId)});
        assertEquals(2, logs.length);
        for (DynamicObject log : logs) {
            assertEquals(RoleAssignLogServiceHelper.LOG_TYPE_ASSIGN_DELETE, log.getLong("logtype"));
            // A delete log has no after state. The whole parameter sits in beforeopdata, which is
            // parsed back to check its operation type, page source and permission file.
            assertNull(log.getString("afteropdata"));
            UserRoleAssignParam before = SerializationUtils.fromJsonString(log.getString("beforeopdata"), UserRoleAssignParam.class);
            assertEquals("userRoleDelete", before.getAssignSource().getObType());
            assertEquals("pc", before.getAssignSource().getPageSource());
            assertEquals(log.getLong("permfile"), (long) before.getPermFileId());
        }
    }

    @Test
    void anUnknownRelationGivesNoAssignment() {
        // A fresh nextId matches no saved relation, so null is expected, while the hand-made
        // relation yields a parameter whose relate id is that relation's own key.
        assertNull(RoleAssignLogService.collectRoleAssignInfoOne(MemoryStore.nextId()));
        assertEquals(byHand, RoleAssignLogService.collectRoleAssignInfoOne(byHand).getAssignSource().getRelateId());
    }
}
