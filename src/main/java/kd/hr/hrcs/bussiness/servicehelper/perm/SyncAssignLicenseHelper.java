/*
 * Turns imported permission rows into one license-sync model per role, listing the role's distinct
 * users and, per application, the distinct entity numbers it touches. getSyncModel first groups
 * the rows into two maps keyed by role id, then builds one model from each role's entries in both
 * maps.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hrcs.common.model.PermImportModel;
import kd.hr.hrcs.common.model.SyncAssignLicenseModel;

/**
 * 同步角色给用户分配许可的服务
 */
public class SyncAssignLicenseHelper {

    /**
     * 根据导入数据生成许可分配同步模型
     * @param data 导入数据
     * @return 按角色汇总的同步模型数据
     */
    public static List<SyncAssignLicenseModel> getSyncModel(List<PermImportModel> data) {
        if (CollectionUtils.isEmpty(data)) {
            // Null or empty input returns null, not an empty list.
            return null;
        }
        Map<String, Set<Long>> role2UserIds = Maps.newHashMapWithExpectedSize(16);
        Map<String, Map<String, List<String>>> role2AppEntities = Maps.newHashMapWithExpectedSize(16);
        data.forEach(da -> {
            String roleId = da.getRoleId();
            // getOrDefault gives a fresh container only for a new role, and the put stores it, so
            // later rows for that role add to the same set.
            Set<Long> userIds = role2UserIds.getOrDefault(roleId, Sets.newHashSetWithExpectedSize(16));
            userIds.add(da.getUserId());
            role2UserIds.put(roleId, userIds);
            Map<String, List<String>> app2EntityIds =
                    role2AppEntities.getOrDefault(roleId, Maps.newHashMapWithExpectedSize(16));
            List<String> entityIds =
                    app2EntityIds.getOrDefault(da.getAppId(), Lists.newArrayListWithExpectedSize(16));
            // Entity numbers stay unique per application and keep first-seen order; rows (roleA,
            // app1, E1), (roleA, app1, E1) and (roleA, app2, E2) give {app1: [E1], app2: [E2]}.
            if (!entityIds.contains(da.getEntityNumber())) {
                entityIds.add(da.getEntityNumber());
            }
            app2EntityIds.put(da.getAppId(), entityIds);
            role2AppEntities.put(da.getRoleId(), app2EntityIds);
        });
        List<SyncAssignLicenseModel> models = Lists.newArrayListWithCapacity(role2UserIds.size());
        // Every row puts its role into both maps, so role2UserIds.get never misses here; model
        // order follows HashMap iteration, not input order.
        role2AppEntities.forEach((roleId, app2Entities) -> {
            SyncAssignLicenseModel model = new SyncAssignLicenseModel();
            model.setRoleId(roleId)
                    .setUserIds(new ArrayList<>(role2UserIds.get(roleId)))
                    .setAppEntity(app2Entities);
            models.add(model);
        });
        return models;
    }
}
