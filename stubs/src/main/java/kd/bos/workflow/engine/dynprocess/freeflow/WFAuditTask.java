/* Stand-in for the workflow engine (a whole other program): an audit node of a process definition. */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.HashMap;
import java.util.Map;

public class WFAuditTask extends WFFlowElement implements WFFlowNode {

    private final Map<String, WFExtendAttributeGroup> extAttrGroup = new HashMap<>();

    public WFAuditTask(String id, String type) {
        super(id, type);
    }

    @Override
    public Map<String, WFExtendAttributeGroup> getExtAttrGroup() {
        return extAttrGroup;
    }
}
