/*
 * Click handler for the permission sync task in the scheduler UI. Once the task has ended, it
 * reads the result map SyncPermFilesTask left in the hrcs cache, clears the task and both cache
 * keys, and shows the created and effective counts, or the error of a failed run. While the task is still running, it opens the
 * hrcs_syncprocess progress form on the parent view, or shows a message if that view is gone.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRStringUtils;

public class SyncPermFilesTaskClick extends AbstractTaskClick {

    @Override
    public void click(ClickEventArgs evt) {
        TaskInfo taskInfo = this.queryTask();
        IFormView parentView = this.getParentView();
        if (taskInfo.isTaskEnd()) {
            IHRAppCache appCache = HRAppCache.get("hrcs");
            // Same key as in SyncPermFilesTask.buildRspResult, so the result is found only when
            // the clicking user's id matches the one the task saw.
            Map<String, Object> rspMap = (Map)appCache.get("syncPermFilesTask" + RequestContext.get().getCurrUserId(), HashMap.class);
            // The cache entries are cleared right after reading, so a second click on an ended
            // task finds no result map.
            evt.setClearTask(true);
            appCache.put("syncPermFilesTaskId", null);
            appCache.put("syncPermFilesTask" + RequestContext.get().getCurrUserId(), null);
            // A failed run shows its error instead of the counts.
            if (Boolean.FALSE.equals(rspMap.get("success"))) {
                String failMsg = String.format(ResManager.loadKDString("按组织分配生成失败：%s", "SyncPermFilesTaskClick_2", "hrmp-hrcs-business", new Object[0]), rspMap.get("errorInfo"));
                this.getMainView().showConfirm(failMsg, MessageBoxOptions.OK);
                return;
            }
            Object newCount = rspMap.get("newCount");
            Object updCount = rspMap.get("updCount");

            // newCount fills %1$s and updCount fills %2$s in the localized message.
            String successMsg = String.format(ResManager.loadKDString("按组织分配生成全部成功，本次共创建%1$s 条，生效 %2$s 条。", "SyncPermFilesTaskClick_0", "hrmp-hrcs-business", new Object[0]), newCount, updCount);
            this.getMainView().showConfirm(successMsg, MessageBoxOptions.OK);
        } else if (parentView == null) {
            this.getMainView().showMessage(ResManager.loadKDString("任务页面已关闭，无法打开进度界面。", "SyncPermFilesTaskClick_1", "hrmp-hrcs-business", new Object[0]));
        } else {
            this.showProgressForm(parentView);
        }

    }

    private void showProgressForm(IFormView view) {
        // Skips when a progress form already exists, so repeated clicks do not stack modal forms.
        if (!this.isExistProgressForm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hrcs_syncprocess");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            if (HRStringUtils.isNotEmpty(this.getJobFormInfo().getCaption())) {
                showParameter.setCaption(this.getJobFormInfo().getCaption());
            }
            showParameter.getCustomParams().put("ServiceAppId", this.getJobFormInfo().getJobInfo().getAppId());
            String jobInfoStr = SerializationUtils.toJsonString(this.getJobFormInfo());
            // The form gets the serialized job info, the task id and the service app id as custom
            // params, plus the job's close callback.
            showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
            showParameter.getCustomParams().put("sch_taskid", this.getTaskId());
            showParameter.setCloseCallBack(this.getJobFormInfo().getCloseCallBack());
            view.showForm(showParameter);
            // Sends the pending form action to the parent view, then stores the new page id as the
            // progress page.
            this.getMainView().sendFormAction(view);
            this.setProgressPageId(showParameter.getPageId());
        }

    }
}
