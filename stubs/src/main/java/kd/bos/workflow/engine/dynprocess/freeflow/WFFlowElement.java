/* Stand-in for the workflow engine (a whole other program): one element of a process definition. */
package kd.bos.workflow.engine.dynprocess.freeflow;

public class WFFlowElement {

    private final String id;
    private final String type;

    public WFFlowElement(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
