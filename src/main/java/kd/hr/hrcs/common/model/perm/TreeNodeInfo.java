/* A node of a tree-shaped dimension (org structure or tree basedata): id, parent, long number, children. */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNodeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id, parentId and longStructNumber are final and come only from the constructor.
     */
    private final Long id;
    private final Long parentId;
    private final String longStructNumber;
    /**
     * Starts empty, and getChildren returns this same list, so a tree is built by adding child
     * nodes to it; a node keeps only parentId, with no reference back to its parent object.
     */
    private final List<TreeNodeInfo> children = new ArrayList<>();

    public TreeNodeInfo(Long id, Long parentId, String longStructNumber) {
        this.id = id;
        this.parentId = parentId;
        this.longStructNumber = longStructNumber;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public List<TreeNodeInfo> getChildren() {
        return children;
    }
}
