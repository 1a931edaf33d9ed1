/*
 * Rebuilds strategy data for administrative organisations when the task parameter "type" is
 * "adminorg". The target org ids come from one of two places. The first is a JSON "adminId"
 * parameter that holds an "id". Otherwise they come from every enabled hrcs_empstrentry row whose
 * hrbu is 0. Each id is looked up in haos_adminorghrf7 to get its parent, and one request map per
 * org goes to StrategyApiServiceHelper.batchModifyStrategyByOrg in a single call.
 */
package kd.hr.hrcs.bussiness.strategy.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;

/**
 * 按行政组织批量修复策略数据
 */
public class StrategyDataFixTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Any other type value, or none at all, makes the run do nothing.
        String type = (String) map.get("type");
        if ("adminorg".equals(type)) {
            Object adminId = map.get("adminId");
            Set<Long> ids = Sets.newHashSet();
            // adminId must be JSON text, and a value without an "id" key falls through to the bulk
            // query instead of targeting one org.
            if (adminId != null && JSONObject.parseObject(map.get("adminId").toString()).containsKey("id")) {
                ids.add(JSONObject.parseObject(map.get("adminId").toString()).getLong("id"));
            } else {
                DynamicObjectCollection nonHRBUCollection = new HRBaseServiceHelper("hrcs_empstrentry").queryOriginalCollection("orgteam", new QFilter[]{new QFilter("hrbu", "=", 0).and("enable", "=", "1")});
                if (nonHRBUCollection != null && nonHRBUCollection.size() > 0) {
                    // Column 0 is orgteam, the only field queried, and collecting into a set drops
                    // duplicate org ids.
                    ids.addAll(nonHRBUCollection.stream().map(dy -> {
                        return dy.getLong(0);
                    }).collect(Collectors.toSet()));
                }
            }
            DynamicObjectCollection collection = new HRBaseServiceHelper("haos_adminorghrf7").queryOriginalCollection("id,parentorg", new QFilter[]{new QFilter("id", "in", ids)});
            List<Map<String, Object>> params = Lists.newArrayListWithExpectedSize(collection.size());
            // Each request is marked as a parent change only: orgTypeChange is false and both org
            // type ids are 0, with the org's own id and parent as read from haos_adminorghrf7.
            collection.forEach(dy -> {
                HashMap<String, Object> mapTemp = Maps.newHashMap();
                mapTemp.put("orgTeamId", dy.getLong(0));
                mapTemp.put("parentOrgTeamId", dy.getLong(1));
                mapTemp.put("parentChange", true);
                mapTemp.put("orgTypeChange", false);
                mapTemp.put("orgTypeId", 0L);
                mapTemp.put("oldOrgTypeId", 0L);
                params.add(mapTemp);
            });
            StrategyApiServiceHelper.batchModifyStrategyByOrg(params);
        }
    }
}
