/*
 * Turns the in-memory model of a role-initialization import into entry rows on an existing
 * "hrcs_perminitrecord" record and saves it. saveImportData loads the record, then calls one
 * builder per entry table: base info, function items, dimensions, data ranges and field
 * permissions. Each builder starts from an empty entry collection, so earlier entries are
 * replaced, not merged. All builders share one static helper bound to the record entity. Role
 * numbers are the only link between rows of different tables.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 角色初始化记录保存
 * 主要负责模型数据转换为动态对象，保存数据
 *
 */
public class PermRoleInitRecordSaveService {

    private static final Log LOGGER = LogFactory.getLog(PermRoleInitRecordSaveService.class);

    /**
     * Shared by every builder for loading, creating entry rows and saving; all calls target the
     * same record entity.
     */
    private static final HRBaseServiceHelper PERM_INIT_HELPER = new HRBaseServiceHelper("hrcs_perminitrecord");

    /**
     * 初始化模型数据，转换为动态对象，并保存到数据库
     *
     * @param initRecord 初始化记录
     */
    public static boolean saveImportData(PermRoleInitRecord initRecord) {
        // An empty role list returns true without touching the stored record, so its old entries
        // stay in place.
        if (CollectionUtils.isEmpty(initRecord.getRoleInitModelList())) {
            LOGGER.info("roleInitModelList is empty,not need to save.recordId={}", initRecord.getId());
            return true;
        }
        // Returns false when the id does not match a stored record; nothing is built or saved
        // then.
        DynamicObject recordDyna = PERM_INIT_HELPER.loadSingle(initRecord.getId());
        if (recordDyna == null) {
            LOGGER.info("role perminit record not exist. recordId={}", initRecord.getId());
            return false;
        }
        // 角色初始化基本信息
        DynamicObjectCollection roleBaseEntryColl = buildRoleBaseEntry(recordDyna, initRecord);
        recordDyna.set("rolebaseentry", roleBaseEntryColl);
        // 功能项授权初始化
        DynamicObjectCollection roleFuncEntryColl = buildRoleFuncEntry(recordDyna, initRecord);
        recordDyna.set("rolefuncentry", roleFuncEntryColl);
        // 维度初始化
        DynamicObjectCollection roleDimEntryColl = buildRoleDimEntry(recordDyna, initRecord);
        recordDyna.set("roledimentry", roleDimEntryColl);
        // 数据范围授权初始化
        DynamicObjectCollection roleDataEntryColl = buildRoleDataEntry(recordDyna, initRecord);
        recordDyna.set("roledataentry", roleDataEntryColl);
        // 字段权限初始化
        DynamicObjectCollection roleFieldEntryColl = buildRoleFieldEntry(recordDyna, initRecord);
        recordDyna.set("rolefieldentry", roleFieldEntryColl);
        // 初始化条数
        recordDyna.set("initnumber", roleBaseEntryColl.size());
        // 保存
        PERM_INIT_HELPER.saveOne(recordDyna);
        return true;
    }

    /**
     * 构建分录：数据范围授权初始化
     *
     */
    private static DynamicObjectCollection buildRoleDataEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        // Always returns a collection, empty when the model list is empty, so the caller can set
        // it on the record unconditionally.
        DynamicObjectCollection roleDataEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "roledataentry");
        if (CollectionUtils.isEmpty(initRecord.getDataRangeInitModelList())) {
            return roleDataEntryColl;
        }
        for (DataRangeInitModel roleDataModel : initRecord.getDataRangeInitModelList()) {
            DynamicObject roleDataEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("roledataentry");
            // 角色编码
            roleDataEntryDyna.set("rdata_rolenumber", roleDataModel.getRoleNumber());
            // 业务功能
            roleDataEntryDyna.set("rdata_bucafunc", roleDataModel.getBuCaFuncId());
            // The include-subordinates map and the organization rows are written only when the
            // organization list is non-empty; otherwise both stay unset.
            if (CollectionUtils.isNotEmpty(roleDataModel.getOrgRangeList())) {
                // 所有授权范围中，授权组织是否包含下级
                Map<Long, String> orgRangeContainsSubList = roleDataModel.getOrgRangeContainsSubMap();
                // The map is stored as a JSON string rather than as rows.
                roleDataEntryDyna.set("rdata_orgcontainssubstr", SerializationUtils.toJsonString(orgRangeContainsSubList));
                // 授权范围
                DynamicObjectCollection orgRangeColl = roleDataEntryDyna.getDynamicObjectCollection("rdata_orgrange");
                DynamicObjectType orgRangeType = orgRangeColl.getDynamicObjectType();
                // Each organization id becomes one row of the multi-select field, holding the id
                // in fbasedataid.
                for (Long orgId : roleDataModel.getOrgRangeList()) {
                    DynamicObject orgDyna = new DynamicObject(orgRangeType);
                    orgDyna.set("fbasedataid", orgId);
                    orgRangeColl.add(orgDyna);
                }
            }
            // One sub-entry row per dimension value, nested under this data-range row.
            if (CollectionUtils.isNotEmpty(roleDataModel.getDimValues())) {
                // 维度授权信息-子分录
                DynamicObjectCollection dimvalSubEntryColl = roleDataEntryDyna.getDynamicObjectCollection("roledatavalentry");
                DynamicObjectType dimvalType = dimvalSubEntryColl.getDynamicObjectType();
                for (DimValueBean dimValue : roleDataModel.getDimValues()) {
                    DynamicObject dimvalDyna = new DynamicObject(dimvalType);
                    // 维度
                    dimvalDyna.set("rdata_dimension", dimValue.getDimId());
                    // 维度值
                    dimvalDyna.set("rdata_dimval", dimValue.getDimVal());
                    // 是否全部授权
                    dimvalDyna.set("rdata_isall", dimValue.isAll());
                    // 归属结构项目
                    dimvalDyna.set("rdata_structproject", dimValue.getStructProjectId());
                    // 是否包含下级
                    dimvalDyna.set("rdata_containssub", dimValue.isContainsSub());
                    // 维度值类型
                    dimvalDyna.set("rdata_valtype", dimValue.getValueType());
                    // 动态条件id
                    dimvalDyna.set("rdata_dynacond", dimValue.getDynacondId());
                    dimvalSubEntryColl.add(dimvalDyna);
                }
            }
            roleDataEntryColl.add(roleDataEntryDyna);
        }
        return roleDataEntryColl;
    }

    /**
     * 构建分录：字段权限授权初始化
     *
     */
    private static DynamicObjectCollection buildRoleFieldEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        DynamicObjectCollection roleFieldEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "rolefieldentry");
        if (CollectionUtils.isEmpty(initRecord.getFieldPermInitModelList())) {
            return roleFieldEntryColl;
        }
        for (FieldPermInitModel roleFieldModel : initRecord.getFieldPermInitModelList()) {
            // One row per field model, with no filtering; view and edit flags are copied as given.
            DynamicObject roleFieldEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("rolefieldentry");
            // 角色标识
            roleFieldEntryDyna.set("rfield_rolenumber", roleFieldModel.getRoleNumber());
            // 应用标识
            roleFieldEntryDyna.set("rfield_app", roleFieldModel.getAppId());
            // 功能标识
            roleFieldEntryDyna.set("rfield_entitytype", roleFieldModel.getEntityNum());
            // 属性标识
            roleFieldEntryDyna.set("rfield_propkey", roleFieldModel.getFieldNumber());
            // 可见
            roleFieldEntryDyna.set("rfield_canread", roleFieldModel.getView());
            // 可编辑
            roleFieldEntryDyna.set("rfield_canwrite", roleFieldModel.getEdit());

            roleFieldEntryColl.add(roleFieldEntryDyna);
        }
        return roleFieldEntryColl;
    }

    /**
     * 构建分录：维度初始化
     *
     */
    private static DynamicObjectCollection buildRoleDimEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        // Produces one row per checked dimension, so one model can yield zero or several rows.
        DynamicObjectCollection roleDimEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "roledimentry");
        if (CollectionUtils.isEmpty(initRecord.getDimInitModelList())) {
            return roleDimEntryColl;
        }
        for (DimInitModel roleDimModel : initRecord.getDimInitModelList()) {
            // The map is iterated directly, so each model must supply a non-null map.
            Map<String, DimInitCheckedBO> dimCheckedMap = roleDimModel.getDimCheckedMap();
            for (Entry<String, DimInitCheckedBO> entry : dimCheckedMap.entrySet()) {
                DimInitCheckedBO dimInitCheckedBO = entry.getValue();
                // Unchecked dimensions are skipped and leave no row.
                if (!dimInitCheckedBO.getCheck()) {
                    continue;
                }
                DynamicObject roleDimEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("roledimentry");
                // 角色标识
                roleDimEntryDyna.set("rdim_rolenumber", roleDimModel.getRoleNumber());
                // 业务功能
                roleDimEntryDyna.set("rdim_bucafunc", roleDimModel.getBuCaFuncId());
                // 维度
                roleDimEntryDyna.set("rdim_dimension", dimInitCheckedBO.getDimId());

                roleDimEntryColl.add(roleDimEntryDyna);
            }
        }
        return roleDimEntryColl;
    }

    /**
     * 构建分录：功能项授权初始化
     *
     */
    private static DynamicObjectCollection buildRoleFuncEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        DynamicObjectCollection roleFuncEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "rolefuncentry");
        if (CollectionUtils.isEmpty(initRecord.getFunctionItemInitModelList())) {
            return roleFuncEntryColl;
        }
        for (FunctionItemInitModel roleFuncModel : initRecord.getFunctionItemInitModelList()) {
            // Map keys are role numbers; each key whose pair is checked yields its own row for the
            // same app, entity and permission item.
            for (Entry<String, Pair<Integer, Boolean>> entry : roleFuncModel.getRoleCheckedMap().entrySet()) {
                Pair<Integer, Boolean> pair = entry.getValue();
                // Only the Boolean right side, the checked flag, is read; the Integer left side is
                // not used here.
                if (!pair.getRight()) {
                    // 是否勾选
                    continue;
                }
                DynamicObject roleFuncEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("rolefuncentry");
                // 角色标识
                roleFuncEntryDyna.set("rfunc_rolenumber", entry.getKey());
                // 应用标识
                roleFuncEntryDyna.set("rfunc_app", roleFuncModel.getAppId());
                // 功能标识
                roleFuncEntryDyna.set("rfunc_entitytype", roleFuncModel.getEntityNum());
                // 权限项
                roleFuncEntryDyna.set("rfunc_permitem", roleFuncModel.getPermItemId());

                roleFuncEntryColl.add(roleFuncEntryDyna);
            }
        }
        return roleFuncEntryColl;
    }

    /**
     * 构建分录：角色基本信息
     *
     */
    private static DynamicObjectCollection buildRoleBaseEntry(DynamicObject recordDyna, PermRoleInitRecord initRecord) {
        // Builds one row per role model; saveImportData relies on this count for initnumber.
        DynamicObjectCollection roleBaseEntryColl = PERM_INIT_HELPER.generateEmptyEntryCollection(recordDyna, "rolebaseentry");
        if (CollectionUtils.isEmpty(initRecord.getRoleInitModelList())) {
            return roleBaseEntryColl;
        }
        for (RoleInitModel roleInitModel : initRecord.getRoleInitModelList()) {
            DynamicObject roleBaseEntryDyna = PERM_INIT_HELPER.generateEmptyEntryDynamicObject("rolebaseentry");
            // 角色编码
            roleBaseEntryDyna.set("rbase_number", roleInitModel.getRoleNumber());
            // 角色名称
            ILocaleString nameLocale = buildLocaleString(roleInitModel.getMulLangMap(), "roleName");
            roleBaseEntryDyna.set("rbase_name", nameLocale);
            // 角色分组
            roleBaseEntryDyna.set("rbase_group", roleInitModel.getRoleGroupId());
            // 角色属性
            roleBaseEntryDyna.set("rbase_property", roleInitModel.getRolePropertyValue());
            // 角色二维特征管控-有交集
            roleBaseEntryDyna.set("rbase_isintersection", roleInitModel.getRoleCBisIntersectionValue());
            // 角色创建管理组
            roleBaseEntryDyna.set("rbase_createadmingrp", roleInitModel.getCreateAdminGrpId());
            // 角色使用范围
            roleBaseEntryDyna.set("rbase_usescope", roleInitModel.getUseScopeValue());
            // The view and edit open ranges are filled only when their id lists are non-empty;
            // each id becomes one fbasedataid row.
            if (CollectionUtils.isNotEmpty(roleInitModel.getOpenRangeWithViewIds())) {
                // 开放范围(查看)
                DynamicObjectCollection openScopeViewColl = roleBaseEntryDyna.getDynamicObjectCollection("rbase_openscopeview");
                DynamicObjectType openScopeViewType = openScopeViewColl.getDynamicObjectType();
                for (Long adminGroupId : roleInitModel.getOpenRangeWithViewIds()) {
                    DynamicObject openScopeViewDyna = new DynamicObject(openScopeViewType);
                    openScopeViewDyna.set("fbasedataid", adminGroupId);
                    openScopeViewColl.add(openScopeViewDyna);
                }
            }
            if (CollectionUtils.isNotEmpty(roleInitModel.getOpenRangeWithEditIds())) {
                // 开放范围(编辑)
                DynamicObjectCollection openScopeEditColl = roleBaseEntryDyna.getDynamicObjectCollection("rbase_openscopeedit");
                DynamicObjectType openScopeEditType = openScopeEditColl.getDynamicObjectType();
                for (Long adminGroupId : roleInitModel.getOpenRangeWithEditIds()) {
                    DynamicObject openScopeEditDyna = new DynamicObject(openScopeEditType);
                    openScopeEditDyna.set("fbasedataid", adminGroupId);
                    openScopeEditColl.add(openScopeEditDyna);
                }
            }
            // 角色描述
            ILocaleString remarkLocale = buildLocaleString(roleInitModel.getMulLangMap(), "roleRemark");
            roleBaseEntryDyna.set("rbase_remark", remarkLocale);

            roleBaseEntryColl.add(roleBaseEntryDyna);
        }
        return roleBaseEntryColl;
    }

    /**
     * Collects entries whose key starts with the property key plus "_" and uses the rest of the
     * key as the language: with propKey "roleName", key "roleName_zh_CN" sets item "zh_CN", while
     * "roleRemark_en_US" is skipped. The prefix is removed with replaceFirst, which reads it as a
     * regular expression. The map must not be null, and no match returns an empty locale string.
     */
    private static ILocaleString buildLocaleString(Map<String, String> mulLangMap, String propKey) {
        ILocaleString nameLocale = new LocaleString();
        for (Entry<String, String> entry : mulLangMap.entrySet()) {
            String key = entry.getKey();
            if (key.startsWith(propKey + "_")) {
                String lang = key.replaceFirst(propKey + "_", "");
                nameLocale.setItem(lang, entry.getValue());
            }
        }
        return nameLocale;
    }
}
