/*
 * The root of the data-rule entity tree: id "1010", open, with the clouds below it.
 */
package kd.hr.hrcs.bussiness.servicehelper.datarule;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;

public class HRDataRuleTreeSearchServiceHelper {

    public static TreeNode buildRootNode() {
        TreeNode rootNode = new TreeNode("", "1010",
                ResManager.loadKDString("全部", "HRDataRuleTreeSearchServiceHelper_0", "hrmp-hrcs-business", new Object[0]), true);
        rootNode.setIsOpened(true);
        return rootNode;
    }
}
