/*
 * Checks the role change log. RolePermLogServiceHelper.setPermLogDataByRoleId fills a
 * RoleInfoLogModel with a snapshot read from the stored role rows. PermLogService.initPermLog then
 * writes the before and after snapshots as JSON into one hrcs_permlog row. The setup registers
 * combo captions for hrcs_modifyrole and saves the role on the HR and platform sides, with one
 * data range, an assign scope, an admin group member and an assigned user. The second test shows
 * that while the permission log is off, the model is left unfilled.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;

/** The role page saves a role: it snapshots the role before and after and has the change logged. */
class RoleLogTest {

    private final String tag = "rolelog" + MemoryStore.nextId();
    private String roleId;
    private long adminGroup;
    private long orgX;
    /**
     * Function permission entries handed to the snapshot as they are; the stored log is expected
     * to list the view item taken from them.
     */
    private final Set<Map<String, String>> funcPerms = Set.of(Map.of("permItemId", "view", "appId", "app1", "entityNumber", "hr_emp"));

    @BeforeEach
    void feedTheHost() {
        PermCommonUtil.setEnablePermLog(true);
        MainEntityType form = new MainEntityType("hrcs_modifyrole");
        // Captions that the log resolves from combo values: usescope "1" saved on hrcs_role
        // becomes "Assign scope", and isintersection "1" becomes "Yes".
        form.addProperty(new ComboProp("usescope", List.of(new ValueMapItem("1", new LocaleString("Assign scope")),
                new ValueMapItem("2", new LocaleString("Open scope")))));
        form.addProperty(new ComboProp("rolecbisintersection", List.of(new ValueMapItem("1", new LocaleString("Yes")))));
        form.addProperty(new ComboProp("roleproperty", List.of(new ValueMapItem("1", new LocaleString("Custom")))));
        EntityMetadataCache.register("hrcs_modifyrole", form);
        roleId = tag + "ROLE";
        adminGroup = save("perm_admingroup", "number", tag + "G", "name", new LocaleString("HR admins"));
        save("hrcs_role", "id", roleId, "usescope", "1", "isintersection", "1", "property", "1",
                "createadmingrp", adminGroup);
        LocaleString name = new LocaleString("Payroll");
        // The second language is expected to survive as a separate entry with langNumber en_US in
        // the rolename field model.
        name.put("en_US", "Payroll EN");
        save("perm_role", "id", roleId, "number", tag + "R", "name", name, "roletype", "", "remark", new LocaleString("pays"));
        orgX = save("bos_org", "number", tag + "X", "name", new LocaleString("Plant X"));
        // The only data range before the change: BU function 77 over orgX, including subordinates.
        save("hrcs_rolebu", "role", roleId, "hrbucafunc", 77L, "org", orgX, "containssub", true);
        save("hrcs_roleassignscope", "roleid", roleId, "admingroup", adminGroup, "ismodifiable", true);
        // User 5 belongs to the admin group named by the assign scope, so the scope model is
        // expected to list user id 5.
        save("perm_useradmingroup", "user", 5L, "usergroup", adminGroup);
        save("hrcs_userrolerelat", "role", roleId, "permfile", 9L, "validstart", new Date(0L), "customenable", "0", "creator", 5L);
    }

    @AfterEach
    void undo() {
        PermCommonUtil.setEnablePermLog(false);
        EntityMetadataCache.register("hrcs_modifyrole", null);
    }

    /**
     * Saves an entity from alternating name/value pairs; keys that are not Long, such as the
     * string ids given to hrcs_role and perm_role, come back as 0.
     */
    private static long save(String entity, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = new HRBaseServiceHelper(entity).saveOne(object);
        return id instanceof Long ? (Long) id : 0L;
    }

    @Test
    void aModifiedRoleIsLoggedWithItsSnapshotBeforeAndAfter() {
        RoleInfoLogModel before = new RoleInfoLogModel();
        RolePermLogServiceHelper.setPermLogDataByRoleId(before, funcPerms, roleId);
        // A second data range added between the two snapshots makes them differ: before holds BU
        // function 77 only, and after holds 77 and 78.
        save("hrcs_rolebu", "role", roleId, "hrbucafunc", 78L, "org", orgX, "containssub", false);
        RoleInfoLogModel after = new RoleInfoLogModel();
        RolePermLogServiceHelper.setPermLogDataByRoleId(after, funcPerms, roleId);

        PermLogService.initPermLog("modify", before, after, roleId);

        DynamicObject log = new HRBaseServiceHelper("hrcs_permlog").queryOne(new QFilter[]{new QFilter("role", "=", roleId)});
        assertEquals(PermLogService.LOG_TYPE_MODIFY, log.getLong("logtype"));
        assertEquals("hrcs_modifyrole", log.getString("opentitytype"));
        RoleInfoLogModel stored = SerializationUtils.fromJsonString(log.getString("afteropdata"), RoleInfoLogModel.class);
        assertEquals("Payroll", stored.getRoleName());
        assertEquals("Assign scope", stored.getUseScopeStr());
        assertEquals("Yes", stored.getRoleCBisIntersectionStr());
        // Index 1 of the field model list is expected to be the role name field.
        FieldModel nameField = stored.getFieldModelList().get(1);
        assertEquals("rolename", nameField.getFieldKey());
        assertEquals("Payroll EN", nameField.getMulValueList().stream()
                .filter(v -> "en_US".equals(v.getLangNumber())).findFirst().get().getValue());
        assertEquals(Set.of(77L, 78L), stored.getDataRangeLogModelList().stream().map(DataRangeLogModel::getBuCaFuncId).collect(Collectors.toSet()));
        // No dimension values were saved for the role, so the first data range carries an empty
        // list.
        assertEquals(0, stored.getDataRangeLogModelList().get(0).getDimValues().size());
        assertEquals(List.of(5L), stored.getScopeModelList().get(0).getUserIds());
        assertEquals("view", stored.getFunctionItemLogModelList().get(0).getPermItemId());
        assertEquals(1, stored.getRoleUserFileModelList().size());
        RoleInfoLogModel storedBefore = SerializationUtils.fromJsonString(log.getString("beforeopdata"), RoleInfoLogModel.class);
        assertEquals(1, storedBefore.getDataRangeLogModelList().size());
    }

    @Test
    void nothingIsCollectedWhileThePermissionLogIsOff() {
        // Switching the log off here overrides the setup; the snapshot call then leaves both the
        // role name and the data range list null.
        PermCommonUtil.setEnablePermLog(false);
        RoleInfoLogModel model = new RoleInfoLogModel();

        RolePermLogServiceHelper.setPermLogDataByRoleId(model, funcPerms, roleId);

        assertNull(model.getRoleName());
        assertNull(model.getDataRangeLogModelList());
    }
}
