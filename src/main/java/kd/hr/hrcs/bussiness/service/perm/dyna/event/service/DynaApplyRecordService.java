/*
 * Collects the grant and revocation rows produced while one event is handled into an ApplyRecord
 * and persists them as bills of hrcs_permapplybill. buildApplyRecord creates the record and
 * attaches it to the context, the add methods append assign rows and register their users, and
 * buildCancelRecord maps a revoked user-role relation into a cancel row. saveApplyRecord writes
 * one bill per registered user, with that user's assign and cancel rows as entries and a link back
 * to the change record concerning that user, and returns the saved bill ids.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.UserRoleAssignParam;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.UserRoleRelat;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.AssignRecord;
import kd.hr.hrcs.common.model.perm.dyna.CancelRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.PermFile;

/**
 * 动态权限申请记录服务
 */
public class DynaApplyRecordService {

    private static final Log LOGGER =
            LogFactory.getLog(DynaApplyRecordService.class);
    /**
     * Every bill, entry row and save below goes through this one helper, so the entry names
     * assignentry and cancelentry and their fields must exist on this entity.
     */
    private static final HRBaseServiceHelper ASSIGN_APPLY_RECORD_HELPER = new HRBaseServiceHelper("hrcs_permapplybill");

    /**
     * Last bill number handed out, so numbers taken within one millisecond stay distinct.
     */
    private static final AtomicLong LAST_BILL_NO = new AtomicLong();

    private static long nextBillNo() {
        long now = System.currentTimeMillis();
        return LAST_BILL_NO.updateAndGet(last -> Math.max(now, last + 1));
    }

    /**
     * 创建权限申请记录对象
     *
     * @param context 上下文
     * @return 创建好的权限申请记录对象
     */
    public static ApplyRecord buildApplyRecord(DynaPermConsumeContext context) {
        ApplyRecord applyRecord = new ApplyRecord();
        applyRecord.setMessageId(context.getMessageId());
        applyRecord.setSubscriberId(context.getSubscriberId());
        applyRecord.setChgCategory(context.getChgCategory());
        // Attaching the record lets services that only receive the context reach the same instance
        // the plugin saves at the end.
        context.setApplyRecord(applyRecord);
        return applyRecord;
    }

    /**
     * Pure mapping: the caller must put the row in the cancel list and register its user in the
     * user set, since saveApplyRecord writes bills only for registered users.
     */
    public static CancelRecord buildCancelRecord(UserRoleRelat userRoleRelat, DynaScheme schemeInfo) {
        Long schemeId = schemeInfo.getId();
        // 构建失效申请记录
        CancelRecord cancelRecord = new CancelRecord();
        cancelRecord.setPermFile(userRoleRelat.getPermFileId());
        cancelRecord.setRoleId(userRoleRelat.getRoleId());
        cancelRecord.setValidEnd(userRoleRelat.getValidEnd());
        cancelRecord.setValidStart(userRoleRelat.getValidStart());
        cancelRecord.setSchemeId(schemeId);
        cancelRecord.setUserId(userRoleRelat.getUserId());
        cancelRecord.setReason(userRoleRelat.getCancelReason());
        return cancelRecord;
    }

    /**
     * 添加动态权限申请记录对象-修改方式的子单(修改已生效的人事角色)
     *
     * @param applyRecord          权限申请记录对象
     * @param needUpdateRelatDyns  需要更新的人事角色
     * @param schemeId             方案id
     * @param roleInfo             角色要素关系
     * @param permFile             授权档案
     */
    public static void addUpdatedRelatRoleToApplyRecord(ApplyRecord applyRecord,
                                                        List<DynamicObject> needUpdateRelatDyns,
                                                        Long schemeId,
                                                        SceneRoleInfo roleInfo,
                                                        PermFile permFile) {
        // Null or empty input adds nothing and registers no users.
        if (CollectionUtils.isEmpty(needUpdateRelatDyns)) {
            return;
        }
        for (DynamicObject relatDyna : needUpdateRelatDyns) {
            AssignRecord assignRecord = new AssignRecord();
            // Perm file, user and dates come from the existing relation, while role and role entry
            // come from roleInfo, so every row in one call shares a role.
            assignRecord.setPermFile(relatDyna.getLong("permfile.id"));
            assignRecord.setSchemeId(schemeId);
            assignRecord.setRoleEntryId(roleInfo.getRoleEntryId());
            assignRecord.setValidStart(relatDyna.getDate("validstart"));
            assignRecord.setValidEnd(relatDyna.getDate("validend"));
            // Deal way 2 marks an update of an existing relation and 1 marks a new one; the value
            // is written to assign_dealway.
            assignRecord.setDealWay("2");
            assignRecord.setUserId(relatDyna.getLong("user.id"));
            assignRecord.setRoleId(roleInfo.getRoleId());
            assignRecord.setFileChangeType(permFile.getChangeType());

            applyRecord.getAssignRdList().add(assignRecord);
            // Registering the user is what makes saveApplyRecord create a bill for this row.
            applyRecord.getUserSet().add(relatDyna.getLong("user.id"));
        }
    }

    /**
     * 添加动态权限申请记录对象-新增方式子单(添加人事角色数据)
     *
     * @param applyRecord     权限申请记录对象
     * @param assignParam      拼装的用户角色
     * @param permFile        授权档案
     */
    public static void addAddedRelatRoleToApplyRecord(ApplyRecord applyRecord,
                                                      UserRoleAssignParam assignParam,
                                                      PermFile permFile) {

        AssignRecord assignRecord = new AssignRecord();
        // The user is taken from permFile but the perm file id from assignParam, the scheme comes
        // from the assign source, and unlike update rows no role entry id is set.
        assignRecord.setUserId(permFile.getUserId());
        assignRecord.setPermFile(assignParam.getPermFileId());
        assignRecord.setDealWay("1");
        assignRecord.setValidEnd(assignParam.getValidEnd());
        assignRecord.setValidStart(assignParam.getValidStart());
        assignRecord.setSchemeId(assignParam.getAssignSource().getSchemeId());
        assignRecord.setRoleId(assignParam.getRoleId());
        assignRecord.setFileChangeType(permFile.getChangeType());
        applyRecord.getAssignRdList().add(assignRecord);
        applyRecord.getUserSet().add(permFile.getUserId());
    }

    /**
     * 保存授权申请单据和记录
     *
     * @param applyRecord 申请单据的 Entitys 实体对象
     */
    public static Set<Long> saveApplyRecord(DynaPermConsumeContext context, ApplyRecord applyRecord) {
        LOGGER.info("DynaPermEventPlugin:saveApplyRecord entry model:{}", applyRecord);
        // 变更记录id
        List<DynamicObject> needDealChangeRecordDyns = context.getNeedDealChangeRecordDyns();
        Map<Long, Long> employeeMapBusinessKey;
        if (CollectionUtils.isEmpty(needDealChangeRecordDyns)) {
            employeeMapBusinessKey = new HashMap<>();
        } else {
            // Maps employee id to change record id; when two records share an employee the later
            // one wins, so records 7 and 9 for employee 3 give 3 -> 9.
            employeeMapBusinessKey =
                    needDealChangeRecordDyns
                            .stream()
                            .collect(Collectors.toMap(dyn -> dyn.getLong("employee.id"),
                                    dyn -> dyn.getLong("id"),
                                    (oldVal, newVal) -> newVal));
        }
        Map<Long, Long> userMapBusinessKey = new HashMap<>(employeeMapBusinessKey.size());
        List<PersonInfo> personInfos = context.getPersonInfos();
        if (!CollectionUtils.isEmpty(personInfos)) {
            for (PersonInfo personInfo : personInfos) {
                // A user whose employee has no change record maps to null, so that bill's
                // chgrecord stays empty; a user repeated in personInfos keeps the last value.
                userMapBusinessKey.put(personInfo.getUserId(), employeeMapBusinessKey.get(personInfo.getEmployeeId()));
            }
        }
        // With no rows at all, nothing is saved and an empty set is returned, even when users are
        // registered.
        if (CollectionUtils.isEmpty(applyRecord.getAssignRdList())
                && CollectionUtils.isEmpty(applyRecord.getCancelRdList())) {
            LOGGER.info("DynaPermEventPlugin:saveApplyRecord AssignRdList and CancelRdList is null. Exit");
            return Sets.newHashSet();
        }
        // 按userId分组权限申请明细
        Map<Long, List<AssignRecord>> assignRdMap = Maps.newHashMapWithExpectedSize(16);
        for (AssignRecord assignRecord : applyRecord.getAssignRdList()) {
            assignRdMap.computeIfAbsent(assignRecord.getUserId(),
                                        (key) -> new ArrayList<>(16)).add(assignRecord);
        }
        // 按userId分组权限失效申请明细
        Map<Long, List<CancelRecord>> cancelRdMap = Maps.newHashMapWithExpectedSize(16);
        for (CancelRecord cancelRecord : applyRecord.getCancelRdList()) {
            cancelRdMap.computeIfAbsent(cancelRecord.getUserId(),
                                        (key) -> new ArrayList<>(16)).add(cancelRecord);
        }
        // 申请单信息
        DynamicObjectCollection addColl = new DynamicObjectCollection();
        String authAction = null;
        // One bill per registered user; a user with rows in neither map still gets a bill with
        // empty entries.
        for (Long userId : applyRecord.getUserSet()) {
            DynamicObject record = ASSIGN_APPLY_RECORD_HELPER.generateEmptyDynamicObject();
            addColl.add(record);
            record.set("billno", String.valueOf(nextBillNo()));
            record.set("message", applyRecord.getMessageId());
            record.set("subscriber", applyRecord.getSubscriberId());
            record.set("user", userId);
            record.set("chgcategory", applyRecord.getChgCategory());
            // 关联变更记录id
            record.set("chgrecord", userMapBusinessKey.get(userId));
            record.set("auditstatus", "C");
            record.set("billstatus", "C");
            // 设置创建人，创建时间
            PermInitServiceHelper.setOperatorAndDate(record);
            // Both entry collections are attached before rows are added, so each bill carries both
            // entries even when one stays empty.
            DynamicObjectCollection assignEntryColl = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryCollection(record, "assignentry");
            DynamicObjectCollection cancelEntryColl = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryCollection(record, "cancelentry");
            record.set("assignentry", assignEntryColl);
            record.set("cancelentry", cancelEntryColl);
            List<AssignRecord> assignRecords = assignRdMap.get(userId);
            if (!CollectionUtils.isEmpty(assignRecords)) {
                authAction = "1";
                for (AssignRecord assignRecord : assignRecords) {
                    DynamicObject entryDyna = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryDynamicObject("assignentry");
                    entryDyna.set("assign_permfile", assignRecord.getPermFile());
                    entryDyna.set("assign_role", assignRecord.getRoleId());
                    entryDyna.set("assign_scheme", assignRecord.getSchemeId());
                    entryDyna.set("assign_validstart", assignRecord.getValidStart());
                    entryDyna.set("assign_validend", assignRecord.getValidEnd());
                    entryDyna.set("assign_dealway", assignRecord.getDealWay());
                    entryDyna.set("assign_filechangetype", assignRecord.getFileChangeType());
                    assignEntryColl.add(entryDyna);
                }
            }

            List<CancelRecord> cancelRecords = cancelRdMap.get(userId);
            if (!CollectionUtils.isEmpty(cancelRecords)) {
                authAction = "2";
                for (CancelRecord cancelRecord : cancelRecords) {
                    DynamicObject entryDyna = ASSIGN_APPLY_RECORD_HELPER.generateEmptyEntryDynamicObject("cancelentry");
                    entryDyna.set("cancel_permfile", cancelRecord.getPermFile());
                    entryDyna.set("cancel_role", cancelRecord.getRoleId());
                    entryDyna.set("cancel_scheme", cancelRecord.getSchemeId());
                    entryDyna.set("cancel_reason", cancelRecord.getReason());
                    cancelEntryColl.add(entryDyna);
                }
            }

            // authAction is 1 with only assign rows, 2 with only cancel rows and 3 with both; for
            // example, two assign rows and one cancel row become 1, then 2 in the cancel block,
            // then 3 here.
            if (!CollectionUtils.isEmpty(cancelRecords) && !CollectionUtils.isEmpty(assignRecords)) {
                authAction = "3";
            }

            // 行为
            record.set("authaction", authAction);
        }
        // 保存授权申请
        Object[] applyDy = ASSIGN_APPLY_RECORD_HELPER.save(addColl);
        // All bills are saved in one call; a null or empty result gives an empty set instead of an
        // error.
        if (applyDy == null || applyDy.length == 0) {
            return Sets.newHashSet();
        }
        Set<Long> applyIdSet = Sets.newHashSetWithExpectedSize(applyDy.length);
        for (Object obj : applyDy) {
            // Each returned element is cast to DynamicObject and its generated id is collected.
            DynamicObject dy = (DynamicObject) obj;
            applyIdSet.add(dy.getLong("id"));
        }
        return applyIdSet;
    }
}
