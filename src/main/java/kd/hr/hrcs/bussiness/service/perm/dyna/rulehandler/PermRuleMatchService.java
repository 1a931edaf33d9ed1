/*
 * Evaluates dynamic permission rules against business data on demand and writes the per-scheme,
 * per-record results back onto the event arguments. Operators are loaded once in the constructor
 * and looked up by number. Each rule's JSON condition is deserialised, every condition is judged
 * by its operator's parser, the resulting booleans are substituted into the rule's expression
 * string, and the expression is evaluated. Each operator chooses its parser, which is either a
 * local class created by reflection or a microservice. Failures in parsing or evaluation are
 * logged and rethrown as KDBizException, which aborts the whole match.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.rulehandler;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.function.helper.HRFunctionHelper;
import kd.hr.hbp.business.service.perm.dyna.rulehandler.ISchemaRuleParser;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.util.PermRuleValidateUtil;
import kd.hr.hrcs.common.model.perm.PermConditionInfo;
import kd.hr.hrcs.common.model.perm.PermRuleConditionInfo;
import kd.sdk.hr.hbp.business.extpoint.permission.dyna.RuleMatchEventArgs;
import kd.sdk.hr.hbp.business.extpoint.permission.dyna.RuleMatchResponseBO;

/**
 * doc：对动态权限规则进行just-in-time匹配
 */
@ExcludeFromJacocoGeneratedReport
public class PermRuleMatchService {

    private static final Log LOGGER = LogFactory.getLog(PermRuleMatchService.class);

    /**
     * 运算符编码——运算符数据
     */
    Map<String, DynamicObject> opMap;

    /**
     * Builds opMap from operator rows with enable 1 and status C, keyed by their number. Rows
     * sharing a number make Collectors.toMap throw, and any operator missing from the map makes
     * every condition that uses it fail.
     */
    public PermRuleMatchService() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dynaruleoperator");
        DynamicObject[] ops = serviceHelper
                .loadDynamicObjectArray(new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")});
        this.opMap = Arrays.stream(ops).collect(Collectors.toMap(op -> op.getString("number"), op -> op));
    }

    /**
     * 对各权限方案的规则条件逐一匹配业务数据
     * @param eventArgs 规则匹配事件参数
     */
    public void onMatchRule(RuleMatchEventArgs eventArgs) {

        // conditionMap maps scheme id to rule condition JSON; when it is empty, the result map set
        // on the event is empty too.
        Map<Long, String> conditionMap = eventArgs.getConditionMap();
        // 以权限方案id为key,存储如下信息
        Map<Long, Map<Long, RuleMatchResponseBO>> matchResultsMap = Maps.newHashMapWithExpectedSize(conditionMap.size());

        if (!CollectionUtils.isEmpty(conditionMap)) {
            Map<Long, List<Map<String, Object>>> bizDataMap = eventArgs.getBizDataMap();

            for (Map.Entry<Long, String> entry : conditionMap.entrySet()) {
                // 以人员主键或单据主键为key,存储如下信息
                Map<Long, RuleMatchResponseBO> bizDataResultMap = Maps.newHashMapWithExpectedSize(bizDataMap.size());
                // A rule whose decision-set condition is empty grants every business record
                // without evaluation, giving a true result and no message.
                if (PermRuleValidateUtil.isDecisionSetConditionEmpty(entry.getValue())) {
                    for (Map.Entry<Long, List<Map<String, Object>>> bizDataEntry : bizDataMap.entrySet()) {
                        Long personId = bizDataEntry.getKey();
                        bizDataResultMap.put(personId, new RuleMatchResponseBO(true, null));
                    }
                } else {
                    // The JSON is parsed once per scheme and reused across all business records.
                    PermRuleConditionInfo ruleConditionInfo = (PermRuleConditionInfo)
                            SerializationUtils.fromJsonString(entry.getValue(), PermRuleConditionInfo.class);

                    // Each business key (person or bill) owns a list of data rows, and the rule is
                    // satisfied for that key when any one row satisfies it.
                    for (Map.Entry<Long, List<Map<String, Object>>> bizDataEntry : bizDataMap.entrySet()) {
                        RuleMatchResponseBO responseBO =
                                matchSingleRule(ruleConditionInfo, eventArgs.getRuleParamMap(), bizDataEntry.getValue(),
                                        eventArgs.getAuthAction());
                        Long personId = bizDataEntry.getKey();
                        bizDataResultMap.put(personId, responseBO);
                    }
                }
                Long schemeId = entry.getKey();
                matchResultsMap.put(schemeId, bizDataResultMap);
            }
        }
        LOGGER.info("PermRuleMatchService_matchRule,results:{}", matchResultsMap);
        eventArgs.setResultMap(matchResultsMap);
    }

    /**
     * matchSingleRule:对单独一条权限规则进行匹配
     *
     * @param ruleConditionInfo permrulecondition json数据
     * @param paramMap 规则参数编码——参数配置
     * @param bizDataList 待匹配的业务数据行
     * @param authAction 用户权限行为
     * @return 单条数据匹配结果，成功则true
     */
    private RuleMatchResponseBO matchSingleRule(PermRuleConditionInfo ruleConditionInfo,
            Map<String, DynamicObject> paramMap, List<Map<String, Object>> bizDataList, String authAction) {
        List<PermConditionInfo> conditionList = ruleConditionInfo.getConditionList();
        boolean defaultResult = false;
        // An empty row list or an empty condition list yields false with an explanatory message
        // rather than an exception.
        if (CollectionUtils.isEmpty(bizDataList)) {
            return new RuleMatchResponseBO(defaultResult, "bizDataList is null");
        }
        if (CollectionUtils.isEmpty(conditionList)) {
            return new RuleMatchResponseBO(defaultResult, "conditionList is null");
        }

        // results ends as true if some row passed, and otherwise holds the last row's false.
        // errMsgs collects one message per failed row, separated by semicolons.
        boolean results = defaultResult;
        StringBuilder errMsgs = new StringBuilder(64);
        for (Map<String, Object> bizDataMap : bizDataList) {
            // The expression is re-read for each row because the placeholder substitution below
            // rewrites a local copy.
            String conditionExpressStr = ruleConditionInfo.getConditionExpressStr();
            List<String> paramNameList = Lists.newArrayListWithExpectedSize(conditionList.size());
            for (int conditionRow = 0; conditionRow < conditionList.size(); conditionRow++) {
                // 结构体中的condition有先后顺序，对应着conditionExpressStr中的T01,T02,T03...
                PermConditionInfo conditionInfo = conditionList.get(conditionRow);
                String param = conditionInfo.getParam();
                //0.准备好参数体内容
                DynamicObject paramDyn = paramMap.get(param);
                //1.判定condition,T01,T02,T03...分别是每个condition是否满足，true,false
                boolean isMatch = matchSingleCondition(conditionInfo, paramDyn, bizDataMap, defaultResult);
                if (!isMatch) {
                    // Display names of unmet conditions feed the failure message for this row.
                    paramNameList.add(conditionInfo.getDisplayParam());
                }
                // Placeholders are two-digit from T01 to T09 and plain from T10 on, so row 0 gives
                // T01 and row 11 gives T12. Replacing T01 with its literal true or false leaves
                // T10 and later tokens unaffected.
                String re = (conditionRow < 9) ? "T0" + (conditionRow + 1) : "T" + (conditionRow + 1);
                conditionExpressStr = conditionExpressStr.replace(re, Boolean.toString(isMatch));
            }
            //2.将最终完整的满足情况表达式做解析运算
            try {
                // After substitution the expression holds only literals and operators. Its
                // evaluation is cast to Boolean, and any error aborts the whole match.
                results = (Boolean)HRFunctionHelper.executeFunction(conditionExpressStr, null);
            } catch (Exception e) {
                LOGGER.error("matchSingleRule_executeFunction_error,param:{},ex:{}", conditionExpressStr, e.getMessage());
                throw new KDBizException("matchSingleRule_executeFunction_error");
            }

            if (results) {
                //有一个数据匹配成功，结束
                break;
            } else {
                // Unmet names are joined with the localised separator and wrapped in the localised
                // not-satisfied text, giving one message per failed row.
                String names = String.join(ResManager.loadKDString("、", "PermRuleMatchService_0", "hrmp-hrcs-business", new Object[0]), paramNameList);
                String msg = ResManager.loadKDString("%s不满足", "PermRuleMatchService_1", "hrmp-hrcs-business", new Object[]{names});
                if (errMsgs.length() > 0) {
                    errMsgs.append("; ");
                }
                errMsgs.append(msg);
            }
        }
        return new RuleMatchResponseBO(results, String.join("; ", errMsgs));
    }

    /**
     * 单条数据行的一个匹配条件（condition）的判定
     * @param conditionInfo permrulecondition中的一个条件
     * @param paramDyn 条件的参数配置
     * @param bizDataMap 业务数据
     * @param defaultResult 默认结果
     * @return 是否满足条件，true/false
     */
    private boolean matchSingleCondition(PermConditionInfo conditionInfo, DynamicObject paramDyn,
            Map<String, Object> bizDataMap, boolean defaultResult) {
        // Every path that cannot decide returns defaultResult, which the caller passes as false:
        // an empty row, a missing parameter config or an unknown operator number.
        boolean isMatch = defaultResult;
        if (CollectionUtils.isEmpty(bizDataMap)) {
            return defaultResult;
        }
        if (paramDyn != null) {
            // The parameter's id is the key under which the business row stores the value to test.
            String propKey = paramDyn.getString("id");
            String operators = conditionInfo.getOperators();
            DynamicObject operatorDyn = opMap.get(operators);
            if (operatorDyn != null) {
                // parsertype 1 selects a local parser class; any other value routes the check to a
                // microservice.
                boolean isReflect = "1".equals(operatorDyn.getString("parsertype"));
                String value = conditionInfo.getValue();
                if (isReflect) {
                    try {
                        //反射实例化运算符配置的本地解析类进行匹配
                        // A key absent from the row still goes to the parser, which reads it as null.
                        if (!bizDataMap.containsKey(propKey)) {
                            LOGGER.info("matchSingleCondition_reflect propKey:{} noExist bizDataMap, condition config value:{}", propKey, value);
                        }
                        String serviceName = operatorDyn.getString("parserclass");
                        Class<ISchemaRuleParser> serviceClass = (Class<ISchemaRuleParser>) Class.forName(serviceName);
                        // A fresh parser instance is created for each condition check. Class
                        // lookup or instantiation failures are rethrown as KDBizException.
                        ISchemaRuleParser schemaRuleParser = serviceClass.newInstance();
                        isMatch = schemaRuleParser.match(propKey, paramDyn, value, bizDataMap);

                    } catch (Exception e) {
                        LOGGER.error("matchSingleCondition_reflect_error", e);
                        throw new KDBizException("matchSingleCondition_reflect_error");
                    }
                } else {
                    //通过微服务调用运算符配置的匹配服务
                    DynamicObject app = operatorDyn.getDynamicObject("mserviceapp");
                    // The cloud number is lower-cased with the root locale before it is used to
                    // address the service.
                    String cloudNum = app.getString("bizcloud.number").toLowerCase(Locale.ROOT);
                    String appNum = app.getString("number");
                    String isvNum = app.getString("isv");
                    String serviceName = operatorDyn.getString("mserviceclass");
                    try {
                        // The app's isv field picks between the business-service and the
                        // general-service invocation. Both call the service's match method with
                        // the same four arguments a local parser receives.
                        if ("kingdee".equals(isvNum)) {
                            isMatch = (Boolean)HRMServiceHelper.invokeBizService(cloudNum, appNum,
                                    serviceName, "match", new Object[] {propKey, paramDyn, value, bizDataMap});
                        } else {
                            isMatch = (Boolean)HRMServiceHelper.invokeService(cloudNum, appNum,
                                    serviceName, "match", new Object[] {propKey, paramDyn, value, bizDataMap});
                        }
                    } catch (Exception e) {
                        LOGGER.error("matchSingleCondition_invoke_error", e);
                        throw new KDBizException("matchSingleCondition_invoke_error");
                    }
                }
            }
        }
        return isMatch;
    }
}
