/*
 * Scheduled task that grants system-preset permission relations not yet synced to roles, then
 * marks them synced. It loads matching hrcs_permrelat records and flags their entry rows in
 * memory. It then has PermRtSyncService build and apply a role-to-permission map, and persists the
 * flags with one save at the end.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.model.RelatePermInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * HR注册相关权限点到角色LongTime任务
 *
 */
public class HRRelatePermSynTask extends AbstractTask {
  private static Log LOGGER = LogFactory.getLog(HRRelatePermSynTask.class);

  @Override public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    // 查询未同步到角色的系统预置相关性配置，并标记为已同步
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
    DynamicObject[] dynamicObjects = serviceHelper.query(
        "id,entitytype,bizapp,mainpermitem,entryentity.entitytypeid,entryentity.app,entryentity.permitemid,entryentity.issynrole", new QFilter[] {
            // 未同步角色
            new QFilter("entryentity.issynrole", "=", '0'),
            // 系统预置
            new QFilter("entryentity.issyspreset", "=", '1'),
        });
    for (DynamicObject dynamicObject : dynamicObjects) {
      DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
      for (DynamicObject row : dynamicObjectCollection) {
        // The flag is set only in memory here and reaches the database through the save at the
        // end, so if a sync step throws, the records stay unsynced and are picked up again on the
        // next run.
        row.set("issynrole", '1');
      }
    }

    // The pair's key holds the related permissions and its value the main permissions; both are
    // passed to calcRtPermRole.
    Pair<List<RelatePermInfo>, List<RelatePermInfo>> relatePermInfoPair = PermRtSyncService.getRelatePermInfoPair(dynamicObjects);
    List<RelatePermInfo> relatePermInfoList = relatePermInfoPair.getKey();
    List<RelatePermInfo> mainPermInfoList = relatePermInfoPair.getValue();
    LOGGER.info("RelatePermSyn_relatePermInfoList_Size:{}", relatePermInfoList.size());
    // With no related permissions nothing is granted, yet the records are still saved as synced
    // below.
    if (!relatePermInfoList.isEmpty()) {
      Map<String, List<RelatePermInfo>> resultRolePermMap = PermRtSyncService.calcRtPermRole(relatePermInfoList, mainPermInfoList);
      LOGGER.info("RelatePermSyn_resultRolePermMap_Size:{}", resultRolePermMap.size());
      if (!resultRolePermMap.isEmpty()) {
        PermRtSyncService.syncRolePerms(resultRolePermMap);
      }

    }
    serviceHelper.save(dynamicObjects);

  }
  
}
