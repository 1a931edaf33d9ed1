/*
 * Supports the coordination rule scheme editor. It loads schemes, field rules, strategies,
 * decision tables and business fields through HR base service helpers, turns rule-engine condition
 * and result JSON into readable text, and sends edited rules to the remote rule engine's policy
 * service. When a field node is chosen, initRuleData reads that node's field rule and fills the
 * decision table control, both rule entry grids and the default-result control, then sets
 * visibility and edit state. Calls share state through page cache keys such as "filterMap",
 * "initPolicyType", "cancelPolicyType", "hasRuleContent" and "defaultResultState". The filter map
 * must be cached before the decision table and result controls are set up, because they read it
 * from the cache.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.controls.ResultControl;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.coordination.HRRuleConfigBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;
import kd.hr.hrcs.common.model.coordination.RuleSchRuleEngineBean;

/**
 * 协作规则方案相关服务
 */
@SuppressWarnings("unchecked")
public class RuleSchService implements RuleSchConstants, CoordStrategyConstants {

    /**
     * Shared by all the static methods. It records policy deletions, remote filter results, rule
     * engine save failures and filter lookup errors.
     */
    private static final Log LOGGER = LogFactory.getLog(RuleSchService.class);

    /**
     * 判断某个方案是否可以提交， 有必录字段未配置则无法提交
     *
     * @param ruleSchIdList 方案id
     * @return 无法提交的方案编码
     */
    public static Set<String> getSubmitMsgSet(List<Long> ruleSchIdList) {
        // Gets the field rules of every requested scheme in one query. It then builds a map from
        // scheme id to the ids of fields that have a value policy. A rule whose valuepolicy is
        // null does not count as configured.
        DynamicObject[] fieldRuleCol = RuleSchService.getFieldRuleCol(ruleSchIdList);
        Map<Long, Set<Long>> fillFieldMap = Maps.newHashMapWithExpectedSize(fieldRuleCol.length);
        for (DynamicObject fieldRule : fieldRuleCol) {
            long ruleSchId = fieldRule.getLong("coordrulesch.id");
            long fieldId = fieldRule.getLong("coordbizfield.id");
            DynamicObject policy = fieldRule.getDynamicObject("valuepolicy");
            if (policy != null) {
                // Each per-scheme set is sized by the total number of rules, which is an upper
                // bound for any single scheme.
                Set<Long> fieldIdSet = fillFieldMap.computeIfAbsent(ruleSchId,
                    (key) -> Sets.newHashSetWithExpectedSize(fieldRuleCol.length));
                fieldIdSet.add(fieldId);
            }
        }
        // Loads the schemes with their business object's field groups and fields, so the required
        // flags can be checked without a query per scheme.
        DynamicObject[] ruleSch = RuleSchService.getRuleSch(ruleSchIdList);
        // Being a set, it reports a scheme once by its number, even when several of its required
        // fields are missing.
        Set<String> errorMsgList = Sets.newHashSetWithExpectedSize(8);
        for (DynamicObject sch : ruleSch) {
            long ruleSchId = sch.getLong("id");
            Set<Long> fieldIdSet = fillFieldMap.get(ruleSchId);
            // A scheme is blocked when any field marked ismustinput has no configured rule. For
            // example, with required fields 1 and 2 and a rule only for field 1, the scheme number
            // is added.
            if (fieldIdSet != null) {
                DynamicObject bizObj = sch.getDynamicObject("coordbizobject");
                DynamicObjectCollection groupCol = bizObj.getDynamicObjectCollection("fieldgroupentry");
                for (DynamicObject group : groupCol) {
                    DynamicObjectCollection fieldCol = group.getDynamicObjectCollection("fieldentry");
                    for (DynamicObject field : fieldCol) {
                        long fieldId = field.getLong("id");
                        boolean isMustInput = field.getBoolean("ismustinput");
                        if (isMustInput && !fieldIdSet.contains(fieldId)) {
                            errorMsgList.add(sch.getString("number"));
                        }
                    }
                }
            } else {
                // A scheme with no configured field rule at all is always reported, whatever its
                // business object requires.
                errorMsgList.add(sch.getString("number"));
            }
        }
        return errorMsgList;
    }

    /**
     * 格式化规则条件展示信息
     *
     * @param ruleConditionJsonStr 规则引擎返回的规则条件json字符串
     * @return 规则条件展示信息
     */
    public static String formatRuleConditionInfo(String ruleConditionJsonStr) {
        // Blank input comes back unchanged. JSON that parses to nothing, or has no conditionList,
        // yields null instead of text.
        if (HRStringUtils.isEmpty(ruleConditionJsonStr)) {
            return ruleConditionJsonStr;
        }
        JSONObject ruleObj = JSONObject.parseObject(ruleConditionJsonStr);
        if (null == ruleObj) {
            return null;
        }

        JSONArray conditionList = ruleObj.getJSONArray("conditionList");
        if (CollectionUtils.isEmpty(conditionList)) {
            return null;
        }
        // Maps each condition's name to "displayParam operatorText". The expression list below
        // then refers to conditions by name.
        Map<String, String> conditionMap = Maps.newHashMapWithExpectedSize(16);
        for (Object condition : conditionList) {
            JSONObject jSONcondition = (JSONObject) condition;
            String param = jSONcondition.getString("displayParam");
            String name = jSONcondition.getString("name");
            String operator = jSONcondition.getString("operators");
            String value = jSONcondition.getString("displayValue");
            // Folds the display value into the operator text, so the map value reads as a complete
            // comparison.
            operator = processOperatorStr(operator, value);
            conditionMap.put(name, param + ' ' + operator);
        }

        // The expression list, not the condition list, sets the output order, the brackets and the
        // joining words. A name not found in conditionMap is appended as "null".
        JSONArray conditionExpressList = ruleObj.getJSONArray("conditionExpressList");
        StringBuilder result = new StringBuilder();
        // Localised joiners with a leading space. The format placeholder is filled with one space,
        // so each joiner is followed by a space before the next condition.
        String and = ResManager.loadKDString(" 并且%s", "RuleSchService_0", "hrmp-hrcs-business", new Object[] {" "});
        String or = ResManager.loadKDString(" 或者%s", "RuleSchService_1", "hrmp-hrcs-business", new Object[] {" "});
        // 把条件连接起来 [数字.个数] 并且 [A.编号.jobid] == [wz] 或者 [数字.个数] <= [1]

        for (int i = 0; i < conditionExpressList.size(); i++) {
            StringBuilder tmp = new StringBuilder();
            Object express = conditionExpressList.get(i);
            JSONObject jSONExpress = (JSONObject) express;
            String logical = jSONExpress.getString("logical");
            // The last expression's joiner is dropped, so the text never ends with a dangling
            // connective whatever its logical value.
            if (i == conditionExpressList.size() - 1) {
                // 最后一个条件不拼接连接词
                logical = "";
            }
            if (!HRStringUtils.isEmpty(logical)) {
                // After trimming, "and" maps to the and-word. Any other non-empty logical value is
                // shown as the or-word.
                if ("and".equals(logical.trim())) {
                    logical = and;
                } else {
                    logical = or;
                }
            } else {
                logical = "";
            }

            String name = jSONExpress.getString("name");
            String leftBracket = jSONExpress.getString("leftBracket");
            String rightBracket = jSONExpress.getString("rightBracket");
            tmp.append(leftBracket == null ? "" : leftBracket).append(conditionMap.get(name))
                    .append(rightBracket == null ? "" : rightBracket).append(logical);
            result.append(tmp);
        }

        return result.toString();
    }

    /**
     * Checks only when "isuserule" is on. It shows an error notification and returns false when no
     * rule is configured. For "decision_set" that means at least one setvalueruleentry row is
     * needed. For any other type, the decision table body must pass RuleValidateUtil and must not
     * be empty or "[]".
     */
    public static boolean validateRule(final IFormView view) {

        boolean isUseRule = (boolean)view.getModel().getValue("isuserule");
        if (isUseRule) {
            String policyType = (String)view.getModel().getValue("rulepolicytype");
            boolean isEmpty = false;
            if ("decision_set".equals(policyType)) {
                DynamicObjectCollection entryEntity = (DynamicObjectCollection) view.getModel().getEntryEntity("setvalueruleentry");
                isEmpty = entryEntity.isEmpty();
            } else {
                DecisionTable decisionTable = RuleSchService.getDecisionTable(view);
                // 是否设置筛选规则
                String tableBody = decisionTable.getTableBody();
                if (StringUtils.isNotEmpty(tableBody)) {
                    // Body validation errors are shown joined by line separators, and the method
                    // returns before the emptiness check.
                    RuleValidateInfo info = RuleValidateUtil.validDecisionTableBody(tableBody);
                    if (!info.isSuccess()) {
                        view.showErrorNotification(String.join(System.lineSeparator(), info.getMsgList()));
                        return Boolean.FALSE;
                    }
                    if ("[]".equals(tableBody)) {
                        isEmpty = true;
                    }
                } else {
                    isEmpty = true;
                }
            }

            if (isEmpty) {
                view.showErrorNotification(ResManager.loadKDString("请设置规则。", "CoordRuleSchEdit_3", "hrmp-hrcs-formplugin", new Object[0]));
                return Boolean.FALSE;
            }
        }

        return Boolean.TRUE;
    }

    /**
     * Empty and unparsable input is handled as in formatRuleConditionInfo. Each entry of
     * resultList becomes "displayParam operatorText", and entries are joined with ", ". Two
     * results give "P1 op1 v1, P2 op2 v2".
     */
    public static String formatRuleResultInfo(String ruleResultJsonStr) {
        if (HRStringUtils.isEmpty(ruleResultJsonStr)) {
            return ruleResultJsonStr;
        }
        JSONObject ruleResult = JSONObject.parseObject(ruleResultJsonStr);
        if (null == ruleResult) {
            return null;
        }

        JSONArray resultList = ruleResult.getJSONArray("resultList");
        if (CollectionUtils.isEmpty(resultList)) {
            return null;
        }

        List<String> resultStrList = Lists.newArrayListWithExpectedSize(10);
        for (Object result : resultList) {
            JSONObject jSONObjectresult = (JSONObject) result;
            String param = jSONObjectresult.getString("displayParam");
            String operators = jSONObjectresult.getString("operators");
            String displayValue = jSONObjectresult.getString("displayValue");

            String processOperatorStr = processOperatorStr(operators, displayValue);
            resultStrList.add(param + ' ' + processOperatorStr);
        }
        return String.join(", ", resultStrList);
    }

    /**
     * Derives the rule-engine parameter key with getParam. It then delegates, using the field's
     * name as display text and its fieldtype as parameter type. The map only carries these three
     * values between the two steps.
     */
    public static String buildDefaultResultsJson(final DynamicObject field) {
        final String fieldType = field.getString("fieldtype");

        String param = RuleSchService.getParam(field);
        Map<String, String> fieldDataMap = Maps.newHashMapWithExpectedSize(4);
        fieldDataMap.put("number", param);
        fieldDataMap.put("paramType", fieldType);
        fieldDataMap.put("name", field.getString("name"));

        return RuleSchService.buildDefaultResultsJson(fieldDataMap.get("name"), fieldDataMap.get("number"), fieldDataMap.get("paramType"));
    }

    /**
     * Builds a RuleResultInfo holding a single ResultInfo with operator "==" and value type "2",
     * serialised to JSON. It serves as the default result whenever a policy has no stored results.
     */
    public static String buildDefaultResultsJson(final String disPlayName, final String param, final String paramType) {

        RuleResultInfo ruleResultInfo = new RuleResultInfo();
        ResultInfo resultInfo = new ResultInfo();
        resultInfo.setParam(param);
        resultInfo.setParamType(paramType);
        resultInfo.setDisplayParam(disPlayName);
        resultInfo.setOperators("==");
        resultInfo.setValueType("2");
        ruleResultInfo.setResultList(Lists.newArrayList(resultInfo));
        return SerializationUtils.toJsonString(ruleResultInfo);

    }

    /**
     * Reports whether the rule part of the form changed since it was loaded. It checks three
     * things: the default-result control's value against the defaultresultjson stored by
     * initResultControlData, a business change on any rule flag property, and a change other than
     * "seq" in any row of either rule entry.
     */
    public static boolean isChange(final IFormView view) {
        DynamicObject dataEntity = (DynamicObject) view.getModel().getDataEntity(true);
        DefaultResult control = (DefaultResult)view.getControl("defaultresult");
        String value = control.getValue();

        boolean isChange = !HRStringUtils.equals(value, dataEntity.getString("defaultresultjson"));
        Iterable<IDataEntityProperty> bizChangedProperties =
            (Iterable<IDataEntityProperty>)dataEntity.getDataEntityState().getBizChangedProperties();
        // Only these header properties count; business changes to other header fields do not mark
        // the rule as changed.
        Set<String> rulePropertyNameSet =
            Sets.newHashSet("isusedefvalue", "isuserule", "isuseold", "defaultresultjson", "useoldtype", "rulepolicytype");
        for (IDataEntityProperty bizChangedProperty : bizChangedProperties) {
            if (rulePropertyNameSet.contains(bizChangedProperty.getName())) {
                isChange = true;
                break;
            }
        }
        // 筛选条件
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)dataEntity.getDynamicObjectCollection("setvalueruleentry");
        for (DynamicObject dynamicObject : entryEntity) {
            Iterable<IDataEntityProperty> changedProperties =
                (Iterable<IDataEntityProperty>)dynamicObject.getDataEntityState().getBizChangedProperties();
            Set<String> changePropertyNameSet = Sets.newHashSetWithExpectedSize(8);
            for (IDataEntityProperty next : changedProperties) {
                // A row whose only change is its "seq" value is not counted, so renumbering rows
                // alone does not report a change.
                if (!"seq".equals(next.getName())) {
                    changePropertyNameSet.add(next.getName());
                }
            }
            // The scan stops at the first row with a real change, since one is enough.
            if (!changePropertyNameSet.isEmpty()) {
                isChange = true;
                break;
            }
        }

        // 使用历史筛选条件
        DynamicObjectCollection oldEntryEntity = (DynamicObjectCollection)dataEntity.getDynamicObjectCollection("useoldruleentry");
        for (DynamicObject dynamicObject : oldEntryEntity) {
            Iterable<IDataEntityProperty> changedProperties =
                (Iterable<IDataEntityProperty>)dynamicObject.getDataEntityState().getBizChangedProperties();
            Set<String> changePropertyNameSet = Sets.newHashSetWithExpectedSize(8);
            for (IDataEntityProperty next : changedProperties) {
                if (!"seq".equals(next.getName())) {
                    changePropertyNameSet.add(next.getName());
                }
            }
            // The keep-old entry is checked the same way as the set-value entry above.
            if (!changePropertyNameSet.isEmpty()) {
                isChange = true;
                break;
            }
        }
        return isChange;
    }

    /**
     * Clears business-changed flags so a later isChange starts from the current state. On the
     * header, only dirty properties that are not persisted (isDbIgnore) are cleared. In both rule
     * entries, every property of every row is cleared.
     */
    public static void resetBizChanged(final IFormView view) {
        DynamicObject dataEntity = (DynamicObject) view.getModel().getDataEntity(true);
        List<IDataEntityProperty> iDataEntityProperties = dataEntity.getDataEntityState().GetDirtyProperties();
        for (IDataEntityProperty property : iDataEntityProperties) {
            // Persisted dirty header properties keep their business-changed flag.
            if (property.isDbIgnore()) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
        // 筛选条件
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)dataEntity.getDynamicObjectCollection("setvalueruleentry");
        DynamicObjectType entryType = entryEntity.getDynamicObjectType();
        for (DynamicObject dynamicObject : entryEntity) {
            for (IDataEntityProperty iDataEntityProperty : entryType.getProperties()) {
                dynamicObject.getDataEntityState().setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }

        // 使用历史筛选条件
        DynamicObjectCollection oldEntryEntity = (DynamicObjectCollection)dataEntity.getDynamicObjectCollection("useoldruleentry");
        DynamicObjectType oldEntryType = oldEntryEntity.getDynamicObjectType();
        for (DynamicObject dynamicObject : oldEntryEntity) {
            for (IDataEntityProperty iDataEntityProperty : oldEntryType.getProperties()) {
                dynamicObject.getDataEntityState().setBizChanged(iDataEntityProperty.getOrdinal(), false);
            }
        }

    }

    /**
     * When the field no longer exists, tells the user to refresh the page. Callers still receive
     * null and must stop.
     */
    public static DynamicObject getField(final Long fieldId, final IFormView view) {
        DynamicObject field = getField(fieldId);
        if (field == null) {
            view.showErrorNotification(ResManager.loadKDString("协作字段发生变化，请刷新页面。", "CoordRuleSchEdit_6", "hrmp-hrcs-formplugin", new Object[0]));
        }
        return field;
    }

    /**
     * Loads one coordination business field with the properties used for parameter keys, target
     * filters, tips, field-group handling and keep-old visibility.
     */
    public static DynamicObject getField(final Long fieldId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizfield");
        return serviceHelper.loadOne(
            "fieldtype, name, isfieldgroup, number, group.number, group.alias, group.grouptype, realfields, targets, iskeepold, fieldalias, tips",
            new QFilter("id", "=", fieldId));
    }

    /**
     * Loads fields whose mustinputgroup is in groupSet, excluding ids already in fieldIdSet.
     */
    public static DynamicObject[] getFields(Set<String> groupSet, Set<Long> fieldIdSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizfield");
        return serviceHelper.load(
            "fieldtype, name, isfieldgroup, number, group.number, group.alias, group.grouptype, realfields, targets, iskeepold, mustinputgroup, fieldalias",
            new QFilter[] {new QFilter("mustinputgroup", "in", groupSet), new QFilter("id", "not in", fieldIdSet)});
    }

    /**
     * Loads only enabled application configs of the given business object for the listed
     * organisations.
     */
    public static DynamicObject[] getAppCfg(Set<Long> buIdList, Long bizObjId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordappcfg");
        return serviceHelper.load("coordrulesch, coordstrategy, org",
            new QFilter[] {new QFilter("org", "in", buIdList), new QFilter("enable", "=", "1"), new QFilter("coordbizobject", "=", bizObjId)});
    }

    /**
     * Saves the whole collection of application configs in a single call.
     */
    public static void saveAppCfg(DynamicObjectCollection dynamicObjects) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordappcfg");
        serviceHelper.save(dynamicObjects);
    }

    /**
     * Deletes policies through the remote rule engine service, then logs the requested ids
     * together with the count it returns.
     */
    public static void delPolicy(List<Long> delPolicyIdList) {
        Integer delCount = (Integer)HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", "deletePolicy",
            new Object[] {delPolicyIdList});
        LOGGER.info("delPolicy:{},count:{}", delPolicyIdList, delCount);

    }

    /**
     * Public entry point that delegates to initRuleData.
     */
    public static void intRuleFlex(IFormView formView, String nodeId, Long ruleSchId) {

        initRuleData(formView, nodeId, ruleSchId);
    }

    /**
     * Loads the header fields of one scheme.
     */
    public static DynamicObject getRuleSch(Long ruleSchId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordrulesch");
        return serviceHelper.loadOne("createorg, number, name, ctrlstrategy, description", new QFilter("id", "=", ruleSchId));
    }

    /**
     * Loads schemes with the nested field groups and fields of their business object, including
     * ismustinput, as getSubmitMsgSet needs.
     */
    public static DynamicObject[] getRuleSch(List<Long> ruleSchIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordrulesch");
        return serviceHelper.load(
            "createorg, number, name, ctrlstrategy, description," + " coordbizobject.fieldgroupentry,"
                + "coordbizobject.fieldgroupentry.fieldentry, coordbizobject.fieldgroupentry.fieldentry.ismustinput",
            new QFilter[] {new QFilter("id", "in", ruleSchIdList)});
    }

    /**
     * Loads strategies with their policy and the filter results of the policy's rule rows.
     */
    public static DynamicObject[] getStrategy(List<Long> idList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordstrategy");
        return serviceHelper.load(
            "createorg, number, name, ctrlstrategy, description, type," + " policy, coordbizobject,policy.entryrulelist.filterresult",
            new QFilter[] {new QFilter("id", "in", idList)});
    }

    /**
     * Looks up a business object by number, loading only its id.
     */
    public static DynamicObject getBizObj(String number) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
        return serviceHelper.loadOne("id", new QFilter("number", "=", number));
    }

    public static DynamicObject[] getFieldRuleCol(Long ruleSchId) {
        // A null scheme id gives an empty array without a query, so callers such as initRuleData
        // can loop over the result without checking.
        if (ruleSchId == null) {
            return new DynamicObject[0];
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordfieldrule");
        return serviceHelper.load("coordbizfield, valuepolicy, keepoldpolicy, isuseoldvalue, coordrulesch",
            new QFilter[] {new QFilter("coordrulesch", "=", ruleSchId)});
    }

    /**
     * Same properties as the single-scheme overload, for many schemes at once.
     */
    public static DynamicObject[] getFieldRuleCol(List<Long> ruleSchIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordfieldrule");
        return serviceHelper.load("coordbizfield, valuepolicy, keepoldpolicy, isuseoldvalue, coordrulesch",
            new QFilter[] {new QFilter("coordrulesch", "in", ruleSchIdList)});
    }

    /**
     * Removes every field rule of the given schemes with one filtered delete.
     */
    public static void delFieldRuleCol(List<Long> ruleSchIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordfieldrule");
        serviceHelper.deleteByFilter(new QFilter[] {new QFilter("coordrulesch", "in", ruleSchIdList)});
    }

    public static void saveFieldRuleDyn(DynamicObject fieldRuleDyn) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordfieldrule");
        serviceHelper.saveOne(fieldRuleDyn);
    }

    /**
     * Reads the decision table head and body stored for one policy id.
     */
    public static DynamicObject getDecisionTableData(Long policyId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_decision_tables");
        return serviceHelper.loadOne("tablehead, tablebody, policyid", new QFilter[] {new QFilter("policyid", "=", policyId)});
    }

    /**
     * Batch form of getDecisionTableData for several policies.
     */
    public static DynamicObject[] getDecisionTableDataList(List<Long> policyIdList) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("brm_decision_tables");
        return serviceHelper.load("tablehead, tablebody, policyid", new QFilter[] {new QFilter("policyid", "in", policyIdList)});
    }

    /**
     * 获取目标的过滤条件
     *
     * @param field 协作字段
     * @return 以brm_target为键的过滤条件，字段未指定目标时为null
     */
    public static Map<String, String> getTargetFilterMap(final DynamicObject field) {
        // Collects the fbasedataid id of each target and serialises one "id in" QFilter, wrapped
        // in a one-element JSON array, under the "brm_target" key. Returns null when the field has
        // no targets.
        DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection)field.getDynamicObjectCollection("targets");
        if (!dynamicObjectCollection.isEmpty()) {
            List<Object> targetIdList = Lists.newArrayListWithExpectedSize(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                DynamicObject target = dynamicObject.getDynamicObject("fbasedataid");
                Object id = target.get("id");
                targetIdList.add(id);
            }
            QFilter qFilter = new QFilter("id", "in", targetIdList);
            Map<String, String> filterMap = Maps.newHashMapWithExpectedSize(1);
            filterMap.put("brm_target", SerializationUtils.toJsonString(Lists.newArrayList(qFilter.toSerializedString())));
            return filterMap;
        }
        return null;
    }

    /**
     * 重新获取filterMap，非空时写入页面缓存
     */
    public static Map<String, String> refreshFilterMap(IFormView formView, Long sceneId, boolean isOutPutParam) {
        // Builds the filter map from the form's create org, control strategy and business object,
        // plus the scene's parameter-to-base-data map. A non-null result is cached as JSON under
        // "filterMap". A null result leaves any earlier cached value in place.
        DynamicObject bu = (DynamicObject)formView.getModel().getValue("createorg");
        Long orgId = bu.getLong("id");
        String ctrlStrategy = (String)formView.getModel().getValue("ctrlstrategy");

        DynamicObject bizObj = (DynamicObject)formView.getModel().getValue("coordbizobject");
        Map<String, String> filterMap =
            getFilterMap(bizObj, RuleSchService.getParamKeyBaseDataNumMap(sceneId, isOutPutParam), orgId, ctrlStrategy);
        if (filterMap != null) {
            // saveChanges makes the cached value visible to later requests of this page, such as
            // initDecisionTable and setFilterMap.
            formView.getPageCache().put("filterMap", SerializationUtils.toJsonString(filterMap));
            formView.getPageCache().saveChanges();
        }
        return filterMap;
    }

    /**
     * 获取基础资料数据过滤条件
     * 
     * @param bizObj 业务对象
     * @param paramKeyBaseDataNumMap 参数对应基础资料编码
     * @param orgId 组织id
     * @param ctrlStrategy 管控策略
     */
    public static Map<String, String> getFilterMap(DynamicObject bizObj, Map<String, String> paramKeyBaseDataNumMap, Long orgId, String ctrlStrategy) {
        // Without a coordservice on the business object, there is no service to ask and null is
        // returned.
        String service = bizObj.getString("coordservice");
        if (HRStringUtils.isEmpty(service)) {
            return null;
        }
        List<String> fullKeyList = Lists.newArrayListWithExpectedSize(paramKeyBaseDataNumMap.size());
        // 匹配真实参数key
        Map<String, String> replaceMap = Maps.newHashMapWithExpectedSize(paramKeyBaseDataNumMap.size());
        // The service matches on the part of each key after its first dot, and replaceMap
        // remembers the full key for translating answers back. For example, "x.y.id" is sent as
        // "y.id" and mapped back to "x.y.id". Keys without a dot are skipped.
        for (String fullKey : paramKeyBaseDataNumMap.keySet()) {
            int index = fullKey.indexOf(".");
            if (index != -1) {
                String substring = fullKey.substring(index + 1);
                fullKeyList.add(substring);
                replaceMap.put(substring, fullKey);
            }
        }

        String appId = bizObj.getString("bizapp.number");
        AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appId);
        // The cloud number is lowercased with Locale.ROOT, so the routing id does not depend on
        // the server's default locale.
        String cloudId = appInfo.getCloudNum().toLowerCase(Locale.ROOT);
        // Any failure of the remote call or of the result handling is logged and turned into null,
        // so the editor continues without base data filters.
        try {
            Map<String, List<QFilter>> resultMap = (Map<String, List<QFilter>>)HRMServiceHelper.invokeBizService(cloudId, appId, service,
                "matchFilesForField", new Object[] {fullKeyList, orgId, ctrlStrategy});

            LOGGER.info("getFilterMap-filter:{}", resultMap);

            if (resultMap == null || resultMap.isEmpty()) {
                return null;
            }
            Map<String, String> filterMap = Maps.newHashMapWithExpectedSize(resultMap.size());

            // Each returned key is mapped back to its base data number. Keys with no known number,
            // or with an empty filter list, are dropped. The rest become JSON arrays of serialized
            // QFilters keyed by base data number.
            for (Map.Entry<String, List<QFilter>> entry : resultMap.entrySet()) {
                String paramKey = entry.getKey();
                String baseDataNum = paramKeyBaseDataNumMap.get(replaceMap.get(paramKey));
                if (HRStringUtils.isEmpty(baseDataNum)) {
                    continue;
                }
                List<QFilter> value = entry.getValue();
                if (value == null || value.isEmpty()) {
                    continue;
                }
                List<String> qFilterStrList = Lists.newArrayListWithExpectedSize(value.size());
                for (QFilter qFilter : value) {
                    qFilterStrList.add(qFilter.toSerializedString());
                }
                filterMap.put(baseDataNum, SerializationUtils.toJsonString(qFilterStrList));
            }
            return filterMap;
        }catch (Exception exception) {
            LOGGER.error("getFilterMap-error", exception);
            return null;
        }
    }

    /**
     * Builds an HRRuleConfigBean from one row, for opening the rule editor, and returns null when
     * no row is given. Any entryKey other than "setvalueruleentry" is read with the "old" column
     * names of the keep-old entry.
     */
    public static HRRuleConfigBean getRule(IFormView formView, String entryKey, Integer row) {

        if (null != row) {
            HRRuleConfigBean hrRuleConfigBean = new HRRuleConfigBean();
            DynamicObject entryRowEntity = (DynamicObject)formView.getModel().getEntryRowEntity(entryKey, row);
            String ruleNumberKey;
            String ruleNameKey;
            String filterConditionKey;
            String filterResultKey;
            if (entryKey.equals("setvalueruleentry")) {
                ruleNumberKey = "rulenumber";
                ruleNameKey = "rulename";
                filterConditionKey = "filtercondition";
                filterResultKey = "filterresult";
            } else {
                ruleNumberKey = "oldrulenumber";
                ruleNameKey = "oldrulename";
                filterConditionKey = "oldfiltercondition";
                filterResultKey = "oldfilterresult";
            }
            hrRuleConfigBean.setSceneId(getSceneId(formView));
            hrRuleConfigBean.setRuleNumber(entryRowEntity.getString(ruleNumberKey));
            hrRuleConfigBean.setRuleName(entryRowEntity.getString(ruleNameKey));
            hrRuleConfigBean.setFilterCondition(entryRowEntity.getString(filterConditionKey));
            String filterResult = entryRowEntity.getString(filterResultKey);
            hrRuleConfigBean.setFilterResult(filterResult);
            return hrRuleConfigBean;
        }
        return null;
    }

    /**
     * Accepts only an HRRuleConfigBean with a non-empty rule number. A row with the same number is
     * overwritten; otherwise a new row is appended, which keeps rule numbers unique within the
     * entry. Each row stores the raw condition and result JSON next to their formatted text.
     */
    public static void closeCallBack(IFormView view, String entryKey, Object returnData) {
        // 关闭 处理
        if (returnData instanceof HRRuleConfigBean
            && !HRStringUtils.isEmpty(((HRRuleConfigBean)returnData).getRuleNumber())) {
            String ruleNumberKey;
            String ruleNameKey;
            String filterConditionKey;
            String filterResultKey;
            String filterConditionStrKey;
            String filterResultStrKey;
            if (entryKey.equals("setvalueruleentry")) {
                ruleNumberKey = "rulenumber";
                ruleNameKey = "rulename";
                filterConditionKey = "filtercondition";
                filterResultKey = "filterresult";
                filterConditionStrKey = "filterconditionstr";
                filterResultStrKey = "filterresultstr";
            } else {
                ruleNumberKey = "oldrulenumber";
                ruleNameKey = "oldrulename";
                filterConditionKey = "oldfiltercondition";
                filterResultKey = "oldfilterresult";
                filterConditionStrKey = "oldfilterconditionstr";
                filterResultStrKey = "oldfilterresultstr";
            }
            HRRuleConfigBean rule = (HRRuleConfigBean)returnData;
            // Returns -1 when no row carries the number, and that value triggers the row creation
            // below.
            Integer index = RuleSchService.isRuleNumberExist(view, rule.getRuleNumber(), entryKey, ruleNumberKey);
            IDataModel dataModel = view.getModel();
            if (index < 0) {
                index = dataModel.createNewEntryRow(entryKey);
            }
            dataModel.setValue(ruleNumberKey, rule.getRuleNumber(), index);
            dataModel.setValue(ruleNameKey, rule.getRuleName(), index);
            dataModel.setValue(filterConditionKey, rule.getFilterCondition(), index);
            dataModel.setValue(filterConditionStrKey, RuleSchService.formatRuleConditionInfo(rule.getFilterCondition()), index);
            dataModel.setValue(filterResultKey, rule.getFilterResult(), index);
            dataModel.setValue(filterResultStrKey, RuleSchService.formatRuleResultInfo(rule.getFilterResult()), index);
        }
    }

    /**
     * Assumes the scene is already set on the model, for example by initObjAndScene.
     */
    public static Long getSceneId(IFormView formView) {
        DynamicObject scene = (DynamicObject)formView.getModel().getValue("scene");
        return scene.getLong("id");
    }

    /**
     * The decision table control is looked up by its key on every call; nothing is cached here.
     */
    public static DecisionTable getDecisionTable(IFormView formView) {
        return (DecisionTable)formView.getControl("decisiontableap");
    }

    /**
     * 初始化规则条件entry
     */
    public static void initRuleEntry(IFormView formView, String entryKey, DynamicObject policy) {
        // Always clears the entry first, so a null policy or a policy not of type decision_set
        // leaves it empty. Rows are copied from the policy's entryrulelist together with formatted
        // text. updateEntryCache runs after the rows were added straight to the collection.
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)formView.getModel().getEntryEntity(entryKey);
        entryEntity.clear();
        if (policy != null) {
            String policyType = policy.getString("policytype");
            if ("decision_set".equals(policyType)) {
                String ruleNumberKey;
                String ruleNameKey;
                String filterConditionKey;
                String filterResultKey;
                String filterConditionStrKey;
                String filterResultStrKey;
                if (entryKey.equals("setvalueruleentry")) {
                    ruleNumberKey = "rulenumber";
                    ruleNameKey = "rulename";
                    filterConditionKey = "filtercondition";
                    filterResultKey = "filterresult";
                    filterConditionStrKey = "filterconditionstr";
                    filterResultStrKey = "filterresultstr";
                } else {
                    ruleNumberKey = "oldrulenumber";
                    ruleNameKey = "oldrulename";
                    filterConditionKey = "oldfiltercondition";
                    filterResultKey = "oldfilterresult";
                    filterConditionStrKey = "oldfilterconditionstr";
                    filterResultStrKey = "oldfilterresultstr";
                }
                // 按策略中的规则填充分录
                DynamicObjectCollection ruleEntry = policy.getDynamicObjectCollection("entryrulelist");
                for (DynamicObject rule : ruleEntry) {
                    String ruleNumber = rule.getString("rulenumber");
                    String ruleName = rule.getString("rulename");
                    String filterCondition = rule.getString("filtercondition");
                    String filterResult = rule.getString("filterresult");
                    DynamicObject dynamicObject = entryEntity.addNew();
                    dynamicObject.set(ruleNumberKey, ruleNumber);
                    dynamicObject.set(ruleNameKey, ruleName);
                    dynamicObject.set(filterConditionKey, filterCondition);
                    dynamicObject.set(filterResultKey, filterResult);
                    dynamicObject.set(filterConditionStrKey, formatRuleConditionInfo(filterCondition));
                    dynamicObject.set(filterResultStrKey, formatRuleResultInfo(filterResult));
                }
            }

        }
        // 更新一次缓存
        formView.getModel().updateEntryCache(entryEntity);

    }

    /**
     * When the form has no business object, its number is taken from the show-form parameter, or
     * from the parent form's. Without either, the method returns and scene stays unset. The object
     * is read back from the model after setValue, so scene comes from the model's copy.
     */
    public static void initObjAndScene(IFormView view) {
        DynamicObject bizObj = (DynamicObject)view.getModel().getValue("coordbizobject");
        if (bizObj == null) {
            String bizObjectType = RuleSchService.getShowFormParam(view, "coordbizobject");
            if (StringUtils.isEmpty(bizObjectType)) {
                return;
            }
            bizObj = RuleSchService.getBizObj(bizObjectType);
            view.getModel().setValue("coordbizobject", bizObj);
            bizObj = (DynamicObject)view.getModel().getValue("coordbizobject");
        }
        view.getModel().setValue("scene", bizObj.get("scene"));

    }

    /**
     * Compares the entry rows with the policy's stored rules by rule number. A known number yields
     * "modify" with the stored id, and an unknown number yields "new". Every stored rule left
     * unmatched is appended as "delete" with only its id. ruleorder is the row position from 0.
     */
    public static List<Map<String, Object>> buildConditionList(DynamicObject config, DynamicObject policy, String entryKey) {
        // 规则明细表 根据rulenumber做 修改、新增和删除
        Map<String, Long> dbRuleNumberMap = Maps.newHashMapWithExpectedSize(16);
        if (policy != null) {
            DynamicObjectCollection dBRuleList = policy.getDynamicObjectCollection("entryrulelist");
            for (DynamicObject dBRule : dBRuleList) {
                dbRuleNumberMap.put(dBRule.getString("rulenumber"), dBRule.getLong("id"));
            }
        }
        String ruleNumberKey;
        String ruleNameKey;
        String filterConditionKey;
        String filterResultKey;
        if (entryKey.equals("setvalueruleentry")) {
            ruleNumberKey = "rulenumber";
            ruleNameKey = "rulename";
            filterConditionKey = "filtercondition";
            filterResultKey = "filterresult";
        } else {
            ruleNumberKey = "oldrulenumber";
            ruleNameKey = "oldrulename";
            filterConditionKey = "oldfiltercondition";
            filterResultKey = "oldfilterresult";
        }
        DynamicObjectCollection ruleCol = config.getDynamicObjectCollection(entryKey);
        List<Map<String, Object>> conditionList = Lists.newArrayListWithExpectedSize(ruleCol.size());
        int order = 0;
        Set<Long> dbRuleIdList = Sets.newHashSetWithExpectedSize(ruleCol.size());
        // Example: stored R1 (id 10) and R2 (id 11), rows R2 and R3. This gives R2 modify id 11 at
        // order 0, R3 new at order 1, then delete id 10.
        for (DynamicObject ruleEntry : ruleCol) {
            Map<String, Object> ruleMap = Maps.newHashMapWithExpectedSize(16);
            String ruleNum = ruleEntry.getString(ruleNumberKey);
            Long ruleId = dbRuleNumberMap.get(ruleNum);
            if (ruleId != null) {
                ruleMap.put("id", ruleId);
                ruleMap.put("modifystatus", "modify");
                dbRuleIdList.add(ruleId);
            } else {
                ruleMap.put("modifystatus", "new");
            }
            ruleMap.put("rulenumber", ruleNum);
            ruleMap.put("rulename", ruleEntry.getString(ruleNameKey));
            ruleMap.put("ruleorder", order);
            ruleMap.put("filtercondition", ruleEntry.getString(filterConditionKey));
            ruleMap.put("filterresult", ruleEntry.getString(filterResultKey));
            conditionList.add(ruleMap);
            order++;
        }
        if (policy != null) {
            DynamicObjectCollection dBRuleList = policy.getDynamicObjectCollection("entryrulelist");
            for (DynamicObject dBRule : dBRuleList) {
                long ruleId = dBRule.getLong("id");
                if (!dbRuleIdList.contains(ruleId)) {
                    Map<String, Object> ruleMap = Maps.newHashMapWithExpectedSize(16);
                    ruleMap.put("id", ruleId);
                    ruleMap.put("modifystatus", "delete");
                    conditionList.add(ruleMap);
                }
            }
        }
        return conditionList;
    }

    /**
     * With an existing policy, calls modifyPolicy and keeps its id. Otherwise it takes a number
     * from the code rule of hrcs_ruleschpolicynumber and calls addPolicy as first-match, enabled,
     * for the creating org including subordinates. A result code other than 200 is logged and
     * thrown as KDBizException with the service's message; otherwise the new or existing policy id
     * is returned.
     */
    public static Long saveRuleEngine(DynamicObject config, DynamicObject policy, RuleSchRuleEngineBean ruleSchRuleEngineBean) {
        Map<String, Object> requestMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObject createBu = config.getDynamicObject("createorg");
        String policyNum;
        String method;
        if (policy != null) {
            requestMap.put("id", policy.getLong("id"));
            // Requires the stored policy number to have at least four characters. Only the
            // remainder is used in the policy name.
            policyNum = policy.getString("number").substring(4);
            method = "modifyPolicy";
        } else {
            List<Map<String, Object>> entryBuList = Lists.newArrayListWithExpectedSize(2);
            Map<String, Object> buMap = Maps.newHashMapWithExpectedSize(16);
            buMap.put("entitybu", createBu.getLong("id"));
            buMap.put("containssub", true);
            entryBuList.add(buMap);

            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hrcs_ruleschpolicynumber");

            // A blank object of the numbering entity exists only to drive the code rule; it is
            // never saved here.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dynamicObject.getDataEntityType().getName(), dynamicObject, null);
            policyNum = CodeRuleServiceHelper.getNumber(codeRule, dynamicObject);

            requestMap.put("number", policyNum);
            requestMap.put("entrybulist", entryBuList);
            requestMap.put("policymode", "FirstMatch");
            requestMap.put("enable", "1");
            // The full generated number has already gone into the request. Only the name uses the
            // shortened form.
            policyNum = policyNum.substring(4);
            method = "addPolicy";
        }
        String policyName = ruleSchRuleEngineBean.getPolicyName();
        // The policy name is the bean's name followed by the shortened number.
        requestMap.put("name", policyName + policyNum);
        requestMap.put("scene", config.getLong("scene.id"));
        requestMap.put("bizappid", config.getString("scene.bizappid.id"));
        requestMap.put("createbu", createBu.getLong("id"));
        List<Map<String, Object>> conditionList = ruleSchRuleEngineBean.getConditionList();
        requestMap.put("entryrulelist", conditionList);
        String defaultResults = ruleSchRuleEngineBean.getDefaultResults();
        requestMap.put("results", defaultResults);
        requestMap.put("policytype", ruleSchRuleEngineBean.getPolicyType());
        requestMap.put("tablehead", ruleSchRuleEngineBean.getTableHead());
        requestMap.put("tablebody", ruleSchRuleEngineBean.getTableBody());

        Map<String, Object> responseMap = (Map<String, Object>)HRMServiceHelper.invokeHRMPService("brm", "IBRMPolicyService", method,
            new Object[] {requestMap});
        if (200 != ((Integer)responseMap.get("resultCode")).intValue()) {
            LOGGER.error("saveRuleEngine_error:{}", requestMap);
            throw new KDBizException(responseMap.get("errorMsg").toString());
        }
        return (Long)responseMap.get("policyId");
    }

    /**
     * 初始化决策表
     */
    public static void initDecisionTable(DynamicObject policy, IFormView formView) {
        // Head and body are loaded only for a decision_table policy; otherwise both are written to
        // the model as null. The cached filterMap is applied before the value. An empty head
        // clears the control instead of sending an empty table.
        DecisionTable decisionTable = RuleSchService.getDecisionTable(formView);
        String tableHead = null;
        String tableBody = null;
        if (policy != null) {
            String policyType = policy.getString("policytype");
            if ("decision_table".equals(policyType)) {
                DynamicObject decisionTableData = RuleSchService.getDecisionTableData(policy.getLong("id"));
                tableHead = decisionTableData.getString("tablehead");
                tableBody = decisionTableData.getString("tablebody");
            }
        }
        formView.getModel().setValue("tablehead", tableHead);
        formView.getModel().setValue("tablebody", tableBody);
        DecisionTableInfo decisionTableInfo = new DecisionTableInfo();
        decisionTableInfo.setTableHeadString(tableHead);
        decisionTableInfo.setTableBodyString(tableBody);

        String filterMapStr = formView.getPageCache().get("filterMap");
        if (!HRStringUtils.isEmpty(filterMapStr)) {
            decisionTable.setFilterMap(SerializationUtils.fromJsonString(filterMapStr, Map.class));
        }
        if (HRStringUtils.isEmpty(tableHead)) {
            decisionTable.setValueAndUpdateControl(null);
        } else {
            decisionTable.setValueAndUpdateControl(SerializationUtils.toJsonString(decisionTableInfo));
        }

    }

    /**
     * 切换策略类型时的属性变化
     */
    public static void properChangedByPolicyType(IFormView formView, String newPolicyType) {

        // The change handler has three paths. During initialisation ("initPolicyType" set) it only
        // adjusts panel visibility and clears the flag. After a cancelled switch
        // ("cancelPolicyType" set) it absorbs the programmatic revert and clears that flag.
        // Otherwise it asks for confirmation, answered in confirmCallBackByPolicyType through the
        // callback id "rulepolicytype".
        if (formView.getPageCache().get("initPolicyType") != null) {
            // 初始化
            formView.setVisible(!HRStringUtils.equals(newPolicyType, "decision_set"), "flexpanelap6");
            formView.setVisible(HRStringUtils.equals(newPolicyType, "decision_set"), "ruleadvconap");
            formView.getPageCache().put("initPolicyType", null);
        } else if (formView.getPageCache().get("cancelPolicyType") != null) {
            // 取消
            formView.getPageCache().put("cancelPolicyType", null);
        } else {
            formView.showConfirm(ResManager.loadKDString("切换策略分类后，规则信息将被清除，需要重新配置，是否继续？", "CoordRuleSchEdit_9", "hrmp-hrcs-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("rulepolicytype"));
        }

    }

    public static void confirmCallBackByPolicyType(IFormView formView, MessageBoxResult result) {

        // The model already holds the newly chosen type when the answer arrives.
        String policyType = (String)formView.getModel().getValue("rulepolicytype");
        // On No, the cancel flag is set first and the other of the two types is then written back.
        // That write fires the change handler again, which consumes the flag instead of asking
        // again.
        if (MessageBoxResult.No.equals(result)) {
            formView.getPageCache().put("cancelPolicyType", Boolean.TRUE.toString());
            // 取消
            if ("decision_set".equals(policyType)) {
                formView.getModel().setValue("rulepolicytype", "decision_table");
            } else {
                formView.getModel().setValue("rulepolicytype", "decision_set");
            }

        } else {
            // On Yes, the data of the type being left is cleared. Moving to decision_set empties
            // the decision table after reapplying cached filters; moving to any other type empties
            // setvalueruleentry.
            if ("decision_set".equals(policyType)) {
                String filterMapStr = formView.getPageCache().get("filterMap");
                if (!HRStringUtils.isEmpty(filterMapStr)) {
                    RuleSchService.getDecisionTable(formView).setFilterMap(SerializationUtils.fromJsonString(filterMapStr, Map.class));
                }
                // 清空决策表
                RuleSchService.getDecisionTable(formView).setValueAndUpdateControl(null);
            } else {
                // 清空筛选条件
                DynamicObjectCollection col = (DynamicObjectCollection)formView.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("setvalueruleentry");
                col.clear();
                formView.updateView("setvalueruleentry");
            }
            formView.setVisible("decision_set".equals(policyType), "ruleadvconap");
            formView.setVisible(!"decision_set".equals(policyType), "flexpanelap6");
        }
    }

    /**
     * 获取显示Form中的参数，当前页面没有时取父页面的
     */
    public static String getShowFormParam(IFormView view, String paramName) {
        // The current form's custom parameter is preferred. An empty value falls back to the
        // parent form's, and null comes back when neither has one.
        String paramValue = (String)ObjectConverter.convert(view.getFormShowParameter().getCustomParam(paramName), String.class, true);
        if (!StringUtils.isEmpty(paramValue)) {
            return paramValue;
        }

        IFormView parentView = view.getParentViewNoPlugin();
        if (parentView != null) {
            paramValue = (String)ObjectConverter.convert(parentView.getFormShowParameter().getCustomParam(paramName), String.class, true);
        }

        return paramValue;
    }

    /**
     * Gives the index of the first row whose ruleNumKey column equals ruleNumber. Gives -1 for a
     * blank number, an empty entry or no match.
     */
    private static Integer isRuleNumberExist(final IFormView view, final String ruleNumber, String entryKey, String ruleNumKey) {
        Integer result = -1;
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)view.getModel().getEntryEntity(entryKey);
        if (HRStringUtils.isEmpty(ruleNumber) || CollectionUtils.isEmpty(entryEntity)) {
            return result;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            if (ruleNumber.equals(dynamicObject.getString(ruleNumKey))) {
                return i;
            }
        }
        return result;
    }

    /**
     * For group type "2", the key is fieldNumber_alias. Otherwise it is
     * alias.groupNumber.fieldNumber, with ".id" added for dynamicobject fields. For example, alias
     * A, group g and dynamicobject field f give "A.g.f.id", while a type-2 group gives "f_A".
     */
    public static String getParam(final DynamicObject field) {
        DynamicObject group = field.getDynamicObject("group");
        String alias = group.getString("alias");
        String groupNum = group.getString("number");
        String fieldNum = field.getString("number");
        String fieldType = field.getString("fieldtype");
        String groupType = group.getString("grouptype");

        StringBuilder param = new StringBuilder();
        if ("2".equals(groupType)) {
            param.append(fieldNum).append("_").append(alias);
        } else {
            param.append(alias).append(".").append(groupNum).append(".").append(fieldNum);
            if ("dynamicobject".equals(fieldType)) {
                param.append(".").append("id");
            }
        }
        return param.toString();
    }

    /**
     * 获取参数keys（排除同场景下其他业务对象已使用的分组别名）
     *
     * @param view 界面
     * @param sceneId 场景id
     * @return 参数keys
     */
    public static String getParamKeys(IFormView view, Long sceneId) {
        // Gathers the field group aliases of other business objects in the same scene. It returns
        // the scene's input parameter numbers, joined by commas, minus those whose alias part is
        // already taken. The order follows the hash set, so it is not fixed.
        DynamicObject bizObj = (DynamicObject)view.getModel().getValue("coordbizobject");
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_coordbizobject");
        DynamicObject[] load = serviceHelper.load("fieldgroupentry.alias", new QFilter[] {new QFilter("scene", "=", sceneId),
            new QFilter("id", "!=", bizObj.getLong("id"))});
        // 排除使用过的参数
        Set<String> excludeParamKeySet = Sets.newHashSetWithExpectedSize(load.length);
        for (DynamicObject dynamicObject : load) {
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("fieldgroupentry");
            for (DynamicObject object : dynamicObjectCollection) {
                String alias = object.getString("alias");
                excludeParamKeySet.add(alias);
            }
        }
        DynamicObjectCollection inputParams = RuleEngineHelper.getInputParams(sceneId);
        Set<String> paramKeySet = Sets.newHashSetWithExpectedSize(inputParams.size());
        for (DynamicObject inputParam : inputParams) {
            // 含下划线的参数取下划线后的部分与已使用的别名比较
            String key = inputParam.getString("inputnumber");
            // For example, "f_A" is compared as "A". A key without an underscore is compared
            // whole, and with more underscores only the second segment is used.
            String[] split = key.split("_");
            if (split.length > 1) {
                key = split[1];
            }
            if (!excludeParamKeySet.contains(key)) {
                // The full input number is kept, not the alias part used for the comparison.
                paramKeySet.add(inputParam.getString("inputnumber"));
            }
        }
        return String.join(",", paramKeySet);
    }

    /** 初始化规则数据
     * @param formView 界面
     * @param nodeId 协作字段id
     * @param ruleSchId 方案id
     */
    private static void initRuleData(IFormView formView, String nodeId, Long ruleSchId) {
        // Picks the field rule whose business field id, compared as a string, equals nodeId. The
        // first match supplies the value policy, the keep-old policy and isuseold. With no match,
        // both policies stay null and isuseold stays false.
        DynamicObject[] fieldRuleCol = getFieldRuleCol(ruleSchId);
        DynamicObject policy = null;
        DynamicObject oldPolicy = null;
        formView.getModel().setValue("isuseold", false);
        for (DynamicObject dynamicObject : fieldRuleCol) {
            DynamicObject field = dynamicObject.getDynamicObject("coordbizfield");
            if (HRStringUtils.equals(field.getString("id"), nodeId)) {
                policy = dynamicObject.getDynamicObject("valuepolicy");
                oldPolicy = dynamicObject.getDynamicObject("keepoldpolicy");
                formView.getModel().setValue("isuseold", dynamicObject.getBoolean("isuseoldvalue"));
                break;
            }
        }
        DynamicObject scene = (DynamicObject)formView.getModel().getValue("scene");
        long sceneId = scene.getLong("id");

        // The filter map is built once per page. It must be in the cache before the decision table
        // and result controls are initialised below, because they read it from there.
        String filterMapStr = formView.getPageCache().get("filterMap");
        if (HRStringUtils.isEmpty(filterMapStr)) {
            RuleSchService.refreshFilterMap(formView, sceneId, true);
        }
        // 初始化决策表数据
        initDecisionTable(policy, formView);
        // 设置过滤项
        initRuleEntry(formView, "setvalueruleentry", policy);
        // 初始化保留历史值规则
        initRuleEntry(formView, "useoldruleentry", oldPolicy);
        boolean isDefault = false;
        boolean isRule = false;
        if (policy != null) {
            // "retrundefault" is the property name as the policy data stores it.
            isDefault = policy.getBoolean("retrundefault");
            // 用于判断是否存在规则配置
            isRule = !policy.getDynamicObjectCollection("entryrulelist").isEmpty();
        }

        // 修改规则分类
        formView.getPageCache().put("initPolicyType", Boolean.TRUE.toString());
        if (isRule) {
            formView.getModel().setValue("rulepolicytype", policy.getString("policytype"));
        } else {
            // With no rules, the type defaults to decision_set and the decision table panel is
            // hidden.
            formView.getModel().setValue("rulepolicytype", "decision_set");
            formView.setVisible(false, "flexpanelap6");
        }

        formView.getModel().setValue("isusedefvalue", isDefault);
        formView.getModel().setValue("isuserule", isRule);
        // 是否存在保留历史值策略
        if (oldPolicy != null) {
            // "1" marks a field with a keep-old policy, "0" one without.
            formView.getModel().setValue("useoldtype", "1");
        } else {
            formView.getModel().setValue("useoldtype", "0");
        }
        // If the field was removed, the method stops after the refresh notification, and the
        // visibility settings below are not applied.
        DynamicObject field = RuleSchService.getField(Long.parseLong(nodeId), formView);
        if (field == null) {
            return;
        }
        setTips(formView, field);
        // Any configured content (default value, rules or keep-old) opens the rule area read-only
        // in VIEW state with the modify button shown. No content opens it in EDIT state.
        boolean hasRuleContent = isDefault || isRule || (boolean)formView.getModel().getValue("isuseold");
        // 默认结果赋值
        initResultControlData(formView, policy, field, hasRuleContent);
        // 初始化决策表控件
        DecisionTable decisionTable = RuleSchService.getDecisionTable(formView);
        decisionTable.setPageState(hasRuleContent ? OperationStatus.VIEW.name() : OperationStatus.EDIT.name());
        // 设置界面可见
        RuleSchService.initRuleEditVisibleAndEnable(formView, hasRuleContent);

        formView.setVisible(isDefault, "defvaluecontainer");
        formView.setVisible(isRule, "rulecontainer");
        formView.setVisible((Boolean)formView.getModel().getValue("isuseold"), "useoldcontainer");
        formView.setVisible(field.getBoolean("iskeepold"), "useoldsetcontainer");
        // The advconap1 title is taken from the tree's focused node, so a node must be focused
        // when this runs.
        TreeView treeView = (TreeView)formView.getControl("fieldtreeview");

        Map<String, Object> props = Maps.newHashMapWithExpectedSize(1);
        String title = (String)treeView.getTreeState().getFocusNode().get("text");
        props.put("text", new LocaleString(title));
        formView.updateControlMetadata("advconap1", props);
        formView.getPageCache().put("initPolicyType", null);
    }

    /**
     * Literal backslash-n sequences in the tips text become real line breaks. The tips control is
     * hidden when there is no text.
     */
    private static void setTips(final IFormView formView, final DynamicObject field) {
        String tips = field.getString("tips");
        if (!HRStringUtils.isEmpty(tips)) {
            // The regex matches the two characters backslash and n, not an existing newline.
            tips = tips.replaceAll("\\\\n", "\n");
        }
        formView.getModel().setValue("tips", tips);
        formView.setVisible(!HRStringUtils.isEmpty(tips), "tips");
    }

    /**
     * The control's scene is set only if it has none. Field groups may pick parameters, limited to
     * the fieldalias keys. Single fields hide the button, lock the parameter and get target
     * filters. The value is the policy's results, a built default when they are missing, or for no
     * policy a default for single fields and nothing for groups.
     */
    private static void initResultControlData(IFormView formView, DynamicObject policy, final DynamicObject field, boolean hasRuleContent) {
        DefaultResult defaultResult = (DefaultResult)formView.getControl("defaultresult");
        DynamicObject scene = (DynamicObject)formView.getModel().getValue("scene");
        String sceneId = defaultResult.getScene();
        if (HRStringUtils.isEmpty(sceneId)) {
            defaultResult.setScene(scene.getString("id"));
        }
        boolean isFieldGroup = field.getBoolean("isfieldgroup");
        if (isFieldGroup) {
            defaultResult.setHideButton(false);
            defaultResult.setParamChange(true);

            String groupNum = field.getString("fieldalias");
            defaultResult.setParamKeys(groupNum);
        } else {
            defaultResult.setHideButton(true);
            defaultResult.setParamChange(false);
            // 设置目标字段 过滤条件
            RuleSchService.setTargetFilter(field, defaultResult);
        }
        setFilterMap(formView, defaultResult);
        if (policy != null) {
            // 默认结果赋值
            String resultsStr = policy.getString("results");
            if (HRStringUtils.isEmpty(resultsStr)) {
                // 未配置过默认结果 则赋值当前字段
                resultsStr = RuleSchService.buildDefaultResultsJson(field);
            }
            defaultResult.setValueAndUpdateControl(resultsStr);
        } else {
            if (!isFieldGroup) {
                String defaultJson = RuleSchService.buildDefaultResultsJson(field);
                defaultResult.setValueAndUpdateControl(defaultJson);
            } else {
                defaultResult.setValueAndUpdateControl(null);
            }
        }
        // The control's value is copied to defaultresultjson, which is the baseline isChange
        // compares against.
        formView.getModel().setValue("defaultresultjson", defaultResult.getValue());
        formView.updateView("splitpanelap1");
        String state = hasRuleContent ? OperationStatus.VIEW.name() : OperationStatus.EDIT.name();
        // The same state is cached under "defaultResultState" for the rule editing page.
        defaultResult.setPageState(state);
        // 用于规则编辑页面设置默认结果状态
        formView.getPageCache().put("defaultResultState", state);
    }

    /**<字段key,基础资料编码>  k:A_B.id v:编号*/
    private static Map<String, String> getParamKeyBaseDataNumMap(Long sceneId, boolean isOutPutParam) {
        // Reads the scene's output or input parameters and parses each one's "children" JSON list.
        // Only children that have an entity number and a number ending in ".id" are kept, mapping
        // for example "A_B.id" to its base data entity number.
        List<Map<String, String>> param;
        if (isOutPutParam) {
            param = ParamsUtil.getOutputParam(sceneId);
        } else {
            param = ParamsUtil.getInputParam(sceneId, false);
        }
        Map<String, String> paramKeyBaseDataNumMap = Maps.newHashMapWithExpectedSize(param.size());
        for (Map<String, String> map : param) {
            String childrenStr = map.get("children");
            if (!HRStringUtils.isEmpty(childrenStr)) {
                List<Map<String, String>> paramMapList =
                    (List<Map<String, String>>)SerializationUtils.fromJsonString(childrenStr, List.class);
                for (Map<String, String> paramMap : paramMapList) {
                    // 基础资料编号
                    String entityNum = paramMap.get("entityNumber");
                    // 参数全名
                    String number = paramMap.get("number");
                    // Children without an entity number or not ending in ".id" do not refer to
                    // base data and are skipped.
                    if (!HRStringUtils.isEmpty(entityNum) && number.endsWith(".id")) {
                        paramKeyBaseDataNumMap.put(number, entityNum);
                    }
                }
            }
        }
        return paramKeyBaseDataNumMap;
    }

    /**
     * When the field has targets, its "brm_target" filter is merged into the control's existing
     * target filter map, replacing an earlier entry with that key, or set as the map. A field
     * without targets clears the control's target filters.
     */
    private static void setTargetFilter(final DynamicObject field, final DefaultResult defaultResult) {
        Map<String, String> filterMap = RuleSchService.getTargetFilterMap(field);
        if (filterMap != null) {
            // 协作字段指定了目标，则使用字段目标过滤条件赋值
            Map<String, String> targetFilterMap = (Map<String, String>)defaultResult.getTargetFilterMap();
            if (targetFilterMap != null) {
                targetFilterMap.putAll(filterMap);
            } else {
                defaultResult.setTargetFilterMap(filterMap);
            }
        } else {
            defaultResult.setTargetFilterMap(null);
        }
    }

    /**
     * Applies the cached filter map to the result control. Without a cached value, the control's
     * filters are left as they were.
     */
    private static void setFilterMap(final IFormView formView, final ResultControl resultControl) {
        String filterMapStr = formView.getPageCache().get("filterMap");
        if (!HRStringUtils.isEmpty(filterMapStr)) {
            // 设置基础资料过滤条件
            Map<String, String> filterMap = (Map<String, String>)SerializationUtils.fromJsonString(filterMapStr, Map.class);
            resultControl.setFilterMap(filterMap);
        }
    }


    /**
     * VIEW mode shows only the modify action and disables ruleinfo. EDIT mode shows save and both
     * toolbars and enables ruleinfo. The cancel button is always hidden here, and MODIFY_TAG is
     * reset to false.
     */
    private static void initRuleEditVisibleAndEnable(IFormView formView, boolean hasRuleContent) {
        formView.setVisible(hasRuleContent, "rulemodify");
        formView.setVisible(false, "rulecancel");
        formView.setVisible(!hasRuleContent, "rulesave", "ruletoolbar", "oldruletoolbar");
        formView.setEnable(!hasRuleContent, "ruleinfo");
        // Stored as a string so the page cache can hold it.
        formView.getPageCache().put("hasRuleContent", hasRuleContent ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
        formView.getPageCache().put("MODIFY_TAG", Boolean.FALSE.toString());
    }

    /**
     * An operator not in RuleOperatorEnum is shown as "operator value". A name containing "..."
     * has the value put in its place with spaces around it, so "X...Y" with v becomes "X v Y". An
     * empty value gives the name alone; otherwise the result is "name value".
     */
    private static String processOperatorStr(String operator, String value) {
        RuleOperatorEnum operatorEnum = RuleOperatorEnum.getEnum(operator);

        if (null == operatorEnum) {
            return operator + ' ' + value;
        }
        String name = operatorEnum.getName();
        if (name.contains("...")) {
            return name.replace("...", ' ' + value + ' ');
        }

        if (HRStringUtils.isEmpty(value)) {
            return name;
        }

        return name + ' ' + value;
    }
}
