/*
 * Exercises the HR activity instance lifecycle. `ActivityWorkflowServiceHelper.notify` creates an
 * instance for a workflow node of a bill. The instance helpers consent, reject, terminate,
 * transfer, assign, revert and revoke it. Each test checks status, handlers, assignment records,
 * node logs and the linked workflow, message-center or shared-service tasks. `feed` registers
 * instance metadata, makes HANDLER the current user, and saves users, a bill, an activity and a
 * latest scheme version. It also registers two process nodes and one workflow task. `clean` undoes
 * all of this, keyed by the process id. Statuses asserted: "10" waiting, "20" running, "40"
 * consented, "50" terminated, "70" revoked.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.LongProp;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.apps.SscTaskServer;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFAuditTask;
import kd.bos.workflow.engine.dynprocess.freeflow.WFExtendAttributeGroup;
import kd.bos.workflow.engine.task.TaskInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ActivityInsServiceHelperTest {

    /**
     * HANDLER is the current user during each test and a participant of the main workflow task.
     * OTHER is the second participant.
     */
    private static final long HANDLER = 7_001L;
    private static final long OTHER = 7_002L;
    /**
     * Fresh ids for each test object. The bill number and the activity and scheme numbers derive
     * from `procInsId`, so every test gets its own.
     */
    private final long procDefId = ORM.create().genLongId("wf_procdef");
    private final long procInsId = ORM.create().genLongId("wf_procins");
    private final long wfTaskId = ORM.create().genLongId("wf_task");
    private final List<Object[]> saved = new ArrayList<>();
    /**
     * The current user id from before the test, restored in `clean`.
     */
    private long previousUser;
    private String billId;
    private long activityId;
    private String schemeNumber;

    private Object save(String entity, DynamicObject object) {
        Object id = new HRBaseServiceHelper(entity).saveOne(object);
        saved.add(new Object[]{entity, id});
        return id;
    }

    private DynamicObject empty(String entity) {
        return new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
    }

    @BeforeEach
    void feed() {
        previousUser = RequestContext.get().getCurrUserId();
        // the instance's metadata as designed: its abandon flag defaults to "0"
        MainEntityType insType = new MainEntityType("hrcs_activityins");
        insType.setPrimaryKey(new LongProp("id"));
        // The abandon flag takes "0" or "1" and defaults to "0". An instance created by `notify`
        // is expected to pick up this default and count as running.
        ComboProp isabandon = new ComboProp("isabandon", List.of(
                new ValueMapItem("0", new LocaleString("no")), new ValueMapItem("1", new LocaleString("yes"))));
        isabandon.setDefValue("0");
        insType.addProperty(isabandon);
        EntityMetadataCache.register("hrcs_activityins", insType);
        RequestContext.get().setCurrUserId(HANDLER);
        // 7_003 is a third user, used as the target of transfers and assignments.
        for (long userId : new long[]{HANDLER, OTHER, 7_003L}) {
            DynamicObject user = empty("bos_user");
            user.set("id", userId);
            save("bos_user", user);
        }
        DynamicObject bill = empty("act_bill");
        // The bill number "B-" + `procInsId` is what the theme placeholder `${billno}` resolves
        // to, giving "Handle B-…" on the instance.
        bill.set("billno", "B-" + procInsId);
        billId = String.valueOf(save("act_bill", bill));
        DynamicObject activity = empty("hrcs_activity");
        activity.set("number", "ACT-" + procInsId);
        activityId = (Long) save("hrcs_activity", activity);
        schemeNumber = "AS-" + procInsId;
        DynamicObject scheme = empty("hrcs_activityscheme");
        scheme.set("number", schemeNumber);
        scheme.set("version", "1");
        // `islatest` "1" marks this as the latest version of the scheme number, which
        // `getLatestByNumber` finds until `disableLatestById` clears it.
        scheme.set("islatest", "1");
        DynamicObjectCollection entries = scheme.getDynamicObjectCollection("actschemeentry");
        DynamicObject entry = entries.addNew();
        entry.set("activity", activityId);
        DynamicObject info = entry.getDynamicObjectCollection("actinfo").addNew();
        info.set("tasktheme", "{\"zh_CN\":\"Handle ${billno}\"}");
        info.set("checkhandler", "1");
        info.set("flowparam", 1);
        save("hrcs_activityscheme", scheme);
        // node1 asks for message-center tasks ("2"); node2 has no activity config
        WFAuditTask node = new WFAuditTask("node1", "HRActivity");
        WFExtendAttributeGroup group = new WFExtendAttributeGroup(true);
        // The config is nested JSON: "saveValue" is itself a JSON string with `taskvalue` "2",
        // which shows up as `taskswitch` "2". node2 has no config and gets "1".
        group.getExtAttrValue().put("taskconfig", "{\"saveValue\":\"{\\\"taskvalue\\\":\\\"2\\\"}\"}");
        node.getExtAttrGroup().put("hractivityconfig", group);
        WorkflowServiceHelper.setProcElements(procDefId, List.of(node, new WFAuditTask("node2", "HRActivity")));
        // A workflow task with HANDLER and OTHER as participants. Consent is expected to complete
        // it, and a transfer to replace its participants.
        WorkflowServiceHelper.addTask(new TaskInfo(wfTaskId, List.of(HANDLER, OTHER)));
    }

    @AfterEach
    void clean() {
        RequestContext.get().setCurrUserId(previousUser);
        EntityMetadataCache.register("hrcs_activityins", null);
        WorkflowServiceHelper.setProcElements(procDefId, null);
        QFilter byProcess = new QFilter("wfprocessinsid", "=", procInsId);
        // Instances are queried before any deletion because their assignment records are found by
        // instance id.
        for (DynamicObject ins : new HRBaseServiceHelper("hrcs_activityins").query("", new QFilter[]{byProcess})) {
            new HRBaseServiceHelper("hrcs_actassignrec").deleteByFilter(
                    new QFilter[]{new QFilter("activityins", "=", ins.getPkValue())});
        }
        new HRBaseServiceHelper("hrcs_activityins").deleteByFilter(new QFilter[]{byProcess});
        new HRBaseServiceHelper("hrcs_activitynodelog").deleteByFilter(new QFilter[]{byProcess});
        // `sscInstance` creates this table. IF EXISTS lets tests that never create it clean up
        // without error.
        DB.execute(DBRoute.of("hr"), "DROP TABLE IF EXISTS t_hrcs_activitynodeconf");
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
    }

    /**
     * Calls `notify` with fixed bill, entity, activity, scheme and process values; only the node,
     * the workflow task id and the approvers vary. With no approvers, the node2 instance waits in
     * status "10".
     */
    private OperationResult generate(String node, long taskId, Long... approvers) {
        return ActivityWorkflowServiceHelper.notify(node, billId, "act_bill", "B-1", OTHER,
                activityId, "1", schemeNumber, "act_bill", "layout", List.of(approvers), procDefId, taskId, procInsId);
    }

    private DynamicObject instance(Object id) {
        return new HRBaseServiceHelper("hrcs_activityins").loadSingle(id);
    }

    /**
     * Reads handler ids from the multi-value rows' `fbasedataid` objects, in collection order.
     */
    private List<Long> handlers(DynamicObject ins) {
        return ins.getDynamicObjectCollection("handlers").stream()
                .map(row -> (Long) row.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
    }

    /**
     * Returns the assignment types of the instance's records, sorted alphabetically rather than by
     * time, or an empty list when it has none. For example: ["CONSENT", "CREATE"].
     */
    private List<String> records(Object insId) {
        return new HRBaseServiceHelper("hrcs_actassignrec").query("", new QFilter[]{
                new QFilter("activityins", "=", insId)}, "createtime asc").length == 0 ? List.of()
                : java.util.Arrays.stream(new HRBaseServiceHelper("hrcs_actassignrec").query("", new QFilter[]{
                        new QFilter("activityins", "=", insId)})).map(r -> r.getString("assigntype")).sorted()
                        .collect(Collectors.toList());
    }

    /**
     * Lists this process's node log entries as "event:from>to", sorted. For example, a consent of
     * a running instance gives "CONSENT:20>40".
     */
    private List<String> nodeLogs() {
        return java.util.Arrays.stream(new HRBaseServiceHelper("hrcs_activitynodelog").query("", new QFilter[]{
                new QFilter("wfprocessinsid", "=", procInsId)})).map(l -> l.getString("event") + ":"
                + l.getString("fromstatus") + ">" + l.getString("tostatus")).sorted().collect(Collectors.toList());
    }

    @Test
    void aWorkflowNodeCreatesOneInstanceWithItsHandlersThemeAndRecord() {
        // Two approvers give status "20", both as handlers, and one CREATE record.
        OperationResult created = generate("node1", wfTaskId, HANDLER, OTHER);

        assertTrue(created.isSuccess());
        assertEquals(1, created.getSuccessPkIds().size());
        DynamicObject ins = instance(created.getSuccessPkIds().get(0));
        assertEquals("20", ins.getString("taskstatus"));
        assertEquals("2", ins.getString("taskswitch"));
        assertEquals(List.of(HANDLER, OTHER), handlers(ins));
        assertEquals("Handle B-" + procInsId, ins.getLocaleString("actthemestr").get("zh_CN"));
        assertEquals(List.of("CREATE"), records(ins.getPkValue()));

        // the same node of the same bill does not get a second running instance
        OperationResult again = generate("node1", wfTaskId, HANDLER);
        assertFalse(again.isSuccess());
        assertEquals(1, new HRBaseServiceHelper("hrcs_activityins").count(new QFilter[]{
                new QFilter("wfprocessinsid", "=", procInsId)}));

        // a node without participants and without activity config waits for a handler
        DynamicObject waiting = instance(generate("node2", wfTaskId + 1).getSuccessPkIds().get(0));
        assertEquals("10", waiting.getString("taskstatus"));
        assertEquals("1", waiting.getString("taskswitch"));
    }

    @Test
    void consentByAHandlerClosesTheInstanceAndCompletesTheWorkflowTask() {
        Object insId = generate("node2", wfTaskId, HANDLER, OTHER).getSuccessPkIds().get(0);

        // 9_999 is not a handler, so consent returns one error and the status stays "20".
        OperationResult refused = ActivityInsServiceHelper.consent((Long) insId, 9_999L, "not mine");
        assertEquals(1, refused.getAllErrorInfo().size());
        assertEquals("20", instance(insId).getString("taskstatus"));

        ActivityInsServiceHelper.consent((Long) insId, HANDLER, "ok");

        DynamicObject ins = instance(insId);
        assertEquals("40", ins.getString("taskstatus"));
        // After consent, the handlers narrow to the consenting user and the workflow task is gone.
        assertEquals(List.of(HANDLER), handlers(ins));
        assertNotNull(ins.getDate("handletime"));
        assertEquals(List.of("CONSENT", "CREATE"), records(insId));
        assertEquals(List.of("CONSENT:20>40"), nodeLogs());
        assertNull(WorkflowServiceHelper.findTaskById(wfTaskId));

        // a closed instance cannot be rejected
        OperationResult rejected = ActivityInsServiceHelper.reject((Long) insId, HANDLER, "late");
        assertEquals(1, rejected.getAllErrorInfo().size());
        assertEquals("40", instance(insId).getString("taskstatus"));
    }

    @Test
    void aMessageCenterInstanceIsClosedThroughItsGlobalTask() {
        Object insId = generate("node1", wfTaskId, HANDLER).getSuccessPkIds().get(0);
        // A separate task standing for the message-center task. Binding it with switch "2" stores
        // its id in `globaltaskid`.
        long globalTaskId = ORM.create().genLongId("wf_task");
        WorkflowServiceHelper.addTask(new TaskInfo(globalTaskId, List.of(HANDLER)));
        ActivityInsServiceHelper.updateTaskBindBillInfo((Long) insId, "act_bill", Long.valueOf(billId), "B-1", "2",
                globalTaskId);
        assertEquals(globalTaskId, instance(insId).getLong("globaltaskid"));

        // Terminating gives "50" and removes the bound global task. The workflow task stays.
        ActivityInsServiceHelper.terminate((Long) insId, HANDLER, "stop");

        assertEquals("50", instance(insId).getString("taskstatus"));
        assertNull(WorkflowServiceHelper.findTaskById(globalTaskId));
        // the workflow task itself is left to the message center
        assertNotNull(WorkflowServiceHelper.findTaskById(wfTaskId));
    }

    @Test
    void aFailedMessageCenterTransferLeavesTheOtherInstancesTransferred() {
        Object moved = generate("node1", wfTaskId, HANDLER).getSuccessPkIds().get(0);
        // A distinct workflow task lets node1 get a second instance. The repeat call in the first
        // test used the same task and was refused.
        long closedWfTask = ORM.create().genLongId("wf_task");
        WorkflowServiceHelper.addTask(new TaskInfo(closedWfTask, List.of(HANDLER)));
        Object failing = generate("node1", closedWfTask, HANDLER).getSuccessPkIds().get(0);
        long globalTaskId = ORM.create().genLongId("wf_task");
        WorkflowServiceHelper.addTask(new TaskInfo(globalTaskId, List.of(HANDLER)));
        ActivityInsServiceHelper.updateTaskBindBillInfo((Long) moved, "act_bill", Long.valueOf(billId), "B-1", "2", globalTaskId);
        // The second instance is bound to a global task id that was never added, so its transfer
        // is expected to fail.
        ActivityInsServiceHelper.updateTaskBindBillInfo((Long) failing, "act_bill", Long.valueOf(billId), "B-1", "2",
                ORM.create().genLongId("wf_task"));

        OperationResult result = ActivityInsBatchOperateHelper.batchTransferTask(List.of((Long) moved, (Long) failing), 7_003L, "yours");

        assertFalse(result.isSuccess());
        // The failure does not undo the first transfer: its global task and handlers now name only
        // 7_003.
        assertEquals(List.of(7_003L), WorkflowServiceHelper.findTaskById(globalTaskId).getParticipants());
        assertEquals(List.of(7_003L), handlers(instance(moved)));
    }

    @Test
    void transferHandsTheCallersShareToTheNewHandlerAndMovesTheWorkflowTask() {
        Object insId = generate("node2", wfTaskId, HANDLER, OTHER).getSuccessPkIds().get(0);

        // OTHER is already a handler, so transferring to OTHER gives one error.
        OperationResult duplicate = ActivityInsServiceHelper.transferTask((Long) insId, OTHER, "already one");
        assertEquals(1, duplicate.getAllErrorInfo().size());

        // HANDLER, the caller, hands its share to 7_003. The handlers become [7_003, OTHER], and
        // the workflow task's participants become 7_003 only.
        ActivityInsServiceHelper.transferTask((Long) insId, 7_003L, "yours");

        DynamicObject ins = instance(insId);
        assertEquals(List.of(7_003L, OTHER), handlers(ins));
        assertEquals(List.of("CREATE", "TRANSFER"), records(insId));
        assertEquals(List.of(7_003L), WorkflowServiceHelper.findTaskById(wfTaskId).getParticipants());

        // the new handler, saved as a bare user id, is read back as the user and may consent
        ActivityInsServiceHelper.consent((Long) insId, 7_003L, "done");
        assertEquals("40", instance(insId).getString("taskstatus"));
    }

    /** An instance of node3, whose task config in the node configuration table asks for a shared-service task. */
    private Object sscInstance(long sscTaskId) {
        // Here the node config stores a row id of the node configuration table instead of inline
        // JSON. That row's `fsetting` holds `taskvalue` "3", which is expected as `taskswitch`
        // "3".
        long confId = ORM.create().genLongId("t_hrcs_activitynodeconf");
        DB.execute(DBRoute.of("hr"), "CREATE TABLE t_hrcs_activitynodeconf (fid BIGINT, fsetting VARCHAR(200))");
        DB.execute(DBRoute.of("hr"), "INSERT INTO t_hrcs_activitynodeconf VALUES (?, ?)",
                new Object[]{confId, "{\"taskvalue\":\"3\"}"});
        WFAuditTask node = new WFAuditTask("node3", "HRActivity");
        WFExtendAttributeGroup group = new WFExtendAttributeGroup(true);
        group.getExtAttrValue().put("taskconfig", "{\"saveValue\":\"" + confId + "\"}");
        node.getExtAttrGroup().put("hractivityconfig", group);
        // Appends node3 to the registered elements, keeping node1 and node2.
        List<kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement> elements =
                new ArrayList<>(WorkflowServiceHelper.getProcElementsByProcDefId(procDefId));
        elements.add(node);
        WorkflowServiceHelper.setProcElements(procDefId, elements);
        Object shared = generate("node3", wfTaskId, HANDLER).getSuccessPkIds().get(0);
        assertEquals("3", instance(shared).getString("taskswitch"));
        ActivityInsServiceHelper.updateTaskBindBillInfo((Long) shared, "act_bill", Long.valueOf(billId), "B-1", "3",
                sscTaskId);
        // the shared-service task server holds the bill's task of centre 555
        SscTaskServer.addTask("act_bill", Long.valueOf(billId), sscTaskId, 555L);
        return shared;
    }

    @Test
    void consentOfASharedServiceInstanceCompletesItsTaskOnTheServer() {
        long sscTaskId = ORM.create().genLongId("ssc_task");
        Object shared = sscInstance(sscTaskId);
        // The shared-service instance starts waiting in "10", so OTHER is assigned first to become
        // a handler who may consent.
        ActivityInsBatchOperateHelper.batchAssignTask(List.of((Long) shared), List.of(OTHER), "take it");

        ActivityInsServiceHelper.consent((Long) shared, OTHER, "ok");

        assertEquals("40", instance(shared).getString("taskstatus"));
        // The server's task is expected to be completed, with OTHER recorded as operator.
        Map<String, Object> task = SscTaskServer.task(sscTaskId);
        assertEquals("completed", task.get("status"));
        assertEquals(OTHER, task.get("operatorId"));
    }

    @Test
    void anInstanceMadeByTheWorkflowTakesTheDesignedDefaultAndIsRunning() {
        Object id = generate("node2", wfTaskId, HANDLER).getSuccessPkIds().get(0);

        // The only instance of the bill is running, which relies on the abandon flag defaulting to
        // "0".
        assertEquals(List.of(id), ActivityInsServiceHelper.getRunningActInsByBillid(billId).stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void revocationAbandonsTheRunningInstancesOfTheBillAndLogsTheirStatus() {
        // One instance running in "20" and one waiting in "10". Revocation takes both to "70" and
        // logs each from its own status.
        Object running = generate("node2", wfTaskId, HANDLER).getSuccessPkIds().get(0);
        Object waiting = generate("node2", wfTaskId + 1).getSuccessPkIds().get(0);

        ActivityInsServiceHelper.revocation(billId, HANDLER, "withdrawn", new OperationResult());

        assertEquals("70", instance(running).getString("taskstatus"));
        assertEquals("70", instance(waiting).getString("taskstatus"));
        assertEquals("1", instance(running).getString("isabandon"));
        assertEquals(List.of("CREATE", "REVOCATION"), records(running));
        assertEquals(List.of("REVOKE:10>REVOCATION", "REVOKE:20>REVOCATION"), nodeLogs());
        assertTrue(ActivityInsServiceHelper.getRunningActInsByBillid(billId).isEmpty());
    }

    @Test
    void workflowEventsReachTheQueueOfTheBillsClient() {
        // The client configuration links the entity `act_bill_<procInsId>` and the cloud "HRMP" to
        // a queue. Messages are then read back under the lowercase cloud and queue names.
        DynamicObject cloud = empty("bos_devportal_bizcloud");
        cloud.set("number", "HRMP");
        Object cloudId = save("bos_devportal_bizcloud", cloud);
        DynamicObject entity = empty("bos_entityobject");
        entity.set("number", "act_bill_" + procInsId);
        Object entityId = save("bos_entityobject", entity);
        DynamicObject conf = empty("hrcs_activityclientconf");
        conf.set("bizobj", entityId);
        conf.set("cloud", cloudId);
        conf.set("queuename", "ACT_QUEUE_" + procInsId);
        save("hrcs_activityclientconf", conf);

        WorkflowStatusEventServiceHelper.notifyClient("act_bill_" + procInsId,
                kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum.CONSENT,
                new java.util.TreeSet<>(List.of(11L, 12L)));
        // `act_unknown` has no client configuration, so this event publishes nothing and only one
        // message is expected.
        WorkflowStatusEventServiceHelper.notifyClient("act_unknown", 
                kd.hr.hrcs.bussiness.servicehelper.activity.util.WorkflowEventEnum.REJECT, Collections.singleton(13L));

        List<java.util.Map<String, Object>> messages = kd.hr.hbp.business.servicehelper.HRProducerServiceHelper
                .published("hrmp", "act_queue_" + procInsId);
        assertEquals(1, messages.size());
        assertEquals("CONSENT", messages.get(0).get("eventType"));
        // Instance ids are joined with commas in the order of the TreeSet: "11,12".
        assertEquals("11,12", messages.get(0).get("influencedInstanceIds"));
    }

    @Test
    void aBatchConsentClosesTheInstancesTheUserHandlesAndReportsTheOthers() {
        Object mine = generate("node2", wfTaskId, HANDLER).getSuccessPkIds().get(0);
        long otherTask = wfTaskId + 1;
        WorkflowServiceHelper.addTask(new TaskInfo(otherTask, List.of(OTHER)));
        Object others = generate("node2", otherTask, OTHER).getSuccessPkIds().get(0);

        // HANDLER handles only `mine`. `others` stays "20" and is reported as one error, and only
        // HANDLER's workflow task is completed.
        OperationResult result = ActivityInsBatchOperateHelper.batchConsentTask(List.of((Long) mine, (Long) others),
                HANDLER, "batch ok");

        assertEquals("40", instance(mine).getString("taskstatus"));
        assertEquals("20", instance(others).getString("taskstatus"));
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(List.of("CONSENT", "CREATE"), records(mine));
        assertNull(WorkflowServiceHelper.findTaskById(wfTaskId));
        assertNotNull(WorkflowServiceHelper.findTaskById(otherTask));
        assertEquals(List.of("CONSENT:20>40"), nodeLogs());
    }

    @Test
    void aBatchAssignGivesWaitingInstancesTheirHandlersAndRevertTakesThemBack() {
        Object waiting = generate("node2", wfTaskId).getSuccessPkIds().get(0);

        // Assigning two users to the waiting instance gives "20", both as handlers, and both as
        // the task's participants.
        ActivityInsBatchOperateHelper.batchAssignTask(List.of((Long) waiting), List.of(OTHER, 7_003L), "take it");

        DynamicObject assigned = instance(waiting);
        assertEquals("20", assigned.getString("taskstatus"));
        assertEquals(List.of(OTHER, 7_003L), handlers(assigned));
        assertEquals(List.of("ASSIGN", "CREATE"), records(waiting));
        assertEquals(List.of(OTHER, 7_003L), WorkflowServiceHelper.findTaskById(wfTaskId).getParticipants());
        // Two operation record ids, matching the CREATE and ASSIGN records.
        assertEquals(2, ActivityInsOPRecServiceHelper.getActivityInsOPRecIdsByInsId((Long) waiting).size());

        // Revert takes the instance back to "10" with no handlers, and logs ASSIGN from 20 to 10.
        ActivityInsServiceHelper.revert((Long) waiting);

        DynamicObject reverted = instance(waiting);
        assertEquals("10", reverted.getString("taskstatus"));
        assertTrue(reverted.getDynamicObjectCollection("handlers").isEmpty());
        assertEquals(List.of("ASSIGN:10>20", "ASSIGN:20>10"), nodeLogs());
    }

    @Test
    void disablingASchemeVersionLeavesNoLatestOneOfItsNumberAndAnExceptionRecordsItsResult() {
        assertNotNull(ActivitySchemeServiceHelper.getLatestByNumber("id", schemeNumber));
        Object schemeId = ActivitySchemeServiceHelper.getByNumber(schemeNumber).getPkValue();

        // Clearing `islatest` leaves the scheme number with no latest version, so the next lookup
        // returns null.
        ActivitySchemeServiceHelper.disableLatestById(List.of((Long) schemeId));

        assertEquals("0", new HRBaseServiceHelper("hrcs_activityscheme").loadSingle(schemeId).getString("islatest"));
        assertNull(ActivitySchemeServiceHelper.getLatestByNumber("id", schemeNumber));

        DynamicObject exception = empty("hrcs_activityexception");
        exception.set("result", "0");
        Object exceptionId = save("hrcs_activityexception", exception);
        // Sets the exception's result to "1", with the current user HANDLER recorded as modifier.
        ActivityInsServiceHelper.updateExceptionStatus("1", (Long) exceptionId);
        DynamicObject handled = new HRBaseServiceHelper("hrcs_activityexception").loadSingle(exceptionId);
        assertEquals("1", handled.getString("result"));
        assertEquals(HANDLER, handled.getLong("modifier"));
    }

    @Test
    void revocationAlsoRemovesTheMessageCenterTaskAndTheAutoDeletableSharedServiceTask() {
        long sscTaskId = ORM.create().genLongId("ssc_task");
        long globalTaskId = ORM.create().genLongId("wf_task");
        try {
            Object shared = sscInstance(sscTaskId);
            assertEquals("10", instance(shared).getString("taskstatus"));
            Object center = generate("node1", wfTaskId + 1, HANDLER).getSuccessPkIds().get(0);
            WorkflowServiceHelper.addTask(new TaskInfo(globalTaskId, List.of(HANDLER)));
            ActivityInsServiceHelper.updateTaskBindBillInfo((Long) center, "act_bill", Long.valueOf(billId), "B-1", "2",
                    globalTaskId);
            // The parameter is set for centre 555, the centre the shared-service task was added
            // under in `sscInstance`. `finally` resets it to null.
            SystemParamServiceHelper.setAppParameter("40A+670S4LST", 555L, "autodeletetask", Boolean.TRUE);

            ActivityInsServiceHelper.revocation(billId, HANDLER, "withdrawn", new OperationResult());

            assertEquals("70", instance(shared).getString("taskstatus"));
            assertEquals("70", instance(center).getString("taskstatus"));
            assertNull(WorkflowServiceHelper.findTaskById(globalTaskId));
            // With the parameter on, revocation also removes the shared-service task from the
            // server, besides the message-center task.
            assertNull(SscTaskServer.task(sscTaskId));
        } finally {
            SystemParamServiceHelper.setAppParameter("40A+670S4LST", 555L, "autodeletetask", null);
        }
    }
}
