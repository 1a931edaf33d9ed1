/*
 * Runs as a scheduled background task that copies user permission roles from source users onto
 * target users. execute sends fixed progress steps (0, 5, 10, 20), then doSave reads the task
 * parameters and hands the standard and custom role lists to RoleMemberAssignSaveService.
 * busiAfterSave then sends a success notice, and execute finishes by reporting progress 98. Any
 * exception is caught in execute and reported as an error notice instead. setTaskId and stop keep
 * the current task id under one key in the "hrcs" app cache: the first writes it and the second
 * clears it.
 */
package kd.hr.hrcs.bussiness.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 用户权限的复制
 */
public class UserCopyPermTask extends AbstractTask {
    /**
     * Cache key under which the running task's id is stored; setTaskId writes it and stop clears
     * it.
     */
    private static final String USER_COPYPERM_TASK_ID = "userCopyPermTaskId";
    private static final Log log = LogFactory.getLog(UserCopyPermTask.class);
    /**
     * Static, so every instance of this class shares one pool with a single thread.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserCopyPermTask", 1);

    @Override
    public void setTaskId(String id) {
        super.setTaskId(id);
        // Runs after the base class has taken the id, so the cached value always matches the id
        // this task was given.
        IHRAppCache appCache = HRAppCache.get("hrcs");
        appCache.put(USER_COPYPERM_TASK_ID, id);
    }

    @Override
    public void stop() throws KDException {
        super.stop();
        IHRAppCache appCache = HRAppCache.get("hrcs");
        // Overwrites the stored id with null after the base stop logic has run.
        appCache.put(USER_COPYPERM_TASK_ID, null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Progress values only ever go up (0, 5, 10, 20, then 98), so the page's progress bar
        // never moves backward.
        String desc = ResManager.loadKDString("任务执行环节，任务开始执行。", "UserCopyPermTask_0", "hrmp-hrcs-business", new Object[0]);
        this.feedbackProgress(0, desc, null);
        try {
            desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据...", "UserCopyPermTask_1", "hrmp-hrcs-business", new Object[0]);
            int progress = 5;
            this.feedbackProgress(progress, desc, null);
            desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析...", "UserCopyPermTask_2", "hrmp-hrcs-business", new Object[0]);
            progress = 10;
            this.feedbackProgress(progress, desc, null);
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储...", "UserCopyPermTask_3", "hrmp-hrcs-business", new Object[0]);
            progress = 20;
            this.feedbackProgress(progress, desc, null);
            // The stop flag is checked only here, before any role data is written.
            if (this.isStop()) {
                this.stop();
            }

            // 保存
            doSave(map);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载...", "UserCopyPermTask_4", "hrmp-hrcs-business", new Object[0]);
            // Reached only when doSave returns normally; by then busiAfterSave has already sent
            // the success notice.
            progress = 98;
            this.feedbackProgress(progress, desc, null);
        } catch (Exception ex) {
            // Catches failures from parameter casts, JSON parsing and both save calls; the
            // exception is logged and not rethrown, so the caller only sees the errorNotice
            // payload, which is sent without showTime.
            log.error("UserCopyPermTask.execute error" , ex);
                this.wrapFeedBack(false, "errorNotice",
                ResManager.loadKDString("用户权限复制失败，请检查权限设置。", "UserCopyPermTask_5", "hrmp-hrcs-business", new Object[0]),
                        (Integer) null);
        }
    }

    /**
     * Expects these keys: sourceUserRoleId as a List of String, customSourceUserRoleId as a JSON
     * array string, targetUserId as a List of Long, and optional startDate/endDate as
     * epoch-millisecond Longs. A value of another type throws ClassCastException, which execute
     * catches.
     */
    private void doSave(Map<String, Object> params) {
        // 获取任务参数中的值
        List<String> sourceUserRoleId = (List<String>)params.get("sourceUserRoleId");
        List<Pair<String, Long>> customSourceUserRoleId = Lists.newArrayListWithExpectedSize(16);
        // Every key/value pair of every JSON object becomes one Pair. For example,
        // [{"r1":v1},{"r2":v2,"r3":v3}] yields three pairs, and each value must already be a Long
        // for the cast below.
        List<Map> customSourceUserRole = JSONObject.parseArray((String)params.get("customSourceUserRoleId"), Map.class);
        for(Map mapList:customSourceUserRole){
            for(Object entry:mapList.entrySet()){
                customSourceUserRoleId.add(Pair.of(String.valueOf(((Map.Entry) entry).getKey()), (Long)((Map.Entry) entry).getValue()));
            }
        }

        List<Long> targetUserId = (List<Long>)params.get("targetUserId");
        Object startDateObj = params.get("startDate");
        Object endDateObj = params.get("endDate");

        Date startDate = null;
        Date endDate = null;
        // A missing date stays null and is passed to both save calls as null.
        if (Objects.nonNull(startDateObj)) {
            startDate = new Date((Long)startDateObj);
        }
        if (Objects.nonNull(endDateObj)) {
            endDate = new Date((Long)endDateObj);
        }

        // Standard roles are saved before custom ones, with the same targets, dates, operation tag
        // and entity. If the first call throws, the custom save and the success notice are both
        // skipped.
        RoleMemberAssignSaveService.saveUserPermRole(sourceUserRoleId, targetUserId, startDate, endDate,
                "userRoleCopy", "hrcs_userpermfile");
        RoleMemberAssignSaveService.saveUserPermRoleCustom(customSourceUserRoleId, targetUserId, startDate, endDate,
                "userRoleCopy", "hrcs_userpermfile");
        busiAfterSave(params);
    }

    /**
     * 数据存储的进度反馈到页面上
     * @param progress 数值型的进度
     * @param target   进度上限，达到后不再递增
     * @return 进度
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储中，请稍后...", "UserCopyPermTask_6", "hrmp-hrcs-business", new Object[0]);
        // Adds one per call until target is reached and then stays there. For example, progress 30
        // with target 32 gives 31, 32, 32 on repeated calls; callers must pass the returned value
        // back in.
        if (progress < target) {
            progress += 1;
        }

        this.feedbackProgress(progress, desc, (Map) null);
        return progress;
    }

    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        // showTime is added only when non-null, so the error path sends three keys and the success
        // path sends four.
        HashMap<String, Object> result = new HashMap();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }

        this.feedbackCustomdata(result);
    }

    /**
     * 保存完成后的任务反馈处理
     * @param params   任务参数
     */
    private void busiAfterSave(Map<String, Object> params) {
        // The success notice carries showTime 3000; params is received but not read.
        this.wrapFeedBack(true, "successNotice",
                ResManager.loadKDString("用户权限复制成功。", "UserCopyPermTask_7", "hrmp-hrcs-business", new Object[0]), 3000);

    }
}
