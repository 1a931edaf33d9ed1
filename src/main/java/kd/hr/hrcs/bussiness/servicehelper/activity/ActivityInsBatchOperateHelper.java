/*
 * Runs batch transfer, assign, reject, consent and terminate actions on activity instances and
 * returns one OperationResult per batch. Each public entry point first checks every id on its own,
 * collecting per-id errors instead of stopping. Instances that pass are changed in memory and
 * paired with a new assignment or operation record. The changed objects are saved together through
 * the "save" operation of the instance entity inside one required transaction. Workflow or
 * message-center calls run in notSupported inner contexts; transfer and assign save first and then
 * drive the flow for saved ids, while reject, consent and terminate drive the flow first and save
 * afterwards.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.task.BatchOperateResult;
import kd.bos.workflow.engine.task.OperateResult;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.bos.workflow.engine.task.operation.TransferOperationParam;
import kd.bos.workflow.engine.task.operation.UpdateParticipantParam;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityCommonUtil;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.ActivityRecConstructHelper;
import kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum;
import kd.hr.hrcs.common.constants.activity.ActivityConstants;

/**
 * Stateless holder of static batch operations; nothing is shared between calls except the logger
 * and the entity and resource constants.
 */
public class ActivityInsBatchOperateHelper {

    private final static Log LOGGER = LogFactory.getLog(ActivityInsBatchOperateHelper.class);
    /**
     * Entity of the assignment and transfer records; these objects go into the same array as the
     * instances and are saved by the save call on ENTITYNAME_INS.
     */
    private static final String ENTITYNAME_REC = "hrcs_actassignrec";
    /**
     * Instance entity whose "save" operation receives the mixed array of instances and records in
     * every batch method.
     */
    private static final String ENTITYNAME_INS = "hrcs_activityins";

    /**
     * Resource project passed to every ResManager.loadKDString call, so all user-facing messages
     * are looked up under this key.
     */
    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";

    /**
     * 批量转交任务
     *
     * @param taskIdList
     * @param destHandlerId
     * @param auditMessage
     * @return
     */
    public static OperationResult batchTransferTask(List<Long> taskIdList, Long destHandlerId, String auditMessage) {
        LOGGER.info("Batch transfer task.");
        OperationResult result = new OperationResult();
        // Transfer is allowed only when this user is one of the instance's handlers; the id is
        // compared with each handler row and written as the record creator.
        Long curUserId = RequestContext.get().getCurrUserId();
        // Validation errors and per-task workflow exceptions collect here and are appended to the
        // result only after the transaction block.
        List<OperateErrorInfo> errorInfoList = new ArrayList<>(taskIdList.size());
        List<DynamicObject> actAndRecInfoList = new ArrayList<>(taskIdList.size());
        // Maps instance id to its changed instance; only instances that pass every check enter it,
        // and the post-save loop reads it back by success pk.
        Map<Long, DynamicObject> toDoWorkFlowInsMap = new HashMap<>(taskIdList.size());

        // 将所有的活动都查询出来
        Map<Long, DynamicObject> actInsInfoMap = Arrays.stream(ActivityInsServiceHelper.getActivityInsByIds("", new HashSet<>(taskIdList))).collect(Collectors.toMap(it -> it.getLong("id"), it -> it, (oldValue, newValue) -> oldValue));

        // The lookup map is keyed by id with the first object kept on collision, but this loop
        // walks the original list, so an id listed twice is processed twice against the same
        // object.
        for (Long activityInsId : taskIdList) {
            DynamicObject actInsInfo = actInsInfoMap.get(activityInsId);
            // A missing instance gets an error built with null info, so the error carries the raw
            // id and empty business bill ids.
            if (actInsInfo == null) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("活动实例不存在。", "ActivityInsBatchOperateHelper_1", HRCS_BUSINESS), null, activityInsId));
                continue;
            }
            // 只允许待处理或者进行中的活动进行转交
            if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
                errorInfoList.add(
                    getErrorInfo(ResManager.loadKDString("非“待处理”或“进行中”的活动不允许进行转交。",
                        "ActivityInsBatchOperateHelper_3", HRCS_BUSINESS), actInsInfo, activityInsId));
                continue;
            }
            // Each handler row holds a user object in "fbasedataid"; the loop below reads its pk
            // as a Long.
            DynamicObjectCollection handlerColl = actInsInfo.getDynamicObjectCollection("handlers");
            boolean isCurrentHandler = false;
            boolean isDupHandler = false;
            // Collects the handler ids already seen, so that a user appearing twice among the
            // original handlers is flagged as a duplicate.
            Set<Long> oriHandlerIds = new HashSet<>(handlerColl.size());
            DynamicObject transRecInfo = null;
            // Replaces only the current user's row with destHandlerId and keeps the other rows.
            // Example: handlers [5, 7], current user 5, destination 9 gives [9, 7]. A destination
            // of 7 sets isDupHandler instead, so the instance is rejected.
            for (int idx = 0; idx < handlerColl.size(); ++idx) {
                DynamicObject temp = (DynamicObject)handlerColl.get(idx);
                if ((temp.get("fbasedataid") != null)
                    && (((DynamicObject)temp.get("fbasedataid")).getPkValue() != null)) {
                    Long oriHandlerId = (Long)(((DynamicObject)temp.get("fbasedataid")).getPkValue());
                    if (oriHandlerIds.contains(oriHandlerId)) {
                        isDupHandler = true;
                    }
                    // destHandlerId must be non-null, because Long.compareTo throws a
                    // NullPointerException on a null argument. The comparison is against the
                    // original ids only.
                    if (oriHandlerId.compareTo(destHandlerId) == 0) {
                        isDupHandler = true;
                    }
                    oriHandlerIds.add(oriHandlerId);
                    // Builds the TRANSFER record inside the loop, so the record always refers to
                    // the row that was just replaced.
                    if (oriHandlerId.compareTo(curUserId) == 0) {
                        isCurrentHandler = true;
                        temp.set("fbasedataid", destHandlerId);
                        handlerColl.set(idx, temp);
                        // 构造转交分配人员
                        transRecInfo = BusinessDataServiceHelper
                            .newDynamicObject(ENTITYNAME_REC);
                        transRecInfo.set("assigntype", "TRANSFER");
                        transRecInfo.set("creator", curUserId);
                        transRecInfo.set("createtime", TimeServiceHelper.now());
                        transRecInfo.set("activityins", activityInsId);
                        transRecInfo.set("auditmessage", auditMessage);
                        // The record's mulhandler gets exactly one row, the destination user; the
                        // original handlers are not copied into it.
                        DynamicObjectCollection curHandlerColl = transRecInfo.getDynamicObjectCollection("mulhandler");
                        DynamicObjectType curDyType = curHandlerColl.getDynamicObjectType();
                        DynamicObject curMulBasedataDy = new DynamicObject(curDyType);
                        curMulBasedataDy.set("fbasedataid", destHandlerId);
                        curHandlerColl.add(curMulBasedataDy);
                    }
                } else {
                    // A row without a user adds an error but does not skip the instance by itself;
                    // the checks below still decide whether it is saved.
                    errorInfoList.add(
                        getErrorInfo(ResManager.loadKDString("活动处理人不存在。",
                            "ActivityInsBatchOperateHelper_9", HRCS_BUSINESS), actInsInfo, activityInsId));
                }
            }
            // This check runs before the duplicate check, so a user who is not a handler always
            // gets this message, even when a duplicate exists too.
            if (!isCurrentHandler) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("非当前活动处理人不允许进行转交。",
                    "ActivityInsBatchOperateHelper_4", HRCS_BUSINESS), actInsInfo,
                    activityInsId));
                continue;
            }
            // Because the duplicate flag is set during the scan, the in-memory handler collection
            // may already be changed when the instance is rejected here; it is simply not added to
            // the save list.
            if (isDupHandler) {
                errorInfoList.add(getErrorInfo(
                    ResManager.loadKDString("当前任务的处理人已为该人员，不允许转交。",
                        "ActivityInsBatchOperateHelper_8", HRCS_BUSINESS), actInsInfo,
                    activityInsId));
                continue;
            }

            // 需要进行修改的任务实例和分配人员
            actAndRecInfoList.add(actInsInfo);
            // The instance and its record are added as a pair, so one save call persists both, or
            // the transaction drops both.
            actAndRecInfoList.add(transRecInfo);
            toDoWorkFlowInsMap.put(activityInsId, actInsInfo);
        }
        // 执行修改操作
        try (TXHandle txHandle = TX.required()) {
            // When no instance passed, no save is made and result stays the empty OperationResult
            // created at the start.
            LOGGER.info("Begin batch save instance.");
            if (actAndRecInfoList.size() > 0) {
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                    actAndRecInfoList.toArray(new DynamicObject[0]), OperateOption.create());
            }
            LOGGER.info("End batch save instance.");
            LOGGER.info("Got result: {}.", result);
            // 转交工作流
            for (Object successId : result.getSuccessPkIds()) {
                Long sId = (Long)successId;
                DynamicObject sDyn = toDoWorkFlowInsMap.get(sId);
                long activitySchemeId = sDyn.getLong("actscheme.id");
                long activityId = sDyn.getLong("activity.id");
                ActivityInsServiceHelper.getFlowParam(activitySchemeId, activityId);
                Long wfTaskId = sDyn.getLong("wfcurtaskid");
                String taskSwitch = sDyn.getString("taskswitch");
                LOGGER.info("Task[{}] activitySchemeId:{}, activityId:{}, wfTaskId:{}, taskSwitch:{}.", sId, activitySchemeId, activityId, wfTaskId,
                    taskSwitch);

                // One opinion object per task is built from auditMessage and passed to whichever
                // transfer path is taken.
                ILocaleString transferOpinion = new LocaleString(auditMessage);
                // 在独立于当前事务的上下文中调用任务中心或工作流
                try (TXHandle globalTaskTXHandle = TX.notSupported()) {
                    // For taskSwitch "2" the message center transfers the task stored in
                    // "globaltaskid". On failure, the joined messages become an error for this
                    // instance, as a KDException does below; the other instances' saves stay.
                    if (HRStringUtils.equals("2", taskSwitch)) {
                        long globalTaskId = sDyn.getLong("globaltaskid");
                        LOGGER.debug("Task[{}] globalTaskId:{}.", sId, globalTaskId);
                        TransferOperationParam transferOperationParam = new TransferOperationParam();
                        transferOperationParam.setTaskIds(Lists.newArrayList(globalTaskId));
                        transferOperationParam.setOperaterId(RequestContext.get().getCurrUserId());
                        transferOperationParam.setTransfererId(destHandlerId);
                        transferOperationParam.setTransferOpinion(transferOpinion);
                        transferOperationParam.setTransferSubscribe(Boolean.TRUE);
                        BatchOperateResult operateResult = MessageCenterServiceHelper.transferBizTask(transferOperationParam);
                        if (!operateResult.isSuccess()) {
                            // Joins every per-task message with newlines; "-" is used when the
                            // result holds no messages.
                            String resultMessage = operateResult.getOperateResults().stream()
                                .map(OperateResult::getOperateMsg).reduce((acc, it) -> acc + "\n" + it).orElse("-");
                            LOGGER.debug("Got error message: {} when drive task center with transfer task.", resultMessage);
                            result.setSuccess(false);
                            result.addErrorInfo(new OperateErrorInfo(resultMessage, ErrorLevel.Error, sId));
                        }
                    } else if (HRStringUtils.equals("3", taskSwitch)) {
                        long sscTaskId = sDyn.getLong("ssctaskid");
                        LOGGER.debug("Task[{}] sscTaskId:{}.", sId, sscTaskId);
                        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
                        if (null != taskInfo) {
                            WorkflowServiceHelper.taskTransfer(wfTaskId, destHandlerId, transferOpinion, Boolean.TRUE);
                        }
                    } else {
                        // Any other taskSwitch uses the workflow task in "wfcurtaskid"; if no task
                        // is found, the transfer is skipped silently and the saved handler change
                        // remains.
                        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
                        LOGGER.debug("Got taskInfo: {} with wfTaskId:{} and activityInsId: {}.", taskInfo, wfTaskId, sId);
                        // 工作流任务存在时才进行转交
                        if (null != taskInfo) {
                            WorkflowServiceHelper.taskTransfer(wfTaskId, destHandlerId, transferOpinion, Boolean.TRUE);
                        }
                    }
                } catch (KDException ex) {
                    // A KDException from any external call becomes an error for this id and the
                    // loop goes on; the outer transaction is not marked for rollback here.
                    LOGGER.error(ex.getMessage(), ex);
                    errorInfoList.add(getErrorInfo(ex.getMessage(), sDyn, sId));
                }
            }
        }
        LOGGER.info("End batch transfer workflow.");
        // Validation errors and workflow exceptions are appended after the save result, so one
        // result can hold both success pks and errors.
        for (OperateErrorInfo error : errorInfoList) {
            result.addErrorInfo(error);
        }
        return result;
    }

    /**
     * 批量驳回任务
     *
     * @param taskIdList
     * @param auditMessage
     * @return
     */
    public static OperationResult batchRejectTask(List<Long> taskIdList, Long userId, String auditMessage) {
        // Reject accepts only status "20", writes "30" in both flow modes, and requires the caller
        // to be a handler.
        String failTipStr = ResManager.loadKDString("仅允许驳回运行中的任务。", "ActivityInsBatchOperateHelper_6", HRCS_BUSINESS);
        return operateTasks("REJECT", taskIdList, userId, new String[] {"20"}, "30",
            "30", failTipStr, auditMessage, true, WorkflowEventEnum.REJECT);
    }

    /**
     * 批量同意任务
     *
     * @param taskIdList
     * @param auditMessage
     * @return
     */
    public static OperationResult batchConsentTask(List<Long> taskIdList, Long userId, String auditMessage) {
        // The handler check passed here as true is replaced for each instance inside operateTasks
        // by the activity scheme's own setting.
        String failTipStr = ResManager.loadKDString("仅允许处理运行中的任务。", "ActivityInsBatchOperateHelper_7", HRCS_BUSINESS);
        return operateTasks("CONSENT", taskIdList, userId, new String[] {"20", "10"}, "40", "40",
            failTipStr, auditMessage, true, WorkflowEventEnum.CONSENT);
    }

    /**
     * 批量终止任务
     *
     * @param taskIdList
     * @param userId
     * @param auditMessage
     * @return
     */
    public static OperationResult batchTerminateTask(List<Long> taskIdList, Long userId, String auditMessage) {
        // Terminate passes checkHandler false, so any user may terminate as long as the status and
        // flow checks pass.
        String failTipStr = ResManager.loadKDString("仅允许终止运行中的任务。", "ActivityInsBatchOperateHelper_5", HRCS_BUSINESS);
        return operateTasks("TERMINATE", taskIdList, userId, new String[] {"20", "10"}, "50", "50",
            failTipStr, auditMessage, false, WorkflowEventEnum.TERMINATE);
    }

    /**
     * 操作任务通用处理
     *
     * @param opStr
     * @param taskIdList
     * @param statusWithFlowByHandle
     * @param statusFlowByAct
     * @param auditMessage
     * @param checkHandler
     * @return
     */
    private static OperationResult operateTasks(String opStr, List<Long> taskIdList, Long userId,
        String[] checkStatusStr, String statusWithFlowByHandle, String statusFlowByAct,
        String tipStr, String auditMessage, boolean checkHandler, WorkflowEventEnum workflowEventEnum) {
        // Used only on the FLOW_BY_HANDLE branch, where the task status must match one of
        // checkStatusStr.
        boolean statusCheckFlagSuccess;
        LOGGER.info("Got params with opStr:[{}], taskIdList:[{}].", opStr, taskIdList);
        OperationResult result = new OperationResult();
        List<OperateErrorInfo> errorInfoList = new ArrayList<>(taskIdList.size());
        List<DynamicObject> actAndRecInfoList = new ArrayList<>(taskIdList.size());
        // Node logs are only built during the loop; they are saved in one batch after the instance
        // save succeeds.
        List<DynamicObject> nodeLogs = Lists.newArrayListWithCapacity(16);
        Map<Long, DynamicObject> toDoWorkFlowInsMap = new HashMap<>(taskIdList.size());
        // Unlike transfer, each instance is loaded on its own with the field list it needs, and
        // each load time is logged.
        for (Long activityInsId : taskIdList) {
            long start = System.currentTimeMillis();
            DynamicObject taskInsInfo = ActivityInsServiceHelper.getActivityInsById(
                "actscheme,activity,handlers,taskstatus,handletime,bindbizbillid,bizbillid,wfprocessinsid,wfnode",
                activityInsId);
            long end = System.currentTimeMillis();
            LOGGER.debug("GetActivityInsById task: {} coast: {}.", activityInsId, end - start);
            if (!checkNull(errorInfoList, taskInsInfo, activityInsId)) {
                LOGGER.info("Check null false with activity ins id: {}.", activityInsId);
                continue;
            }
            // 同意操作时按活动方案重新获取是否校验处理人
            if (HRStringUtils.equals(opStr, "CONSENT")) {
                // Re-reads the scheme by number, version and activity id, then takes the first
                // entry's first actinfo; checkhandler "1" turns the handler check on. The
                // reassigned parameter keeps its value for the later ids in the loop.
                DynamicObject activityScheme = taskInsInfo.getDynamicObject("actscheme");
                DynamicObject tempActivityScheme =
                    ActivitySchemeServiceHelper.getByNumberAndVersionAndActivityId("actschemeentry.checkhandler",
                        activityScheme.getString("number"), activityScheme.getString("version"),
                        taskInsInfo.getLong("activity.id"));
                DynamicObject newActInfo =
                    ((DynamicObject)((DynamicObject)tempActivityScheme.getDynamicObjectCollection("actschemeentry").get(0))
                        .getDynamicObjectCollection("actinfo").get(0));
                checkHandler = HRStringUtils.equals("1", newActInfo.getString("checkhandler"));
            }
            // basicCheck repeats the null check, then checks the handler with the given userId
            // when checkHandler is true.
            if (!basicCheck(checkHandler, userId, errorInfoList, taskInsInfo, activityInsId)) {
                LOGGER.info("Check basic false with activity ins id: {}.", activityInsId);
                continue;
            }
            // 构造相关信息生成操作记录、修改任务实例状态
            // 获取流程参数
            start = System.currentTimeMillis();
            // The flow parameter picks the branch: FLOW_BY_HANDLE checks the status,
            // FLOW_BY_ACTIVATE does not, and any other value is reported as a parse error.
            Integer flowParam = ActivityInsServiceHelper.getFlowParam(taskInsInfo.getLong("actscheme.id"),
                taskInsInfo.getLong("activity.id"));
            end = System.currentTimeMillis();
            LOGGER.info("GetFlowParam: {} task: {} coast: {}.",
                new Object[] {flowParam, activityInsId, end - start});
            // A new node-log helper is created for each instance; it is only used to build log
            // objects for the nodeLogs list.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
            if (ActivityConstants.FLOW_BY_HANDLE.compareTo(flowParam) == 0) {
                // 处理人审核：校验任务状态后按 statusWithFlowByHandle 更新
                statusCheckFlagSuccess = false;
                for (String checkStatus : checkStatusStr) {
                    // taskstatus is compared as an object, so it must be a String equal to one of
                    // the allowed codes. Example: terminate allows {"20", "10"}, so a status of
                    // "30" adds tipStr and skips the instance.
                    if (checkStatus.equals(taskInsInfo.get("taskstatus"))) {
                        statusCheckFlagSuccess = true;
                        break;
                    }
                }
                if (!statusCheckFlagSuccess) {
                    errorInfoList.add(getErrorInfo(tipStr, taskInsInfo, activityInsId));
                    LOGGER.info("Got failed message: {}.", errorInfoList);
                    continue;
                }
                // A null userId falls back to the request's current user for the log, the handler
                // and the record.
                Long currUserId = userId == null ? RequestContext.get().getCurrUserId() : userId;
                // 记录节点记录信息
                ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, serviceHelper, taskInsInfo,
                    statusWithFlowByHandle, workflowEventEnum, currUserId,
                    taskInsInfo.getLong("wfprocessinsid"), taskInsInfo.getString("wfnode"));
                // 更新任务实例信息
                constructTaskInfo(taskInsInfo, statusWithFlowByHandle, currUserId);
                // The node log is built first, while the instance still holds its previous status
                // and handlers; constructTaskInfo then overwrites them and the instance is queued
                // for the workflow step.
                toDoWorkFlowInsMap.put(activityInsId, taskInsInfo);
                // 生成审核（操作）记录信息
                DynamicObject recInfo = ActivityRecConstructHelper
                    .genRecInfoWithOutHandlers(activityInsId, convertStatus(opStr), currUserId, auditMessage, null);
                // 需要进行修改的任务实例和分配人员
                actAndRecInfoList.add(taskInsInfo);
                // The instance and its operation record are queued as a pair for the single save
                // below.
                actAndRecInfoList.add(recInfo);
            } else if (ActivityConstants.FLOW_BY_ACTIVATE.compareTo(flowParam) == 0) {
                // 激活活动：不校验任务状态，按 statusFlowByAct 更新
                Long currUserId = userId == null ? RequestContext.get().getCurrUserId() : userId;
                // 记录节点记录信息
                ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, serviceHelper, taskInsInfo,
                    statusFlowByAct, workflowEventEnum, currUserId, taskInsInfo.getLong("wfprocessinsid"),
                    taskInsInfo.getString("wfnode"));
                // 更新任务实例信息
                constructTaskInfo(taskInsInfo, statusFlowByAct, currUserId);
                // Same queuing as the handle branch, but the status written is statusFlowByAct and
                // no status check is made.
                toDoWorkFlowInsMap.put(activityInsId, taskInsInfo);
                // 生成审核（操作）记录信息
                DynamicObject recInfo = ActivityRecConstructHelper
                    .genRecInfoWithOutHandlers(activityInsId, convertStatus(opStr), currUserId, auditMessage, null);
                // 需要进行修改的任务实例和分配人员
                actAndRecInfoList.add(taskInsInfo);
                actAndRecInfoList.add(recInfo);
            } else {
                // An unrecognized flow parameter queues nothing for this instance; only the
                // formatted error, which includes the value, is recorded.
                errorInfoList.add(getErrorInfo(
                    String.format(ResManager.loadKDString("流程流转参数解析错误，无法处理任务 ，流转参数：%s。",
                        "ActivityErrorCode_1", HRCS_BUSINESS), flowParam),
                    taskInsInfo, activityInsId));
            }
        }
        LOGGER.info("Got last error info list: {}.", errorInfoList);
        LOGGER.info("Got actAndRecInfoList: {}, toDoWorkFlowInsMap: {}.", actAndRecInfoList.size(),
            toDoWorkFlowInsMap);
        // 如果有需要修改的，执行修改
        if (actAndRecInfoList.size() > 0) {
            // 执行修改操作
            long start = System.currentTimeMillis();
            // The workflow is driven for every queued instance first, in list order; ids that have
            // no entry in the map were rejected earlier and are skipped.
            try (TXHandle txHandle = TX.required()) {
                // 执行通过工作流调度来修改工作流
                for (Object successId : taskIdList) {
                    // 调用工作流
                    Long successInsID = (Long)successId;
                    DynamicObject dyn = toDoWorkFlowInsMap.get(successId);
                    if (dyn == null) {
                        LOGGER.debug("Ignore activity instance with id: {}.", successId);
                        continue;
                    }
                    // The flow parameter is fetched again here only for the debug log below.
                    Integer flowParam =
                        ActivityInsServiceHelper.getFlowParam(dyn.getLong("actscheme.id"), dyn.getLong("activity.id"));
                    LOGGER.debug(
                        "Got process activity ins id: {}, flowParam: {} with activity id: {} and activity scheme id: {}.",
                        successInsID, flowParam, dyn.getLong("activity.id"), dyn.getLong("actscheme.id"));
                    // 在独立于当前事务的上下文中调用工作流
                    try (TXHandle globalTaskTXHandle = TX.notSupported()) {
                        // The outer txHandle is passed to each workflow helper. Terminate, reject
                        // and consent pass userId unchanged, which can be null, not the fallback
                        // user used above.
                        if ("TERMINATE".equals(opStr)) {
                            start = System.currentTimeMillis();
                            ActivityInsServiceHelper.terminateWorkFlowTask(txHandle, successInsID, userId,
                                auditMessage);
                            long end = System.currentTimeMillis();
                            LOGGER.debug("TerminateWorkFlowTask task coast: {}.", end - start);
                        } else if ("REJECT".equals(opStr)) {
                            ActivityInsServiceHelper.rejectWorkFlowTask(txHandle, successInsID, userId, auditMessage,
                                false);
                        } else if ("CONSENT".equals(opStr)) {
                            ActivityInsServiceHelper.consentWorkFlowTask(txHandle, successInsID, userId, auditMessage);
                        }
                    } catch (KDException ex) {
                        LOGGER.error(ex.getMessage(), ex);
                        errorInfoList.add(getErrorInfo(ex.getMessage(), dyn, successInsID));
                        int idx = actAndRecInfoList.indexOf(dyn);
                        actAndRecInfoList.subList(idx, idx + 2).clear();
                        nodeLogs.removeIf(nodeLog -> nodeLog.getLong("activityins") == successInsID);
                    }
                }
                // 保存任务实例和操作记录
                try {
                    // The save runs only after all workflow calls. Any exception from the save or
                    // from the node-log batch is wrapped in a KDException with code "5", which
                    // leaves this method.
                    result =
                        OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                            actAndRecInfoList.toArray(new DynamicObject[0]), OperateOption.create());
                    // 批量保存节点记录
                    if (result.isSuccess()) {
                        ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));
                    }
                } catch (Exception exception) {
                    throw new KDException(exception, new ErrorCode("5",
                        ResManager.loadKDString("中台修改任务状态失败", "ActivityInsServiceHelper_14", HRCS_BUSINESS)));
                }
            }
            long end = System.currentTimeMillis();
            LOGGER.info("SaveActivityIns task coast: {}.", end - start);
        }
        // When nothing was queued, result is still the fresh OperationResult and carries only
        // these errors.
        for (OperateErrorInfo rs : errorInfoList) {
            // 可能有同意、终止。。。操作出错了
            result.addErrorInfo(rs);
        }
        return result;
    }

    /**
     * 根据操作转化为对应的操作状态 主要针对任务中心对任务流转
     *
     * @param opStr
     * @return
     */
    private static String convertStatus(String opStr) {
        // A non-empty opStr is returned unchanged; every caller in this class passes REJECT,
        // CONSENT or TERMINATE, so "ASSIGN" is returned only for a null or empty value.
        if (StringUtils.isNotEmpty(opStr)) {
            return opStr;
        }
        return "ASSIGN";
    }

    /**
     * 校验流程是否可以进行终止、拒绝、同意操作
     *
     * @param checkHandler
     * @param errorInfoList
     * @param taskInsInfo
     * @param activityInsId
     * @return true 允许进行后续操作， false 终止后续操作
     */
    private static boolean basicCheck(boolean checkHandler, Long userId,
        List<OperateErrorInfo> errorInfoList, DynamicObject taskInsInfo, Long activityInsId) {
        // Returns false on the first failing rule, and each rule adds its own error to the shared
        // list.
        if (!checkNull(errorInfoList, taskInsInfo, activityInsId)) {
            return false;
        }
        // The handler rule is applied only when checkHandler is true, and userId is passed as
        // given, even when null.
        if (checkHandler
            && !ActivityInsServiceHelper.validateCanHandleByCurUser(taskInsInfo, userId)) {
            errorInfoList.add(
                getErrorInfo(ResManager.loadKDString("非当前活动处理人不允许进行此项操作。",
                    "ActivityInsBatchOperateHelper_2", HRCS_BUSINESS),
                    taskInsInfo, activityInsId));
            return false;
        }
        return true;
    }

    /**
     * 校验是否为空
     *
     * @param errorInfoList
     * @param taskInsInfo
     * @param activityInsId
     * @return
     */
    private static boolean checkNull(List<OperateErrorInfo> errorInfoList, DynamicObject taskInsInfo,
        Long activityInsId) {
        // A null instance adds an error built from the raw id and returns false; the caller is
        // expected to skip that id.
        if (taskInsInfo == null) {
            errorInfoList.add(getErrorInfo(ResManager.loadKDString("活动实例不存在。",
                "ActivityInsBatchOperateHelper_1", HRCS_BUSINESS), null, activityInsId));
            return false;
        }
        return true;
    }

    /**
     * 构造处理人员
     *
     * @param handlerColl
     * @param currUserId
     */
    private static void constructHandler(DynamicObjectCollection handlerColl, Long currUserId) {
        // handlerColl must be non-null: requireNonNull throws before the fallback type could be
        // used for adding a row.
        DynamicObjectType dynamicObjectType = handlerColl == null
            ? new DynamicObjectType("handlers") : handlerColl.getDynamicObjectType();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
        // Clears every existing handler, so the collection ends with exactly one row. Example:
        // handlers [5, 7] with currUserId 9 become [9].
        Objects.requireNonNull(handlerColl).clear();
        DynamicObject mulBasedataDy = new DynamicObject(dynamicObjectType);
        // Creates an empty bos_user object with only its id set; it is stored as the row's user
        // reference.
        DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
        handlerUsers.set("id", currUserId);
        mulBasedataDy.set("fbasedataid", handlerUsers);
        handlerColl.add(mulBasedataDy);
    }

    /**
     * 更新任务状态、更新时间、处理人
     * 
     * @param taskInsInfo
     * @param taskStatus
     * @param currUserId
     */
    private static void constructTaskInfo(DynamicObject taskInsInfo, String taskStatus, Long currUserId) {
        // Writes the status code, stamps the current time as the handle time, and leaves the
        // current user as the sole handler.
        taskInsInfo.set("taskstatus", taskStatus);
        taskInsInfo.set("handletime", TimeServiceHelper.now());
        // 修改构造处理人
        DynamicObjectCollection handlerColl = taskInsInfo.getDynamicObjectCollection("handlers");
        constructHandler(handlerColl, currUserId);
    }

    /**
     * 批量 分配任务
     * 
     * @param taskIdList
     * @param destHandlerIdList
     * @param auditMessage
     * @return
     */
    public static OperationResult batchAssignTask(List<Long> taskIdList, List<Long> destHandlerIdList, String auditMessage) {
        // When no instance passes validation, the save is skipped and this empty result is
        // returned along with the collected errors.
        OperationResult result = new OperationResult();
        List<OperateErrorInfo> errorInfoList = new ArrayList<>(taskIdList.size());
        List<DynamicObject> actAndRecInfoList = new ArrayList<>(taskIdList.size());
        Map<Long, DynamicObject> toDoWorkFlowInsMap = new HashMap<>(taskIdList.size());
        List<DynamicObject> nodeLogs = Lists.newArrayListWithCapacity(16);
        // One node-log helper serves the whole batch, unlike operateTasks, which creates one per
        // instance.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_activitynodelog");
        // 构造需要进行分配的数据
        for (Long activityInsId : taskIdList) {
            DynamicObject actInsInfo = ActivityInsServiceHelper.getActivityInsById("", activityInsId);
            if (actInsInfo == null) {
                errorInfoList.add(getErrorInfo(ResManager.loadKDString("活动实例不存在。",
                    "ActivityInsServiceHelper_4", HRCS_BUSINESS), null, activityInsId));
                continue;
            }
            // An empty handler list is checked for each instance, so every id gets its own error
            // instead of one batch-level failure.
            if (null == destHandlerIdList || destHandlerIdList.size() == 0) {
                errorInfoList.add(getErrorInfo(
                    ResManager.loadKDString("待分配的处理人不能为空。",
                        "ActivityInsServiceHelper_8", HRCS_BUSINESS),
                    actInsInfo, activityInsId));
                continue;
            }
            // 只允许待处理或者进行中的活动进行分配
            if (!ActivityCommonUtil.canAssignOrTransferStatus(actInsInfo)) {
                errorInfoList.add(
                    getErrorInfo(ResManager.loadKDString("非“待处理”或“进行中”的活动不允许进行分配操作。",
                        "ActivityInsServiceHelper_9", HRCS_BUSINESS), actInsInfo, activityInsId));
                continue;
            }
            // 构造处理人信息：将所有的人员都赋值进去
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(ENTITYNAME_INS);
            DynamicObjectCollection dyColl = actInsInfo.getDynamicObjectCollection("handlers");
            // Replaces all existing handlers with destHandlerIdList in order. Example: [5]
            // assigned to [3, 4] becomes [3, 4]; ids repeated in the list stay as separate rows.
            dyColl.clear();
            for (Long handlerId : destHandlerIdList) {
                DynamicObject mulBasedataDy = new DynamicObject(dyColl.getDynamicObjectType());
                DynamicObject handlerUsers = hrBaseServiceHelper.generateEmptyDynamicObject("bos_user");
                handlerUsers.set("id", handlerId);
                mulBasedataDy.set("fbasedataid", handlerUsers);
                dyColl.add(mulBasedataDy);
            }
            // 更新状态
            if (!"20".equals(actInsInfo.getString("taskstatus"))) {
                // A node log is queued only when the status actually changes to "20"; an instance
                // already at "20" gets no log entry but still gets a record.
                ActivityNodeLogServiceHelper.constructNodeLog(nodeLogs, serviceHelper, actInsInfo, "20",
                    WorkflowEventEnum.ASSIGN, RequestContext.get().getCurrUserId(),
                    actInsInfo.getLong("wfprocessinsid"), actInsInfo.getString("wfnode"));
            }
            actInsInfo.set("taskstatus", "20");
            // 构造分配人员
            DynamicObject assignRec = BusinessDataServiceHelper.newDynamicObject(ENTITYNAME_REC);
            assignRec.set("assigntype", "ASSIGN");
            assignRec.set("creator", RequestContext.get().getCurrUserId());
            assignRec.set("createtime", TimeServiceHelper.now());
            assignRec.set("activityins", activityInsId);
            assignRec.set("auditmessage", auditMessage);
            // 需要进行修改的任务实例和分配人员
            actAndRecInfoList.add(actInsInfo);
            actAndRecInfoList.add(assignRec);
            toDoWorkFlowInsMap.put(activityInsId, actInsInfo);
        }

        // Node logs are batch-saved even when no instance was saved; the array is then empty.
        try (TXHandle txHandle = TX.required()) {
            if (actAndRecInfoList.size() > 0) {
                result = OperationServiceHelper.executeOperate("save", ENTITYNAME_INS,
                    actAndRecInfoList.toArray(new DynamicObject[0]), OperateOption.create());
            }
            // 批量保存节点记录
            ActivityNodeLogServiceHelper.batchSave(nodeLogs.toArray(new DynamicObject[0]));
            // 重新分配工作流
            for (Object successId : result.getSuccessPkIds()) {
                Long sId = (Long)successId;
                DynamicObject sDyn = toDoWorkFlowInsMap.get(sId);
                long activitySchemeId = sDyn.getLong("actscheme.id");
                long activityId = sDyn.getLong("activity.id");
                ActivityInsServiceHelper.getFlowParam(activitySchemeId, activityId);
                long wfTaskId = sDyn.getLong("wfcurtaskid");
                String taskSwitch = sDyn.getString("taskswitch");
                LOGGER.info("Task[{}] activitySchemeId:{}, activityId:{}, wfTaskId:{}, taskSwitch:{}.", sId, activitySchemeId, activityId, wfTaskId,
                    taskSwitch);
                try (TXHandle globalTaskTXHandle = TX.notSupported()) {
                    // For taskSwitch "2" the participants of the task in "globaltaskid" are
                    // replaced; failure adds an error keyed by the instance pk and rolls back the
                    // whole batch's save.
                    if (HRStringUtils.equals("2", taskSwitch)) {
                        // 调用任务中心接口进行重新分配
                        long globalTaskId = sDyn.getLong("globaltaskid");
                        LOGGER.debug("Task[{}] globalTaskId:{}.", sId, globalTaskId);
                        UpdateParticipantParam updateParticipantParam = new UpdateParticipantParam();
                        updateParticipantParam.setTaskIds(Lists.newArrayList(globalTaskId));
                        updateParticipantParam.setParticipantIds(destHandlerIdList);
                        updateParticipantParam.setOperaterId(RequestContext.get().getCurrUserId());
                        BatchOperateResult operateResult = MessageCenterServiceHelper.updateParticipant(updateParticipantParam);
                        if (!operateResult.isSuccess()) {
                            String resultMessage = operateResult.getOperateResults().stream().map(OperateResult::getOperateMsg)
                                .reduce((acc, it) -> acc + "\n" + it).orElse("-");
                            LOGGER.debug("Got error message: {} when drive task center with transfer task.", resultMessage);
                            result.setSuccess(false);
                            result.addErrorInfo(new OperateErrorInfo(resultMessage, ErrorLevel.Error, sDyn.getPkValue()));
                            txHandle.markRollback();
                        }
                    } else if (HRStringUtils.equals("3", taskSwitch)) {
                        // taskSwitch "3" logs the ssc task id and then takes the same workflow
                        // participant update as the default branch, looking the task up by
                        // "wfcurtaskid".
                        long sscTaskId = sDyn.getLong("ssctaskid");
                        LOGGER.debug("Task[{}] sscTaskId:{}.", sId, sscTaskId);
                        LOGGER.debug("Batch assign task [{}] with handlers [{}].", wfTaskId, destHandlerIdList);
                        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
                        if (Objects.nonNull(taskInfo)) {
                            // The task is looked up a second time to pass into the update; the
                            // first lookup only decides whether the update runs.
                            WorkflowServiceHelper.updateTaskInfoAndParticipant(WorkflowServiceHelper.findTaskById(wfTaskId),
                                destHandlerIdList);
                        } else {
                            LOGGER.debug("Can not find wf task with id: {}.", wfTaskId);
                        }
                    } else {
                        LOGGER.debug("Batch assign task [{}] with handlers [{}].", wfTaskId, destHandlerIdList);
                        TaskInfo taskInfo = WorkflowServiceHelper.findTaskById(wfTaskId);
                        if (Objects.nonNull(taskInfo)) {
                            WorkflowServiceHelper.updateTaskInfoAndParticipant(WorkflowServiceHelper.findTaskById(wfTaskId),
                                destHandlerIdList);
                        } else {
                            LOGGER.info("Can not find wf task with id: {}.", wfTaskId);
                        }
                    }
                } catch (KDException ex) {
                    // An exception becomes an error for this id and the loop continues with the
                    // next saved instance.
                    LOGGER.error(ex.getMessage(), ex);
                    errorInfoList.add(getErrorInfo(ex.getMessage(), sDyn, sId));
                }
            }
        }
        // 加入失败消息
        for (OperateErrorInfo error : errorInfoList) {
            // The errors collected during validation and the workflow step are appended after the
            // save result.
            result.addErrorInfo(error);
        }
        return result;
    }

    /**
     * 获取批量操作的错误信息
     *
     * @param errorCode
     * @param actInsInfo
     * @param actInsId
     * @return
     */
    private static OperateErrorInfo getErrorInfo(String errorCode, DynamicObject actInsInfo, Long actInsId) {
        // The first parameter carries the message text, not a code; it is logged with the id and
        // becomes the error message.
        LOGGER.info("ActivityInsBatchOperateHelper : errorCode {} ,actInsId is {}", errorCode, actInsId);
        OperateErrorInfo opErrorInfo;
        Map<String, String> cusMap = new HashMap<>();
        // With an instance, the error uses its pk and its business bill ids. Without one, it uses
        // the raw id with empty strings. "id" in the custom map is always the string form of
        // actInsId.
        if (actInsInfo != null) {
            cusMap.put("bizbillid", actInsInfo.getString("bizbillid"));
            cusMap.put("bindbizbillid", actInsInfo.getString("bindbizbillid"));
            cusMap.put("id", String.valueOf(actInsId));
            opErrorInfo = new OperateErrorInfo(errorCode, ErrorLevel.Error, actInsInfo.getPkValue());
        } else {
            cusMap.put("bizbillid", "");
            cusMap.put("bindbizbillid", "");
            cusMap.put("id", String.valueOf(actInsId));
            opErrorInfo = new OperateErrorInfo(errorCode, ErrorLevel.Error, actInsId);
        }
        opErrorInfo.setErrorCustInfos(cusMap);
        return opErrorInfo;
    }
}
