/*
 * Runs the assignment half of dynamic permission processing: dealAssign records the schemes on the
 * shared context, then calSchemeNeedAssignPermFiles resolves each scheme's persons, keeps those
 * that pass the assignment rules (code "1"), and stores the resulting permission files on the
 * scheme. The filled schemes then go, in that order, through role data range filling, role
 * assignment against the apply record, and saving of relations to the database. State travels on
 * the DynaScheme objects themselves, so each later call depends on the fields the earlier step
 * set. A scheme that fails a step gets an error map under the key "dealScheme fail" instead of
 * results.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hrcs.common.model.perm.AssignmentInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;
import kd.hr.hrcs.common.model.perm.dyna.PermFile;

/**
 * 分配逻辑
 */
public class DynaAssignService {

    private static final Log LOGGER = LogFactory.getLog(DynaAssignService.class);

    /**
     * 分配处理入口
     *
     * @param assignSchemeList 分配方案
     * @param context          上下文
     * @param applyRecord      申请单数据
     */
    public static void dealAssign(List<DynaScheme> assignSchemeList, DynaPermConsumeContext context, ApplyRecord applyRecord) {
        // A null or empty list returns before anything is added to the context, so no assignment,
        // save or result logging happens.
        if (HRCollUtil.isEmpty(assignSchemeList)) {
            LOGGER.info("DynaPermEventPlugin:param assignSchemeList is empty, nodata to process, method end.");
            return;
        }
        // Schemes are put on the context before any per-scheme work, so they stay recorded there
        // even if a scheme later fails.
        LOGGER.info("DynaPermEventPlugin:assignSchemeList:{}", DynaPermLogService.getSchemeSimpleInfo(assignSchemeList));
        // 将分配方案放入到上下文
        context.getAssignSchemeList().addAll(assignSchemeList);

        // 获取计算的上下文参数
        List<PersonInfo> personInfos = context.getPersonInfos();

        // 计算各方案需要分配的权限文件
        calSchemeNeedAssignPermFiles(context, assignSchemeList, personInfos);

        // 处理分配方案的角色数据范围
        DynaSchemeService.fillSchemeRoleDataRange(assignSchemeList);

        // 执行分配
        DynaRoleService.assignSchemeRole(context, assignSchemeList, applyRecord);

        // 执行数据库写入
        DynaRoleService.doSaveRelatsToDb(assignSchemeList);
        // Reached only after the database save returns; personInfos may be null here, so the
        // logged size falls back to 0.
        LOGGER.info("DynaPermEventPlugin:result:true,personSize:{},personInfos:{}",
                personInfos == null ? 0 : personInfos.size(), personInfos);
        LOGGER.info("DynaPermEventPlugin:result:true,schemeList size:{}", assignSchemeList.size());
        DynaPermLogService.writeSchemeListLog(LOGGER, assignSchemeList);
        LOGGER.info("DynaPermEventPlugin:result:true,applyRecord:{}", applyRecord);
    }

    /**
     * 计算所有需要分配的权限文件，以方案维度计算，填充到方案上
     *
     * @param context         上下文
     * @param schemeList      方案列表
     * @param contextPersonInfoS 上下文所有人员信息
     */
    public static void calSchemeNeedAssignPermFiles(DynaPermConsumeContext context, List<DynaScheme> schemeList,
                                                    List<PersonInfo> contextPersonInfoS) {
        // Each scheme has its own try block; a failure stores the stack trace on that scheme and
        // the loop moves on to the next, unless the rethrow call below throws.
        for (DynaScheme scheme : schemeList) {
            try {
                // 步骤1：获取方案分配人员
                Long assignPersonItemId = scheme.getAssignPersonItemId();
                // The final argument is true here, while the cancel path passes false for the same
                // lookup.
                List<PersonInfo> schemePersonInfos = DynaPersonService.getSchemePersonInfosByItemId(
                        context, assignPersonItemId, contextPersonInfoS, true);
                // With no persons the scheme gets only the error map; matched persons and
                // permission files are not set for it.
                if (HRCollUtil.isEmpty(schemePersonInfos)) {
                    String errInfo = String.format(Locale.ROOT, "DynaPermEventPlugin:calSchemeNeedAssignPermFiles Scheme id=%s,name=%s,assignPersonItemId=%s don't have assign person.",
                            scheme.getId(), scheme.getName(), assignPersonItemId);
                    LOGGER.info(errInfo);
                    Map<String, String> errMsg = new HashMap<>(1);
                    errMsg.put("dealScheme fail", errInfo);
                    scheme.setAssignMatchRuleResult(errMsg);
                    continue;
                }
                scheme.setAssignPersonInfos(schemePersonInfos);

                // 步骤2：按分配规则匹配人员
                List<PersonInfo> dealedPersonInfos = DynaSchemeMatchService.schemeMatchRule(context, "1", scheme, schemePersonInfos);

                // 过滤人员信息，只保留符合条件的人员
                List<PersonInfo> matchedPersonInfos = Lists.newArrayListWithExpectedSize(16);
                // A person is kept only if its own flag matched, and its assignment set is then
                // narrowed in place to the matching assignments, e.g. three assignments with one
                // match leave just that one; a null or empty set is kept as is.
                for (PersonInfo personInfo : dealedPersonInfos) {
                    // 不符合规则的不处理
                    if (!personInfo.getIsMatchRule()) {
                        continue;
                    }
                    // 过滤任职信息
                    Set<AssignmentInfo> assignmentInfoSet = personInfo.getAssignmentInfoSet();
                    if (HRCollUtil.isNotEmpty(assignmentInfoSet)) {
                        Set<AssignmentInfo> matchedAssignmentInfoSet = assignmentInfoSet.stream().filter(AssignmentInfo::getIsMatchRule).collect(Collectors.toSet());
                        personInfo.setAssignmentInfoSet(matchedAssignmentInfoSet);
                    }
                    matchedPersonInfos.add(personInfo);
                }
                // When every person failed the rules, the scheme is marked failed the same way as
                // when it had no persons.
                if (HRCollUtil.isEmpty(matchedPersonInfos)) {
                    String errInfo = String.format(Locale.ROOT, "DynaPermEventPlugin:calSchemeNeedAssignPermFiles Scheme id=%s,name=%s,assignPersonItemId=%s don't have matched person.",
                            scheme.getId(), scheme.getName(), assignPersonItemId);
                    LOGGER.info(errInfo);
                    Map<String, String> errMsg = new HashMap<>(1);
                    errMsg.put("dealScheme fail", errInfo);
                    scheme.setAssignMatchRuleResult(errMsg);
                    continue;
                }
                // 可以授权的人员信息放入到方案上
                scheme.setMatchedAssignPersonInfos(matchedPersonInfos);

                // 步骤3：计算需要分配的权限文件
                Set<PermFile> permFiles = DynaPermFileService.geneUserPermFile(matchedPersonInfos);
                // The files arrive as a set, so duplicates by PermFile equality are gone before
                // the list copy is stored.
                scheme.setNeedAssignPermFiles(Lists.newArrayList(permFiles));
            } catch (Exception ex) {
                // The error map holds the full stack trace rather than a short message.
                Map<String, String> errMsg = new HashMap<>(1);
                errMsg.put("dealScheme fail", CommonUtil.getStackTrace(ex));
                scheme.setAssignMatchRuleResult(errMsg);
                LOGGER.error("DynaPermEventPlugin:calSchemeNeedAssignPermFiles happen_exception,skip the scheme:" + scheme.toString(), ex);
                // 平台用户未就绪时重新抛出
                DynaPermCommonService.rethrowIfPlatformUserNotReady(ex);
            }
        }
    }
}
