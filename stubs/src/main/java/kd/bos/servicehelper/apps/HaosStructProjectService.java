/*
 * Stand-in for the org app's structure-project service: the projects configured for an entity's
 * field are the "haos_structprojectcfg" records of the store (entitytype: the entity number,
 * propkey, structproject), each answered with its id and otclassify from "haos_structproject".
 */
package kd.bos.servicehelper.apps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HaosStructProjectService implements DispatchServiceHelper.ServiceHandler {

    @Override
    public Object invoke(String methodName, Object[] params) {
        List<Map<String, Object>> configs = new ArrayList<>();
        switch (methodName) {
            case "batchQueryStructProConfig":
                ((Map<?, ?>) params[0]).forEach((entity, props) -> {
                    Object propKeys = ((Map<?, ?>) props).get("propkey");
                    for (Object propKey : propKeys == null ? Collections.emptyList() : (List<?>) propKeys) {
                        configs.add(config((String) entity, (String) propKey));
                    }
                });
                return configs;
            case "queryStructProConfig":
                configs.add(config((String) params[0], (String) params[1]));
                return configs;
            default:
                return AppServices.unknown("IHAOSStructProjectService", methodName);
        }
    }

    private static Map<String, Object> config(String entity, String propKey) {
        List<Object> projectIds = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper("haos_structprojectcfg").queryOriginalArray("structproject",
                new QFilter[]{new QFilter("entitytype", "=", entity), new QFilter("propkey", "=", propKey)}, "id")) {
            projectIds.add(row.getLong("structproject"));
        }
        List<Map<String, Object>> projects = new ArrayList<>();
        for (Object id : projectIds) {
            DynamicObject project = new HRBaseServiceHelper("haos_structproject").queryOriginalOne("id,otclassify",
                    new QFilter[]{new QFilter("id", "=", id)});
            if (project != null) {
                Map<String, Object> projectMap = new HashMap<>();
                projectMap.put("id", project.getLong("id"));
                projectMap.put("otclassify", project.get("otclassify") == null ? null : project.getLong("otclassify"));
                projects.add(projectMap);
            }
        }
        Map<String, Object> config = new HashMap<>();
        config.put("entitytype", entity);
        config.put("propkey", propKey);
        config.put("structproject", projects);
        return config;
    }
}
