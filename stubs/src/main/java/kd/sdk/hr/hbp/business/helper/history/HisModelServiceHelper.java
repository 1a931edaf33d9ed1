/* Stand-in for the HR base layer: whether an entity is built on the history-model template (set by the host's part). */
package kd.sdk.hr.hbp.business.helper.history;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class HisModelServiceHelper {

    private static final Set<String> HIS_MODEL_ENTITIES = ConcurrentHashMap.newKeySet();

    /** Setup member for the host's part: marks (or unmarks) an entity as a history-model entity. */
    public static void setHisModel(String entityNumber, boolean hisModel) {
        if (hisModel) {
            HIS_MODEL_ENTITIES.add(entityNumber);
        } else {
            HIS_MODEL_ENTITIES.remove(entityNumber);
        }
    }

    public static boolean isInheritHisModelTemplate(String entityNumber) {
        return HIS_MODEL_ENTITIES.contains(entityNumber);
    }
}
