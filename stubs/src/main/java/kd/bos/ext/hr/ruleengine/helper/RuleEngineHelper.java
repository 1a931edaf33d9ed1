/* Stand-in for the host's rule-engine extension: a scene's input parameters, read from the scene ("brm_scene", entry "inputparams"). */
package kd.bos.ext.hr.ruleengine.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class RuleEngineHelper {

    public static DynamicObjectCollection getInputParams(Long sceneId) {
        DynamicObject scene = new HRBaseServiceHelper("brm_scene").loadSingle(sceneId);
        return scene == null ? new DynamicObjectCollection() : scene.getDynamicObjectCollection("inputparams");
    }
}
