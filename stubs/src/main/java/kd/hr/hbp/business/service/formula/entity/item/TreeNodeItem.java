/* Stand-in for the HR base layer's formula designer: one node of the function tree. */
package kd.hr.hbp.business.service.formula.entity.item;

public class TreeNodeItem {

    private final String parentId;
    private final String id;
    private final String type;
    private final String name;

    public TreeNodeItem(String parentId, String id, String type, String name) {
        this.parentId = parentId;
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public String getParentId() {
        return parentId;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
}
