/*
 * Helpers for the permission trees (cloud > app > entity > permission item). Node ids end with
 * "#cloud", "#app", "#entity" or "#permItem", which gives a node's level.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class PermTreeUtil {

    private PermTreeUtil() {
    }

    /** A copy of the node and, recursively, of its children. */
    public static TreeNode copyNewTreeNode(TreeNode node) {
        TreeNode copy = new TreeNode(node.getParentid(), node.getId(), node.getText());
        copy.setLongNumber(node.getLongNumber());
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            List<TreeNode> copies = new ArrayList<>(children.size());
            for (TreeNode child : children) {
                copies.add(copyNewTreeNode(child));
            }
            copy.setChildren(copies);
        }
        return copy;
    }

    /** 1 for a cloud, 2 for an app, 3 for an entity, 4 for a permission item, 0 otherwise. */
    public static int getTreeNodeLevel(String nodeId) {
        if (nodeId == null) {
            return 0;
        }
        if (nodeId.endsWith("#cloud")) {
            return 1;
        }
        if (nodeId.endsWith("#app")) {
            return 2;
        }
        if (nodeId.endsWith("#entity")) {
            return 3;
        }
        if (nodeId.endsWith("#permItem")) {
            return 4;
        }
        return 0;
    }
}
