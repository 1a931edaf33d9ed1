/*
 * One dimension value of a data range: a plain value (valueType "1") or a dynamic condition ("2").
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;

/**
 * This class is Serializable with a fixed serialVersionUID of 1L, so stored instances still read
 * back after a field is added, but changing a field's type breaks reading older data. There is no
 * equals override, so list lookups match by identity.
 */
public class DimValueBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimId;
    private String dimCode;
    private String dimVal;
    private boolean all;
    private boolean containsSub;
    private Long structProjectId;
    private String valueType;
    private Long dynacondId;

    public DimValueBean() {
    }

    /**
     * Sets only the dimension and its value. all and containsSub stay false, and the other fields
     * stay null until set.
     */
    public DimValueBean(Long dimId, String dimVal) {
        this.dimId = dimId;
        this.dimVal = dimVal;
    }

    public DimValueBean(Long dimId, String dimVal, boolean all) {
        this(dimId, dimVal);
        this.all = all;
    }

    /**
     * Each longer constructor calls the shorter one first. For example, DimValueBean(5L, "x",
     * true, 9L) ends with dimId 5, dimVal "x", all true and structProjectId 9. containsSub,
     * valueType, dynacondId and dimCode can only be set through setters, and dimCode has no getter
     * here.
     */
    public DimValueBean(Long dimId, String dimVal, boolean all, Long structProjectId) {
        this(dimId, dimVal, all);
        this.structProjectId = structProjectId;
    }

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public void setDimCode(String dimCode) {
        this.dimCode = dimCode;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public Long getDynacondId() {
        return dynacondId;
    }

    public void setDynacondId(Long dynacondId) {
        this.dynacondId = dynacondId;
    }
}
