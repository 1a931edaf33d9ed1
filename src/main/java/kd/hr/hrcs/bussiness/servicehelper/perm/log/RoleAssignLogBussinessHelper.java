/*
 * Reads what the role-assignment logs show besides the assignment itself: the source of an
 * assignment (source type and scheme name, from its hrcs_userrolerelat row), the role, the readable
 * text of a data rule and of a field permission, and the header values of the assignment after a
 * change. It also turns removed assignments into delete logs.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignFieldEnum;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignSourceTypeEnum;

public class RoleAssignLogBussinessHelper {

    private static final HRBaseServiceHelper USER_ROLE_RELAT_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");

    private static final HRBaseServiceHelper PERM_ROLE_HELPER = new HRBaseServiceHelper("perm_role");

    private static final HRBaseServiceHelper PERM_FILE_HELPER = new HRBaseServiceHelper("hrcs_userpermfile");

    /**
     * Copies the relation's source type onto the assign source and names its source: the scheme
     * (type 4) or the init record (type 3); other types have no source name.
     */
    public static void setSourceTypeAndSchemeName(AssignSource assignSource, Long relateId) {
        DynamicObject relate = getRoleAssignRelate(relateId);
        if (relate == null) {
            return;
        }
        String sourceType = relate.getString("sourcetype");
        assignSource.setSourceType(sourceType);
        String schemeName = "";
        if (HRStringUtils.equals("4", sourceType) && relate.getDynamicObject("scheme") != null) {
            schemeName = relate.getDynamicObject("scheme").getLocaleString("name").getLocaleValue();
        } else if (HRStringUtils.equals("3", sourceType) && relate.getDynamicObject("initrecord") != null) {
            schemeName = relate.getDynamicObject("initrecord").getString("number");
        }
        assignSource.setSchemeName(schemeName);
    }

    /** The readable text of a data rule (a filter condition) on the given entity. */
    public static String getDataRuleDisplayText(String rule, String entityNumber) {
        if (HRStringUtils.isEmpty(rule)) {
            return "";
        }
        FilterCondition condition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumber), condition);
        builder.buildFilter();
        return builder.getFilterStringDesc();
    }

    /** The view and edit permission of a field, in the words of the role log. */
    public static String getUserRoleFieldString(EntityFieldPermParam fieldPermParam) {
        String viewStr = String.format(ResManager.loadKDString("查看：%s。", "RoleLogBaseHandler_6", "hrmp-hrcs-business", new Object[0]),
                getStringVal(fieldPermParam.isCanRead()));
        String editStr = String.format(ResManager.loadKDString("编辑：%s。", "RoleLogBaseHandler_7", "hrmp-hrcs-business", new Object[0]),
                getStringVal(fieldPermParam.isCanWrite()));
        return viewStr + "\n" + editStr;
    }

    private static String getStringVal(boolean allowed) {
        return allowed ? ResManager.loadKDString("允许", "RoleLogBaseHandler_4", "hrmp-hrcs-business", new Object[0])
                : ResManager.loadKDString("不允许", "RoleLogBaseHandler_5", "hrmp-hrcs-business", new Object[0]);
    }

    public static DynamicObject getRoleById(String roleId) {
        return PERM_ROLE_HELPER.queryOne(roleId);
    }

    public static DynamicObject getRoleAssignRelate(Long relateId) {
        return relateId == null ? null : USER_ROLE_RELAT_HELPER.queryOne(relateId);
    }

    /**
     * The header values of the assignment after a change, keyed like the before values of the log
     * handler: user name and number, business unit, role, source type and name, data property and
     * validity range. The source type is the stored relation's when there is one.
     */
    public static HashMap<Object, Object> getFieldMap(UserRoleAssignParam after, DynamicObject roleAssignRelate,
                                                      DynamicObject permLog) {
        DynamicObject permFile = PERM_FILE_HELPER.queryOne(after.getPermFileId());
        DynamicObject user = permFile.getDynamicObject("user");
        DynamicObject role = getRoleById(after.getRoleId());
        HashMap<Object, Object> fieldMap = new HashMap<>(16);
        fieldMap.put(RoleAssignFieldEnum.name, user.getLocaleString("name").getLocaleValue());
        fieldMap.put(RoleAssignFieldEnum.number, user.getString("number"));
        fieldMap.put(RoleAssignFieldEnum.hrbu, permFile.getLocaleString("org.name") == null ? "" : permFile.getLocaleString("org.name").toString());
        fieldMap.put(RoleAssignFieldEnum.rolename, role.getLocaleString("name").getLocaleValue());
        fieldMap.put(RoleAssignFieldEnum.rolenumber, role.getString("number"));
        String sourceType = roleAssignRelate == null ? after.getAssignSource().getSourceType() : roleAssignRelate.getString("sourcetype");
        fieldMap.put(RoleAssignFieldEnum.sourcetype, RoleAssignSourceTypeEnum.getDescription(sourceType));
        fieldMap.put(RoleAssignFieldEnum.sourcebd, after.getAssignSource().getSchemeName());
        if (after.isCustomData()) {
            fieldMap.put(RoleAssignFieldEnum.dataproperty, ResManager.loadKDString("自定义数据范围", "RoleAssignAddLogHandler_0", "hrmp-hrcs-business", new Object[0]));
        } else {
            fieldMap.put(RoleAssignFieldEnum.dataproperty, ResManager.loadKDString("与角色数据范围一致", "RoleAssignAddLogHandler_1", "hrmp-hrcs-business", new Object[0]));
        }
        String startDate = DateUtils.dateToString(after.getValidStart(), DatePattern.YYYY_MM_DD);
        String endDate = DateUtils.dateToString(after.getValidEnd(), DatePattern.YYYY_MM_DD);
        fieldMap.put(RoleAssignFieldEnum.effectivedaterange, startDate != null && endDate != null ? startDate + "~" + endDate : "");
        return fieldMap;
    }

    /**
     * The assignments of the given relations as they stand, each with its source; the relations
     * are about to be cancelled by their dynamic schemes.
     */
    public static ArrayList<UserRoleAssignParam> getUserRoleAssignParamsBySchem(Set<Long> relatIds,
                                                                               Map<Long, ?> relateIdSchemeMap) {
        DynamicObject[] relates = USER_ROLE_RELAT_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", relatIds)});
        ArrayList<UserRoleAssignParam> params = new ArrayList<>(relates.length);
        for (DynamicObject relate : relates) {
            UserRoleAssignParam param = new UserRoleAssignParam(relate.getLong("permfile.id"), relate.getString("role.id"),
                    relate.getDate("validstart"), relate.getDate("validend"), RequestContext.get().getCurrUserId());
            param.setCustomData(HRStringUtils.equals("1", relate.getString("customenable")));
            param.getAssignSource().setRelateId(relate.getLong("id"));
            setSourceTypeAndSchemeName(param.getAssignSource(), relate.getLong("id"));
            params.add(param);
        }
        return params;
    }

    /** Saves one delete log per cancelled assignment, marked with the page it came from. */
    public static void savePermLogs(List<UserRoleAssignParam> params, String pageSource) {
        DynamicObjectCollection logs = new DynamicObjectCollection();
        for (int i = 0; i < params.size(); i++) {
            AssignSource assignSource = params.get(i).getAssignSource();
            assignSource.setObType("userRoleDelete");
            assignSource.setPageSource(pageSource);
            RoleAssignLogServiceHelper.roleAssignPermLog("userRoleDelete", params.get(i), null, i, logs);
        }
        PermLogServiceHelper.savePermLogs(logs);
    }
}
