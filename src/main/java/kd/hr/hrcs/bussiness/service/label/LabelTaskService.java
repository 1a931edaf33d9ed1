/*
 * Runs one label-policy task in two phases. First it takes a distributed lock named after the
 * policy id and task number, claims the task only if it still has the waiting status, and releases
 * the lock. It then counts the rows of the label object's main entity, all of them and those
 * matching the policy's conditions, and records both counts on the task. The status moves from
 * waiting to running before any counting, and from running to finished or failed after.
 */
package kd.hr.hrcs.bussiness.service.label;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.label.LabelPolicyServiceHelper;

/**
 * 执行一个待执行（状态 0）的标签策略任务：任务置为执行中（1），按策略规则条件匹配标签对象主实体的数据，
 * 记录总数、处理数与匹配数，成功置为已完成（2），失败置为失败（3）并记录原因。
 * 已被其他节点取走（不再是状态 0）的任务不再执行。
 */
public class LabelTaskService implements ILabelTaskService {

    private static final Log LOGGER = LogFactory.getLog(LabelTaskService.class);
    private static final String STATUS_WAIT = "0";
    private static final String STATUS_RUNNING = "1";
    private static final String STATUS_FINISH = "2";
    private static final String STATUS_FAIL = "3";

    private final long policyId;
    private final String taskNumber;

    public LabelTaskService(long policyId, String taskNumber) {
        this.policyId = policyId;
        this.taskNumber = taskNumber;
    }

    @Override
    public void execute() {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("hrcs_labelpolicytask");
        DLock taskLock = DLock.create("hrcs_labelpolicytask_" + policyId + "_" + taskNumber);
        // tryLock does not wait: a node that loses the race returns at once and leaves the task
        // untouched.
        if (!taskLock.tryLock()) {
            LOGGER.info("label task is being taken by another node, skip --> policy:{},taskNumber:{}", policyId, taskNumber);
            return;
        }
        try {
            // The status check and the switch to running happen together under the lock, so two
            // nodes cannot both see a waiting task and both run it.
            boolean waiting = taskHelper.isExists(new QFilter[]{new QFilter("labelpolicy", "=", policyId),
                    new QFilter("number", "=", taskNumber), new QFilter("taskstatus", "=", STATUS_WAIT)});
            if (!waiting) {
                LOGGER.info("label task is not waiting, skip --> policy:{},taskNumber:{}", policyId, taskNumber);
                return;
            }
            LabelPolicyServiceHelper.updatePolicyTask(policyId, taskNumber, STATUS_RUNNING, "");
        } finally {
            // The lock covers only the claim; the counting runs without it because the task is no
            // longer waiting and other nodes skip it at the check above.
            taskLock.unlock();
        }
        try {
            DynamicObject policy = LabelPolicyServiceHelper.getPolicyDy(policyId);
            DynamicObject mainEntity = LabelPolicyServiceHelper.getParentByObjectId(policy.getLong("labelobject.id"));
            String conditions = LabelPolicyServiceHelper.getPolicyFilter(policyId);
            HRBaseServiceHelper objectHelper = new HRBaseServiceHelper(mainEntity.getString("entitynumber"));
            // A null filter counts every row; this total is stored before matching starts.
            int total = objectHelper.count(null);
            LabelPolicyServiceHelper.updatePolicyTaskTotalQuantity(policyId, taskNumber, total);
            // Empty conditions mean every row matches, which saves a second count; 500 rows and no
            // conditions give total 500 and matched 500.
            int matched = HRStringUtils.isEmpty(conditions) ? total
                    : objectHelper.count(new QFilter[]{QFilter.of(conditions)});
            LabelPolicyServiceHelper.addPolicyTaskQuantity(policyId, taskNumber, total, matched);
            LabelPolicyServiceHelper.updatePolicyTask(policyId, taskNumber, STATUS_FINISH, "");
        } catch (RuntimeException e) {
            LabelPolicyServiceHelper.updatePolicyTask(policyId, taskNumber, STATUS_FAIL, e.getMessage());
            throw e;
        }
    }
}
