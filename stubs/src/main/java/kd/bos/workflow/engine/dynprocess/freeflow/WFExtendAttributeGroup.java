/* Stand-in for the workflow engine (a whole other program): a group of extension attributes of a node. */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.HashMap;
import java.util.Map;

public class WFExtendAttributeGroup {

    private final boolean groupEnable;
    private final Map<String, Object> extAttrValue = new HashMap<>();

    public WFExtendAttributeGroup(boolean groupEnable) {
        this.groupEnable = groupEnable;
    }

    public boolean isGroupEnable() {
        return groupEnable;
    }

    public Map<String, Object> getExtAttrValue() {
        return extAttrValue;
    }
}
