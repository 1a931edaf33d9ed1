/* Stand-in for the workflow engine (a whole other program): a node with its extension attribute groups. */
package kd.bos.workflow.engine.dynprocess.freeflow;

import java.util.Map;

public interface WFFlowNode {

    Map<String, WFExtendAttributeGroup> getExtAttrGroup();
}
