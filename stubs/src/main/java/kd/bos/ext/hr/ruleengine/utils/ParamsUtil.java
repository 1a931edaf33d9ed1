/*
 * Stand-in for the host's rule-engine extension: a scene's output or input parameters as maps of
 * their fields (number, name, children ...), read from the scene ("brm_scene", entries
 * "outputparams" / "inputparams").
 */
package kd.bos.ext.hr.ruleengine.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ParamsUtil {

    public static List<Map<String, String>> getOutputParam(Long sceneId) {
        return params(sceneId, "outputparams");
    }

    public static List<Map<String, String>> getInputParam(Long sceneId, boolean includeSystem) {
        return params(sceneId, "inputparams");
    }

    private static List<Map<String, String>> params(Long sceneId, String entry) {
        List<Map<String, String>> result = new ArrayList<>();
        DynamicObject scene = new HRBaseServiceHelper("brm_scene").loadSingle(sceneId);
        if (scene != null) {
            for (DynamicObject row : scene.getDynamicObjectCollection(entry)) {
                Map<String, String> map = new HashMap<>();
                for (IDataEntityProperty property : row.getDynamicObjectType().getProperties()) {
                    map.put(property.getName(), row.getString(property.getName()));
                }
                result.add(map);
            }
        }
        return result;
    }
}
