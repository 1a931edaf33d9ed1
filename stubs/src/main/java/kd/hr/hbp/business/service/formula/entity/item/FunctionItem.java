/* Stand-in for the HR base layer's formula designer: the tree node of one function, under the node "FC_<group number>" of its group. */
package kd.hr.hbp.business.service.formula.entity.item;

import kd.bos.dataentity.entity.DynamicObject;

public class FunctionItem extends TreeNodeItem {

    public FunctionItem(String parentId, String id, String name) {
        super(parentId, id, "FUNC", name);
    }

    public static FunctionItem getFunctionItem(DynamicObject function) {
        return new FunctionItem("FC_" + function.getString("group.number"), function.getString("uniqueCode"),
                function.getString("name"));
    }
}
