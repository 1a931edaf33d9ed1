/*
 * Consumes business events and turns one change record into dynamic permission grants and
 * revocations. handleEvent checks for an enabled scheme and builds a consume context, then, under
 * a distributed lock keyed on the business keys, fills core fields and fetches the matching assign
 * and cancel schemes. It then builds person info and rule parameters, lets the cancel service and
 * then the assign service fill one shared ApplyRecord, and saves it last. Every outcome after the
 * lock is taken goes to the deal-trace log.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event;

import java.util.List;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.dlock.DLock;
import kd.bos.fulltext.common.util.CommonUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaApplyRecordService;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaAssignService;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaCancelService;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaPermCommonService;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaPermDealTraceService;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaPermEventService;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaPersonService;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaRuleParamService;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaSchemeService;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.ApplyRecord;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaScheme;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 动态权限消息订阅类
 */
public class DynaPermEventPlugin implements IEventServicePlugin {

    private static final Log LOGGER = LogFactory.getLog(DynaPermEventPlugin.class);

    @Override
    public Object handleEvent(KDBizEvent kdBizEvent) {
        LOGGER.info("DynaPermEventPlugin:start");
        // 先判断是否有启用的方案
        if (!DynaSchemeService.isExistEnableScheme()) {
            LOGGER.warn("DynaPermEventPlugin:no enable scheme, nodata to process, method end.");
            return null;
        }
        // 消息处理上下文
        DynaPermConsumeContext context = DynaPermEventService.buildConsumeContextByMsg(kdBizEvent);
        if (context == null) {
            LOGGER.warn("DynaPermEventPlugin:buildConsumeContextByMsg is empty, method end.");
            return null;
        }
        List<Long> businessKeys = context.getBusinessKeys();
        // 一次只处理1个
        if (businessKeys != null && businessKeys.size() > 1) {
            LOGGER.warn("DynaPermEventPlugin:businessKeys is more than one, nodata to process, method end.");
            return context;
        }
        // Built from List.toString, so key 42 gives HR_DYNAPERM_EVENTSERVICE_LOCK:[42], a null
        // list gives a key ending in null, and events for the same record contend for one lock.
        String lockKey = "HR_DYNAPERM_EVENTSERVICE_LOCK:" + businessKeys;
        DLock lock = DLock.create(lockKey);
        try {
            // tryLock does not wait: if the key is held, the event is skipped with only a warning,
            // no trace entry, and the context is still returned.
            if (lock.tryLock()) {
                // 设置核心字段
                if (context.isHpfsChgRecord()) {
                    DynaPermEventService.initCoreInfo(context);
                    // Only change-record messages whose chgevent equals 1010 trigger the delay for
                    // the context's employees, and it completes before schemes are looked up.
                    if (context.getChgevent() == 1010L) {
                        // 延迟处理
                        DynaPermEventService.delayProcessing(DynaPermEventService.getEmployeeIdsFromContext(context));
                    }
                }
                // 找到匹配的关联启用方案
                Pair<List<DynaScheme>, List<DynaScheme>> schemePair =
                    DynaSchemeService.getDynaSchemes(context.getSubscriberId());
                // Left holds the schemes that grant roles and right holds those that revoke them;
                // when both are empty, processing stops after writing a trace entry.
                List<DynaScheme> assignSchemeList = schemePair.getLeft();
                List<DynaScheme> cancelSchemeList = schemePair.getRight();
                // 无方案不需要处理
                if (HRCollUtil.isEmpty(assignSchemeList) && HRCollUtil.isEmpty(cancelSchemeList)) {
                    LOGGER.warn(
                        "DynaPermEventPlugin:match assignSchemeList and cancelSchemeList is empty, nodata to process, method end.");
                    context.addDealResult(
                        "DynaPermEventPlugin:match assignSchemeList and cancelSchemeList is empty, nodata to process, method end.");
                    DynaPermDealTraceService.writeDealTraceLog(context);
                    return context;
                }
                // 人员信息增加处理
                if (context.isHpfsChgRecord()) {
                    // True exactly when at least one cancel scheme matched.
                    boolean needAllAssignment = CollectionUtils.isNotEmpty(cancelSchemeList);
                    List<PersonInfo> personInfos =
                        DynaPersonService.buildPersonInfo(context.getNeedDealChangeRecordDyns(), needAllAssignment);
                    // saveApplyRecord later reads these person infos to link each user's bill to
                    // its change record; they are only set for change-record events.
                    context.setPersonInfos(personInfos);
                }
                // 填充方案所需的要素参数
                DynaRuleParamService.setAllRuleParamsToContext(context);
                // 获取申请记录组织
                ApplyRecord applyRecord = DynaApplyRecordService.buildApplyRecord(context);
                // 处理失效
                DynaCancelService.dealCancel(cancelSchemeList, context, applyRecord);
                // 处理生效
                DynaAssignService.dealAssign(assignSchemeList, context, applyRecord);
                // 保存申请记录
                DynaApplyRecordService.saveApplyRecord(context, applyRecord);
                // 写入处理日志
                DynaPermDealTraceService.writeDealTraceLog(context);
            } else {
                // 锁定状态
                LOGGER.warn(
                    "DynaPermEventPlugin:event is locked, lockKey:[{}] , nodata to process, method end.", lockKey);
            }
        } catch (Exception ex) {
            // A failure in the locked section is stored as a failed result with its stack trace
            // and written to the trace log; it escapes only if rethrowIfPlatformUserNotReady
            // rethrows it, otherwise the context is returned.
            LOGGER.error("DynaPermEventPlugin:handleEvent processing error: {}", ex.getMessage(), ex);
            context.setDealFail(
                "DynaPermEventPlugin:result:false,happen_exception:" + CommonUtil.getStackTrace(ex));
            DynaPermDealTraceService.writeDealTraceLog(context);
            // 平台用户未就绪时重新抛出异常
            DynaPermCommonService.rethrowIfPlatformUserNotReady(ex);
        } finally {
            try {
                // Runs on every path, even when tryLock failed; unlock errors are only logged, so
                // they cannot replace the return value or a rethrown exception.
                lock.unlock();
            } catch (Exception e) {
                LOGGER.error("DynaPermEventPlugin:lock.unlock()_occur_exception: {}", CommonUtil.getStackTrace(e));
            }
        }
        return context;
    }
}
