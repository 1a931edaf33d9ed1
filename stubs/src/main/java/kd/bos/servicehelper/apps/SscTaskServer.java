/*
 * Plain stand-in for the shared-service task server (cloud ssc, app task, ITaskService): it keeps
 * the tasks of each bill it is given (setup member addTask, for the host's part), answers the
 * tasks of bills, deletes tasks and completes them with the approver it is told.
 */
package kd.bos.servicehelper.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.DispatchServiceHelper;

public class SscTaskServer implements DispatchServiceHelper.ServiceHandler {

    /** taskId -> task: billId, entityNumber, taskId, sscId, status, currentPersonId, operatorId. */
    private static final Map<Long, Map<String, Object>> TASKS = new ConcurrentHashMap<>();

    /** Setup member: the server holds task {@code taskId} of shared-service centre {@code sscId} for the bill. */
    public static void addTask(String entityNumber, long billId, long taskId, long sscId) {
        Map<String, Object> task = new HashMap<>();
        task.put("entityNumber", entityNumber);
        task.put("billId", billId);
        task.put("taskId", taskId);
        task.put("sscId", sscId);
        task.put("status", "open");
        TASKS.put(taskId, task);
    }

    /** The task the server holds, or null once deleted. */
    public static Map<String, Object> task(long taskId) {
        Map<String, Object> task = TASKS.get(taskId);
        return task == null ? null : new HashMap<>(task);
    }

    @Override
    public Object invoke(String methodName, Object[] params) {
        List<?> items = (List<?>) ((Map<?, ?>) params[0]).get("list");
        Map<String, Object> result = new HashMap<>();
        result.put("success", "true");
        switch (methodName) {
            case "taskQueryByBillId":
                List<Map<String, Object>> billTasks = new ArrayList<>();
                for (Object item : items) {
                    Map<?, ?> bill = (Map<?, ?>) item;
                    List<Map<String, Object>> taskList = new ArrayList<>();
                    for (Map<String, Object> task : TASKS.values()) {
                        if (task.get("billId").equals(bill.get("billId"))
                                && task.get("entityNumber").equals(bill.get("entityNumber"))) {
                            Map<String, Object> found = new HashMap<>();
                            found.put("taskId", task.get("taskId"));
                            found.put("sscId", task.get("sscId"));
                            taskList.add(found);
                        }
                    }
                    Map<String, Object> billTask = new HashMap<>();
                    billTask.put("billId", bill.get("billId"));
                    billTask.put("entityNumber", bill.get("entityNumber"));
                    billTask.put("taskList", taskList);
                    billTasks.add(billTask);
                }
                Map<String, Object> data = new HashMap<>();
                data.put("billTaskMapList", billTasks);
                result.put("data", data);
                return result;
            case "taskDeleteByTaskId":
            case "taskApproveByComplete":
                for (Object item : items) {
                    Map<?, ?> asked = (Map<?, ?>) item;
                    Map<String, Object> task = TASKS.get(asked.get("taskId"));
                    if (task == null) {
                        result.put("success", "false");
                        result.put("message", "No task " + asked.get("taskId"));
                    } else if ("taskDeleteByTaskId".equals(methodName)) {
                        TASKS.remove(asked.get("taskId"));
                    } else {
                        task.put("status", "completed");
                        task.put("currentPersonId", asked.get("currentPersonId"));
                        task.put("operatorId", asked.get("operatorId"));
                    }
                }
                return result;
            default:
                return AppServices.unknown("ITaskService", methodName);
        }
    }
}
