/* Stand-in for the host platform: the client state of a tree control (its focused node as id/text/parentid map). */
package kd.bos.form.control;

import java.util.Map;

public class TreeState {

    private final Map<String, Object> focusNode;

    private final java.util.List<String> checkedNodeIds;

    public TreeState(Map<String, Object> focusNode) {
        this(focusNode, new java.util.ArrayList<>());
    }

    public TreeState(Map<String, Object> focusNode, java.util.List<String> checkedNodeIds) {
        this.focusNode = focusNode;
        this.checkedNodeIds = checkedNodeIds;
    }

    public java.util.List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }
}
