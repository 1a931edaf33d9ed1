/*
 * Builds the detail rows of a permission-log record for one user role assignment by filling entry
 * collections of a log object for "hrcs_permlog". Each deal method reads one part of the
 * assignment's data range and appends one row per item: business-unit orgs and dimension groups,
 * data rules and base-data rules, or field permissions. The rendered text goes into the "before"
 * columns when the operation is "userRoleDelete" and into the "after" columns otherwise.
 * getDimGroupMap turns dimension groups into display text for dealOrgAndDimData.
 * getBaseDataFieldMap stamps the role and permission file onto the log object and returns the
 * header values keyed by RoleAssignFieldEnum.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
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
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.handler.RoleLogBaseService;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermLogConst;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignFieldEnum;
import kd.hr.hrcs.common.constants.perm.log.RoleAssignSourceTypeEnum;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @desc 数权分配相关处理
 */
@ExcludeFromJacocoGeneratedReport
public abstract class RoleAssignLogHandler extends PermLogHandler implements HRPermLogConst {
    /**
     * Subset of the keys filled by getBaseDataFieldMap: only the data-property label and the
     * effective date range.
     */
    public static RoleAssignFieldEnum[] LOG_FIELD_ARR = {
            RoleAssignFieldEnum.dataproperty,
            RoleAssignFieldEnum.effectivedaterange};
    /**
     * Same keys as LOG_FIELD_ARR plus the source type description and the source scheme name,
     * which getBaseDataFieldMap also fills.
     */
    public static RoleAssignFieldEnum[] LOG_FIELD_ARR_DYNA = {
            RoleAssignFieldEnum.dataproperty,
            RoleAssignFieldEnum.effectivedaterange,
            RoleAssignFieldEnum.sourcetype,
            RoleAssignFieldEnum.sourcebd};
    /**
     * Shared helper bound to the permission-log entity; the methods here use it only to create
     * empty rows for that entity's entry collections, so the entry names passed to it must belong
     * to "hrcs_permlog".
     */
    public static HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    /**
     * Appends org-range rows to "rangeorgentry" and business-dimension rows to "rangebizentry",
     * with one pass per business-unit function key of the data range. The org pass writes one row
     * per function. The dimension pass writes one row per included dimension group and one per
     * non-empty excluded group. Any operationType other than "userRoleDelete" is logged as an
     * addition, so its text fills the "after" column and leaves the "before" column blank.
     */
    protected void dealOrgAndDimData(UserRoleAssignParam afterRoleAssignInfo, DynamicObject dyn, String operationType) {
        DynamicObjectCollection rangeorgentry = dyn.getDynamicObjectCollection("rangeorgentry");
        Map<Long, UserBucaPermDataParam> buca = afterRoleAssignInfo.getDataRangeParam().getBucaPermData();
        for (Map.Entry<Long, UserBucaPermDataParam> bucaPermDataMap : buca.entrySet()) {
            // A new row is created for each function key, and the key itself is stored as the
            // function reference.
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            Long key = bucaPermDataMap.getKey();
            UserBucaPermDataParam userBucaPermDataParam = bucaPermDataMap.getValue();
            entryDyna.set("rangeorg_bucafunc", key);
            // Only the empty side is set here; the side holding org names is filled below, and
            // only for custom data ranges.
            if ("userRoleDelete".equals(operationType)) {
                entryDyna.set("rangeorg_afterorgs", "");
                entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getDelStr());
            } else {
                entryDyna.set("rangeorg_beforeorgs", "");
                entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getAddStr());
            }
            Map<Long, Boolean> orgInfos = userBucaPermDataParam.getOrgInfos();
            // When the assignment follows the role's own data range, no org names are written, so
            // the row carries only the function and the add/delete description.
            if (afterRoleAssignInfo.isCustomData()) {
                Set<Long> orgIds = orgInfos.keySet();
                HRBaseServiceHelper orgHelp = new HRBaseServiceHelper("bos_org");
                // One query runs per function, restricted to the org ids held in this function's
                // org map.
                DynamicObject[] orgs = orgHelp.query(new QFilter[]{new QFilter("id", "in", orgIds)});
                List<String> names = Arrays.stream(orgs).map(org -> {
                    // The flag stored for the org id decides whether the contains-sub-orgs suffix
                    // from RoleLogBaseService follows the name; e.g. {10: true, 11: false} renders
                    // org 10 with the suffix and org 11 without it.
                    Boolean includeSub = orgInfos.get((Long) org.getPkValue());
                    return includeSub ? org.getLocaleString("name").getLocaleValue() + RoleLogBaseService.getInstance().getContainSubStr() : org.getLocaleString("name").getLocaleValue();
                }).collect(Collectors.toList());
                if ("userRoleDelete".equals(operationType)) {
                    entryDyna.set("rangeorg_beforeorgs", StringUtils.join(names, "，"));
                } else {
                    entryDyna.set("rangeorg_afterorgs", StringUtils.join(names, "，"));
                }
            }
            rangeorgentry.add(entryDyna);
        }
        // The second pass walks the same function map, so both entry collections list functions in
        // the same iteration order.
        DynamicObjectCollection rangeBizEntry = dyn.getDynamicObjectCollection("rangebizentry");
        for (Map.Entry<Long, UserBucaPermDataParam> bucaPermDataMap : buca.entrySet()) {
            Long key = bucaPermDataMap.getKey();
            UserBucaPermDataParam userBucaPermDataParam = bucaPermDataMap.getValue();
            List<DimGroupParam> userDimGroupData = userBucaPermDataParam.getUserDimGroupData();
            List<List<String>> dimGroupDisNameList = Lists.newArrayListWithCapacity(16);
            // Fills the list with one inner list per dimension group, each holding one
            // newline-terminated text block per dimension.
            this.getDimGroupMap(userDimGroupData, dimGroupDisNameList);
            for (List<String> userDimGroupList : dimGroupDisNameList) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", key);
                if ("userRoleDelete".equals(operationType)) {
                    entryDyna.set("rangebiz_afterbizdata", "");
                    // Each inner string already ends with a line break, so joining them with no
                    // separator gives one multi-line text per group.
                    entryDyna.set("rangebiz_beforebizdata", String.join("", userDimGroupList));
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());
                } else {
                    entryDyna.set("rangebiz_beforebizdata", "");
                    entryDyna.set("rangebiz_afterbizdata", String.join("", userDimGroupList));
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());
                }
                rangeBizEntry.add(entryDyna);
            }
            // Excluded dimension groups are rendered the same way, but their text is wrapped in
            // the localized disabled-permission template, with %s replaced by the joined text.
            List<DimGroupParam> reUserDimGroupData = userBucaPermDataParam.getUserExDimGroupData();
            List<List<String>> reDimGroupDisNameList = Lists.newArrayListWithCapacity(16);
            this.getDimGroupMap(reUserDimGroupData, reDimGroupDisNameList);
            for (List<String> userDimGroupList : reDimGroupDisNameList) {
                String join = String.join("", userDimGroupList);
                // An excluded group whose rendering produced no text adds no row, whereas an
                // included group always adds one.
                if (HRStringUtils.isEmpty(join)) {
                    continue;
                }
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", key);
                if ("userRoleDelete".equals(operationType)) {
                    entryDyna.set("rangebiz_afterbizdata", "");
                    entryDyna.set("rangebiz_beforebizdata", ResManager.loadKDString("禁用权限：\n%s", "PermLogHandler_0", "hrmp-hrcs-business", join));
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());
                } else {
                    entryDyna.set("rangebiz_beforebizdata", "");
                    entryDyna.set("rangebiz_afterbizdata", ResManager.loadKDString("禁用权限：\n%s", "PermLogHandler_0", "hrmp-hrcs-business", join));
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());
                }
                rangeBizEntry.add(entryDyna);
            }
        }
    }


    /**
     * Appends one row per data rule to "rangedrentry" and one per base-data rule to
     * "rangebddrentry". Each list's rule ids are loaded with a single query against
     * "hrcs_datarule" and grouped by id. Each parameter then reads the first record with its id to
     * get the rule name, the rule text and the entity number passed to
     * RoleAssignLogBussinessHelper.getDataRuleDisplayText. The stored description is
     * "ruleName:displayText", placed on the before or after side according to operationType.
     */
    protected void dealDataRuleAndBdDataRule(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo, String operationType) {
        DynamicObjectCollection rangeDrEntry = dyn.getDynamicObjectCollection("rangedrentry");
        DynamicObjectCollection rangeBdEntry = dyn.getDynamicObjectCollection("rangebddrentry");
        List<EntityDataRuleParam> dataRuleParams = afterRoleAssignInfo.getDataRangeParam().getDataRuleParams();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_datarule");
        List<Long> dataRuleIdList = dataRuleParams.stream().map(dataRule -> dataRule.getDataRuleId()).collect(Collectors.toList());
        // Loading all rules in one batch means the loop runs no per-rule query; a rule id repeated
        // in the parameters maps to the same record.
        DynamicObject[] dataRuleDyList = hrBaseServiceHelper.query("id,name,rule,entitynum", new QFilter[]{new QFilter("id", "in", dataRuleIdList)});
        Map<Long, List<DynamicObject>> dataRuleMap = Arrays.stream(dataRuleDyList).collect(Collectors.groupingBy(dataRule -> dataRule.getLong("id")));
        for (EntityDataRuleParam dataRuleParam : dataRuleParams) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            entryDyna.set("roledr_bizapp", dataRuleParam.getAppId());
            entryDyna.set("roledr_entitytype", dataRuleParam.getEntityNumber());
            entryDyna.set("roledr_permitem", dataRuleParam.getPermItemId());
            String rule = dataRuleMap.get(dataRuleParam.getDataRuleId()).get(0).getString("rule");
            String dataRuleName = dataRuleMap.get(dataRuleParam.getDataRuleId()).get(0).getLocaleString("name").getLocaleValue();
            // The display text depends on both the stored rule and the number of the rule's target
            // entity.
            String dataRuleDisplayText = RoleAssignLogBussinessHelper.getDataRuleDisplayText(rule, dataRuleMap.get(dataRuleParam.getDataRuleId()).get(0).getDynamicObject("entitynum").getString("number"));
            if ("userRoleDelete".equals(operationType)) {
                // On deletion the rule id goes to the before column and the after reference is
                // cleared, so the row reads as had-rule, now-none.
                entryDyna.set("roledr_afterdr", null);
                entryDyna.set("roledr_beforedr", dataRuleParam.getDataRuleId());
                entryDyna.set("roledr_beforedrdesc", dataRuleName + ":" + dataRuleDisplayText);
                entryDyna.set("roledr_afterdrdesc", "");
                entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getDelStr());
            } else {
                entryDyna.set("roledr_beforedr", null);
                entryDyna.set("roledr_afterdr", dataRuleParam.getDataRuleId());
                entryDyna.set("roledr_afterdrdesc", dataRuleName + ":" + dataRuleDisplayText);
                entryDyna.set("roledr_beforedrdesc", "");
                entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getAddStr());
            }
            rangeDrEntry.add(entryDyna);
        }
        // Base-data rules reuse the same data-rule helper and the same load-then-group pattern.
        List<EntityBdDataRuleParam> bdDataRuleParams = afterRoleAssignInfo.getDataRangeParam().getBdDataRuleParams();
        List<Long> bdDataRuleIdList = bdDataRuleParams.stream().map(dataRule -> dataRule.getDataRuleId()).collect(Collectors.toList());
        DynamicObject[] bdDataRuleDyList = hrBaseServiceHelper.query("id,name,rule,entitynum", new QFilter[]{new QFilter("id", "in", bdDataRuleIdList)});
        Map<Long, List<DynamicObject>> bdDataRuleMap = Arrays.stream(bdDataRuleDyList).collect(Collectors.groupingBy(dataRule -> dataRule.getLong("id")));
        for (EntityBdDataRuleParam bdDataRuleParam : bdDataRuleParams) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            entryDyna.set("rolebddr_bizapp", bdDataRuleParam.getAppId());
            entryDyna.set("rolebddr_entitytype", bdDataRuleParam.getEntityNumber());
            entryDyna.set("rolebddr_propkey", bdDataRuleParam.getPropKey());
            // The field map for the parameter's entity is fetched once per parameter and turns the
            // property key into its display name.
            Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(bdDataRuleParam.getEntityNumber());
            entryDyna.set("rolebddr_propname", entityFieldMap.get(bdDataRuleParam.getPropKey()));
            String dataRuleName = bdDataRuleMap.get(bdDataRuleParam.getDataRuleId()).get(0).getLocaleString("name").getLocaleValue();
            String rule = bdDataRuleMap.get(bdDataRuleParam.getDataRuleId()).get(0).getString("rule");
            String dataRuleDisplayText = RoleAssignLogBussinessHelper.getDataRuleDisplayText(rule, bdDataRuleMap.get(bdDataRuleParam.getDataRuleId()).get(0).getDynamicObject("entitynum").getString("number"));
            if ("userRoleDelete".equals(operationType)) {
                // Mirrors the data-rule row: the before side holds the rule on deletion, and the
                // after side holds it on any other operation.
                entryDyna.set("rolebddr_afterdr", null);
                entryDyna.set("rolebddr_beforedr", bdDataRuleParam.getDataRuleId());
                entryDyna.set("rolebddr_beforedrdesc", dataRuleName + ":" + dataRuleDisplayText);
                entryDyna.set("rolebddr_afterdrdesc", "");
                entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getDelStr());
            } else {
                entryDyna.set("rolebddr_beforedr", null);
                entryDyna.set("rolebddr_afterdr", bdDataRuleParam.getDataRuleId());
                entryDyna.set("rolebddr_afterdrdesc", dataRuleName + ":" + dataRuleDisplayText);
                entryDyna.set("rolebddr_beforedrdesc", "");
                entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getAddStr());
            }
            rangeBdEntry.add(entryDyna);
        }
    }


    /**
     * Renders each dimension group as a list of per-dimension text blocks and appends the lists to
     * dimGroupDisNameList in the order of userDimGroupData. Within a dimension, values tied to a
     * non-zero structure project come first, one line per project, as "【dimension】-project:v1,v2".
     * The remaining values follow on one line as "【dimension】:v3". E.g. values A (project 5,
     * contains sub), B (project 5) and C (no project) give "【Dim】-P5:A", then the sub suffix, then
     * ",B\n【Dim】:C\n".
     */
    protected void getDimGroupMap(List<DimGroupParam> userDimGroupData, List<List<String>> dimGroupDisNameList) {
        for (DimGroupParam userDimGroupDatum : userDimGroupData) {
            List<String> dimGroupVal = Lists.newArrayListWithCapacity(16);
            Map<Long, List<DimValueParam>> dimValuesMap = userDimGroupDatum.getDimValuesMap();
            Set<Long> dimIds = dimValuesMap.keySet();
            // A fresh helper and a fresh query are used per group, restricted to the dimension ids
            // present in that group.
            HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
            DynamicObject[] dimObjs = dimHelper.query(new QFilter[]{new QFilter("id", "in", dimIds)});
            Map<Long, List<DynamicObject>> dimMap = Arrays.stream(dimObjs).collect(Collectors.groupingBy(dim -> dim.getLong("id")));
            // This map is filled across the inner loop, so it holds the value ids of every
            // dimension already visited in this group, not only the current one.
            Map<Long, List<String>> dimValueList = Maps.newHashMapWithExpectedSize(16);
            for (Map.Entry<Long, List<DimValueParam>> dimValueParamMap : dimValuesMap.entrySet()) {
                Long dimId = dimValueParamMap.getKey();
                List<DimValueParam> dimValLsit = dimValueParamMap.getValue();
                List<String> dimValIds = Lists.newArrayListWithCapacity(16);
                for (DimValueParam dimValueParam : dimValLsit) {
                    dimValIds.add(dimValueParam.getDimVal());
                }
                dimValueList.put(dimId, dimValIds);
                // The structured info is keyed by dimension id and then by value id; the left
                // element of each pair is the text appended for that value.
                Map<Long, Map<String, Pair<String, String>>> dimValueMap = PermInitServiceHelper.structDimInfo(dimValueList);
                List<DynamicObject> dynamicObjects = dimMap.get(dimId);
                StringBuilder dimValStr = new StringBuilder();
                // A value belongs to a structure project only when its project id is non-null and
                // non-zero; the later filter takes the complement, so every value lands in exactly
                // one of the two sets.
                List<DimValueParam> structProjectDimVals = dimValLsit.stream().filter(dimVal -> dimVal.getStructProject() == null ? false : !(dimVal.getStructProject() == 0L)).collect(Collectors.toList());
                List<Long> structProIds = structProjectDimVals.stream().map(structPro -> structPro.getStructProject()).collect(Collectors.toList());
                HRBaseServiceHelper structProHelp = new HRBaseServiceHelper("haos_structproject");
                DynamicObject[] structProDys = structProHelp.query(new QFilter[]{new QFilter("id", "in", structProIds)});
                // Grouping by id lets the loop below read each project's name from the first
                // record with that id.
                Map<Long, List<DynamicObject>> structProMap = Arrays.stream(structProDys).collect(Collectors.groupingBy(structProDy -> structProDy.getLong("id")));
                // Each project id yields one output line; Collectors.groupingBy makes no promise
                // about the order of these groups.
                Map<Long, List<DimValueParam>> structProMapGroup = structProjectDimVals.stream().collect(Collectors.groupingBy(structProDimVal -> structProDimVal.getStructProject()));
                HRBaseServiceHelper dynaCondHelper = new HRBaseServiceHelper("hrcs_dynacond");
                for (Map.Entry<Long, List<DimValueParam>> structProDimMap : structProMapGroup.entrySet()) {
                    // The dimension name is repeated at the start of every project line.
                    dimValStr.append("【").append(dynamicObjects.get(0).getLocaleString("name").getLocaleValue()).append("】");
                    Long structId = structProDimMap.getKey();
                    List<DimValueParam> structProDimMapValue = structProDimMap.getValue();
                    dimValStr.append("-").append(structProMap.get(structId).get(0).getLocaleString("name").getLocaleValue()).append(":");
                    for (DimValueParam dimValueParam : structProDimMapValue) {
                        if (dimValueMap.containsKey(dimId)) {
                            String valType = dimValueParam.getValType();
                            // A value of type "2" is rendered by the name of the dynamic condition
                            // it points to. A null or zero id, or an id with no record in
                            // "hrcs_dynacond", adds no text but still skips the normal lookup.
                            if (HRStringUtils.equals("2", valType)) {
                                Long dynaCondId = dimValueParam.getDynaCondId();
                                if (dynaCondId != null && !(dynaCondId == 0L)) {
                                    DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                                    if (dynamicObject != null) {
                                        String dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                                        dimValStr.append(dynaPermRangeName).append(",");
                                    }
                                }
                                continue;
                            }
                            // Values absent from the structured info add no text.
                            if (dimValueMap.get(dimId).containsKey(dimValueParam.getDimVal())) {
                            boolean containsSub = dimValueParam.isContainsSub();
                            dimValStr.append(dimValueMap.get(dimId).get(dimValueParam.getDimVal()).getLeft()).append(containsSub ? RoleLogBaseService.getInstance().getContainSubStr() : "").append(",");
                        }
                        }
                    }
                    // drop the trailing separator before the line break
                    String substring = dimValStr.substring(0, dimValStr.length() - 1);
                    // Restarting the builder from the trimmed text keeps the earlier project lines
                    // and lets the next project line or the non-project line follow the line
                    // break.
                    dimValStr = new StringBuilder(substring);
                    dimValStr.append("\n");
                }
                List<DimValueParam> otherProjectDimVals = dimValLsit.stream().filter(dimVal -> dimVal.getStructProject() == null ? true: dimVal.getStructProject() == 0L).collect(Collectors.toList());
                // With no non-project values, the project lines alone form this dimension's block;
                // if the dimension had no values at all, an empty string is added.
                if (CollectionUtils.isEmpty(otherProjectDimVals)){
                    dimGroupVal.add(dimValStr.toString());
                    continue;
                }
                // The non-project line carries the dimension name but no project part.
                dimValStr.append("【").append(dynamicObjects.get(0).getLocaleString("name").getLocaleValue()).append("】");
                dimValStr.append(":");
                for (DimValueParam otherProjectDimVal : otherProjectDimVals) {
                    String valType = otherProjectDimVal.getValType();
                    if (HRStringUtils.equals("2", valType)) {
                        Long dynaCondId = otherProjectDimVal.getDynaCondId();
                        if (dynaCondId != null && !(dynaCondId == 0l)) {
                            DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                            if (dynamicObject != null) {
                                String dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                                dimValStr.append(dynaPermRangeName).append(",");
                            }
                        }
                        continue;
                    }
                    // An "all" value is printed as the all label from RoleLogBaseService rather
                    // than as a value name.
                    boolean all = otherProjectDimVal.isAll();
                    if (all) {
                        dimValStr.append(RoleLogBaseService.getInstance().getAllStr()).append(",");
                        continue;
                    }
                    // Only values that the structured info resolved for this dimension are
                    // printed; the others are skipped.
                    if (!dimValueMap.containsKey(dimId) || !dimValueMap.get(dimId).containsKey(otherProjectDimVal.getDimVal())) {
                        continue;
                    }
                    boolean containsSub = otherProjectDimVal.isContainsSub();
                    String dimValName = dimValueMap.get(dimId).get(otherProjectDimVal.getDimVal()).getLeft();
                    dimValStr.append(dimValName).append(containsSub ? RoleLogBaseService.getInstance().getContainSubStr() : "").append(",");
                }
                // Drops the trailing comma of the last value and closes the block with a line
                // break, so every block in dimGroupVal ends in "\n".
                String substring = dimValStr.substring(0, dimValStr.length() - 1);
                substring = substring + "\n";
                dimGroupVal.add(substring);
            }
            // Each group adds one inner list, even when the group has no dimensions.
            dimGroupDisNameList.add(dimGroupVal);
        }
    }



    /**
     * Appends one row per field-permission parameter to "rangefieldentry". Application, entity,
     * property key and field name are copied straight from the parameter. The permission text
     * comes from RoleAssignLogBussinessHelper.getUserRoleFieldString and goes to the before column
     * for "userRoleDelete" and to the after column otherwise.
     */
    protected void dealWithFieldPerm(DynamicObject dyn, UserRoleAssignParam afterRoleAssignInfo, String operationType) {
        List<EntityFieldPermParam> fieldPermParams = afterRoleAssignInfo.getDataRangeParam().getFieldPermParams();
        DynamicObjectCollection rangeFieldEntry = dyn.getDynamicObjectCollection("rangefieldentry");
        for (EntityFieldPermParam fieldPermParam : fieldPermParams) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
            entryDyna.set("rolefield_bizapp", fieldPermParam.getAppId());
            entryDyna.set("rolefield_entitytype", fieldPermParam.getEntityNumber());
            entryDyna.set("rolefield_propkey", fieldPermParam.getPropKey());
            entryDyna.set("rolefield_propname", fieldPermParam.getFieldName());
            if (HRStringUtils.equals(operationType, "userRoleDelete")) {
                entryDyna.set("rolefield_afterdata", "");
                entryDyna.set("rolefield_beforedata", RoleAssignLogBussinessHelper.getUserRoleFieldString(fieldPermParam));
                entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getDelStr());
            } else {
                entryDyna.set("rolefield_beforedata", "");
                entryDyna.set("rolefield_afterdata", RoleAssignLogBussinessHelper.getUserRoleFieldString(fieldPermParam));
                entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getAddStr());
            }
            rangeFieldEntry.add(entryDyna);
        }
    }
    /**
     * Writes the permission file, role id, role name and role number onto the log object, then
     * returns the log's header values keyed by RoleAssignFieldEnum. The permission file is read
     * from "hrcs_userpermfile" by id and supplies the user's name and number and the business-unit
     * org name. The role comes from RoleAssignLogBussinessHelper.getRoleById.
     */
    protected HashMap<Object, Object> getBaseDataFieldMap(UserRoleAssignParam beforeRoleAssignInfo, DynamicObject dyn) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        DynamicObject permFile = helper.queryOne(beforeRoleAssignInfo.getPermFileId());
        dyn.set("permfile", permFile);
        dyn.set("role", beforeRoleAssignInfo.getRoleId());
        DynamicObject role = RoleAssignLogBussinessHelper.getRoleById(beforeRoleAssignInfo.getRoleId());
        dyn.set("rolename", role.getLocaleString("name").getLocaleValue());
        dyn.set("rolenumber", role.getString("number"));
        DynamicObject user = permFile.getDynamicObject("user");
        // "1" marks a custom data range and "0" one that follows the role; the flag only selects
        // which localized label is stored.
        String dataProperty = beforeRoleAssignInfo.isCustomData() ? "1" : "0";
        HashMap<Object, Object> baseDataFieldMap = Maps.newHashMapWithExpectedSize(16);
        baseDataFieldMap.put(RoleAssignFieldEnum.name, user.getLocaleString("name").getLocaleValue());
        baseDataFieldMap.put(RoleAssignFieldEnum.number, user.getString("number"));
        // When the permission file has no org name, the business-unit value is an empty string.
        baseDataFieldMap.put(RoleAssignFieldEnum.hrbu, permFile.getLocaleString("org.name") == null ? "" : permFile.getLocaleString("org.name").toString());
        baseDataFieldMap.put(RoleAssignFieldEnum.rolename, role.getLocaleString("name").getLocaleValue());
        baseDataFieldMap.put(RoleAssignFieldEnum.rolenumber, role.getString("number"));
        // The source type code is stored as its RoleAssignSourceTypeEnum description, while the
        // scheme name is stored as given.
        String sourceType = beforeRoleAssignInfo.getAssignSource().getSourceType();
        baseDataFieldMap.put(RoleAssignFieldEnum.sourcetype, RoleAssignSourceTypeEnum.getDescription(sourceType));
        baseDataFieldMap.put(RoleAssignFieldEnum.sourcebd, beforeRoleAssignInfo.getAssignSource().getSchemeName());
        if (HRStringUtils.equals("1", dataProperty)) {
            baseDataFieldMap.put(RoleAssignFieldEnum.dataproperty, ResManager.loadKDString("自定义数据范围", "RoleAssignAddLogHandler_0", "hrmp-hrcs-business", new Object[0]));
        } else {
            baseDataFieldMap.put(RoleAssignFieldEnum.dataproperty, ResManager.loadKDString("与角色数据范围一致", "RoleAssignAddLogHandler_1", "hrmp-hrcs-business", new Object[0]));
        }
        // Both ends are formatted with DatePattern.YYYY_MM_DD and stored as "start~end"; when
        // either formatted end is null, the range is an empty string.
        String startDate = DateUtils.dateToString(beforeRoleAssignInfo.getValidStart(), DatePattern.YYYY_MM_DD);
        String endDate = DateUtils.dateToString(beforeRoleAssignInfo.getValidEnd(), DatePattern.YYYY_MM_DD);
        if (startDate != null && endDate != null) {
            baseDataFieldMap.put(RoleAssignFieldEnum.effectivedaterange, startDate + "~" + endDate);
        } else {
            baseDataFieldMap.put(RoleAssignFieldEnum.effectivedaterange, "");
        }
        return baseDataFieldMap;
    }



}
