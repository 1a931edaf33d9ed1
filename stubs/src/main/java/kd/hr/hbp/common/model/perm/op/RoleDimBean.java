/* Stand-in for the HR base layer: one dimension of a role dimension group. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class RoleDimBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String buCaFunc;
    private String groupId;
    private String dimId;
    private String dimName;
    private String dimNumber;
    private String dimShowType;
    private String dimDataSource;
    private boolean all;
    private int index;
    private java.util.List<RoleDimValueBean> dimValueItems;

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

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getDimShowType() {
        return dimShowType;
    }

    public void setDimShowType(String dimShowType) {
        this.dimShowType = dimShowType;
    }

    public String getDimDataSource() {
        return dimDataSource;
    }

    public void setDimDataSource(String dimDataSource) {
        this.dimDataSource = dimDataSource;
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

    public java.util.List<RoleDimValueBean> getDimValueItems() {
        return dimValueItems;
    }

    public void setDimValueItems(java.util.List<RoleDimValueBean> dimValueItems) {
        this.dimValueItems = dimValueItems;
    }
}
