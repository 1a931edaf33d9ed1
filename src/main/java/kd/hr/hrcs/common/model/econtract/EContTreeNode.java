/*
 * One node of the value-object tree as the field-mapping custom control receives it (serialized
 * to JSON): key and title, whether a filter is configured ("0"/"1"), the parent's key and the
 * children; the tree built for display also carries the node's entity, its parent's entity and
 * its entry.
 */
package kd.hr.hrcs.common.model.econtract;

import java.util.List;

public class EContTreeNode {

    private String key;
    private String title;
    private String hasConfigFilter;
    private String parentId;
    private List<EContTreeNode> children;
    private String entityNumber;
    private String parentEntityNumber;
    private String isEntry;
    private String entryNumber;

    public EContTreeNode() {
    }

    public EContTreeNode(String id, String text, String entityNumber, String parentId, String parentEntityNumber,
            String isEntry, String entryNumber) {
        this.key = id;
        this.title = text;
        this.entityNumber = entityNumber;
        this.parentId = parentId;
        this.parentEntityNumber = parentEntityNumber;
        this.isEntry = isEntry;
        this.entryNumber = entryNumber;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getHasConfigFilter() {
        return hasConfigFilter;
    }

    public void setHasConfigFilter(String hasConfigFilter) {
        this.hasConfigFilter = hasConfigFilter;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public List<EContTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<EContTreeNode> children) {
        this.children = children;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getParentEntityNumber() {
        return parentEntityNumber;
    }

    public String getIsEntry() {
        return isEntry;
    }

    public String getEntryNumber() {
        return entryNumber;
    }
}
