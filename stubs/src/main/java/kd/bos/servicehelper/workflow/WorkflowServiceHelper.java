/*
 * Plain stand-in for the workflow engine (a whole other program): open tasks (workflow and
 * message-center tasks alike) are kept in memory by id until completed or deleted; comments are
 * kept per task; process definitions are lists of elements registered by the host's part.
 */
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.TaskInfo;

public class WorkflowServiceHelper {

    static final Map<Long, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<Long, List<Comment>> COMMENTS = new ConcurrentHashMap<>();
    private static final Map<Long, List<WFFlowElement>> PROCESSES = new ConcurrentHashMap<>();

    /** Setup member for the host's part: opens a task. */
    public static void addTask(TaskInfo task) {
        TASKS.put(task.getId(), task);
    }

    /** Setup member for the host's part: the elements of a process definition (null: drops it). */
    public static void setProcElements(Long procDefId, List<WFFlowElement> elements) {
        if (elements == null) {
            PROCESSES.remove(procDefId);
        } else {
            PROCESSES.put(procDefId, elements);
        }
    }

    /** Setup member for the host's part: the comments added to a task. */
    public static List<Comment> getComments(Long taskId) {
        return new ArrayList<>(COMMENTS.getOrDefault(taskId, Collections.emptyList()));
    }

    public static TaskInfo findTaskById(Long taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    private static TaskInfo open(Long taskId) {
        TaskInfo task = findTaskById(taskId);
        if (task == null) {
            throw new KDBizException("No open workflow task " + taskId);
        }
        return task;
    }

    public static void completeTask(Long taskId, Long userId, String decOption, String auditMessage) {
        completeTask(taskId, userId, decOption, auditMessage, null);
    }

    public static void completeTask(Long taskId, Long userId, String decOption, String auditMessage,
            Map<String, Object> variables) {
        open(taskId);
        TASKS.remove(taskId);
    }

    public static Comment createNewComment() {
        return new Comment();
    }

    public static void addComment(Comment comment) {
        COMMENTS.computeIfAbsent(comment.getTaskId(), k -> Collections.synchronizedList(new ArrayList<>())).add(comment);
    }

    public static void taskTransfer(Long taskId, Long toUserId, ILocaleString opinion, Boolean subscribe) {
        TaskInfo task = open(taskId);
        task.getParticipants().clear();
        task.getParticipants().add(toUserId);
    }

    public static void updateTaskInfoAndParticipant(TaskInfo taskInfo, List<Long> participantIds) {
        TaskInfo task = open(taskInfo.getId());
        task.getParticipants().clear();
        task.getParticipants().addAll(participantIds);
    }

    public static List<WFFlowElement> getProcElementsByProcDefId(Long procDefId) {
        return PROCESSES.getOrDefault(procDefId, Collections.emptyList());
    }
}
