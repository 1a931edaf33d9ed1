/*
 * One value of a dimension in a role's or assignment's range: all values, or one value (with or
 * without subordinates), in a structure project; valType "1" is a fixed value and "2" a dynamic
 * condition (dynaCondId) resolved per user.
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;

/**
 * The class only stores flags and values; nothing here enforces that all, empty, dimVal and
 * containsSub agree, and equals is inherited from Object, so equal contents do not make two
 * instances equal.
 */
public class DimValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean all;
    private String dimVal;
    private boolean containsSub;
    /**
     * An independent flag: setting all or dimVal does not change it, and the caller decides when
     * it is true.
     */
    private boolean empty;
    /**
     * Unlike DimLogModel.structProject, this Long is not normalised to 0L and stays null until
     * setStructProjectId is called.
     */
    private Long structProjectId;
    private String valType;
    private Long dynaCondId;

    public DimValue() {
    }

    /**
     * Sets the first four fields only; structProjectId, valType and dynaCondId remain null after
     * this constructor.
     */
    public DimValue(boolean all, String dimVal, boolean containsSub, boolean empty) {
        this.all = all;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.empty = empty;
    }

    /**
     * Uses the is prefix for its boolean getters, unlike the get-prefixed booleans in the log
     * models.
     */
    public boolean isAll() {
        return all;
    }

    public void setAll(boolean all) {
        this.all = all;
    }

    public String getDimVal() {
        return dimVal;
    }

    public void setDimVal(String dimVal) {
        this.dimVal = dimVal;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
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

    /**
     * Prints every field except empty.
     */
    @Override
    public String toString() {
        // For example, new DimValue(true, null, false, true).toString() gives DimValue{all=true,
        // dimVal=null, containsSub=false, structProjectId=null, valType=null, dynaCondId=null},
        // where the empty flag set to true does not appear.
        return "DimValue{all=" + all + ", dimVal=" + dimVal + ", containsSub=" + containsSub + ", structProjectId="
                + structProjectId + ", valType=" + valType + ", dynaCondId=" + dynaCondId + "}";
    }
}
