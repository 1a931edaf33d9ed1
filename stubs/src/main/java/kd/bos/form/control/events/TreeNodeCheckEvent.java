/* Stand-in for the host platform: a tree node checked or unchecked by the user. */
package kd.bos.form.control.events;

public class TreeNodeCheckEvent {

    private final Object source;
    private final Object nodeId;
    private final Boolean checked;
    private Object expandedNode;

    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked) {
        this.source = source;
        this.nodeId = nodeId;
        this.checked = checked;
    }

    /** The event of a node checked while it was expanded (expandedNode: that node). */
    public TreeNodeCheckEvent(Object source, Object nodeId, Boolean checked, Object expandedNode) {
        this(source, nodeId, checked);
        this.expandedNode = expandedNode;
    }

    public Object getExpandedNode() {
        return expandedNode;
    }

    public Object getSource() {
        return source;
    }

    public Object getNodeId() {
        return nodeId;
    }

    public Boolean getChecked() {
        return checked;
    }
}
