/* Stand-in for the host platform: a tree control of a form; keeps its root nodes, expanded and focused node. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class TreeView {

    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private TreeNode focusNode;
    private final List<String[]> childQueries = new ArrayList<>();
    private final List<Object> listeners = new ArrayList<>();
    private kd.bos.form.IFormView view;

    public kd.bos.form.IFormView getView() {
        return view;
    }

    /** Setup member: the view the control belongs to. */
    public void setView(kd.bos.form.IFormView view) {
        this.view = view;
    }

    public void addTreeNodeQueryListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
        listeners.add(listener);
    }

    public void addTreeNodeCheckListener(kd.bos.form.control.events.TreeNodeCheckListener listener) {
        listeners.add(listener);
    }

    /** Asks the client to load the children of a node; kept as (parentId, nodeId). */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        childQueries.add(new String[]{parentId, nodeId});
    }

    public List<String[]> getChildQueries() {
        return childQueries;
    }
    private final java.util.Set<String> checked = new java.util.LinkedHashSet<>();
    private String key;

    public String getKey() {
        return key;
    }

    /** Setup member: the control's key on its form. */
    public void setKey(String key) {
        this.key = key;
    }

    public void checkNodes(List<TreeNode> checkNodes) {
        for (TreeNode node : checkNodes) {
            checked.add(node.getId());
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    /** The ids of the checked nodes. */
    public java.util.Set<String> getCheckedNodeIds() {
        return checked;
    }

    /** Removes the node (and its subtree) from the tree. */
    public void deleteNode(String nodeId) {
        remove(nodes, nodeId);
    }

    private static boolean remove(List<TreeNode> level, String id) {
        if (level == null) {
            return false;
        }
        if (level.removeIf(node -> id.equals(node.getId()))) {
            return true;
        }
        for (TreeNode node : level) {
            if (remove(node.getChildren(), id)) {
                return true;
            }
        }
        return false;
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    /** Adds each node below its parent already in the tree, or as a root when the parent is not there. */
    public void addNodes(List<TreeNode> newNodes) {
        for (TreeNode node : newNodes) {
            TreeNode parent = find(nodes, node.getParentid());
            if (parent == null) {
                nodes.add(node);
            } else {
                parent.addChild(node);
            }
        }
    }

    /** Clicks a node as the user would; the clicked node gets the focus. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = find(nodes, nodeId);
        if (node != null) {
            focusNode = node;
        }
    }

    /** The root nodes, with their children below them. */
    public List<TreeNode> getRootNodes() {
        return nodes;
    }

    private static TreeNode find(List<TreeNode> level, String id) {
        if (level == null || id == null) {
            return null;
        }
        for (TreeNode node : level) {
            if (id.equals(node.getId())) {
                return node;
            }
            TreeNode found = find(node.getChildren(), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        this.focusNode = node;
    }

    public TreeState getTreeState() {
        java.util.Map<String, Object> focus = new java.util.HashMap<>();
        if (focusNode != null) {
            focus.put("id", focusNode.getId());
            focus.put("text", focusNode.getText());
            focus.put("parentid", focusNode.getParentid());
        }
        return new TreeState(focus, new ArrayList<>(checked));
    }
}
