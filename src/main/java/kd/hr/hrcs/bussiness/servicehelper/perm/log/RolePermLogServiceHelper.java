/*
 * Collects a snapshot of one role's permission settings into a RoleInfoLogModel for the permission
 * log, but only when permission logging is enabled. setPermLogDataByRoleId is the only entry that
 * fills the model, and it calls the private handlers in a fixed order. handleBaseInfo runs first
 * because handleScope later reads the use scope that it stores on the model. Each handler queries
 * its own entity through a static HRBaseServiceHelper filtered by the role id, then writes one
 * list onto the shared model. The public getEntityFieldMap turns an entity number into a map from
 * field key to display name, which is used to label every logged field.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.service.InteServiceImpl;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.ChoiceFieldPageCustomQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.DimLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.FunctionItemLogModel;
import kd.hr.hrcs.common.constants.perm.log.MulValue;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;
import kd.hr.hrcs.common.constants.perm.log.RoleDimLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleUserFileModel;
import kd.hr.hrcs.common.constants.perm.log.ScopeModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * description: 角色日志服务工具类
 */
public class RolePermLogServiceHelper implements HRCSBaseConstants {

    /**
     * Shared logger for the info and debug traces in the handlers and for the catch-all error in
     * setPermLogDataByRoleId.
     */
    private static final Log LOGGER = LogFactory.getLog(RolePermLogServiceHelper.class);
    /**
     * 用户业务身份
     */
    private static final HRBaseServiceHelper USER_TYPE_HELPER = new HRBaseServiceHelper("bos_usertype");
    /**
     * 功能权限
     */
    private static final HRBaseServiceHelper PERM_FUNCTION_HELPER = new HRBaseServiceHelper("perm_roleperm");
    /**
     * 系统角色
     */
    private static final HRBaseServiceHelper SYS_ROLE_HELPER = new HRBaseServiceHelper("perm_role");
    /**
     * 角色维度
     */
    private static final HRBaseServiceHelper ROLE_DIMENSION_HELPER = new HRBaseServiceHelper("hrcs_roledimension");
    /**
     * 角色例外维度
     */
    private static final HRBaseServiceHelper RE_ROLE_DIMENSION_GRP_HELPER = new HRBaseServiceHelper("hrcs_roleexdimgrp");
    /**
     * 角色BU
     */
    private static final HRBaseServiceHelper ROLE_BU_HELPER = new HRBaseServiceHelper("hrcs_rolebu");
    /**
     * 角色公式规则
     */
    private static final HRBaseServiceHelper ROLE_DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_roledatarule");
    /**
     * 角色字段特征
     */
    private static final HRBaseServiceHelper ROLE_FIELD_HELPER = new HRBaseServiceHelper("hrcs_rolefield");
    /**
     * 角色公开范围-授权
     */
    private static final HRBaseServiceHelper ROLE_ASSIGN_SCOPE_HELPER = new HRBaseServiceHelper("hrcs_roleassignscope");
    /**
     * 角色公开范围-注册
     */
    private static final HRBaseServiceHelper ROLE_OPEN_SCOPE_HELPER = new HRBaseServiceHelper("hrcs_roleopenscope");
    /**
     * 用户角色关系
     */
    private static final HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    /**
     * 角色用户管理员
     */
    private static final HRBaseServiceHelper PERM_USER_ADMIN_HELPER = new HRBaseServiceHelper("perm_useradmingroup");


    /**
     * 根据roleId设置权限日志数据
     *
     * @param roleId roleId
     */
    public static void setPermLogDataByRoleId(RoleInfoLogModel roleInfoLogModel, Set<Map<String, String>> funcPermDataList, String roleId) {

        // Any Exception thrown by any handler is caught below and only logged, so the caller never
        // receives it. The model may then be only partly filled: lists set by handlers that ran
        // before the failure stay, and later ones are never set.
        try {

            // With logging disabled, return before any query is made, leaving the model exactly as
            // the caller passed it.
            if (!PermCommonUtil.isEnablePermLog()) {
                return;
            }

            // 基础信息
            handleBaseInfo(roleInfoLogModel, roleId);

            // 权限项
            handleFunction(roleInfoLogModel, funcPermDataList, roleId);

            // 角色维度
            handleRoleDim(roleInfoLogModel, funcPermDataList, roleId);

            //数据范围
            handleDataRange(roleInfoLogModel, roleId);

            // 字段特征
            DynamicObject[] fieldPermDys = ROLE_FIELD_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("role", "=", roleId)});
            // Field permissions are built inline. Each hrcs_rolefield record of the role has an
            // app, an entity and a fieldpermentry collection. Each entry row gives one
            // FieldPermLogModel with its read and write ban flags. The display name is looked up
            // by field name and is null when the key is not in the map.
            List<FieldPermLogModel> fieldPermLogModelList = Lists.newArrayListWithExpectedSize(fieldPermDys.length);
            for (DynamicObject fieldPermDy : fieldPermDys) {
                String appId = fieldPermDy.getString("app");
                String entityId = fieldPermDy.getString("entitytype.id");
                DynamicObjectCollection entry = fieldPermDy.getDynamicObjectCollection("fieldpermentry");
                // The field-name map is built once per record rather than per row, because every
                // row of a record shares the same entity. Each call queries metadata.
                Map<String, String> entityFieldMap = getEntityFieldMap(entityId);
                for (DynamicObject dynamicObject : entry) {
                    String fieldName = dynamicObject.getString("fieldname");
                    boolean isBanRead = dynamicObject.getBoolean("isbanread");
                    boolean isBanWrite = dynamicObject.getBoolean("isbanwrite");
                    fieldPermLogModelList.add(new FieldPermLogModel(appId,entityId,fieldName, entityFieldMap.get(fieldName), isBanRead, isBanWrite));
                }
            }
            // Set even when empty, so a role without field permissions logs an empty list rather
            // than leaving the previous value.
            roleInfoLogModel.setFieldPermLogModelList(fieldPermLogModelList);

            // 公开状态
            handleScope(roleInfoLogModel, roleId);

            // 授权信息
            DynamicObject[] userRoleReDys = USER_ROLE_RE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("role", "=", roleId)});
            // User grants: each hrcs_userrolerelat row for the role gives one RoleUserFileModel.
            // The validity window, custom flag and creation time are passed as the strings
            // getString returns. The 0L, "" and "" arguments are the same fixed values for every
            // row.
            List<RoleUserFileModel> roleUserFileModelList = Lists.newArrayListWithExpectedSize(userRoleReDys.length);
            for (DynamicObject userRoleReDy : userRoleReDys) {
                long permFileId = userRoleReDy.getLong("permfile.id");
                String validStart = userRoleReDy.getString("validstart");
                String validEnd = userRoleReDy.getString("validend");
                String customEnable = userRoleReDy.getString("customenable");
                String createTime = userRoleReDy.getString("createtime");
                long creatorId = userRoleReDy.getLong("creator.id");
                roleUserFileModelList.add(new RoleUserFileModel(roleId, permFileId,
                        validStart, validEnd, customEnable, createTime, 0L, "", "", creatorId));
            }
            roleInfoLogModel.setRoleUserFileModelList(roleUserFileModelList);


        } catch (Exception ex) {
            // The full class and method path is the log message, so the stack trace of the
            // swallowed exception can be found by that text.
            LOGGER.error("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.setPermLogDataByRoleId", ex);
        }
    }


    /**
     * 角色维度
     *
     * @param roleInfoLogModel roleInfoLogModel
     * @param funcPermDataList funcPermDataList
     * @param roleId           roleId
     */
    private static void handleRoleDim(RoleInfoLogModel roleInfoLogModel, Set<Map<String, String>> funcPermDataList, String roleId) {

        // Each role dimension record carries a dimension id, a bucafunc id, its own record id and
        // an entry of per-field enable flags. These records drive everything logged below.
        DynamicObject[] roleDimDys = ROLE_DIMENSION_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("role", "=", roleId)});
        LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.setPermLogDataByRoleId.roleDimDys.length:{}",
                roleDimDys.length);
        // Distinct dimension ids of the role, used only to narrow the entity control query further
        // down.
        Set<Long> dimIdSet = Sets.newHashSetWithExpectedSize(roleDimDys.length);
        for (DynamicObject roleDimDy : roleDimDys) {
            long dimensionId = roleDimDy.getLong("dimension.id");
            dimIdSet.add(dimensionId);
        }
        // 获取实体
        Set<String> entityList;
        // Picks the source of the role's entities. With no caller data, the entity ids come from
        // the role's perm_roleperm record. Otherwise they are the entityNumber values of the
        // caller's maps. For example, two maps that both name entity "e1" yield a set of one,
        // because a Set is collected.
        if (CollectionUtils.isEmpty(funcPermDataList)) {
            entityList = Sets.newHashSetWithExpectedSize(16);
            DynamicObject dynamicObjects = PERM_FUNCTION_HELPER.queryOne("roleperm.entity", new QFilter[]{new QFilter("roleid", "=", roleId)});
            DynamicObjectCollection rolePerm = dynamicObjects.getDynamicObjectCollection("roleperm");
            for (DynamicObject dynamicObject : rolePerm) {
                String entityId = dynamicObject.getString("entity.id");
                entityList.add(entityId);
            }
        } else {
            entityList = funcPermDataList.stream().map(item -> item.get("entityNumber")).collect(Collectors.toSet());
        }

        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Selects entity control records whose entity is one of the role's entities and that have
        // an entry for one of the role's dimensions. The results are sorted by bizapp descending.
        QFilter[] filters = {new QFilter("entitytype", "in", entityList), new QFilter("entryentity.dimension", "in", dimIdSet)};
        DynamicObject[] entityCtrl =
                entityCtrlHelper.query("bizapp,entitytype,entryentity.propkey,entryentity.dimension,"
                        + "entryentity.ismust,entryentity.issyspreset,entryentity.authrange,description", filters, "bizapp desc");
        // Maps each dimension id to the set of "app#entity#propkey" keys that the entity control
        // configuration declares for it. These keys are the candidates for default-enabled fields.
        Map<Long, Set<String>> dimEntityMap = Maps.newHashMapWithExpectedSize(entityCtrl.length);
        for (DynamicObject ctrlDyn : entityCtrl) {
            // 获取应用+实体+属性
            String appId = ctrlDyn.getString("bizapp.id");
            String entityNum = ctrlDyn.getString("entitytype.id");
            DynamicObjectCollection dynamicObjectCollection = ctrlDyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject propDyn : dynamicObjectCollection) {
                // Rows are grouped by the dimension on each entry row. Several control records can
                // add to the same dimension's set, and the set removes repeated keys.
                Set<String> appEntityPropSet = dimEntityMap.computeIfAbsent(propDyn.getLong("dimension.id"), key -> Sets.newHashSetWithExpectedSize(16));
                String propKey = propDyn.getString("propkey");
                // The key joins app, entity and property key with '#'. The split on '#' further
                // down recovers exactly these three parts in this order.
                appEntityPropSet.add(appId + '#' + entityNum + '#' + propKey);
            }
        }
        List<RoleDimLogModel> roleDimLogModelList = Lists.newArrayListWithExpectedSize(roleDimDys.length);
        // For each role dimension record, its explicitly stored fields are logged first, and then
        // the configured fields it did not store are added as enabled.
        for (DynamicObject roleDimDy : roleDimDys) {
            long dimensionId = roleDimDy.getLong("dimension.id");
            long buCaFunc = roleDimDy.getLong("bucafunc.id");
            long id = roleDimDy.getLong("id");
            DynamicObjectCollection entry = roleDimDy.getDynamicObjectCollection("entry");
            LOGGER.debug("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.setPermLogDataByRoleId.entry.length:{}",
                    entry.size());
            // This is a copy of the set held in dimEntityMap, so the removals below affect only
            // this record. Two role dimension records sharing a dimension id each see the full set.
            Set<String> appEntityPropSet = dimEntityMap.containsKey(dimensionId) ? Sets.newHashSet(dimEntityMap.get(dimensionId)) : null;
            for (DynamicObject dynamicObject : entry) {
                String appId = dynamicObject.getString("app.id");
                String entityId = dynamicObject.getString("entitytype.id");
                String propKey = dynamicObject.getString("propkey");
                String enable = dynamicObject.getString("enable");
                // 获取字段中文名
                Map<String, String> entityFieldMap = getEntityFieldMap(entityId);
                String propName = entityFieldMap.get(propKey);

                // Only an enable value of exactly "1" counts as enabled. Any other value gives
                // false.
                RoleDimLogModel roleDimLogModel = new RoleDimLogModel(id, buCaFunc, appId, entityId, propKey, propName, dimensionId, HRStringUtils.equals(enable, "1"));
                // 判断是否已存在  id + appId + entityId + propKey
                List<String> collect =
                        roleDimLogModelList.stream().map(model -> model.getId() + "#" + model.getAppId() + "#" + model.getEntityNum() + "#"
                                + model.getPropKey()).collect(Collectors.toList());
                // First occurrence wins. For example, if record 100 stores app a, entity e, prop p
                // twice, once disabled and once enabled, only the first row and its flag are
                // logged.
                if (!collect.contains(id + "#" + appId + "#" + entityId + "#" + propKey)) {
                    roleDimLogModelList.add(roleDimLogModel);
                    // 已记录的字段不再按默认开启补充
                    if (appEntityPropSet != null) {
                        // A field that is already logged is removed from the candidate set, so the
                        // loop below will not log it again as enabled by default.
                        appEntityPropSet.remove(appId + '#' + entityId + '#' + propKey);
                    }
                }
            }

            // 未记录的维度字段按默认开启补充
            if (appEntityPropSet != null) {
                // Whatever keys remain are configured for this dimension but not stored on the
                // record, and they are logged as enabled. For example, with config keys a#e#p1 and
                // a#e#p2 and a record that stores only p1 disabled, p1 is logged false and p2
                // true.
                for (String appEntityPropStr : appEntityPropSet) {
                    // split[0] is the app, split[1] the entity and split[2] the property key,
                    // matching how the key was built above.
                    String[] split = appEntityPropStr.split("#");
                    Map<String, String> entityFieldMap = getEntityFieldMap(split[1]);
                    String propName = entityFieldMap.get(split[2]);
                    RoleDimLogModel roleDimLogModel = new RoleDimLogModel(id, buCaFunc, split[0], split[1], split[2], propName, dimensionId, true);
                    // 判断是否已存在  id + appId + entityId + propKey
                    List<String> collect =
                            roleDimLogModelList.stream().map(model -> model.getId() + "#" + model.getAppId() + "#" + model.getEntityNum() + "#"
                                    + model.getPropKey()).collect(Collectors.toList());
                    // Same duplicate rule as above, so a default entry is never added when the
                    // same record already logged that field.
                    if (!collect.contains(id + "#" + split[0] + "#" + split[1] + "#" + split[2])) {
                        roleDimLogModelList.add(roleDimLogModel);
                    }
                }
            }

            // Running total after each dimension record. The list accumulates across all records
            // of the role.
            LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.setPermLogDataByRoleId.roleDimLogModelList.length:{}",
                    roleDimLogModelList.size());
        }


        // Set once after all records are processed. A role with no dimension records gets an empty
        // list.
        roleInfoLogModel.setRoleDimLogModelList(roleDimLogModelList);
    }

    /**
     * 权限项
     *
     * @param roleInfoLogModel roleInfoLogModel
     * @param funcPermDataList funcPermDataList
     * @param roleId           roleId
     */
    private static void handleFunction(RoleInfoLogModel roleInfoLogModel, Set<Map<String, String>> funcPermDataList, String roleId) {
        // Two sources of function items. Caller data uses the map keys permItemId, appId and
        // entityNumber, and a missing key yields a null value in the model. Otherwise the rows of
        // the role's perm_roleperm record are read.
        if (CollectionUtils.isNotEmpty(funcPermDataList)) {
            List<FunctionItemLogModel> functionItemLogModelList = Lists.newArrayListWithExpectedSize(funcPermDataList.size());

            for (Map<String, String> stringMap : funcPermDataList) {
                functionItemLogModelList.add(new FunctionItemLogModel(stringMap.get("permItemId"), stringMap.get("appId"),
                        stringMap.get("entityNumber")));
            }
            roleInfoLogModel.setFunctionItemLogModelList(functionItemLogModelList);
        } else {
            // 权限项
            DynamicObject dynamicObjects =
                    PERM_FUNCTION_HELPER.loadDynamicObject(new QFilter[]{new QFilter("roleid", "=", roleId)});
            // One FunctionItemLogModel per roleperm entry row, built from the permission item,
            // business app and entity ids of that row.
            DynamicObjectCollection rolePerm = dynamicObjects.getDynamicObjectCollection("roleperm");
            List<FunctionItemLogModel> functionItemLogModelList = Lists.newArrayListWithExpectedSize(rolePerm.size());
            for (DynamicObject dynamicObject : rolePerm) {
                String permItemId = dynamicObject.getString("permitem.id");
                String entityId = dynamicObject.getString("entity.id");
                String appId = dynamicObject.getString("bizapp.id");
                functionItemLogModelList.add(new FunctionItemLogModel(permItemId, appId, entityId));
            }
            roleInfoLogModel.setFunctionItemLogModelList(functionItemLogModelList);
        }
    }

    /**
     * Relies on handleBaseInfo having set the use scope. "1" reads assignment scopes, "2" reads
     * open scopes, and any other value leaves the model's scope list untouched.
     */
    private static void handleScope(RoleInfoLogModel roleInfoLogModel, String roleId) {
        if (HRStringUtils.equals(roleInfoLogModel.getUseScope(),"1")) {
            DynamicObject[] assignScopes = ROLE_ASSIGN_SCOPE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("roleid", "=", roleId)});
            setScopeListAssign(roleInfoLogModel, assignScopes);
        } else if (HRStringUtils.equals(roleInfoLogModel.getUseScope(),"2")) {
            DynamicObject[] openScopes = ROLE_OPEN_SCOPE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("roleid", "=", roleId)});
            setScopeList(roleInfoLogModel, openScopes);
        }
    }

    /**
     * Builds one ScopeModel per assignment scope row, typed "1", with the modifiable flag taken
     * from the row. The users of all admin groups are loaded in a single query and then grouped by
     * usergroup id.
     */
    private static void setScopeListAssign(RoleInfoLogModel roleInfoLogModel, DynamicObject[] scopes) {
        // Admin group ids of every scope row are collected so that the user-admin records are
        // fetched in one "in" query instead of one query per row.
        List<Long> userAdminReIds = Arrays.stream(scopes).map(dynamicObject -> dynamicObject.getLong("admingroup.id")).collect(Collectors.toList());
        DynamicObject[] userAdminReDys = PERM_USER_ADMIN_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("usergroup", "in", userAdminReIds)});
        Map<Long, List<DynamicObject>> collect = Arrays.stream(userAdminReDys).collect(Collectors.groupingBy(dy -> dy.getLong("usergroup.id")));
        List<ScopeModel> scopeModelList = Lists.newArrayListWithExpectedSize(scopes.length);
        for (DynamicObject scope : scopes) {
            long adminGroupId = scope.getLong("admingroup.id");
            String adminGroupNumber = scope.getString("admingroup.number");
            String adminGroupName = scope.getString("admingroup.name");
            boolean isModifiable = scope.getBoolean("ismodifiable");
            // A group with no user-admin rows gets an empty user list rather than null.
            List<DynamicObject> dynamicObjectList = collect.get(adminGroupId);
            if (dynamicObjectList != null) {
                List<Long> userIds = dynamicObjectList.stream().map(dynamicObject -> dynamicObject.getLong("user.id")).collect(Collectors.toList());
                scopeModelList.add(new ScopeModel(adminGroupId, adminGroupNumber, adminGroupName,isModifiable, "1", userIds));
            } else {
                scopeModelList.add(new ScopeModel(adminGroupId, adminGroupNumber, adminGroupName,isModifiable, "1", new ArrayList<>()));
            }
        }
        roleInfoLogModel.setScopeModelList(scopeModelList);
    }

    /**
     * Same steps as setScopeListAssign for open scopes, except that the type is always "2" and
     * modifiable is always true.
     */
    private static void setScopeList(RoleInfoLogModel roleInfoLogModel, DynamicObject[] scopes) {
        List<Long> userAdminReIds = Arrays.stream(scopes).map(dynamicObject -> dynamicObject.getLong("admingroup.id")).collect(Collectors.toList());
        DynamicObject[] userAdminReDys = PERM_USER_ADMIN_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("usergroup", "in", userAdminReIds)});
        Map<Long, List<DynamicObject>> collect = Arrays.stream(userAdminReDys).collect(Collectors.groupingBy(dy -> dy.getLong("usergroup.id")));
        List<ScopeModel> scopeModelList = Lists.newArrayListWithExpectedSize(scopes.length);
        for (DynamicObject scope : scopes) {
            long adminGroupId = scope.getLong("admingroup.id");
            String adminGroupNumber = scope.getString("admingroup.number");
            String adminGroupName = scope.getString("admingroup.name");
            List<DynamicObject> dynamicObjectList = collect.get(adminGroupId);
            if (dynamicObjectList != null) {
                List<Long> userIds = dynamicObjectList.stream().map(dynamicObject -> dynamicObject.getLong("user.id")).collect(Collectors.toList());
                scopeModelList.add(new ScopeModel(adminGroupId, adminGroupNumber, adminGroupName,true, "2", userIds));
            } else {
                scopeModelList.add(new ScopeModel(adminGroupId, adminGroupNumber, adminGroupName,true, "2", new ArrayList<>()));
            }
        }
        roleInfoLogModel.setScopeModelList(scopeModelList);
    }

    /**
     * 数据范围和公式规则
     *
     * @param roleInfoLogModel roleInfoLogModel
     * @param roleId           roleId
     */
    private static void handleDataRange(RoleInfoLogModel roleInfoLogModel, String roleId) {
        // Data ranges pair a role's organizations with its dimension groups and exception
        // dimension groups, matched by bucafunc id. Formula rules and base data rules are then
        // logged per entity.
        DynamicObject[] roleBuDys = ROLE_BU_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("role", "=", roleId)});
        DynamicObject[] roleDimGrpDys = PermDBServiceHelper.roleDimGrpDBService.loadDynamicObjectArray(new QFilter[]{new QFilter("role", "=", roleId)});
        List<DataRangeLogModel> dataRangeLogModelList = Lists.newArrayListWithExpectedSize(roleBuDys.length);
        List<OrgModel> orgList = Lists.newArrayListWithExpectedSize(roleBuDys.length);
        for (DynamicObject roleBuDy : roleBuDys) {
            // The org rows read hrbucafunc directly as a long, while dimension groups use
            // bucafunc.id. Both values must be the same ids for the grouping below to pair them.
            long hrBuCaFuncId = roleBuDy.getLong("hrbucafunc");
            long orgId = roleBuDy.getLong("org.id");
            String orgName = roleBuDy.getString("org.name");
            boolean containsSub = roleBuDy.getBoolean("containssub");
            orgList.add(new OrgModel(orgId, hrBuCaFuncId, orgName, containsSub));
        }
        // Ordinary dimension groups. Each record becomes one DimGrpLogModel that holds its entry
        // rows as DimLogModels.
        List<DimGrpLogModel> dimGrpLogModelList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject roleDimGrpDy : roleDimGrpDys) {
            long id = roleDimGrpDy.getLong("id");
            long buCaFuncId = roleDimGrpDy.getLong("bucafunc.id");
            DynamicObjectCollection entry = roleDimGrpDy.getDynamicObjectCollection("entry");
            List<DimLogModel> dimLogModelList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject dynamicObject : entry) {
                long dimensionId = dynamicObject.getLong("dimension.id");
                String dimensionNumber = dynamicObject.getString("dimension.number");
                String dimensionName = dynamicObject.getString("dimension.name");
                long structProjectId = dynamicObject.getLong("structproject.id");
                String structProjectName = dynamicObject.getString("structproject.name");
                boolean containsSub = dynamicObject.getBoolean("containssub");
                String dimVal = dynamicObject.getString("dimval");
                boolean isAll = dynamicObject.getBoolean("isall");
                String valType = dynamicObject.getString("valtype");
                long dynaCondId = dynamicObject.getLong("dynacond.id");
                // isall, valtype and dynacond are set only for ordinary groups. Exception groups
                // from getReDimGroup keep the DimLogModel defaults for these.
                DimLogModel dimLogModel = new DimLogModel(dimensionNumber, dimensionName, dimensionId, structProjectId, structProjectName, containsSub, dimVal);
                dimLogModel.setAll(isAll);
                dimLogModel.setValType(valType);
                dimLogModel.setDynaCondId(dynaCondId);
                dimLogModelList.add(dimLogModel);
            }
            dimGrpLogModelList.add(new DimGrpLogModel(id, buCaFuncId, dimLogModelList));
        }

        List<DimGrpLogModel> reDimGroupList = getReDimGroup(roleId);

        // All three lists are grouped by bucafunc id, and only ids that have at least one org row
        // produce a DataRangeLogModel. For example, orgs under bu 1 and 2 with dimension groups
        // under 1 and 3 give two models. The model for 1 has its groups, the model for 2 gets
        // null, and the groups under 3 are not logged. Output order follows HashMap iteration, not
        // query order.
        Map<Long, List<OrgModel>> orgGrpModel = orgList.stream().collect(Collectors.groupingBy(OrgModel::getBuCaFuncId));
        Map<Long, List<DimGrpLogModel>> dimGrpLogModel = dimGrpLogModelList.stream().collect(Collectors.groupingBy(DimGrpLogModel::getBuCaFuncId));
        Map<Long, List<DimGrpLogModel>> reDimGrpLogModelMap = reDimGroupList.stream().collect(Collectors.groupingBy(DimGrpLogModel::getBuCaFuncId));
        orgGrpModel.forEach((buId, orgModels) -> dataRangeLogModelList.add(new DataRangeLogModel(buId, orgModels, dimGrpLogModel.get(buId), reDimGrpLogModelMap.get(buId))));

        roleInfoLogModel.setDataRangeLogModelList(dataRangeLogModelList);
        // Rule records read app and entitytype as plain strings, not as reference ids.
        DynamicObject[] roleDataRuleDys = ROLE_DATA_RULE_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("role", "=", roleId)});
        // Capacity hints reuse the org row count and do not limit the list size.
        List<DataRuleModel> dataRuleModelList = Lists.newArrayListWithExpectedSize(roleBuDys.length);
        List<BDDataRuleModel> bdDataRuleModelList = Lists.newArrayListWithExpectedSize(roleBuDys.length);
        for (DynamicObject roleDataRuleDy : roleDataRuleDys) {
            String appId = roleDataRuleDy.getString("app");
            String entityId = roleDataRuleDy.getString("entitytype");
            DynamicObjectCollection entry = roleDataRuleDy.getDynamicObjectCollection("roledataruleentry");
            for (DynamicObject dynamicObject : entry) {
                String permItemId = dynamicObject.getString("permitem.id");
                long dataRuleId = dynamicObject.getLong("datarule.id");
                // One DataRuleModel per permission item and data rule pair of the entity.
                dataRuleModelList.add(new DataRuleModel(appId, entityId, permItemId, dataRuleId));
            }
            DynamicObjectCollection bdEntry = roleDataRuleDy.getDynamicObjectCollection("hrcs_rolebdruleentry");
            // Base data rules are labelled with the entity's field names. The map is built once
            // per rule record and shared by its rows.
            Map<String, String> entityFieldMap = getEntityFieldMap(entityId);
            for (DynamicObject dynamicObject : bdEntry) {
                String propKey = dynamicObject.getString("propkey");
                long bdDataRuleId = dynamicObject.getLong("bddatarule.id");
                bdDataRuleModelList.add(new BDDataRuleModel(appId, entityId,propKey, entityFieldMap.get(propKey), bdDataRuleId));
            }
        }
        roleInfoLogModel.setDataRuleModelList(dataRuleModelList);
        roleInfoLogModel.setBdDataRuleModelList(bdDataRuleModelList);
    }

    /**
     * 获取 DimGrpLogModel List
     * @param roleId roleId
     * @return List<DimGrpLogModel>
     */
    private static List<DimGrpLogModel> getReDimGroup(String roleId) {
        // Reads the exception dimension groups from hrcs_roleexdimgrp, with the same record and
        // entry shape as the ordinary groups. It does not read isall, valtype or dynacond.
        DynamicObject[] roleDimGrpDys = RE_ROLE_DIMENSION_GRP_HELPER.loadDynamicObjectArray(new QFilter[]{new QFilter("role", "=", roleId)});
        List<DimGrpLogModel> dimGrpLogModelList = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject roleDimGrpDy : roleDimGrpDys) {
            long id = roleDimGrpDy.getLong("id");
            long buCaFuncId = roleDimGrpDy.getLong("bucafunc.id");
            DynamicObjectCollection entry = roleDimGrpDy.getDynamicObjectCollection("entry");
            List<DimLogModel> dimLogModelList = Lists.newArrayListWithExpectedSize(10);
            for (DynamicObject dynamicObject : entry) {
                long dimensionId = dynamicObject.getLong("dimension.id");
                String dimensionNumber = dynamicObject.getString("dimension.number");
                String dimensionName = dynamicObject.getString("dimension.name");
                long structProjectId = dynamicObject.getLong("structproject.id");
                String structProjectName = dynamicObject.getString("structproject.name");
                boolean containsSub = dynamicObject.getBoolean("containssub");
                String dimVal = dynamicObject.getString("dimval");
                dimLogModelList.add(new DimLogModel(dimensionNumber, dimensionName, dimensionId, structProjectId, structProjectName, containsSub, dimVal));
            }
            dimGrpLogModelList.add(new DimGrpLogModel(id, buCaFuncId, dimLogModelList));
        }

        // May be empty. In that case every DataRangeLogModel receives null for its exception
        // groups.
        return dimGrpLogModelList;
    }


    /**
     * 处理角色基础信息
     *
     * @param roleInfoLogModel roleInfoLogModel
     * @param roleId           roleId
     */
    private static void handleBaseInfo(RoleInfoLogModel roleInfoLogModel, String roleId) {
        // Two records supply the base info. The perm_role record gives number, name, type, remark,
        // modifier and modify time. The HR role record gives use scope, intersection flag, role
        // group, creating admin group and property.
        DynamicObject sysPermRole = SYS_ROLE_HELPER.loadSingle(roleId);
        DynamicObject permRole = RoleDBServiceHelper.loadHrRoleDyn(roleId);
        roleInfoLogModel.setRoleNumber(sysPermRole.getString("number"));
        roleInfoLogModel.setRoleName(sysPermRole.getString("name"));
        roleInfoLogModel.setRoleType(sysPermRole.getString("roletype"));
        roleInfoLogModel.setRoleRemark(sysPermRole.getString("remark"));
        roleInfoLogModel.setRoleModifier(sysPermRole.getString("modifier.name"));
        roleInfoLogModel.setRoleModifyTime(sysPermRole.getString("modifytime"));
        roleInfoLogModel.setUseScope(permRole.getString("usescope"));
        roleInfoLogModel.setRoleCBisIntersection(permRole.getString("isintersection"));
        roleInfoLogModel.setRoleGroupId(permRole.getString("rolegrp.id"));
        roleInfoLogModel.setRoleGroupName(permRole.getString("rolegrp.name"));
        roleInfoLogModel.setCreateAdminGrpId(permRole.getLong("createadmingrp.id"));
        roleInfoLogModel.setCreateAdminGrpName(permRole.getString("createadmingrp.name"));
        roleInfoLogModel.setRoleProperty(permRole.getString("property"));

        // Stored combo codes are turned into captions through hrcs_modifyrole's fields "usescope",
        // "rolecbisintersection" and "roleproperty". An unmatched code gives "".
        String useScopeStr = getComboItemTittle("usescope",roleInfoLogModel.getUseScope());
        roleInfoLogModel.setUseScopeStr(useScopeStr);
        // 角色类型
        String roleType = roleInfoLogModel.getRoleType();
        // The role type is a comma-separated id list, and blank pieces are skipped. For example,
        // "1,,2" gives ids [1, 2]. A non-numeric piece throws NumberFormatException, which
        // setPermLogDataByRoleId catches.
        if (HRStringUtils.isNotEmpty(roleType)) {
            String[] split = roleType.split(",");
            List<Long> ids = Lists.newArrayListWithCapacity(split.length);
            for (String s : split) {
                if (HRStringUtils.isNotEmpty(s)) {
                    ids.add(Long.parseLong(s));
                }
            }
            // The user type names replace the id string on the model, joined by commas in the
            // order of the returned array.
            DynamicObject[] dynamicObjects = USER_TYPE_HELPER.loadDynamicObjectArray(ids.toArray());
            List<String> collect =
                    Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getString("name")).collect(Collectors.toList());
            roleInfoLogModel.setRoleType(String.join(",", collect));
        }

        String intersectionStr = getComboItemTittle("rolecbisintersection",roleInfoLogModel.getRoleCBisIntersection());
        roleInfoLogModel.setRoleCBisIntersectionStr(intersectionStr);

        String propertyStr = getComboItemTittle("roleproperty",roleInfoLogModel.getRoleProperty());
        roleInfoLogModel.setRolePropertyStr(propertyStr);


        // 基础信息字段
        List<FieldModel> fieldModelList = Lists.newArrayListWithExpectedSize(10);
        // Each FieldModel holds a localized label, the field key and the display value. Role type
        // and the combo fields use the converted names and captions set above.
        fieldModelList.add(new FieldModel(ResManager.loadKDString("角色编码", "RolePermLogServiceHelper_1", "hrmp-hrcs-business"), "rolenumber",
                roleInfoLogModel.getRoleNumber()));

        FieldModel fieldModel = new FieldModel(ResManager.loadKDString("角色名称", "RolePermLogServiceHelper_2", "hrmp-hrcs-business"),
                "rolename", roleInfoLogModel.getRoleName());
        // The enabled languages are fetched once and reused for both multi-language fields.
        List<EnabledLang> enabledLang = new InteServiceImpl().getEnabledLang();
        // Only name and remark carry per-language values, taken from the role's locale strings.
        fieldModel.setMulValueList(getMulValues(enabledLang, (OrmLocaleValue) sysPermRole.getLocaleString("name")));
        fieldModelList.add(fieldModel);


        fieldModelList.add(new FieldModel(ResManager.loadKDString("角色类型", "RolePermLogServiceHelper_3", "hrmp-hrcs-business"), "roletype",
                roleInfoLogModel.getRoleType()));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("角色组", "RolePermLogServiceHelper_4", "hrmp-hrcs-business"), "rolegroup",
                roleInfoLogModel.getRoleGroupName()));


        fieldModelList.add(new FieldModel(ResManager.loadKDString("角色成员范围属性", "RolePermLogServiceHelper_5", "hrmp-hrcs-business"), "roleproperty",
                propertyStr));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("受角色范围限制", "RolePermLogServiceHelper_6", "hrmp-hrcs-business"), "rolecbisintersection",
                intersectionStr));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("所属管理员组", "RolePermLogServiceHelper_7", "hrmp-hrcs-business"), "createadmingrp",
                roleInfoLogModel.getCreateAdminGrpName()));
        fieldModelList.add(new FieldModel(ResManager.loadKDString("公开状态", "RolePermLogServiceHelper_8", "hrmp-hrcs-business"), "usescope",
                useScopeStr));

        FieldModel fieldModelMark = new FieldModel(ResManager.loadKDString("描述", "RolePermLogServiceHelper_9", "hrmp-hrcs-business"), "roleremark",
                roleInfoLogModel.getRoleRemark());
        fieldModelMark.setMulValueList(getMulValues(enabledLang, (OrmLocaleValue) sysPermRole.getLocaleString("remark")));
        fieldModelList.add(fieldModelMark);

        roleInfoLogModel.setFieldModelList(fieldModelList);
    }

    /**
     * One MulValue per enabled language, not per stored translation. A language with no stored
     * text gets "". For example, with two enabled languages and only one translation, the list has
     * two entries and one of them is empty.
     */
    private static List<MulValue> getMulValues(List<EnabledLang> enabledLang, OrmLocaleValue value) {
        List<MulValue> list = Lists.newArrayListWithExpectedSize(value.size());
        for (EnabledLang lang : enabledLang) {
            list.add(new MulValue(lang.getNumber(), lang.getName(), value.get(lang.getNumber()) == null ? "" : value.get(lang.getNumber())));
        }
        return list;
    }

    /**
     * Looks up the combo field's items in hrcs_modifyrole metadata. It returns the localized
     * caption of the first item whose value equals the given code, or "" when no item matches.
     */
    private static String getComboItemTittle(String fieldName, String value) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hrcs_modifyrole");
        IDataEntityProperty property = (IDataEntityProperty) dataEntityType.getAllFields().get(fieldName);
        List<ValueMapItem> comboItems = ((ComboProp) property).getComboItems();
        for (ValueMapItem comboItem : comboItems) {
            if (HRStringUtils.equals(comboItem.getValue(), value)) {
                return comboItem.getName().getLocaleValue();
            }
        }
        return "";
    }


    /**
     * Returns field key to display name for an entity. An empty entity number returns an empty map
     * without any query. Dynamic form entities read hrcs_dynaformctrl. Other entities are parsed
     * from their metadata through ChoiceFieldPageCustomQueryService. If a key appears twice, the
     * later name overwrites the earlier one.
     */
    public static Map<String, String> getEntityFieldMap(String entityNum) {
        if (HRStringUtils.isEmpty(entityNum)) {
            LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.getEntityFieldMap.fail");
            return Maps.newHashMapWithExpectedSize(0);
        }
        LOGGER.info("kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper.getEntityFieldMap：{}", entityNum);
        // The model type decides the source: the control configuration for dynamic forms, or the
        // entity metadata for everything else.
        boolean isDynamicFormType = EntityCtrlServiceHelper.checkModelType(entityNum);

        Map<String, String> fieldMap = Maps.newHashMapWithExpectedSize(16);
        if (isDynamicFormType) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaformctrl");
            DynamicObject entity = serviceHelper.queryOne("entryentity.propkey,entryentity.propname",
                    new QFilter[]{new QFilter("entitytype", "=", entityNum)});
            // With no control record for the entity, the map stays empty, and callers get null
            // names for every field.
            if (!ObjectUtils.isEmpty(entity)) {
                DynamicObjectCollection collection = entity.getDynamicObjectCollection("entryentity");
                for (DynamicObject row : collection) {
                    String propKey = row.getString("propkey");
                    String propName = row.getString("propname");
                    fieldMap.put(propKey, propName);
                }
            }
        } else {
            ChoiceFieldPageCustomQueryService customQuery = new ChoiceFieldPageCustomQueryService();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
            Map<String, Object> formViewCustomParam = Maps.newHashMapWithExpectedSize(16);
            List<String> noDBProps = new ArrayList<>(10);
            List<Map<String, String>> propertyMapInEntity
                    = customQuery.parsePropertySub(mainEntityType, null, formViewCustomParam, "1=1", noDBProps);
            for (Map<String, String> propMap : propertyMapInEntity) {
                String fieldId = propMap.get("field_id");
                String fieldName = propMap.get("field_name");
                fieldMap.put(fieldId, fieldName);
            }
        }
        return fieldMap;
    }
}
