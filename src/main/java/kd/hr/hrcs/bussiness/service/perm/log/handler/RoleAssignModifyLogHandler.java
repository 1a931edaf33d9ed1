/*
 * Turns a pending permission-log record for a modified user role assignment into a before/after
 * change log. doHandler deserializes the record's afteropdata into a UserRoleAssignParam that also
 * carries the before-state, then writes a base-info entry row for each logged field whose value
 * changed. When either state has custom data, both states' org/dimension ranges, entity and
 * base-data rules and field permissions are turned into log models, and inherited setters compare
 * them into dyn's entry collections. The record is saved if any entry has rows and deleted
 * otherwise. The getDimGroupMap override renders dimension groups as display text.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.RoleAssignLogHandler;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermLogConst;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.DimLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignFieldEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 分配修改日志处理
 */
@ExcludeFromJacocoGeneratedReport
public class RoleAssignModifyLogHandler extends RoleAssignLogHandler implements HRPermLogConst {
    /**
     * Used only by doHandler's catch block, so failures while building the log are recorded here
     * and never reach the caller.
     */
    private static final Log LOGGER = LogFactory.getLog(RoleAssignModifyLogHandler.class);

    /**
     * dyn is the pending log record and is filled from its own afteropdata. It ends up saved or
     * deleted. If anything throws, it is neither saved nor deleted and the error is only logged.
     */
    @Override
    public void doHandler(DynamicObject dyn) {
        try {
            // 记录基本信息变更
            String afterOpData = dyn.getString("afteropdata");
            // The after-state JSON holds the before-state inside it, so one deserialization gives
            // both sides of every comparison below.
            UserRoleAssignParam afterRoleAssignInfo = SerializationUtils.fromJsonString(afterOpData, UserRoleAssignParam.class);
            UserRoleAssignParam userRoleAssignParamBefore = afterRoleAssignInfo.getUserRoleAssignParamBefore();
            // Looked up by the assignment source's relate id and passed to getFieldMap, which
            // builds the after-side display values for each logged field.
            DynamicObject roleAssignRelate = RoleAssignLogBussinessHelper.getRoleAssignRelate(afterRoleAssignInfo.getAssignSource().getRelateId());
            // Maps each RoleAssignFieldEnum to its after value. The before map from the inherited
            // getBaseDataFieldMap must use the same keys, because both are read with each field of
            // LOG_FIELD_ARR.
            HashMap<Object, Object> objectObjectHashMap = RoleAssignLogBussinessHelper.getFieldMap(afterRoleAssignInfo, roleAssignRelate, dyn);
            DynamicObjectCollection baseInfoEntry = dyn.getDynamicObjectCollection("baseinfoentry");
            HashMap<Object, Object> beforeFieldMap = getBaseDataFieldMap(userRoleAssignParamBefore, dyn);
            // A candidate row is built for every logged field but added only when the values
            // differ. For example, a before name "A" and an after name "B" add one row A→B with
            // the modify text, while equal values add nothing.
            for (RoleAssignFieldEnum field : LOG_FIELD_ARR) {
                DynamicObject baseinfoentry = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("baseinfoentry");
                baseinfoentry.set("baseinfo_changefield", field.getDescription());
                // The comparison calls equals on the before-side value, so a field counts as
                // changed whenever its two map values are not equal.
                if (!beforeFieldMap.get(field).equals(objectObjectHashMap.get(field))) {
                    baseinfoentry.set("baseinfo_beforedata", beforeFieldMap.get(field));
                    baseinfoentry.set("baseinfo_afterdata", objectObjectHashMap.get(field));
                    baseinfoentry.set("baseinfo_description", RoleLogBaseService.getInstance().getModifyStr());
                    baseInfoEntry.add(baseinfoentry);
                }
            }
            // The description names the assignment and the role, using the after-state values of
            // the name and rolename fields.
            dyn.set("description", String.format(ResManager.loadKDString("修改“%1$s”的“%2$s”角色。", "RoleAssignAddLogHandler_3", "hrmp-hrcs-business",  new Object[0]), objectObjectHashMap.get(RoleAssignFieldEnum.name), objectObjectHashMap.get(RoleAssignFieldEnum.rolename)));
            // 修改前后都不是自定义权限数据时，只记录基本信息变更
            if (!afterRoleAssignInfo.isCustomData() && !userRoleAssignParamBefore.isCustomData()){
                // influusernumber is set to 1 and hashandle to true in both branches, before the
                // save-or-delete decision.
                dyn.set("influusernumber", 1);
                dyn.set("hashandle", true);
                DynamicObjectCollection baseinfoentry = dyn.getDynamicObjectCollection("baseinfoentry");
                // An empty base-info entry means none of the logged fields changed, so the
                // pre-created log row is removed by its primary key instead of being saved.
                if (CollectionUtils.isEmpty(baseinfoentry)) {
                    PERM_LOG_HELPER.deleteOne(dyn.getPkValue());
                    return;
                }
                PERM_LOG_HELPER.saveOne(dyn);
                return;
            }
            // 处理修改机构和维度数据
            dealModifyOrgAndDimData(afterRoleAssignInfo, userRoleAssignParamBefore, dyn);
            // 处理修改实体和基础数据数据规则
            dealModifyDataRuleAndBdDataRule(dyn, afterRoleAssignInfo,userRoleAssignParamBefore);
            // 处理字段权限
            handleFieldPerm(dyn, afterRoleAssignInfo, userRoleAssignParamBefore);

            dyn.set("hashandle", true);
            dyn.set("influusernumber", 1);
            // 如果基本信息、业务包、机构、维度、实体数据规则、基础数据数据规则、字段权限 都没有数据，则不保存
            DynamicObjectCollection baseinfoentry = dyn.getDynamicObjectCollection("baseinfoentry");
            DynamicObjectCollection rangebizentry = dyn.getDynamicObjectCollection("rangebizentry");
            DynamicObjectCollection rangeorgentry = dyn.getDynamicObjectCollection("rangeorgentry");
            DynamicObjectCollection rangedrentry = dyn.getDynamicObjectCollection("rangedrentry");
            DynamicObjectCollection rangebddrentry = dyn.getDynamicObjectCollection("rangebddrentry");
            DynamicObjectCollection rangefieldentry = dyn.getDynamicObjectCollection("rangefieldentry");
            if (CollectionUtils.isEmpty(baseinfoentry) && CollectionUtils.isEmpty(rangebizentry) && CollectionUtils.isEmpty(rangeorgentry)
                    && CollectionUtils.isEmpty(rangedrentry) && CollectionUtils.isEmpty(rangebddrentry) && CollectionUtils.isEmpty(rangefieldentry)) {
                PERM_LOG_HELPER.deleteOne(dyn.getPkValue());
                return;
            }
            PERM_LOG_HELPER.saveOne(dyn);
        } catch (Exception ex) {
            // 异常记录到日志中
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleAssignModifyLogHandler", ex);
        }
    }

    /**
     * Converts the field-permission params of both states in the same way and lets the inherited
     * setRangeFieldEntry compare the two lists into the record.
     */
    private void handleFieldPerm(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo,
                                 UserRoleAssignParam userRoleAssignParamBefore) {
        // 修改字段权限日志
        List<EntityFieldPermParam> fieldPermParams = afterRoleAssignInfo.getDataRangeParam().getFieldPermParams();
        List<EntityFieldPermParam> beforeFieldPermParams = userRoleAssignParamBefore.getDataRangeParam().getFieldPermParams();
        List<FieldPermLogModel> fieldPermLogModelList = entityFieldPermParam2FieldPermLogModel(fieldPermParams);
        List<FieldPermLogModel> beforeFieldPermLogModelList = entityFieldPermParam2FieldPermLogModel(beforeFieldPermParams);
        setRangeFieldEntry(dyn, beforeFieldPermLogModelList, fieldPermLogModelList);
    }

    /**
     * Builds one model per param, in list order, and an empty input gives an empty list. The edit
     * and view flags hold the negation of canWrite and canRead. For example, canWrite=true with
     * canRead=false gives edit=false and view=true.
     */
    private List<FieldPermLogModel> entityFieldPermParam2FieldPermLogModel(List<EntityFieldPermParam> fieldPermParams) {
        ArrayList<FieldPermLogModel> objects = Lists.newArrayListWithCapacity(16);
        for (EntityFieldPermParam fieldPermParam : fieldPermParams) {
            FieldPermLogModel fieldPermLogModel = new FieldPermLogModel();
            fieldPermLogModel.setAppId(fieldPermParam.getAppId());
            fieldPermLogModel.setEntityNum(fieldPermParam.getEntityNumber());
            fieldPermLogModel.setFieldNumber(fieldPermParam.getPropKey());
            fieldPermLogModel.setFieldName(fieldPermParam.getFieldName());
            fieldPermLogModel.setEdit(!fieldPermParam.isCanWrite());
            fieldPermLogModel.setView(!fieldPermParam.isCanRead());
            objects.add(fieldPermLogModel);
        }
        return objects;
    }

    /**
     * 处理角色分配机构和维度数据
     */
    protected void dealModifyOrgAndDimData(UserRoleAssignParam afterRoleAssignInfo, UserRoleAssignParam userRoleAssignParamBefore, DynamicObject dyn) {
        // handleOrgRange receives the whole record, while setRangeDataEntry receives only the
        // rangebizentry collection. Both get the same before and after model lists.
        DynamicObjectCollection rangeDataEntry = dyn.getDynamicObjectCollection("rangebizentry");
        Map<Long, UserBucaPermDataParam> bucaPermData = afterRoleAssignInfo.getDataRangeParam().getBucaPermData();
        Map<Long, UserBucaPermDataParam> beforeBuPermData = userRoleAssignParamBefore.getDataRangeParam().getBucaPermData();
        List<DataRangeLogModel> dataRangeLogModelList = userBucaPermDataParamu2DataRangeLogModel(bucaPermData);
        List<DataRangeLogModel> beforeDataRangeLogModelList = userBucaPermDataParamu2DataRangeLogModel(beforeBuPermData);
        handleOrgRange(dyn, beforeDataRangeLogModelList, dataRangeLogModelList);
        setRangeDataEntry(rangeDataEntry, beforeDataRangeLogModelList, dataRangeLogModelList);
    }

    /**
     * Builds one DataRangeLogModel per map value, in the map's value iteration order. For each
     * business unit, org names come from one bos_org query over all its org ids. Each model is
     * added to the list before it is filled, and later setters change that same object.
     */
    private List<DataRangeLogModel> userBucaPermDataParamu2DataRangeLogModel(Map<Long, UserBucaPermDataParam> bucaPermData) {
        Collection<UserBucaPermDataParam> userBucaPermDataParams = bucaPermData.values();
        ArrayList<DataRangeLogModel> objects = Lists.newArrayListWithCapacity(16);
        for (UserBucaPermDataParam userBucaPermDataParam : userBucaPermDataParams) {
            DataRangeLogModel dataRangeLogModel = new DataRangeLogModel();
            objects.add(dataRangeLogModel);
            Long bucaId = userBucaPermDataParam.getBucaId();
            dataRangeLogModel.setBuCaFuncId(bucaId);
            // 包含子机构保存在Boolean中
            Map<Long, Boolean> orgInfos = userBucaPermDataParam.getOrgInfos();
            // 查询机构名称
            HRBaseServiceHelper orgHelp = new HRBaseServiceHelper("bos_org");
            // One query per business unit, covering every org id in its orgInfos, instead of one
            // query per org.
            DynamicObject[] orgs = orgHelp.query(new QFilter[]{new QFilter("id", "in", orgInfos.keySet())});
            // groupingBy gives a list per id, and the name is always read from its first element.
            Map<Long, List<DynamicObject>> orgGroupMap = Arrays.stream(orgs).collect(Collectors.groupingBy(org -> org.getLong("id")));
            ArrayList<OrgModel> orgModelList = Lists.newArrayListWithCapacity(16);
            for (Map.Entry<Long, Boolean> orgMap : orgInfos.entrySet()) {
                Long key = orgMap.getKey();
                Boolean isCutsomer = orgMap.getValue();
                OrgModel orgModel = new OrgModel();
                orgModel.setBuCaFuncId(bucaId);
                // The Boolean value of orgInfos is the include-sub-org flag, copied unchanged into
                // the model.
                orgModel.setContainsSub(isCutsomer);
                String orgName = orgGroupMap.get(key).get(0).getLocaleString("name").getLocaleValue();
                orgModel.setOrgId(key);
                orgModel.setOrgName(orgName);
                orgModelList.add(orgModel);
            }
            dataRangeLogModel.setOrgRangeList(orgModelList);
            // Include groups and the ex dimension groups are converted by the same helper with the
            // same bucaId. They are stored through setDimValues and setReDimValues respectively.
            List<DimGrpLogModel> dimGrpLogModelList = getDimGrpLogModelList(userBucaPermDataParam.getUserDimGroupData(), bucaId);
            dataRangeLogModel.setDimValues(dimGrpLogModelList);
            List<DimGrpLogModel> reDimGrpLogModelList = getDimGrpLogModelList(userBucaPermDataParam.getUserExDimGroupData(), bucaId);
            dataRangeLogModel.setReDimValues(reDimGrpLogModelList);
        }
        return objects;
    }

    /**
     * Builds one DimGrpLogModel per group, with one hrcs_dimension query per group and one
     * haos_structproject query per dimension. The value list is attached to the group model before
     * it is filled.
     */
    private List<DimGrpLogModel> getDimGrpLogModelList(List<DimGroupParam> userDimGroupData, Long buCaId) {
        List<DimGrpLogModel> dimGroupModelList = Lists.newArrayListWithCapacity(16);
        for (DimGroupParam userDimGroupDatum : userDimGroupData) {
            DimGrpLogModel dimGrpLogModel = new DimGrpLogModel();
            dimGroupModelList.add(dimGrpLogModel);
            dimGrpLogModel.setBuCaFuncId(buCaId);
            Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
            DynamicObject[] dimObjs = dimHelper.query(new QFilter[]{new QFilter("id", "in", dimValuesMap.keySet())});
            Map<Long, List<DynamicObject>> dimMap = Arrays.stream(dimObjs).collect(Collectors.groupingBy(dim -> dim.getLong("id")));
            ArrayList<DimLogModel> dimLogModelList = Lists.newArrayListWithCapacity(16);
            dimGrpLogModel.setDimValues(dimLogModelList);
            for (Map.Entry<Long, List<DimValueParam>> dimValuesMapEntry : dimValuesMap.entrySet()) {
                Long dimId = dimValuesMapEntry.getKey();
                String dimName = dimMap.get(dimId).get(0).getLocaleString("name").getLocaleValue();
                List<DimValueParam> value = dimValuesMapEntry.getValue();
                // 批量查询结构方案，减少循环请求数据库
                List<Long> structProjectIds = value.stream().filter(dimValueParam -> {
                    return dimValueParam.getStructProject() != null && !dimValueParam.getStructProject().equals(0L);
                }).map(DimValueParam::getStructProject).collect(Collectors.toList());
                HRBaseServiceHelper structProHelp = new HRBaseServiceHelper("haos_structproject");
                DynamicObject[] structProDys = structProHelp.query(new QFilter[]{new QFilter("id", "in", structProjectIds)});
                Map<Long, List<DynamicObject>> structProMap = Arrays.stream(structProDys).collect(Collectors.groupingBy(structProDy -> structProDy.getLong("id")));

                for (DimValueParam dimValueParam : value) {
                    DimLogModel dimLogModel = new DimLogModel();
                    // A null dimension id and a null structure project are both stored as 0L, so
                    // the log models never hold null for these.
                    dimLogModel.setDimId(dimId == null ? 0L : dimId);
                    dimLogModel.setAll(dimValueParam.isAll());
                    // The dimension number is always logged as an empty string here. Only the
                    // looked-up name identifies the dimension.
                    dimLogModel.setDimNumber("");
                    dimLogModel.setDimName(dimName);
                    dimLogModel.setDimVal(dimValueParam.getDimVal());
                    dimLogModel.setContainsSub(dimValueParam.isContainsSub());
                    dimLogModel.setStructProject(dimValueParam.getStructProject() == null ? 0L : dimValueParam.getStructProject());
                    // The project name is looked up only for a nonzero project. Any other value
                    // gets an empty name, matching the filter used for the batch query above.
                    dimLogModel.setStructProjectName((dimValueParam.getStructProject() != null && dimValueParam.getStructProject() != 0L) ? structProMap.get(dimValueParam.getStructProject()).get(0).getLocaleString("name").getLocaleValue() : "");
                    dimLogModel.setValType(dimValueParam.getValType());
                    dimLogModel.setDynaCondId(dimValueParam.getDynaCondId());
                    dimLogModelList.add(dimLogModel);
                }
            }
        }
        return dimGroupModelList;
    }

    /**
     * 处理数据规则和基础数据的修改
     */
    protected void dealModifyDataRuleAndBdDataRule(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo, UserRoleAssignParam userRoleAssignParamBefore) {
        DynamicObjectCollection rangeDrEntry = dyn.getDynamicObjectCollection("rangedrentry");
        List<EntityDataRuleParam> dataRuleParams = afterRoleAssignInfo.getDataRangeParam().getDataRuleParams();
        List<DataRuleModel> dataRuleModelList = entityDataRuleParam2DataRuleModel(dataRuleParams);
        List<DataRuleModel> beforeDataRuleModelList = entityDataRuleParam2DataRuleModel(userRoleAssignParamBefore.getDataRangeParam().getDataRuleParams());
        setRangeDrEntry(rangeDrEntry, beforeDataRuleModelList, dataRuleModelList);
        dealModifyBdDataRule(dyn, afterRoleAssignInfo, userRoleAssignParamBefore);
    }

    protected void dealModifyBdDataRule(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo, UserRoleAssignParam userRoleAssignParamBefore) {
        // Base-data rules of both states are converted and compared by the inherited
        // setRangeBdEntry into rangebddrentry.
        DynamicObjectCollection rangeBdEntry = dyn.getDynamicObjectCollection("rangebddrentry");
        List<EntityBdDataRuleParam> dataRuleParams = afterRoleAssignInfo.getDataRangeParam().getBdDataRuleParams();
        List<EntityBdDataRuleParam> beforeDataRuleParams = userRoleAssignParamBefore.getDataRangeParam().getBdDataRuleParams();
        List<BDDataRuleModel> bdDataRuleModelList = entityBdDataRuleParam2DataRuleModel(dataRuleParams);
        List<BDDataRuleModel> beforeBdDataRuleModelList = entityBdDataRuleParam2DataRuleModel(beforeDataRuleParams);
        setRangeBdEntry(rangeBdEntry, beforeBdDataRuleModelList, bdDataRuleModelList);
    }

    private List<DataRuleModel> entityDataRuleParam2DataRuleModel(List<EntityDataRuleParam> dataRuleParams) {
        ArrayList<DataRuleModel> objects = Lists.newArrayListWithCapacity(16);
        for (EntityDataRuleParam dataRuleParam : dataRuleParams) {
            DataRuleModel dataRuleModel = new DataRuleModel();
            dataRuleModel.setAppId(dataRuleParam.getAppId());
            dataRuleModel.setEntityNum(dataRuleParam.getEntityNumber());
            // A null data rule id becomes 0L here. The base-data conversion below passes its rule
            // id through unchanged.
            dataRuleModel.setDataRuleId(dataRuleParam.getDataRuleId() == null ? 0L : dataRuleParam.getDataRuleId());
            dataRuleModel.setPermItemId(dataRuleParam.getPermItemId());
            objects.add(dataRuleModel);
        }
        return objects;
    }

    private List<BDDataRuleModel> entityBdDataRuleParam2DataRuleModel(List<EntityBdDataRuleParam> dataRuleParams) {
        ArrayList<BDDataRuleModel> objects = Lists.newArrayListWithCapacity(16);
        for (EntityBdDataRuleParam dataRuleParam : dataRuleParams) {
            BDDataRuleModel bdDataRuleModdel = new BDDataRuleModel();
            bdDataRuleModdel.setAppId(dataRuleParam.getAppId());
            bdDataRuleModdel.setEntityNum(dataRuleParam.getEntityNumber());
            bdDataRuleModdel.setDataRuleId(dataRuleParam.getDataRuleId());
            bdDataRuleModdel.setFieldNumber(dataRuleParam.getPropKey());
            // The entity's field-name map is fetched once per param and read by propKey. A propKey
            // missing from the map leaves the field name null.
            Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(dataRuleParam.getEntityNumber());
            bdDataRuleModdel.setFieldName(entityFieldMap.get(dataRuleParam.getPropKey()));
            objects.add(bdDataRuleModdel);
        }
        return objects;
    }

    @Override
    protected void getDimGroupMap(List<DimGroupParam> userDimGroupData, List<List<String>> dimGroupDisNameList) {
        for (DimGroupParam userDimGroupDatum : userDimGroupData) {
            ArrayList<String> dimGroupVal = Lists.newArrayListWithCapacity(16);
            Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
            Set<Long> dimIds = dimValuesMap.keySet();
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
            DynamicObject[] dimObjs = dimHelper.query(new QFilter[]{new QFilter("id", "in", dimIds)});
            Map<Long, List<DynamicObject>> dimMap = Arrays.stream(dimObjs).collect(Collectors.groupingBy(dim -> dim.getLong("id")));
            Map<Long, List<String>> dimValueList = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<Long, List<DimValueParam>> dimValueParamMap : dimValuesMap.entrySet()) {
                Long dimId = dimValueParamMap.getKey();
                List<DimValueParam> dimValLsit = dimValueParamMap.getValue();
                ArrayList<String> dimValIds = Lists.newArrayListWithCapacity(16);
                for (DimValueParam dimValueParam : dimValLsit) {
                    dimValIds.add(dimValueParam.getDimVal());
                }
                dimValueList.put(dimId, dimValIds);
                // dimValueList is not cleared between dimensions, so structDimInfo is called with
                // every dimension seen so far in this group. Its result maps dim id to dim value
                // to a pair whose left part is used as the display name.
                Map<Long, Map<String, Pair<String, String>>> dimValueMap = PermInitServiceHelper.structDimInfo(dimValueList);
                List<DynamicObject> dynamicObjects = dimMap.get(dimId);
                StringBuilder dimValStr = new StringBuilder();
                // 批量查询结构方案，减少循环请求数据库
                List<DimValueParam> structProjectDimVals = dimValLsit.stream().filter(dimVal -> {
                    return dimVal.getStructProject() == null ? false : dimVal.getStructProject() != 0L;
                }).collect(Collectors.toList());
                List<Long> structProIds = structProjectDimVals.stream().map(structPro -> structPro.getStructProject()).collect(Collectors.toList());
                // 查询结构方案名称
                HRBaseServiceHelper structProHelp = new HRBaseServiceHelper("haos_structproject");
                DynamicObject[] structProDys = structProHelp.query(new QFilter[]{new QFilter("id", "in", structProIds)});
                Map<Long, List<DynamicObject>> structProMap = Arrays.stream(structProDys).collect(Collectors.groupingBy(structProDy -> structProDy.getLong("id")));
                Map<Long, List<DimValueParam>> structProMapGroup = structProjectDimVals.stream().collect(Collectors.groupingBy(structProDimVal -> structProDimVal.getStructProject()));
                // Created once per dimension and used for single-row lookups of dynamic-condition
                // names.
                HRBaseServiceHelper dynaCondHelper = new HRBaseServiceHelper("hrcs_dynacond");
                for (Map.Entry<Long, List<DimValueParam>> structProDimMap : structProMapGroup.entrySet()) {
                    dimValStr.append(dynamicObjects.get(0).getLocaleString("name").getLocaleValue());
                    Long structId = structProDimMap.getKey();
                    List<DimValueParam> structProDimMapValue = structProDimMap.getValue();
                    // Segment header: dimension name, "-", project name, ":". The values are then
                    // appended, each followed by a comma.
                    dimValStr.append("-").append(structProMap.get(structId).get(0).getLocaleString("name").getLocaleValue()).append(":");
                    for (DimValueParam dimValueParam : structProDimMapValue) {
                        if (dimValueMap.containsKey(dimId)) {
                            String valType = dimValueParam.getValType();
                            // Values of type "2" are shown by their dynamic condition's name, and
                            // only when the id is nonzero and the record is found. The continue
                            // skips the normal name lookup.
                            if (HRStringUtils.equals("2", valType)) {
                                Long dynaCondId = dimValueParam.getDynaCondId();
                                if (dynaCondId != null && dynaCondId != 0L) {
                                    DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                                    if (dynamicObject != null) {
                                        String dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                                        dimValStr.append(dynaPermRangeName).append(",");
                                    }
                                }
                                continue;
                            }

                            // Values that structDimInfo returned no name for are skipped without
                            // output.
                            if (dimValueMap.get(dimId).containsKey(dimValueParam.getDimVal())) {
                                boolean containsSub = dimValueParam.isContainsSub();
                                // 维度值可能取不到名称，先判断再取值
                                dimValStr.append(dimValueMap.get(dimId).get(dimValueParam.getDimVal()).getLeft()).append(containsSub ? RoleLogBaseService.getInstance().getContainSubStr() : "").append(",");
                            }
                        }
                    }
                    // Drops the last character, the trailing comma, and ends the segment with a
                    // newline. For example, "Dept-P1:A,B," becomes "Dept-P1:A,B\n".
                    String substring = dimValStr.substring(0, dimValStr.length() - 1);
                    dimValStr = new StringBuilder(substring);
                    dimValStr.append("\n");
                }

                // Removes the newline after the last project segment.
                if (dimValStr.length() > 0) {
                    String structDimValText = dimValStr.substring(0, dimValStr.length() - 1);
                    dimValStr = new StringBuilder(structDimValText);
                }
                List<DimValueParam> otherProjectDimVals = dimValLsit.stream().filter(dimVal -> {
                    return dimVal.getStructProject() == null ? true : dimVal.getStructProject() == 0L;
                }).collect(Collectors.toList());
                // When every value has a structure project, the dimension's text is just the
                // project segments, with no trailing newline.
                if (CollectionUtils.isEmpty(otherProjectDimVals)) {
                    dimGroupVal.add(dimValStr.toString());
                    continue;
                }
                // The values without a project are written on a new line after the project text,
                // headed by the dimension name and ":".
                dimValStr.append(dimValStr.length() > 0 ? "\n" : "").append(dynamicObjects.get(0).getLocaleString("name").getLocaleValue());
                dimValStr.append(":");
                for (DimValueParam otherProjectDimVal : otherProjectDimVals) {
                    String valType = otherProjectDimVal.getValType();
                    if (HRStringUtils.equals("2", valType)) {
                        Long dynaCondId = otherProjectDimVal.getDynaCondId();
                        if (dynaCondId != null && dynaCondId != 0L) {
                            DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                            if (dynamicObject != null) {
                                String dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                                dimValStr.append(dynaPermRangeName).append(",");
                            }
                        }
                        continue;
                    }
                    boolean all = otherProjectDimVal.isAll();
                    // An all value is shown as the all text alone, and its dimVal is ignored.
                    if (all) {
                        dimValStr.append(RoleLogBaseService.getInstance().getAllStr()).append(",");
                        continue;
                    }
                    // Both the dimension and the value must be in dimValueMap for a name to be
                    // written. Otherwise the value is left out.
                    if (dimValueMap.containsKey(dimId) && dimValueMap.get(dimId).containsKey(otherProjectDimVal.getDimVal())) {
                        boolean containsSub = otherProjectDimVal.isContainsSub();
                        // 维度值可能取不到名称，先判断再取值
                        String dimValName = dimValueMap.get(dimId).get(otherProjectDimVal.getDimVal()).getLeft();
                        dimValStr.append(dimValName).append(containsSub ? RoleLogBaseService.getInstance().getContainSubStr() : "").append(",");
                    }
                }
                // Replaces the trailing comma with a newline. For example, "Dept:All," becomes
                // "Dept:All\n".
                String substring = dimValStr.substring(0, dimValStr.length() - 1);
                substring = substring + "\n";
                dimGroupVal.add(substring);
            }
            // One list per group is added, holding one string per dimension in the group's map
            // order.
            dimGroupDisNameList.add(dimGroupVal);
        }
    }
}
