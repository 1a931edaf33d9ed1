/*
 * Manages activity instances (entity hrcs_activityins) that are tied to workflow tasks: it creates
 * them from a workflow node, changes their handlers by assign or transfer, closes them by consent,
 * reject, terminate or revocation, and answers assorted queries. Each closing operation loads the
 * instance, checks the handler and status, rewrites status, handle time and handlers, and saves
 * the instance together with a record in one executeOperate call, then writes a node log.
 * Afterwards it drives the external task through completeWorkFlowTask. The taskswitch value chosen
 * at creation by getTaskSwitch picks that target: "2" uses the message-center task in
 * globaltaskid, "3" calls the ssc ITaskService with ssctaskid, and anything else calls the
 * workflow engine on wfcurtaskid.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.Comment;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.CompleteOperationParam;
import kd.bos.workflow.engine.task.operation.DeleteOperationParam;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.activity.exception.ActivityErrorCode;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityCommonUtil;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityExceptionUtil;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityRecConstructHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.DecOptionNumberEnum;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.common.constants.activity.ActivityConstants;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description : 活动实例服务 Helper
 */
public class ActivityInsServiceHelper {

  /**
   * Entity of the operation records. generateActivityTask builds its CREATE record directly from
   * this entity, while the other operations get theirs from ActivityRecConstructHelper.
   */
  private static final String ENTITYNAME_REC = "hrcs_actassignrec";
  private static final String ENTITYNAME_INS = "hrcs_activityins";
  private static final Log log = LogFactory.getLog(ActivityInsServiceHelper.class);
  /**
   * Default select list, used whenever a caller passes an empty or null property string, as
   * getActivityInsById("", id) does in assignTask, transferTask and getFlowParam(Long). It holds
   * every field those paths read back, such as taskswitch, globaltaskid, ssctaskid and
   * wfcurtaskid.
   */
  private static final String PROPERTIES_INS = "id,applier,bizbillid,biznum,bizkey,bindbizbillid,"
      + "bindbiznum,bindbizkey,bindinglayoutid,actthemestr,taskstatus,createtime,wfcurtaskid,"
      + "wfprocessinsid,wfprocessdefinitionid,actscheme,schemenumber,schemeversion,activity,handletime,handlers,wfnode,globaltaskid,ssctaskid,taskswitch";
  private static final String HRCS_BUSINESS = "hrmp-hrcs-business";

  /**
   * Maps the decision numbers used by completeWorkFlowTask to the enum whose name becomes the
   * result name of the replacement workflow comment. The public wrappers in this class only ever
   * pass one of these three keys.
   */
  private static final Map<String, DecOptionNumberEnum> DEC_OPTION_NUMBER_MAPPING =
      new HashMap<>();

  static {
    DEC_OPTION_NUMBER_MAPPING.put("consent", DecOptionNumberEnum.CONSENT);
    DEC_OPTION_NUMBER_MAPPING.put("reject", DecOptionNumberEnum.REJECT);
    DEC_OPTION_NUMBER_MAPPING.put("terminal", DecOptionNumberEnum.TERMINAL);
  }

  /**
   * Cloud, app and service names passed to HRMServiceHelper.invokeBizService for every ssc task
   * call: taskQueryByBillId, taskDeleteByTaskId and taskApproveByComplete.
   */
  private static final String SSC_CLOUD_ID = "ssc";
  private static final String SSC_APP_ID = "task";
  private static final String SSC_SERVICE_NAME = "ITaskService";

  /**
   * Completes the external task with decision "reject". The boolean goes in as the string "true"
   * or "false" under both rejectBackToNode and allowRejectAndGoBack, so rejectBackToNode=true
   * yields {rejectBackToNode:"true", allowRejectAndGoBack:"true"}. The txHandle is only used to
   * mark rollback when a message-center call fails.
   */
  public static void rejectWorkFlowTask(TXHandle txHandle,
                                        Long actInsId,
                                        Long userId,
                                        String auditMessage,
                                        boolean rejectBackToNode) {
    String decOptionNumber = "reject";
    Map<String, Object> variables = new HashMap<>();
    variables.put("rejectBackToNode", String.valueOf(rejectBackToNode));
    variables.put("allowRejectAndGoBack", String.valueOf(rejectBackToNode));

    completeWorkFlowTask(txHandle, actInsId, userId, decOptionNumber, auditMessage, variables);
  }

  /**
   * Same as rejectWorkFlowTask, but it adds dynType="dynReject" and nextNodeId to the variables.
   * completeWorkFlowTask passes these unchanged to the message center or to
   * WorkflowServiceHelper.completeTask.
   */
  public static void rejectWorkFlowToNodeTask(TXHandle txHandle,
                                              Long actInsId,
                                              Long userId,
                                              String auditMessage,
                                              boolean rejectBackToNode, String nextNodeId) {
    String decOptionNumber = "reject";
    Map<String, Object> variables = new HashMap<>();
    variables.put("rejectBackToNode", String.valueOf(rejectBackToNode));
    variables.put("allowRejectAndGoBack", String.valueOf(rejectBackToNode));
    variables.put("dynType", "dynReject");
    variables.put("nextNodeId", nextNodeId);

    completeWorkFlowTask(txHandle, actInsId, userId, decOptionNumber, auditMessage, variables);
  }


  /**
   * Completes with decision "consent" and an empty variables map. consent calls it after the
   * instance has been saved.
   */
  public static void consentWorkFlowTask(TXHandle txHandle,
                                         Long actInsId,
                                         Long userId,
                                         String auditMessage) {
    String decOptionNumber = "consent";
    completeWorkFlowTask(txHandle, actInsId, userId, decOptionNumber, auditMessage,
        new HashMap<>());
  }

  /**
   * Completes with decision "terminal" without the ignore flag, so in every branch the workflow
   * task is completed as well, unlike terminateActivityTasks.
   */
  public static void terminateWorkFlowTask(
      TXHandle txHandle,
      Long actInsId,
      Long userId,
      String auditMessage) {
    String decOptionNumber = "terminal";
    completeWorkFlowTask(txHandle, actInsId, userId, decOptionNumber, auditMessage,
        new HashMap<>());
  }

  /**
   * Terminal decision with ignoreTerminateWorkFlowTask set to "true". The message-center or ssc
   * side is still driven, but every branch of completeWorkFlowTask skips
   * WorkflowServiceHelper.completeTask for a terminal decision, so the workflow task stays open.
   */
  public static void terminateActivityTasks(
      TXHandle txHandle,
      Long actInsId,
      Long userId,
      String auditMessage) {
    Map<String, Object> variables = new HashMap<>();
    variables.put("ignoreTerminateWorkFlowTask", "true");
    completeWorkFlowTask(txHandle, actInsId, userId, "terminal", auditMessage,
        variables);
  }

  /**
   * Drives the external task of one activity instance according to its taskswitch. It returns
   * silently when the instance is missing. Any exception not caught inside a branch is wrapped
   * into a KDException with code "4". The variables map is also read for
   * ignoreTerminateWorkFlowTask, whose value must be a String or absent because of the cast.
   */
  @ExcludeFromJacocoGeneratedReport
  private static void completeWorkFlowTask(
      TXHandle txHandle,
      Long actInsId,
      Long userId,
      String decOptionNumber,
      String auditMessage,
      Map<String, Object> variables) {
    // Loads only the fields the three branches read. The handlers are needed to pick the person
    // who acts on the global or ssc task.
    DynamicObject actInsInfo = getActivityInsById(
        "wfcurtaskid,globaltaskid,actscheme,activity,handlers,bindbizbillid,bindbizkey,taskswitch,wfprocessinsid,taskstatus,ssctaskid", actInsId);

    if (null == actInsInfo) {
      log.info("Got empty activity instance with id: {}.", actInsId);
      return;
    }
    log.info("Got origin userId: {}.", userId);
    long activitySchemeId = actInsInfo.getDynamicObject("actscheme").getLong("id");
    long activityId = actInsInfo.getDynamicObject("activity").getLong("id");
    Long taskId = actInsInfo.getLong("wfcurtaskid");
    Integer flowParam = getFlowParam(activitySchemeId, activityId);
    // A null, zero or negative userId falls back to the request user, so the completion, comment
    // and ssc operator ids below always carry a user id.
    if (userId == null || userId <= 0L) {
      userId = RequestContext.get().getCurrUserId();
    }

    String taskSwitch = actInsInfo.getString("taskswitch");
    log.info("Task[{}] activitySchemeId:{}, activityId:{}, wfTaskId:{}, taskSwitch:{}.",
        actInsId, activitySchemeId, activityId, taskId, taskSwitch);
    TaskInfo taskInfo;
    // This is true only when the caller put the string "true" under this key. The checks below
    // skip the workflow completion only when the decision is also "terminal".
    boolean ignoreTerminateWorkFlowTask = Boolean.parseBoolean((String) variables
        .getOrDefault("ignoreTerminateWorkFlowTask", "false"));

    try {
      // 全球任务中心机制
      if (HRStringUtils.equals("2", taskSwitch)) {
        // Global task branch. Both the message-center task (globaltaskid) and the workflow task
        // (wfcurtaskid) are looked up before anything is changed, and when the message-center task
        // is not found nothing is sent to either engine here.
        long globalTaskId = actInsInfo.getLong("globaltaskid");
        log.info("Task[{}] globalTaskId:{}.", actInsId, globalTaskId);

        TaskInfo globalTask = WorkflowServiceHelper.findTaskById(globalTaskId);
        taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        if (null != globalTask) {
          // Collects the handler user ids. The message-center task is completed as userId when
          // userId is a handler, otherwise as whichever handler the set yields first. For handlers
          // {5,7} and userId 7 the operator is 7; for userId 9 it is 5 or 7.
          Set<Long> handlerIds = actInsInfo.getDynamicObjectCollection("handlers").stream()
              .map(it -> it.getDynamicObject("fbasedataid"))
              .map(it -> (Long) it.getPkValue()).collect(Collectors.toSet());
          if (!handlerIds.isEmpty()) {
            long processPersonId = handlerIds.contains(userId) ? userId : handlerIds.iterator()
                .next();
            CompleteOperationParam completeOperationParam = new CompleteOperationParam();
            completeOperationParam.setTaskIds(Lists.newArrayList(globalTaskId));
            completeOperationParam.setOperaterId(processPersonId);
            completeOperationParam.setDecOptionNumber(decOptionNumber);
            // An empty audit message is sent as "-".
            completeOperationParam.setAuditMessage(HRStringUtils.isEmpty(auditMessage)
                ? "-" : auditMessage);
            completeOperationParam.setVariables(variables);

            BatchOperateResult operateResult =
                MessageCenterServiceHelper.completeBizTask(completeOperationParam);
            log.info("Got complete biz task result: {}.", operateResult);
            // A failed batch result does not throw. The per-task messages are joined with newlines
            // and logged, and the caller's transaction is marked for rollback, so the instance
            // save made earlier in that transaction is undone.
            if (!operateResult.isSuccess()) {
              String resultMessage = operateResult.getOperateResults().stream()
                  .map(OperateResult::getOperateMsg).reduce((acc, it) -> acc + "\n" + it)
                  .orElse("-");
              log.info("Got error message: {} when drive task center with complete task[{}].",
                  resultMessage, decOptionNumber);
              txHandle.markRollback();
            }
          } else {
            // With no handlers the message-center task is left untouched, and only the workflow
            // task is completed, if it still exists.
            log.info("Ignore global task[id: {}], activity ins id: {} with empty handler.",
                globalTaskId, actInsId);
            log.info("find taskInfo1 ? {} ,actInsId is {},taskId is {}, flowParam: {}.",
                taskInfo, actInsId, taskId, flowParam);

            if (null != taskInfo) {
              if (!"terminal".equals(decOptionNumber) ||
                  (!ignoreTerminateWorkFlowTask)) {
                WorkflowServiceHelper.completeTask(taskId, userId,
                    decOptionNumber, auditMessage, variables);
              }
            }
          }
        }

        // When the workflow task no longer exists, the wf_hicomment history row for that task id
        // is deleted and replaced by a new comment. The comment carries this decision's result
        // name and the assignee label from getAssignee. It runs with the transaction suspended, so
        // it is not rolled back with the instance save. If no history row exists, nothing is
        // written.
        if (taskInfo == null) {
          try (TXHandle wfTxHandle = TX.notSupported()) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wf_hicomment");
            QFilter[] qFilters = new QFilter[]{new QFilter("taskid", "=", taskId)};
            DynamicObject item = serviceHelper.queryOne("activityname", qFilters);
            if (null != item) {
              serviceHelper.deleteByFilter(qFilters);
              Comment comment = WorkflowServiceHelper.createNewComment();
              comment.setType("comment");
              comment.setUserId(userId);
              comment.setTime(TimeServiceHelper.now());
              comment.setActivityName(item.getLocaleString("activityname"));
              comment.setResultName(DEC_OPTION_NUMBER_MAPPING.get(decOptionNumber).getName());
              comment.setAssignee(getAssignee(userId));
              comment.setTaskId(taskId);
              comment.setDecisionType("approve");
              WorkflowServiceHelper.addComment(comment);
            }
          }
        }
      } else if (HRStringUtils.equals("3", taskSwitch)) {
        // ssc branch. Everything below, including the workflow step, runs only when ssctaskid is
        // not 0.
        long sscTaskId = actInsInfo.getLong("ssctaskid");
        log.info("Task[{}] sscTaskId:{}.", actInsId, sscTaskId);

        if (0L != sscTaskId) {
          // For a terminal decision, every ssc instance still open on the same workflow process
          // instance is considered, not only this one (taskstatus 10, 20 or 50 and taskswitch 3).
          // ssc tasks flagged for auto deletion are then deleted. Any exception here is logged and
          // swallowed, so the workflow step below still runs.
          if (HRStringUtils.equals("terminal", decOptionNumber)) {
            try {
              HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
              DynamicObject[] sscTaskActivityIns = serviceHelper.query(
                  "taskstatus,ssctaskid,handlers,taskswitch,bindbizbillid,bindbizkey",
                  new QFilter[]{new QFilter("wfprocessinsid", "=", actInsInfo.getLong(
                      "wfprocessinsid")),
                      new QFilter("taskstatus", "in", Lists.newArrayList("10", "20", "50")),
                      new QFilter("taskswitch", "=", "3")});

              Long finalUserId = userId;
              // Groups (ssctaskid, acting person) pairs by taskstatus and merges the lists when
              // two instances share a status. The acting person is the first handler, or userId
              // when there are no handlers. For example, two status-20 instances with ssc ids 11
              // and 12 give {"20": [(11,h1),(12,h2)]}.
              Map<String, List<Pair<Long, Long>>> activityInsMap =
                  Arrays.stream(sscTaskActivityIns)
                      .collect(Collectors.toMap(it -> it.getString("taskstatus"), it -> {
                            long processPersonId = finalUserId;
                            int handlersSize = it.getDynamicObjectCollection("handlers").size();
                            if (handlersSize > 0) {
                              processPersonId = (Long) ((DynamicObject) ((DynamicObject) it.getDynamicObjectCollection(
                                  "handlers").get(0)).get("fbasedataid")).getPkValue();
                            }
                            return Collections.singletonList(Pair.of(it.getLong("ssctaskid"),
                                processPersonId));
                          },
                          (it1, it2) -> ImmutableList.copyOf(Iterables.concat(it1, it2))));
              log.info("Got activityInsMap: {}.", activityInsMap);
              Map<String, Object> queryParamMap = new HashMap<>();
              // Builds one query item per instance, keyed by the bound bill id (read with getLong,
              // so it is sent as a number) and the bound entity number.
              queryParamMap.put("list", Arrays.stream(
                  sscTaskActivityIns).map(item -> {
                Map<String, Object> queryItemMap = new HashMap<>();
                queryItemMap.put("billId", item
                    .getLong("bindbizbillid"));
                queryItemMap.put("entityNumber", item
                    .getString("bindbizkey"));
                return queryItemMap;
              }).collect(Collectors.toList()));
              log.info("Got request methodName: {} and params: {}.",
                  "taskQueryByBillId", queryParamMap);

              Map<String, Object> queryResult = (Map<String, Object>) HRMServiceHelper
                  .invokeBizService(
                      SSC_CLOUD_ID,
                      SSC_APP_ID,
                      SSC_SERVICE_NAME,
                      "taskQueryByBillId",
                      new Object[]{queryParamMap});
              log.info("Got result map: {}.", queryResult);

              // success is compared with the string "true"; any other value only logs and deletes
              // nothing.
              if (HRStringUtils.equals("true", (String) queryResult.get("success"))) {
                List<Map> billTaskMapList =
                    (List<Map>) ((Map) queryResult.get("data")).get("billTaskMapList");

                if (Objects.nonNull(billTaskMapList) && !billTaskMapList.isEmpty()) {
                  List<Map> taskList = billTaskMapList.stream()
                      .map(it -> it.get("taskList")).flatMap(it -> ((List<Map>) it).stream())
                      .collect(Collectors.toList());

                  // Keeps the ssc task ids whose sscId has the autodeletetask application
                  // parameter set to Boolean true. Each task is checked separately through
                  // autoDeleteSSCTask.
                  Set<Long> toBeDeletedTaskId = taskList.stream()
                      .map(it ->
                          Pair.of((Long) it.get("taskId"), autoDeleteSSCTask((Long) it.get("sscId")))
                      ).filter(Pair::getValue).map(Pair::getKey).collect(Collectors.toSet());
                  if (toBeDeletedTaskId.isEmpty()) {
                    log.info("ssc id's autodelete based on tasks is empty.");
                  } else if (!activityInsMap.values().isEmpty()) {
                    String methodName = "taskDeleteByTaskId";
                    Map<String, Object> paramMap = new HashMap<>();
                    // Sends only the pairs whose ssc task id came back from the query and was
                    // flagged for deletion, each with its chosen handler as currentPersonId.
                    paramMap.put("list",
                        activityInsMap.values().stream().flatMap(Collection::stream).filter(
                            sscItemTask -> toBeDeletedTaskId.contains(sscItemTask.getKey())
                        ).map(sscItemTask -> {
                          Map<String, Object> mapItem = new HashMap<>();
                          mapItem.put("taskId", sscItemTask.getKey());
                          mapItem.put("currentPersonId",
                              sscItemTask.getValue());
                          return mapItem;
                        }).collect(Collectors.toList()));

                    // The delete call runs in a new transaction. The try/finally always closes the
                    // handle; if the call threw, a failure while closing is attached as suppressed
                    // to the rethrown error, which the outer catch then logs.
                    TXHandle sscTxHandle = TX.requiresNew();
                    Throwable e = null;
                    try {
                      log.info("Got request methodName: {} and params: {}.",
                          methodName, paramMap);
                      Map<String, String> result = (Map<String, String>) HRMServiceHelper
                          .invokeBizService(
                              SSC_CLOUD_ID,
                              SSC_APP_ID,
                              SSC_SERVICE_NAME,
                              methodName,
                              new Object[]{paramMap});
                      log.info("Got result map: {}.", result);
                    } catch (Throwable e1) {
                      e = e1;
                      throw e1;
                    } finally {
                      if (sscTxHandle != null) {
                        if (e != null) {
                          try {
                            sscTxHandle.close();
                          } catch (Throwable e1) {
                            e.addSuppressed(e1);
                          }
                        } else {
                          sscTxHandle.close();
                        }
                      }
                    }
                  } else {
                    log.info("Empty toAssignList.");
                  }
                }
              } else {
                log.info("Got error when query ssc task by bill id.");
              }
            } catch (Exception exception) {
              log.error("Got error.", exception);
            }
          } else {
            // Non-terminal decisions approve only this instance's ssc task through
            // taskApproveByComplete. currentPersonId is the first handler, or 0 when there are
            // none.
            long processPersonId = 0L;
            // 有处理人时取第一个处理人作为当前处理人
            int handlersSize = actInsInfo.getDynamicObjectCollection("handlers").size();
            if (handlersSize > 0) {
              processPersonId = (Long) ((DynamicObject) ((DynamicObject) actInsInfo.getDynamicObjectCollection(
                  "handlers").get(0)).get("fbasedataid")).getPkValue();
            }

            String methodName = "taskApproveByComplete";
            Map<String, Object> item = new HashMap<>(8);
            item.put("taskId", sscTaskId);
            item.put("currentPersonId", processPersonId);
            log.info("Got processPersonId: {} and userId: {}.", processPersonId, userId);
            // operatorId is added only when there is no handler or userId differs from the first
            // handler. With handler 5 and userId 5 no operatorId is sent; with userId 9 operatorId
            // 9 is sent.
            if (0L == processPersonId || !userId.equals(processPersonId)) {
              item.put("operatorId", userId);
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("list", Lists.newArrayList(item));

            try (TXHandle sscTxHandle = TX.requiresNew()) {
              log.info("Got request methodName: {} and params: {}.", methodName, paramMap);
              Map<String, String> result =
                  (Map<String, String>) HRMServiceHelper.invokeBizService(
                      SSC_CLOUD_ID, SSC_APP_ID, SSC_SERVICE_NAME, methodName,
                      new Object[]{paramMap});
              log.info("Got result map: {}.", result);
            }
          }
          // After the ssc call the workflow task is completed too, again skipped for a terminal
          // decision with the ignore flag. If the task is gone, the history comment is rewritten
          // as in the global branch.
          taskInfo = WorkflowServiceHelper.findTaskById(taskId);
          log.info("find taskInfo1 ? {} ,actInsId is {},taskId is {}, flowParam: {}.",
              taskInfo, actInsId, taskId, flowParam);
          if (null != taskInfo) {
            if (!"terminal".equals(decOptionNumber) ||
                (!ignoreTerminateWorkFlowTask)) {
              WorkflowServiceHelper.completeTask(taskId, userId, decOptionNumber,
                  auditMessage, variables);
            }
          } else {
            try (TXHandle wfTxHandle = TX.notSupported()) {
              HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wf_hicomment");
              QFilter[] qFilters = new QFilter[]{new QFilter("taskid", "=", taskId)};
              DynamicObject item = serviceHelper.queryOne("activityname", qFilters);
              if (null != item) {
                serviceHelper.deleteByFilter(qFilters);
                Comment comment = WorkflowServiceHelper.createNewComment();
                comment.setType("comment");
                comment.setUserId(userId);
                comment.setTime(TimeServiceHelper.now());
                comment.setActivityName(item.getLocaleString("activityname"));
                comment.setResultName(DEC_OPTION_NUMBER_MAPPING.get(decOptionNumber).getName());
                comment.setAssignee(getAssignee(userId));
                comment.setTaskId(taskId);
                comment.setDecisionType("approve");
                WorkflowServiceHelper.addComment(comment);
              }
            }
          }
        }
      } else {
        // Default branch for taskswitch "1" or any other value: only the workflow engine is
        // driven, or the history comment is rewritten when the task no longer exists.
        taskInfo = WorkflowServiceHelper.findTaskById(taskId);
        log.info("find taskInfo2 ? {} ,actInsId is {},taskId is {}", taskInfo, actInsId, taskId);
        if (null != taskInfo) {
          if (!"terminal".equals(decOptionNumber) ||
              (!ignoreTerminateWorkFlowTask)) {
            WorkflowServiceHelper.completeTask(taskId, userId, decOptionNumber,
                auditMessage, variables);
          }
        } else {
          try (TXHandle wfTxHandle = TX.notSupported()) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("wf_hicomment");
            QFilter[] qFilters = new QFilter[]{new QFilter("taskid", "=", taskId)};
            DynamicObject item = serviceHelper.queryOne("activityname", qFilters);
            if (null != item) {
              serviceHelper.deleteByFilter(qFilters);
              Comment comment = WorkflowServiceHelper.createNewComment();
              comment.setType("comment");
              comment.setUserId(userId);
              comment.setTime(TimeServiceHelper.now());
              comment.setActivityName(item.getLocaleString("activityname"));
              comment.setResultName(DEC_OPTION_NUMBER_MAPPING.get(decOptionNumber).getName());
              comment.setAssignee(getAssignee(userId));
              comment.setTaskId(taskId);
              comment.setDecisionType("approve");
              WorkflowServiceHelper.addComment(comment);
            }
          }
        }
      }
    } catch (Exception ex) {
      // Every failure that reaches here surfaces as a KDException with code "4" carrying the stack
      // text from ActivityExceptionUtil. The callers in this class catch it and wrap it again with
      // the same code.
      log.error("Got exception when drive task center or workflow.", ex);
      throw new KDException(ex,
          new ErrorCode("4",
              ActivityExceptionUtil.getExceptionStackMessage(ex)));
    }
  }


  /**
   * Reject that does not send the flow back to the node.
   */
  public static OperationResult reject(Long activityInsId, Long userId, String auditMessage) {
    return reject(activityInsId, userId, auditMessage, false);
  }

  /**
   * 驳回活动实例
   */
  @ExcludeFromJacocoGeneratedReport
  public static OperationResult reject(
      Long activityInsId,
      Long userId,
      String auditMessage,
      boolean rejectBackToNode) {
    // The handler check requires userId, or the request user when userId is null or 0, to be among
    // the instance's handlers before anything changes.
    DynamicObject taskInsInfo = getActivityInsById(
        "actscheme,activity,handlers,taskstatus,handletime,wfprocessinsid,wfnode,globaltaskid", activityInsId);
    OperationResult result = basicCheck(Boolean.TRUE, userId, taskInsInfo, activityInsId);
    if (result.getAllErrorInfo().size() > 0) {
      return result;
    }
    // The status before the change, kept as the from-status of the node log.
    String preTaskstatus = taskInsInfo.getString("taskstatus");

    long activitySchemeId = taskInsInfo.getLong("actscheme.id");
    long activityId = taskInsInfo.getLong("activity.id");
    Integer flowParam = getFlowParam(activitySchemeId, activityId);

    // FLOW_BY_HANDLE schemes must pass canRejectStatus and drive the workflow after the save.
    // FLOW_BY_ACTIVATE schemes only save the instance. Any other flow parameter throws a
    // KDBizException.
    if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
      if (!ActivityCommonUtil.canRejectStatus(taskInsInfo)) {
        result.addErrorInfo(
            new OperateErrorInfo(
                ResManager.loadKDString("仅允许驳回运行中的任务。",
                    "ActivityInsServiceHelper_1", HRCS_BUSINESS, new Object[0]),
                ErrorLevel.Error, activityInsId));
        result.setSuccess(false);
        return result;
      }
      // Sets status "30" and the handle time, and replaces all handlers with the request user
      // rather than the userId argument, before the save.
      constructTaskInfo(taskInsInfo, "30");
      DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
          "REJECT", userId, auditMessage, null);
      // 进行保存
      try (TXHandle txHandle = TX.required()) {
        try {
          // The instance and the REJECT record are saved in one operation, so they commit or roll
          // back together with the node log in this transaction. A failure becomes code "5".
          result = OperationServiceHelper.executeOperate(
              "save", "hrcs_activityins",
              new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
          ActivityNodeLogServiceHelper.save(preTaskstatus,
              "30", WorkflowEventEnum.REJECT.name(),
              userId, taskInsInfo.getLong("wfprocessinsid"),
              taskInsInfo.getString("wfnode"));
        } catch (Exception exception) {
          log.error("Got error when reject task.", exception);
          txHandle.markRollback();
          throw new KDException(exception,
              new ErrorCode("5",
                  ActivityExceptionUtil.getExceptionStackMessage(exception)));
        }

        // 调用工作流引擎
        try (TXHandle globalTaskTXHandle = TX.notSupported()) {
          try {
            // The workflow call runs with the outer transaction suspended, but it receives
            // txHandle, so a failed message-center completion marks the outer save for rollback
            // when the handles close.
            rejectWorkFlowTask(txHandle, activityInsId, userId, auditMessage, rejectBackToNode);
          } catch (Exception exception) {
            log.error("Got error when reject workflow task.", exception);
            throw new KDException(exception,
                new ErrorCode("4",
                    ActivityExceptionUtil.getExceptionStackMessage(exception)));
          }
        }
      }
    } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {
      constructTaskInfo(taskInsInfo, "30");
      DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
          "REJECT", userId, auditMessage, null);
      // 进行保存
      try (TXHandle txHandle = TX.required()) {
        try {
          result = OperationServiceHelper.executeOperate(
              "save", "hrcs_activityins",
              new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
          ActivityNodeLogServiceHelper.save(preTaskstatus,
              "30", WorkflowEventEnum.REJECT.name(),
              userId, taskInsInfo.getLong("wfprocessinsid"),
              taskInsInfo.getString("wfnode"));
        } catch (Exception exception) {
          log.error("Got error when reject task2.", exception);
          txHandle.markRollback();
          throw new KDException(exception,
              new ErrorCode("5",
                  ActivityExceptionUtil.getExceptionStackMessage(exception)));
        }
      }
    } else {
      throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
    }
    return result;
  }

  /**
   * 终止活动实例
   */
  @ExcludeFromJacocoGeneratedReport
  public static OperationResult terminate(Long activityInsId, Long userId, String auditMessage) {
    // 查询活动实例
    DynamicObject taskInsInfo = getActivityInsById(
        "actscheme,activity,handlers,taskstatus,handletime,wfprocessinsid,wfnode",
        activityInsId);
    // Terminate does not require the caller to be a handler. Only the status is checked, and only
    // for FLOW_BY_HANDLE schemes.
    OperationResult result = basicCheck(Boolean.FALSE, userId, taskInsInfo, activityInsId);
    if (result.getAllErrorInfo().size() > 0) {
      return result;
    }

    String preTaskstatus = taskInsInfo.getString("taskstatus");

    Integer flowParam = getFlowParam(taskInsInfo.getLong("actscheme.id"),
        taskInsInfo.getLong("activity.id"));

    if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
      // Terminate uses the same status gate as consent.
      if (!ActivityCommonUtil.canConsentOrTerminateStatus(taskInsInfo)) {
        result.addErrorInfo(
            new OperateErrorInfo(
                ResManager.loadKDString("仅允许终止运行中的任务。",
                    "ActivityInsServiceHelper_2", HRCS_BUSINESS, new Object[0]),
                ErrorLevel.Error, activityInsId));
        result.setSuccess(false);
        return result;
      }

      // Status "50"; the handlers become the request user.
      constructTaskInfo(taskInsInfo, "50");
      DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
          "TERMINATE", userId, auditMessage, null);
      // 进行保存
      try (TXHandle txHandle = TX.required()) {
        // The instance and the TERMINATE record are saved first, as in reject and consent, and the
        // external task is terminated afterwards. A message-center failure or an exception there
        // marks the save for rollback.
        try {
          result = OperationServiceHelper
              .executeOperate("save", "hrcs_activityins",
                  new DynamicObject[]{taskInsInfo, recInfo},
                  OperateOption.create());
          ActivityNodeLogServiceHelper
              .save(preTaskstatus,
                  "50", WorkflowEventEnum.TERMINATE.name(), userId,
                  taskInsInfo.getLong("wfprocessinsid"),
                  taskInsInfo.getString("wfnode"));
        } catch (Exception exception) {
          log.error("Got error when terminate task.", exception);
          txHandle.markRollback();
          throw new KDException(exception,
              new ErrorCode("5",
                  ActivityExceptionUtil.getExceptionStackMessage(exception)));
        }

        try (TXHandle globalTaskTXHandle = TX.notSupported()) {
          try {
            terminateWorkFlowTask(txHandle, activityInsId, userId, auditMessage);
          } catch (Exception exception) {
            log.error("Got error when terminate workflow task.", exception);
            txHandle.markRollback();
            throw new KDException(exception,
                new ErrorCode("4",
                    ActivityExceptionUtil.getExceptionStackMessage(exception)));
          }
        }
      }
    } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {
      // FLOW_BY_ACTIVATE only saves the new status, the record and the node log; no external task
      // is terminated.
      constructTaskInfo(taskInsInfo, "50");
      DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
          "TERMINATE", userId, auditMessage, null);
      // 进行保存
      try (TXHandle txHandle = TX.required()) {
        try {
          result = OperationServiceHelper
              .executeOperate("save", "hrcs_activityins",
                  new DynamicObject[]{taskInsInfo, recInfo},
                  OperateOption.create());
          ActivityNodeLogServiceHelper
              .save(preTaskstatus,
                  "50", WorkflowEventEnum.TERMINATE.name(), userId,
                  taskInsInfo.getLong("wfprocessinsid"),
                  taskInsInfo.getString("wfnode"));
        } catch (Exception exception) {
          log.error("Got error when terminate task2.", exception);
          txHandle.markRollback();
          throw new KDException(exception,
              new ErrorCode("5",
                  ActivityExceptionUtil.getExceptionStackMessage(exception)));
        }
      }
    } else {
      throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
    }
    return result;
  }

  /**
   * 处理完成活动实例
   */
  public static OperationResult consent(Long activityInsId,
                                        Long userId,
                                        String auditMessage) {
    // 查询活动实例
    DynamicObject taskInsInfo =
        getActivityInsById("actscheme,activity,handlers,taskstatus,handletime,wfprocessinsid,wfnode",
            activityInsId);

    // Consent checks for a missing instance first, because its handler rule comes from the scheme
    // reached through actscheme.
    OperationResult result = checkNull(taskInsInfo, activityInsId);
    if (result.getAllErrorInfo().size() > 0) {
      return result;
    }
    DynamicObject activityScheme = taskInsInfo.getDynamicObject("actscheme");

    // Reloads the scheme by number, version and activity to read the checkhandler setting.
    DynamicObject tempActivityScheme =
        ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId(
            "actschemeentry.checkhandler",
            activityScheme.getString("number"),
            activityScheme.getString("version"),
            taskInsInfo.getLong("activity.id"));

    // Reads checkhandler from the first actinfo of the first actschemeentry, so the scheme must
    // hold at least one of each. Only "1" turns the handler check on; any other value lets any
    // user consent.
    boolean checkHandler =
        HRStringUtils.equals(
            "1",
            ((DynamicObject)
                ((DynamicObject) tempActivityScheme.getDynamicObjectCollection("actschemeentry").get(
                    0))
                    .getDynamicObjectCollection("actinfo")
                    .get(0))
                .getString("checkhandler"));

    result = basicCheck(checkHandler, userId, taskInsInfo, activityInsId);
    if (result.getAllErrorInfo().size() > 0) {
      return result;
    }
    String preTaskstatus = taskInsInfo.getString("taskstatus");
    Integer flowParam =
        getFlowParam(taskInsInfo.getLong("actscheme.id"), taskInsInfo.getLong("activity.id"));

    // 流程型
    if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
      // Uses the same status gate as terminate, applied only to FLOW_BY_HANDLE schemes.
      if (!ActivityCommonUtil.canConsentOrTerminateStatus(taskInsInfo)) {
        result.addErrorInfo(
            new OperateErrorInfo(
                ResManager.loadKDString("仅允许处理运行中的任务。",
                    "ActivityInsServiceHelper_3", HRCS_BUSINESS, new Object[0]),
                ErrorLevel.Error, activityInsId));
        result.setSuccess(false);
        return result;
      }

      // Status "40"; the handlers become the request user.
      constructTaskInfo(taskInsInfo, "40");
      DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
          "CONSENT", userId, auditMessage, null);
      // 进行保存
      try (TXHandle txHandle = TX.required()) {
        try {
          result = OperationServiceHelper
              .executeOperate("save", "hrcs_activityins",
                  new DynamicObject[]{taskInsInfo, recInfo},
                  OperateOption.create());
          ActivityNodeLogServiceHelper
              .save(preTaskstatus,
                  "40", WorkflowEventEnum.CONSENT.name(),
                  userId,
                  taskInsInfo.getLong("wfprocessinsid"),
                  taskInsInfo.getString("wfnode"));
        } catch (Exception exception) {
          log.error("Got error when consent task.", exception);
          txHandle.markRollback();
          throw new KDException(exception,
              new ErrorCode("5",
                  ActivityExceptionUtil.getExceptionStackMessage(exception)));
        }

        // The workflow consent runs after the save, with the transaction suspended but still able
        // to mark it for rollback.
        try (TXHandle globalTaskTXHandle = TX.notSupported()) {
          // 调用工作流引擎
          try {
            consentWorkFlowTask(txHandle, activityInsId, userId, auditMessage);
          } catch (Exception exception) {
            log.error("Got error when consent workflow task.", exception);
            throw new KDException(exception,
                new ErrorCode("4",
                    ActivityExceptionUtil.getExceptionStackMessage(exception)));
          }
        }
      }
    } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {
      // 激活型
      constructTaskInfo(taskInsInfo, "40");
      // Activate schemes skip the status gate, but unlike reject and terminate they still complete
      // the external task after saving.
      DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
          "CONSENT", userId, auditMessage, null);
      // 进行保存
      try (TXHandle txHandle = TX.required()) {
        try {
          result = OperationServiceHelper
              .executeOperate("save", "hrcs_activityins",
                  new DynamicObject[]{taskInsInfo, recInfo},
                  OperateOption.create());
          ActivityNodeLogServiceHelper
              .save(preTaskstatus,
                  "40", WorkflowEventEnum.CONSENT.name(),
                  userId,
                  taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
        } catch (Exception exception) {
          log.error("Got error when consent task2.", exception);
          txHandle.markRollback();
          throw new KDException(exception,
              new ErrorCode("5",
                  ActivityExceptionUtil.getExceptionStackMessage(exception)));
        }
        try (TXHandle globalTaskTXHandle = TX.notSupported()) {
          // 调用工作流引擎
          try {
            consentWorkFlowTask(txHandle, activityInsId, userId, auditMessage);
          } catch (Exception exception) {
            log.error("Got error when consent workflow task2.", exception);
            throw new KDException(exception,
                new ErrorCode("4",
                    ActivityExceptionUtil.getExceptionStackMessage(exception)));
          }
        }
      }
    } else {
      throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
    }
    return result;
  }

  /**
   * Clears the handler collection and adds a single row for the request user, built from an empty
   * bos_user object that holds only its id. It reuses the collection's own type, so the new row
   * fits the multi-basedata field.
   */
  private static void constructHandler(DynamicObjectCollection handlerColl){
    DynamicObjectType dynamicObjectType = handlerColl.getDynamicObjectType();
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    handlerColl.clear();
    DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
    DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
    handlerUsers.set("id", RequestContext.get().getCurrUserId());
    mulBasedataDy.set("fbasedataid", handlerUsers);
    handlerColl.add(mulBasedataDy);
  }
  /** 设置任务状态和处理时间，并将处理人更新为当前操作人 */
  private static void constructTaskInfo(DynamicObject taskInsInfo,
                                        String taskStatus) {
    // Changes the loaded instance in memory only; the callers persist it through executeOperate.
    taskInsInfo.set("taskstatus", taskStatus);
    taskInsInfo.set("handletime", TimeServiceHelper.now());
    DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
    constructHandler(handlerColl);
  }

  /** 处理人校验 */
  private static OperationResult basicCheck(boolean checkHandler,
                                            Long userId,
                                            DynamicObject taskInsInfo,
                                            Long activityInsId) {
    // Returns a successful result with no errors when the check is off or passes. Callers
    // therefore test getAllErrorInfo().size() rather than isSuccess.
    OperationResult result = new OperationResult();
    if (checkHandler && !validateCanHandleByCurUser(taskInsInfo, userId)) {
      result.addErrorInfo(new OperateErrorInfo(
          ResManager.loadKDString("非当前活动处理人不允许进行此项操作。",
              "ActivityInsServiceHelper_5", HRCS_BUSINESS, new Object[0]),
          ErrorLevel.Error, activityInsId));
      result.setSuccess(false);
      return result;
    }
    result.setSuccess(true);
    return result;
  }

  /** 活动实例空值校验 */
  @ExcludeFromJacocoGeneratedReport
  private static OperationResult checkNull(DynamicObject taskInsInfo, Long activityInsId) {
    // For a present instance the result has no errors, and its success flag is left as
    // constructed.
    OperationResult result = new OperationResult();
    if (taskInsInfo == null) {
      result.addErrorInfo(new OperateErrorInfo(
          ResManager.loadKDString("活动实例不存在。",
              "ActivityInsServiceHelper_4", HRCS_BUSINESS, new Object[0]),
          ErrorLevel.Error, activityInsId));
      result.setSuccess(false);
      return result;
    }

    return result;
  }


  @ExcludeFromJacocoGeneratedReport
  private static OperationResult revocationBasicCheck(boolean checkHandler,
                                            Long userId,
                                            DynamicObject taskInsInfo,
                                            Long activityInsId, OperationResult result) {

    // Adds errors to the caller's result instead of building a new one, so revocation detects them
    // with getAllErrorInfo. The success flag is never set here.
    if (taskInsInfo == null) {
      result.addErrorInfo(new OperateErrorInfo(
          ResManager.loadKDString("活动实例不存在。",
              "ActivityInsServiceHelper_4", HRCS_BUSINESS, new Object[0]),
          ErrorLevel.Error, activityInsId));
      return result;
    }

    if (checkHandler && !validateCanHandleByCurUser(taskInsInfo, userId)) {
      result.addErrorInfo(new OperateErrorInfo(
          ResManager.loadKDString("非当前活动处理人不允许进行此项操作。",
              "ActivityInsServiceHelper_5", HRCS_BUSINESS, new Object[0]),
          ErrorLevel.Error, activityInsId));
      return result;
    }

    return result;
  }

  /** 根据活动实例id查询活动实例 */
  public static DynamicObject getActivityInsById(String selectProperties, Long activityInsId) {
    // An empty or null property list falls back to PROPERTIES_INS. Returns null when no instance
    // has that id.
    String selector = PROPERTIES_INS;
    if (HRStringUtils.isNotEmpty(selectProperties)) {
      selector = selectProperties;
    }
    HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    return insHelper.queryOne(selector, new QFilter[] {new QFilter("id", "=", activityInsId)});
  }

  /**
   * Same selector rule for a set of ids; an id with no row is simply absent from the array.
   */
  public static DynamicObject[] getActivityInsByIds(String selectProperties, Set<Long> activityInsIds) {
    String selector = PROPERTIES_INS;
    if (HRStringUtils.isNotEmpty(selectProperties)){
      selector = selectProperties;
    }
    HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    return insHelper.query(selector, new QFilter[] {new QFilter("id", "in", activityInsIds)});
  }


  /** 根据活动处理人校验当前操作人是否为当前活动处理人 */
  public static boolean validateCanHandleByCurUser(DynamicObject taskInsInfo) {
    // Checks against the request user.
    return validateCanHandleByCurUser(taskInsInfo, null);
  }

  /** 根据活动处理人校验当前操作人是否为当前活动处理人 */
  public static boolean validateCanHandleByCurUser(DynamicObject taskInsInfo,Long userId) {
    // Linear scan of the handlers that skips rows with no user or no primary key. A null or zero
    // userId means the request user. For handlers [5,7], userId 7 returns true and userId 9
    // returns false; an empty collection always returns false.
    DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
    Long curUserId = userId;
    if (Objects.isNull(userId) || userId == 0L) {
      curUserId = RequestContext.get().getCurrUserId();
    }

    for (DynamicObject temp : handlerColl) {
      if (temp.get("fbasedataid") == null || ((DynamicObject) temp.get("fbasedataid"))
          .getPkValue() ==
          null) {
        continue;
      }
      Long dbHandlerId = (Long) ((DynamicObject) temp.get("fbasedataid")).getPkValue();
      if (curUserId.compareTo(dbHandlerId) == 0) {
        return true;
      }
    }

    return false;
  }

  /**
   * 生成活动任务
   */
  public static OperationResult generateActivityTask(String nodeId,
                                                     Long bizBillCreatorId,
                                                     String bizBillId, String bizNum, String bizKey,
                                                     String bindBizBillId, String bindBizNum,
                                                     String bindBizKey, String bindinglayoutid,
                                                     Long wfProDefId,
                                                     Long wfProInsId,
                                                     Long wfCurTaskId,
                                                     String activitySchemeNumber,
                                                     String activitySchemeVersion,
                                                     Long activityId,
                                                     Long[] wfNodeParticipantIds) {
    // Scheme lookup by number, version and activity. schemeId stays null when none matches, and
    // such a call ends after the duplicate check with an unsuccessful result and nothing saved.
    DynamicObject actScheme = ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId(
        "bizobj,actschemeentry.tasktheme,actschemeentry.activity",
        activitySchemeNumber, activitySchemeVersion, activityId);
    Long schemeId = null != actScheme ? actScheme.getLong("id") : null;
    // taskswitch comes from the workflow node's task config. For "3" the participants are dropped,
    // so the instance starts with no handlers and status "10".
    String taskSwitch = getTaskSwitch(schemeId, activityId, wfProDefId, nodeId);
    if (HRStringUtils.equals("3", taskSwitch)) {
      wfNodeParticipantIds = new Long[0];
    }

    DynamicObject actIns = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME_INS);
    // 生成数据
    actIns.set("applier", bizBillCreatorId);
    actIns.set("bizbillid", bizBillId);
    actIns.set("biznum", bizNum);
    actIns.set("bizkey", bizKey);
    actIns.set("bindbizbillid", bindBizBillId);
    actIns.set("bindbiznum", bindBizNum);
    actIns.set("bindbizkey", bindBizKey);
    actIns.set("bindinglayoutid", bindinglayoutid);
    setHandlersAndStatus(actIns, wfNodeParticipantIds);
    actIns.set("createtime", TimeServiceHelper.now());
    actIns.set("wfcurtaskid", wfCurTaskId);
    actIns.set("wfprocessdefinitionid", wfProDefId);
    actIns.set("wfprocessinsid", wfProInsId);
    actIns.set("schemenumber", activitySchemeNumber);
    actIns.set("schemeversion", activitySchemeVersion);
    actIns.set("activity", activityId);
    actIns.set("wfnode", nodeId);
    // Long.valueOf requires bizBillId to be a decimal number string; otherwise a
    // NumberFormatException is thrown before anything is saved.
    actIns.set(
        "actthemestr",
        ActivitySchemeServiceHelper
            .transformActivityTheme(actScheme, activityId, bizKey, Long.valueOf(bizBillId)));

    actIns.set("actscheme", schemeId);
    actIns.set("taskswitch", taskSwitch);

    // Refuses to create a second instance while a matching one for the same activity, scheme,
    // workflow task and bills is still in status 10, 20 or 40.
    OperationResult result = validateNotDupTask(activityId,
        schemeId, activitySchemeVersion,
        wfCurTaskId, bizBillId, bizKey,
        bindBizBillId);
    if (!result.isSuccess() && result.getAllErrorInfo().size() > 0) {
      result.setSuccess(false);
      return result;
    }

    // The id is generated up front so the CREATE record can point at the instance before either of
    // them is saved.
    Long actInsId = ORM.create().genLongId(ENTITYNAME_INS);
    actIns.set("id", actInsId);

    String desc =
        ResManager.loadKDString("由工作流创建并自动分配给流程参与人。",
            "ActivityInsServiceHelper_6", HRCS_BUSINESS, new Object[0]);
    DynamicObject recDyn =
        new HRBaseServiceHelper(ENTITYNAME_REC).generateEmptyDynamicObject();
    recDyn.set("description", desc);
    recDyn.set("assigntype", "CREATE");
    recDyn.set("activityins", actInsId);

    // 保存活动实例
    if (null == schemeId) {
      result.setSuccess(false);
      return result;
    }
    // The instance and its record are saved in one operation, and the returned result replaces the
    // duplicate-check result.
    return OperationServiceHelper
        .executeOperate("save", ENTITYNAME_INS,
            new DynamicObject[]{actIns, recDyn}, OperateOption.create());
  }

  /**
   * Non-empty participants become handler rows in array order and set status "20"; a null or empty
   * array sets status "10" and leaves handlers empty. For example, {101,102} yields two handler
   * rows and status "20".
   */
  private static void setHandlersAndStatus(DynamicObject actIns, Long[] wfNodeParticipantIds) {
    // 工作流参与人不为空时，将参与人设为处理人
    if (null != wfNodeParticipantIds && wfNodeParticipantIds.length > 0) {
      actIns.set("taskstatus", "20");
      HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
      DynamicObjectCollection dyColl = actIns.getDynamicObjectCollection("handlers");
      DynamicObjectType dynamicObjectType = dyColl.getDynamicObjectType();
      for (Long handlerId : wfNodeParticipantIds) {
        DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
        DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
        handlerUsers.set("id", handlerId);
        mulBasedataDy.set("fbasedataid", handlerUsers);
        dyColl.add(mulBasedataDy);
      }
    } else {
      actIns.set("taskstatus", "10");
    }
  }

  /** 判断是否生成重复的活动实例 */
  @ExcludeFromJacocoGeneratedReport
  private static OperationResult validateNotDupTask(Long activityId,
                                                    Long schemeId,
                                                    String activitySchemeVersion,
                                                    Long wfCurTaskId,
                                                    String bizBillId,
                                                    String bizKey,
                                                    String bindBizBillId) {
    // queryOne returns one matching row. Its id is attached to the error, so the caller can see
    // which instance blocks creation.
    OperationResult result = new OperationResult();
    HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    QFilter qfilter = new QFilter("activity", "=", activityId);
    qfilter.and(new QFilter("actscheme", "=", schemeId));
    qfilter.and(new QFilter("schemeversion", "=", activitySchemeVersion));
    qfilter.and(new QFilter("wfcurtaskid", "=", wfCurTaskId));
    qfilter.and(new QFilter("bizbillid", "=", bizBillId));
    qfilter.and(new QFilter("bizkey", "=", bizKey));
    qfilter.and(new QFilter("bindbizbillid", "=", bindBizBillId));
    // The status part (10 or 20 or 40) is ANDed onto the key filter. Instances in the statuses
    // written by reject (30), terminate (50) or revocation (70) do not block a new one.
    QFilter statusFilter = new QFilter("taskstatus", "=", "10");
    statusFilter.or(new QFilter("taskstatus", "=", "20"));
    statusFilter.or(new QFilter("taskstatus", "=", "40"));
    qfilter.and(statusFilter);
    DynamicObject insInDB = insHelper.queryOne("id", qfilter);
    if (null != insInDB && null != insInDB.getPkValue()) {
      log.info(
          String.format(
              "根据活动id、活动方案、业务单据id查询到有正在执行的活动实例，因此不重复生成,过滤条件为 ：%s",
              qfilter.toSerializedString()));
      result.setSuccess(false);
      result.addErrorInfo(
          new OperateErrorInfo(
              ResManager.loadKDString("查询到对应单据已有活动正在进行中，不允许重复生成。",
                  "ActivityInsServiceHelper_7", HRCS_BUSINESS, new Object[0]),
              ErrorLevel.Error, insInDB.getPkValue()));
      return result;
    }
    result.setSuccess(true);
    return result;
  }

  /** 活动实例分配处理人 */
  public static OperationResult assignTask(Long activityInsId,
                                           List<Long> newHandlerId,
                                           String auditMessage) {
    // Validation order: the instance exists, the new handler list is non-empty, and the status
    // allows assignment. Any failure returns before anything is written.
    OperationResult result = new OperationResult();
    DynamicObject actInsInfo = getActivityInsById("", activityInsId);

    if (actInsInfo == null) {
      result.addErrorInfo(
          new OperateErrorInfo(
              ResManager.loadKDString("活动实例不存在。",
                  "ActivityInsServiceHelper_4", HRCS_BUSINESS, new Object[0]),
              ErrorLevel.Error, activityInsId));
      result.setSuccess(false);
      return result;
    }
    String preTaskstatus = actInsInfo.getString("taskstatus");

    if (newHandlerId == null || newHandlerId.size() == 0) {
      result.addErrorInfo(
          new OperateErrorInfo(
              ResManager.loadKDString("待分配的处理人不能为空。",
                  "ActivityInsServiceHelper_8", HRCS_BUSINESS, new Object[0]),
              ErrorLevel.Error, activityInsId));
      result.setSuccess(false);
      return result;
    }

    // 校验
    if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
      result.addErrorInfo(
          new OperateErrorInfo(
              ResManager.loadKDString("非“待处理”或“进行中”的活动不允许进行分配操作。",
                  "ActivityInsServiceHelper_9", HRCS_BUSINESS, new Object[0]),
              ErrorLevel.Error, activityInsId));
      result.setSuccess(false);
      return result;
    }

    // 处理流程
    Long curUserId = RequestContext.get().getCurrUserId();
    // The handler collection is replaced wholesale by the new ids in list order, duplicates
    // included, and the status is set to "20" whatever it was.
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    DynamicObjectCollection dyColl = actInsInfo.getDynamicObjectCollection("handlers");
    dyColl.clear();
    for (Long handlerId : newHandlerId) {
      DynamicObject mulBasedataDy = new DynamicObject(dyColl.getDynamicObjectType());
      DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
      handlerUsers.set("id", handlerId);
      mulBasedataDy.set("fbasedataid", handlerUsers);
      dyColl.add(mulBasedataDy);
    }
    actInsInfo.set("taskstatus", "20");

    // 生成分配记录
    DynamicObject assignRec = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
        "ASSIGN", curUserId, auditMessage, null);

    // 更新到数据库
    try (TXHandle txHandle = TX.required()) {
      try {
        // The save and node log run inside the transaction, and a save exception becomes code "5".
        // The record's operator is the request user.
        result = OperationServiceHelper
            .executeOperate("save", ENTITYNAME_INS,
                new DynamicObject[]{actInsInfo, assignRec}, OperateOption.create());
      } catch (Exception exception) {
        log.error("Got error when assign task.");
        throw new KDException(exception,
            new ErrorCode("5",
                ActivityExceptionUtil.getExceptionStackMessage(exception)));
      }
      ActivityNodeLogServiceHelper
          .save(preTaskstatus, "20",
              WorkflowEventEnum.ASSIGN.name(), RequestContext.get().getCurrUserId(),
              actInsInfo.getLong("wfprocessinsid"), actInsInfo.getString("wfnode"));

      // 同时更新工作流引擎任务上的处理人
      long activitySchemeId = actInsInfo.getLong("actscheme.id");
      long activityId = actInsInfo.getLong("activity.id");
      getFlowParam(activitySchemeId, activityId);
      Long wfTaskID = actInsInfo.getLong("wfcurtaskid");
      TaskInfo taskInfo;
      String taskSwitch = actInsInfo.getString("taskswitch");
      log.info("Task[{}] activitySchemeId:{}, activityId:{}, wfTaskId:{}, taskSwitch:{}.",
          activityInsId, activitySchemeId, activityId, wfTaskID, taskSwitch);
      // Workflow-side participants are updated only when the instance has a workflow task id; with
      // 0 only the database changes.
      if (wfTaskID != 0L) {
        log.info("Assign task [{}] with handlers [{}].", wfTaskID, newHandlerId);

        try (TXHandle globalTaskTXHandle = TX.notSupported()) {
          // Global task: the participants on the message-center task are replaced. A failure adds
          // an error to the returned result and marks the save for rollback, so the caller gets a
          // failed result instead of an exception.
          if (HRStringUtils.equals("2", taskSwitch)) {
            long globalTaskId = actInsInfo.getLong("globaltaskid");
            log.info("Task[{}] globalTaskId:{}.", activityInsId, globalTaskId);
            UpdateParticipantParam updateParticipantParam = new UpdateParticipantParam();
            updateParticipantParam.setTaskIds(Lists.newArrayList(globalTaskId));
            updateParticipantParam.setParticipantIds(newHandlerId);
            updateParticipantParam.setOperaterId(curUserId);
            BatchOperateResult operateResult =
                MessageCenterServiceHelper.updateParticipant(updateParticipantParam);
            if (!operateResult.isSuccess()) {
              String resultMessage = operateResult.getOperateResults().stream()
                  .map(OperateResult::getOperateMsg).reduce((acc, it) -> acc + "\n" + it)
                  .orElse("-");
              log.info("Got error message: {} when drive task center with transfer task.",
                  resultMessage);
              result.setSuccess(false);
              result.addErrorInfo(
                  new OperateErrorInfo(resultMessage, ErrorLevel.Error, actInsInfo.getPkValue()));
              txHandle.markRollback();
            }
          } else if (HRStringUtils.equals("3", taskSwitch)) {
            long sscTaskId = actInsInfo.getLong("ssctaskid");
            log.info("Task[{}] sscTaskId:{}.", activityInsId, sscTaskId);

            // For taskswitch "3" only the workflow task's participants are updated; no ssc call is
            // made here.
            taskInfo = getWFTaskInfo(wfTaskID);
            if (Objects.nonNull(taskInfo)) {
              WorkflowServiceHelper.updateTaskInfoAndParticipant(taskInfo, newHandlerId);
            } else {
              log.info("Can not find wf task with id: {}.", wfTaskID);
            }
          } else {
            // The default branch does the same as "3": it updates the workflow task if it still
            // exists, and otherwise only logs.
            taskInfo = getWFTaskInfo(wfTaskID);
            if (Objects.nonNull(taskInfo)) {
              WorkflowServiceHelper.updateTaskInfoAndParticipant(taskInfo, newHandlerId);
            } else {
              log.info("Can not find wf task with id: {}.", wfTaskID);
            }
          }
        } catch (Exception ex) {
          log.error("Got error when assign workflow task", ex);
          throw new KDException(ex,
              new ErrorCode("4",
                  ActivityExceptionUtil.getExceptionStackMessage(ex)));
        }
      }
    }

    return result;
  }

  private static TaskInfo getWFTaskInfo(Long wfTaskId) {
    return WorkflowServiceHelper.findTaskById(wfTaskId);
  }

  /** 活动实例转交处理 */
  public static OperationResult transferTask(Long activityInsId,
                                             Long newHandlerId,
                                             String auditMessage) {
    // Transfer replaces only the caller's own handler row. The request user must be a handler, and
    // the new handler must not already be one.
    OperationResult result = new OperationResult();
    DynamicObject actInsInfo = getActivityInsById("", activityInsId);

    if (actInsInfo == null) {
      result.addErrorInfo(
          new OperateErrorInfo(
              ResManager.loadKDString("活动实例不存在。",
                  "ActivityInsServiceHelper_4", HRCS_BUSINESS, new Object[0]),
              ErrorLevel.Error, activityInsId));
      result.setSuccess(false);
      return result;
    }

    // 校验
    if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {

      result.addErrorInfo(
          new OperateErrorInfo(
              ResManager.loadKDString("非“待处理”或“进行中”的活动不允许进行转交。",
              "ActivityInsServiceHelper_10", HRCS_BUSINESS, new Object[0]),
              ErrorLevel.Error, activityInsId));
      result.setSuccess(false);
      return result;
    }
    // 处理流程
    DynamicObjectCollection handlerColl = actInsInfo.getDynamicObjectCollection("handlers");
    Long curUserId = RequestContext.get().getCurrUserId();
    // isDupHandler is raised when the stored handler list already repeats an id or when
    // newHandlerId is already a handler.
    boolean isCurrentHandler = false,isDupHandler = false;
    DynamicObject transRecInfo = null;
    // 校验是否有重复转交
    Set<Long> oriHandlerIDs = new HashSet<>(handlerColl.size());

    // Single pass over the rows. For handlers [5,7], request user 5 and new handler 9, row 5
    // becomes 9 and one TRANSFER record with mulhandler [9] is built. With new handler 7 the
    // duplicate flag is raised and nothing is saved.
    for (int i = 0; i < handlerColl.size(); i++) {
      DynamicObject temp = (DynamicObject) handlerColl.get(i);
      if (temp.get("fbasedataid") == null || ((DynamicObject) temp.get("fbasedataid"))
          .getPkValue() ==
          null) {
        continue;
      }
      Long oriHandlerId = (Long) ((DynamicObject) temp.get("fbasedataid")).getPkValue();
      if (oriHandlerIDs.contains(oriHandlerId)) {
        isDupHandler = true;
      }
      if (oriHandlerId.compareTo(newHandlerId) == 0) {
        isDupHandler = true;
      }
      oriHandlerIDs.add(oriHandlerId);

      if (oriHandlerId.compareTo(curUserId) == 0) {
        isCurrentHandler = true;
        // The id is set directly on the existing row. If the request user appears in several rows,
        // each one is replaced and the record is rebuilt for the last.
        temp.set("fbasedataid", newHandlerId);
        handlerColl.set(i, temp);
        // 生成转交记录
        transRecInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId,
            "TRANSFER", curUserId, auditMessage, null);
        DynamicObjectCollection curHandlerColl = transRecInfo.getDynamicObjectCollection(
            "mulhandler");
        DynamicObjectType curDyType = curHandlerColl.getDynamicObjectType();
        DynamicObject curMulBasedataDy = new DynamicObject(curDyType);
        curMulBasedataDy.set("fbasedataid", newHandlerId);
        curHandlerColl.add(curMulBasedataDy);
      }
    }
    // The handler check comes before the duplicate check, so a non-handler always gets the
    // not-handler message.
    if (!isCurrentHandler) {
      result.addErrorInfo(
          new OperateErrorInfo(
              ResManager.loadKDString("非当前活动处理人不允许进行转交。",
                  "ActivityInsServiceHelper_11", HRCS_BUSINESS, new Object[0]),
              ErrorLevel.Error, actInsInfo.getPkValue()));
      result.setSuccess(false);
      return result;
    }
    // 校验是否有重复转交
    if (isDupHandler) {
      result.addErrorInfo(
          new OperateErrorInfo(
              ResManager.loadKDString("当前任务的处理人已为该人员，不允许转交。",
                  "ActivityInsServiceHelper_12", HRCS_BUSINESS, new Object[0]),
              ErrorLevel.Error, actInsInfo.getPkValue()));
      result.setSuccess(false);
      return result;
    }

    // 更新到数据库
    try (TXHandle txHandle = TX.required()) {
      try {
        // The instance and the TRANSFER record are saved together; transfer leaves the status
        // unchanged.
        result = OperationServiceHelper
            .executeOperate("save", ENTITYNAME_INS,
                new DynamicObject[]{actInsInfo, transRecInfo}, OperateOption.create());
      } catch (Exception exception) {
        throw new KDException(exception,
            new ErrorCode("5",
                ActivityExceptionUtil.getExceptionStackMessage(exception)));
      }

      // 转交工作流引擎流程
      long activitySchemeId = actInsInfo.getLong("actscheme.id");
      long activityId = actInsInfo.getLong("activity.id");
      getFlowParam(activitySchemeId, activityId);
      Long wfTaskId = actInsInfo.getLong("wfcurtaskid");
      // The audit message becomes the transfer opinion for both the message center and the
      // workflow engine.
      ILocaleString transferOpinion = new LocaleString(auditMessage);
      String taskSwitch = actInsInfo.getString("taskswitch");
      log.info("Task[{}] activitySchemeId:{}, activityId:{}, wfTaskId:{}, taskSwitch:{}.",
          activityInsId, activitySchemeId, activityId, wfTaskId, taskSwitch);
      try (TXHandle globalTaskTXHandle = TX.notSupported()) {
        try {
          // Global task: transferred through the message center with subscription on. A failure
          // adds an error to the result and marks the save for rollback.
          if (HRStringUtils.equals("2", taskSwitch)) {
            long globalTaskId = actInsInfo.getLong("globaltaskid");
            log.info("Task[{}] globalTaskId:{}.", activityInsId, globalTaskId);
            TransferOperationParam transferOperationParam = new TransferOperationParam();
            transferOperationParam.setTaskIds(Lists.newArrayList(globalTaskId));
            transferOperationParam.setOperaterId(RequestContext.get().getCurrUserId());
            transferOperationParam.setTransfererId(newHandlerId);
            transferOperationParam.setTransferOpinion(transferOpinion);
            transferOperationParam.setTransferSubscribe(Boolean.TRUE);

            BatchOperateResult operateResult =
                MessageCenterServiceHelper.transferBizTask(transferOperationParam);
            if (!operateResult.isSuccess()) {
              String resultMessage = operateResult.getOperateResults().stream()
                  .map(OperateResult::getOperateMsg).reduce((acc, it) -> acc + "\n" + it)
                  .orElse("-");
              log.info("Got error message: {} when drive task center with transfer task.",
                  resultMessage);
              result.setSuccess(false);
              result.addErrorInfo(
                  new OperateErrorInfo(resultMessage, ErrorLevel.Error, actInsInfo.getPkValue()));
              txHandle.markRollback();
            }
          } else if (HRStringUtils.equals("3", taskSwitch)) {
            // For "3", as in the default branch, the workflow task is transferred only if it still
            // exists; the ssc task is not touched.
            long sscTaskId = actInsInfo.getLong("ssctaskid");
            log.info("Task[{}] sscTaskId:{}.", activityInsId, sscTaskId);

            TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
            log.info(MessageFormat.format("find taskInfo ? {0} ,actInsId is {1},taskId is {2}",
                taskInfo, activityInsId, wfTaskId));
            if (null != taskInfo) {
              WorkflowServiceHelper.taskTransfer(wfTaskId, newHandlerId, transferOpinion, Boolean.TRUE);
            }
          } else {
            log.info("Ignore with taskSwitch: {}.", taskSwitch);
            TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
            log.info(MessageFormat.format("find taskInfo ? {0} ,actInsId is {1},taskId is {2}",
                taskInfo, activityInsId, wfTaskId));
            if (null != taskInfo) {
              WorkflowServiceHelper.taskTransfer(wfTaskId, newHandlerId, transferOpinion, Boolean.TRUE);
            }
          }
        } catch (Exception ex) {
          log.error("Got exception when invoke global task or workflow.", ex);
          throw new KDException(ex,
              new ErrorCode("4",
                  ActivityExceptionUtil.getExceptionStackMessage(ex)));
        }
      }
    }
    return result;
  }

  /** 更新绑定单据信息 */
  @ExcludeFromJacocoGeneratedReport
  public static void updateTaskBindBillInfo(Long taskId,
                                            String bindBizKey,
                                            Object bindBizBillId,
                                            String bindBizNum,
                                            String taskSwitch,
                                            Long taskIdValue) {
    // The bill id must be a non-empty Long or String and is stored in its string form. An unknown
    // instance id is ignored without error.
    if (ObjectUtils.isEmpty(bindBizBillId) || !(bindBizBillId instanceof Long || bindBizBillId instanceof String)) {
      throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
    }
    Optional.ofNullable(
        getActivityInsById(
            "activity.bizobj.number,bindbizkey,bindbizbillid,bindbiznum,taskswitch,globaltaskid,ssctaskid",
            taskId))
        .ifPresent(
            taskInfo -> {
              // An empty bindBizKey falls back to the number of the activity's business object.
              String newBindBizKey = bindBizKey;
              if (HRStringUtils.isEmpty(newBindBizKey)) {
                newBindBizKey = taskInfo.getString("activity.bizobj.number");
              }
              taskInfo.set("bindbizkey", newBindBizKey);
              taskInfo.set("bindbizbillid", String.valueOf(bindBizBillId));
              taskInfo.set("bindbiznum", bindBizNum);
              // The taskSwitch argument, not the stored value, decides where taskIdValue goes:
              // globaltaskid for "2", ssctaskid for "3", nowhere otherwise.
              if (HRStringUtils.equals("2", taskSwitch)) {
                taskInfo.set("globaltaskid", taskIdValue);
              } else if (HRStringUtils.equals("3", taskSwitch)) {
                taskInfo.set("ssctaskid", taskIdValue);
              }
              // Writes directly with SaveServiceHelper.update, without running the save operation
              // used elsewhere in this class.
              SaveServiceHelper.update(new DynamicObject[] {taskInfo});
            });
  }

  /** 根据绑定单据id查询方案 */
  public static DynamicObject getActivitySchemeByBindBizBillId(Object bindBizBillId) {
    // Returns an instance row that carries only actscheme, matched on the string form of the bound
    // bill id, or null when there is none.
    if (ObjectUtils.isEmpty(bindBizBillId) ||
        !(bindBizBillId instanceof Long || bindBizBillId instanceof String)) {
      throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
    }
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    return serviceHelper.queryOne("actscheme",
        new QFilter[] {new QFilter("bindbizbillid", "=", String.valueOf(bindBizBillId))});
  }

  /**
   * 获取业务单据bizkey
   *
   * @Param entityId
   */
  public static String getBizKey(Object entityId) {
    // Loads bos_entityobject by primary key and returns its id as a string, or null when no such
    // row exists.
    return Optional.ofNullable(new HRBaseServiceHelper("bos_entityobject").queryOne("id", entityId))
        .map(it -> it.getString("id"))
        .orElse(null);
  }

  /** 根据业务单据id、活动获取最新的活动实例 */
  public static DynamicObject getLatestActivityTask(Object bizBillId, Long activityId) {
    // Sorts by createtime descending with a limit of 1, so it returns the newest instance for the
    // bill and activity, or null. The row is read through QueryServiceHelper with the default
    // fields.
    if (ObjectUtils.isEmpty(bizBillId) || !(bizBillId instanceof Long || bizBillId instanceof String)) {
      throw new KDBizException(ActivityErrorCode.billCanNotBeNullOrThisTypeError());
    }
    QFilter billFilter = new QFilter("bizbillid", "=", String.valueOf(bizBillId));
    QFilter actFilter = new QFilter("activity.id", "=", activityId);

    QFilter[] filters = {billFilter, actFilter};
    DynamicObjectCollection dyColl = QueryServiceHelper.query(ENTITYNAME_INS,PROPERTIES_INS,
        filters,"createtime desc",1);

    return dyColl.size() > 0 ? dyColl.get(0) : null;
  }

  /** 查询以QFilter所有活动实例 */
  public static DynamicObjectCollection getActivityTasks(String selectProperties,QFilter filters) {

    // Runs the single filter with the default or given selector and wraps the array in a new
    // collection.
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    String selector = getSelector(selectProperties);
    DynamicObject[] dyArr = hrBaseServiceHelper.query(selector,
        new QFilter[]{filters});
    return arrToColl(dyArr);
  }

  /**
   * 根据“当前处理人”查询活动实例
   *
   * @param selectProperties 不为空则为查询字段，为空则为默认字段
   * @param bizKey 为空则不使用业务实体类型进行过滤
   */
  public static DynamicObjectCollection getActivityTasks(
      String selectProperties, String bizKey, Long userId, boolean isQueryAll) {
    // A null, zero or negative userId means the request user. Without isQueryAll only status "20"
    // instances are returned.
    if (userId == null || userId <= 0L) {
      userId = RequestContext.get().getCurrUserId();
    }
    QFilter filter = new QFilter("handlers.fbasedataid", "in", userId);
    if (StringUtils.isNotEmpty(bizKey)) {
      filter.and(new QFilter("bizkey", "=", bizKey));
    }
    if (!isQueryAll) {
      filter.and(new QFilter("taskstatus", "=", "20"));
    }
    QFilter[] filters = {filter};

    String selector = getSelector(selectProperties);
    DynamicObject[] dyArr = new HRBaseServiceHelper(ENTITYNAME_INS).query(selector,
        filters);
    return arrToColl(dyArr);
  }

  /**
   * 根据“当前处理人”和“绑定实体type”查询活动实例
   *
   * @param selectProperties 不为空则为查询字段，为空则为默认字段
   * @param bizKey 为空则不使用业务实体类型进行过滤
   * @param bindBizKey 为空则不使用绑定实体类型进行过滤
   */
  public static DynamicObjectCollection getActivityTasks(
      String selectProperties, String bizKey, String bindBizKey, Long userId, boolean isQueryAll) {
    // Same as the overload above, with an extra bindbizkey filter when one is given.
    if (userId == null || userId <= 0L) {
      userId = RequestContext.get().getCurrUserId();
    }
    QFilter filter = new QFilter("handlers.fbasedataid", "in", userId);
    if (StringUtils.isNotEmpty(bizKey)) {
      filter.and(new QFilter("bizkey", "=", bizKey));
    }
    if (StringUtils.isNotEmpty(bindBizKey)) {
      filter.and(new QFilter("bindbizkey", "=", bindBizKey));
    }
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);

    if (!isQueryAll) {
      filter.and(new QFilter("taskstatus", "=", "20"));
    }
    QFilter[] filters = {filter};

    String selector = getSelector(selectProperties);
    DynamicObject[] dyArr = hrBaseServiceHelper.query(selector,
        filters);
    return arrToColl(dyArr);
  }

  /**
   * 根据userId获取当前操作人为当前处理人的活动实例
   *
   * @Param userId
   */
  public static DynamicObjectCollection getActivityTasksByUser(Long userId) {
    // Returns every instance that lists the user as a handler, whatever its status, with the
    // default fields.
    if (userId == null || userId <= 0L) {
      userId = RequestContext.get().getCurrUserId();
    }
    QFilter billFilter = new QFilter("handlers.fbasedataid", "in", userId);
    QFilter[] filters = {billFilter};
    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    DynamicObject[] dyArr = hrBaseServiceHelper.query(PROPERTIES_INS, filters);
    return arrToColl(dyArr);
  }

  /**
   * Copies into a new untyped collection; an empty array gives an empty collection.
   */
  private static DynamicObjectCollection arrToColl(DynamicObject[] dynArr) {
    DynamicObjectCollection dyColl = new DynamicObjectCollection();
    dyColl.addAll(Arrays.asList(dynArr));
    return dyColl;
  }

  /**
   * Empty or null input means PROPERTIES_INS.
   */
  private static String getSelector(String selectProperties) {
    String selector = PROPERTIES_INS;
    if (StringUtils.isNotEmpty(selectProperties)){
      selector = selectProperties;
    }
    return selector;
  }

  /** 根据活动方案id和活动id获取流转参数 */
  public static Integer getFlowParam(Long activitySchemeId, Long activityId) {
    // Reads flowparam from the scheme's task config for this activity; null when no config exists.
    DynamicObject taskConfigInfo = ActivitySchemeServiceHelper
        .getTaskConfigByIdAndActivityId(activitySchemeId, activityId);
    return Optional.ofNullable(taskConfigInfo).map(it -> it.getInt("flowparam")).orElse(null);
  }

  /** 根据活动实例id获取流转参数 */
  public static Integer getFlowParam(Long actInsId) {
    // Loads the instance with the default fields and resolves through the scheme overload; null
    // when the instance is missing.
    DynamicObject insInfo = getActivityInsById("", actInsId);

    return Optional.ofNullable(insInfo).map(it -> {
      Long activitySchemeId = it.getLong("actscheme.id");
      Long activityId = it.getLong("activity.id");
      return getFlowParam(activitySchemeId, activityId);
    }).orElse(null);
  }

  /** 根据活动业务单据id获取活动实例list */
  public static DynamicObject[] getActivityInsByBizId(String selectProperties, String bizBillId) {
    // Returns all instances of a business bill, regardless of status or the abandon flag.
    String selector = PROPERTIES_INS;
    if (HRStringUtils.isNotEmpty(selectProperties)){
      selector = selectProperties;
    }
    HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    return insHelper.query(selector, new QFilter[] {new QFilter("bizbillid", "=", bizBillId)});
  }

  public static void updateExceptionStatus(String result, Long exceptionId) {
    // Sets result, the current time and the request user on the hrcs_activityexception row with
    // that id, and writes it with updateOne.
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_activityexception");
    DynamicObject dynamicObject = helper.queryOne("id,result,modifytime,modifier",
        new QFilter[]{new QFilter("id", "=", exceptionId)});
    dynamicObject.set("result", result);
    dynamicObject.set("modifytime", new Date());
    dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
    helper.updateOne(dynamicObject);
  }

  @ExcludeFromJacocoGeneratedReport
  public static OperationResult revocation(String bizBillId,
                                           Long userId,
                                           String auditMessage,
                                           OperationResult result) {
    // Only non-abandoned instances of the bill take part, newest first. When there are none, the
    // caller's result is returned unchanged.
    ArrayList<DynamicObject> runningActInsByBillId = getRunningActInsByBillid(bizBillId);
    if (CollectionUtils.isEmpty(runningActInsByBillId)) {
      return result;
    }

    ArrayList<DynamicObject> opRecord = Lists.newArrayListWithCapacity(runningActInsByBillId.size());
    ArrayList<DynamicObject> insRecord =
        Lists.newArrayListWithCapacity(runningActInsByBillId.size());
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");

    // All changes are built in memory first. If the result already holds an error or gains one,
    // the method returns before any write, even for instances that passed earlier.
    for (DynamicObject taskInsInfo : runningActInsByBillId) {
      Long activityInsId = taskInsInfo.getLong("id");
      // 先进行空值校验和处理人校验
      revocationBasicCheck(Boolean.FALSE, userId, taskInsInfo, activityInsId, result);
      if (result.getAllErrorInfo().size() > 0) {
        return result;
      }
      // constructNodeLog appends the node log to insRecord instead of saving it, so all logs are
      // written in one batch after the instance save. It is built before the status change, so
      // the log keeps the status the instance had.
      ActivityNodeLogServiceHelper.constructNodeLog(insRecord, serviceHelper, taskInsInfo,
          "REVOCATION", WorkflowEventEnum.REVOKE,
          userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
      // Only status 20 or 10 instances move to "70", with handlers replaced by the request user.
      // The others keep their status but still get a REVOCATION record, a node log and the abandon
      // flag.
      if ("20".equals(taskInsInfo.getString("taskstatus")) ||
          "10".equals(taskInsInfo.getString("taskstatus"))) {
        constructTaskInfo(taskInsInfo, "70");
      }
      // 生成撤销记录
      opRecord.add(ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REVOCATION",
          userId, auditMessage, null));
    }
    // 更新到数据库
    try (TXHandle txHandle = TX.required()) {
      try {
        // Abandoning runs first: it flags each instance and removes its global or ssc task. Then
        // the records are appended to the same list, and instances and records are saved in one
        // operation.
        abandonActivityIns(txHandle, runningActInsByBillId, userId);
        runningActInsByBillId.addAll(opRecord);
        result = OperationServiceHelper.executeOperate(
            "save",
            ENTITYNAME_INS,
            runningActInsByBillId.toArray(
                new DynamicObject[0]),
            OperateOption.create());
        ActivityNodeLogServiceHelper.batchSave(insRecord.toArray(new DynamicObject[0]));
      } catch (Exception exception) {
        throw new KDException(exception,
            new ErrorCode("5",
                ActivityExceptionUtil.getExceptionStackMessage(exception)));
      }
    }
    return result;
  }

  /**
   * Sets isabandon to "1" on every running instance in memory, then removes their external tasks
   * by switch. The flag is persisted by the caller's later save.
   */
  private static void abandonActivityIns(TXHandle txHandle, ArrayList<DynamicObject> runningActIns,
                                         Long userId) {
    // 标记为废弃
    runningActIns.stream()
        .forEach(
            dynamicObject -> ((DynamicObject) dynamicObject).set("isabandon", "1"));

    // Groups only switch "2" and "3" instances by that value; other instances need no external
    // cleanup here.
    Map<String, List<DynamicObject>> activityInsMap =
        runningActIns.stream().filter(
            it ->
            {
              String taskSwitch = it.getString("taskswitch");
              return HRStringUtils.equals("2", taskSwitch)
                  || HRStringUtils.equals("3", taskSwitch);
            }).collect(
                Collectors.groupingBy(it -> it.getString("taskswitch")));
    List<DynamicObject> globalTaskActivityIns = activityInsMap.getOrDefault(
        "2", new ArrayList<>());
    List<DynamicObject> sscTaskActivityIns = activityInsMap.getOrDefault(
        "3", new ArrayList<>());

    if (!globalTaskActivityIns.isEmpty()) {
      // Global task ids are collected from all running instances, not only the switch-2 group.
      // Only non-zero ids whose task is still found are kept, without duplicates.
      List<Long> globalTaskIds = runningActIns.stream().map(it -> it.getLong("globaltaskid")).
          filter(it -> 0L != it).
          filter(it -> Objects.nonNull(WorkflowServiceHelper.findTaskById(it))).
          distinct().collect(Collectors.toList());
      log.info("Got global task ids: {} for delete operation.", globalTaskIds);

      if (!globalTaskIds.isEmpty()) {
        DeleteOperationParam deleteOperationParam = new DeleteOperationParam();
        deleteOperationParam.setTaskIds(globalTaskIds);
        deleteOperationParam.setOperaterId(userId);
        BatchOperateResult operateResult =
                MessageCenterServiceHelper.deleteBizTask(deleteOperationParam);
        // A failed delete marks the caller's transaction for rollback, which undoes the whole
        // revocation save.
        if (!operateResult.isSuccess()) {
          String resultMessage = operateResult.getOperateResults().stream()
                  .map(OperateResult::getOperateMsg).reduce((acc, it) -> acc + "\n" + it)
                  .orElse("-");
          log.info("Got error message: {} when drive task center with delete task[{}].",
                  resultMessage, deleteOperationParam);
          txHandle.markRollback();
        }
      }
    } else {
      log.info("Empty global task for delete operation.");
    }

    // ssc cleanup mirrors the terminal branch of completeWorkFlowTask: it queries tasks by bound
    // bill, keeps those whose sscId allows auto deletion, and deletes the matching instances'
    // tasks. Errors here are only logged, so revocation still commits.
    if (!sscTaskActivityIns.isEmpty()) {
      try {
        Map<String, Object> queryParamMap = new HashMap<>();
        queryParamMap.put("list", sscTaskActivityIns.stream().map(item -> {
          Map<String, Object> queryItemMap = new HashMap<>();
          queryItemMap.put("billId", item
              .getLong("bindbizbillid"));
          queryItemMap.put("entityNumber", item
              .getString("bindbizkey"));
          return queryItemMap;
        }).collect(Collectors.toList()));
        log.info("Got request methodName: {} and params: {}.",
            "taskQueryByBillId", queryParamMap);

        Map<String, Object> queryResult = (Map<String, Object>) HRMServiceHelper
            .invokeBizService(
                SSC_CLOUD_ID,
                SSC_APP_ID,
                SSC_SERVICE_NAME,
                "taskQueryByBillId",
                new Object[]{queryParamMap});
        log.info("Got result map: {}.", queryResult);

        if (HRStringUtils.equals("true", (String) queryResult.get("success"))) {
          List<Map> billTaskMapList =
              (List<Map>) ((Map) queryResult.get("data")).get("billTaskMapList");

          if (Objects.nonNull(billTaskMapList) && !billTaskMapList.isEmpty()) {
            List<Map> taskList = billTaskMapList.stream()
                .map(it -> it.get("taskList")).flatMap(it -> ((List<Map>) it).stream())
                .collect(Collectors.toList());

            Set<Long> toBeDeletedTaskId = taskList.stream()
                .map(it ->
                    Pair.of((Long) it.get("taskId"), autoDeleteSSCTask((Long) it.get("sscId")))
                ).filter(Pair::getValue).map(Pair::getKey).collect(Collectors.toSet());
            if (toBeDeletedTaskId.isEmpty()) {
              log.info("ssc id's autodelete based on tasks is empty.");
            } else {
              try (TXHandle taskTXHandle = TX.notSupported()) {
                String methodName = "taskDeleteByTaskId";
                Map<String, Object> paramMap = new HashMap<>();
                paramMap.put("list",
                    sscTaskActivityIns.stream().filter(
                            sscItemTask -> toBeDeletedTaskId.contains(sscItemTask.getLong("ssctaskid"))
                    ).map(sscItemTask -> {
                      // For status 10 and 20 instances, revocation has already replaced the
                      // handlers with the request user, so the first handler is that user.
                      // Otherwise it is the first stored handler, or userId when there are none.
                      long processPersonId = userId;
                      // 有处理人时取第一个处理人作为当前处理人
                      int handlersSize = sscItemTask.getDynamicObjectCollection("handlers").size();
                      if (handlersSize > 0) {
                        processPersonId = (Long) ((DynamicObject) ((DynamicObject) sscItemTask.getDynamicObjectCollection(
                            "handlers").get(0)).get("fbasedataid")).getPkValue();
                      }
                      Map<String, Object> mapItem = new HashMap<>();
                      mapItem.put("taskId", sscItemTask.getLong("ssctaskid"));
                      mapItem.put("currentPersonId", processPersonId);
                      return mapItem;
                    }).collect(Collectors.toList()));

                // The outer handle suspends the caller's transaction, and the delete call runs in
                // a fresh one nested inside it.
                try (TXHandle sscTxHandle = TX.requiresNew()) {
                  log.info("Got request methodName: {} and params: {}.",
                      methodName, paramMap);
                  Map<String, String> result = (Map<String, String>) HRMServiceHelper
                      .invokeBizService(
                          SSC_CLOUD_ID,
                          SSC_APP_ID,
                          SSC_SERVICE_NAME,
                          methodName,
                          new Object[]{paramMap});
                  log.info("Got result map: {}.", result);
                }
              }
            }
          }
        }
      } catch (Exception exception) {
        log.error("Got error.", exception);
      }
    } else {
      log.info("Empty ssc task for delete operation.");
    }
  }

  /**
   * Reads the autodeletetask application parameter scoped by sscId from the cache. Only a Boolean
   * value is honoured; anything else, including null, counts as false.
   */
  private static boolean autoDeleteSSCTask(long sscId) {
    AppParam appParam = new AppParam("40A+670S4LST", "12", sscId, 0L);
    Object paramData = SystemParamServiceHelper.loadAppParameterFromCache(appParam, "autodeletetask");
    if (Objects.nonNull(paramData) && (paramData instanceof Boolean)) {
      log.info("Got param data:[{}] from app parameter with key: autodeletetask.", paramData);
      return (boolean) paramData;
    } else {
      log.info("Got empty param data from app parameter with key: autodeletetask.");
      return false;
    }
  }

  /**
   * Here "running" means isabandon "0"; the status is not filtered, and rows come newest first. It
   * selects the fields that revocation and abandonActivityIns read.
   */
  public static ArrayList<DynamicObject> getRunningActInsByBillid(String bizbillid) {
    HRBaseServiceHelper insHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    ArrayList<DynamicObject> actList = Lists.newArrayListWithCapacity(16);
    DynamicObject[] query =
        insHelper.query(
            "actscheme,activity,handlers,taskstatus,taskswitch,handletime,bizbillid,bindbizbillid,bindbizkey,isabandon,wfprocessinsid,wfnode,globaltaskid,ssctaskid",
            new QFilter[] {
                new QFilter("bizbillid", "=", bizbillid),
                new QFilter("isabandon", "=", "0")},
            "createtime desc");
    Collections.addAll(actList, query);
    return actList;
  }

  /**
   * Same checks and status change as reject, but the workflow call passes nodeId as nextNodeId
   * together with dynType dynReject.
   */
  public static OperationResult rejectToNode(Long activityInsId, Long userId, String auditMessage,
                                             String nodeId, boolean rejectBackToNode) {
    DynamicObject taskInsInfo = getActivityInsById(
            "actscheme,activity,handlers,taskstatus,handletime,wfprocessinsid,wfnode", activityInsId);
    OperationResult result = basicCheck(Boolean.TRUE, userId, taskInsInfo, activityInsId);
    if (result.getAllErrorInfo().size() > 0) {
      return result;
    }
    String preTaskstatus = taskInsInfo.getString("taskstatus");

    Integer flowParam = getFlowParam(taskInsInfo.getLong("actscheme.id"), taskInsInfo.getLong("activity.id"));

    if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
      if (!ActivityCommonUtil.canRejectStatus(taskInsInfo)) {
        result.addErrorInfo(
                new OperateErrorInfo(
                        ResManager.loadKDString("仅允许驳回运行中的任务。",
                                "ActivityInsServiceHelper_1", HRCS_BUSINESS, new Object[0]),
                        ErrorLevel.Error, activityInsId));
        result.setSuccess(false);
        return result;
      }
      constructTaskInfo(taskInsInfo, "30");
      DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT",
              userId, auditMessage, null);
      // 进行保存
      try (TXHandle txHandle = TX.required()) {
        try {
          result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                  new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
          ActivityNodeLogServiceHelper.save(preTaskstatus,"30", WorkflowEventEnum.REJECT.name(),
                  userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
        } catch (Exception exception) {
          txHandle.markRollback();
          throw new KDException(exception,
                  new ErrorCode("5",
                          ActivityExceptionUtil.getExceptionStackMessage(exception)));
        }

        // 调用工作流引擎
        try (TXHandle globalTaskTXHandle = TX.notSupported()) {
          try {
            rejectWorkFlowToNodeTask(txHandle, activityInsId, userId, auditMessage, rejectBackToNode, nodeId);
          } catch (Exception exception) {
            log.error("Got error when reject to node workflow task.", exception);
            throw new KDException(exception,
                    new ErrorCode("4",
                            ActivityExceptionUtil.getExceptionStackMessage(exception)));
          }
        }
      }
    } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {
      // For FLOW_BY_ACTIVATE schemes only the instance, the record and the node log are saved; the
      // workflow is not driven.
      constructTaskInfo(taskInsInfo, "30");
      DynamicObject recInfo = ActivityRecConstructHelper.genRecInfoWithOutHandlers(activityInsId, "REJECT",
              userId, auditMessage, null);
      // 进行保存
      try (TXHandle txHandle = TX.required()) {
        try {
          result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                  new DynamicObject[]{taskInsInfo, recInfo}, OperateOption.create());
          ActivityNodeLogServiceHelper.save(preTaskstatus,"30", WorkflowEventEnum.REJECT.name(),
                  userId, taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
        } catch (Exception exception) {
          txHandle.markRollback();
          throw new KDException(exception,
                  new ErrorCode("5",
                          ActivityExceptionUtil.getExceptionStackMessage(exception)));
        }
      }
    } else {
      throw new KDBizException(ActivityErrorCode.analyzeSchemeFlowParamError(flowParam));
    }
    return result;
  }

  /**
   * Builds a multi-language assignee label for one user. A missing user yields an empty locale
   * string, and any failure is logged and returns whatever was built so far.
   */
  private static ILocaleString getAssignee(Long userId) {
    Map<String, String> mulLang = new HashMap<>();
    try {
      HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
      DynamicObject user = userHelper.queryOne("name", userId);
      if (Objects.isNull(user)) {
        log.info("Got empty user with userId: {}.", userId);
        return LocaleString.fromMap(mulLang);
      }

      Map<Long, ILocaleString> assignerMap = new HashMap<>();
      assignerMap.put(userId, user.getLocaleString("name"));

      List<Long> assignerIds = new ArrayList<>(assignerMap.keySet());
      // Main org per user: each map holds one user id mapped to an org id. A missing value becomes
      // 0, and for a repeated user the first entry wins.
      List<Map<Long, Long>> userMainOrgList = UserServiceHelper.getUserMainOrgId(assignerIds);
      Map<Long, Long> userMainOrgMap = userMainOrgList.stream().collect(
          Collectors.toMap(it -> new ArrayList<>(it.keySet()).get(0),
              it -> new ArrayList<>(it.values()).stream().findAny().orElse(0L),
              (oldValue, newValue) -> oldValue));

      List<Long> mainOrgIdList = userMainOrgList.stream().flatMap(it -> it.values().stream())
          .distinct().collect(Collectors.toList());
      // Only administrative orgs among those ids are loaded, so a main org that is not
      // administrative leaves mainOrgName null.
      DynamicObject[] mainOgrItems = BusinessDataServiceHelper.load(
          "bos_org",
          "name", new QFilter[]{new QFilter("fisadministrative", "=", "1"),
              new QFilter("id", "in", mainOrgIdList)});
      Map<Long, ILocaleString> mainOrgMap = Arrays.stream(mainOgrItems).collect(
          Collectors.toMap(it -> it.getLong("id"),
              it -> it.getLocaleString("name"),
              (oldValue, newValue) -> oldValue));

      assignerMap.forEach(
          (tempUserId, tempUserName) -> {
            Long tempMainOrgId = userMainOrgMap.get(tempUserId);
            ILocaleString mainOrgName = mainOrgMap.get(tempMainOrgId);
            // Without a usable main org, the label for each locale is the user name; with one it
            // is the name, two spaces, then the org name. Name {zh_CN:"U"} and org {zh_CN:"O"}
            // give {zh_CN:"U  O"}. Existing values are joined with " | ".
            if (null == tempMainOrgId || 0L == tempMainOrgId || null == mainOrgName) {
              tempUserName.forEach(
                      (localeId, tempUserNameStr) ->
                      mulLang.compute(localeId,
                          (key, value) ->{
                            if (null != value && !"".equals(value)){
                              return value + " | " + tempUserNameStr;
                            }else {
                              return  tempUserNameStr;
                            }
                          })
              );
            } else {
              // Iterates over the org name's locales, so a locale present only in the user name is
              // not written in this branch.
              mainOrgName.forEach((localeId, mainOrgNameStr) -> mulLang.compute(
                      localeId, (key, value) -> {
                        String newValue = "";
                        if (null != value && !"".equals(value)){
                          newValue = value + " | ";
                        }
                        if (null != mainOrgNameStr && !"".equals(mainOrgNameStr.trim())){
                          return  newValue+tempUserName.get(key)+"  "+ mainOrgNameStr;
                        }else {
                          return newValue+tempUserName.get(key);
                        }
                      })
              );
            }
          }
      );

      return LocaleString.fromMap(mulLang);
    } catch (Exception exception) {
      log.error("Got assignee result.", exception);
      log.info("Empty assignee.");
      return LocaleString.fromMap(mulLang);
    }
  }

  /**
   * Resolves a workflow node's task config. It finds the HRActivity element with this id
   * (case-insensitive), reads the taskconfig JSON of its enabled hractivityconfig group, and
   * returns the map held in its saveValue. Returns null when the process has no elements, the node
   * or group is not found, or no taskconfig is set.
   */
  public static Map<String, String> getTaskConfig(Long procDefId, String currentNodeId) {
    List<WFFlowElement> elements = WorkflowServiceHelper.getProcElementsByProcDefId(procDefId);
    log.info("Got {} element with procDefId: {}.",
        Optional.ofNullable(elements).map(List::size).orElseGet(() -> -1), procDefId);
    if (null == elements) {
      return null;
    }

    // The matched element is cast to WFAuditTask to reach its extension attribute groups, and a
    // disabled group counts as absent.
    Optional<WFExtendAttributeGroup> optionalWFExtendAttributeGroup =
        elements.stream().filter(it -> "HRActivity".equalsIgnoreCase(it.getType()) &&
            currentNodeId.equalsIgnoreCase(it.getId())).findAny().map(item -> (WFAuditTask) item)
            .map(WFFlowNode::getExtAttrGroup).map(it -> it.get("hractivityconfig"))
            .filter(WFExtendAttributeGroup::isGroupEnable);
    if (optionalWFExtendAttributeGroup.isPresent()) {
      WFExtendAttributeGroup group = optionalWFExtendAttributeGroup.get();
      if (null != group.getExtAttrValue() && null != group.getExtAttrValue().get("taskconfig")) {
        Map<String, String> map = SerializationUtils
            .fromJsonString((String) group.getExtAttrValue().get("taskconfig"), Map.class);
        // saveValue is either JSON or an all-digit id. For an id such as "1001", the fsetting of
        // t_hrcs_activitynodeconf row 1001 replaces it; when several rows come back, the last one
        // wins.
        String saveValue = map.get("saveValue");

        // 配置值为数字时，按节点配置id查询实际配置
        if (Pattern.compile("[0-9]+").matcher(saveValue).matches()) {
          try (DataSet dataSet =
              DB.queryDataSet("ActivityInsServiceHelper_t_hrcs_activitynodeconf_query", new DBRoute("hr"),
                  "select fsetting from t_hrcs_activitynodeconf where fid = ?",
                  new Object[]{Long.parseLong(saveValue)})) {
            while (dataSet.hasNext()) {
              saveValue = dataSet.next().getString(0);
            }
          }
        }

        log.info("Got saveValue: {} from workflow node ext config.", saveValue);
        Map<String, String> taskConfig;
        try {
          // A saveValue that is not JSON becomes a KDBizException naming the value.
          taskConfig = SerializationUtils.fromJsonString(saveValue, Map.class);
        } catch (Exception exception) {
          throw new KDBizException(
              String.format("can't find workflow node ext config. saveValue: %s", saveValue));
        }
        // A parsed config that holds nodeConfId is resolved once more: the fsetting of that row is
        // parsed and returned instead.
        if (taskConfig.containsKey("nodeConfId")) {
          String id = taskConfig.get("nodeConfId");
          try (DataSet dataSet =
              DB.queryDataSet("ActivityInsServiceHelper_t_hrcs_activitynodeconf_query", new DBRoute("hr"),
                  "select fsetting from t_hrcs_activitynodeconf where fid = ?",
                  new Object[]{Long.parseLong(id)})) {
            while (dataSet.hasNext()) {
              saveValue = dataSet.next().getString(0);
            }
          }
          taskConfig = SerializationUtils.fromJsonString(saveValue, Map.class);
          log.info("Got saveValue after transfer: {} from workflow node ext config.", saveValue);
        }
        return taskConfig;
      } else {
        log.info("Can not find task config group from proDefId: {}, currentNodeId: {}.",
            procDefId, currentNodeId);
      }
    } else {
      log.info("Can not find element from proDefId: {}, currentNodeId: {}.",
          procDefId, currentNodeId);
    }
    return null;
  }

  /**
   * Defaults to "1"; only a taskvalue of "2" or "3" from the node config changes it, so a missing
   * config or any other value keeps "1". The scheme and activity ids are only logged.
   */
  private static String getTaskSwitch(Long activitySchemeId, Long activityId, Long procDefId, String currentNodeId) {
    log.info("getTaskSwitch params activitySchemeId: {}, activityId: {}, procDefId: {}, currentNodeId: {}.",
            activitySchemeId, activityId, procDefId, currentNodeId);
    String taskSwitch = "1";

    Map<String, String> taskConfig = getTaskConfig(procDefId, currentNodeId);
    if (null != taskConfig) {
      String taskValue = taskConfig.get("taskvalue");
      if (HRStringUtils.equals("2", taskValue) ||
              HRStringUtils.equals("3", taskValue)) {
        taskSwitch = taskValue;
      }
    }
    return taskSwitch;
  }

  /**
   * Returns 0 rather than null when no instance carries that ssc task id.
   */
  public static Long getActivityInsIdBySSCTaskId(Long sscTaskId) {
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
    return Optional.ofNullable(serviceHelper.queryOne("id", new QFilter[] {
        new QFilter("ssctaskid", "=", sscTaskId)
    })).map(it -> it.getLong("id")).orElse(0L);
  }

  /**
   * Puts an instance back to status "10" with no handlers, and logs the change as an ASSIGN event
   * from the old status, all in one transaction. It only updates the row and drives no external
   * task.
   */
  public static void revert(Long activityInsId) {
    try (TXHandle ignored = TX.required()) {
      HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
      DynamicObject actInsInfo =
          serviceHelper.queryOne("id,taskstatus,wfprocessinsid,wfnode,handlers", activityInsId);

      ActivityNodeLogServiceHelper
          .save(actInsInfo.getString("taskstatus"), "10",
              WorkflowEventEnum.ASSIGN.name(),
              RequestContext.get().getCurrUserId(), actInsInfo.getLong("wfprocessinsid"),
              actInsInfo.getString("wfnode"));

      // 还原实例
      actInsInfo.set("taskstatus", "10");
      actInsInfo.set("handlers", null);
      serviceHelper.updateOne(actInsInfo);
    }
  }


}
