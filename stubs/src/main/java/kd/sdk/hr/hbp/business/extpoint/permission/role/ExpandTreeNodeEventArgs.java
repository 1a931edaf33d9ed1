/* Stand-in for the HR SDK: the tree nodes (and the picker's custom parameters) an extension may rework. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

public class ExpandTreeNodeEventArgs {

    private List<TreeNode> treeNodes;
    private Map<String, Object> customParams;

    public List<TreeNode> getTreeNodes() {
        return treeNodes;
    }

    public void setTreeNodes(List<TreeNode> treeNodes) {
        this.treeNodes = treeNodes;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
