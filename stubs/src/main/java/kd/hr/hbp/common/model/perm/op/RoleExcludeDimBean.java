/* Stand-in for the HR base layer: one dimension of a role exclusion group. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class RoleExcludeDimBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String buCaFunc;
    private String groupId;
    private String dimId;
    private String dimNumber;
    private boolean all;
    private int index;
    private java.util.List<RoleExcludeDimValueBean> dimValueItems;

    public String getBuCaFunc() {
        return buCaFunc;
    }

    public void setBuCaFunc(String buCaFunc) {
        this.buCaFunc = buCaFunc;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDimId() {
        return dimId;
    }

    public void setDimId(String dimId) {
        this.dimId = dimId;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public java.util.List<RoleExcludeDimValueBean> getDimValueItems() {
        return dimValueItems;
    }

    public void setDimValueItems(java.util.List<RoleExcludeDimValueBean> dimValueItems) {
        this.dimValueItems = dimValueItems;
    }
}
