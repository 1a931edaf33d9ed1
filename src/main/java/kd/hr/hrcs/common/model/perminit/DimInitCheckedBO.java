/*
 * One dimension column of a role dimension row: the dimension, its sheet column and whether it is marked.
 */
package kd.hr.hrcs.common.model.perminit;

public class DimInitCheckedBO {

    private String dimName;
    private Integer colNum;
    private Long dimId;
    private Boolean check;

    public String getDimName() {
        return dimName;
    }

    public void setDimName(String dimName) {
        this.dimName = dimName;
    }

    public void setColNum(Integer colNum) {
        this.colNum = colNum;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public Boolean getCheck() {
        return check;
    }

    public void setCheck(Boolean check) {
        this.check = check;
    }
}
