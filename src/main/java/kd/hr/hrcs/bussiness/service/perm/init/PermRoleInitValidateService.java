/*
 * Checks a role-permission import workbook sheet by sheet and returns per-row error messages for
 * role basics, function permissions, dimensions, data ranges and field permissions. validate runs
 * the sheet checks in a fixed order, and each check removes failed rows from the shared
 * PermRoleInitRecord lists, so later sheets see only surviving rows and reject rows whose role
 * failed on an earlier sheet. Rows that pass are filled in with resolved IDs such as the app ID,
 * permission item, admin groups, business control function, organisations and dimension values.
 * The instance fields funcMap, roleFuncMap, dimMapById and appIdMap are written by earlier steps
 * and read by later ones, so one instance holds state for one record and its step order must be
 * kept.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermRoleInitServiceHelper;
import kd.hr.hrcs.common.model.perminit.DataRangeInitModel;
import kd.hr.hrcs.common.model.perminit.DataRangeInitValidateBO;
import kd.hr.hrcs.common.model.perminit.DimAndDataRangeBaseModel;
import kd.hr.hrcs.common.model.perminit.DimInitCheckedBO;
import kd.hr.hrcs.common.model.perminit.DimInitModel;
import kd.hr.hrcs.common.model.perminit.DimInitValidateBO;
import kd.hr.hrcs.common.model.perminit.DimValueBean;
import kd.hr.hrcs.common.model.perminit.FieldPermInitModel;
import kd.hr.hrcs.common.model.perminit.FieldPermInitValidateBO;
import kd.hr.hrcs.common.model.perminit.FunctionItemInitModel;
import kd.hr.hrcs.common.model.perminit.PermInitBaseModel;
import kd.hr.hrcs.common.model.perminit.PermRoleInitRecord;
import kd.hr.hrcs.common.model.perminit.PermRoleInitValidateBO;
import kd.hr.hrcs.common.model.perminit.RoleInitModel;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 权限初始化-校验服务
 */
public class PermRoleInitValidateService {

    private static final Log LOGGER = LogFactory.getLog(PermRoleInitValidateService.class);

    /**
     * Resource project passed to ResManager.loadKDString for this service's own messages; the key
     * and this project together select the localized text.
     */
    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";

    /**
     * Second resource project, used where the text must match what the import template shows, such
     * as the “允许”/“不允许” cell values and column titles like 角色组编码.
     */
    private static final String HRCS_FORMPLUGIN = "hrmp-hrcs-formplugin";

    /**
     * 角色功能权限模型服务
     */
    private final PermRoleFuncService funcService = new PermRoleFuncService();

    /**
     * 功能map
     */
    private Map<String, Map<String, DynamicObject>> funcMap;

    /**
     * Written by validateCheckedDim and read by validateLack. The key is "roleNumber#functionName"
     * and the value maps a dimension number to whether any bound dimension configuration marks it
     * mandatory. It stays null until checkDimSheet has run.
     */
    Map<String, Map<String, Boolean>> roleFuncMap;
    /**
     * Filled by validateDimCheckWithDataRange from the hrcs_dimension query and then read by
     * validateDimFillWithDataRange and validateStructValue. Those two must run after it, or the
     * lookups by dimension ID find nothing.
     */
    Map<Long, DynamicObject> dimMapById;

    /**
     * key 应用编码 value 应用ID
     */
    Map<String, String> appIdMap;

    /**
     * 校验导入信息
     *
     * @param record 数据模型
     * @return PermRoleInitValidateBO
     */
    public PermRoleInitValidateBO validate(PermRoleInitRecord record) {

        //角色基本信息sheet校验
        Map<Integer, String> roleErrMsgMap = checkRoleSheet(record);

        //角色功能权限sheet校验
        Map<Integer, Map<Integer, String>> funcErrMsgMap = checkFunctionItemSheet(record);

        //角色维度sheet校验
        DimInitValidateBO dimInitValidateBO = checkDimSheet(record);

        //角色数据范围sheet校验
        DataRangeInitValidateBO dataRangeInitValidateBO = checkDataRangeSheet(record, dimInitValidateBO);

        //角色字段权限sheet校验
        FieldPermInitValidateBO fieldPermInitValidateBO = checkFieldPermSheet(record);

        // The five sheet checks above depend on this order. checkFunctionItemSheet fills appIdMap
        // for the field sheet, checkDimSheet fills funcMap and roleFuncMap and yields the error
        // role set that checkDataRangeSheet reads, and every check prunes record lists that later
        // checks iterate.
        PermRoleInitValidateBO permRoleInitValidateBO = new PermRoleInitValidateBO(roleErrMsgMap, funcErrMsgMap, dimInitValidateBO,
                dataRangeInitValidateBO, fieldPermInitValidateBO);

        // The whole result is serialized to JSON for the log, so the entry grows with the number
        // of error rows and lack messages.
        LOGGER.info("PermRoleInitValidateService_validate:{}", JSON.toJSONString(permRoleInitValidateBO));

        return permRoleInitValidateBO;
    }

    /**
     * 校验"角色基本信息"sheet
     *
     * @param record 数据模型
     * @return key 行号, value 错误信息
     */
    public Map<Integer, String> checkRoleSheet(PermRoleInitRecord record) {

        // This list is shortened in place by removeErrInfo below. When the method returns, the
        // record holds only role rows that passed all four stages, and the other sheets use that
        // shortened list as the set of valid roles.
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();

        // Numbers and names go into lists rather than sets so that validateDuplicate can spot
        // repeats by comparing indexOf with lastIndexOf. The lists are built from every row before
        // any removal.
        List<String> roleNumList = Lists.newArrayListWithExpectedSize(roleInitModelList.size());
        List<String> roleNameList = Lists.newArrayListWithExpectedSize(roleInitModelList.size());
        // The group and admin group sets are collected up front so that each kind of code is
        // resolved with one lookup instead of one per row.
        Set<String> roleGroupNumSet = Sets.newHashSetWithExpectedSize(roleInitModelList.size());
        Set<String> createAdminGrpNumSet = Sets.newHashSetWithExpectedSize(roleInitModelList.size());
        Set<String> adminGroupNumSet = Sets.newHashSetWithExpectedSize(roleInitModelList.size());

        for (RoleInitModel roleInitModel : roleInitModelList) {

            //角色编码、名称
            roleNumList.add(roleInitModel.getRoleNumber());
            // getRoleName must return a non-null value here. Its locale value is what the
            // existence and duplicate checks compare.
            roleNameList.add(roleInitModel.getRoleName().getLocaleValue());

            //角色组编码、所属管理员组编码
            roleGroupNumSet.add(roleInitModel.getRoleGroupNumber());
            createAdminGrpNumSet.add(roleInitModel.getCreateAdminGrpNumber());

            //可查看角色公开范围(编码)
            String openRangeWithView = roleInitModel.getOpenRangeWithView();

            if (!HRStringUtils.isEmpty(openRangeWithView)) {

                // dealValueCode turns a ';'-separated cell into a set of codes, accepting the
                // full-width ';' as well, so "G1;G2；G1" gives {G1, G2}.
                String[] split = dealValueCode(openRangeWithView).toArray(new String[0]);

                // View and edit ranges share one set because validateAdminGroup resolves both
                // against the same admin group lookup.
                adminGroupNumSet.addAll(Arrays.asList(split));
            }

            //可编辑角色公开范围(编码)
            String openRangeWithEdit = roleInitModel.getOpenRangeWithEdit();

            if (!HRStringUtils.isEmpty(openRangeWithEdit)) {

                String[] split = dealValueCode(openRangeWithEdit).toArray(new String[0]);

                adminGroupNumSet.addAll(Arrays.asList(split));
            }
        }

        //校验map
        Map<Integer, String> errorMsgMap = Maps.newHashMapWithExpectedSize(roleInitModelList.size());

        //1.角色编码、角色名称是否存在
        validateNumberAndName(errorMsgMap, roleInitModelList, roleNumList, roleNameList);

        //去除错误数据
        removeErrInfo(errorMsgMap, roleInitModelList);

        //2.成员范围属性、受角色范围限制、公开状态值错误，角色组编码、所属管理员组编码不存在
        validateValueError(errorMsgMap, roleInitModelList, roleGroupNumSet, createAdminGrpNumSet);

        //去除错误数据
        removeErrInfo(errorMsgMap, roleInitModelList);

        //3.角色公开、可查看角色公开范围、可编辑角色公开范围
        validateUserScope(errorMsgMap, roleInitModelList);

        //去除错误数据
        removeErrInfo(errorMsgMap, roleInitModelList);

        //4.角色管理员公开范围
        validateAdminGroup(errorMsgMap, roleInitModelList, adminGroupNumSet);

        //去除错误数据
        removeErrInfo(errorMsgMap, roleInitModelList);

        // Each stage iterates only rows that survived the previous removeErrInfo. A failed row
        // therefore carries the message of the first stage that rejected it, and a stage joins all
        // its own problems for that row into one message.
        return errorMsgMap;
    }

    /**
     * 校验"角色功能权限"sheet
     *
     * @param record 数据模型
     * @return key 行号, value : {key : 列号 value : 错误信息}
     */
    public Map<Integer, Map<Integer, String>> checkFunctionItemSheet(PermRoleInitRecord record) {
        // Each row is one permission item. Its roleCheckedMap maps a role number to a Pair of
        // (sheet column, checked flag).
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        // Result layout is row number, then column, then message. Column 0 holds a row-level item
        // error, and positive columns are role columns whose errors are kept under the first data
        // row.
        Map<Integer, Map<Integer, String>> errMsgMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());

        //校验1、校验2
        validateFuncItem(errMsgMap, record);

        //校验3
        validateFuncWithRole(errMsgMap, record);

        //删除整列勾选状态
        Set<Integer> errRoleCol = Sets.newHashSetWithExpectedSize(record.getRoleInitModelList().size());

        //记录有错误的角色列
        errMsgMap.forEach((key, value) -> value.forEach((col, errMsg) -> {
            // Only role columns count here. A column-0 error marks a bad item row and does not by
            // itself fail a role unless that role checked the item, in which case validateFuncItem
            // has already written a role-column error.
            if (col > 0) {
                errRoleCol.add(col);
            }
        }));

        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {

            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();

            // Dropping entries by column removes the failed role from every item row. Afterwards
            // getSuccessFuncSet no longer lists that role, and the dimension, data-range and field
            // sheets reject its rows. For example, an error in column 3 removes the role held in
            // column 3 from all rows.
            roleCheckedMap.entrySet().removeIf(next -> errRoleCol.contains(next.getValue().getKey()));
        }

        return errMsgMap;
    }

    /**
     * 校验"角色维度"sheet
     *
     * @param record 数据模型
     * @return DimInitValidateBO 校验结果
     */
    public DimInitValidateBO checkDimSheet(PermRoleInitRecord record) {

        LOGGER.info("checkDimSheet_begin");

        //key 行号 value 错误信息
        Map<Integer, String> errorMsgMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());

        //角色-行号 映射map,key 角色编码 value 行号
        Map<String, Integer> roleRowNumMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());
        // When a role has several dimension rows, the last row number wins. validateLack uses this
        // number to point a lack message at an existing row of that role.
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {
            roleRowNumMap.put(dimInitModel.getRoleNumber(), dimInitModel.getRowNum());
        }

        // Collects the roles of rows removed by checks 1 and 2. From check 3 on, errRoleNumSet is
        // used instead, because that narrower set is what the data-range sheet consults.
        Set<String> allErrRoleNumSet = Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size());

        //校验1
        validateRoleWithDim(errorMsgMap, record);

        //去除错误数据
        List<PermInitBaseModel> removeList = Lists.newArrayListWithExpectedSize(record.getDimInitModelList().size());

        // Removes the failed rows from the record's dimension list, records their roles, and
        // appends them to removeList. validateLack later reads removeList so it does not report a
        // lack for a function whose row was already rejected.
        addErrRoleNum(errorMsgMap, record.getDimInitModelList(), allErrRoleNumSet, removeList);

        //校验2
        validateFuncWithDim(errorMsgMap, record);

        //去除错误数据
        addErrRoleNum(errorMsgMap, record.getDimInitModelList(), allErrRoleNumSet, removeList);

        // This list has already been pruned of failed role columns by checkFunctionItemSheet, so
        // the entity scan below sees only surviving roles' checks.
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        //key 应用ID value 业务对象编码集合
        Map<String, List<String>> entityGroup = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());

        //功能权限页签内已勾选的业务对象编码
        Set<String> checkEntitySet = Sets.newHashSetWithExpectedSize(functionItemInitModelList.size());

        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {

            // The app ID was set by validateFuncItem on rows whose app number resolved to an HR
            // app.
            String appId = functionItemInitModel.getAppId();

            String entityNum = functionItemInitModel.getEntityNum();

            // A fresh list is the default and is put back every time, so the first item of an app
            // creates its entry. An entity that has several permission items appears once per item
            // in the list.
            List<String> entityNumList = entityGroup.getOrDefault(appId,
                    Lists.newArrayListWithExpectedSize(functionItemInitModelList.size()));

            entityNumList.add(entityNum);

            entityGroup.put(appId, entityNumList);

            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();

            roleCheckedMap.forEach((key, value) -> {

                // getValue on a commons-lang3 Pair returns its right element, which is the checked
                // flag. The left element is the column.
                if (Boolean.TRUE.equals(value.getValue())) {

                    checkEntitySet.add(entityNum);
                }
            });
        }

        //业务对象对应的业务控制功能
        funcMap = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityGroup);

        //校验3
        validateBuWithDim(errorMsgMap, record);

        //去除错误数据
        Set<String> errRoleNumSet = Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size());

        // Seeded with the record's own error roles. These are taken out of the overall set again
        // near the end, but they stay in the set that the data-range sheet checks against.
        errRoleNumSet.addAll(record.getErrorRoleSet());

        addErrRoleNum(errorMsgMap, record.getDimInitModelList(), errRoleNumSet, removeList);

        //获取业务对象绑定的所有维度
        Map<String, Set<DynamicObject>> dimMap = getDimMap(checkEntitySet);

        //校验4
        validateCheckedDim(errorMsgMap, record, dimMap);

        //去除错误数据
        addErrRoleNum(errorMsgMap, record.getDimInitModelList(), errRoleNumSet, removeList);

        //校验5
        DimInitValidateBO dimInitValidateBO = validateLack(record, dimMap, removeList, roleRowNumMap);

        // Roles with a lack message are marked failed, so validateDimWithDataRange rejects all of
        // their data-range rows.
        for (Map.Entry<DimAndDataRangeBaseModel, String> entry : dimInitValidateBO.getLackMsgMap().entrySet()) {
            errRoleNumSet.add(entry.getKey().getRoleNumber());
        }

        dimInitValidateBO.setErrMsgMap(errorMsgMap);

        dimInitValidateBO.setErrorRoleNumSet(errRoleNumSet);

        // The overall error set is the roles from checks 1–2, plus errRoleNumSet, minus the
        // record's own error roles.
        allErrRoleNumSet.addAll(errRoleNumSet);

        allErrRoleNumSet.removeAll(record.getErrorRoleSet());

        dimInitValidateBO.setAllErrorRoleNumSet(allErrRoleNumSet);

        return dimInitValidateBO;
    }

    /**
     * 校验"角色数据范围"sheet
     *
     * @param record 数据模型
     * @return DataRangeInitValidateBO 校验结果
     */
    public DataRangeInitValidateBO checkDataRangeSheet(PermRoleInitRecord record, DimInitValidateBO dimInitValidateBO) {

        LOGGER.info("checkDataRangeSheet_begin");

        //key 行号 value 错误信息
        Map<Integer, String> errorMsgMap = Maps.newHashMapWithExpectedSize(record.getDataRangeInitModelList().size());

        //角色-行号 映射map,key 角色编码 value 行号
        Map<String, Integer> roleRowNumMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {
            String roleNumber = dataRangeInitModel.getRoleNumber();
            roleRowNumMap.put(roleNumber, dataRangeInitModel.getRowNum());
        }

        Set<String> allErrRoleNumSet = Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size());

        //校验1
        validateRoleWithDataRange(errorMsgMap, record);

        //去除错误数据
        List<PermInitBaseModel> removeList = Lists.newArrayListWithExpectedSize(record.getDimInitModelList().size());

        // The order of checks 1–5 matters, because each one sees only rows that survived the
        // earlier ones. For example, validateDimCheckWithDataRange parses struct keys only on rows
        // that already passed the role, function, dimension and business function checks.
        addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        //校验2
        validateFuncWithDataRange(errorMsgMap, record);

        //去除错误数据
        addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        //校验3
        validateDimWithDataRange(errorMsgMap, record, dimInitValidateBO);

        //去除错误数据
        addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        //校验4
        validateBuWithDataRange(errorMsgMap, record);

        //去除错误数据
        addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        //校验5
        validateDimCheckWithDataRange(errorMsgMap, record);

        //去除错误数据
        addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        //校验6
        validateDimFillWithDataRange(errorMsgMap, record);

        //校验7
        validateRangeValWithDataRange(errorMsgMap, record);

        //校验8
        validateDiffWithDataRange(errorMsgMap, record);

        //去除错误数据
        addErrRoleNum(errorMsgMap, record.getDataRangeInitModelList(), allErrRoleNumSet, removeList);

        //校验9
        Map<DimAndDataRangeBaseModel, String> lackMsgMap = validateLackWithDataRange(record, removeList, roleRowNumMap);

        DataRangeInitValidateBO dataRangeInitValidateBO = new DataRangeInitValidateBO();
        dataRangeInitValidateBO.setErrMsgMap(errorMsgMap);
        dataRangeInitValidateBO.setLackMsgMap(lackMsgMap);

        // Roles whose checked functions lack a data-range row count as failed in the returned set.
        for (Map.Entry<DimAndDataRangeBaseModel, String> entry : lackMsgMap.entrySet()) {
            allErrRoleNumSet.add(entry.getKey().getRoleNumber());
        }

        dataRangeInitValidateBO.setAllErrorRoleNumSet(allErrRoleNumSet);

        return dataRangeInitValidateBO;
    }

    /**
     * Runs five field-sheet checks, removing failed rows after each one, and collects the roles of
     * all removed rows. validatePermWithField reads appIdMap, so checkFunctionItemSheet must
     * already have run.
     */
    private FieldPermInitValidateBO checkFieldPermSheet(PermRoleInitRecord record) {

        //key 行号 value 错误信息
        //只要有一行中存在错误,则该行整行数据不导入
        Map<Integer, String> errorMsgMap = Maps.newHashMapWithExpectedSize(record.getDataRangeInitModelList().size());

        //校验1
        validateRoleWithField(errorMsgMap, record);

        //移除该sheet页错误信息
        List<PermInitBaseModel> removeErrInfoList = removeErrInfo(errorMsgMap, record.getFieldPermInitModelList());

        //校验2
        validateFuncWithField(errorMsgMap, record);

        //移除该sheet页错误信息
        removeErrInfoList.addAll(removeErrInfo(errorMsgMap, record.getFieldPermInitModelList()));

        //校验3
        validatePermWithField(errorMsgMap, record);

        //移除该sheet页错误信息
        removeErrInfoList.addAll(removeErrInfo(errorMsgMap, record.getFieldPermInitModelList()));

        //校验4
        validateValueWithField(errorMsgMap, record);

        //移除该sheet页错误信息
        removeErrInfoList.addAll(removeErrInfo(errorMsgMap, record.getFieldPermInitModelList()));

        //校验5
        validateDuplicateWithField(errorMsgMap, record);

        //移除该sheet页错误信息
        removeErrInfoList.addAll(removeErrInfo(errorMsgMap, record.getFieldPermInitModelList()));

        //所有有错误数据的角色
        Set<String> allErrRoleNumSet = Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size());

        // removeErrInfo maps every key in the error map to a model. Keys of rows removed in an
        // earlier stage are no longer in the list and come back as null, so nulls are skipped
        // here.
        for (PermInitBaseModel permInitBaseModel : removeErrInfoList) {

            // The cast holds because every element came from getFieldPermInitModelList.
            FieldPermInitModel fieldPermInitModel = (FieldPermInitModel) permInitBaseModel;

            if (fieldPermInitModel != null) {

                allErrRoleNumSet.add(fieldPermInitModel.getRoleNumber());
            }
        }

        FieldPermInitValidateBO fieldPermInitValidateBO = new FieldPermInitValidateBO();

        fieldPermInitValidateBO.setErrMsgMap(errorMsgMap);

        fieldPermInitValidateBO.setAllErrorRoleNumSet(allErrRoleNumSet);

        return fieldPermInitValidateBO;
    }

    private void validateRoleWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        //字段权限页签模型
        List<FieldPermInitModel> fieldPermInitModelList = record.getFieldPermInitModelList();

        //所有角色基本信息模型
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();

        //所有角色编码字段
        Set<String> roleNumSet = roleInitModelList.stream().map(RoleInitModel::getRoleNumber).collect(Collectors.toSet());

        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {

            //角色编码
            String roleNumber = fieldPermInitModel.getRoleNumber();

            // The role list was pruned by checkRoleSheet, so a role that exists in the sheet but
            // failed there is reported with the same message as a missing one.
            if (!roleNumSet.contains(roleNumber)) {

                String errMsg = ResManager.loadKDString("“角色基本信息”中不存在当前角色，或导入失败，请检查；", "PermRoleInitValidateService_21",
                        HRCS_BUSINESS, new Object[]{});

                errorMsgMap.put(fieldPermInitModel.getRowNum(), errMsg);
            }
        }
    }

    private void validateFuncWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        //角色功能权限页签已导入成功的角色
        Set<String> successFuncSet = getSuccessFuncSet(record);

        for (FieldPermInitModel fieldPermInitModel : record.getFieldPermInitModelList()) {

            //角色编码
            String roleNumber = fieldPermInitModel.getRoleNumber();

            // A role counts as successful only if its column is still present on the function
            // sheet after checkFunctionItemSheet removed failed role columns.
            if (!successFuncSet.contains(roleNumber)) {

                String errMsg = ResManager.loadKDString("“角色功能权限”页签导入失败，请检查；", "PermRoleInitValidateService_22",
                        HRCS_BUSINESS, new Object[]{});

                errorMsgMap.put(fieldPermInitModel.getRowNum(), errMsg);
            }
        }
    }

    private void validatePermWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        //key : roleNumber value : appNum + entityNum 角色拥有的所有应用+业务对象数据
        Map<String, Set<String>> roleAppEntityMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());

        //key 应用ID#业务对象编码 value 已勾选的权限项编码
        Map<String, List<String>> entityGroup = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());

        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {

            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();

            String appNum = functionItemInitModel.getAppNum();

            String entityNum = functionItemInitModel.getEntityNum();

            for (Map.Entry<String, Pair<Integer, Boolean>> entry : roleCheckedMap.entrySet()) {

                // getRight and getValue both return the Pair's checked flag.
                if (Boolean.TRUE.equals(entry.getValue().getRight())) {

                    Set<String> appEntitySet = roleAppEntityMap.getOrDefault(entry.getKey(),
                            Sets.newHashSetWithExpectedSize(functionItemInitModelList.size()));

                    appEntitySet.add(appNum + entityNum);

                    roleAppEntityMap.put(entry.getKey(), appEntitySet);

                    String key = functionItemInitModel.getAppId() + "#" + entityNum;

                    List<String> permItemNumList = entityGroup.getOrDefault(key,
                            Lists.newArrayListWithExpectedSize(128));

                    permItemNumList.add(functionItemInitModel.getPermItemNum());

                    entityGroup.put(key, permItemNumList);
                }
            }
        }

        //关联业务对象映射map
        Map<String, List<String>> removeRelItemMap = funcService.getRelItemMap(entityGroup);

        List<FieldPermInitModel> fieldPermInitModelList = record.getFieldPermInitModelList();

        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {

            String roleNumber = fieldPermInitModel.getRoleNumber();

            String appNum = fieldPermInitModel.getAppNum();

            String entityNum = fieldPermInitModel.getEntityNum();

            Set<String> appEntitySet = roleAppEntityMap.get(roleNumber);

            // appIdMap was filled by validateFuncItem and maps HR app numbers to IDs. An unknown
            // number gives null, so the related-item lookup uses the key "null#entity".
            String appId = appIdMap.get(appNum);

            // A row passes when its role checked some item of this app and entity, or when the
            // related-item map contains the key. In both cases the resolved app ID is stored on
            // the row.
            if (appEntitySet != null && appEntitySet.contains(appNum + entityNum)) {

                fieldPermInitModel.setAppId(appId);

            } else if (removeRelItemMap != null && removeRelItemMap.containsKey(appId + "#" + entityNum)) {

                fieldPermInitModel.setAppId(appId);

            } else {

                // The template is loaded without arguments and filled afterwards by String.format
                // with the positional %1$s and %2$s. For example, app number A and entity E give
                // “…“A”的“E”权限…”.
                String errMsg = String.format(ResManager.loadKDString("业务对象编码错误，或该角色无“%1$s”的“%2$s”权限。请检查数据；",
                                "PermRoleInitValidateService_39", HRCS_BUSINESS, new Object[]{}),
                        fieldPermInitModel.getAppNum(), fieldPermInitModel.getEntityNum());

                errorMsgMap.put(fieldPermInitModel.getRowNum(), errMsg);
            }
        }
    }

    private void validateValueWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        List<FieldPermInitModel> fieldPermInitModelList = record.getFieldPermInitModelList();

        // Distinct entity numbers are collected so that RoleServiceHelper.getEntityFieldMap runs
        // once per entity rather than once per row.
        Set<String> successEntityNumSet = Sets.newHashSetWithExpectedSize(fieldPermInitModelList.size());

        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {

            successEntityNumSet.add(fieldPermInitModel.getEntityNum());
        }

        //业务对象字段map key 业务对象编码
        Map<String, Map<String, String>> entityFieldMap = Maps.newHashMapWithExpectedSize(successEntityNumSet.size());

        for (String entityNum : successEntityNumSet) {

            //通过业务对象获取字段map，key 字段编码 value 字段名称
            Map<String, String> fieldMap = RoleServiceHelper.getEntityFieldMap(entityNum);

            entityFieldMap.put(entityNum, fieldMap);
        }

        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {

            String entityNum = fieldPermInitModel.getEntityNum();

            String fieldNumber = fieldPermInitModel.getFieldNumber();

            Map<String, String> fieldMap = entityFieldMap.get(entityNum);

            // Problems for one row accumulate here. A single row can report an unknown field, a
            // bad view/edit combination and invalid cell values together, separated by newlines.
            StringBuilder stringBuilder = new StringBuilder();

            if (fieldMap == null || !fieldMap.containsKey(fieldNumber)) {

                String errMsg = ResManager.loadKDString("业务对象无“%s”字段属性，请检查数据；", "PermRoleInitValidateService_40",
                        HRCS_BUSINESS, new Object[]{fieldNumber});

                stringBuilder.append(errMsg).append("\n");
            }

            String view = fieldPermInitModel.getView();

            String edit = fieldPermInitModel.getEdit();

            // The localized “不允许” text comes from the form plugin project, matching the text the
            // template writer puts in cells. Cell text is compared literally, so it must be in the
            // same language as the template.
            String value0 = ResManager.loadKDString("不允许", "RoleTemplateExcelWriter_54", HRCS_FORMPLUGIN,
                    new Object[]{});

            // Rule: when view is not allowed, edit must not be allowed either. For example,
            // view=不允许 with edit=允许 fails, while view=允许 with edit=不允许 passes.
            if (value0.equals(view) && !value0.equals(edit)) {

                String errMsg = ResManager.loadKDString("当“查看”列的值为“不允许”时，只能将“编辑”列的值设置为“不允许”；", "PermRoleInitValidateService_43",
                        HRCS_BUSINESS, new Object[]{});

                stringBuilder.append(errMsg).append("\n");
            }

            String value1 = ResManager.loadKDString("允许", "RoleTemplateExcelWriter_53", HRCS_FORMPLUGIN,
                    new Object[]{});

            // Valid cell text is replaced on the model by a code: “不允许” becomes "0" and “允许”
            // becomes "1". Any other text is left unchanged and reported.
            if (value0.equals(view) || value1.equals(view)) {

                fieldPermInitModel.setView(HRStringUtils.equals(view, value0) ? "0" : "1");

            } else {

                String errMsg = ResManager.loadKDString("查看列值错误；", "PermRoleInitValidateService_45",
                        HRCS_BUSINESS, new Object[]{});

                stringBuilder.append(errMsg).append("\n");
            }

            if (value0.equals(edit) || value1.equals(edit)) {

                fieldPermInitModel.setEdit(HRStringUtils.equals(edit, value0) ? "0" : "1");

            } else {

                String errMsg = ResManager.loadKDString("编辑列值错误；", "PermRoleInitValidateService_46",
                        HRCS_BUSINESS, new Object[]{});

                stringBuilder.append(errMsg).append("\n");
            }

            if (stringBuilder.length() > 0) {

                errorMsgMap.put(fieldPermInitModel.getRowNum(), stringBuilder.toString());
            }
        }
    }

    private void validateDuplicateWithField(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        List<FieldPermInitModel> fieldPermInitModelList = record.getFieldPermInitModelList();

        List<String> fieldStrList = Lists.newArrayListWithExpectedSize(fieldPermInitModelList.size());

        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {

            // Key is role#entity#field. Rows are duplicates when all three parts match exactly.
            fieldStrList.add(fieldPermInitModel.getRoleNumber() + "#" + fieldPermInitModel.getEntityNum() + "#" + fieldPermInitModel.getFieldNumber());
        }

        for (FieldPermInitModel fieldPermInitModel : fieldPermInitModelList) {

            String fieldStr = fieldPermInitModel.getRoleNumber() + "#" + fieldPermInitModel.getEntityNum() + "#" + fieldPermInitModel.getFieldNumber();

            // Comparing first and last index flags every occurrence of a repeated key, so both
            // rows of a duplicate pair get the message. For example, keys [a,b,a] flag rows one
            // and three.
            if (fieldStrList.indexOf(fieldStr) != fieldStrList.lastIndexOf(fieldStr)) {

                String errMsg = ResManager.loadKDString("角色在“%s”业务对象下，存在相同字段属性，请检查数据；", "PermRoleInitValidateService_44",
                        HRCS_BUSINESS, new Object[]{fieldPermInitModel.getEntityNum()});

                errorMsgMap.put(fieldPermInitModel.getRowNum(), errMsg);
            }
        }
    }

    private void validateRoleWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        //数据范围页签模型
        List<DataRangeInitModel> dataRangeInitModelList = record.getDataRangeInitModelList();

        //所有角色基本信息模型
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();

        //所有角色编码字段
        Set<String> roleNumSet = roleInitModelList.stream().map(RoleInitModel::getRoleNumber).collect(Collectors.toSet());

        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {

            //角色编码
            String roleNumber = dataRangeInitModel.getRoleNumber();

            // Uses the pruned role list, so data-range rows of roles that failed the role sheet
            // are rejected here too.
            if (!roleNumSet.contains(roleNumber)) {

                String errMsg = ResManager.loadKDString("“角色基本信息”中不存在当前角色，或导入失败，请检查；", "PermRoleInitValidateService_21",
                        HRCS_BUSINESS, new Object[]{});

                errorMsgMap.put(dataRangeInitModel.getRowNum(), errMsg);
            }
        }
    }

    private void validateFuncWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        //角色功能权限页签已导入成功的角色
        Set<String> successFuncSet = getSuccessFuncSet(record);

        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {

            if (!successFuncSet.contains(dataRangeInitModel.getRoleNumber())) {

                String errMsg = ResManager.loadKDString("“角色功能权限”页签导入失败，请检查；",
                        "PermRoleInitValidateService_22", HRCS_BUSINESS, new Object[]{});

                errorMsgMap.put(dataRangeInitModel.getRowNum(), errMsg);
            }
        }
    }

    private void validateDimWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record, DimInitValidateBO dimInitValidateBO) {

        // This set holds roles that failed dimension checks 3–5, roles with lack messages, and the
        // record's error roles. Every data-range row of such a role is rejected.
        Set<String> errorRoleNumSet = dimInitValidateBO.getErrorRoleNumSet();

        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {

            if (errorRoleNumSet.contains(dataRangeInitModel.getRoleNumber())) {

                String errMsg = ResManager.loadKDString("“角色维度”页签导入失败，请检查；",
                        "PermRoleInitValidateService_30", HRCS_BUSINESS, new Object[]{});

                errorMsgMap.put(dataRangeInitModel.getRowNum(), errMsg);
            }
        }
    }

    private void validateBuWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        Map<String, List<String>> roleAppEntityMap = getRoleAppEntityMap(record);

        //校验业务控制功能
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {

            // The business function check is shared with the dimension sheet. A throwaway list is
            // passed because duplicate role/function rows are not checked on this sheet. When it
            // matches, validateBuUncheck stores the function ID on the row.
            validateBuUncheck(roleAppEntityMap, errorMsgMap, Lists.newArrayList(), dataRangeInitModel);
        }
    }

    private void validateDimCheckWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        LOGGER.info("validateDimCheckWithDataRange_begin");

        //key 角色编码 + 业务控制功能名称,value {key 维度ID,value 维度名称}
        Map<String, Map<Long, String>> roleDimCheckedMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());

        // Builds role plus function name, both joined with no separator, mapped to the IDs and
        // names of dimensions checked on the dimension sheet. Unchecked entries are skipped.
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {

            for (Map.Entry<String, DimInitCheckedBO> entry : dimInitModel.getDimCheckedMap().entrySet()) {

                DimInitCheckedBO value = entry.getValue();

                if (Boolean.TRUE.equals(value.getCheck())) {

                    String key = dimInitModel.getRoleNumber() + dimInitModel.getBuCaFuncName();

                    Map<Long, String> dimMap = roleDimCheckedMap.getOrDefault(key,
                            Maps.newHashMapWithExpectedSize(dimInitModel.getDimCheckedMap().size()));

                    dimMap.put(value.getDimId(), value.getDimName());

                    roleDimCheckedMap.put(key, dimMap);
                }
            }
        }

        // Struct value keys are either "dimId" for a plain dimension or "dimId#structId" for a
        // structure dimension. The first segment is always a dimension ID, so it is parsed here to
        // query all the dimensions at once.
        Set<Long> dimIdSet = Sets.newHashSetWithExpectedSize(record.getDataRangeInitModelList().size());

        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {

            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();

            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {

                String[] split = entry.getKey().split("#");

                dimIdSet.add(Long.parseLong(split[0]));
            }
        }

        //查询维度信息
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");

        DynamicObject[] dims = serviceHelper.queryOriginalArray("id,name,number,datasource", new QFilter[]{
                new QFilter("id", "in", dimIdSet)
        });

        // Stores the dimensions by ID in the shared field. If an ID appeared twice, the later
        // object would be kept.
        dimMapById = Arrays.stream(dims).collect(Collectors.toMap(rs -> rs.getLong("id"), rs -> rs, (key1, key2) -> key2));

        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {

            // Built the same way as the roleDimCheckedMap keys above, with no separator. For
            // example, role "R1" and function "F" give "R1F".
            String key = dataRangeInitModel.getRoleNumber() + dataRangeInitModel.getBuCaFuncName();

            //角色维度页签中已勾选的维度
            Map<Long, String> dimMap = roleDimCheckedMap.get(key);

            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();

            StringBuilder stringBuilder = new StringBuilder();

            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {

                String[] split = entry.getKey().split("#");

                //如果该维度已填值
                if (!HRStringUtils.isEmpty(entry.getValue())) {

                    //该维度ID
                    long dimId = Long.parseLong(split[0]);

                    //维度名称
                    String name = dimMapById.get(dimId).getString("name");

                    // When the role and function have no checked dimensions at all, every filled
                    // dimension is listed. For example, a row filling dims 10 and 20 where only 10
                    // is checked lists the name of dim 20.
                    if (dimMap == null) {

                        stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                HRCS_BUSINESS, new Object[]{name}));

                    } else {

                        if (!dimMap.containsKey(dimId)) {

                            stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                    HRCS_BUSINESS, new Object[]{name}));
                        }
                    }
                }
            }

            if (stringBuilder.length() > 0) {

                // All offending dimension names are joined into one message for the row.
                errorMsgMap.put(dataRangeInitModel.getRowNum(), ResManager.loadKDString("当前角色维度未勾选%s，请检查数据；",
                        "PermRoleInitValidateService_31", HRCS_BUSINESS, new Object[]{stringBuilder.toString()}));
            }
        }
    }

    private void validateDimFillWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        LOGGER.info("validateDimFillWithDataRange_begin");

        //key 角色编码+ # +业务控制功能名称,value {存放勾选了的维度编码的set}
        Map<String, Set<String>> dimCheckedMap = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());

        // Keys here use '#', unlike validateDimCheckWithDataRange. The set holds the
        // dimension-sheet keys of checked entries, which are compared below with the dimension
        // number.
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {

            String key = dimInitModel.getRoleNumber() + "#" + dimInitModel.getBuCaFuncName();

            for (Map.Entry<String, DimInitCheckedBO> entry : dimInitModel.getDimCheckedMap().entrySet()) {

                Set<String> checkedDimNumSet = dimCheckedMap.getOrDefault(key, Sets.newHashSetWithExpectedSize(dimInitModel.getDimCheckedMap().size()));

                if (Boolean.TRUE.equals(entry.getValue().getCheck())) {

                    checkedDimNumSet.add(entry.getKey());
                }

                // The entry is put back even when nothing was checked, so a role and function pair
                // can map to an empty set, which the check below treats as having no requirement.
                dimCheckedMap.put(key, checkedDimNumSet);
            }
        }

        //校验已勾选维度的填值情况
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {

            String key = dataRangeInitModel.getRoleNumber() + "#" + dataRangeInitModel.getBuCaFuncName();

            //该业务控制功能下于维度页签中勾选了的维度编码
            Set<String> dimNumSet = dimCheckedMap.get(key);

            //普通维度和结构维度的值
            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();

            List<String> errMsgList = new ArrayList<>(2);

            // With no checked dimensions for this role and function, the row passes this check.
            if (!CollectionUtils.isEmpty(dimNumSet)) {

                //已勾选但未填值的普通维度
                StringBuilder stringBuilder = new StringBuilder();

                //未填值的结构维度
                Map<String, String> emptyDimMap = Maps.newHashMapWithExpectedSize(structValueMap.size());

                //已填值的结构维度
                Set<String> hasValueDimSet = Sets.newHashSetWithExpectedSize(structValueMap.size());

                for (Map.Entry<String, String> entry : structValueMap.entrySet()) {

                    String[] split = entry.getKey().split("#");

                    //该维度
                    DynamicObject dim = dimMapById.get(Long.parseLong(split[0]));

                    String dimNum = dim.getString("number");

                    String dimName = dim.getString("name");

                    if (dimNumSet.contains(dimNum)) {

                        // A key with one segment is a plain dimension, and a checked plain
                        // dimension must be filled. A key with two segments is one structure of a
                        // structure dimension, and is tracked per dimension number.
                        if (split.length == 1) {

                            if (HRStringUtils.isEmpty(entry.getValue())) {

                                stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                        HRCS_BUSINESS, new Object[]{dimName}));
                            }

                        } else {

                            if (HRStringUtils.isEmpty(entry.getValue())) {

                                emptyDimMap.put(dimNum, dimName);

                            } else {

                                hasValueDimSet.add(dimNum);
                            }
                        }
                    }
                }

                if (stringBuilder.length() > 0) {

                    errMsgList.add(String.format(ResManager.loadKDString("当前角色“%1$s”下需设置%2$s范围；",
                            "PermRoleInitValidateService_32", HRCS_BUSINESS, new Object[]{}),
                            dataRangeInitModel.getBuCaFuncName(), stringBuilder));
                }

                //结构维度只要有任意一个组织架构填值即可
                for (String dimNum : hasValueDimSet) {
                    emptyDimMap.remove(dimNum);
                }

                StringBuilder stringBuilder2 = new StringBuilder();

                for (Map.Entry<String, String> entry : emptyDimMap.entrySet()) {

                    stringBuilder2.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                            HRCS_BUSINESS, new Object[]{entry.getValue()}));
                }

                if (stringBuilder2.length() > 0) {

                    errMsgList.add(ResManager.loadKDString("“%s”必须设置一个组织架构范围；", "PermRoleInitValidateService_36",
                            HRCS_BUSINESS, new Object[]{stringBuilder2.toString()}));
                }
            }

            if (!CollectionUtils.isEmpty(errMsgList)) {

                // The row's messages are joined with the platform line separator rather than the
                // "\n" used elsewhere.
                errorMsgMap.put(dataRangeInitModel.getRowNum(), String.join(System.lineSeparator(), errMsgList));
            }
        }
    }

    private void validateRangeValWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        LOGGER.info("validateRangeValWithDataRange_begin");

        List<DataRangeInitModel> dataRangeInitModelList = record.getDataRangeInitModelList();

        //业务组织范围所有值的集合
        Set<String> orgNumSetAll = Sets.newHashSetWithExpectedSize(dataRangeInitModelList.size());

        //普通维度和结构维度所有值的集合,key 维度ID或维度ID#结构ID
        Map<String, List<String>> dimValMap = Maps.newHashMapWithExpectedSize(dataRangeInitModelList.size());

        //结构ID和结构名称
        Map<Long, String> structNameMap = Maps.newHashMapWithExpectedSize(dataRangeInitModelList.size());

        // Keyed by the raw org range text, so rows with identical text share one parsed
        // code-to-containment map. The second pass below looks rows up by the same text.
        Map<String, Map<String, String>> orgNumSetAllContainsSub = Maps.newHashMapWithExpectedSize(16);

        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {

            //业务组织范围
            String orgRange = dataRangeInitModel.getOrgRange();

            // The first pass gathers every org code and every dimension value across all rows, so
            // organisations, structures and dimension values can each be resolved with one batch
            // call instead of one per row.
            Set<String> orgNumSet = dealValueCode(orgRange);

            //获取包含下级
            Map<String, String> orgNumSetContainsSub = dealValueCodeContainsSub(orgRange);

            orgNumSetAllContainsSub.put(orgRange, orgNumSetContainsSub);

            orgNumSetAll.addAll(orgNumSet);

            //结构维度和普通维度值
            Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();

            for (Map.Entry<String, String> entry : structValueMap.entrySet()) {

                //有值的才计算
                if (!HRStringUtils.isEmpty(entry.getValue())) {

                    Set<String> dimValSet = dealValueCode(entry.getValue());

                    String[] split = entry.getKey().split("#");

                    // Values build up under the full struct key ("dimId" or "dimId#structId")
                    // across rows. Duplicates may repeat in the list.
                    List<String> dimValList = dimValMap.getOrDefault(entry.getKey(), Lists.newArrayListWithExpectedSize(16));

                    dimValList.addAll(dimValSet);

                    dimValMap.put(entry.getKey(), dimValList);

                    if (split.length > 1) {

                        //结构维度
                        structNameMap.put(Long.parseLong(split[1]), null);
                    }
                }
            }
        }

        //key 维度ID value 组织架构维度值
        Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap = Maps.newHashMapWithExpectedSize(16);

        //动态数据范围
        List<String> allDynaCondNumbers = PermInitServiceHelper.getAllDynaCondNumbers();

        LOGGER.info("validateRangeValWithDataRange allDynaCondNumbers={}", allDynaCondNumbers);

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("bos_org");

        // Looks up organisations by number for all rows at once. If a number appeared twice, the
        // later ID would be kept.
        DynamicObject[] org = serviceHelper.query("id,name,number", new QFilter[]{
                new QFilter("number", "in", orgNumSetAll)
        });

        //key 组织编码,value 组织id
        Map<String, Long> orgMap = Arrays.stream(org).collect(Collectors.toMap(og -> og.getString("number"),
                og -> og.getLong("id"), (oldValue, newValue) -> newValue));

        //结构名称
        HRBaseServiceHelper structServiceHelper = new HRBaseServiceHelper("haos_structproject");

        DynamicObject[] struct = structServiceHelper.query("id,name,number", new QFilter[]{
                new QFilter("id", "in", structNameMap.keySet())
        });

        for (DynamicObject dyn : struct) {

            String name = dyn.getString("name");

            structNameMap.put(dyn.getLong("id"), name);
        }

        //查询维度值信息,用于校验上面获取的维度值是否合法
        Map<String, Map<String, String>> resultMap = PermInitServiceHelper.structDimInfoByNumber(dimValMap, oTDimValueMap);

        //维度类型信息
        Map<String, Pair<String, String>> dimInfoMap = PermInitServiceHelper.getDimTypeMap(dimValMap.keySet());

        //维度对应的动态数据范围
        Map<String, List<String>> dimDynaRangeMap = PermInitServiceHelper.getDimDynaRangeMap(dimValMap.keySet());

        Map<String, Long> allDynaCondMap = PermInitServiceHelper.getAllDynaCondMap();

        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {

            //业务组织范围
            String orgRange = dataRangeInitModel.getOrgRange();

            // The codes are parsed again per row because setNotRightContainsSubMsg removes entries
            // from the set it receives.
            Set<String> orgNumSet = dealValueCode(orgRange);

            //业务组织包含下级的不合法的
            StringBuilder orgNumcontainsSubNotRightErrMsg = new StringBuilder();

            // Values that PermInitServiceHelper.isRightContainsSub marks are taken out of the set
            // and reported with the containment error, so they are not resolved below.
            setNotRightContainsSubMsg(orgNumSet, orgNumcontainsSubNotRightErrMsg);

            Map<String, String> orgRangeMap = orgNumSetAllContainsSub.get(orgRange);

            //key 组织ID value 是否包含下级
            HashMap<Long, String> orgIdRangeMapContainsSub = Maps.newHashMapWithExpectedSize(16);

            List<Long> orgRangeList = Lists.newArrayListWithExpectedSize(orgNumSet.size());

            String errMsg = null;

            StringBuilder stringBuilder = new StringBuilder();

            //动态条件录入不存在的数据
            StringBuilder orgDynaExistErrMsg = new StringBuilder();
            //动态条件录入不适用范围的数据
            StringBuilder orgDynaRightErrMsg = new StringBuilder();

            //业务组织范围校验值的错误信息拼装
            StringBuilder orgRangeErrorMsgBu = new StringBuilder();

            for (String orgNum : orgNumSet) {

                LOGGER.debug("validateRangeValWithDataRange orgnum 666 dimValNum={}", orgNum);

                // A dynamic condition code is rejected in the org range either way. An unknown
                // code is reported as missing and a known one as not applicable to business orgs,
                // and neither is added to orgRangeList.
                if (orgNum.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)) {

                    //动态数据范围编码
                    if (!allDynaCondNumbers.contains(orgNum)) {
                        LOGGER.debug("validateRangeValWithDataRange orgnum dimValNum={}", orgNum);

                        orgDynaExistErrMsg.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                HRCS_BUSINESS, new Object[]{orgNum}));

                        continue;

                    } else {
                        //动态数据范围不适用于业务组织
                        orgDynaRightErrMsg.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                HRCS_BUSINESS, new Object[]{orgNum}));
                        continue;

                    }

                }

                //组织编码转为组织ID
                Long orgId = orgMap.get(orgNum);

                //业务组织范围值不存在
                if (orgId == null || orgId == 0) {

                    stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                            HRCS_BUSINESS, new Object[]{orgNum}));

                } else {

                    orgRangeList.add(orgId);

                    // The containment flag for this org comes from the map parsed from the same
                    // cell, keyed by code.
                    orgIdRangeMapContainsSub.put(orgId, orgRangeMap.get(orgNum));
                }
            }

            // Resolved org IDs and containment flags are stored even when the row has errors. The
            // row is still rejected through errorMsgMap.
            dataRangeInitModel.setOrgRangeList(orgRangeList);

            dataRangeInitModel.setOrgRangeContainsSubMap(orgIdRangeMapContainsSub);

            // Org messages appear in a fixed order: containment errors, unknown codes, unknown
            // dynamic conditions, inapplicable dynamic conditions. Each ends with a newline.
            if (orgNumcontainsSubNotRightErrMsg.length() > 0) {

                String errorTip = ResManager.loadKDString("“业务组织范围”：%s编码值不存在或包含下级录入错误，请检查；", "PermRoleInitValidateService_54",
                        HRCS_BUSINESS, new Object[]{orgNumcontainsSubNotRightErrMsg.toString()}) + "\n";

                orgRangeErrorMsgBu.append(errorTip);
            }

            if (stringBuilder.length() > 0) {

                String errorTip = ResManager.loadKDString("“业务组织范围”：%s编码值不存在，请检查；", "PermRoleInitValidateService_53",
                        HRCS_BUSINESS, new Object[]{stringBuilder.toString()}) + "\n";

                orgRangeErrorMsgBu.append(errorTip);
            }

            if (orgDynaExistErrMsg.length() > 0) {

                String errorTip = ResManager.loadKDString("“业务组织范围”：%s编码值不存在，请检查；", "PermRoleInitValidateService_53",
                        HRCS_BUSINESS, new Object[]{orgDynaExistErrMsg.toString()}) + "\n";

                orgRangeErrorMsgBu.append(errorTip);
            }

            if (orgDynaRightErrMsg.length() > 0) {

                String errorTip = ResManager.loadKDString("动态数据范围%s不适用于业务组织，请检查；", "PermInitImportValidateService_81",
                        HRCS_BUSINESS, new Object[]{orgDynaRightErrMsg.toString()}) + "\n";

                orgRangeErrorMsgBu.append(errorTip);
            }

            if (orgRangeErrorMsgBu.length() > 0) {

                errMsg = orgRangeErrorMsgBu.toString();
            }

            //普通维度和结构维度值的错误信息
            StringBuilder stringBuilderDimValError = validateStructValue(dataRangeInitModel, structNameMap,
                    oTDimValueMap, dimDynaRangeMap, allDynaCondMap, resultMap, dimInfoMap, allDynaCondNumbers);

            if (stringBuilderDimValError.length() > 0) {

                String stringBuilderDimValErrorMsg = stringBuilderDimValError.toString();

                // Dimension value errors are appended after any org range errors, so one row shows
                // both.
                errMsg = errMsg == null ? "" : errMsg;

                errMsg = errMsg + stringBuilderDimValErrorMsg;
            }

            if (!HRStringUtils.isEmpty(errMsg)) {

                errorMsgMap.put(dataRangeInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * 校验并处理结果
     *
     * @param dataRangeInitModel 数据范围模型
     * @param structNameMap      结构化项目名称map
     * @param oTDimValueMap      对象类型维度kv
     * @param dimDynaRangeMap    维度对应的动态数据范围
     * @param allDynaCondMap     动态条件集合
     * @param resultMap          维度值集合
     * @param dimInfoMap         维度信息集合
     * @param allDynaCondNumbers 所有动态数据范围编码
     * @return java.lang.StringBuilder
     */
    private StringBuilder validateStructValue(DataRangeInitModel dataRangeInitModel,
                                              Map<Long, String> structNameMap,
                                              Map<Long, List<Triple<Long, String, Long>>> oTDimValueMap,
                                              Map<String, List<String>> dimDynaRangeMap,
                                              Map<String, Long> allDynaCondMap, Map<String, Map<String, String>> resultMap,
                                              Map<String, Pair<String, String>> dimInfoMap, List<String> allDynaCondNumbers) {

        // Builds the full DimValueBean list for the row, which replaces the model's dimValues at
        // the end.
        Map<String, String> structValueMap = dataRangeInitModel.getStructValueMap();

        List<DimValueBean> dimValues = Lists.newArrayListWithExpectedSize(structValueMap.size());

        StringBuilder stringBuilderDimValError = new StringBuilder();

        for (Map.Entry<String, String> entry : structValueMap.entrySet()) {

            //维度值
            if (!HRStringUtils.isEmpty(entry.getValue())) {

                //不存在维度值
                StringBuilder stringBuilderDimVal = new StringBuilder();

                //维度不支持包含下级
                StringBuilder dimContainsSubErrMsg = new StringBuilder();

                //动态数据范围不存在
                StringBuilder dimDynaCondExistErrMsg = new StringBuilder();

                //动态数据范围不适用
                StringBuilder dimDynaCondRightErrMsg = new StringBuilder();

                //选择不限情况且数据有多个选择
                StringBuilder noLimitErrMsg = new StringBuilder();

                //维度包含下级录入不合法
                StringBuilder containsSubNotRightErrMsg = new StringBuilder();

                //普通维度和结构维度拆分
                String[] split = entry.getKey().split("#");

                // Kept as a boxed Long because dimInfoMap, resultMap and dimDynaRangeMap are
                // looked up by its string form.
                Long dimId = Long.parseLong(split[0]);

                //维度值
                Set<String> dimValSet = dealValueCode(entry.getValue());

                //包含下级不合法校验
                setNotRightContainsSubMsg(dimValSet, containsSubNotRightErrMsg);

                // Containment flags are parsed from the raw cell and keyed by code, with "1"
                // meaning "include subordinates".
                Map<String, String> dimValSetContainsSub = dealValueCodeContainsSub(entry.getValue());

                String key;

                //结构维度
                if (split.length > 1) {

                    long structId = Long.parseLong(split[1]);

                    // Structure dimensions are labelled "dimensionName_structureName" in messages,
                    // using the names loaded by the caller.
                    key = dimMapById.get(dimId).getString("name") + "_" + structNameMap.get(structId);

                    List<Triple<Long, String, Long>> triples = oTDimValueMap.get(dimId);

                    // With no triples for this dimension, dynamic condition codes become value
                    // type "2" beans with containment off. Every other code is reported as a
                    // missing value.
                    if (triples == null) {

                        //维度值不存在
                        for (String dimValNum : dimValSet) {

                            if (dimValNum.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)) {

                                LOGGER.debug("validateRangeValWithDataRange 746 dimValNum={}", dimValNum);
                                // The bean's value is the condition ID as text, or an empty string
                                // when the code is not in allDynaCondMap.
                                DimValueBean dimValueBean = new DimValueBean(dimId, allDynaCondMap.get(dimValNum) == null ? "" : allDynaCondMap.get(dimValNum).toString());

                                dimValueBean.setContainsSub(false);

                                dimValueBean.setStructProjectId(structId);

                                //设置动态条件ID
                                dimValueBean.setDynacondId(allDynaCondMap.get(dimValNum));

                                dimValueBean.setValueType("2");

                                dimValues.add(dimValueBean);

                                continue;
                            }

                            stringBuilderDimVal.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                    HRCS_BUSINESS, new Object[]{dimValNum}));
                        }

                    } else {

                        // Regroups triples as value number, then struct ID, then value ID. For
                        // example, (7,"A01",100) and (8,"A01",101) give {"A01": {7:100, 8:101}},
                        // so with struct 8 the code "A01" resolves to 101.
                        Map<String, Map<Long, Long>> otStructMap = Maps.newHashMapWithExpectedSize(triples.size());

                        for (Triple<Long, String, Long> triple : triples) {

                            Map<Long, Long> tripleMap = otStructMap.getOrDefault(triple.getMiddle(),
                                    Maps.newHashMapWithExpectedSize(triples.size()));

                            tripleMap.put(triple.getLeft(), triple.getRight());

                            otStructMap.put(triple.getMiddle(), tripleMap);
                        }

                        //校验维度值是否存在
                        for (String dimValNum : dimValSet) {

                            LOGGER.debug("validateRangeValWithDataRange 729 dimValNum={}", dimValNum);

                            if (dimValNum.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)) {

                                if (!allDynaCondNumbers.contains(dimValNum)) {
                                    LOGGER.debug("validateRangeValWithDataRange struct dimValNum={}", dimValNum);

                                    dimDynaCondExistErrMsg.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                            HRCS_BUSINESS, new Object[]{dimValNum}));

                                    continue;

                                } else {

                                    //该维度适用的动态数据范围
                                    List<String> rightDyanconds = dimDynaRangeMap.get(entry.getKey());

                                    // For structure dimensions the applicable conditions are
                                    // looked up by the full "dimId#structId" key. Plain dimensions
                                    // below use the dimension ID string.
                                    if (!rightDyanconds.contains(dimValNum)) {

                                        dimDynaCondRightErrMsg.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                                HRCS_BUSINESS, new Object[]{dimValNum}));

                                        continue;
                                    }
                                }

                                DimValueBean dimValueBean = new DimValueBean(dimId, allDynaCondMap.get(dimValNum) == null ? "" : allDynaCondMap.get(dimValNum).toString());

                                dimValueBean.setContainsSub(HRStringUtils.equals("1", dimValSetContainsSub.get(dimValNum)));

                                dimValueBean.setStructProjectId(structId);

                                //设置动态条件ID
                                dimValueBean.setDynacondId(allDynaCondMap.get(dimValNum));

                                dimValueBean.setValueType("2");

                                dimValues.add(dimValueBean);

                                continue;
                            }

                            Map<Long, Long> structMap = otStructMap.get(dimValNum);

                            if (structMap == null) {

                                stringBuilderDimVal.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                        HRCS_BUSINESS, new Object[]{dimValNum}));

                            } else {

                                // A value that exists under this dimension but not under this
                                // row's structure is reported as missing.
                                if (structMap.get(structId) == null) {

                                    stringBuilderDimVal.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                            HRCS_BUSINESS, new Object[]{dimValNum}));

                                } else {

                                    Long dimVal = structMap.get(structId);

                                    DimValueBean dimValueBean = new DimValueBean(dimId, dimVal.toString());

                                    // Value type "1" marks a concrete dimension value. The dynamic
                                    // condition beans above use "2".
                                    dimValueBean.setValueType("1");

                                    dimValueBean.setContainsSub(HRStringUtils.equals("1", dimValSetContainsSub.get(dimValNum)));

                                    dimValueBean.setStructProjectId(structId);

                                    dimValues.add(dimValueBean);
                                }
                            }
                        }
                    }

                } else {

                    //普通维度
                    key = dimMapById.get(dimId).getString("name");

                    //维度类型信息
                    Pair<String, String> dimInfoWithType = dimInfoMap.get(dimId.toString());

                    // Plain dimension values are checked and turned into beans only when resultMap
                    // has an entry for this dimension ID.
                    Map<String, String> dimValNumMap = resultMap.get(dimId.toString());

                    if (dimValNumMap != null) {

                        for (String dimValNum : dimValSet) {

                            LOGGER.debug("validateRangeValWithDataRange 774 dimValNum={}", dimValNum);

                            if (dimValNum.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)) {

                                if (!allDynaCondNumbers.contains(dimValNum)) {
                                    LOGGER.debug("validateRangeValWithDataRange dimValNum={}", dimValNum);

                                    dimDynaCondExistErrMsg.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                            HRCS_BUSINESS, new Object[]{dimValNum}));

                                    continue;

                                } else {

                                    //该维度适用的动态数据范围
                                    List<String> rightDyanconds = dimDynaRangeMap.get(dimId.toString());

                                    if (!rightDyanconds.contains(dimValNum)) {

                                        dimDynaCondRightErrMsg.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                                HRCS_BUSINESS, new Object[]{dimValNum}));

                                        continue;
                                    }
                                }

                                // Plain-dimension dynamic conditions carry no containment flag and
                                // no structure ID.
                                DimValueBean dimValueBean = new DimValueBean(dimId, allDynaCondMap.get(dimValNum) == null ? "" : allDynaCondMap.get(dimValNum).toString());

                                dimValueBean.setDynacondId(allDynaCondMap.get(dimValNum));

                                dimValueBean.setValueType("2");

                                dimValues.add(dimValueBean);

                                continue;
                            }

                            String dimVal = dimValNumMap.get(dimValNum);

                            String containsSub = dimValSetContainsSub.get(dimValNum);

                            //值为空可能表示为 “不限” 得到的值
                            if (HRStringUtils.isEmpty(dimVal)) {

                                String isAll = ResManager.loadKDString("不限", "PermRoleInitValidateService_47", HRCS_BUSINESS, new Object[]{});

                                if (HRStringUtils.equals(isAll, dimValNum) || HRStringUtils.equals("all", dimValNum.toLowerCase())) {

                                    // Mixing 不限 with specific values is rejected, and break skips
                                    // the rest of this cell's values. For example, "all;A01" gives
                                    // the “不限与具体的维度值” message.
                                    if (dimValSet.size() > 1) {

                                        noLimitErrMsg.append(ResManager.loadKDString("“不限”与具体的维度值不允许同时录入，请检查；",
                                                "PermRoleInitValidateService_55", HRCS_BUSINESS, new Object[]{}));

                                        break;
                                    }

                                    DimValueBean dimValueBean = new DimValueBean();

                                    dimValueBean.setDimId(dimId);

                                    dimValueBean.setAll(true);

                                    dimValueBean.setValueType("1");

                                    dimValueBean.setContainsSub(HRStringUtils.equals("1", containsSub));

                                    dimValues.add(dimValueBean);

                                } else {

                                    stringBuilderDimVal.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                            HRCS_BUSINESS, new Object[]{dimValNum}));
                                }
                            } else {

                                //根据维度类型判断维度值是否支持包含下级
                                if (PermInitServiceHelper.checkBaseDataTreeContainsSub(dimInfoWithType)) {

                                    //维度设置了包含下级
                                    if (HRStringUtils.equals("1", containsSub)) {

                                        dimContainsSubErrMsg.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                                HRCS_BUSINESS, new Object[]{dimValNum}));

                                    } else {

                                        String datasource = dimMapById.get(dimId).getString("datasource");

                                        // For enum-sourced dimensions the bean keeps the code
                                        // typed in the cell instead of the resolved value.
                                        if ("enum".equals(datasource)) {

                                            dimVal = dimValNum;
                                        }

                                        DimValueBean dimValueBean = new DimValueBean(dimId, dimVal);

                                        dimValueBean.setValueType("1");

                                        dimValueBean.setContainsSub(HRStringUtils.equals("1", containsSub));

                                        dimValues.add(dimValueBean);
                                    }

                                } else {

                                    String datasource = dimMapById.get(dimId).getString("datasource");

                                    if ("enum".equals(datasource)) {

                                        dimVal = dimValNum;
                                    }

                                    DimValueBean dimValueBean = new DimValueBean(dimId, dimVal);

                                    dimValueBean.setValueType("1");

                                    dimValueBean.setContainsSub(HRStringUtils.equals("1", containsSub));

                                    dimValues.add(dimValueBean);
                                }
                            }
                        }
                    }
                }

                // Each dimension contributes its messages in a fixed order: unlimited conflict,
                // containment format, missing values, unsupported containment, unknown conditions,
                // inapplicable conditions. Each is labelled with the dimension key.
                if (noLimitErrMsg.length() > 0) {

                    String notLimitErrorMsg = String.format(ResManager.loadKDString("“%1$s”：%2$s", "PermRoleInitValidateService_51",
                            HRCS_BUSINESS, new Object[]{}), key, noLimitErrMsg.toString());

                    stringBuilderDimValError.append(notLimitErrorMsg).append("\n");
                }

                if (containsSubNotRightErrMsg.length() > 0) {

                    String dimValErrorMsg = String.format(ResManager.loadKDString("“%1$s”：%2$s编码值不存在或包含下级录入错误，请检查；",
                            "PermRoleInitValidateService_56", HRCS_BUSINESS, new Object[]{}), key, containsSubNotRightErrMsg.toString());

                    stringBuilderDimValError.append(dimValErrorMsg).append("\n");
                }

                if (stringBuilderDimVal.length() > 0) {

                    String dimValErrorMsg = String.format(ResManager.loadKDString("“%1$s”的%2$s值不存在，请检查；",
                            "PermRoleInitValidateService_34", HRCS_BUSINESS, new Object[]{}), key, stringBuilderDimVal.toString());

                    stringBuilderDimValError.append(dimValErrorMsg).append("\n");
                }

                if (dimContainsSubErrMsg.length() > 0) {

                    String dimValErrorMsg = String.format(ResManager.loadKDString("“%s”维度不支持包含下级，请检查；",
                            "PermInitImportValidateService_80", HRCS_BUSINESS, new Object[]{}), key);

                    stringBuilderDimValError.append(dimValErrorMsg).append("\n");
                }

                if (dimDynaCondExistErrMsg.length() > 0) {

                    String dimValErrorMsg = String.format(ResManager.loadKDString("“%1$s”中的动态数据范围%2$s值不存在，请检查；",
                            "PermInitImportValidateService_83", HRCS_BUSINESS, new Object[]{}), key, dimDynaCondExistErrMsg.toString());

                    stringBuilderDimValError.append(dimValErrorMsg).append("\n");
                }

                if (dimDynaCondRightErrMsg.length() > 0) {

                    String dimValErrorMsg = String.format(ResManager.loadKDString("动态数据范围%1$s不适用于”%2$s”维度，请检查；",
                            "PermInitImportValidateService_82", HRCS_BUSINESS, new Object[]{}), dimDynaCondRightErrMsg.toString(), key);

                    stringBuilderDimValError.append(dimValErrorMsg).append("\n");
                }
            }
        }

        // Beans are set even when errors were found. The caller rejects the row through its error
        // map.
        dataRangeInitModel.setDimValues(dimValues);

        return stringBuilderDimValError;
    }

    private void setNotRightContainsSubMsg(Set<String> orgNumSet, StringBuilder orgNumcontainsSubNotRightErrMsg) {

        // An iterator is used so that entries can be removed from the caller's set during the
        // scan, which a for-each loop over the set would not allow.
        Iterator<String> iterator = orgNumSet.iterator();

        //不合法的值单独取出
        HashSet<String> containsSubNotRightSet = Sets.newHashSetWithExpectedSize(16);

        while (iterator.hasNext()) {

            String next = iterator.next();

            // Every value for which isRightContainsSub returns true is moved out of the set and
            // listed in the message, so the caller stops processing it.
            if (PermInitServiceHelper.isRightContainsSub(next)) {

                containsSubNotRightSet.add(next);

                iterator.remove();
            }
        }

        for (String containsSubNotRight : containsSubNotRightSet) {

            orgNumcontainsSubNotRightErrMsg.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                    HRCS_BUSINESS, new Object[]{containsSubNotRight}));
        }
    }

    private void validateDiffWithDataRange(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        LOGGER.info("validateDiffWithDataRange_begin");

        List<DataRangeInitModel> dataRangeInitModelList = record.getDataRangeInitModelList();

        //key 角色编码 + 业务控制功能名称; value 业务组织范围
        Map<String, String> roleBuOrgMap = Maps.newHashMapWithExpectedSize(dataRangeInitModelList.size());

        //不一致业务控制功能key集合
        Set<String> diffSet = Sets.newHashSetWithExpectedSize(dataRangeInitModelList.size());

        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {

            // The key joins role and function with no separator, matching
            // validateDimCheckWithDataRange.
            String key = dataRangeInitModel.getRoleNumber() + dataRangeInitModel.getBuCaFuncName();

            String orgRange = roleBuOrgMap.get(key);

            //第一条数据
            if (HRStringUtils.isEmpty(orgRange)) {

                roleBuOrgMap.put(key, dataRangeInitModel.getOrgRange());

            } else {

                if (!HRStringUtils.equals(orgRange, dataRangeInitModel.getOrgRange())) {

                    diffSet.add(key);
                }
            }
        }

        for (DataRangeInitModel dataRangeInitModel : dataRangeInitModelList) {

            String key = dataRangeInitModel.getRoleNumber() + dataRangeInitModel.getBuCaFuncName();

            // Every row of an inconsistent key is flagged, including the row that set the
            // reference.
            if (diffSet.contains(key)) {

                errorMsgMap.put(dataRangeInitModel.getRowNum(), ResManager.loadKDString("当前角色职能下，业务组织范围不一致；",
                        "PermRoleInitValidateService_35", HRCS_BUSINESS, new Object[]{}));
            }
        }
    }

    /**
     * 以角色为维度，找出功能权限页签中已勾选的业务控制功能在数据范围页签中缺少的数据
     *
     * @param record          数据模型
     * @param removeList      数据范围页签中已去除的错误数据模型集合
     * @param roleRowNumMap   角色和行号集合
     * @return key 数据范围模型 value 错误信息
     */
    private Map<DimAndDataRangeBaseModel, String> validateLackWithDataRange(PermRoleInitRecord record,
                                                                            List<PermInitBaseModel> removeList,
                                                                            Map<String, Integer> roleRowNumMap) {

        //角色对应去掉的功能项集合
        Map<String, Set<String>> removeMap = Maps.newHashMapWithExpectedSize(removeList.size());

        // removeList can contain nulls from removeErrInfo, and each remaining element is a
        // data-range row rejected earlier. Their functions are treated as present below, so a
        // rejected row is not reported again as missing.
        for (PermInitBaseModel permInitBaseModel : removeList) {

            DataRangeInitModel dataRangeInitModel = (DataRangeInitModel) permInitBaseModel;

            if (dataRangeInitModel != null) {

                Set<String> funcSet = removeMap.getOrDefault(dataRangeInitModel.getRoleNumber(),
                        Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size()));

                funcSet.add(dataRangeInitModel.getBuCaFuncName());

                removeMap.put(dataRangeInitModel.getRoleNumber(), funcSet);
            }
        }

        //key 角色编码, value 业务控制名称
        Map<String, Set<String>> roleNumFuncMap = Maps.newHashMapWithExpectedSize(record.getDataRangeInitModelList().size());

        //角色的业务控制功能名称
        for (DataRangeInitModel dataRangeInitModel : record.getDataRangeInitModelList()) {

            //角色
            String roleNumber = dataRangeInitModel.getRoleNumber();

            //业务控制功能
            String buCaFuncName = dataRangeInitModel.getBuCaFuncName();

            //角色对应去掉的功能项集合
            Set<String> funcErrorSet = removeMap.get(roleNumber);

            // For each role, collects the functions on surviving rows plus the functions of its
            // rejected rows.
            Set<String> funcSet = roleNumFuncMap.getOrDefault(roleNumber,
                    Sets.newHashSetWithExpectedSize(record.getDataRangeInitModelList().size()));

            funcSet.add(buCaFuncName);

            if (funcErrorSet != null) {

                funcSet.addAll(funcErrorSet);
            }

            roleNumFuncMap.put(roleNumber, funcSet);
        }

        Map<DimAndDataRangeBaseModel, String> lackMsgMap = Maps.newHashMapWithExpectedSize(16);

        // A local map that hides the roleFuncMap field. It maps role number to function name to
        // function ID, taken from funcMap for every item the role checked.
        Map<String, Map<String, Long>> roleFuncMap = Maps.newHashMapWithExpectedSize(record.getFunctionItemInitModelList().size());

        //角色在功能权限页签中已勾选的业务控制功能
        for (FunctionItemInitModel functionItemInitModel : record.getFunctionItemInitModelList()) {

            String entityNum = functionItemInitModel.getEntityNum();

            // funcMap is keyed by app ID and then entity number. Item rows without a business
            // function entry there are skipped.
            Map<String, DynamicObject> entityFuncMap = funcMap.get(functionItemInitModel.getAppId());

            DynamicObject func = entityFuncMap == null ? null : entityFuncMap.get(entityNum);

            if (func == null) {
                continue;
            }

            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();

            String buFuncName = func.getString("name");

            long buCaFuncId = func.getLong("id");

            for (Map.Entry<String, Pair<Integer, Boolean>> entry : roleCheckedMap.entrySet()) {

                if (Boolean.TRUE.equals(entry.getValue().getValue())) {

                    // This local variable hides the funcMap field inside the loop.
                    Map<String, Long> funcMap = roleFuncMap.getOrDefault(entry.getKey(),
                            Maps.newHashMapWithExpectedSize(roleCheckedMap.size()));

                    funcMap.put(buFuncName, buCaFuncId);

                    roleFuncMap.put(entry.getKey(), funcMap);
                }
            }
        }

        //角色基本信息
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();

        for (RoleInitModel roleInitModel : roleInitModelList) {

            //成员范围属性值
            String rolePropertyValue = roleInitModel.getRolePropertyValue();

            String roleNumber = roleInitModel.getRoleNumber();

            String roleName = roleInitModel.getRoleName().getLocaleValue();

            // rolePropertyValue was set by validateCombo. For value "0", every checked function
            // needs a data-range row, and a role with no rows at all gets a message with no row
            // number.
            if ("0".equals(rolePropertyValue)) {

                //角色对应去掉的功能项集合
                Set<String> removeFuncSet = removeMap.get(roleNumber);

                Map<String, Long> funcMap = roleFuncMap.get(roleNumber);

                if (funcMap != null) {

                    for (Map.Entry<String, Long> entry : funcMap.entrySet()) {

                        String buFuncName = entry.getKey();

                        Long buCaFuncId = entry.getValue();

                        //若该功能已被删除,则不校验该功能的数据范围项
                        if (removeFuncSet != null && removeFuncSet.contains(buFuncName)) {

                            continue;
                        }

                        Set<String> funcSet = roleNumFuncMap.get(roleNumber);

                        if (funcSet == null) {

                            String errMsg = ResManager.loadKDString("当前角色在《角色基本信息》中设置了“不允许自定义范围”，必须设置数据范围；",
                                    "PermRoleInitValidateService_37", HRCS_BUSINESS, new Object[]{});

                            addLackMsgByDataRange(roleNumber, roleName, buFuncName, buCaFuncId, null, errMsg, lackMsgMap);

                        } else {

                            if (!funcSet.contains(buFuncName)) {

                                String errMsg = ResManager.loadKDString("当前角色缺少“%s”，请补充数据范围；",
                                        "PermRoleInitValidateService_38", HRCS_BUSINESS, new Object[]{buFuncName});

                                // The message is attached to the role's last data-range row, taken
                                // from roleRowNumMap.
                                addLackMsgByDataRange(roleNumber, roleName, buFuncName, buCaFuncId,
                                        roleRowNumMap.get(roleNumber), errMsg, lackMsgMap);
                            }
                        }
                    }
                }

            } else {

                //角色的业务控制功能列表
                Set<String> funcSet = roleNumFuncMap.get(roleNumber);

                Map<String, Long> funcMap = roleFuncMap.get(roleNumber);

                // For other property values, missing functions are reported only when the role has
                // at least one data-range row. A role with none passes.
                if (funcSet != null && funcMap != null) {

                    for (Map.Entry<String, Long> entry : funcMap.entrySet()) {

                        String buFuncName = entry.getKey();

                        Long buCaFuncId = entry.getValue();

                        if (!funcSet.contains(buFuncName)) {

                            String errMsg = ResManager.loadKDString("当前角色缺少“%s”，请补充数据范围；", "PermRoleInitValidateService_38",
                                    HRCS_BUSINESS, new Object[]{buFuncName});

                            addLackMsgByDataRange(roleNumber, roleName, buFuncName, buCaFuncId,
                                    roleRowNumMap.get(roleNumber), errMsg, lackMsgMap);
                        }
                    }
                }
            }
        }

        return lackMsgMap;
    }

    /**
     * 校验角色
     *
     * @param errorMsgMap 错误信息map
     * @param record      数据模型
     */
    private void validateRoleWithDim(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        //维度页签模型
        List<DimInitModel> dimInitModelList = record.getDimInitModelList();

        //所有角色基本信息模型
        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();

        //所有角色编码字段
        Set<String> roleNumSet = roleInitModelList.stream().map(RoleInitModel::getRoleNumber).collect(Collectors.toSet());

        for (DimInitModel dimInitModel : dimInitModelList) {

            //角色编码
            String roleNumber = dimInitModel.getRoleNumber();

            // Uses the pruned role list, so roles that failed the role sheet are rejected here as
            // well.
            if (!roleNumSet.contains(roleNumber)) {

                String errMsg = ResManager.loadKDString("“角色基本信息”中不存在当前角色，或导入失败，请检查；", "PermRoleInitValidateService_21",
                        HRCS_BUSINESS, new Object[]{});

                errorMsgMap.put(dimInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * 校验功能权限页签是否导入成功
     *
     * @param errorMsgMap    错误信息map
     * @param record       数据模型
     */
    private void validateFuncWithDim(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        //角色功能权限页签已导入成功的角色
        Set<String> successFuncSet = getSuccessFuncSet(record);

        for (DimInitModel dimInitModel : record.getDimInitModelList()) {

            // Roles whose function-sheet column was dropped are rejected on the dimension sheet.
            if (!successFuncSet.contains(dimInitModel.getRoleNumber())) {

                String errMsg = ResManager.loadKDString("“角色功能权限”页签导入失败，请检查；", "PermRoleInitValidateService_22",
                        HRCS_BUSINESS, new Object[]{});

                errorMsgMap.put(dimInitModel.getRowNum(), errMsg);
            }
        }
    }

    private void validateBuWithDim(Map<Integer, String> errorMsgMap, PermRoleInitRecord record) {

        Map<String, List<String>> roleAppEntityMap = getRoleAppEntityMap(record);

        //角色 + 维度页签中的业务控制功能
        List<String> roleFuncList = Lists.newArrayListWithExpectedSize(record.getDimInitModelList().size());

        for (DimInitModel dimInitModel : record.getDimInitModelList()) {

            // Every row is checked first, and each call also records "role#function" in
            // roleFuncList. The duplicate scan below needs the complete list.
            validateBuUncheck(roleAppEntityMap, errorMsgMap, roleFuncList, dimInitModel);
        }

        for (DimInitModel dimInitModel : record.getDimInitModelList()) {

            String roleNumber = dimInitModel.getRoleNumber();

            String buCaFuncName = dimInitModel.getBuCaFuncName();

            String key = roleNumber + "#" + buCaFuncName;

            // Rows sharing role and function are all flagged. The duplicate text is appended after
            // any business function error already stored for the row.
            if (roleFuncList.indexOf(key) != roleFuncList.lastIndexOf(key)) {

                String errMsg = errorMsgMap.get(dimInitModel.getRowNum());

                String dupErrMsg = ResManager.loadKDString("角色职能重复，请检查数据；", "PermRoleInitValidateService_24",
                        HRCS_BUSINESS, new Object[]{});

                if (!HRStringUtils.isEmpty(errMsg)) {

                    dupErrMsg = errMsg + "\n" + dupErrMsg;
                }

                errorMsgMap.put(dimInitModel.getRowNum(), dupErrMsg);
            }
        }
    }

    /**
     * 维度权限项校验,与功能权限页签勾选维度进行比对,校验维度权限项的选择
     *
     * @param errorMsgMap 数据错误信息map
     * @param record      数据模型
     * @param dimMap      key : 业务对象编码 value : dimMap
     */
    private void validateCheckedDim(Map<Integer, String> errorMsgMap, PermRoleInitRecord record, Map<String,
            Set<DynamicObject>> dimMap) {

        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        //角色 + 功能名称和用户维度是否必选关系
        roleFuncMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());

        // For each item row, takes the entity's business function from funcMap and the dimensions
        // bound to the entity and its related entities.
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {

            String entityNum = functionItemInitModel.getEntityNum();

            Map<String, DynamicObject> entityFuncMap = funcMap.get(functionItemInitModel.getAppId());

            DynamicObject func = entityFuncMap == null ? null : entityFuncMap.get(entityNum);

            if (func == null) {
                continue;
            }

            Set<DynamicObject> dimList = dimMap.get(entityNum);

            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();

            for (Map.Entry<String, Pair<Integer, Boolean>> entry : roleCheckedMap.entrySet()) {

                String roleNum = entry.getKey();

                String key = roleNum + "#" + func.getString("name");

                Pair<Integer, Boolean> value = entry.getValue();

                // Entries are made only for roles that checked the item and only when the entity
                // has bound dimensions. Otherwise the role and function pair has no entry.
                if (Boolean.TRUE.equals(value.getValue()) && dimList != null) {

                    Map<String, Boolean> dimIsMustMap = roleFuncMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(functionItemInitModelList.size()));

                    for (DynamicObject dim : dimList) {

                        DynamicObjectCollection rows = dim.getDynamicObjectCollection("entryentity");

                        for (DynamicObject row : rows) {

                            String number = row.getString("dimension.number");

                            Boolean isMust = dimIsMustMap.get(number);

                            // Merges configuration rows from every bound dimension object. Once a
                            // dimension is mandatory it stays mandatory, because only a missing or
                            // false value is overwritten. For example, false then true gives true,
                            // and true then false stays true.
                            if (isMust == null || Boolean.FALSE.equals(isMust)) {

                                dimIsMustMap.put(number, row.getBoolean("ismust"));
                            }

                        }

                    }

                    roleFuncMap.put(key, dimIsMustMap);
                }
            }

        }

        // Each dimension row is compared with the merged configuration for its role and function.
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {

            String roleNumber = dimInitModel.getRoleNumber();

            String buCaFuncName = dimInitModel.getBuCaFuncName();

            String key = roleNumber + "#" + buCaFuncName;

            Map<String, Boolean> dimIsMustMap = roleFuncMap.get(key);

            StringBuilder stringBuilder = new StringBuilder();

            StringBuilder stringBuilder2 = new StringBuilder();

            for (Map.Entry<String, DimInitCheckedBO> entry : dimInitModel.getDimCheckedMap().entrySet()) {

                if (Boolean.TRUE.equals(entry.getValue().getCheck())) {

                    // A checked dimension that is not configured for this function is listed as
                    // not needed. Without any configuration for the pair, every checked dimension
                    // is listed.
                    if (dimIsMustMap != null) {

                        if (!dimIsMustMap.containsKey(entry.getKey())) {

                            stringBuilder2.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                    HRCS_BUSINESS, new Object[]{entry.getValue().getDimName()}));
                        }

                    } else {

                        stringBuilder2.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                HRCS_BUSINESS, new Object[]{entry.getValue().getDimName()}));
                    }

                } else {

                    // An unchecked dimension that is mandatory is listed as required.
                    if (dimIsMustMap != null) {

                        Boolean isMust = dimIsMustMap.get(entry.getKey());

                        if (Boolean.TRUE.equals(isMust)) {

                            stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                    HRCS_BUSINESS, new Object[]{entry.getValue().getDimName()}));
                        }
                    }
                }
            }

            if (stringBuilder.length() > 0) {

                errorMsgMap.put(dimInitModel.getRowNum(), ResManager.loadKDString("角色需勾选%s；",
                        "PermRoleInitValidateService_25", HRCS_BUSINESS, new Object[]{stringBuilder.toString()}));
            }

            // When both kinds occur, the required-dimension message comes first and the not-needed
            // message follows after a newline.
            if (stringBuilder2.length() > 0) {

                String errMsg = ResManager.loadKDString("根据角色功能权限和系统业务对象维度映射配置，检测角色无需勾选%s，请检查数据；",
                        "PermRoleInitValidateService_26", HRCS_BUSINESS, new Object[]{stringBuilder2.toString()});

                String errMsgOrigin = errorMsgMap.get(dimInitModel.getRowNum());

                if (!HRStringUtils.isEmpty(errMsgOrigin)) {

                    errMsg = errMsgOrigin + "\n" + errMsg;
                }

                errorMsgMap.put(dimInitModel.getRowNum(), errMsg);
            }
        }
    }

    /**
     * Reports role and function pairs that have mandatory dimensions but no surviving dimension
     * row. It relies on roleFuncMap from validateCheckedDim and uses dimMap only to turn dimension
     * numbers into names.
     */
    private DimInitValidateBO validateLack(PermRoleInitRecord record,
                                           Map<String, Set<DynamicObject>> dimMap,
                                           List<PermInitBaseModel> removeList,
                                           Map<String, Integer> roleRowNumMap) {

        //key 维度编码 value 维度名称
        Map<String, String> dimNameMap = Maps.newHashMapWithExpectedSize(dimMap.size());

        // Maps dimension numbers to names from every bound configuration row, so lack messages
        // show names.
        dimMap.forEach((key, value) -> {

            for (DynamicObject dim : value) {

                DynamicObjectCollection dimEntry = dim.getDynamicObjectCollection("entryentity");

                for (DynamicObject row : dimEntry) {

                    String name = row.getString("dimension.name");

                    String number = row.getString("dimension.number");

                    dimNameMap.put(number, name);
                }
            }
        });

        //key 角色编码 value 角色名称
        Map<String, String> roleNameMap = Maps.newHashMapWithExpectedSize(record.getFunctionItemInitModelList().size());

        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();

        for (RoleInitModel roleInitModel : roleInitModelList) {

            roleNameMap.put(roleInitModel.getRoleNumber(), roleInitModel.getRoleName().getLocaleValue());
        }

        Map<DimAndDataRangeBaseModel, String> lackMsgMap = Maps.newHashMapWithExpectedSize(16);

        //key 角色编码 value 角色功能名字 set
        Map<String, Set<String>> dmRoleSet = Maps.newHashMapWithExpectedSize(record.getDimInitModelList().size());

        // For each role, collects the functions of surviving dimension rows.
        for (DimInitModel dimInitModel : record.getDimInitModelList()) {

            Set<String> funcSet = dmRoleSet.getOrDefault(dimInitModel.getRoleNumber(),
                    Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size()));

            funcSet.add(dimInitModel.getBuCaFuncName());

            dmRoleSet.put(dimInitModel.getRoleNumber(), funcSet);
        }

        //key 角色编码 value 角色业务控制功能名字 set
        Map<String, Set<String>> removeMap = Maps.newHashMapWithExpectedSize(removeList.size());

        // removeList can hold nulls from removeErrInfo. Non-null entries are rejected dimension
        // rows, and their functions are skipped below so they are not reported twice.
        for (PermInitBaseModel permInitBaseModel : removeList) {

            DimInitModel dimInitModel = (DimInitModel) permInitBaseModel;

            if (dimInitModel != null) {

                Set<String> funcSet = removeMap.getOrDefault(dimInitModel.getRoleNumber(),
                        Sets.newHashSetWithExpectedSize(record.getDimInitModelList().size()));

                funcSet.add(dimInitModel.getBuCaFuncName());

                removeMap.put(dimInitModel.getRoleNumber(), funcSet);
            }
        }

        //校验角色已勾选的业务控制功能下的必选维度是否已勾选
        for (Map.Entry<String, Map<String, Boolean>> entry : roleFuncMap.entrySet()) {

            // The key was built as "roleNumber#functionName" in validateCheckedDim, so index 0 is
            // the role and index 1 is the function.
            String[] split = entry.getKey().split("#");

            //角色编码
            String roleNum = split[0];

            //业务控制功能名字
            String funcName = split[1];

            Set<String> funcSet = dmRoleSet.get(roleNum);

            Set<String> removeFuncSet = removeMap.get(roleNum);

            if (removeFuncSet != null && removeFuncSet.contains(funcName)) {

                continue;
            }

            // When a role has no dimension rows at all, the lack model is created without a row
            // number. It is reported only if the function has at least one mandatory dimension.
            if (funcSet == null) {

                Map<String, Boolean> value = entry.getValue();

                StringBuilder stringBuilder = new StringBuilder();

                for (Map.Entry<String, Boolean> isMustEntry : value.entrySet()) {

                    if (Boolean.TRUE.equals(isMustEntry.getValue())) {

                        //有维度被设置成必选时,进行提示
                        stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                HRCS_BUSINESS, new Object[]{dimNameMap.get(isMustEntry.getKey())}));
                    }
                }

                if (stringBuilder.length() > 0) {

                    DimInitModel dimInitModel = new DimInitModel(roleNum, roleNameMap.get(roleNum), funcName, null);

                    String errMsg = ResManager.loadKDString("角色需勾选%s；", "PermRoleInitValidateService_25",
                            HRCS_BUSINESS, new Object[]{stringBuilder.toString()});

                    lackMsgMap.put(dimInitModel, errMsg);
                }

            } else {

                // When a role has dimension rows but none for this function, the message is tied
                // to the role's last dimension row through roleRowNumMap.
                if (!funcSet.contains(funcName)) {

                    StringBuilder stringBuilder = new StringBuilder();

                    Map<String, Boolean> value = entry.getValue();

                    for (Map.Entry<String, Boolean> isMustEntry : value.entrySet()) {

                        if (Boolean.TRUE.equals(isMustEntry.getValue())) {

                            //有维度被设置成必选时,进行提示
                            stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                                    HRCS_BUSINESS, new Object[]{dimNameMap.get(isMustEntry.getKey())}));
                        }
                    }

                    if (stringBuilder.length() > 0) {

                        String errMsg = ResManager.loadKDString("当前角色职能下未勾选%s；", "PermRoleInitValidateService_27",
                                HRCS_BUSINESS, new Object[]{stringBuilder.toString()});

                        DimInitModel dimInitModel = new DimInitModel(roleNum, roleNameMap.get(roleNum), funcName, null);

                        dimInitModel.setRowNum(roleRowNumMap.get(roleNum));

                        lackMsgMap.put(dimInitModel, errMsg);
                    }
                }
            }
        }

        DimInitValidateBO dimInitValidateBO = new DimInitValidateBO();

        dimInitValidateBO.setLackMsgMap(lackMsgMap);

        return dimInitValidateBO;
    }

    /**
     * 1.应用编码和业务对象是否存在
     * 2.权限项是否存在，是否适用于对应的业务对象
     * 校验功能权限页签业务对象、应用编码、权限项正确性
     *
     * @param errMsgMap 错误信息集合
     * @param record    数据模型
     */
    private void validateFuncItem(Map<Integer, Map<Integer, String>> errMsgMap, PermRoleInitRecord record) {

        //功能权限页签模型
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        //key 应用编码 value 业务对象编码
        Map<String, List<String>> appEntityMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());

        //权限项对应的业务对象编码集合
        Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(functionItemInitModelList.size());

        // App numbers and entity numbers are gathered so the relation table and the entity table
        // can each be queried once.
        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {

            String appNum = functionItemInitModel.getAppNum();

            String entityNum = functionItemInitModel.getEntityNum();

            List<String> entityNumList = appEntityMap.getOrDefault(appNum, Lists.newArrayListWithExpectedSize(functionItemInitModelList.size()));

            entityNumList.add(entityNum);

            appEntityMap.put(appNum, entityNumList);

            // ‘权限项'对应的 ‘业务对象'编码
            entityNumSet.add(entityNum);
        }

        //应用与业务对象关系
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_bizobjapp");

        // Loads app-to-entity relations for the apps named in the sheet, then groups them below by
        // app ID.
        DynamicObject[] appEntityRel = serviceHelper.query("id,bizobj,bizapp", new QFilter[]{
                //应用编码
                new QFilter("bizapp.number", "in", appEntityMap.keySet())
        });

        //key 应用ID value 业务对象编码
        Map<String, List<String>> appEntityRelMap = Maps.newHashMapWithExpectedSize(appEntityRel.length);

        for (DynamicObject rel : appEntityRel) {

            String appId = rel.getString("bizapp.id");

            String entityNum = rel.getString("bizobj.number");

            List<String> entityNumList = appEntityRelMap.getOrDefault(appId,
                    Lists.newArrayListWithExpectedSize(appEntityRel.length));

            entityNumList.add(entityNum);

            appEntityRelMap.put(appId, entityNumList);
        }

        Map<String, DynamicObject> hrAppMap = funcService.getHRAppMap();

        HRBaseServiceHelper serviceHelper2 = new HRBaseServiceHelper("bos_entityobject");

        // Entities are fetched by number. The code stores each entity's id in the per-app list and
        // compares it below with the sheet's entity number.
        DynamicObject[] entities = serviceHelper2.queryOriginalArray("id,bizappid", new QFilter[]{
                new QFilter("number", "in", entityNumSet)
        });

        Map<String, List<String>> appEntityDBMap = Maps.newHashMapWithExpectedSize(appEntityRel.length);

        for (DynamicObject entity : entities) {

            String appId = entity.getString("bizappid");

            DynamicObject app = hrAppMap.get(appId);

            // Entities of apps not in hrAppMap are skipped. An app with a masterid is grouped
            // under its master's ID, so an entity of that app is accepted under the master app.
            if (app != null) {

                String masterId = app.getString("masterid");

                if (!HRStringUtils.isEmpty(masterId)) {

                    appId = masterId;
                }

                String entityNum = entity.getString("id");

                List<String> entityNumList = appEntityDBMap.getOrDefault(appId, Lists.newArrayListWithExpectedSize(appEntityRel.length));

                entityNumList.add(entityNum);

                appEntityDBMap.put(appId, entityNumList);
            }
        }

        //应用编码和应用ID对应map
        appIdMap = Maps.newHashMapWithExpectedSize(hrAppMap.size());

        // appIdMap maps HR app number to app ID. validatePermWithField reads it later, so this
        // method must have run first.
        for (Map.Entry<String, DynamicObject> entry : hrAppMap.entrySet()) {

            appIdMap.put(entry.getValue().getString("number"), entry.getKey());
        }

        //<业务对象编码,权限项组中的权限项列表>
        Map<String, List<DynamicObject>> hrFuncItemGroup = funcService.getHRFuncItemGroup(entityNumSet);

        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {

            //校验2
            String appNum = functionItemInitModel.getAppNum();

            String appId = appIdMap.get(appNum);

            String errMsg = null;

            // An app number that is not an HR app fails the row with the combined app/entity/item
            // message.
            if (HRStringUtils.isEmpty(appId)) {

                errMsg = ResManager.loadKDString("以下值错误，请检查“应用编码”“业务对象编码”“权限项”；", "PermRoleInitValidateService_18",
                        HRCS_BUSINESS, new Object[]{});

            } else {

                //校验2.2
                functionItemInitModel.setAppId(appId);

                String entityNum = functionItemInitModel.getEntityNum();

                //关系表中的业务对象
                List<String> entityNumRelList = appEntityRelMap.get(appId);

                //业务对象所属应用
                List<String> entityNumList = appEntityDBMap.get(appId);

                // The entity is accepted when the relation table links it to the app, or when the
                // entity's own (or master) app matches.
                if (entityNumRelList != null && entityNumRelList.contains(entityNum)
                        || entityNumList != null && entityNumList.contains(entityNum)) {

                    List<DynamicObject> itemList = hrFuncItemGroup.get(entityNum);

                    boolean hasItem = false;

                    // The item is matched by exact name against each trimmed permission item name
                    // in the entity's group. The first match sets permItemId and permItemNum,
                    // which validatePermWithField uses.
                    if (itemList != null && !HRStringUtils.isEmpty(functionItemInitModel.getName())) {

                        for (DynamicObject item : itemList) {

                            String name = item.getString("permitem.name") == null ?
                                    "" : item.getString("permitem.name").trim();

                            if (HRStringUtils.equals(functionItemInitModel.getName(), name)) {

                                hasItem = true;

                                functionItemInitModel.setPermItemId(item.getString("permitem.id"));

                                functionItemInitModel.setPermItemNum(item.getString("permitem.number"));

                                break;
                            }
                        }
                    }

                    if (!hasItem) {

                        errMsg = ResManager.loadKDString("以下值错误，请检查“应用编码”“业务对象编码”“权限项”；", "PermRoleInitValidateService_18",
                                HRCS_BUSINESS, new Object[]{});
                    }

                } else {

                    errMsg = ResManager.loadKDString("以下值错误，请检查“应用编码”“业务对象编码”“权限项”；", "PermRoleInitValidateService_18",
                            HRCS_BUSINESS, new Object[]{});
                }
            }

            //上述校验没有通过
            if (errMsg != null) {

                Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();

                //key 列号, value 错误信息
                Map<Integer, String> colErrMsgMap = Maps.newHashMapWithExpectedSize(roleCheckedMap.size());

                // The row's own map is replaced, with the error at column 0. Role-column errors
                // are kept under the first data row so that checkFunctionItemSheet can collect
                // them.
                colErrMsgMap.put(0, errMsg);

                errMsgMap.put(functionItemInitModel.getRowNum(), colErrMsgMap);

                //key 列号, value 错误信息
                Map<Integer, String> colRoleErrMsgMap = errMsgMap.getOrDefault(functionItemInitModelList.get(0).getRowNum(),
                        Maps.newHashMapWithExpectedSize(roleCheckedMap.size()));

                roleCheckedMap.forEach((key, value) -> {

                    if (Boolean.TRUE.equals(value.getValue())) {

                        colRoleErrMsgMap.put(value.getKey(), ResManager.loadKDString("权限项错误，角色导入失败；",
                                "PermRoleInitValidateService_19", HRCS_BUSINESS, new Object[]{}));

                        errMsgMap.put(functionItemInitModelList.get(0).getRowNum(), colRoleErrMsgMap);
                    }

                });
            }
        }
    }

    /**
     * 1.角色未勾选功能权限项
     * 2.角色编码不存在
     * 校验功能权限页签角色正确性
     *
     * @param errMsgMap 返回错误信息的集合
     * @param record    数据模型
     */
    private void validateFuncWithRole(Map<Integer, Map<Integer, String>> errMsgMap, PermRoleInitRecord record) {

        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        //key 角色编码, value 角色是否至少勾选了一个权限项
        Map<String, Boolean> isRoleCheckedMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());

        // A role counts as checked if it ticked any item, including items on rows that
        // validateFuncItem just rejected.
        for (FunctionItemInitModel itemInitModel : functionItemInitModelList) {

            for (Map.Entry<String, Pair<Integer, Boolean>> entry : itemInitModel.getRoleCheckedMap().entrySet()) {

                if (Boolean.TRUE.equals(entry.getValue().getValue())) {

                    isRoleCheckedMap.put(entry.getKey(), Boolean.TRUE);
                }
            }
        }

        List<RoleInitModel> roleInitModelList = record.getRoleInitModelList();

        Set<String> roleNumSet = roleInitModelList.stream().map(RoleInitModel::getRoleNumber).collect(Collectors.toSet());

        // Role columns are read from the first row, so the list must not be empty, and every row
        // is taken to list the same roles.
        FunctionItemInitModel topFunctionItemInitModel = functionItemInitModelList.get(0);

        Map<String, Pair<Integer, Boolean>> roleCheckedMap = topFunctionItemInitModel.getRoleCheckedMap();

        roleCheckedMap.forEach((key, value) -> {

            //校验3.1
            if (!isRoleCheckedMap.containsKey(key)) {

                //列号为key 错误信息 为value
                Map<Integer, String> colErrMsgMap = errMsgMap.getOrDefault(topFunctionItemInitModel.getRowNum(),
                        Maps.newHashMapWithExpectedSize(roleCheckedMap.size()));

                // Messages build up per column with a leading "\n", so a column can show both a
                // role-column error and the two errors below.
                String errMsg = colErrMsgMap.get(value.getKey());

                errMsg = errMsg == null ? "" : errMsg;

                errMsg = errMsg + "\n" + ResManager.loadKDString("角色未勾选功能权限项；",
                        "PermRoleInitValidateService_20", HRCS_BUSINESS, new Object[]{});

                colErrMsgMap.put(value.getKey(), errMsg);

                errMsgMap.put(topFunctionItemInitModel.getRowNum(), colErrMsgMap);
            }

            //校验3.2
            if (!roleNumSet.contains(key)) {

                //列号为key 错误信息 为value
                Map<Integer, String> colErrMsgMap = errMsgMap.getOrDefault(topFunctionItemInitModel.getRowNum(),
                        Maps.newHashMapWithExpectedSize(roleCheckedMap.size()));

                String errMsg = colErrMsgMap.get(value.getKey());

                errMsg = errMsg == null ? "" : errMsg;

                errMsg = errMsg + "\n" + ResManager.loadKDString("“角色基本信息”中不存在当前角色，或导入失败，请检查；", "PermRoleInitValidateService_21",
                        HRCS_BUSINESS, new Object[]{});

                colErrMsgMap.put(value.getKey(), errMsg);

                errMsgMap.put(topFunctionItemInitModel.getRowNum(), colErrMsgMap);
            }

        });
    }

    /**
     * 1.角色编码已存在
     * 2.角色名称已存在
     * 3.角色编码在导入文档中重复
     * 4.角色名称在导入文档中重复
     * 基本信息校验1:
     *
     * @param errorMsgMap     错误信息map key 行号 value 错误信息
     * @param roleInitModelList 角色数据模型集合
     * @param roleNumList       角色编码
     * @param roleNameList      角色名称
     */
    private void validateNumberAndName(Map<Integer, String> errorMsgMap,
                                       List<RoleInitModel> roleInitModelList,
                                       List<String> roleNumList,
                                       List<String> roleNameList) {

        //系统已存在的角色编码集合
        Set<String> existRoleNum = PermRoleInitServiceHelper.isExistRoleNum(roleNumList);

        //系统已存在的角色名称集合
        Set<String> existRoleName = PermRoleInitServiceHelper.isExistRoleName(roleNameList);

        // For each row, the system existence message and the in-sheet duplicate message are
        // joined, each ending with a newline.
        for (RoleInitModel roleInitModel : roleInitModelList) {

            //错误字段+错误原因拼装
            StringBuilder stringBuilder = new StringBuilder();

            //校验:角色编码/角色名称是否存在
            String errMsg = validateIsExist(existRoleNum, existRoleName, roleInitModel);

            if (errMsg != null) {

                stringBuilder.append(errMsg).append("\n");
            }

            //校验:角色编码/角色名称是否重复
            errMsg = validateDuplicate(roleNumList, roleNameList, roleInitModel);

            if (errMsg != null) {

                stringBuilder.append(errMsg).append("\n");
            }

            //添加错误信息
            if (stringBuilder.length() > 0) {

                errorMsgMap.put(roleInitModel.getRowNum(), stringBuilder.toString());
            }
        }
    }

    /**
     * 1.成员范围属性值错误
     * 2.受角色范围限制取值错误
     * 3.公开状态值错误
     * 4.角色组编码不存在
     * 5.所属管理员组编码不存在
     * 基本信息校验2:
     *
     * @param errorMsgMap        错误信息map key 行号 value 错误信息
     * @param roleInitModelList    角色数据模型集合
     * @param roleGroupNumSet    角色组编码set
     * @param createAdminGrpNumSet 所属管理员组编码set
     */
    private void validateValueError(Map<Integer, String> errorMsgMap,
                                    List<RoleInitModel> roleInitModelList,
                                    Set<String> roleGroupNumSet,
                                    Set<String> createAdminGrpNumSet) {

        // The combo items of the hrcs_role properties define valid cell text. Each map goes from
        // an item's localized display name to its stored value, so cells must use names in the
        // current language.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hrcs_role");

        //成员范围属性
        ComboProp property = (ComboProp) mainEntityType.getProperty("property");

        //受角色范围限制
        ComboProp isIntersection = (ComboProp) mainEntityType.getProperty("isintersection");

        //公开范围
        ComboProp userScope = (ComboProp) mainEntityType.getProperty("usescope");

        Map<String, String> propertyMap = property.getComboItems().stream()
                .collect(Collectors.toMap(item -> item.getName().getLocaleValue(), ValueMapItem::getValue,
                        (oldValue, newValue) -> newValue));

        Map<String, String> isIntersectionMap = isIntersection.getComboItems().stream()
                .collect(Collectors.toMap(item -> item.getName().getLocaleValue(), ValueMapItem::getValue,
                        (oldValue, newValue) -> newValue));

        Map<String, String> userScopeMap = userScope.getComboItems().stream()
                .collect(Collectors.toMap(item -> item.getName().getLocaleValue(), ValueMapItem::getValue,
                        (oldValue, newValue) -> newValue));

        // Role group numbers map to IDs. validateBaseData stores the ID on rows whose group
        // exists.
        Map<String, String> existRoleGroup = PermRoleInitServiceHelper.isExistRoleGroup(roleGroupNumSet);

        //key 管理员组编码 value 管理员组编码ID
        Map<String, Long> existAdminGroup = PermRoleInitServiceHelper.isExistAdminGroup(createAdminGrpNumSet);

        for (RoleInitModel roleInitModel : roleInitModelList) {

            //错误字段+错误原因拼装
            StringBuilder stringBuilder = new StringBuilder();

            //成员范围属性、受角色范围限制、公开范围校验
            String errMsg = validateCombo(roleInitModel, propertyMap, isIntersectionMap, userScopeMap);

            if (errMsg != null) {

                stringBuilder.append(errMsg).append("\n");
            }

            //角色组编码、所属管理员组 存在校验
            errMsg = validateBaseData(roleInitModel, existRoleGroup, existAdminGroup);

            if (errMsg != null) {

                stringBuilder.append(errMsg).append("\n");
            }

            //添加错误信息
            if (stringBuilder.length() > 0) {

                errorMsgMap.put(roleInitModel.getRowNum(), stringBuilder.toString());
            }
        }
    }

    /**
     * 1.需要所属管理员组编码却未配置
     * 2.公开状态值为“公开”却设置了可查看角色公开范围
     * 3.公开状态值为“私有”却设置了角色公开范围
     * 基本信息校验3:
     *
     * @param errorMsgMap     错误信息map key 行号 value 错误信息
     * @param roleInitModelList 角色数据模型集合
     */
    private void validateUserScope(Map<Integer, String> errorMsgMap, List<RoleInitModel> roleInitModelList) {

        // The reverse map goes from stored value to display name, so the rules below can name the
        // combo items by value and compare their names with the cell text.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType("hrcs_role");

        //key 公开范围取值 value 公开范围
        ComboProp userScope = (ComboProp) mainEntityType.getProperty("usescope");

        Map<String, String> userScopeMap = userScope.getComboItems().stream()
                .collect(Collectors.toMap(ValueMapItem::getValue, item -> item.getName().getLocaleValue(),
                        (oldValue, newValue) -> newValue));

        for (RoleInitModel roleInitModel : roleInitModelList) {

            //公开范围
            String useScope = roleInitModel.getUseScope();

            //错误字段+错误原因拼装
            StringBuilder stringBuilder = new StringBuilder();

            // An admin group number is required when the scope cell names the item with value "0"
            // or "1", or when either open range is filled.
            if ((userScopeMap.get("0").equals(useScope) || userScopeMap.get("1").equals(useScope)
                    || !HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithView())
                    || !HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithEdit()))
                    && HRStringUtils.isEmpty(roleInitModel.getCreateAdminGrpNumber())) {

                stringBuilder.append(ResManager.loadKDString("请填写所属管理员组编码；", "PermRoleInitValidateService_11",
                        HRCS_BUSINESS, new Object[]{})).append("\n");
            }

            // The scope whose value is "2", which the message calls 公开, must not have a view
            // range.
            if (userScopeMap.get("2").equals(useScope) && !HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithView())) {

                stringBuilder.append(ResManager.loadKDString("公开状态值为“公开”时，无需设置“角色公开范围（查看）”；",
                        "PermRoleInitValidateService_12", HRCS_BUSINESS, new Object[]{})).append("\n");
            }

            // The scope whose value is "0", which the message calls 私有, must have neither a view
            // range nor an edit range.
            if (userScopeMap.get("0").equals(useScope) && (!HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithView())
                    || !HRStringUtils.isEmpty(roleInitModel.getOpenRangeWithEdit()))) {

                stringBuilder.append(ResManager.loadKDString("当公开状态值为“私有”时，无需设置“角色公开范围（查看）”和“角色公开范围（编辑）”；", "PermRoleInitValidateService_13",
                        HRCS_BUSINESS, new Object[]{})).append("\n");
            }

            //添加错误信息
            if (stringBuilder.length() > 0) {

                errorMsgMap.put(roleInitModel.getRowNum(), stringBuilder.toString());
            }
        }
    }

    /**
     * 4.可查看角色公开范围，编码值错误
     * 5.可编辑角色公开范围，编码值错误
     * 基本信息校验4:
     *
     * @param errorMsgMap     错误信息map key 行号 value 错误信息
     * @param roleInitModelList 角色数据模型集合
     * @param adminGroupNumSet  可查看角色公开范围(编码) 可编辑角色公开范围(编码) 的所有编码
     */
    private void validateAdminGroup(Map<Integer, String> errorMsgMap, List<RoleInitModel> roleInitModelList, Set<String> adminGroupNumSet) {

        //key 管理员组编码 value 管理员组编码ID
        Map<String, Long> existAdminGroup = PermRoleInitServiceHelper.isExistAdminGroup(adminGroupNumSet);

        for (RoleInitModel roleInitModel : roleInitModelList) {

            //错误字段+错误原因拼装
            StringBuilder stringBuilderAll = new StringBuilder();

            //4.可查看角色公开范围(编码)
            String openRangeWithView = roleInitModel.getOpenRangeWithView();

            if (!HRStringUtils.isEmpty(openRangeWithView)) {

                // Codes are split the same way as in checkRoleSheet, so they match the keys that
                // were looked up in one batch there.
                String[] split = dealValueCode(openRangeWithView).toArray(new String[0]);

                StringBuilder stringBuilder = getAdminGroupNumBuilder(existAdminGroup, split);

                //拼接错误信息
                if (stringBuilder.length() > 0) {

                    stringBuilderAll.append(ResManager.loadKDString("“角色公开范围（查看)”的值“%s”不存在，请检查；",
                            "PermRoleInitValidateService_15", HRCS_BUSINESS, new Object[]{stringBuilder.toString()})).append("\n");
                } else {

                    //添加管理员组ID
                    for (String num : split) {

                        Long id = existAdminGroup.get(num);

                        roleInitModel.getOpenRangeWithViewIds().add(id);
                    }
                }

            }

            //5.可编辑角色公开范围(编码)
            String openRangeWithEdit = roleInitModel.getOpenRangeWithEdit();

            if (!HRStringUtils.isEmpty(openRangeWithEdit)) {

                String[] split = dealValueCode(openRangeWithEdit).toArray(new String[0]);

                StringBuilder stringBuilder = getAdminGroupNumBuilder(existAdminGroup, split);

                //拼接错误信息
                if (stringBuilder.length() > 0) {

                    stringBuilderAll.append(ResManager.loadKDString("“角色公开范围（编辑)”的值“%s”不存在，请检查；",
                            "PermRoleInitValidateService_14", HRCS_BUSINESS, new Object[]{stringBuilder.toString()})).append("\n");
                } else {

                    //添加管理员组ID
                    for (String num : split) {

                        Long id = existAdminGroup.get(num);

                        roleInitModel.getOpenRangeWithEditIds().add(id);
                    }
                }
            }

            //添加错误信息
            if (stringBuilderAll.length() > 0) {

                errorMsgMap.put(roleInitModel.getRowNum(), stringBuilderAll.toString());
            }
        }
    }

    //获取错误的管理员组编码集合
    private StringBuilder getAdminGroupNumBuilder(Map<String, Long> existAdminGroup, String[] adminGroupNums) {

        // Returns the unknown codes, each wrapped by the quote template. An empty builder means
        // every code exists.
        StringBuilder stringBuilder = new StringBuilder();

        for (String adminGroupNum : adminGroupNums) {

            if (!existAdminGroup.containsKey(adminGroupNum)) {

                stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16",
                        HRCS_BUSINESS, new Object[]{adminGroupNum}));
            }
        }

        return stringBuilder;
    }

    /**
     * Returns null when neither the number nor the name exists in the system. When both exist, a
     * single message names both fields.
     */
    private String validateIsExist(Set<String> existRoleNum, Set<String> existRoleName, RoleInitModel roleInitModel) {

        //错误提示信息
        String errMsg = null;

        String roleNumber = roleInitModel.getRoleNumber();

        String roleName = roleInitModel.getRoleName().getLocaleValue();

        if (existRoleNum.contains(roleNumber)) {

            String param = ResManager.loadKDString("角色编码", "PermRoleInitValidateService_4", HRCS_BUSINESS, new Object[]{});

            errMsg = ResManager.loadKDString("系统已存在角色“%s”，请检查；", "PermRoleInitValidateService_0",
                    HRCS_BUSINESS, new Object[]{param});
        }

        if (existRoleName.contains(roleName)) {

            String param = ResManager.loadKDString("角色名称", "PermRoleInitValidateService_5", HRCS_BUSINESS, new Object[]{});

            if (errMsg == null) {

                errMsg = ResManager.loadKDString("系统已存在角色“%s”，请检查；", "PermRoleInitValidateService_0", HRCS_BUSINESS, new Object[]{param});

            } else {

                String param2 = ResManager.loadKDString("角色编码", "PermRoleInitValidateService_4", HRCS_BUSINESS, new Object[]{});

                errMsg = String.format(ResManager.loadKDString("系统已存在角色“%1$s”“%2$s”，请检查；",
                        "PermRoleInitValidateService_1", HRCS_BUSINESS, new Object[]{}), param2, param);
            }
        }

        return errMsg;
    }

    private String validateDuplicate(List<String> roleNumList, List<String> roleNameList, RoleInitModel roleInitModel){

        //错误提示信息
        String errMsg = null;

        String roleNumber = roleInitModel.getRoleNumber();

        String roleName = roleInitModel.getRoleName().getLocaleValue();

        //查找字符在集合中首次出现的位置和末次出现的位置
        if (roleNumList.indexOf(roleNumber) != roleNumList.lastIndexOf(roleNumber)) {

            String param = ResManager.loadKDString("角色编码", "PermRoleInitValidateService_4", HRCS_BUSINESS, new Object[]{});

            errMsg = ResManager.loadKDString("“%s”重复，请检查；", "PermRoleInitValidateService_3", HRCS_BUSINESS, new Object[]{param});
        }

        if (roleNameList.indexOf(roleName) != roleNameList.lastIndexOf(roleName)) {

            if (errMsg == null) {

                String param = ResManager.loadKDString("角色名称", "PermRoleInitValidateService_5", HRCS_BUSINESS, new Object[]{});

                errMsg = ResManager.loadKDString("“%s”重复，请检查；", "PermRoleInitValidateService_3", HRCS_BUSINESS, new Object[]{param});

            } else {

                // When both the number and the name repeat, one combined message replaces the
                // single-field one.
                errMsg = ResManager.loadKDString("角色编码、角色名称重复，请检查；", "PermRoleInitValidateService_2",
                        HRCS_BUSINESS, new Object[]{});
            }
        }

        return errMsg;
    }

    /**
     * 验证集合， 移除该sheet页的数据
     *
     * @param errorMsgMap 错误集合
     * @param modelList   例如 roleInitModelList
     * @return 被移除的数据
     */
    private List<PermInitBaseModel> removeErrInfo(Map<Integer, String> errorMsgMap, List<? extends PermInitBaseModel> modelList) {

        // Maps row number to model. If two models share a row number, the later one is kept.
        List<PermInitBaseModel> removeList = Lists.newArrayListWithExpectedSize(modelList.size());

        Map<Integer, PermInitBaseModel> modelMap = modelList.stream()
                .collect(Collectors.toMap(PermInitBaseModel::getRowNum, model -> model,
                        (oldValue, newValue) -> newValue));

        // Every key in the error map is looked up, including rows removed by earlier calls. Those
        // map to null, which is why callers skip null entries in the returned list.
        errorMsgMap.forEach((key, value) -> removeList.add(modelMap.get(key)));

        // Removes the models from the list passed in, which is the record's own list, so later
        // stages and sheets no longer see these rows.
        modelList.removeAll(removeList);

        return removeList;
    }

    /**
     * 成员范围属性、受角色范围限制、公开范围值错误校验
     *
     * @param roleInitModel      角色模型
     * @param propertyMap       key 成员范围属性名称 value 成员范围属性值
     * @param isIntersectionMap key 受角色范围限制名称 value 受角色范围限制值
     * @param userScopeMap      key 公开范围名称 value 公开范围值
     * @return java.lang.String
     */
    private String validateCombo(RoleInitModel roleInitModel,
                                 Map<String, String> propertyMap,
                                 Map<String, String> isIntersectionMap,
                                 Map<String, String> userScopeMap) {

        //角色成员范围属性
        String roleProperty =roleInitModel.getRoleProperty();

        //受角色范围限制
        String roleCBisIntersection = roleInitModel.getRoleCBisIntersection();

        //公开范围
        String useScope = roleInitModel.getUseScope();

        //错误字段+错误原因拼装
        StringBuilder stringBuilder = new StringBuilder();

        //错误提示信息
        String errMsg = null;

        //1.成员范围属性值录入错误
        //2.受角色范围限制取值录入错误
        if (!propertyMap.containsKey(roleProperty)) {

            String name = ResManager.loadKDString("角色成员范围属性", "PermRoleInitValidateService_7", HRCS_BUSINESS, new Object[]{});

            stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", HRCS_BUSINESS, new Object[]{name}));

        } else {

            // For property value "1", the intersection cell must be filled and must match an item
            // name. Only then are both stored values set on the model.
            if ("1".equals(propertyMap.get(roleProperty))) {

                if (HRStringUtils.isEmpty(roleCBisIntersection)) {

                    errMsg = ResManager.loadKDString("请填写“受角色范围限制”；", "PermRoleInitValidateService_28", HRCS_BUSINESS, new Object[]{});

                } else if (!isIntersectionMap.containsKey(roleCBisIntersection)) {

                    String name = ResManager.loadKDString("受角色范围限制", "PermRoleInitValidateService_8", HRCS_BUSINESS, new Object[]{});

                    stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", HRCS_BUSINESS, new Object[]{name}));

                } else {

                    roleInitModel.setRolePropertyValue(propertyMap.get(roleProperty));

                    roleInitModel.setRoleCBisIntersectionValue(isIntersectionMap.get(roleCBisIntersection));
                }

            } else if ("0".equals(propertyMap.get(roleProperty))) {

                if (!HRStringUtils.isEmpty(roleCBisIntersection)) {

                    errMsg = ResManager.loadKDString("“受角色范围限制”无需设值，请检查；", "PermRoleInitValidateService_29", HRCS_BUSINESS, new Object[]{});

                } else {

                    roleInitModel.setRolePropertyValue(propertyMap.get(roleProperty));

                    roleInitModel.setRoleCBisIntersectionValue(isIntersectionMap.get(roleCBisIntersection));
                }
            }
        }

        //3.公开范围值录入错误
        if (!userScopeMap.containsKey(useScope)) {

            String name = ResManager.loadKDString("公开状态", "PermRoleInitValidateService_9", HRCS_BUSINESS, new Object[]{});

            stringBuilder.append(ResManager.loadKDString("“%s”", "PermRoleInitValidateService_16", HRCS_BUSINESS, new Object[]{name}));

        } else {

            // The stored scope value is written to the model. validateUserScope compares cell
            // text, not this value.
            roleInitModel.setUseScopeValue(userScopeMap.get(useScope));
        }

        //错误提示信息
        if (stringBuilder.length() > 0) {

            // The list of badly entered fields comes first. Any earlier intersection message
            // follows after a newline, with null replaced by an empty string so "null" is not
            // appended.
            errMsg = errMsg == null ? "" : errMsg;

            errMsg = ResManager.loadKDString("以下信息值录入错误，请查看批注后调整：%s；",
                    "PermRoleInitValidateService_6", HRCS_BUSINESS, new Object[]{stringBuilder.toString()}) + "\n" + errMsg;
        }

        return errMsg;
    }

    /**
     * 角色组编码、管理员组编码存在校验
     *
     * @param roleInitModel         角色模型
     * @param roleGroupNumMap     key 角色组编码 value 角色组编码ID
     * @param createAdminGrpNumMap key 所属管理员组编码 value 所属管理员组编码ID
     * @return java.lang.String 错误信息
     */
    private String validateBaseData(RoleInitModel roleInitModel,
                                    Map<String, String> roleGroupNumMap,
                                    Map<String, Long> createAdminGrpNumMap) {

        //角色组编码
        String roleGroupNumber = roleInitModel.getRoleGroupNumber();

        //所属管理员组编码
        String createAdminGrpNumber = roleInitModel.getCreateAdminGrpNumber();

        StringBuilder stringBuilder = new StringBuilder();

        //角色组 校验
        if (!HRStringUtils.isEmpty(roleGroupNumber)) {

            if (!roleGroupNumMap.containsKey(roleGroupNumber)) {

                String fieldName = ResManager.loadKDString("角色组编码", "RoleTemplateExcelWriter_3", HRCS_FORMPLUGIN, new Object[]{});

                stringBuilder.append(ResManager.loadKDString("“%s”值不存在，请检查；", "PermRoleInitValidateService_10",
                        HRCS_BUSINESS, new Object[]{fieldName})).append("\n");

            } else {

                roleInitModel.setRoleGroupId(roleGroupNumMap.get(roleGroupNumber));
            }
        }

        //所属管理员组 校验
        if (!HRStringUtils.isEmpty(createAdminGrpNumber)) {

            if (!createAdminGrpNumMap.containsKey(createAdminGrpNumber)) {

                String fieldName = ResManager.loadKDString("所属管理员组编码", "RoleTemplateExcelWriter_8", HRCS_FORMPLUGIN, new Object[]{});

                stringBuilder.append(ResManager.loadKDString("“%s”值不存在，请检查；", "PermRoleInitValidateService_10",
                        HRCS_BUSINESS, new Object[]{fieldName})).append("\n");

            } else {

                roleInitModel.setCreateAdminGrpId(createAdminGrpNumMap.get(createAdminGrpNumber));
            }
        }

        return stringBuilder.length() > 0 ? stringBuilder.toString() : null;
    }

    /**
     * 处理;隔开的值 转换为 Set
     *
     * @param orgCodeStr 编码 eg:A;B;C
     * @return java.util.Set<java.lang.String> 编码集合
     */
    private Set<String> dealValueCode(String orgCodeStr) {

        if (HRStringUtils.isEmpty(orgCodeStr)) {

            return Sets.newHashSet();
        }

        //去除换行等
        String codeStr = orgCodeStr.replaceAll("\\n", "").replaceAll("【", "[");

        //转为半角的
        String dotStr = codeStr.replaceAll("；", ";");

        String[] val = dotStr.split(";");

        Set<String> codeSet = Sets.newHashSetWithExpectedSize(val.length);

        //不限
        String unlimited = ResManager.loadKDString("不限", "PermInitImportValidateService_38", HRCS_BUSINESS, new Object[]{});

        for (String dv : val) {

            if (!HRStringUtils.isEmpty(dv)) {

                // For dynamic condition codes, only the text before the first '[' is kept.
                if (dv.startsWith(PermInitServiceHelper.DYNA_CONDE_PREFIX)) {

                    //动态数据范围取[前的编码
                    String[] dvs = dv.split("\\[");

                    String code = dvs[0];

                    codeSet.add(code);

                } else if (!dv.contains("[")) {

                    // The listed spellings of "all" and the localized 不限 are kept as they are. The
                    // caller then treats them as an unlimited value.
                    if (dv.equals("all") || dv.equals(unlimited) || dv.equals("All") || dv.equals("ALL")
                            || dv.equals("aLL") || dv.equals("alL") || dv.equals("AlL") || dv.equals("aLl")) {

                        String[] dvs = dv.split("\\[");

                        String code = dvs[0];

                        codeSet.add(code);

                    } else {

                        //去掉包含下级标识
                        int index = dv.lastIndexOf(PermInitServiceHelper.getContainsSubText());
                        if (index > 0) {

                            String code = dv.substring(0, index);

                            codeSet.add(code);

                        } else {

                            codeSet.add(dv);

                        }

                    }

                } else {

                    //编码[名称]
                    String[] dvs = dv.split("\\[");
                    String code = dvs[0];
                    String name = dvs[1];

                    //包含下级
                    if (code.contains(PermInitServiceHelper.getContainsSubText())) {

                        code = code.substring(0, code.lastIndexOf(PermInitServiceHelper.getContainsSubText()));

                        codeSet.add(code);
                    } else if (!(name.contains("<") || name.contains(">"))

                            || name.contains(PermInitServiceHelper.getContainsSubText())) {

                        codeSet.add(code);

                    } else {

                        //编码中自带的中括号，去掉[]及其中内容后拼回原始编码
                        String replaceAll = dv.replaceAll("】","]");

                        if(replaceAll.contains("]")){

                            String codePre = replaceAll.substring(0, replaceAll.indexOf("["));

                            String codeSuf = replaceAll.substring(replaceAll.indexOf("]")+1);

                            String orignalCode = codePre + codeSuf;

                            codeSet.add(orignalCode);
                        } else {

                            codeSet.add(code);
                        }

                    }
                }
            }
        }

        return codeSet;
    }

    /**
     * 获取角色功能权限页签已导入成功的角色
     *
     * @param record 数据模型
     * @return java.util.Set<java.lang.String> 角色编码集合
     */
    private Set<String> getSuccessFuncSet(PermRoleInitRecord record) {
        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        Set<String> successFuncSet = Sets.newHashSetWithExpectedSize(functionItemInitModelList.size());

        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {

            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();

            // Every role column left on any row counts, checked or not. Columns dropped by
            // checkFunctionItemSheet are gone, so their roles are absent.
            successFuncSet.addAll(roleCheckedMap.keySet());
        }

        return successFuncSet;
    }

    /**
     * 获取角色与角色拥有的所有应用业务对象的映射关系
     *
     * @param record 数据模型
     * @return java.util.Map<java.lang.String, java.util.List < java.lang.String>> key 角色编码 value 应用ID#业务对象编码 list
     */
    private Map<String, List<String>> getRoleAppEntityMap(PermRoleInitRecord record) {

        List<FunctionItemInitModel> functionItemInitModelList = record.getFunctionItemInitModelList();

        //key :roleNumber, value:appId+"#" + entityNum
        Map<String, List<String>> roleAppEntityMap = Maps.newHashMapWithExpectedSize(functionItemInitModelList.size());

        for (FunctionItemInitModel functionItemInitModel : functionItemInitModelList) {

            String appId = functionItemInitModel.getAppId();

            String entityNum = functionItemInitModel.getEntityNum();

            Map<String, Pair<Integer, Boolean>> roleCheckedMap = functionItemInitModel.getRoleCheckedMap();

            //从角色功能权限页签中，获取每个角色拥有的功能权限
            roleCheckedMap.forEach((key, value) -> {

                //角色拥有该功能权限
                if (Boolean.TRUE.equals(value.getValue())) {

                    // The app ID was set by validateFuncItem. Entries repeat when a role checked
                    // several items of the same entity.
                    String key2 = appId + "#" + entityNum;

                    List<String> appEntityList = roleAppEntityMap.getOrDefault(key,
                            Lists.newArrayListWithExpectedSize(functionItemInitModelList.size()));

                    appEntityList.add(key2);

                    roleAppEntityMap.put(key, appEntityList);
                }
            });
        }

        return roleAppEntityMap;
    }

    /**
     * 校验业务控制功能
     */
    private void validateBuUncheck(Map<String, List<String>> roleAppEntityMap, Map<Integer, String> errorMsgMap, List<String> roleFuncList, DimAndDataRangeBaseModel model) {

        //角色编码
        String roleNumber = model.getRoleNumber();

        // The "role#function" key is recorded before the check, so validateBuWithDim sees every
        // row, including rows that fail here.
        roleFuncList.add(roleNumber + "#" + model.getBuCaFuncName());

        // Holds the "appId#entityNum" pairs the role checked. validateBuUncheck looks up the
        // business function of each pair in funcMap.
        List<String> appEntityList = roleAppEntityMap.get(roleNumber);

        boolean isExist = false;

        for (String appEntity : appEntityList) {

            String[] split = appEntity.split("#");

            Map<String, DynamicObject> entityFuncMap = funcMap.get(split[0]);

            if (CollectionUtils.isEmpty(entityFuncMap)) {

                continue;
            }

            DynamicObject func = entityFuncMap.get(split[1]);

            //判断功能名称是否存在
            if (func!=null && HRStringUtils.equals(func.getString("name"), model.getBuCaFuncName())) {

                isExist = true;

                model.setBuCaFuncId(func.getLong("id"));

                break;
            }
        }

        if (!isExist) {

            errorMsgMap.put(model.getRowNum(),
                    ResManager.loadKDString("角色无“%s”，请检查“角色功能权限”是否遗漏勾选权限项；",
                            "PermRoleInitValidateService_23", HRCS_BUSINESS, new Object[] {model.getBuCaFuncName()}));
        }
    }

    /**
     * Shared by the dimension and data-range sheets. It removes the rows in the error map from the
     * given list, adds their roles to the given set, and appends them to removeList. Nulls for
     * rows removed earlier stay in removeList.
     */
    private void addErrRoleNum(Map<Integer, String> errorMsgMap, List<? extends DimAndDataRangeBaseModel> dimInitModelList, Set<String> errRoleNumSet, List<PermInitBaseModel> removeList) {

        //去除错误数据
        List<PermInitBaseModel> removeDimWithBuList = removeErrInfo(errorMsgMap, dimInitModelList);

        for (PermInitBaseModel permInitBaseModel : removeDimWithBuList) {

            if (permInitBaseModel != null) {

                DimAndDataRangeBaseModel dimAndDataRangeBaseModel = (DimAndDataRangeBaseModel) permInitBaseModel;

                errRoleNumSet.add(dimAndDataRangeBaseModel.getRoleNumber());
            }
        }

        removeList.addAll(removeDimWithBuList);
    }

    /**
     *
     * @param roleNumber 角色编码
     * @param roleName 角色名称
     * @param buCaFuncName 业务控制功能名称
     * @param buCAFuncId 业务控制功能ID
     * @param rowNum 行号
     * @param errMsg 错误信息
     * @param lackMsgMap key 数据范围模型 value 错误信息
     */
    private void addLackMsgByDataRange(String roleNumber, String roleName, String buCaFuncName, Long buCAFuncId, Integer rowNum,
                                       String errMsg, Map<DimAndDataRangeBaseModel, String> lackMsgMap) {

        // Builds a new data-range model only to serve as a map key for a lack message. The row
        // number may be null when the role has no data-range row.
        DataRangeInitModel dataRangeInitModel = new DataRangeInitModel();

        dataRangeInitModel.setRoleNumber(roleNumber);

        dataRangeInitModel.setRoleName(roleName);

        dataRangeInitModel.setBuCaFuncName(buCaFuncName);

        dataRangeInitModel.setBuCaFuncId(buCAFuncId);

        dataRangeInitModel.setRowNum(rowNum);

        lackMsgMap.put(dataRangeInitModel, errMsg);
    }

    /**
     * 解析编码值及其是否包含下级（value：0-不包含 1-包含）
     *
     * @param dimValueCodeStr 编码 eg:08A;09B;08C;09D
     * @return java.util.Map<String, String> key 编码 value 是否包含下级
     */
    public static Map<String, String> dealValueCodeContainsSub(String dimValueCodeStr) {

        //值和包含下级的映射关系Map
        HashMap<String, String> dimValueContainsSubMap = Maps.newHashMapWithExpectedSize(16);

        // Returns an empty map for an empty cell. Otherwise each piece becomes a code mapped to
        // "1" when it carries the containment marker and "0" when it does not.
        if (HRStringUtils.isEmpty(dimValueCodeStr)) {

            return dimValueContainsSubMap;
        }

        String dotStr = dimValueCodeStr.replaceAll("；", ";");

        String[] val = dotStr.split(";");

        for (String dv : val) {

            //去除换行等
            String codeStr = dv.replaceAll("\\n","").replaceAll("【","[");

            if (!HRStringUtils.isEmpty(codeStr)){

                // Without brackets, the marker must end the value after at least one character.
                // For example, with marker T, "A01T;B02" gives {A01:"1", B02:"0"}.
                if (!codeStr.contains("[")){

                    int index = codeStr.lastIndexOf(PermInitServiceHelper.getContainsSubText());
                    if (index > 0) {

                        String code = codeStr.substring(0, index);

                        dimValueContainsSubMap.put(code, "1");
                    } else {

                        dimValueContainsSubMap.put(codeStr, "0");
                    }
                }else {

                    String[] dvs=codeStr.split("\\[");

                    String code =dvs[0];

                    if(code.contains(PermInitServiceHelper.getContainsSubText())){

                        code = code.substring(0,code.lastIndexOf(PermInitServiceHelper.getContainsSubText()));
                    }
                    // With brackets, the code is the text before '[' with the marker cut off. The
                    // flag is "1" when the marker appears anywhere in the piece, including inside
                    // the bracketed name.
                    if (codeStr.contains(PermInitServiceHelper.getContainsSubText())){

                        dimValueContainsSubMap.put(code,"1");
                    }else{

                        dimValueContainsSubMap.put(code,"0");
                    }
                }

            }
        }

        return dimValueContainsSubMap;
    }

    /**
     * 获取业务对象绑定的维度
     *
     * @param entityNumSet 业务对象编码的set
     * @return java.util.Map<java.lang.String, java.util.Set < kd.bos.dataentity.entity.DynamicObject>>
     * key : 业务对象编码, value : 维度集合
     */
    private Map<String, Set<DynamicObject>> getDimMap(Set<String> entityNumSet) {

        //key 主业务对象 value 相关业务对象
        Map<String, List<String>> relItemMap = funcService.getRelItemMap(entityNumSet);

        //主业务对象和相关业务对象
        Set<String> newEntityNumSet = Sets.newHashSet(entityNumSet);

        // The related entities are added to the request set so that a single funcService.getDimMap
        // call covers main and related entities.
        for (List<String> value : relItemMap.values()) {

            newEntityNumSet.addAll(value);
        }

        //key : 业务对象编码, value : 维度
        Map<String, DynamicObject> dimMap = funcService.getDimMap(newEntityNumSet);

        //key : 业务对象编码, value : 维度集合
        Map<String, Set<DynamicObject>> relDimMap = Maps.newHashMapWithExpectedSize(entityNumSet.size());

        // Each requested entity gets a set holding its own dimension plus the dimensions of its
        // related entities. An entity with none of these still gets an empty set.
        for (String entityNum : entityNumSet) {

            Set<DynamicObject> dimList = relDimMap.computeIfAbsent(entityNum,
                    k -> Sets.newHashSetWithExpectedSize(dimMap.size()));

            //主业务对象的维度
            DynamicObject mainDim = dimMap.get(entityNum);

            if (mainDim != null) {

                dimList.add(mainDim);
            }

            //相关业务对象的维度
            List<String> relEntityNumList = relItemMap.get(entityNum);

            if (relEntityNumList != null) {

                for (String relEntityNum : relEntityNumList) {

                    DynamicObject dim = dimMap.get(relEntityNum);

                    if (dim != null) {

                        dimList.add(dim);
                    }
                }
            }
        }

        return relDimMap;
    }
}
