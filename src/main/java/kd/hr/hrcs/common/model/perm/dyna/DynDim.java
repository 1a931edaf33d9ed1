/*
 * Describes one dimension value by dimension id, an all flag, a structure project id, a
 * containsSub flag, the value string, its type and a dynaCondId. Two comparisons exist: equals and
 * hashCode over all seven fields, and hasExEquals over four of them.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Objects;

/**
 * 维度值
 */
public class DynDim {

    private Long dimId;
    /**
     * Both booleans default to false until set.
     */
    private boolean all;
    private Long structProjectId;
    private boolean containsSub;
    private String dimVal;
    private String valType;
    private Long dynaCondId;

    public Long getDimId() {
        return dimId;
    }

    public void setDimId(Long dimId) {
        this.dimId = dimId;
    }

    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public String getValType() {
        return valType;
    }

    public void setValType(String valType) {
        this.valType = valType;
    }

    public Long getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(Long dynaCondId) {
        this.dynaCondId = dynaCondId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DynDim)) {
            return false;
        }
        DynDim other = (DynDim) o;
        // Objects.equals autoboxes the two booleans, which gives the same result as ==. Any one
        // differing field, dynaCondId included, makes the objects unequal.
        return Objects.equals(dimId, other.dimId)
            && Objects.equals(all, other.all)
            && Objects.equals(structProjectId, other.structProjectId)
            && Objects.equals(containsSub, other.containsSub)
            && Objects.equals(dimVal, other.dimVal)
            && Objects.equals(valType, other.valType)
            && Objects.equals(dynaCondId, other.dynaCondId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimId, all, structProjectId, containsSub, dimVal, valType, dynaCondId);
    }

    /**
     * 排除维度比较：只比较维度、维度值、含下级与结构方案
     */
    public boolean hasExEquals(DynDim other) {
        // Ignores all, valType and dynaCondId. Example: two dims with dimId 7, dimVal "A",
        // containsSub true and the same structProjectId, but dynaCondId 1 versus 2, are unequal by
        // equals yet return true here. A null argument returns false.
        return other != null && Objects.equals(dimId, other.dimId) && Objects.equals(dimVal, other.dimVal)
            && containsSub == other.containsSub && Objects.equals(structProjectId, other.structProjectId);
    }

    @Override
    public String toString() {
        return "DynDim{dimId=" + dimId + ", all=" + all + ", dimVal=" + dimVal + ", containsSub=" + containsSub + ", structProjectId=" + structProjectId + ", valType=" + valType + ", dynaCondId=" + dynaCondId + "}";
    }

}
