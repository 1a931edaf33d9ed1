/*
 * Runs role initialization for a saved initialization record inside one TCC transaction. initRole
 * loads the record, assigns a new role id to each role number, and passes one shared parameter
 * object to two participants in order. One participant is "initToSys", the other "initToHmp". The
 * transaction is rolled back if either Try throws and committed otherwise.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.sdk.session.DtxFactory;
import kd.bos.kdtx.sdk.session.tcc.TCCSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.RoleInitTccParamBO;

public class PermRoleInitService {


    private static final Log LOGGER = LogFactory.getLog(PermRoleInitService.class);

    private static final HRBaseServiceHelper PERM_INIT_RECORD_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");

    /**
     * Volatile plus the double check in getInstance gives one shared instance, created lazily
     * under the class lock.
     */
    private static volatile PermRoleInitService service = null;

    public static PermRoleInitService getInstance() {
        if (service == null) {
            synchronized (PermRoleInitService.class) {
                if (service == null) {
                    service = new PermRoleInitService();
                }
            }
        }
        return service;
    }

    public boolean initRole(Long recordId) {
        DynamicObject dynamicObject = PERM_INIT_RECORD_HELPER.loadDynamicObject(new QFilter("id", "=", recordId));
        if (dynamicObject == null) {
            return false;
        }
        RoleInitTccParamBO roleInitTccParamBO = new RoleInitTccParamBO();
        roleInitTccParamBO.setDynamicObject(dynamicObject);
        DynamicObjectCollection roleBaseEntryDyn = (DynamicObjectCollection) dynamicObject.get("rolebaseentry");
        // A record with no base entries returns false before any ids are generated or a
        // transaction is opened.
        if (roleBaseEntryDyn == null || roleBaseEntryDyn.size() == 0) {
            return false;
        }
        // Ids must exist before either Try so both participants see the same number-to-id map.
        this.initRoleIds(roleInitTccParamBO, roleBaseEntryDyn);

        TCCSession session = DtxFactory.createTCC("hrcs_permroleinit");
        try {
            String cloudId = "hrmp";
            String appId = "hrcs";
            session.Try(cloudId, appId, "PermRoleInitSysTccService", roleInitTccParamBO, "initToSys");
            session.Try(cloudId, appId, "PermRoleInitHmpTccService", roleInitTccParamBO, "initToHmp");
        } catch (Exception ex) {
            session.rollback();
            LOGGER.error("role init error.", ex);
            return false;
        }
        session.commit();
        LOGGER.info("role init end,recordId:{}", recordId);
        return true;
    }

    /**
     * Ids are matched to entries by index. When a role number repeats, the later entry's id
     * replaces the earlier one: numbers A, B, A with ids x, y, z give A→z and B→y.
     */
    private void initRoleIds(RoleInitTccParamBO roleInitTccParamBO, DynamicObjectCollection roleBaseEntryDyn) {
        int size = roleBaseEntryDyn.size();
        String[] entryIds = ORM.create().genStringIds("perm_role", size);
        Map<String, String> roleIdMap = Maps.newHashMapWithExpectedSize(size);
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = roleBaseEntryDyn.get(i);
            roleIdMap.put(dynamicObject.getString("rbase_number"), entryIds[i]);
        }
        roleInitTccParamBO.setRoleNumberKeyMap(roleIdMap);
    }
}
