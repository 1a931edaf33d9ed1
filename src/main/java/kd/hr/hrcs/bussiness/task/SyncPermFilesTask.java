/*
 * Background job that calls syncPermFile from IUserRoleService with the labor relation type ids
 * passed in params and leaves the outcome where SyncPermFilesTaskClick reads it. The running task
 * id sits in the hrcs app cache under syncPermFilesTaskId from setTaskId until stop or the end of
 * execute clears it. The result map goes both to the scheduler as custom data and to the cache
 * under syncPermFilesTask plus the current user id.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hrcs.bussiness.service.perm.IUserRoleService;

public class SyncPermFilesTask extends AbstractTask implements IUserRoleService {

    private static final Log LOGGER = LogFactory.getLog(SyncPermFilesTask.class);

    @Override
    public void setTaskId(String taskId) {
        super.setTaskId(taskId);
        IHRAppCache appCache = HRAppCache.get("hrcs");
        // Stored in the hrcs cache next to the scheduler's own id; stop and buildRspResult reset
        // it to null.
        appCache.put("syncPermFilesTaskId", taskId);
    }

    @Override
    public void stop() throws KDException {
        super.stop();

        IHRAppCache appCache = HRAppCache.get("hrcs");
        appCache.put("syncPermFilesTaskId", null);
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        IHRAppCache appCache = HRAppCache.get("hrcs");
        int updTotalCount = 0;
        int newTotalCount = 0;
        boolean isSuccess = true;
        String errorInfo = "";
        try {
            String desc = ResManager.loadKDString("运行中...", "SyncPermFilesTask_0", "hrmp-hrcs-business", new Object[0]);
            // Reports 0 with the localized running text before the sync starts.
            feedbackProgress(0, desc, null);
            List<Long> laborrelTypeIds = (List)params.get("laborrelTypeIds");
            // count[0] is taken as the created total and count[1] as the updated total; on an
            // exception both stay 0.
            int[] count = syncPermFile(laborrelTypeIds);
            newTotalCount = count[0];
            updTotalCount = count[1];
        } catch (Exception exc) {
            isSuccess = false;
            errorInfo = exc.getMessage();
            LOGGER.error("SyncPermFilesTask-execute-fail-errorInfo：", exc);
        } finally {
            // In finally, so a failed run still publishes a result with success false and clears
            // the task id.
            this.buildRspResult(appCache, isSuccess, newTotalCount, updTotalCount, errorInfo);
        }
    }

    private void buildRspResult(IHRAppCache appCache, boolean isSuccess, int newCount, int updCount, String errorInfo) {
        HashMap<String, Object> result = new HashMap(16);
        if (isSuccess) {
            result.put("success", true);
        } else {
            result.put("success", false);
        }

        result.put("newCount", newCount);
        result.put("updCount", updCount);
        result.put("errorInfo", errorInfo);
        this.feedbackCustomdata(result);
        // This key must match the one SyncPermFilesTaskClick builds from its own current user id.
        appCache.put("syncPermFilesTask" + RequestContext.get().getCurrUserId(), result);
        appCache.put("syncPermFilesTaskId", null);
    }

    @Override
    public void feedbackProgress(float progress) {
        String desc = ResManager.loadKDString("运行中...", "SyncPermFilesTask_0", "hrmp-hrcs-business", new Object[0]);
        // Rounds the float progress to an int and reuses the running text, so every progress
        // update carries the same description.
        this.feedbackProgress(Math.round(progress), desc, (Object)null);
    }
}
