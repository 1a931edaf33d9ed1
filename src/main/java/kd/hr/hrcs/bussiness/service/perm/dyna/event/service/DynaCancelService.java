/*
 * Handles the revoke half of dynamic permission processing: dealCancel records the schemes on the
 * shared context, calSchemeNeedCancelRelats decides per scheme which stored user-role relations to
 * take back, and doCancelRelats adds them to the apply record and passes their ids to
 * DynaRoleService.cancelUserRole. A relation qualifies when its user is in the scheme's person
 * range but fails the revoke rules (code "2") and its role is one of the scheme's roles. Which of
 * those are revoked then depends on whether the scheme only revokes or both assigns and revokes. A
 * relation claimed by an earlier scheme in the list is not claimed again.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hrcs.common.model.perm.AssignmentInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.SceneRoleInfo;
import kd.hr.hrcs.common.model.perm.UserRoleRelat;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

/**
 * 动态权限收回逻辑.
 *
 */
public class DynaCancelService {

    private static final Log LOGGER = LogFactory.getLog(DynaCancelService.class);

    /**
     * 执行收回逻辑
     *
     * @param cancelSchemeList 收回方案列表
     * @param context          上下文
     * @param applyRecord      申请单数据
     */
    public static void dealCancel(List<DynaScheme> cancelSchemeList, DynaPermConsumeContext context, ApplyRecord applyRecord) {
        // A null or empty list returns without touching the context; the log text notes that
        // assignment processing still follows.
        if (HRCollUtil.isEmpty(cancelSchemeList)) {
            LOGGER.info("DynaPermEventPlugin:param cancelSchemeList is empty, nodata to process, continue process assignSchemeList.");
            return;
        }
        // 将收回方案收集到上下文
        LOGGER.info("DynaPermEventPlugin:cancelSchemeList:{}", DynaPermLogService.getSchemeSimpleInfo(cancelSchemeList));
        context.getCancelSchemeList().addAll(cancelSchemeList);

        // 计算用户角色关系需要收回的部分
        calSchemeNeedCancelRelats(context, cancelSchemeList);

        // 执行收回动作
        doCancelRelats(context, cancelSchemeList, applyRecord);

        // Result logging runs only after cancelUserRole has returned.
        LOGGER.info("DynaPermEventPlugin:result:true,schemeList size:{}", cancelSchemeList.size());
        DynaPermLogService.writeSchemeListLog(LOGGER, cancelSchemeList);
        LOGGER.info("DynaPermEventPlugin:result:true,applyRecord:{}", applyRecord);
    }

    /**
     * 步骤：计算用户角色关系需要收回的部分
     */
    private static void calSchemeNeedCancelRelats(DynaPermConsumeContext context, List<DynaScheme> schemeList) {
        // Shared across all schemes of this call, so the first scheme that claims a relation sets
        // its cancel reason and later schemes skip it; membership relies on UserRoleRelat
        // equality.
        Set<UserRoleRelat> allNeedCancelRelats = Sets.newHashSetWithExpectedSize(16);
        for (DynaScheme scheme : schemeList) {
            try {
                // 步骤1：获取方案收回人员
                Long cancelPersonItemId = scheme.getCancelPersonItemId();
                // The final argument is false here, while the assign path passes true.
                List<PersonInfo> schemePersonInfos = DynaPersonService.getSchemePersonInfosByItemId(context,
                        cancelPersonItemId, context.getPersonInfos(), false);
                // With no persons the scheme gets only the error map; its needCancelRelats is not
                // set by this method.
                if (HRCollUtil.isEmpty(schemePersonInfos)) {
                    String errInfo = String.format(Locale.ROOT, "DynaPermEventPlugin:calSchemeNeedCancelRelat Scheme id=%s,name=%s,cancelPersonItemId=%s don't have assign person.",
                            scheme.getId(), scheme.getName(), cancelPersonItemId);
                    LOGGER.info(errInfo);
                    Map<String, String> errMsg = new HashMap<>(1);
                    errMsg.put("dealScheme fail", errInfo);
                    scheme.setCancelMatchRuleResult(errMsg);
                    continue;
                }
                // 收回人员取所有任职关系
                for (PersonInfo personInfo : schemePersonInfos) {
                    // Every assignment is put back on the person before matching, so the no-match
                    // reasons collected below can cover all of them.
                    personInfo.setAssignmentInfoSet(personInfo.getAllAssignmentInfoSet());
                }
                scheme.setCancelPersonInfos(schemePersonInfos);

                // 步骤2：按方案规则匹配人员
                List<PersonInfo> dealedPersonInfos = DynaSchemeMatchService.schemeMatchRule(context, "2", scheme, schemePersonInfos);
                // 筛出符合方案规则的用户Id
                Set<Long> matchedUserIds = dealedPersonInfos.stream()
                        .filter(PersonInfo::getIsMatchRule).map(PersonInfo::getUserId).collect(Collectors.toSet());

                // 筛出不符合方案规则的用户Id，并收集不符合的原因
                Set<Long> noMatchedUserIds = Sets.newHashSetWithExpectedSize(16);
                Map<Long, String> noMatchedReasonMap = Maps.newHashMapWithExpectedSize(16);
                // A user counts as not matched only if no entry with that user id matched, e.g.
                // two entries for user 7, one matching and one not, leave user 7 out; for
                // duplicates the reason kept is the last non-matching entry's.
                for (PersonInfo personInfo : dealedPersonInfos) {
                    Long userId = personInfo.getUserId();
                    if (!matchedUserIds.contains(userId)) {
                        noMatchedUserIds.add(userId);
                        String noMatchReason = collectNoMatchReason(personInfo);
                        noMatchedReasonMap.put(userId, noMatchReason);
                    }
                }
                // If every person matched there is nothing to revoke, so the scheme is marked
                // failed and gets no relations.
                if (HRCollUtil.isEmpty(noMatchedUserIds)) {
                    String errInfo = String.format(Locale.ROOT, "DynaPermEventPlugin:calSchemeNeedCancelRelat Scheme id=%s,name=%s,assignPersonItemId=%s don't have not matched person.",
                            scheme.getId(), scheme.getName(), cancelPersonItemId);
                    LOGGER.info(errInfo);
                    Map<String, String> errMsg = new HashMap<>(1);
                    errMsg.put("dealScheme fail", errInfo);
                    scheme.setCancelMatchRuleResult(errMsg);
                    continue;
                }
                scheme.setNoMatchedUserIds(noMatchedUserIds);

                // 步骤3：计算需要收回的用户角色关系
                Set<String> schemeRoleIds = scheme.getRoleList().stream()
                        .map(SceneRoleInfo::getRoleId).collect(Collectors.toSet());
                Set<UserRoleRelat> needCancelRelats = Sets.newHashSetWithExpectedSize(16);
                // Candidates are read from the database, already limited to the range's users and
                // the scheme's roles; the loop narrows them further.
                List<UserRoleRelat> needCheckRelatList = calSchemeNeedCheckCancelRelats(scheme, schemePersonInfos);
                for (UserRoleRelat relat : needCheckRelatList) {
                    // 已经需要收回的不再判断
                    if (allNeedCancelRelats.contains(relat)) {
                        continue;
                    }
                    // 1、不满足条件的用户 && 与收回方案相同的角色
                    boolean isUserRoleOk = noMatchedUserIds.contains(relat.getUserId()) && schemeRoleIds.contains(relat.getRoleId());
                    // Worked case: user 7 not matched with scheme role R passes; user 8 who
                    // matched, or a role outside the scheme, is skipped.
                    if (!isUserRoleOk) {
                        continue;
                    }
                    // 2、a.仅收回的方案只收回手工分配的关系；b.分配+收回的方案收回本方案分配的及手工分配的关系
                    boolean isManual = Objects.isNull(relat.getSchemeId()) || Objects.equals(relat.getSchemeId(), 0L);
                    // a、「收回」
                    if (scheme.getAuthAction().contains("2") && !scheme.getAuthAction().contains("1")) {
                        // 只收回手工分配的
                        if (isManual) {
                            // Revoke-only scheme: a relation with schemeId null or 0 counts as
                            // manual and is revoked; one carrying schemeId 5 stays, whichever
                            // scheme made it.
                            String cancelReason = String.format(ResManager.loadKDString("不满足：%1$s动态授权方案，原因：%2$s。",
                                    "DynaSchemeService_1", "hrmp-hrcs-business"), scheme.getName(), noMatchedReasonMap.get(relat.getUserId()));
                            relat.setCancelReason(cancelReason);
                            needCancelRelats.add(relat);
                            allNeedCancelRelats.add(relat);
                        }
                        continue;
                    }
                    // b、「分配、收回」
                    if (scheme.getAuthAction().contains("2") && scheme.getAuthAction().contains("1")) {
                        // Assign-and-revoke scheme: relations with this scheme's boid, plus manual
                        // ones, are revoked and those from other schemes are skipped; an action
                        // holding "1" without "2" matches neither branch, so it revokes nothing.
                        boolean isSchemeOk = Objects.equals(relat.getSchemeBoid(), scheme.getBoid());
                        if (!isSchemeOk && !isManual) {
                            continue;
                        }
                        String cancelReason = String.format(ResManager.loadKDString("不满足：%1$s动态授权方案，原因：%2$s。",
                                "DynaSchemeService_1", "hrmp-hrcs-business"), scheme.getName(), noMatchedReasonMap.get(relat.getUserId()));
                        // 手工权限文件
                        if (isManual) {
                            // Manual relations get a different text that names only the scheme,
                            // without the per-user reason.
                            cancelReason = String.format(ResManager.loadKDString("不满足:%s动态授权方案，同步删除手工分配的相关角色。",
                                    "DynaSchemeService_0", "hrmp-hrcs-business"), scheme.getName());
                        }
                        relat.setCancelReason(cancelReason);
                        needCancelRelats.add(relat);
                        allNeedCancelRelats.add(relat);
                    }
                }
                // Stored even when empty; doCancelRelats reads this set for every scheme.
                scheme.setNeedCancelRelats(needCancelRelats);
            } catch (Exception ex) {
                // Unlike the assign path, no error map is set on the scheme when an exception is
                // caught.
                LOGGER.error("DynaPermEventPlugin:calSchemeNeedCancelRelat happen_exception,skip the scheme:" + scheme.toString(), ex);
                // 平台用户未就绪时重新抛出
                DynaPermCommonService.rethrowIfPlatformUserNotReady(ex);
            }
        }
    }

    /**
     * 计算方案需要检查是否需要收回的用户角色关系。
     */
    private static List<UserRoleRelat> calSchemeNeedCheckCancelRelats(DynaScheme cancelScheme, List<PersonInfo> schemePersonInfos) {
        // 步骤1：获取方案角色ID
        List<SceneRoleInfo> roleList = cancelScheme.getRoleList();
        // No roles, no persons or no user ids each return an empty list, so the caller's loop does
        // nothing for that scheme.
        if (HRCollUtil.isEmpty(roleList)) {
            LOGGER.info("DynaPermEventPlugin:calSchemeNeedCheckCancelRelats scheme id={} don't have role, return", cancelScheme.getId());
            return Lists.newArrayList();
        }
        Set<String> schemeRoleIds = roleList.stream().map(SceneRoleInfo::getRoleId).collect(Collectors.toSet());

        // 步骤2：获取方案人员信息
        Long cancelPersonItemId = cancelScheme.getCancelPersonItemId();
        if (HRCollUtil.isEmpty(schemePersonInfos)) {
            LOGGER.info("DynaPermEventPlugin:calSchemeNeedCheckCancelRelats scheme id={} cancelPersonItemId={} don't have person, return", cancelScheme.getId(), cancelPersonItemId);
            return Lists.newArrayList();
        }
        // 步骤3：查询范围的用户
        Set<Long> needCheckUserIds = Sets.newHashSetWithExpectedSize(16);
        for (PersonInfo personInfo : schemePersonInfos) {
            // Null persons and persons without a user id are left out of the query.
            if (personInfo != null && personInfo.getUserId() != null) {
                needCheckUserIds.add(personInfo.getUserId());
            }
        }
        if (HRCollUtil.isEmpty(needCheckUserIds)) {
            LOGGER.info("DynaPermEventPlugin:calSchemeNeedCheckCancelRelats scheme id={} don't have userId, return", cancelScheme.getId());
            return Lists.newArrayList();
        }

        // 步骤4：查询需要检查是否收回的用户角色关系
        String userField = "user.id";
        String roleField = "role.id";
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        // One query per scheme with both in filters applied together; scheme.id and scheme.boid
        // are read so the caller can tell manual relations from scheme-made ones.
        DynamicObjectCollection mayCancelRelats = relatHelper.queryOriginalCollection(
                "id,permfile.id,user.id,role.id,customenable,validstart,validend,assigntype,scheme.id,scheme.boid,sourcetype",
                new QFilter[]{new QFilter(userField, "in", needCheckUserIds),
                        new QFilter(roleField, "in", schemeRoleIds)});
        if (HRCollUtil.isEmpty(mayCancelRelats)) {
            LOGGER.info("DynaPermEventPlugin:calSchemeNeedCheckCancelRelats scheme id={} don't have relat, return", cancelScheme.getId());
            return Lists.newArrayList();
        }
        List<UserRoleRelat> needCheckRelatList = Lists.newArrayListWithExpectedSize(mayCancelRelats.size());
        for (DynamicObject relatDyna : mayCancelRelats) {
            UserRoleRelat relatBean = new UserRoleRelat(relatDyna.getLong("id"), relatDyna.getLong("permfile.id"),
                    relatDyna.getLong("user.id"), relatDyna.getString("role.id"));
            relatBean.setValidStart(relatDyna.getDate("validstart"));
            relatBean.setValidEnd(relatDyna.getDate("validend"));
            relatBean.setSourceType(relatDyna.getString("sourcetype"));
            relatBean.setSchemeId(relatDyna.getLong("scheme.id"));
            relatBean.setSchemeBoid(relatDyna.getLong("scheme.boid"));
            relatBean.setCustomRange(relatDyna.getBoolean("customenable"));
            needCheckRelatList.add(relatBean);
        }
        return needCheckRelatList;
    }

    /**
     * 收集人员不满足原因
     */
    private static String collectNoMatchReason(PersonInfo personInfo) {
        // Reads the assignment set as it stands after matching; with none, the person-level
        // message is returned, otherwise failed assignments' messages are joined with a trailing
        // space, e.g. "A" and "B" give "A B ", and an all-matched set gives an empty string.
        Set<AssignmentInfo> assignmentInfoSet = personInfo.getAssignmentInfoSet();
        if (HRCollUtil.isEmpty(assignmentInfoSet)) {
            return personInfo.getMatchRuleMsg();
        }
        StringBuilder sb = new StringBuilder();
        for (AssignmentInfo assignmentInfo : assignmentInfoSet) {
            if (!assignmentInfo.getIsMatchRule()) {
                sb.append(assignmentInfo.getMatchRuleMsg()).append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Needs calSchemeNeedCancelRelats to have run first, since it reads each scheme's
     * needCancelRelats; every revoked relation adds its user and a cancel record built from the
     * relation and its scheme to the apply record.
     */
    private static void doCancelRelats(DynaPermConsumeContext context, List<DynaScheme> schemeList, ApplyRecord applyRecord) {
        Set<UserRoleRelat> allNeedCancelRelats = Sets.newHashSetWithExpectedSize(16);
        HashMap<Long, DynaScheme> relateIdSchemeMap = Maps.newHashMapWithExpectedSize(16);
        for (DynaScheme scheme : schemeList) {
            Set<UserRoleRelat> needCancelRelats = scheme.getNeedCancelRelats();
            allNeedCancelRelats.addAll(needCancelRelats);
            for (UserRoleRelat relat : needCancelRelats) {
                // 记录收回关系ID与方案的映射
                relateIdSchemeMap.put(relat.getId(), scheme);
                applyRecord.getUserSet().add(relat.getUserId());
                applyRecord.getCancelRdList().add(DynaApplyRecordService.buildCancelRecord(relat, scheme));
            }
        }
        // Ids go through a set so each relation is passed once to the single cancel call.
        Set<Long> allNeedCancelRelatIds = allNeedCancelRelats.stream().map(UserRoleRelat::getId).collect(Collectors.toSet());
        // 收回所有用户角色关系
        DynaRoleService.cancelUserRole(context, allNeedCancelRelatIds, relateIdSchemeMap);
    }

}
