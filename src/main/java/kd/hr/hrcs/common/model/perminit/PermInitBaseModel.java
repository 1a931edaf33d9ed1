/*
 * A row of an init import sheet, known by its row number.
 */
package kd.hr.hrcs.common.model.perminit;

public class PermInitBaseModel {

    private Integer rowNum;

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }
}
