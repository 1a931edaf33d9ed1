/*
 * Plain stand-in for the xk e-sign provider's signing server, reached as the e-sign integration
 * service of app ccas: it keeps in memory the sign tasks it creates (with the request that created
 * them and the sign URLs it issued), and the enterprises and seals it is given (setup members
 * putEnterprise, putSeals, sign, finish, for the host's part), and answers from them.
 */
package kd.bos.servicehelper.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.mservice.result.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;

public class XkESignServer implements DispatchServiceHelper.ServiceHandler {

    private static final AtomicInteger SEQ = new AtomicInteger();
    /** signTaskId -> task: actors (actorId -> signStatus), status, request, urlsIssued, cancel/unblock answers. */
    private static final Map<String, Map<String, Object>> TASKS = new ConcurrentHashMap<>();
    /** credit code -> {certifyStatus, enableStatus}. */
    private static final Map<String, Map<String, Object>> ENTERPRISES = new ConcurrentHashMap<>();
    /** credit code -> seal infos. */
    private static final Map<String, List<Map<String, Object>>> SEALS = new ConcurrentHashMap<>();

    public static void putEnterprise(String creditCode, String certifyStatus, String enableStatus) {
        Map<String, Object> state = new HashMap<>();
        state.put("certifyStatus", certifyStatus);
        state.put("enableStatus", enableStatus);
        ENTERPRISES.put(creditCode, state);
    }

    public static void putSeals(String creditCode, List<Map<String, Object>> seals) {
        SEALS.put(creditCode, new ArrayList<>(seals));
    }

    /** The task as the server keeps it, or null. */
    public static Map<String, Object> task(String taskId) {
        return TASKS.get(taskId);
    }

    /** Marks an actor of a task as having signed. */
    @SuppressWarnings("unchecked")
    public static void sign(String taskId, String actorId) {
        ((Map<String, Object>) TASKS.get(taskId).get("actors")).put(actorId, "signed");
    }

    public static void finish(String taskId) {
        TASKS.get(taskId).put("status", "task_finished");
    }

    /** A new signing task for the request, its Actors all at wait_sign. */
    @SuppressWarnings("unchecked")
    private static String newTask(Map<String, Object> request) {
        Map<String, Object> actors = new LinkedHashMap<>();
        for (Map<String, Object> actor : (List<Map<String, Object>>) request.get("Actors")) {
            actors.put((String) actor.get("actorId"), "wait_sign");
        }
        String id = "XKT-" + SEQ.incrementAndGet();
        Map<String, Object> state = new ConcurrentHashMap<>();
        state.put("actors", actors);
        state.put("status", "task_signing");
        state.put("request", request);
        state.put("urlsIssued", 0);
        TASKS.put(id, state);
        return id;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke(String methodName, Object[] params) {
        Map<String, Object> args = (Map<String, Object>) params[0];
        String taskId = (String) args.get("signTaskId");
        Map<String, Object> task = taskId == null ? null : TASKS.get(taskId);
        Map<String, Object> data = new HashMap<>();
        if (task == null && taskId != null) {
            return ApiResult.fail("unknown task " + taskId, "404");
        }
        switch (methodName) {
            case "createSignTask":
                if (((List<?>) args.get("files")).isEmpty()) {
                    return ApiResult.fail("files required", "400");
                }
                data.put("contractId", newTask(new HashMap<>(args)));
                return ApiResult.success(data);
            case "getSignTaskUrl":
                task.merge("urlsIssued", 1, (a, b) -> (Integer) a + (Integer) b);
                data.put("signUrl", "http://localhost/xk/sign/" + taskId);
                return ApiResult.success(data);
            case "getBatchSignUrl":
                List<String> ids = (List<String>) args.get("signTaskIds");
                Map<String, String> errors = new HashMap<>();
                ids.stream().filter(id -> !TASKS.containsKey(id)).forEach(id -> errors.put(id, "unknown task"));
                data.put("errorMessage", errors);
                data.put("batchSignUrl", "http://localhost/xk/batch?ids=" + String.join(",", ids));
                return ApiResult.success(data);
            case "querySignStatus":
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
                data.put("url", "http://localhost/xk/" + (methodName.contains("Preview") ? "preview/" : "download/") + taskId);
                return ApiResult.success(data);
            case "cancelSignTask":
                task.put("status", "task_canceled"); // falls through to keep the reason
            case "unblockSignTask":
                Object reasonOrActor = args.getOrDefault("cancelReason", args.get("actorId"));
                if (reasonOrActor != null) {
                    task.put(methodName, reasonOrActor);
                }
                return ApiResult.success(null);
            case "abolishSignTask":
                if ("task_abolished".equals(task.get("status"))) {
                    return ApiResult.fail("task " + taskId + " already abolished", "409");
                }
                task.put("status", "task_abolished");
                data.put("abolishedSignTaskId", newTask(new HashMap<>(args)));
                return ApiResult.success(data);
            case "queryEnterpriseAuthStatus":
            case "querySealList":
                String creditCode = (String) args.get("uniformSocialCreditCode");
                Map<String, Object> enterprise = creditCode == null ? null : ENTERPRISES.get(creditCode);
                if (enterprise == null) {
                    return ApiResult.fail("enterprise not registered", "40401");
                }
                if ("queryEnterpriseAuthStatus".equals(methodName)) {
                    return ApiResult.success(new HashMap<>(enterprise));
                }
                List<Map<String, Object>> found = new ArrayList<>();
                List<String> categories = (List<String>) args.get("categoryTypes");
                for (Map<String, Object> seal : SEALS.getOrDefault(creditCode, new ArrayList<>())) {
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
}
