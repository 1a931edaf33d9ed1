/*
 * A row of the user-role sheet: user, role, permission-file org, validity, custom range, BU function,
 * org range and dimension values.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * All fields start null, and no setter checks its argument, so a row can hold any mix of filled
 * and empty cells.
 */
public class ImportUserDimModel {

    private Integer rowNum;
    private Long userId;
    private String roleId;
    private Long fileOrgId;
    /**
     * validStart and validEnd are stored as given: nothing here requires either to be set or the
     * start to come before the end. Date is mutable and kept by reference, so changing the passed
     * Date changes this model.
     */
    private Date validStart;
    private Date validEnd;
    /**
     * A Boolean, so it has three states (true, false, null); unboxing a null into a boolean throws
     * NullPointerException.
     */
    private Boolean customEnable;
    private Long bucaFuncId;
    /**
     * orgRangeList and orgRangeMapContainsSub are set separately and nothing keeps them in step,
     * so a caller that changes one must update the other itself.
     */
    private List<Long> orgRangeList;
    private Map<String, String> orgRangeMapContainsSub;
    /**
     * The list is stored by reference, so adding to it through the getter changes this row.
     */
    private List<DimValueBean> dimValues;

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getFileOrgId() {
        return fileOrgId;
    }

    public void setFileOrgId(Long fileOrgId) {
        this.fileOrgId = fileOrgId;
    }

    public Date getValidStart() {
        return validStart;
    }

    public void setValidStart(Date validStart) {
        this.validStart = validStart;
    }

    public Date getValidEnd() {
        return validEnd;
    }

    public void setValidEnd(Date validEnd) {
        this.validEnd = validEnd;
    }

    public Boolean getCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(Boolean customEnable) {
        this.customEnable = customEnable;
    }

    public Long getBucaFuncId() {
        return bucaFuncId;
    }

    public void setBucaFuncId(Long bucaFuncId) {
        this.bucaFuncId = bucaFuncId;
    }

    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }

    public void setOrgRangeList(List<Long> orgRangeList) {
        this.orgRangeList = orgRangeList;
    }

    public Map<String, String> getOrgRangeMapContainsSub() {
        return orgRangeMapContainsSub;
    }

    public void setOrgRangeMapContainsSub(Map<String, String> orgRangeMapContainsSub) {
        this.orgRangeMapContainsSub = orgRangeMapContainsSub;
    }

    public List<DimValueBean> getDimValues() {
        return dimValues;
    }

    public void setDimValues(List<DimValueBean> dimValues) {
        this.dimValues = dimValues;
    }
}
