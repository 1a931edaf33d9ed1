/*
 * Decides, for one authorization scheme and one action, whether each person and each of their
 * assignments satisfies the scheme's rule condition, and stores the outcome on the scheme.
 * schemeMatchRule parses the condition and collects the rule parameters it needs. It then calls
 * buildSingleMatchBizData once per person or assignment to gather parameter values from entity
 * queries, application services and upstream-linked parameters, expanded into a cartesian product
 * of value rows. fillBoId and replaceOrgLongNum rewrite those rows and the condition in place
 * before PermRuleMatchService evaluates them. Match results, value rows and a record of every
 * parameter calculation are written back onto the DynaScheme, in the assign or cancel slot chosen
 * by authAction.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler.PermRuleMatchService;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.bussiness.util.PermRuleValidateUtil;
import kd.hr.hrcs.common.model.perm.AssignmentInfo;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaRuleParam;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.RuleParamCalResult;
import kd.sdk.hr.hbp.business.extpoint.permission.dyna.RuleMatchEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * description: 规则比对服务
 *
 */
public class DynaSchemeMatchService {
    private static final Log LOGGER = LogFactory.getLog(DynaSchemeMatchService.class);

    /**
     * Copies each person and each of its assignments, stamping every copy with the same match flag
     * and message; the input objects are not modified. For a person whose assignment set is null
     * or empty, setAssignmentInfoSet is not called on the copy.
     */
    private static List<PersonInfo> clonePersonInfos(List<PersonInfo> personInfos, Boolean isMatch, String matchMsg) {
        List<PersonInfo> dealedPersonInfos = Lists.newArrayListWithExpectedSize(personInfos.size());
        for (PersonInfo personInfo : personInfos) {
            PersonInfo dealedPersonInfo = personInfo.clone();
            dealedPersonInfo.setIsMatchRule(isMatch);
            dealedPersonInfo.setMatchRuleMsg(matchMsg);
            Set<AssignmentInfo> assignmentInfoSet = personInfo.getAssignmentInfoSet();
            if (CollectionUtils.isNotEmpty(assignmentInfoSet)) {
                Set<AssignmentInfo> dealedAssignmentInfoSet = Sets.newHashSetWithExpectedSize(assignmentInfoSet.size());
                for (AssignmentInfo assignmentInfo : assignmentInfoSet) {
                    AssignmentInfo dealedAssignmentInfo = (AssignmentInfo)assignmentInfo.clone();
                    dealedAssignmentInfo.setIsMatchRule(isMatch);
                    dealedAssignmentInfo.setMatchRuleMsg(matchMsg);
                    dealedAssignmentInfoSet.add(dealedAssignmentInfo);
                }
                dealedPersonInfo.setAssignmentInfoSet(dealedAssignmentInfoSet);
            }
            dealedPersonInfos.add(dealedPersonInfo);
        }
        return dealedPersonInfos;
    }

    /**
     * 预处理人员组织分配信息
     *
     * @param context           上下文信息
     * @param authAction        动作
     * @param scheme            授权方案
     * @param schemePersonInfos 某授权方案下的人员信息
     * @return 比对结果
     */
    public static List<PersonInfo> schemeMatchRule(DynaPermConsumeContext context, String authAction,
                                                   DynaScheme scheme, List<PersonInfo> schemePersonInfos) {
        // An empty condition needs no rule evaluation. For action "1" every person and assignment
        // is marked as matching, and for action "2" every one is marked as not matching with a
        // message. The result is stored on the scheme and returned at once.
        if ((HRStringUtils.isEmpty(scheme.getCondition()))) {
            if (HRStringUtils.equals(authAction, "1")) {
                List<PersonInfo> dealedPersonInfos = clonePersonInfos(schemePersonInfos, true, "");
                // 预处理结果保存下来
                scheme.setAssignDealedPersonInfos(dealedPersonInfos);
                return dealedPersonInfos;
            } else if (HRStringUtils.equals(authAction, "2")) {
                List<PersonInfo> dealedPersonInfos = clonePersonInfos(schemePersonInfos, false, ResManager.loadKDString("条件为空，需要取消。", "DynaSchemeService_2", "hrmp" + "-hrcs-business", new Object[0]));
                // 预处理结果保存下来
                scheme.setCancelDealedPersonInfos(dealedPersonInfos);
                return dealedPersonInfos;
            }
        }

        // The condition JSON is parsed here only to learn which rule parameters it references; the
        // raw string is what the match service evaluates later.
        PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(scheme.getCondition(), PermRuleConditionInfo.class);

        List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();

        // 当前环境下动态权限规则参数信息
        Map<Long, DynaRuleParam> allRuleParamMap = context.getAllRuleParamMap();

        // 方案需要规则的所有参数
        Set<Long> schemeRuleParamAllIds = Sets.newHashSetWithExpectedSize(16);
        // 方案条件中的参数id集合
        Set<Long> schemeRuleParamIds = Sets.newHashSetWithExpectedSize(16);
        // schemeRuleParamIds holds the parameters named in the condition. schemeRuleParamAllIds
        // also adds the upstream id of every linked parameter, because a linked value is read from
        // the record the upstream value points to. Example: a condition on P2, linked to P1, gives
        // ids {P2} and all ids {P2, P1}.
        for (PermConditionInfo conditionInfo : conditionList) {
            // The condition's param must be a decimal parameter id; parseLong throws on anything
            // else.
            Long ruleParamId = Long.parseLong(conditionInfo.getParam());
            schemeRuleParamIds.add(ruleParamId);
            schemeRuleParamAllIds.add(ruleParamId);
            DynaRuleParam dynaRuleParam = allRuleParamMap.get(ruleParamId);

            // 关联上游属性的也参与计算一下
            if (dynaRuleParam != null && dynaRuleParam.getIsRelatParam()) {
                schemeRuleParamAllIds.add(dynaRuleParam.getRelatRuleParamId());
            }

        }

        // 参数计算结果
        List<RuleParamCalResult> schemeRuleParamCalResults = Lists.newArrayListWithExpectedSize(16);
        // 参与规则比对的数据信息
        Map<Long, List<Map<String, Object>>> bizDataMap = Maps.newHashMapWithExpectedSize(16);
        // bizDataMap gets one list of value rows per match subject. The key is the user id for a
        // person without assignments, and the assignment id for each assignment otherwise. The
        // result loop below reads match results with the same keys, so the two loops must agree on
        // them.
        for (PersonInfo personInfo : schemePersonInfos) {
            if (!personInfo.isExistAssignment()) {
                List<RuleParamCalResult> ruleParamCalResults = Lists.newArrayListWithExpectedSize(16);
                // The calculation records are stamped with the person's own assignment id, while
                // the rows are keyed by user id.
                List<Map<String, Object>> singleMatchRuleDataParam = buildSingleMatchBizData(context, schemeRuleParamAllIds, schemeRuleParamIds, personInfo, personInfo.getAssignmentId(), ruleParamCalResults);
                bizDataMap.put(personInfo.getUserId(), singleMatchRuleDataParam);
                schemeRuleParamCalResults.addAll(ruleParamCalResults);

            } else {
                Set<AssignmentInfo> assignmentInfoSet = personInfo.getAssignmentInfoSet();
                // A person flagged as having assignments but with none loaded contributes no rows;
                // the result loop below handles this case separately.
                if (HRCollUtil.isEmpty(assignmentInfoSet)) {
                    LOGGER.warn("所有组织分配信息都没有，跳过。personInfo：{}", personInfo);
                    continue;
                }

                for (AssignmentInfo assignmentInfo : assignmentInfoSet) {
                    List<RuleParamCalResult> ruleParamCalResults = Lists.newArrayListWithExpectedSize(16);
                    // Only the assignment id differs between iterations. It goes into the
                    // calculation records, while value lookups receive the whole person.
                    List<Map<String, Object>> singleMatchRuleDataParam = buildSingleMatchBizData(context, schemeRuleParamAllIds, schemeRuleParamIds, personInfo, assignmentInfo.getAssignmentId(), ruleParamCalResults);
                    bizDataMap.put(assignmentInfo.getAssignmentId(), singleMatchRuleDataParam);
                    schemeRuleParamCalResults.addAll(ruleParamCalResults);
                }
            }
        }

        // 规则方案比对结果 (key为人员id和组织分配id)
        Map<Long, RuleMatchResponseBO> schemeMatchResponseBOMap = new HashMap<>(0);
        // 规则比对结果
        Map<Long, Map<Long, RuleMatchResponseBO>> matchRuleResultMap;
        // When nothing was calculated, for example with no persons or every person skipped, the
        // match service is not called and the per-scheme result map stays empty.
        if (HRCollUtil.isNotEmpty(schemeRuleParamCalResults)) {
            // Stamping the scheme id lets each calculation record be attributed to this scheme
            // when the log is processed later.
            schemeRuleParamCalResults.forEach(calResult -> calResult.setSchemeId(scheme.getId()));
            // 规则比对调用前，把规则参数计算的动作参数插入到方案信息里面，本次比对在后面处理动态权限日志时可用
            scheme.setRuleParamCalResults(schemeRuleParamCalResults);

            // 组装动态权限规则比对参数
            RuleMatchEventArgs eventArgs = new RuleMatchEventArgs();
            // 所有规则参数对象
            Map<Long, DynamicObject> allRuleParamDynaMap = context.getAllRuleParamDynaMap();
            // Only parameters named in the condition are handed over, so upstream-only parameters
            // are left out. They are keyed by the id as a string because the condition's param
            // field is a string.
            Map<String, DynamicObject> schemeRuleParamDynaMap = Maps.newHashMapWithExpectedSize(16);
            for (Long ruleParamId : schemeRuleParamIds) {
                schemeRuleParamDynaMap.put(ruleParamId.toString(), allRuleParamDynaMap.get(ruleParamId));
            }
            eventArgs.setRuleParamMap(schemeRuleParamDynaMap);
            // 要比对的条件信息
            Map<Long, String> conditionMap = Maps.newHashMapWithExpectedSize(1);
            conditionMap.put(scheme.getId(), scheme.getCondition());
            eventArgs.setConditionMap(conditionMap);

            // 对于继承了历史数据模型的基础资料字段，把业务数据中的id替换成boid
            fillBoId(conditionMap, schemeRuleParamDynaMap, bizDataMap);

            // 处理组织查询下属节点，组织id转组织结构长编码
            replaceOrgLongNum(conditionMap, schemeRuleParamDynaMap, bizDataMap);

            eventArgs.setBizDataMap(bizDataMap);
            eventArgs.setAuthAction(authAction);
            LOGGER.info("DynaPermEventPlugin:matchRule entry params,conditionMap:{} ,bizDataMap:{}", eventArgs.getConditionMap(), bizDataMap);

            // 开始比对规则
            new PermRuleMatchService().onMatchRule(eventArgs);
            
            matchRuleResultMap = eventArgs.getResultMap();
            LOGGER.info("DynaPermEventPlugin:matchRule result, matchRuleResultMap:{},come from schemeInfo:{} ", matchRuleResultMap, scheme.getName());
            schemeMatchResponseBOMap = matchRuleResultMap.get(scheme.getId());
        } else {
            // 规则比对结果为空
            matchRuleResultMap = new HashMap<>(0);
        }

        // 比对后处理后的人员组织分配数据
        List<PersonInfo> dealedPersonInfos = Lists.newArrayListWithExpectedSize(16);
        // 组建每个人员每个分配是否符合比对的结果
        for (PersonInfo personInfo : schemePersonInfos) {
            // 不存在组织分配的走人员比对结果
            if (!personInfo.isExistAssignment()) {
                // Persons without assignments read their result by user id, the key their rows
                // were stored under.
                RuleMatchResponseBO ruleMatchResponseBO = schemeMatchResponseBOMap.get(personInfo.getUserId());
                PersonInfo dealedPersonInfo = personInfo.clone();
                dealedPersonInfo.setIsMatchRule(ruleMatchResponseBO.isMatch());
                dealedPersonInfo.setMatchRuleMsg(ruleMatchResponseBO.getMsg());
                dealedPersonInfos.add(dealedPersonInfo);
            } else {
                Set<AssignmentInfo> assignmentInfoSet = personInfo.getAssignmentInfoSet();
                // The copy starts with the input person's own flag and message. In this branch the
                // flag is only ever set to true by the assignment loop.
                PersonInfo dealedPersonInfo = personInfo.clone();
                if (HRCollUtil.isEmpty(assignmentInfoSet)) {
                    // 没有组织分配信息时，取消动作下标记为不匹配
                    if (HRStringUtils.equals(authAction, "2")) {
                        dealedPersonInfo.setIsMatchRule(false);
                        dealedPersonInfo.setMatchRuleMsg("not match assignmentInfo, try cancel");
                    }
                } else {
                    Set<AssignmentInfo> dealedAssignmentInfos = Sets.newHashSetWithExpectedSize(assignmentInfoSet.size());
                    for (AssignmentInfo assignmentInfo : assignmentInfoSet) {
                        RuleMatchResponseBO ruleMatchResponseBO = schemeMatchResponseBOMap.get(assignmentInfo.getAssignmentId());
                        AssignmentInfo dealedAssignmentInfoInfo = (AssignmentInfo)assignmentInfo.clone();
                        dealedAssignmentInfoInfo.setIsMatchRule(ruleMatchResponseBO.isMatch());
                        // 只要有一个组织满足规则比对，就认为和比对结果相符合
                        if (ruleMatchResponseBO.isMatch()) {
                            dealedPersonInfo.setIsMatchRule(true);
                        }
                        dealedAssignmentInfoInfo.setMatchRuleMsg(ruleMatchResponseBO.getMsg());
                        dealedAssignmentInfos.add(dealedAssignmentInfoInfo);
                    }
                    dealedPersonInfo.setAssignmentInfoSet(dealedAssignmentInfos);
                }

                // 预处理结果保存下来
                dealedPersonInfos.add(dealedPersonInfo);
            }
        }

        // Results go into separate slots per action, so an assign pass and a cancel pass on the
        // same scheme do not overwrite each other. Any other action stores nothing but still
        // returns the list.
        if (HRStringUtils.equals(authAction, "1")) {
            scheme.setAssignMatchRuleParamVal(bizDataMap);
            scheme.setAssignMatchRuleResult(matchRuleResultMap);
            scheme.setAssignDealedPersonInfos(dealedPersonInfos);
        } else if (HRStringUtils.equals(authAction, "2")) {
            scheme.setCancelMatchRuleParamVal(bizDataMap);
            scheme.setCancelMatchRuleResult(matchRuleResultMap);
            scheme.setCancelDealedPersonInfos(dealedPersonInfos);
        }

        return dealedPersonInfos;
    }


    /**
     * 构建一个条件的参数值
     *
     * @param context                 上下文
     * @param schemeRuleParamAllIds   方案所有的参数id集合(含关联上游参数)
     * @param schemeRuleParamIds      方案条件中的参数id集合
     * @param personInfo              人员信息
     * @param assignmentId            组织分配信息
     * @param schemeRuleParamCalResult 规则参数计算结果
     * @return 规则参数计算后的组织结果
     */
    private static List<Map<String, Object>> buildSingleMatchBizData(DynaPermConsumeContext context, Set<Long> schemeRuleParamAllIds, Set<Long> schemeRuleParamIds, PersonInfo personInfo, Long assignmentId,
                                                                     List<RuleParamCalResult> schemeRuleParamCalResult) {
        // 记录每个规则参数值的所有可能的值，一个参数有不同的值要分别和其他参数进行汇总排列组合
        List<List<Map<String, Object>>> ruleParamValueResult = Lists.newArrayListWithExpectedSize(16);

        // 当前环境下动态权限规则参数信息
        Map<Long, DynaRuleParam> allRuleParamMap = context.getAllRuleParamMap();

        // 本地查询参数，按数据源实体分组，每组一次性查询
        Map<String, List<DynaRuleParam>> groupRuleParamMap = Maps.newHashMapWithExpectedSize(16);
        // 应用规则参数
        List<DynaRuleParam> mserviceRuleParamList = Lists.newArrayListWithExpectedSize(16);

        // Direct parameters are split by value source. Type "2" goes to a separate service call
        // per parameter, and type "1" is grouped by source entity so each entity is queried once
        // for all its fields. Linked parameters and ids missing from the context are skipped here,
        // because linked ones get their values in the upstream pass below. Any other source type
        // adds no value list.
        for (Long ruleParamId : schemeRuleParamAllIds) {

            DynaRuleParam dynaRuleParam = allRuleParamMap.get(ruleParamId);
            if (dynaRuleParam == null || dynaRuleParam.getIsRelatParam()) {
                continue;
            }

            String valSourceType = dynaRuleParam.getValSourceType();
            if ("2".equals(valSourceType)) {
                // 应用服务走单独逻辑
                mserviceRuleParamList.add(dynaRuleParam);
            } else if ("1".equals(valSourceType)) {
                // 取数类参数分组计算
                String sourceEntityType = dynaRuleParam.getSourceEntityType();
                groupRuleParamMap.computeIfAbsent(sourceEntityType, k -> Lists.newArrayListWithExpectedSize(16)).add(dynaRuleParam);
            }
        }

        // 取数类参数计算
        for (Map.Entry<String, List<DynaRuleParam>> entry : groupRuleParamMap.entrySet()) {
            // Within one source entity, each entity field maps to every parameter reading it, so
            // two parameters on the same field both receive that field's value and the field list
            // may repeat a field.
            String sourceEntityType = entry.getKey();
            List<DynaRuleParam> dynaRuleParamList = entry.getValue();
            // 取数参数，目标字段取值
            Map<String, List<Long>> sourcePropKeyMapRuleParamIdMap = Maps.newHashMapWithExpectedSize(16);
            List<String> dynaRuleParamFields = Lists.newArrayListWithExpectedSize(16);
            for (DynaRuleParam dynaRuleParam : dynaRuleParamList) {
                String sourcePropKey = dynaRuleParam.getSourcePropKey();
                List<Long> dynaRuleParamIds = sourcePropKeyMapRuleParamIdMap.getOrDefault(sourcePropKey, Lists.newArrayListWithExpectedSize(16));
                dynaRuleParamIds.add(dynaRuleParam.getId());
                sourcePropKeyMapRuleParamIdMap.put(sourcePropKey, dynaRuleParamIds);
                dynaRuleParamFields.add(sourcePropKey);
            }
            // 取对应实体的参数取值
            List<Map<String, Object>> ruleParamValMaps = DynaRuleParamService.calRuleParamVal(sourceEntityType, dynaRuleParamFields, context,
                    personInfo, sourcePropKeyMapRuleParamIdMap);
            // 参数计算结果数据处理
            dealRuleParamResult(assignmentId, schemeRuleParamCalResult, ruleParamValueResult, sourcePropKeyMapRuleParamIdMap, ruleParamValMaps,
                    "1", null);

        }

        // 应用服务类参数计算
        for (DynaRuleParam mserviceRuleParam : mserviceRuleParamList) {
            // A service parameter needs its application's cloud number, app number and developer
            // flag from the parameter record. Each one makes its own call, so its values form
            // their own list in the product.
            DynamicObject ruleParamDyn = context.getAllRuleParamDynaMap().get(mserviceRuleParam.getId());
            String cloudNumber = ruleParamDyn.getString("mserviceapp.bizcloud.number");
            String appNumber = ruleParamDyn.getString("mserviceapp.number");
            String serviceClass = mserviceRuleParam.getMserviceClass();
            String isv = ruleParamDyn.getString("mserviceapp.isv");
            // Service result rows are keyed by the parameter number, so this one-entry map lets
            // dealRuleParamResult turn that key back into the parameter id.
            Map<String, List<Long>> numberMapRuleParamIdMap = Collections.singletonMap(mserviceRuleParam.getNumber(), Collections.singletonList(mserviceRuleParam.getId()));
            // Filled by calRuleParamValByMservice with the call details, then read by
            // dealRuleParamResult to add them to the calculation record.
            Map<String, String> mserviceInfoMap = Maps.newHashMapWithExpectedSize(5);
            List<Map<String, Object>> mserviceValMaps = calRuleParamValByMservice(context, cloudNumber, appNumber, serviceClass,
                    isv, personInfo, mserviceRuleParam, mserviceInfoMap);
            // 参数计算结果数据处理
            dealRuleParamResult(assignmentId, schemeRuleParamCalResult, ruleParamValueResult, numberMapRuleParamIdMap,
                    mserviceValMaps, "2", null, mserviceInfoMap);
        }

        // 处理关联上游属性的参数，取值写入主参数所在的结果行
        for (List<Map<String, Object>> ruleParamValueMap : ruleParamValueResult) {
            for (Map<String, Object> ruleParmValueMap : ruleParamValueMap) {
                // The entries are iterated over a copy because dealRuleParamResult puts linked
                // values into this same row during the loop; iterating the live map would throw
                // ConcurrentModificationException. Keys added in this pass are not scanned again,
                // so links are followed one level deep.
                Map<String, Object> clonedRuleParmValueMap = Maps.newHashMap(ruleParmValueMap);
                for (Map.Entry<String, Object> ruleParmValueEntry : clonedRuleParmValueMap.entrySet()) {
                    Long mainRuleParamId = Long.parseLong(ruleParmValueEntry.getKey());
                    DynaRuleParam mainRuleParam = allRuleParamMap.get(mainRuleParamId);
                    Object mainId = ruleParmValueEntry.getValue();
                    // 获取与当前主参数关联的参数信息
                    List<DynaRuleParam> relatedRuleParams = getRelatedRuleParams(mainRuleParamId, schemeRuleParamAllIds, allRuleParamMap);
                    if (HRCollUtil.isEmpty(relatedRuleParams)) {
                        continue;
                    }

                    // 目标字段取值
                    Map<String, List<Long>> sourcePropKeyMapRuleParamIdMap = Maps.newHashMapWithExpectedSize(16);
                    List<String> dynaRuleParamFields = Lists.newArrayListWithExpectedSize(16);
                    for (DynaRuleParam dynaRuleParam : relatedRuleParams) {
                        // For linked parameters, the field read from the main record is the relat
                        // prop key, not the source prop key.
                        String relatPropKey = dynaRuleParam.getRelatPropKey();
                        List<Long> dynaRuleParamIds = sourcePropKeyMapRuleParamIdMap.getOrDefault(relatPropKey, Lists.newArrayListWithExpectedSize(16));
                        dynaRuleParamIds.add(dynaRuleParam.getId());
                        sourcePropKeyMapRuleParamIdMap.put(relatPropKey, dynaRuleParamIds);
                        dynaRuleParamFields.add(relatPropKey);
                    }
                    // 获取关联上游属性参数的取值
                    List<Map<String, Object>> ruleParamValMaps = getRelatRuleParamValByMainRuleParam(context, mainRuleParam.getEntityType(),
                            mainId, dynaRuleParamFields, sourcePropKeyMapRuleParamIdMap);
                    // 参数计算结果数据处理
                    dealRuleParamResult(assignmentId, schemeRuleParamCalResult, ruleParamValueResult, sourcePropKeyMapRuleParamIdMap,
                            ruleParamValMaps, "4", ruleParmValueMap);
                }
            }
        }

        // 只保留当前方案用到的参数值
        for (List<Map<String, Object>> mapList : ruleParamValueResult) {
            // Values of upstream parameters that were needed only to resolve links are dropped, so
            // each row holds just the parameters the condition names. Example: with a condition on
            // P2 linked to P1, row {P1: 10, P2: 7} becomes {P2: 7}.
            for (Map<String, Object> objectMap : mapList) {
                objectMap.entrySet().removeIf(entry1 -> !schemeRuleParamIds.contains(Long.parseLong(entry1.getKey())));
            }
        }

        // 所有参数值汇总排列组合，得到所有可能的值
        List<Map<String, Object>> matchRuleDataParam = Lists.newArrayListWithExpectedSize(16);
        // Guava's cartesianProduct picks one row from each list, and the picked rows are merged
        // into one. Example: [{A:1},{A:2}] and [{B:x}] give {A:1,B:x} and {A:2,B:x}. If any list
        // is empty, the product is empty and the subject gets no rows. With no lists at all, the
        // product is one empty combination, which the check below skips.
        List<List<Map<String, Object>>> cartesianList = Lists.cartesianProduct(ruleParamValueResult);
        for (List<Map<String, Object>> cartesian : cartesianList) {
            // 排列组合的理论上列表至少有一个数据
            if (CollectionUtils.isNotEmpty(cartesian)) {
                Map<String, Object> rowDataMap = Maps.newHashMapWithExpectedSize(cartesian.size());
                for (Map<String, Object> map : cartesian) {
                    rowDataMap.putAll(map);
                }
                matchRuleDataParam.add(rowDataMap);
            }
        }
        return matchRuleDataParam;
    }

    /**
     * 调用mservice服务取计算参数值
     *
     * @param cloudNumber   云编码
     * @param appNumber     应用编码
     * @param serviceClass  服务类
     * @param isv           开发商标识
     * @param personInfo    人员信息
     * @param ruleParam     规则参数对象
     * @param mserviceInfoMap mserviceMap
     * @return 参数计算信息
     */
    private static List<Map<String, Object>> calRuleParamValByMservice(DynaPermConsumeContext context,
                                                                       String cloudNumber, String appNumber, String serviceClass,
                                                                       String isv, PersonInfo personInfo,
                                                                       DynaRuleParam ruleParam,
                                                                       Map<String, String> mserviceInfoMap) {

        // Calls the application service's parseRuleItemValue and turns each element of the
        // returned list into a one-entry row keyed by the parameter number, so three values give
        // three rows. Missing configuration, a non-list or empty result, and any exception all
        // fall back to makeNullVal for that number, so one service does not stop the scheme from
        // being matched.
        String number = ruleParam.getNumber();
        String methodName = "parseRuleItemValue";
        // 检查服务配置，校验这些配置没有的情况下，不阻断流程，只是不调用服务，给的默认值取空数据
        if (HRStringUtils.isEmpty(cloudNumber) || HRStringUtils.isEmpty(appNumber) || HRStringUtils.isEmpty(serviceClass)) {
            LOGGER.warn("calRuleParamValByMservice config is empty, cloudNumber:[{}] appNumber:[{}] serviceClass:[{}]",
                    cloudNumber, appNumber, serviceClass);
            return DynaRuleParamService.makeNullVal(Collections.singletonList(number));
        }
        // Service details are recorded before the call so the record has them even when the call
        // throws.
        mserviceInfoMap.put("appNumber", appNumber);
        mserviceInfoMap.put("mserviceClass", serviceClass);
        mserviceInfoMap.put("mserviceMethod", methodName);

        // Arguments in order: parameter id, employee id, the person's assignment id, user id and
        // an empty map. Their text form is kept for the record.
        Object[] inParams = {ruleParam.getId(), personInfo.getEmployeeId(),
                personInfo.getAssignmentId(), personInfo.getUserId(), Collections.emptyMap()};
        mserviceInfoMap.put("apiInParam", Arrays.toString(inParams));
        try {
            // 如果调用报错，就不让流程中断，捕获异常，记录日志，给个空的计算结果
            Object invokeResult = DynaPermCommonService.invokeMservice(isv, cloudNumber, appNumber, serviceClass, methodName,
                    inParams);
            // String.valueOf turns a null result into the text null, so it can still be recorded.
            mserviceInfoMap.put("apiResult", String.valueOf(invokeResult));
            if (!(invokeResult instanceof List)) {
                LOGGER.warn("calRuleParamValByMservice invokeResult type unexpected, serviceClass:[{}] ruleParamId:[{}] resultType:[{}]",
                        serviceClass, ruleParam.getId(), invokeResult == null ? "null" : invokeResult.getClass().getName());
            } else {
                List<Object> values = (List)invokeResult;
                if (HRCollUtil.isNotEmpty(values)) {
                    List<Map<String, Object>> resultMaps = Lists.newArrayListWithExpectedSize(values.size());
                    for (Object value : values) {
                        resultMaps.add(Collections.singletonMap(number, value));
                    }
                    return resultMaps;
                }
            }
        } catch (Exception ex) {
            // The failure message goes to the error log, the calculation record and the context's
            // deal results, and execution continues to the empty-value fallback below.
            String errorMsg = String.format("calRuleParamValByMservice invoke fail, serviceClass:[%s] ruleParamId:[%s]",
                    serviceClass, ruleParam.getId());
            LOGGER.error(errorMsg, ex);
            mserviceInfoMap.put("apiResult", errorMsg);
            context.addDealResult(errorMsg);
        }

        // Reached when the result was not a list or was an empty list, and after a caught
        // exception.
        return DynaRuleParamService.makeNullVal(Collections.singletonList(number));
    }

    /**
     * 参数计算结果处理
     *
     * @param assignmentId              组织分配信息
     * @param ruleParamCalResults       参数计算过程记录(用于日志)
     * @param ruleParamValueResult      参数计算结果(用于后续规则比对)
     * @param sourcePropKeyMapRuleParamIdMap 参数计算目标字段和参数对象的对应关系
     * @param ruleParamValMaps          参数计算结果
     * @param calMode                   计算方式
     * @param ruleParmValueMap          上层参数计算结果
     */
    private static void dealRuleParamResult(Long assignmentId, List<RuleParamCalResult> ruleParamCalResults, List<List<Map<String, Object>>> ruleParamValueResult,
                                            Map<String, List<Long>> sourcePropKeyMapRuleParamIdMap, List<Map<String, Object>> ruleParamValMaps,
                                            String calMode, Map<String, Object> ruleParmValueMap) {
        // Used for entity and linked calculations, which carry no service call details. Passing
        // null means no service fields are set on the record.
        dealRuleParamResult(assignmentId, ruleParamCalResults, ruleParamValueResult, sourcePropKeyMapRuleParamIdMap, ruleParamValMaps, calMode, ruleParmValueMap, null);
    }

    /**
     * 参数计算结果处理
     *
     * @param assignmentId                   组织分配信息
     * @param ruleParamCalResults            参数计算过程记录
     * @param ruleParamValueResult           参数计算结果
     * @param sourcePropKeyMapRuleParamIdMap 数据源实体属性标识和规则参数id映射关系
     * @param ruleParamValMaps               参数计算结果
     * @param calMode                        参数计算方式
     * @param ruleParmValueMap               上层参数计算结果
     * @param mserviceInfoMap                mserviceInfoMap
     */
    private static void dealRuleParamResult(Long assignmentId, List<RuleParamCalResult> ruleParamCalResults, List<List<Map<String, Object>>> ruleParamValueResult, Map<String, List<Long>> sourcePropKeyMapRuleParamIdMap, List<Map<String, Object>> ruleParamValMaps,
                                            String calMode, Map<String, Object> ruleParmValueMap, Map<String, String> mserviceInfoMap) {
        // 参数计算结果
        boolean isExistRuleParmValueMap = HRMapUtils.isNotEmpty(ruleParmValueMap);
        // Turns each row of field-keyed values into a row keyed by parameter id as a string,
        // copying a field's value to every parameter mapped to it. Every key in a value row must
        // be present in the mapping. Example: field f mapped to ids [3, 5] with row {f: 9} gives
        // {"3": 9, "5": 9}.
        List<Map<String, Object>> ruleParamValList = Lists.newArrayListWithExpectedSize(ruleParamValMaps.size());
        for (Map<String, Object> fieldValMap : ruleParamValMaps) {
            // When an upstream row is given (linked mode), values are written straight into that
            // existing row instead of a new map, so linked values join the combination they were
            // derived from.
            Map<String, Object> ruleParamValMap = isExistRuleParmValueMap ? ruleParmValueMap : Maps.newHashMapWithExpectedSize(8);
            for (Map.Entry<String, Object> fieldValInfo : fieldValMap.entrySet()) {
                List<Long> ruleParamIds = sourcePropKeyMapRuleParamIdMap.get(fieldValInfo.getKey());
                for (Long ruleParamId : ruleParamIds) {
                    ruleParamValMap.put(ruleParamId.toString(), fieldValInfo.getValue());
                }
            }
            ruleParamValList.add(ruleParamValMap);
        }
        // Only new rows are added as another list for the cartesian product; in linked mode the
        // rows already belong to an existing list. This also keeps the caller's loop over
        // ruleParamValueResult from seeing the list grow while it iterates.
        if (!isExistRuleParmValueMap) {
            // 参数计算结果，用于后面的规则比对
            ruleParamValueResult.add(ruleParamValList);
        }

        // 参数计算记录
        RuleParamCalResult ruleParamCalResult = new RuleParamCalResult();
        // Every call leaves exactly one record whatever the outcome. It holds all parameter ids in
        // the mapping, the subject's assignment id, the caller's calculation mode tag and the rows
        // as text.
        ruleParamCalResult.setRuleParamIds(sourcePropKeyMapRuleParamIdMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
        ruleParamCalResult.setAssignmentId(assignmentId);
        ruleParamCalResult.setCalMode(calMode);
        ruleParamCalResult.setRuleParamVal(ruleParamValList.toString());
        if (mserviceInfoMap != null) {
            ruleParamCalResult.setAppNumber(mserviceInfoMap.get("appNumber"));
            ruleParamCalResult.setMserviceClass(mserviceInfoMap.get("mserviceClass"));
            ruleParamCalResult.setMserviceMethod(mserviceInfoMap.get("mserviceMethod"));
            ruleParamCalResult.setApiInParam(mserviceInfoMap.get("apiInParam"));
            ruleParamCalResult.setApiResult(mserviceInfoMap.get("apiResult"));
        }
        ruleParamCalResults.add(ruleParamCalResult);
    }

    /**
     * 获取和主规则参数有关联的上游规则参数值
     *
     * @param context                        上下文
     * @param entityNumber                   主规则参数所在实体
     * @param mainId                         主数据id
     * @param dynaRuleParamFields            规则参数数据库字段名称
     * @param sourcePropKeyMapRuleParamIdMap 规则参数字段和id对应
     * @return 参数值
     */
    private static List<Map<String, Object>> getRelatRuleParamValByMainRuleParam(DynaPermConsumeContext context,
                                                                                 String entityNumber, Object mainId,
                                                                                 List<String> dynaRuleParamFields,
                                                                                 Map<String, List<Long>> sourcePropKeyMapRuleParamIdMap) {

        // Resolves linked parameters by loading the one record whose id is the main parameter's
        // value, and returns a single row keyed by field name. An empty id or a missing record
        // returns makeNullVal for the requested fields instead.
        if (HRObjectUtils.isEmpty(mainId)) {
            LOGGER.warn("mainId is empty, entityNumber: {}, dynaRuleParamFields: {}", entityNumber, dynaRuleParamFields);
            return DynaRuleParamService.makeNullVal(dynaRuleParamFields);
        }

        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject mainDyna = helper.loadOne(mainId);
        if (Objects.isNull(mainDyna)) {
            LOGGER.warn("mainDyna is empty, entityNumber: {}, dynaRuleParamFields: {}", entityNumber, dynaRuleParamFields);
            return DynaRuleParamService.makeNullVal(dynaRuleParamFields);
        }
        // Entity metadata is needed so that base data fields can be told apart from plain ones
        // when reading values.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        List<Map<String, Object>> ruleParamValMaps = new ArrayList<>(1);
        Map<String, Object> ruleParamValMap = new HashMap<>(dynaRuleParamFields.size());
        Map<Long, DynaRuleParam> allRuleParamMap = context.getAllRuleParamMap();
        // All parameters on one field get the same value, so the first one still present in the
        // context decides the data type and the loop stops there. If none is present, the field is
        // left out of the row.
        for (String dynaRuleParamField : dynaRuleParamFields) {
            List<Long> ruleParamIds = sourcePropKeyMapRuleParamIdMap.get(dynaRuleParamField);
            for (Long ruleParamId : ruleParamIds) {
                DynaRuleParam dynaRuleParam = allRuleParamMap.get(ruleParamId);
                if (dynaRuleParam == null) {
                    continue;
                }
                Object val = getRelatRuleParamValByMainRuleParam(entityMap, dynaRuleParamField, dynaRuleParam.getDataType(), mainDyna);
                ruleParamValMap.put(dynaRuleParamField, val);
                break;
            }
        }
        ruleParamValMaps.add(ruleParamValMap);

        return ruleParamValMaps;
    }

    /**
     * 获取上游规则参数的值
     *
     * @param entityMap    实体属性
     * @param propKey      属性名
     * @param relatDataType 关联参数对应的数据类型
     * @param mainDyna      主实体对象
     * @return 参数值
     */
    private static Object getRelatRuleParamValByMainRuleParam(Map<String, IDataEntityProperty> entityMap,
                                                              String propKey, String relatDataType, DynamicObject mainDyna) {
        // Only base data and org parameters need id extraction; any other data type returns the
        // field's raw value from the record.
        if (!HRStringUtils.equals(relatDataType, "bd")
                && !HRStringUtils.equals(relatDataType, "org")) {
            return mainDyna.get(propKey);
        }

        // A field missing from the entity metadata yields null.
        IDataEntityProperty property = entityMap.get(propKey);
        if (property == null) {
            return null;
        }

        if (property instanceof BasedataProp) {
            // For a single base data field, the value is the referenced record's id.
            return mainDyna.get(propKey + ".id");
        }

        if (property instanceof MulBasedataProp) {
            // For a multi base data field, the value is a list of the ids in each entry's
            // fbasedataid_id, and an empty collection gives an empty list.
            DynamicObjectCollection valDynaColl = mainDyna.getDynamicObjectCollection(propKey);
            return valDynaColl.stream().map(dyna -> dyna.get("fbasedataid_id")).collect(Collectors.toList());
        }

        // 未覆盖的其他类型返回null
        return null;
    }

    /**
     * 获取当前主参数关联的参数列表
     *
     * @param mainRuleParamId       主参数
     * @param schemeRuleParamIds    方案所有需要计算的规则参数
     * @param allRuleParamMap       所有的规则参数对象
     * @return 规则参数列表
     */
    private static List<DynaRuleParam> getRelatedRuleParams(Long mainRuleParamId, Set<Long> schemeRuleParamIds,
                                                            Map<Long, DynaRuleParam> allRuleParamMap) {

        // Linear scan that returns the scheme's linked parameters whose upstream id equals the
        // main id, in set iteration order. Ids absent from the context are ignored.
        List<DynaRuleParam> ruleParams = Lists.newArrayListWithCapacity(16);
        // 获取当前所有的规则参数中和主参数有关联的
        for (Long ruleParamId : schemeRuleParamIds) {
            DynaRuleParam dynaRuleParam = allRuleParamMap.get(ruleParamId);
            if (dynaRuleParam == null) {
                continue;
            }

            if (!dynaRuleParam.getIsRelatParam() || !Objects.equals(dynaRuleParam.getRelatRuleParamId(), mainRuleParamId)) {
                continue;
            }
            ruleParams.add(dynaRuleParam);
        }
        return ruleParams;
    }

    /**
     * fill biz_data boId
     *
     * @param conditionMap conditionMap
     * @param paramMap     paramMap
     * @param bizDataMap   bizDataMap
     */
    private static void fillBoId(Map<Long, String> conditionMap, Map<String, DynamicObject> paramMap, Map<Long, List<Map<String, Object>>> bizDataMap) {
        // Works in three steps. First, find condition parameters of data type bd or org whose base
        // entity inherits the history model template. Second, gather per base entity every Long
        // value those parameters hold in the rows. Third, query each entity once for id and boid
        // and overwrite the values that match. Example: value 101 whose record has boid 100
        // becomes 100.
        Map<String, String> fieldBaseEntityMap = Maps.newHashMapWithExpectedSize(paramMap.size());

        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {

            // Conditions judged empty by PermRuleValidateUtil are skipped, so their parameters are
            // never rewritten.
            if (PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())) {
                continue;
            }

            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(),
                    PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                // The lookup uses the map passed in, which holds only parameters named in the
                // condition, so other parameters are ignored.
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn == null) {
                    continue;
                }

                String suitType = paramDyn.getString("datatype");
                if (!"bd".equals(suitType) && !"org".equals(suitType)) {
                    continue;
                }

                //继承基础资料模板，取历史模板头表，用于替换boid
                String baseEntityNum;
                //org特殊处理
                if ("org".equals(suitType)) {
                    baseEntityNum = "haos_adminorghrf7";
                } else {
                    baseEntityNum = paramDyn.getString("entitytype.number");
                }
                if (HisModelServiceHelper.isInheritHisModelTemplate(baseEntityNum)) {
                    fieldBaseEntityMap.put(param, baseEntityNum);
                }
            }
        }
        if (!fieldBaseEntityMap.isEmpty()) {
            // Ids are merged per base entity so that two parameters on the same entity share one
            // query.
            Map<String, Set<Long>> fIdMap = Maps.newHashMapWithExpectedSize(10);
            for (Map.Entry<String, String> entry : fieldBaseEntityMap.entrySet()) {
                String baseEntityNum = entry.getValue();
                Set<Long> fidSet = Sets.newHashSetWithExpectedSize(bizDataMap.size());
                for (Map.Entry<Long, List<Map<String, Object>>> sonEntry : bizDataMap.entrySet()) {
                    addFId(fidSet, entry.getKey(), sonEntry.getValue());
                }
                Set<Long> allFidSet = fIdMap.get(baseEntityNum);
                if (allFidSet != null) {
                    allFidSet.addAll(fidSet);
                } else {
                    allFidSet = fidSet;
                }
                fIdMap.put(baseEntityNum, allFidSet);
            }

            Map<String, Map<Long, Long>> baseEntityBoIdMap = Maps.newHashMapWithExpectedSize(fIdMap.size());
            for (Map.Entry<String, Set<Long>> entry : fIdMap.entrySet()) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entry.getKey());
                // Queries original records by id. If an id appears twice, the later boid wins in
                // the map.
                DynamicObject[] results = serviceHelper.queryOriginalArray("id,boid", new QFilter[]{new QFilter("id", "in", entry.getValue())});
                Map<Long, Long> boIdMap = Arrays.stream(results).collect(Collectors.toMap(rs -> rs.getLong("id"), rs -> rs.getLong("boid"), (oldValue, newValue) -> newValue));
                baseEntityBoIdMap.put(entry.getKey(), boIdMap);
            }
            // This walk over the rows uses the same parameter-to-entity mapping as the collection
            // step, so each value is looked up in its own entity's map.
            for (Map.Entry<String, String> entry : fieldBaseEntityMap.entrySet()) {
                String baseEntityNum = entry.getValue();
                Map<Long, Long> boIdMap = baseEntityBoIdMap.get(baseEntityNum);
                for (Map.Entry<Long, List<Map<String, Object>>> sonEntry : bizDataMap.entrySet()) {
                    fillBoId(boIdMap, entry.getKey(), sonEntry.getValue());
                }
            }
        }
    }

    /**
     * add fid
     *
     * @param fidSet     fidSet
     * @param param      param
     * @param bizDataMap bizDataMap
     */
    private static void addFId(Set<Long> fidSet, String param, List<Map<String, Object>> bizDataMap) {
        // Only Long values are collected, so lists and other types are skipped. The key is checked
        // on the first row only, and a list whose first row lacks it is skipped as a whole.
        if (HRCollUtil.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(param)) {
            return;
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(param);
            if (bizValue instanceof Long) {
                fidSet.add((Long)bizValue);
            }
        }
    }

    /**
     * fill boid
     *
     * @param boIdMap    boIdMap
     * @param param      param
     * @param bizDataMap bizDataMap
     */
    private static void fillBoId(Map<Long, Long> boIdMap, String param, List<Map<String, Object>> bizDataMap) {
        // A Long value is replaced only when the lookup has a boid for it. Values without one stay
        // unchanged, and non-Long values, including lists, are never replaced.
        if (HRCollUtil.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(param)) {
            return;
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(param);
            if (bizValue instanceof Long) {
                Long boId = boIdMap.get(bizValue);
                if (boId != null) {
                    bizData.put(param, boId);
                }
            }
        }
    }

    /**
     * 处理组织查询下属节点，组织id转组织结构长编码
     *
     * @param conditionMap 方案条件
     * @param paramMap     参数信息
     * @param bizDataMap   业务数据信息
     */
    private static void replaceOrgLongNum(Map<Long, String> conditionMap, Map<String, DynamicObject> paramMap, Map<Long, List<Map<String, Object>>> bizDataMap) {
        // Lets a contains-subordinates condition be evaluated on structure long numbers instead of
        // ids. It gathers the org ids named in every containsub condition and those held by the
        // matching parameters in the rows, then looks up each id's structlongnumber in one query.
        // It rewrites the condition values first, then the row values. Example: condition "11,12"
        // becomes the two long numbers joined by a comma.
        Set<Long> orgIdSet = Sets.newHashSetWithExpectedSize(10);
        Set<String> fieldKeySet = Sets.newHashSetWithExpectedSize(paramMap.size());
        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {

            if (PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(),
                    PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn == null) {
                    continue;
                }

                String operators = permConditionInfo.getOperators();
                if ("containsub".equals(operators)) {
                    String[] split = permConditionInfo.getValue().split(",");
                    for (String s : split) {
                        // Condition values must be comma-separated numeric ids; parseLong throws
                        // otherwise.
                        orgIdSet.add(Long.parseLong(s));
                    }
                    // Only parameters used with containsub are rewritten in the rows; other org
                    // parameters keep their ids.
                    fieldKeySet.add(param);
                }
            }
        }
        if (!fieldKeySet.isEmpty()) {
            for (String fieldKey : fieldKeySet) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : bizDataMap.entrySet()) {
                    addOrgId(orgIdSet, entry.getValue(), fieldKey);
                }
            }
        }
        // The lookup is keyed by the org id as a string, so readers convert ids with toString
        // first. A duplicate id keeps the last long number.
        Map<String, String> results = Arrays.stream(PermDBServiceHelper.adminOrgStructDBService.queryOriginalArray("structlongnumber, adminorg.id", new QFilter[]{HRQFilterHelper.buildIn("adminorg.id", orgIdSet)}))
                .collect(Collectors.toMap(item -> item.getString("adminorg.id"), item -> item.getString("structlongnumber"), (oldVal, newVal) -> newVal));
        // Conditions are parsed again from the strings and serialized back after editing. Since
        // conditionMap is shared with the match args, this changes what is evaluated.
        for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {

            if (HRStringUtils.isEmpty(entry.getValue())) {
                continue;
            }
            PermRuleConditionInfo ruleConditionInfo = SerializationUtils.fromJsonString(entry.getValue(),
                    PermRuleConditionInfo.class);
            List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
            for (PermConditionInfo permConditionInfo : conditionList) {
                String param = permConditionInfo.getParam();
                DynamicObject paramDyn = paramMap.get(param);
                if (paramDyn == null) {
                    continue;
                }
                String operators = permConditionInfo.getOperators();
                if ("containsub".equals(operators)) {
                    String[] split = permConditionInfo.getValue().split(",");
                    List<String> appendList = Lists.newArrayListWithExpectedSize(split.length);
                    for (String s : split) {
                        // Each id is replaced by its long number looked up as text, and the values
                        // are joined with commas in the original order.
                        appendList.add(results.get(s));
                    }
                    permConditionInfo.setValue(String.join(",", appendList));
                }
            }
            conditionMap.put(entry.getKey(), SerializationUtils.toJsonString(ruleConditionInfo));
        }
        // Rows are rewritten after the condition, and both use the same lookup result.
        if (!fieldKeySet.isEmpty()) {
            for (String fieldKey : fieldKeySet) {
                for (Map.Entry<Long, List<Map<String, Object>>> entry : bizDataMap.entrySet()) {
                    replaceOrgId(results, entry.getValue(), fieldKey);
                }
            }
        }
    }

    /**
     * add orgid
     *
     * @param orgIdSet   orgIdSet
     * @param bizDataMap bizDataMap
     * @param param      param
     */
    private static void addOrgId(Set<Long> orgIdSet, List<Map<String, Object>> bizDataMap, String param) {
        // Collects both list values and single Long values. List elements are cast to Long, so a
        // list holding another type throws ClassCastException.
        if (HRCollUtil.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(param)) {
            return;
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(param);
            if (bizValue instanceof List) {
                List<Object> list = (List)bizValue;
                for (Object id : list) {
                    orgIdSet.add((Long)id);
                }
            } else if (bizValue instanceof Long) {
                orgIdSet.add((Long)bizValue);
            }
        }
    }

    /**
     * 组织数据ID替换成长编码
     *
     * @param results    key为组织id，value为长编码
     * @param bizDataMap 规则参数计算过程
     * @param param      参数
     */
    private static void replaceOrgId(Map<String, String> results, List<Map<String, Object>> bizDataMap, String param) {
        // A list value becomes a list of long numbers with unknown or blank ones dropped, so it
        // can shrink. A single Long is replaced only when a non-blank long number exists;
        // otherwise it stays an id.
        if (HRCollUtil.isEmpty(bizDataMap) || !bizDataMap.get(0).containsKey(param)) {
            return;
        }
        for (Map<String, Object> bizData : bizDataMap) {
            Object bizValue = bizData.get(param);
            if (bizValue instanceof List) {
                List<Object> list = (List)bizValue;
                List<String> longNumberList = Lists.newArrayListWithExpectedSize(list.size());
                for (Object id : list) {
                    String longNumber = results.get(id.toString());
                    if (HRStringUtils.isNotBlank(longNumber)) {
                        longNumberList.add(longNumber);
                    }
                }
                bizData.put(param, longNumberList);
            } else if (bizValue instanceof Long) {
                String longNumber = results.get(bizValue.toString());
                if (HRStringUtils.isNotBlank(longNumber)) {
                    bizData.put(param, longNumber);
                }
            }
        }
    }

}
