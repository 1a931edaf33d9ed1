/*
 * Pushes saved coordination strategies into each creating organisation's coordination app
 * configuration, and decides whether a strategy contains any automatic-execution rule. synAppCfg
 * loads the configs for all creating orgs in one query and assigns or replaces the strategy org by
 * org. It then saves every changed config in one call and shows all collected failures as a single
 * notification. hasAutoExecute is consulted only when a config has no strategy yet; together with
 * the rule scheme's submit messages, it can block that assignment.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.ruleengine.controls.DecisionTable;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.coordination.CoordStrategyConstants;
import kd.hr.hrcs.common.constants.coordination.RuleSchConstants;

public class CoordStrategyService implements RuleSchConstants, CoordStrategyConstants {

    public static void synAppCfg(IFormView view, List<DynamicObject> strategyList){
        // 看修改后的协作策略_是否存在其他的协作应用配置信息
        Set<Long> buIdList = Sets.newHashSetWithExpectedSize(strategyList.size());
        // Ends up holding the last strategy's business object, and the single config lookup below
        // uses it for every strategy. For an empty list it stays null.
        Long bizObjId = null;
        for (DynamicObject dataEntity : strategyList) {
            long buId = dataEntity.getLong("createorg.id");
            buIdList.add(buId);
            bizObjId = dataEntity.getLong("coordbizobject.id");
        }
        DynamicObject[] appCfg = RuleSchService.getAppCfg(buIdList, bizObjId);
        // Keyed by org id. If two configs share an org, the first is kept, so the later ones are
        // never updated here.
        Map<Long, DynamicObject> appCfgMap = Arrays.stream(appCfg).collect(Collectors.toMap(ac -> ac.getLong("org.id"), ac -> ac, (k1, k2) -> k1));
        List<String> errMsgList = Lists.newArrayListWithExpectedSize(strategyList.size());
        DynamicObjectCollection saveAppCfgCol = new DynamicObjectCollection();
        for (DynamicObject dataEntity : strategyList) {
            long buId = dataEntity.getLong("createorg.id");
            DynamicObject appCfgDyn = appCfgMap.get(buId);
            // There is no config for this org, so a message is recorded and this strategy is
            // skipped while the others still proceed.
            if (appCfgDyn == null) {
                errMsgList.add(String.format(ResManager.loadKDString("协作处理策略（%1$s）自动应用失败：创建组织（%2$s）下还没有协作应用配置记录，请先配置协作规则方案并生成协作应用配置，再手工调整应用该协作处理策略。", "CoordStrategyService_0", "hrmp-hrcs-business"), dataEntity.getString("number"), dataEntity.getString("createorg.name")));
                continue;
            }
            if (appCfgDyn.get("coordstrategy") == null) {
                // 1.协作应用配置没有设置协作策略，直接设置
                // 自动执行字段，需要保证 协作规则方案 生成 插件中对应字段的值来设定
                DynamicObject ruleSch = appCfgDyn.getDynamicObject("coordrulesch");
                // Only strategies with automatic rules are checked against the rule scheme. A
                // non-empty submit message set keeps the strategy off the config, and the message
                // reports unconfigured required fields.
                if (hasAutoExecute(view, dataEntity) && ruleSch != null) {
                    Set<String> submitMsgSet = RuleSchService.getSubmitMsgSet(Lists.newArrayList(ruleSch.getLong("id")));
                    if (!submitMsgSet.isEmpty()) {
                        errMsgList.add(String.format(ResManager.loadKDString("协作处理策略（%1$s）自动应用失败：创建组织（%2$s）下“协作应用配置”的规则方案（%3$s）存在必填字段未配置，但协作处理策略中存在“自动处理”的规则，请调整对应“协作规则方案”后，再手动设置应用该协作处理策略。", "CoordStrategyService_1", "hrmp-hrcs-business"), dataEntity.getString("number"), dataEntity.getString("createorg.name"), ruleSch.getString("number")));
                        continue;
                    }
                }
                appCfgDyn.set("coordstrategy", dataEntity);
                saveAppCfgCol.add(appCfgDyn);
            } else {
                // 2.协作应用配置已经设置了协作策略：与当前策略一致时不处理；不一致时，原策略 enable 为 1 则记录错误，否则替换为当前策略
                DynamicObject appStrategy = appCfgDyn.getDynamicObject("coordstrategy");
                // When the same strategy id is already attached, nothing is saved. A different
                // strategy is replaced only when its enable value is not "1".
                if (appStrategy.getLong("id") != dataEntity.getLong("id")) {
                    if ("1".equals(appStrategy.getString("enable"))) {
                        errMsgList.add(String.format(ResManager.loadKDString("协作处理策略（%1$s）自动应用失败：创建组织（%2$s）下“协作应用配置”记录已关联其他协作处理策略，如需调整请手动更新。", "CoordStrategyService_2", "hrmp-hrcs-business"), dataEntity.getString("number"), dataEntity.getString("createorg.name")));
                        continue;
                    }
                    appCfgDyn.set("coordstrategy", dataEntity);
                    saveAppCfgCol.add(appCfgDyn);
                }
            }
        }
        // Runs even when some strategies failed, so the successful ones are still saved. The
        // collection may be empty.
        RuleSchService.saveAppCfg(saveAppCfgCol);
        if (!errMsgList.isEmpty()) {
            // All failures are joined by newlines into one tip that is shown for 5000 ms.
            view.showTipNotification(String.join("\n", errMsgList), 5000);
        }
    }

    /**
     * Returns true as soon as any rule result value is "1", and a type of "1" is an immediate
     * true. Entities with a setvalueruleentry property read either the decision table on the view
     * (when rulepolicytype is decision_table) or that entry. Other entities read the policy's
     * entryrulelist instead.
     */
    public static boolean hasAutoExecute(IFormView view, DynamicObject dyn) {
        String type = dyn.getString("type");
        if ("1".equals(type)) {
            return true;
        } else {
            DynamicObjectCollection dynamicObjectCollection;
            if (dyn.getDataEntityType().getProperties().containsKey("setvalueruleentry")) {
                // 自动转换维护结果
                String policyType = dyn.getString("rulepolicytype");
                if ("decision_table".equals(policyType)) {
                    // 获取决策表结果
                    DecisionTable decisionTable = RuleSchService.getDecisionTable(view);
                    String tableBody = decisionTable.getTableBody();
                    if (!HRStringUtils.isEmpty(tableBody)) {
                        List<DecisionTableBodyInfo> decisionTableBodyInfoList = JSONArray.parseArray(tableBody, DecisionTableBodyInfo.class);
                        for (DecisionTableBodyInfo decisionTableBodyInfo : decisionTableBodyInfoList) {
                            // Example: a body row whose resultValue is {c1:{value:"0"},
                            // c2:{value:"1"}} returns true at c2. An empty body returns false
                            // without reading any entry.
                            Map<String, Map<String, String>> resultValue = decisionTableBodyInfo.getResultValue();
                            for (Map<String, String> value : resultValue.values()) {
                                String resultType = value.get("value");
                                if ("1".equals(resultType)) {
                                    return true;
                                }
                            }
                        }
                    }
                    // Decision-table strategies never fall through to the entry scan below.
                    return false;
                }
                dynamicObjectCollection = dyn.getDynamicObjectCollection("setvalueruleentry");
            } else {
                // 自动定义维护结果
                DynamicObject policy = dyn.getDynamicObject("policy");
                dynamicObjectCollection = policy.getDynamicObjectCollection("entryrulelist");
            }

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String result = dynamicObject.getString("filterresult");
                // Each filterresult is parsed from JSON as a RuleResultInfo, and its result list
                // is scanned in order.
                RuleResultInfo ruleResultInfo = JSONObject.parseObject(result, RuleResultInfo.class);
                List<ResultInfo> resultList = ruleResultInfo.getResultList();
                for (ResultInfo resultInfo : resultList) {
                    if ("1".equals(resultInfo.getValue())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
