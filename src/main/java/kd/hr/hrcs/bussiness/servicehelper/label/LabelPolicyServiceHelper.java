/*
 * Reads and writes label policies and the task rows that run them, along with the rules,
 * parameters, join entities and entity relations of a label object. Each entity is reached through
 * one HRBaseServiceHelper built once in the static block and shared by all callers. savePolicyTask
 * moves a policy's pending tasks (status "0") to "4" and inserts a new pending one with a
 * generated number. listPolicyTask hands out pending tasks, and the update methods find a task by
 * policy id plus number to record its status and counts. Static methods read the user from the
 * request context on each call; instance methods use the user captured at construction.
 */
package kd.hr.hrcs.bussiness.servicehelper.label;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hrcs.common.constants.label.LabelManageConstants;

import org.apache.commons.lang.time.DateFormatUtils;

@ExcludeFromJacocoGeneratedReport
public class LabelPolicyServiceHelper implements LabelManageConstants {


    /**
     * Entity numbers used by this helper; each one backs one of the shared static helpers below.
     */
    private final static String POLICY_TASK_ENTRY = "hrcs_labelpolicytask";
    private final static String POLICY_ENTRY = "hrcs_lblstrategy";
    private final static String LABEL_POLICY_RULE = "hrcs_labelpolicyrule";
    private final static String PARAM_ENTRY = "hrcs_labelparam";
    private final static String LABEL_JOIN_ENTITY = "hrcs_lbljoinentity";
    private final static String ENTITY_RELATION_ENTITY = "hrcs_lblentityrelation";

    /**
     * Read from the request context when the instance is constructed, so instance methods stamp
     * that user even if the context changes later.
     */
    private final long currUserId = RequestContext.get().getCurrUserId();
    private final static HRBaseServiceHelper policyTaskServiceHelper;
    private final static HRBaseServiceHelper policyServiceHelper;
    private final static HRBaseServiceHelper policyRuleServiceHelper;
    private final static HRBaseServiceHelper paramServiceHelper;
    private final static HRBaseServiceHelper labelJoinServiceHelper;
    private final static HRBaseServiceHelper entityRelationServiceHelper;

    static {
        // Built once when the class loads; every static and instance method goes through these
        // shared helpers.
        policyTaskServiceHelper = new HRBaseServiceHelper(POLICY_TASK_ENTRY);
        policyServiceHelper = new HRBaseServiceHelper(POLICY_ENTRY);
        policyRuleServiceHelper = new HRBaseServiceHelper(LABEL_POLICY_RULE);
        paramServiceHelper = new HRBaseServiceHelper(PARAM_ENTRY);
        labelJoinServiceHelper = new HRBaseServiceHelper(LABEL_JOIN_ENTITY);
        entityRelationServiceHelper = new HRBaseServiceHelper(ENTITY_RELATION_ENTITY);
    }

    public static String getViewTaskNumber(Long policyId) {

        // Only statuses 1, 2 and 3 count here; pending tasks (0) and tasks moved to 4 are ignored.
        List<String> statusList = Arrays.asList("1", "2", "3");
        QFilter statusFilter = new QFilter("taskstatus", "in", statusList);
        QFilter policyFilter = new QFilter("labelpolicy", "=", policyId);
        // The most recently modified matching task wins; when there is none, an empty string is
        // returned instead of null.
        DynamicObject dynamicObject = policyTaskServiceHelper.queryOne("number", new QFilter[]{statusFilter, policyFilter}, "modifytime desc");


        if (dynamicObject == null) {
            return "";
        } else {
            return dynamicObject.getString("number");
        }
    }

    @ExcludeFromJacocoGeneratedReport
    public void savePolicyTask(DynamicObjectCollection dynamicObjectCollection) {
        // Saves the given task rows as they are, without the status handling of the overload
        // below.
        policyTaskServiceHelper.save(dynamicObjectCollection);
    }


    /**
     * 保存策略任务
     */
    public String savePolicyTask(long policyId, int priority) {
        // 将未执行的旧任务状态置为4
        QFilter policyIdFilter = new QFilter("labelpolicy", "=", policyId);
        // Status 0 marks a task still waiting to run; all such tasks of this policy move to 4
        // before the new one is created.
        QFilter statusFilter = new QFilter("taskstatus", "=", "0");
        DynamicObject[] existPolicyTaskArr = policyTaskServiceHelper.query(
                "modifier,modifytime,taskstatus",
                new QFilter[]{policyIdFilter, statusFilter});
        if (existPolicyTaskArr != null && existPolicyTaskArr.length > 0) {

            for (DynamicObject task : existPolicyTaskArr) {
                task.set("taskstatus", "4");
                task.set("modifier", currUserId);
                task.set("modifytime", new Date());
            }

            // Saved before the new task exists, so the new row is never moved to 4 by this same
            // call.
            policyTaskServiceHelper.save(existPolicyTaskArr);
        }

        // 生成新任务
        DynamicObject dynamicObject = geneEmptyPolicyTaskDy();
        // The returned number, together with the policy id, is how the update methods below find
        // this task again.
        String taskNumber = geneTaskNumber();
        dynamicObject.set("number", taskNumber);
        dynamicObject.set("labelpolicy", policyId);
        dynamicObject.set("creator", currUserId);
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifier", currUserId);
        dynamicObject.set("modifytime", new Date());
        // Higher values run earlier, because listPolicyTask orders pending tasks by priority
        // descending.
        dynamicObject.set("priority", priority);
        dynamicObject.set("taskstatus", "0");

        policyTaskServiceHelper.saveOne(dynamicObject);
        return taskNumber;
    }

    /**
     * 修改任务状态
     */
    public static void updatePolicyTask(long policyId, String taskNumber, String status, String desc) {
        // Policy id and task number together pick the task; if nothing matches, the call does
        // nothing.
        QFilter qFilter = new QFilter("labelpolicy", "=", policyId);
        QFilter taskNumberFilter = new QFilter("number", "=", taskNumber);
        String allProps = "labelpolicy,creator,createtime,modifier,modifytime,taskstatus,taskmessage";
        DynamicObject dynamicObject = policyTaskServiceHelper.queryOne(allProps, new QFilter[]{qFilter, taskNumberFilter});
        if (dynamicObject == null) {
            return;
        }

        // Writing labelpolicy again keeps the value the filter already guaranteed.
        dynamicObject.set("labelpolicy", policyId);
        // This method is static, so the modifier comes from the current request context, not from
        // currUserId.
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("taskstatus", status);
        dynamicObject.set("taskmessage", desc);

        policyTaskServiceHelper.saveOne(dynamicObject);
    }

    /**
     * 修改处理数，匹配数：采用原生jdbc累加
     */
    public static void addPolicyTaskQuantity(long policyId, String taskNumber, int processedDelta, int matchedDelta) {
        QFilter qFilter = new QFilter("labelpolicy", "=", policyId);
        QFilter taskNumberFilter = new QFilter("number", "=", taskNumber);
        String allProps = "id,labelpolicy,taskstatus,modifier,modifytime,processedquantity,matchedquantity";
        // The row is read only to get its id and to turn a missing task into a no-op; the counters
        // themselves change in SQL.
        DynamicObject dynamicObject = policyTaskServiceHelper.queryOne(allProps, new QFilter[]{qFilter, taskNumberFilter});
        if (dynamicObject == null) {
            return;
        }

        List<Object[]> paramList = new ArrayList<>(1);
        // Order matches the placeholders: processed delta, matched delta, modifier, modify time,
        // row id.
        Object[] params = new Object[]{processedDelta, matchedDelta, RequestContext.get().getCurrUserId(), new Date(), dynamicObject.get("id")};
        paramList.add(params);

        // The additions happen in the database, so each call adds to whatever the row holds at
        // update time: counts 10 and 3 with deltas 5 and 2 become 15 and 5. The statement writes
        // the table directly, not through the task entity's save.
        String updateSql = "update t_hrcs_labelpolicytask set fprocessedquantity = fprocessedquantity + ? ,"
                + " fmatchedquantity = fmatchedquantity + ?, fmodifierid = ?, fmodifytime = ? where fid = ?";
        // A batch of one parameter row, run on the hr route.
        HRDBUtil.executeBatch(DBRoute.of("hr"), updateSql, paramList);
    }

    /**
     * 修改总数
     */
    @ExcludeFromJacocoGeneratedReport
    public static void updatePolicyTaskTotalQuantity(long policyId, String taskNumber, int totalQuantity) {
        QFilter qFilter = new QFilter("labelpolicy", "=", policyId);
        QFilter taskNumberFilter = new QFilter("number", "=", taskNumber);
        String allProps = "id,labelpolicy,modifier,modifytime,taskstatus,totalquantity";
        DynamicObject dynamicObject = policyTaskServiceHelper.queryOne(allProps,
                new QFilter[]{qFilter, taskNumberFilter});
        if (dynamicObject == null) {
            return;
        }

        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifytime", new Date());
        // Unlike the counters, the total is overwritten rather than added to.
        dynamicObject.set("totalquantity", totalQuantity);
        policyTaskServiceHelper.updateOne(dynamicObject);
    }

    /**
     * 生成任务编号
     */
    public static String geneTaskNumber() {
        SecureRandom random = new SecureRandom();
        Date nowDate = new Date();
        // The pattern yields 17 digits and four more follow, giving a 21-character number.
        String dateNumber = DateFormatUtils.format(nowDate, "yyyyMMddHHmmssSSS");
        StringBuilder randomStr = new StringBuilder();
        randomStr.append(dateNumber);
        for (int i = 0; i < 4; i++) {
            // nextInt(9) yields a digit from 0 to 8.
            int num = random.nextInt(9);
            randomStr.append(num);
        }

        return randomStr.toString();
    }

    /**
     * 列表查询标签策略
     */
    public DynamicObject[] listPolicy(QFilter[] qFilters) {
        // Loads full policy objects for the filters the caller passes; getPolicyDyns calls this
        // with label object and label filters.
        return policyServiceHelper.loadDynamicObjectArray(qFilters);
    }

    /**
     * 更新策略
     */
    public void updatePolicy(DynamicObject[] policyArr) {
        policyServiceHelper.save(policyArr);
    }

    /**
     * 查询标签策略
     */
    public DynamicObject getPolicy(long policyId) {
        return policyServiceHelper.loadSingle(policyId);
    }

    public DynamicObject geneEmptyPolicyTaskDy() {
        // Returns a new, unsaved task object, which savePolicyTask fills and saves.
        return policyTaskServiceHelper.generateEmptyDynamicObject();
    }

    /**
     * 查询策略下待执行的策略任务
     */
    public DynamicObject[] listUndoPolicyTaskByPolicyId(long policyId) {
        // Pending tasks of one policy, with the policy's id, label object and filter read through
        // the labelpolicy reference.
        QFilter statusFilter = new QFilter("taskstatus", "=", "0");
        QFilter policyIdFilter = new QFilter("labelpolicy", "=", policyId);
        QFilter[] filters = new QFilter[]{statusFilter, policyIdFilter};
        String props = "labelpolicy.id,labelpolicy.labelobject,labelpolicy.filter";
        return policyTaskServiceHelper.query(props, filters);
    }

    /**
     * 查询待执行的策略任务
     */
    public DynamicObject[] listPolicyTask() {
        QFilter qFilter = new QFilter("taskstatus", "=", "0");
        QFilter[] filters = new QFilter[]{qFilter};
        String props = "number,labelpolicy.id,labelpolicy.labelobject,labelpolicy.filter";

        // All pending tasks, highest priority first; equal priorities come oldest first by
        // creation time.
        return policyTaskServiceHelper.query(props, filters, "priority desc,createtime asc");
    }

    /**
     * 根据过滤条件查询策略任务详情
     */
    public static DynamicObject[] listNeedClearEsPolicyTask(QFilter[] filters) {

        // Selects id and esstatus, so these rows can go straight back into
        // updateEsStatusPolicyTask.
        return policyTaskServiceHelper.query("id,number,esstatus", filters);
    }

    /**
     * 更新策略任务的es状态
     */
    public static void updateEsStatusPolicyTask(DynamicObject dynamicObject) {
        // Works on rows such as those from listNeedClearEsPolicyTask, which carry their id
        // alongside esstatus.
        dynamicObject.set("esstatus", 1);
        policyTaskServiceHelper.saveOne(dynamicObject);
    }


    public static DynamicObject getPolicyDy(Long policyId) {
        QFilter qFilter = new QFilter("id", "=", policyId);
        return policyServiceHelper.loadDynamicObject(qFilter);
    }


    public static String getPolicyFilter(Long policyId) {
        // If several rules reference the policy, queryOne returns one of them; with none, an empty
        // string is returned instead of null.
        DynamicObject policyRule = policyRuleServiceHelper.queryOne("conditions", new QFilter("labelpolicy", "=", policyId));
        if (policyRule == null) {
            return "";
        }
        return policyRule.getString("conditions");
    }

    public static DynamicObject getPolicyDyByObjectId(Long objectId) {
        // Finds a policy by its label object rather than its own id, and returns a single policy.
        return policyServiceHelper.loadDynamicObject(new QFilter("labelobject", "=", objectId));
    }

    public static DynamicObject[] listParamByPolicyId(long policyId) {
        // A missing policy gives an empty array instead of null, so callers can iterate directly.
        DynamicObject policy = policyServiceHelper.loadSingle(policyId);
        if (policy == null) {
            return new DynamicObject[0];
        }

        // Parameters must match both the policy's label and its label object, read through the
        // label and labelobject references.
        QFilter labelFilter = new QFilter("label", "=", policy.getLong("label.id"));
        QFilter objectFilter = new QFilter("labelobject", "=", policy.getLong("labelobject.id"));
        return paramServiceHelper.query(
                "param.fieldpath,param.fieldalias,param.valuetype",
                new QFilter[]{labelFilter, objectFilter});
    }

    public static DynamicObject getEntryByObjectId(Long objectId) {
        QFilter objectFilter = new QFilter("labelobject", "=", objectId);
        // Reads only the join entity of type main, returning its number and alias.
        QFilter typeFilter = new QFilter("type", "=", "main");
        DynamicObject dynamicObject = labelJoinServiceHelper.queryOriginalOne(
                "entitynumber,entityalias",
                new QFilter[]{objectFilter, typeFilter});
        return dynamicObject;
    }

    /**
     * Returns every join relation of the label object, each with its left and right entities and
     * its join condition rows.
     */
    public static DynamicObject[] getEntityRelation(Long objectId) {
        DynamicObject[] dynamicObjects = entityRelationServiceHelper.query(
                "id,entityid,entityid.entitynumber,entityid.entityalias,jointype,"
                        + "joinentityid,joinentityid,joinentityid.entitynumber,joinentityid.entityalias,joinentityid.type,"
                        + "joinconditions,joinconditions.leftprop,joinconditions.comparetype,joinconditions.rightprop,"
                        + "joinconditions.rightproptype,joinconditions.rightpropval,joinconditions.logictype"
                ,
                new QFilter[]{
                        new QFilter("labelobject.id", "=", objectId)
                });
        return dynamicObjects;
    }

    @ExcludeFromJacocoGeneratedReport
    public long getObjectIdByPolicyId(long policyId) {
        // 0 signals that no policy has this id.
        DynamicObject dynamicObject = policyServiceHelper.loadSingle(policyId);
        if (dynamicObject == null) {
            return 0;
        }
        return dynamicObject.getLong("labelobject.id");
    }

    @ExcludeFromJacocoGeneratedReport
    public Long getLabelByPolicyId(long policyId) {
        // 0L signals that no policy has this id.
        DynamicObject dynamicObject = policyServiceHelper.loadSingle(policyId);
        if (dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("label.id");
    }

    /**
     * 获取主对象实体
     */
    public static DynamicObject getParentByObjectId(Long objectId) {
        QFilter objectFilter = new QFilter("labelobject", "=", objectId);
        QFilter typeFilter = new QFilter("type", "=", "main");
        // Like getEntryByObjectId, but also requires ismainbo = 1 and returns the row id as well.
        QFilter isMainFilter = new QFilter("ismainbo", "=", "1");

        DynamicObject dynamicObject = labelJoinServiceHelper.queryOriginalOne(
                "id,entitynumber,entityalias",
                new QFilter[]{objectFilter, typeFilter, isMainFilter});
        return dynamicObject;
    }

    public static DynamicObject[] getPolicyDyns(Long labelObjectId, Long labelId) {
        // A new instance is created only to call the instance method listPolicy; its constructor
        // reads the current user from the request context.
        LabelPolicyServiceHelper labelPolicyServiceHelper = new LabelPolicyServiceHelper();
        QFilter labelObject = new QFilter("labelobject.id", "=", labelObjectId);
        QFilter label = new QFilter("label.id", "=", labelId);

        QFilter[] qFilters = {labelObject, label};
        return labelPolicyServiceHelper.listPolicy(qFilters);
    }

    /**
     * Same relations as getEntityRelation, but only those whose left entity number equals
     * mainEntity, and without the join entity type.
     */
    public static DynamicObject[] getMainEntityRelation(Long objectId, String mainEntity) {
        DynamicObject[] dynamicObjects = entityRelationServiceHelper.query(
                "id,entityid,entityid.entitynumber,entityid.entityalias,jointype,"
                        + "joinentityid,joinentityid,joinentityid.entitynumber,joinentityid.entityalias,"
                        + "joinconditions,joinconditions.leftprop,joinconditions.comparetype,joinconditions.rightprop,"
                        + "joinconditions.rightproptype,joinconditions.rightpropval,joinconditions.logictype"
                ,
                new QFilter[]{
                        new QFilter("labelobject.id", "=", objectId),
                        new QFilter("entityid.entitynumber", "=", mainEntity)});
        return dynamicObjects;
    }


    public static void deleteTaskByPolicyId(List<Long> strategyIdList) {
        // Deletes every task of the listed policies, whatever its status.
        policyTaskServiceHelper.deleteByFilter(new QFilter[]{
                new QFilter("labelpolicy", "in", strategyIdList)
        });
    }
}
