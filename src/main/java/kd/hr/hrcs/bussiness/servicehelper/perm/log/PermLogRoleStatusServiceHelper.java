/*
 * Records role enable and disable operations as permission logs and later fills in their details.
 * addPermLog builds one log per role id, stores a JSON snapshot of the role's current user
 * assignments in beforeopdata and their count in influusernumber, then passes the batch to
 * PermLogServiceHelper.savePermLogs. processPermLogMsg later takes a loaded log of either
 * role-status type and does three things: it writes a localized description from the role number
 * and name, expands the snapshot into influuserentry rows, and marks the log handled and saves it.
 * The two methods are linked only through hrcs_permlog and the beforeopdata format, so what
 * addPermLog serializes must deserialize as HRPermRole.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.model.perm.HRPermRole;
import kd.hr.hrcs.common.model.perm.HRPermRoleUser;

import org.apache.commons.lang.RandomStringUtils;

@ExcludeFromJacocoGeneratedReport
public class PermLogRoleStatusServiceHelper implements HRCSBaseConstants {

	private static final Log LOGGER = LogFactory.getLog(PermLogRoleStatusServiceHelper.class);
	private static final HRBaseServiceHelper PERM_ROLE_HELPER = new HRBaseServiceHelper("perm_role");
	private static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");
	private static final HRBaseServiceHelper PERM_LOG_TYPE_HELPER = new HRBaseServiceHelper("hrcs_permlogtype");
	/**
	 * These type ids are compared against logtype.id in processPermLogMsg and against the logType
	 * argument of addPermLog; they are public and non-final, so both methods read whatever value
	 * they currently hold.
	 */
	public static long LOG_TYPE_ROLE_ENABLE = 1040L;
	public static long LOG_TYPE_ROLE_DISABLE = 1035L;

	/**
	 * Completes a stored log once. Logs already handled, logs with no type and logs of any type
	 * other than the two role-status ids are left untouched and not saved.
	 */
	public static void processPermLogMsg(DynamicObject permLog) {
        if (permLog.getBoolean("hashandle") || permLog.getDynamicObject("logtype") == null) {
            return;
        }
        if ((LOG_TYPE_ROLE_ENABLE != permLog.getDynamicObject("logtype").getLong("id"))
                && (LOG_TYPE_ROLE_DISABLE != permLog.getDynamicObject("logtype").getLong("id"))) {
            return;
        }

        // A missing role skips only the description; the snapshot is still expanded and the log
        // still marked handled.
        if (permLog.getDynamicObject("role") != null) {
            if (LOG_TYPE_ROLE_ENABLE == permLog.getDynamicObject("logtype").getLong("id")) {
                permLog.set("description", String.format(ResManager.loadKDString("启用“%1$s %2$s”。",
                        "PermLogRoleStatusServiceHelper_2", "hrmp-hrcs-business", new Object[0]),
                        permLog.getDynamicObject("role").getString("number"),
                        permLog.getDynamicObject("role").getString("name")));
            } else if (LOG_TYPE_ROLE_DISABLE == permLog.getDynamicObject("logtype").getLong("id")) {
                permLog.set("description", String.format(ResManager.loadKDString("禁用“%1$s %2$s”。",
                        "PermLogRoleStatusServiceHelper_3", "hrmp-hrcs-business", new Object[0]),
                        permLog.getDynamicObject("role").getString("number"),
                        permLog.getDynamicObject("role").getString("name")));
            } 
        } 
        // An empty snapshot adds no rows. This is the case when addPermLog found no assigned
        // users. The log is still marked handled and saved.
        String beforeopdata = permLog.getString("beforeopdata");
        if (!HRStringUtils.isEmpty(beforeopdata)) {
            try {
                // If the snapshot fails to parse, the method returns before hashandle is set, so
                // nothing is saved and the log stays unhandled.
                HRPermRole hrPermRole = HRJSONUtils.cast(beforeopdata, HRPermRole.class);
                DynamicObjectCollection dynColl = permLog.getDynamicObjectCollection("influuserentry");
                List<HRPermRoleUser> roleUsers = hrPermRole.getRoleUsers();
                // Rows are appended to whatever influuserentry already holds, one per user in the
                // snapshot.
                for (HRPermRoleUser roleUser : roleUsers) {
                    DynamicObject roleUserDyn = dynColl.addNew();
                    roleUserDyn.set("influuser_permfile", roleUser.getPermFileId());
                    roleUserDyn.set("influuser_validstart", roleUser.getValidStart());
                    roleUserDyn.set("influuser_validend", roleUser.getValidEnd());
                    roleUserDyn.set("influuser_createtime", roleUser.getCreateTime());
                    roleUserDyn.set("influuser_role", permLog.get("role"));
                    roleUserDyn.set("influuser_creator", roleUser.getCreatorId());
                    roleUserDyn.set("influuser_createtime", roleUser.getCreateTime());
                    roleUserDyn.set("influuser_dataproperty", roleUser.getCustomEnable());
                    roleUserDyn.set("influuser_fileorgnumber", roleUser.getPermFileOrgNumber());
                    roleUserDyn.set("influuser_fileorgname", roleUser.getPermFileOrgName());
                    roleUserDyn.set("influuser_intersection", roleUser.getIntersection());
                    roleUserDyn.set("influuser_isuserforbidden", roleUser.getUserIsForbidden());
                }
            } catch (IOException exp) {
                LOGGER.error("processPermLogMsg error", exp);
                return;
            }
        }
        // This is set only after expansion succeeded, and it is what makes the first check skip
        // this log on later calls.
        permLog.set("hashandle", "1");
        PERM_LOG_HELPER.saveOne(permLog);
	}

	/**
	 * Writes one log of the given type per role id. It returns without writing when permission
	 * logging is off or the set is empty. A role with no enabled-file users still gets a log, with
	 * influusernumber 0 and no snapshot.
	 */
	public static void addPermLog(Set<String> roleIds, long logType) {
        if (!PermCommonUtil.isEnablePermLog() || roleIds.size() == 0) {
            return;
        }
        DynamicObject logTypeDyn = getPermLogTypeByNumber(logType);
        IDataEntityType dataEntityType = PERM_ROLE_HELPER.generateEmptyDynamicObject().getDataEntityType();
        Date now = TimeServiceHelper.now();
        // Every log in the batch shares this 14-digit timestamp; three random digits are appended
        // per log, giving a 17-character number.
        String dataStr = HRDateTimeUtils.format(now, "yyyyMMddHHmmss");
        DynamicObjectCollection permLogList = new DynamicObjectCollection();
        // Holds a snapshot of each role's current user assignments, keyed by role id; roles
        // without matching assignments are absent.
        Map<String, HRPermRole> roleDetailMap = getRoleUsers(roleIds);
        // Supplies the rolenumber and rolename fields; ids not found in perm_role leave both
        // unset.
        DynamicObject[] roleDyns = PERM_ROLE_HELPER.query("id,name,number", new QFilter[] { new QFilter("id", "in", roleIds) });
        Map<String, DynamicObject> roleDynMap = new HashMap<>(16);
        if (roleDyns != null && roleDyns.length > 0) {
            Arrays.stream(roleDyns).forEach(item -> {
                DynamicObject object = roleDynMap.put(item.getString("id"), item);
            });
        }
        for (String roleId : roleIds) {
            DynamicObject permLogDyn = PERM_LOG_HELPER.generateEmptyDynamicObject();
            permLogDyn.set("number", dataStr + RandomStringUtils.randomNumeric(3));
            permLogDyn.set("logtype", logTypeDyn);
            permLogDyn.set("description", "");
            permLogDyn.set("operator", RequestContext.get().getCurrUserId());
            permLogDyn.set("operationtime", now);
            // The count equals the number of influuserentry rows processPermLogMsg will later
            // build from this same snapshot.
            if (roleDetailMap.containsKey(roleId)) {
                permLogDyn.set("influusernumber", roleDetailMap.get(roleId).getRoleUsers().size());
                try {
                    // If serialization fails, the log is still saved without a snapshot, so
                    // processPermLogMsg adds no user rows for it.
                    permLogDyn.set("beforeopdata", HRJSONUtils.toString(roleDetailMap.get(roleId)));
                } catch (IOException exp) {
                    LOGGER.error("hrpermrole data trans error", exp);
                }
                permLogDyn.set("afteropdata", null);
            } else {
                permLogDyn.set("influusernumber", 0);
            }
            permLogDyn.set("clienttype", "web");
            permLogDyn.set("opentitytype", dataEntityType);
            // A logType other than the two constants leaves opbtnname unset but still produces
            // logs.
            if (LOG_TYPE_ROLE_ENABLE == logType) {
                permLogDyn.set("opbtnname", ResManager.loadKDString("启用",
                        "PermLogRoleStatusServiceHelper_0", "hrmp-hrcs-business", new Object[0]));
            } else if (LOG_TYPE_ROLE_DISABLE == logType) {
                permLogDyn.set("opbtnname", ResManager.loadKDString("禁用",
                        "PermLogRoleStatusServiceHelper_1",  "hrmp-hrcs-business", new Object[0]));
            }
            permLogDyn.set("role", roleId);
            if (roleDynMap.containsKey(roleId) && roleDynMap.get(roleId) != null) {
                permLogDyn.set("rolenumber", roleDynMap.get(roleId).get("number"));
                permLogDyn.set("rolename", roleDynMap.get(roleId).get("name"));
            }

            permLogDyn.set("creator", RequestContext.get().getCurrUserId());
            permLogDyn.set("createtime", now);
            permLogList.add(permLogDyn);
        } 
        // Saving and event triggering happen there; savePermLogs checks the enable switch again
        // and logs its own errors instead of throwing.
        PermLogServiceHelper.savePermLogs(permLogList);
	}

	/**
	 * The type is looked up by id, not by number.
	 */
	private static DynamicObject getPermLogTypeByNumber(long logTypeId) {
        return PERM_LOG_TYPE_HELPER.queryOne(new QFilter[] { new QFilter("id", "=", logTypeId) });
	}

	private static Map<String, HRPermRole> getRoleUsers(Set<String> roleIds) {
        // Only relations whose permission file has permfileenable other than 0 count as assigned
        // users.
        QFilter filter = new QFilter("role", "in", roleIds).and("permfile.permfileenable", "!=", "0");
        Map<String, HRPermRole> roleDetailMap = new HashMap<>(16);
        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        DynamicObject[] userRoleDys =
                userRoleHelper.loadDynamicObjectArray(new QFilter[] { filter });
        DynamicObjectCollection hrRoleDyns = RoleDBServiceHelper.queryHrRoleDyns(roleIds);
        // Maps each role id to its isintersection flag; on a duplicate id the value seen first is
        // kept, because the merge function returns its first argument.
        Map<String, String> roleMap = hrRoleDyns.stream().collect(Collectors.toMap(it->it.getString("id"),it->it.getString("isintersection"), (newVal, oldVal) -> newVal));
        if (userRoleDys != null && userRoleDys.length > 0) {
            for (DynamicObject userRoleRelDyn : userRoleDys) {
                String roleId = userRoleRelDyn.getString("role.id");
                HRPermRole permRole;
                // Groups relations by role id, creating one HRPermRole the first time an id
                // appears. For example, three relations over two roles give two map entries, one
                // with two users and one with one user.
                if (roleDetailMap.containsKey(roleId)) {
                    permRole = roleDetailMap.get(roleId);
                } else {
                    permRole = new HRPermRole(roleId);
                    roleDetailMap.put(roleId, permRole);
                }
                HRPermRoleUser roleUser = new HRPermRoleUser();
                roleUser.setId(userRoleRelDyn.getLong("id"));
                roleUser.setPermFileId(userRoleRelDyn.getLong("permfile.id"));
                roleUser.setPermFileOrgNumber(userRoleRelDyn.getString("permfile.org.number"));
                roleUser.setPermFileOrgName(userRoleRelDyn.getString("permfile.org.name"));
                roleUser.setValidStart(userRoleRelDyn.getDate("validstart"));
                roleUser.setValidEnd(userRoleRelDyn.getDate("validend"));
                // The flag is per role, so all users of a role get the same value; a role absent
                // from hrRoleDyns gives null.
                roleUser.setIntersection(roleMap.get(roleId));
                roleUser.setUserIsForbidden(userRoleRelDyn.getString("user.isforbidden"));
                roleUser.setCreateTime(userRoleRelDyn.getDate("createtime"));
                roleUser.setAssignType(userRoleRelDyn.getString("assigntype"));
                roleUser.setCustomEnable(userRoleRelDyn.getString("customenable"));
                roleUser.setCreatorId(userRoleRelDyn.getLong("creator.id"));
                permRole.addPermUser(roleUser);
            } 
        } 
        return roleDetailMap;
	}
}
