/*
 * Turns role-member selections into UserRoleAssignParam objects for three cases: a plain batch
 * assignment, an update that also carries the prior assignment, and a custom assignment with a
 * full data range. That data range covers org scope, dimension groups, external dimension groups,
 * entity data rules, base-data rules and field permissions. Every entry point stamps an
 * AssignSource from buildAssignSource and reads the assigning user from RequestContext, so it must
 * run on a thread with a request context. The prior state is rebuilt by
 * buildBeforeUserRoleAssignParams, which reads the hrcs_userrolerelat row and, when customenable
 * is "1", fills the data range through getUserRoleAssignParam. In the custom builders every
 * business-capability model writes into the same rule and field lists held by one
 * PermDataRangeParam.
 */
package kd.hr.hrcs.bussiness.service.perm.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.AssignSource;
import kd.hr.hbp.common.model.perm.DimGroupParam;
import kd.hr.hbp.common.model.perm.DimValueParam;
import kd.hr.hbp.common.model.perm.EntityBdDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityDataRuleParam;
import kd.hr.hbp.common.model.perm.EntityFieldPermParam;
import kd.hr.hbp.common.model.perm.PermDataRangeParam;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.RoleMemberService;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberDetailModel;
import kd.hr.hrcs.common.constants.perm.RoleMemberModel;

/**
 * Stateless holder of static builders; the logger is its only field, and every builder returns new
 * objects per call.
 */
public class RoleAssignParamBuilder {

    private static final Log LOGGER = LogFactory.getLog(RoleAssignParamBuilder.class);

    /**
     * 新增赋权参数构建
     */
    public static List<UserRoleAssignParam> buildNewAssignParamBatch(String roleId, List<Long> permFileIds,
            Date validStart, Date validEnd, String operationType, String pageSource) {
        // A null or empty ID list yields a new empty list, so no RoleMemberModel is built and the
        // overload below is never reached.
        if (CollectionUtils.isEmpty(permFileIds)) {
            return Lists.newArrayList();
        }
        // Each perm file becomes one detail with the same validity window, passing "0" and 0L as
        // given; for example IDs [101, 102] give two details, both running from validStart to
        // validEnd.
        List<RoleMemberDetailModel> details = permFileIds.stream()
                .map(permFileId -> new RoleMemberDetailModel(permFileId, validStart, validEnd, "0", 0L))
                .collect(Collectors.toList());
        RoleMemberModel roleMember = new RoleMemberModel(roleId, details);
        // Delegating keeps both overloads on one loop, so both produce params the same way, each
        // with its own AssignSource.
        return buildNewAssignParamBatch(roleMember, operationType, pageSource);
    }

    /**
     * 批量赋权
     */
    public static List<UserRoleAssignParam> buildNewAssignParamBatch(RoleMemberModel roleMember, String operationType,
            String pageSource) {
        // A null model gives an empty list; otherwise the result has exactly one param per detail,
        // in detail order.
        if (Objects.isNull(roleMember)) {
            return Lists.newArrayList();
        }
        List<UserRoleAssignParam> userRoleAssignParams = Lists.newArrayListWithExpectedSize(16);
        for (RoleMemberDetailModel memberDetail : roleMember.getDetails()) {
            // The role ID comes from the model and the validity window from each detail; the
            // current user is read from RequestContext for every param.
            UserRoleAssignParam param = new UserRoleAssignParam(memberDetail.getPermFileId(),
                    roleMember.getRoleId(), memberDetail.getValidStart(), memberDetail.getValidEnd(),
                    RequestContext.get().getCurrUserId());
            // Each param gets its own AssignSource, as the assignment later sets its relation id.
            param.setAssignSource(buildAssignSource(operationType, pageSource));
            userRoleAssignParams.add(param);
        }
        return userRoleAssignParams;
    }

    /**
     * 修改赋权参数构建
     */
    public static UserRoleAssignParam buildUpdateAssignParamSingle(String roleId, Long permFileId, Date validStart, Date validEnd,
            String operationType, Long relationIdBefore, String pageSource) {
        // This param describes the new state; the prior state, if any, is attached below as a
        // separate param.
        UserRoleAssignParam assignParam = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, RequestContext.get().getCurrUserId());
        AssignSource assignSource = buildAssignSource(operationType, pageSource);
        assignParam.setAssignSource(assignSource);
        // 构建之前赋权信息
        if (relationIdBefore != null && relationIdBefore != 0) {
            // Loads the existing hrcs_userrolerelat row by primary key; its customenable value
            // decides how much of the prior state is rebuilt.
            HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
            DynamicObject relateDyBefore = USER_ROLE_RE_HELPER.queryOne(relationIdBefore);

            String customenable = relateDyBefore.getString("customenable");
            // For a custom prior assignment the full rebuild is used, including the data range;
            // that method returns null when it fails, so the before-param may be set to null.
            if (HRStringUtils.equals("1", customenable)) {
                UserRoleAssignParam userRoleAssignParam = buildBeforeUserRoleAssignParams(roleId, relationIdBefore);
                assignParam.setUserRoleAssignParamBefore(userRoleAssignParam);
            } else {
                // For a non-custom prior assignment only a light param is built: perm file,
                // validity window and source fields, with no data range and no custom flag.
                long permFileIdBefore = relateDyBefore.getLong("permfile.id");
                Date validStartBefore = relateDyBefore.getDate("validstart");
                Date validEndBefore = relateDyBefore.getDate("validend");
                UserRoleAssignParam beforeParam = new UserRoleAssignParam(permFileIdBefore, roleId, validStartBefore,
                        validEndBefore, RequestContext.get().getCurrUserId());
                // Fills the source object the new param already holds, rather than calling
                // buildAssignSource, so it records where the prior row came from: relation row,
                // source type, init record and scheme.
                AssignSource beforeAssignSource = beforeParam.getAssignSource();
                beforeAssignSource.setRelateId(relationIdBefore);
                beforeAssignSource.setSourceType(relateDyBefore.getString("sourcetype"));
                beforeAssignSource.setInitRecordId(relateDyBefore.getLong("initrecord.id"));
                beforeAssignSource.setSchemeId(relateDyBefore.getLong("scheme.id"));
                assignParam.setUserRoleAssignParamBefore(beforeParam);
            }
        }

        return assignParam;
    }

    /**
     * The operation type alone picks the source type: "userRoleCopy" gives "2" and any other value
     * gives "1". otherInfo is set only for a copy coming from "mservice". For example
     * ("userRoleCopy", "mservice") gives "2" plus "copyUserRole", and ("userRoleCopy", "pc") gives
     * "2" with no otherInfo. Page source and operation type are always copied as given.
     */
    private static AssignSource buildAssignSource(String operationType, String pageSource) {
        AssignSource assignSource = new AssignSource();
        if (HRStringUtils.equals(operationType, "userRoleCopy")) {
            assignSource.setSourceType("2");
            if (HRStringUtils.equals(pageSource, "mservice")) {
                assignSource.setOtherInfo("copyUserRole");
            }
        } else {
            assignSource.setSourceType("1");
        }
        assignSource.setPageSource(pageSource);
        assignSource.setObType(operationType);
        return assignSource;
    }

    /**
     * 赋权参数构建(自定义)
     */
    public static List<UserRoleAssignParam> buildAssignParamCustomSingle(String roleId,
            long permFileId,
            Date validStart,
            Date validEnd,
            List<RoleDataPermModel> models,
            Map<String, UserRoleFieldPermInfo> fieldPermInfo,
            String operationType,
            Long beforeRelateId,
            String pageSource) {
        // Builds one custom param from the role's data-permission models and field permissions.
        // Any exception inside is logged and an empty list is returned instead of the one-element
        // list.
        try {
            UserRoleAssignParam param = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, RequestContext.get().getCurrUserId());
            // 设置为自定义数据
            param.setCustomData(true);

            AssignSource assignSource = buildAssignSource(operationType, pageSource);
            param.setAssignSource(assignSource);

            // 构建之前赋权信息
            if (beforeRelateId != null && beforeRelateId != 0) {
               // The prior custom state is rebuilt from its relation row and can be null when that
               // rebuild failed.
               param.setUserRoleAssignParamBefore(buildBeforeUserRoleAssignParams(roleId, beforeRelateId));
            }

            // The four collections are passed into PermDataRangeParam while still empty and are
            // filled later through these local references, so the loops below fill the data range
            // in place.
            Map<Long, UserBucaPermDataParam> bucaPermData = Maps.newHashMapWithExpectedSize(16);
            List<EntityDataRuleParam> dataRuleParams = Lists.newArrayListWithExpectedSize(16);
            List<EntityBdDataRuleParam> bdDataRuleParams = Lists.newArrayListWithExpectedSize(16);
            List<EntityFieldPermParam> fieldPermParams = Lists.newArrayListWithExpectedSize(16);
            PermDataRangeParam dataRangeParam = new PermDataRangeParam(bucaPermData,
                    dataRuleParams, bdDataRuleParams, fieldPermParams);
            param.setDataRangeParam(dataRangeParam);

            // Each model adds one UserBucaPermDataParam keyed by getHrBuCaFunc. If two models
            // share a key, the later one replaces the earlier in the map, but the rule params of
            // both stay in the shared lists.
            for (RoleDataPermModel model : models) {
                UserBucaPermDataParam bucaDataParam = new UserBucaPermDataParam();
                bucaDataParam.setBucaId(model.getHrBuCaFunc());
                bucaPermData.put(model.getHrBuCaFunc(), bucaDataParam);

                // 人员权限
                Map<String, Map<String, Object>> orgMaps = model.getOrgMap();
                // Each org entry must hold "id" as a numeric String and "includeSub" as a Boolean;
                // for example {"id":"1001","includeSub":true} becomes 1001 → true. A different
                // type or a non-numeric id throws, which ends in the empty-list result.
                Map<Long, Boolean> orgInfosParam = Maps.newHashMapWithExpectedSize(orgMaps.size());
                for (Map<String, Object> orgMap : orgMaps.values()) {
                    orgInfosParam.put(Long.parseLong((String) orgMap.get("id")), (Boolean) orgMap.get("includeSub"));
                }
                bucaDataParam.setOrgInfos(orgInfosParam);

                // 维度规则
                Map<String, DimGrpModel> dimGroupMap = model.getDimGroupMap();
                // The list is attached before it is filled, so every group added below is visible
                // through bucaDataParam.
                List<DimGroupParam> userDimGroupData = Lists.newArrayListWithExpectedSize(dimGroupMap.size());
                bucaDataParam.setUserDimGroupData(userDimGroupData);
                for (DimGrpModel groupModel : dimGroupMap.values()) {
                    Map<String, DimModel> dimMap = groupModel.getDimMap();
                    DimGroupParam groupParam = new DimGroupParam();
                    // 这里不设置groupCount和relation
                    Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimMap.size());
                    groupParam.setDimValuesMap(dimValuesMap);
                    for (DimModel dimModel : dimMap.values()) {
                        String dimId = dimModel.getDimId();
                        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                        // When limit is "1", the selected values are ignored and the dimension
                        // gets one value with all = true; for example dimId "12" becomes {12:
                        // [all]}.
                        if (HRStringUtils.equals(dimModel.getLimit(), "1")) {
                            // 维度不受限，只setall true
                            DimValueParam dimValueParam = new DimValueParam();
                            dimValueParam.setAll(true);
                            dimValuesMap.put(Long.parseLong(dimId), Lists.newArrayList(dimValueParam));
                            continue;
                        }
                        // Each selected value becomes one DimValueParam with all = false, carrying
                        // its id, its includeSub flag and the optional fields below.
                        List<DimValueParam> dimValueParams = Lists.newArrayListWithExpectedSize(dimValues.size());
                        for (Map<String, Object> dimValue : dimValues.values()) {
                            DimValueParam dimValueParam = new DimValueParam();
                            dimValueParam.setAll(false);
                            dimValueParam.setDimVal((String) dimValue.get("id"));
                            dimValueParam.setContainsSub((Boolean) dimValue.get("includeSub"));
                            // structProject is accepted in three forms: a Map with an "id" entry,
                            // a DynamicObject whose primary key is a Long, or any object whose
                            // text parses as a long, for example "300" → 300L. A missing value
                            // leaves the field unset.
                            Object structProject = dimValue.get("structProject");
                            if (Objects.nonNull(structProject)) {
                                if (structProject instanceof Map) {
                                    dimValueParam.setStructProject(Long.parseLong(((Map<?, ?>) structProject).get("id").toString()));
                                } else if (structProject instanceof DynamicObject) {
                                    dimValueParam.setStructProject((Long) ((DynamicObject) structProject).getPkValue());
                                } else {
                                    dimValueParam.setStructProject(Long.parseLong(structProject.toString()));
                                }
                            }
                            // valueType falls back to "1" only when the key is absent.
                            // dynamicCondition that is missing or empty becomes 0, so "" → 0L and
                            // "77" → 77L.
                            dimValueParam.setValType((String) dimValue.getOrDefault("valueType", "1"));
                            String dynaCondStr = (String) dimValue.get("dynamicCondition");
                            if (HRStringUtils.isEmpty(dynaCondStr)) {
                                dynaCondStr = "0";
                            }
                            dimValueParam.setDynaCondId(Long.parseLong(dynaCondStr));
                            dimValueParams.add(dimValueParam);
                        }
                        // Keyed by the parsed dimension ID, so two dimension models with the same
                        // ID in one group leave only the later list.
                        dimValuesMap.put(Long.parseLong(dimId), dimValueParams);
                    }

                    userDimGroupData.add(groupParam);
                }
                // 外部维度
                List<DimGroupParam> dimGroupParamList = buildUserReDimGroupParamList(model);
                bucaDataParam.setUserExDimGroupData(dimGroupParamList);

                // 数据规则
                Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
                if (!CollectionUtils.isEmpty(appEntity2DataRules)) {
                    for (Map.Entry<String, RoleDataRuleMainModel> entityEntry : appEntity2DataRules.entrySet()) {
                        String appEntityKey = entityEntry.getKey();
                        // Keys have the form "appId#entityNumber"; for example "app1#entity1"
                        // gives appId "app1" and entityNumber "entity1". A key without "#" makes
                        // split[1] throw.
                        String[] split = appEntityKey.split("#");
                        String appId = split[0];
                        String entityNumber = split[1];
                        RoleDataRuleMainModel drModel = entityEntry.getValue();
                        Map<String, RoleDataRuleEntryModel> dataRuleMap = drModel.getDataRuleMap();
                        Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = drModel.getBdDataRuleMap();

                        for (Map.Entry<String, RoleDataRuleEntryModel> entry : dataRuleMap.entrySet()) {
                            // Entries keyed "emptyFlag" are skipped here and in the base-data map
                            // below, so they never become rule params.
                            if (HRStringUtils.equals(entry.getKey(), "emptyFlag")) {
                                continue;
                            }
                            RoleDataRuleEntryModel drEntryModel = entry.getValue();
                            // One EntityDataRuleParam is added per permission item, and all of
                            // them share the entry's rule; for example rule "55" with items [a, b]
                            // adds two params, both with rule 55.
                            for(String permItemId :drEntryModel.getPermItem()) {
                                EntityDataRuleParam drParam = new EntityDataRuleParam(
                                        appId,
                                        entityNumber,
                                        permItemId,
                                        Long.parseLong( drEntryModel.getDataRuleId() ));

                                dataRuleParams.add(drParam);
                            }
                        }
                        for (Map.Entry<String, RoleBdDataRuleEntryModel> entry : bdDataRuleMap.entrySet()) {
                            if (HRStringUtils.equals(entry.getKey(), "emptyFlag")) {
                                continue;
                            }
                            RoleBdDataRuleEntryModel bdEntryModel = entry.getValue();
                            // Base-data rules give exactly one param per entry, carrying the
                            // property and its number; they are not split by permission item.
                            EntityBdDataRuleParam bdParam = new EntityBdDataRuleParam(
                                    appId,
                                    entityNumber,
                                    bdEntryModel.getProperty(),
                                    bdEntryModel.getPropertyNum(),
                                    Long.parseLong( bdEntryModel.getDataRuleId() ));

                            bdDataRuleParams.add(bdParam);
                        }
                    }
                }
            }
            // 字段权限
            if (!CollectionUtils.isEmpty(fieldPermInfo)) {
                for (Map.Entry<String, UserRoleFieldPermInfo> fieldPermMap : fieldPermInfo.entrySet()) {
                    String[] entityTypeInfo = fieldPermMap.getKey().split("@");
                    UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermMap.getValue();
                    List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
                    if (CollectionUtils.isEmpty(fieldList)) {
                        continue;
                    }
                    for (FieldPermModel field : fieldList) {
                        EntityFieldPermParam fieldPermParam = new EntityFieldPermParam();
                        fieldPermParam.setAppId(entityTypeInfo[0]);
                        fieldPermParam.setEntityNumber(entityTypeInfo[1]);
                        fieldPermParam.setPropKey(field.getFiledNum());
                        // 适配单据组件参数适配
                        fieldPermParam.setCanRead(Boolean.TRUE.equals(convertFieldValue(field.getIsBanRead())));
                        fieldPermParam.setCanWrite(Boolean.TRUE.equals(convertFieldValue(field.getIsBanWrite())));
                        fieldPermParam.setFieldName(field.getFiledName());

                        fieldPermParams.add(fieldPermParam);
                    }
                }
            }
            // Reached only if every step succeeded; the list holds the single param with its data
            // range fully filled.
            return Lists.newArrayList(param);
        } catch (Exception ex) {
            LOGGER.error("CommonRoleAssignUser buildUserRoleAssignParams error.", ex);
        }
        return Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * Converts the model's external dimension groups. Only explicitly selected values are kept:
     * there is no "all" shortcut, and no value type or dynamic condition is set.
     */
    private static List<DimGroupParam> buildUserReDimGroupParamList(RoleDataPermModel model) {
        Map<String, DimGrpModel> dimGroupMap = model.getReDimGroupMap();
        List<DimGroupParam> userDimGroupData = Lists.newArrayListWithExpectedSize(dimGroupMap.size());
        for (DimGrpModel groupModel : dimGroupMap.values()) {
            Map<String, DimModel> dimMap = groupModel.getDimMap();
            DimGroupParam groupParam = new DimGroupParam();
            // 这里不设置groupCount和relation
            Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimMap.size());

            for (DimModel dimModel : dimMap.values()) {
                String dimId = dimModel.getDimId();
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                // A dimension with no selected values is skipped entirely, so it has no key in the
                // group map.
                if (dimValues.isEmpty()) {
                    continue;
                }
                List<DimValueParam> dimValueParams = Lists.newArrayListWithExpectedSize(dimValues.size());
                for (Map<String, Object> dimValue : dimValues.values()) {
                    DimValueParam dimValueParam = new DimValueParam();
                    dimValueParam.setAll(false);
                    dimValueParam.setDimVal((String) dimValue.get("id"));
                    dimValueParam.setContainsSub((Boolean) dimValue.get("includeSub"));
                    Object structProject = dimValue.get("structProject");
                    if (Objects.nonNull(structProject)) {
                        if (structProject instanceof Map) {
                            dimValueParam.setStructProject(Long.parseLong(((Map<?, ?>) structProject).get("id").toString()));
                        } else if (structProject instanceof DynamicObject) {
                            dimValueParam.setStructProject((Long) ((DynamicObject) structProject).getPkValue());
                        } else {
                            dimValueParam.setStructProject(Long.parseLong(structProject.toString()));
                        }
                    }
                    dimValueParams.add(dimValueParam);
                }
                dimValuesMap.put(Long.parseLong(dimId), dimValueParams);
            }
            // The map is attached, and the group added, only when at least one dimension survived,
            // so groups with nothing selected never reach the result.
            if (!dimValuesMap.isEmpty()) {
                groupParam.setDimValuesMap(dimValuesMap);
                userDimGroupData.add(groupParam);
            }
        }
        return userDimGroupData;
    }


    /**
     * 构建之前赋权信息
     */
    public static UserRoleAssignParam buildBeforeUserRoleAssignParams(String roleId, Long relationId) {
        // Rebuilds the assignment stored in one hrcs_userrolerelat row: validity window, source
        // fields, custom flag and, for custom rows, the full data range. Any failure is logged and
        // null is returned.
        try {
            HRBaseServiceHelper USER_ROLE_RE_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
            // 查user_role_relate
            DynamicObject relateDy = USER_ROLE_RE_HELPER.queryOne(relationId);
            // The row's perm file, validity window and customenable value are read before the
            // field permissions and models are loaded for the same relation.
            long permFileId = relateDy.getLong("permfile.id");

            Date validStart = relateDy.getDate("validstart");
            Date validEnd = relateDy.getDate("validend");
            String customEnable = relateDy.getString("customenable");
            // 构造字段权限参数
            Map<String, UserRoleFieldPermInfo> fieldPermInfo = RoleMemberService.getUserFieldPermInfoFromDatabase(null, null, relationId);

            // The role ID comes from the caller, not from the row; only the user-side fields are
            // taken from the relation row.
            UserRoleAssignParam param = new UserRoleAssignParam(permFileId, roleId, validStart, validEnd, RequestContext.get().getCurrUserId());

            // The custom flag is true only when customenable is exactly "1". A null value makes
            // equals throw, so the method returns null.
            param.setCustomData(customEnable.equals("1"));

            // Copies the raw source fields from the row first; the helper call below may then
            // adjust the source type and scheme name for this relation.
            AssignSource assignSource = param.getAssignSource();
            assignSource.setRelateId(relationId);
            assignSource.setSourceType(relateDy.getString("sourcetype"));
            assignSource.setInitRecordId(relateDy.getLong("initrecord.id"));
            assignSource.setSchemeId(relateDy.getLong("scheme.id"));
            RoleAssignLogBussinessHelper.setSourceTypeAndSchemeName(assignSource, relationId);

            // The role member's custom data-permission models for this relation feed the data
            // range built in getUserRoleAssignParam.
            List<RoleDataPermModel> models = RoleMemberAssignSaveService.getRoleMemberInfoCustom(relationId);
            return getUserRoleAssignParam(relationId, customEnable, fieldPermInfo, param, models);
        } catch (Exception ex) {
            LOGGER.error("CommonRoleAssignUser buildUserRoleAssignParams error.", ex);
        }
        return null;
    }

    /**
     * Returns the given param unchanged when there are no models or the row is not custom.
     * Otherwise it fills a new data range with the same conversion as
     * buildAssignParamCustomSingle, apart from the external dimensions.
     */
    private static UserRoleAssignParam getUserRoleAssignParam(Long relationId, String customEnable, Map<String, UserRoleFieldPermInfo> fieldPermInfo, UserRoleAssignParam param, List<RoleDataPermModel> models) {
        if (CollectionUtils.isEmpty(models)) {
            LOGGER.info("buildBeforeUserRoleAssignParams is empty relationId={}", relationId);
            return param;
        }
        // Checked after the model check, so only an empty model list is logged; customEnable must
        // not be null here.
        if (!customEnable.equals("1")) {
            return param;
        }

        // As in the custom builder, these collections go into the data range empty and are filled
        // in place by the loops below.
        Map<Long, UserBucaPermDataParam> bucaPermData = Maps.newHashMapWithExpectedSize(16);
        List<EntityDataRuleParam> dataRuleParams = Lists.newArrayListWithExpectedSize(16);
        List<EntityBdDataRuleParam> bdDataRuleParams = Lists.newArrayListWithExpectedSize(16);
        List<EntityFieldPermParam> fieldPermParams = Lists.newArrayListWithExpectedSize(16);
        PermDataRangeParam dataRangeParam = new PermDataRangeParam(bucaPermData,
                dataRuleParams, bdDataRuleParams, fieldPermParams);
        param.setDataRangeParam(dataRangeParam);

        // One capability entry per model, keyed by getHrBuCaFunc; a repeated key keeps only the
        // last entry in the map.
        for (RoleDataPermModel model : models) {
            UserBucaPermDataParam bucaDataParam = new UserBucaPermDataParam();
            bucaDataParam.setBucaId(model.getHrBuCaFunc());
            bucaPermData.put(model.getHrBuCaFunc(), bucaDataParam);

            // 人员权限
            Map<String, Map<String, Object>> orgMaps = model.getOrgMap();
            Map<Long, Boolean> orgInfosParam = Maps.newHashMapWithExpectedSize(orgMaps.size());
            for (Map<String, Object> orgMap : orgMaps.values()) {
                // The same format rule applies as in the custom builder: "id" must be a numeric
                // String and "includeSub" a Boolean.
                orgInfosParam.put(Long.parseLong((String) orgMap.get("id")), (Boolean) orgMap.get("includeSub"));
            }
            bucaDataParam.setOrgInfos(orgInfosParam);

            // 维度规则
            Map<String, DimGrpModel> dimGroupMap = model.getDimGroupMap();
            List<DimGroupParam> userDimGroupData = Lists.newArrayListWithExpectedSize(dimGroupMap.size());
            bucaDataParam.setUserDimGroupData(userDimGroupData);
            for (DimGrpModel groupModel : dimGroupMap.values()) {
                Map<String, DimModel> dimMap = groupModel.getDimMap();
                DimGroupParam groupParam = new DimGroupParam();
                // 这里不设置groupCount和relation
                Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimMap.size());
                groupParam.setDimValuesMap(dimValuesMap);
                for (DimModel dimModel : dimMap.values()) {
                    String dimId = dimModel.getDimId();
                    Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                    // An unrestricted dimension, marked by limit "1", becomes a single all = true
                    // value, and its stored values are ignored.
                    if (HRStringUtils.equals(dimModel.getLimit(), "1")) {
                        // 维度不受限，只setall true
                        DimValueParam dimValueParam = new DimValueParam();
                        dimValueParam.setAll(true);
                        dimValuesMap.put(Long.parseLong(dimId), Lists.newArrayList(dimValueParam));
                        continue;
                    }
                    List<DimValueParam> dimValueParams = Lists.newArrayListWithExpectedSize(dimValues.size());
                    for (Map<String, Object> dimValue : dimValues.values()) {
                        DimValueParam dimValueParam = new DimValueParam();
                        dimValueParam.setAll(false);
                        dimValueParam.setDimVal((String) dimValue.get("id"));
                        dimValueParam.setContainsSub((Boolean) dimValue.get("includeSub"));
                        Object structProject = dimValue.get("structProject");
                        if (Objects.nonNull(structProject)) {
                            if (structProject instanceof Map) {
                                dimValueParam.setStructProject(Long.parseLong(((Map<?, ?>) structProject).get("id").toString()));
                            } else if (structProject instanceof DynamicObject) {
                                dimValueParam.setStructProject((Long) ((DynamicObject) structProject).getPkValue());
                            } else {
                                dimValueParam.setStructProject(Long.parseLong(structProject.toString()));
                            }
                        }
                        // A missing valueType falls back to "1", and a missing or empty
                        // dynamicCondition becomes 0.
                        dimValueParam.setValType((String) dimValue.getOrDefault("valueType", "1"));
                        String dynaCondStr = (String) dimValue.get("dynamicCondition");
                        if (HRStringUtils.isEmpty(dynaCondStr)) {
                            dynaCondStr = "0";
                        }
                        dimValueParam.setDynaCondId(Long.parseLong(dynaCondStr));
                        dimValueParams.add(dimValueParam);
                    }
                    dimValuesMap.put(Long.parseLong(dimId), dimValueParams);
                }

                userDimGroupData.add(groupParam);
            }
            // 外部维度
            List<DimGroupParam> reUserDimGroupData = getReUserDimGroupData(model.getReDimGroupMap());
            // External dimensions come from getReUserDimGroupData. It keeps dimensions with no
            // values as empty lists and keeps groups with no dimensions, unlike
            // buildUserReDimGroupParamList.
            bucaDataParam.setUserExDimGroupData(reUserDimGroupData);

            // 数据规则
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
            if (!CollectionUtils.isEmpty(appEntity2DataRules)) {
                for (Map.Entry<String, RoleDataRuleMainModel> entityEntry : appEntity2DataRules.entrySet()) {
                    String appEntityKey = entityEntry.getKey();
                    // The key must contain "#"; otherwise split[1] throws, and the caller returns
                    // null.
                    String[] split = appEntityKey.split("#");
                    String appId = split[0];
                    String entityNumber = split[1];
                    RoleDataRuleMainModel drModel = entityEntry.getValue();
                    Map<String, RoleDataRuleEntryModel> dataRuleMap = drModel.getDataRuleMap();
                    Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = drModel.getBdDataRuleMap();

                    for (Map.Entry<String, RoleDataRuleEntryModel> entry : dataRuleMap.entrySet()) {
                        if (HRStringUtils.equals(entry.getKey(), "emptyFlag")) {
                            continue;
                        }
                        RoleDataRuleEntryModel drEntryModel = entry.getValue();
                        // One data rule param is added per permission item, all sharing the
                        // entry's rule.
                        for(String permItemId :drEntryModel.getPermItem()) {
                            EntityDataRuleParam drParam = new EntityDataRuleParam(
                                    appId,
                                    entityNumber,
                                    permItemId,
                                    Long.parseLong( drEntryModel.getDataRuleId() ));

                            dataRuleParams.add(drParam);
                        }
                    }
                    for (Map.Entry<String, RoleBdDataRuleEntryModel> entry : bdDataRuleMap.entrySet()) {
                        if (HRStringUtils.equals(entry.getKey(), "emptyFlag")) {
                            continue;
                        }
                        RoleBdDataRuleEntryModel bdEntryModel = entry.getValue();
                        // One base-data rule param is added per non-"emptyFlag" entry.
                        EntityBdDataRuleParam bdParam = new EntityBdDataRuleParam(
                                appId,
                                entityNumber,
                                bdEntryModel.getProperty(),
                                bdEntryModel.getPropertyNum(),
                                Long.parseLong( bdEntryModel.getDataRuleId() ));

                        bdDataRuleParams.add(bdParam);
                    }
                }
            }
        }
        // 字段权限
        if (!CollectionUtils.isEmpty(fieldPermInfo)) {
            for (Map.Entry<String, UserRoleFieldPermInfo> fieldPermMap : fieldPermInfo.entrySet()) {
                // The key is split on "@" into app ID and entity number; entries with no field
                // list are skipped.
                String[] entityTypeInfo = fieldPermMap.getKey().split("@");
                UserRoleFieldPermInfo userRoleFieldPermInfo = fieldPermMap.getValue();
                List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
                if (CollectionUtils.isEmpty(fieldList)) {
                    continue;
                }
                for (FieldPermModel field : fieldList) {
                    EntityFieldPermParam fieldPermParam = new EntityFieldPermParam();
                    fieldPermParam.setAppId(entityTypeInfo[0]);
                    fieldPermParam.setEntityNumber(entityTypeInfo[1]);
                    fieldPermParam.setPropKey(field.getFiledNum());
                    // 适配单据组件参数适配
                    fieldPermParam.setCanRead(Boolean.TRUE.equals(convertFieldValue(field.getIsBanRead())));
                    fieldPermParam.setCanWrite(Boolean.TRUE.equals(convertFieldValue(field.getIsBanWrite())));
                    fieldPermParam.setFieldName(field.getFiledName());

                    fieldPermParams.add(fieldPermParam);
                }
            }
        }
        return param;
    }

    /**
     * Converts external dimension groups exactly as stored: every group and every dimension is
     * kept, even with no values. Each value has all = false and carries its id, includeSub and
     * optional structProject.
     */
    private static List<DimGroupParam> getReUserDimGroupData(Map<String, DimGrpModel> dimGroupMap) {
        List<DimGroupParam> userDimGroupData = Lists.newArrayListWithExpectedSize(dimGroupMap.size());
        for (DimGrpModel groupModel : dimGroupMap.values()) {
            Map<String, DimModel> dimMap = groupModel.getDimMap();
            DimGroupParam groupParam = new DimGroupParam();
            // 这里不设置groupCount和relation
            Map<Long, List<DimValueParam>> dimValuesMap = Maps.newHashMapWithExpectedSize(dimMap.size());
            groupParam.setDimValuesMap(dimValuesMap);
            for (DimModel dimModel : dimMap.values()) {
                String dimId = dimModel.getDimId();
                Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
                List<DimValueParam> dimValueParams = Lists.newArrayListWithExpectedSize(dimValues.size());
                for (Map<String, Object> dimValue : dimValues.values()) {
                    DimValueParam dimValueParam = new DimValueParam();
                    dimValueParam.setAll(false);
                    dimValueParam.setDimVal((String) dimValue.get("id"));
                    dimValueParam.setContainsSub((Boolean) dimValue.get("includeSub"));
                    Object structProject = dimValue.get("structProject");
                    // structProject is read from a Map's "id", from a DynamicObject's Long primary
                    // key, or by parsing its text; when absent it stays unset.
                    if (Objects.nonNull(structProject)) {
                        if (structProject instanceof Map) {
                            dimValueParam.setStructProject(Long.parseLong(((Map<?, ?>) structProject).get("id").toString()));
                        } else if (structProject instanceof DynamicObject) {
                            dimValueParam.setStructProject((Long) ((DynamicObject) structProject).getPkValue());
                        } else {
                            dimValueParam.setStructProject(Long.parseLong(structProject.toString()));
                        }
                    }
                    dimValueParams.add(dimValueParam);
                }
                // Keyed by the parsed dimension ID; a dimension with no values still gets an entry
                // holding an empty list.
                dimValuesMap.put(Long.parseLong(dimId), dimValueParams);
            }

            userDimGroupData.add(groupParam);

        }
        return userDimGroupData;
    }

    /**
     * Maps a ban flag to an allow flag: "true"/"1" gives false, "false"/"0" gives true, and
     * anything else gives null. isBan must not be null, because a switch on a null String throws
     * NullPointerException.
     */
    private static Boolean convertFieldValue(String isBan) {
        switch (isBan) {
            case "true":
            case "1":
                return false;
            case "false":
            case "0":
                return true;
            default:
                return null;
        }
    }
}
