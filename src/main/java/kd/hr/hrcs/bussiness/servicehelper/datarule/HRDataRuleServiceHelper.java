/*
 * Reads the platform's development metadata for the data-rule entity tree: the business clouds
 * (node ids "1_split_<cloud id>"), the apps of a cloud that hold forms, the extension apps of an app
 * and the display names of forms.
 */
package kd.hr.hrcs.bussiness.servicehelper.datarule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;

public class HRDataRuleServiceHelper {

    private static final HRBaseServiceHelper CLOUD_HELPER = new HRBaseServiceHelper("bos_devportal_bizcloud");

    private static final HRBaseServiceHelper APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");

    private static final HRBaseServiceHelper UNIT_REL_FORM_HELPER = new HRBaseServiceHelper("bos_devportal_unitrelform");

    private static final HRBaseServiceHelper ENTITY_OBJECT_HELPER = new HRBaseServiceHelper("bos_entityobject");

    /** The HR permission clouds as tree node data: id "1_split_<cloud id>" and name. */
    public static List<Map<String, String>> getBizCloud() {
        List<String> cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        DynamicObject[] clouds = CLOUD_HELPER.query("id,name", new QFilter[]{new QFilter("id", "in", cloudIds)});
        List<Map<String, String>> result = new ArrayList<>(clouds.length);
        for (DynamicObject cloud : clouds) {
            Map<String, String> node = new LinkedHashMap<>(2);
            node.put("id", "1_split_" + cloud.getString("id"));
            node.put("name", cloud.getLocaleString("name").getLocaleValue());
            result.add(node);
        }
        return result;
    }

    /** Form id (the entity's metadata id) to the entity's display name, for the forms found. */
    public static Map<String, String> getBizObjectName(List<String> formIds) {
        DynamicObject[] entities = ENTITY_OBJECT_HELPER.query("dentityid,name",
                new QFilter[]{new QFilter("dentityid", "in", formIds)});
        Map<String, String> names = new LinkedHashMap<>(entities.length);
        for (DynamicObject entity : entities) {
            names.put(entity.getString("dentityid"), entity.getLocaleString("name").getLocaleValue());
        }
        return names;
    }

    /** The ids of the cloud's apps that hold at least one form. */
    public static List<String> findBizappExistsEntity(String cloudId) {
        DynamicObject[] apps = APP_HELPER.query("id", new QFilter[]{new QFilter("cloud", "=", cloudId)});
        Set<String> appIds = Arrays.stream(apps).map(app -> app.getString("id")).collect(Collectors.toSet());
        DynamicObject[] relForms = UNIT_REL_FORM_HELPER.queryOriginalArray("bizapp",
                new QFilter[]{new QFilter("bizapp", "in", appIds)});
        return Arrays.stream(relForms).map(relForm -> relForm.getString("bizapp")).distinct()
                .collect(Collectors.toList());
    }

    /** A new list of the ids of the apps that extend the given app. */
    public static List<String> getAllExtAppId(String appId) {
        DynamicObject[] extApps = APP_HELPER.query("id", new QFilter[]{new QFilter("masterid", "=", appId)});
        return Arrays.stream(extApps).map(app -> app.getString("id")).collect(Collectors.toCollection(ArrayList::new));
    }
}
