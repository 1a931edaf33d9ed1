/*
 * Plain stand-in for the rule engine server's policy service (app brm): it keeps each policy it is
 * given as a "brm_policy" record of the store (number, name, scene, bizappid, createbu, policytype,
 * results, its rules as "entryrulelist" rows) with its decision table as a "brm_decision_tables"
 * record, modifies one by id (the fields and rule rows the request names), deletes by id, and
 * answers with the codes the caller reads; a modification of a policy it does not hold is refused.
 */
package kd.bos.servicehelper.apps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class RuleEngineServer implements DispatchServiceHelper.ServiceHandler {

    private static final String[] FIELDS = {"number", "name", "scene", "bizappid", "createbu", "policytype", "results"};
    private static final String[] RULE_FIELDS = {"rulenumber", "rulename", "ruleorder", "filtercondition", "filterresult"};

    @Override
    public Object invoke(String methodName, Object[] params) {
        HRBaseServiceHelper policies = new HRBaseServiceHelper("brm_policy");
        Map<String, Object> response = new HashMap<>();
        switch (methodName) {
            case "deletePolicy":
                List<?> ids = (List<?>) params[0];
                int count = 0;
                for (Object id : ids) {
                    if (policies.isExists(id)) {
                        policies.deleteOne(id);
                        count++;
                    }
                }
                return count;
            case "addPolicy":
            case "modifyPolicy":
                Map<?, ?> request = (Map<?, ?>) params[0];
                DynamicObject policy = "addPolicy".equals(methodName) ? policies.generateEmptyDynamicObject()
                        : request.get("id") == null ? null : policies.loadSingle(request.get("id"));
                if (policy == null) {
                    response.put("resultCode", 404);
                    response.put("errorMsg", "No policy " + request.get("id"));
                    return response;
                }
                for (String field : FIELDS) {
                    if (request.containsKey(field)) {
                        policy.set(field, request.get(field));
                    }
                }
                applyRules(policy.getDynamicObjectCollection("entryrulelist"), (List<?>) request.get("entryrulelist"));
                Long policyId = (Long) policies.saveOne(policy);
                HRBaseServiceHelper tables = new HRBaseServiceHelper("brm_decision_tables");
                DynamicObject table = tables.loadOne("id", new QFilter[]{new QFilter("policyid", "=", policyId)});
                table = table == null ? tables.generateEmptyDynamicObject() : table;
                table.set("policyid", policyId);
                table.set("tablehead", request.get("tablehead"));
                table.set("tablebody", request.get("tablebody"));
                tables.saveOne(table);
                response.put("resultCode", 200);
                response.put("policyId", policyId);
                return response;
            default:
                return AppServices.unknown("IBRMPolicyService", methodName);
        }
    }

    /** Rule rows by their modifystatus: "new" added, "modify" changed by id, "delete" removed by id. */
    private static void applyRules(DynamicObjectCollection rules, List<?> changes) {
        for (Object item : changes == null ? List.of() : changes) {
            Map<?, ?> change = (Map<?, ?>) item;
            DynamicObject rule = null;
            for (DynamicObject row : rules) {
                if (change.get("id") != null && row.getLong("id") == ((Number) change.get("id")).longValue()) {
                    rule = row;
                }
            }
            if ("delete".equals(change.get("modifystatus"))) {
                rules.remove(rule);
                continue;
            }
            rule = rule == null ? rules.addNew() : rule;
            for (String field : RULE_FIELDS) {
                rule.set(field, change.get(field));
            }
        }
    }
}
