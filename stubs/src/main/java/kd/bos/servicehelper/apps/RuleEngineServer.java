/*
 * Plain stand-in for the rule engine server's policy service (app brm): it keeps each policy it is
 * given as a "brm_policy" record of the store (number, name, scene, bizappid, createbu, policytype,
 * results), modifies one by id, deletes by id, and answers with the codes the caller reads; a
 * modification of a policy it does not hold is refused.
 */
package kd.bos.servicehelper.apps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class RuleEngineServer implements DispatchServiceHelper.ServiceHandler {

    private static final String[] FIELDS = {"number", "name", "scene", "bizappid", "createbu", "policytype", "results"};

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
                    policy.set(field, request.get(field));
                }
                response.put("resultCode", 200);
                response.put("policyId", (Long) policies.saveOne(policy));
                return response;
            default:
                return AppServices.unknown("IBRMPolicyService", methodName);
        }
    }
}
