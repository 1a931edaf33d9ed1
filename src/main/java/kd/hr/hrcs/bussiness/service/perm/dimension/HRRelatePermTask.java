/*
 * Long-running task that syncs role permissions, either for all relations or for a caller's
 * selection, and returns its outcome as the task's custom data. execute reports 20% progress, runs
 * deal and hands back its result map. With a syncAll key, deal passes the whole job and this task
 * to PermRtSyncService.syncAllRtPermRole. Otherwise it resets isassign on the selected
 * hrcs_permrelatcfg rows, parses the roleInfo JSON into a role-to-permissions map and passes it to
 * syncRolePerm.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;

@ExcludeFromJacocoGeneratedReport
public class HRRelatePermTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(HRRelatePermTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(20, null, null);
        feedbackCustomdata(deal(map));
    }

    private HashMap<String, Object> deal(Map<String, Object> map) {
        HashMap<String, Object> result = new HashMap<>(16);
        long startTime = System.currentTimeMillis();
        // Only the presence of syncAll counts; its value is never read, so even a false value
        // starts a full sync.
        if (map.containsKey("syncAll")) {
            // 同步所有
            PermRtSyncService.syncAllRtPermRole(this);
            LOGGER.info("syncAllRtPermRole cost time:{} ", System.currentTimeMillis() - startTime);
        } else {
          LOGGER.info("syncRolePerm");
            // 同步选中行对应的角色权限
            Object roleInfo = map.get("roleInfo");
            Object selRow = map.get("selRow");
            if (Objects.nonNull(selRow)) {
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelatcfg");
                // selRow supplies the ids for an in filter; the rows found are reset to isassign 0
                // and their number is returned as updateCount.
                QFilter filter = new QFilter("id", "in", selRow);
                DynamicObject[] rows = serviceHelper.query("id,isassign", new QFilter[] {filter});
                Arrays.stream(rows).forEach(it -> it.set("isassign", "0"));
                serviceHelper.update(rows);
                result.put("updateCount", rows.length);
            }
            // roleInfo must be a JSON string, since it is cast to String before parsing.
            LinkedHashMap<String, List<Map<String, Object>>> resultRolePermMap = (LinkedHashMap) SerializationUtils.fromJsonString((String)roleInfo, Map.class);
            // String.valueOf turns a missing count into the text null rather than failing.
            result.put("roleCount", String.valueOf(map.get("roleCount")));
            result.put("permCount", String.valueOf(map.get("permCount")));
            IHRAppCache appCache = HRAppCache.get("hrcs");
            // The isCanel entry in the hrcs app cache is reset to n before the sync starts, so a
            // value left by an earlier run does not carry over.
            appCache.put("isCanel", "n");
            PermRtSyncService.syncRolePerm(resultRolePermMap);
            // The elapsed time covers the isassign update as well as the sync.
            LOGGER.info("syncRolePerm cost time:{}", System.currentTimeMillis() - startTime);
        }
        result.put("success", "true");
        return result;
    }

    /**
     * Public wrapper around feedbackProgress, so code outside the task that is given this instance
     * can report progress.
     */
    public void feedbackProgressPub(int progress, String desc, Map<String, Object> customData) {
        this.feedbackProgress(progress, desc, customData);
    }

}
