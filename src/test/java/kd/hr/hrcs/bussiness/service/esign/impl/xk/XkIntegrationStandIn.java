package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.result.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Plain stand-in of the other app's e-sign integration service (app "ccas", service
 * ESignIntegrationService): keeps the sign tasks, enterprises and seals it is given in memory and
 * answers the methods the xk classes call from them.
 */
public class XkIntegrationStandIn implements DispatchServiceHelper.ServiceHandler {

    public static final String APP = "ccas";
    public static final String SERVICE = "ESignIntegrationService";

    private static final AtomicInteger SEQ = new AtomicInteger();

    /** signTaskId -> task state: actors (actorId -> signStatus), status, canceled, unblocked. */
    public final Map<String, Map<String, Object>> tasks = new LinkedHashMap<>();
    /** credit code -> {certifyStatus, enableStatus}. */
    public final Map<String, Map<String, Object>> enterprises = new HashMap<>();
    /** credit code -> seal infos. */
    public final Map<String, List<Map<String, Object>>> seals = new HashMap<>();
    /** every call made: method name and argument map. */
    public final List<Object[]> calls = new ArrayList<>();
    public String failMethod;

    public static XkIntegrationStandIn register() {
        XkIntegrationStandIn standIn = new XkIntegrationStandIn();
        DispatchServiceHelper.register(APP, SERVICE, standIn);
        return standIn;
    }

    public static void unregister() {
        DispatchServiceHelper.register(APP, SERVICE, null);
    }

    public long count(String method) {
        return calls.stream().filter(c -> method.equals(c[0])).count();
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> lastArgs(String method) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (method.equals(calls.get(i)[0])) {
                return (Map<String, Object>) calls.get(i)[1];
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke(String methodName, Object[] params) {
        Map<String, Object> args = (Map<String, Object>) params[0];
        calls.add(new Object[]{methodName, args});
        if (methodName.equals(failMethod)) {
            return ApiResult.fail("remote refused " + methodName, "500");
        }
        String taskId = (String) args.get("signTaskId");
        Map<String, Object> task = taskId == null ? null : tasks.get(taskId);
        Map<String, Object> data = new HashMap<>();
        switch (methodName) {
            case "createSignTask":
                if (((List<?>) args.get("files")).isEmpty()) {
                    return ApiResult.fail("files required", "400");
                }
                String newId = "XKT-" + SEQ.incrementAndGet();
                Map<String, Object> actors = new LinkedHashMap<>();
                for (Map<String, Object> actor : (List<Map<String, Object>>) args.get("Actors")) {
                    actors.put((String) actor.get("actorId"), "wait_sign");
                }
                Map<String, Object> state = new HashMap<>();
                state.put("actors", actors);
                state.put("status", "task_signing");
                tasks.put(newId, state);
                data.put("contractId", newId);
                return ApiResult.success(data);
            case "getSignTaskUrl":
                if (task == null) {
                    return ApiResult.fail("unknown task " + taskId, "404");
                }
                data.put("signUrl", "http://localhost/xk/sign/" + taskId);
                return ApiResult.success(data);
            case "getBatchSignUrl":
                List<String> ids = (List<String>) args.get("signTaskIds");
                Map<String, String> errors = new HashMap<>();
                ids.stream().filter(id -> !tasks.containsKey(id)).forEach(id -> errors.put(id, "unknown task"));
                data.put("errorMessage", errors);
                data.put("batchSignUrl", "http://localhost/xk/batch?ids=" + String.join(",", ids));
                return ApiResult.success(data);
            case "querySignStatus":
                if (task == null) {
                    return ApiResult.fail("unknown task " + taskId, "404");
                }
                List<Map<String, Object>> actorList = new ArrayList<>();
                ((Map<String, Object>) task.get("actors")).forEach((actorId, status) -> {
                    if (args.get("actorId") == null || actorId.equals(args.get("actorId"))) {
                        Map<String, Object> actor = new HashMap<>();
                        actor.put("actorId", actorId);
                        actor.put("signStatus", status);
                        actorList.add(actor);
                    }
                });
                data.put("actors", actorList);
                data.put("signTaskStatus", task.get("status"));
                return ApiResult.success(data);
            case "getContractPreviewUrl":
            case "getContractDownloadUrl":
                if (task == null) {
                    return ApiResult.fail("unknown task " + taskId, "404");
                }
                data.put("url", "http://localhost/xk/" + (methodName.contains("Preview") ? "preview/" : "download/") + taskId);
                return ApiResult.success(data);
            case "cancelSignTask":
            case "unblockSignTask":
                if (task == null) {
                    return ApiResult.fail("unknown task " + taskId, "404");
                }
                task.put(methodName, args.getOrDefault("cancelReason", args.get("actorId")));
                return ApiResult.success(null);
            case "abolishSignTask":
                if (task == null) {
                    return ApiResult.fail("unknown task " + taskId, "404");
                }
                task.put("status", "task_abolished");
                String renewed = "XKT-" + SEQ.incrementAndGet();
                Map<String, Object> renewedState = new HashMap<>();
                renewedState.put("actors", new LinkedHashMap<>((Map<String, Object>) task.get("actors")));
                renewedState.put("status", "task_signing");
                tasks.put(renewed, renewedState);
                data.put("abolishedSignTaskId", renewed);
                return ApiResult.success(data);
            case "queryEnterpriseAuthStatus":
                Map<String, Object> enterprise = enterprises.get((String) args.get("uniformSocialCreditCode"));
                return enterprise == null ? ApiResult.fail("enterprise not registered", "40401")
                        : ApiResult.success(new HashMap<>(enterprise));
            case "querySealList":
                List<Map<String, Object>> found = new ArrayList<>();
                List<String> categories = (List<String>) args.get("categoryTypes");
                for (Map<String, Object> seal : seals.getOrDefault((String) args.get("uniformSocialCreditCode"),
                        new ArrayList<>())) {
                    if (categories == null || categories.contains(seal.get("categoryType"))) {
                        found.add(seal);
                    }
                }
                data.put("sealInfos", found);
                return ApiResult.success(data);
            default:
                return ApiResult.fail("unknown method " + methodName, "405");
        }
    }

    /** Marks an actor of a task as having signed (or the whole task finished). */
    @SuppressWarnings("unchecked")
    public void sign(String taskId, String actorId) {
        ((Map<String, Object>) tasks.get(taskId).get("actors")).put(actorId, "signed");
    }

    public void finish(String taskId) {
        tasks.get(taskId).put("status", "task_finished");
    }
}
