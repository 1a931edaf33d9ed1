/*
 * Scheduled task that runs a batch import into the search index for one sync scheme. It then marks
 * the scheme as initializing and the sync record as batch importing. The job parameters must carry
 * esschemeId and recordId as Long and bizapplytype as String. If the sync record has been deleted
 * since the task was scheduled, nothing is done.
 */
package kd.hr.hrcs.bussiness.service.multientity.impl;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.common.enums.query.EnumQueryEntityReleaseStatus;
import kd.hr.hbp.common.enums.query.EssyncSchemeConfigInitStatus;
import kd.hr.hrcs.bussiness.service.aisearch.EsSyncRecordService;
import kd.hr.hrcs.bussiness.service.aisearch.EsSyncSchemeConfigService;

public class EsReleaseTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(EsReleaseTask.class);

    /**
     * 按数据应用类型批量导入数据到ES，并更新同步方案和同步记录的状态
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("EsReleaseTask_started:map=".concat(map.toString()));
        // These casts depend on the types the scheduling side put in jobParam.
        Long esschemeId = (Long) map.get("esschemeId");
        Long recordId = (Long) map.get("recordId");
        String bizapplytype = (String) map.get("bizapplytype");
        // A deleted record means the release was cancelled, so no import or status change happens.
        if (!EsSyncRecordService.isExists(recordId)) {
            logger.info("EsReleaseTask_deleted:recordId=".concat(String.valueOf(recordId)));
            return;
        }
        // "1" and "2" pick the import service. Any other value imports nothing, but the statuses
        // below are still updated.
        switch (bizapplytype) {
            case "1":
                EsQueryEntityReleaseService.getInstance().batchImportData(esschemeId, null);
                break;
            case "2":
                AISearchEsQueryEntityReleaseService.getInstance().batchImportData(esschemeId, null);
                break;
        }
        // 更新为初始化中
        DynamicObject esschemesave = EsSyncSchemeConfigService.load(esschemeId);
        // Only a scheme that has not started is moved to starting, and other states are left as
        // they are.
        if (EssyncSchemeConfigInitStatus.UNSTART.getStatus().equals(esschemesave.getString("initstate"))) {
            esschemesave.set("initstate", EssyncSchemeConfigInitStatus.STARTING.getStatus());
            EsSyncSchemeConfigService.saveOne(esschemesave);
        }

        DynamicObject record = EsSyncRecordService.load(recordId);
        // Set after the import call has returned.
        record.set("status", EnumQueryEntityReleaseStatus.BATCH_IMPORTING.getStatus());
        EsSyncRecordService.saveOne(record);
    }
}
