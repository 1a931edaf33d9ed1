/*
 * Stand-in for the HR base layer: one value of a dimension in a dimension group (the value, its
 * structure project, its type, the dynamic condition for type "2", and the all / include-sub flags).
 */
package kd.hr.hbp.common.model.perm;

import java.io.Serializable;

public class DimValueParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean all;
    private String dimVal;
    private boolean containsSub;
    private Long structProject;
    private String valType;
    private Long dynaCondId;

    public DimValueParam() {
    }

    public DimValueParam(boolean all, String dimVal, boolean containsSub, Long structProject) {
        this.all = all;
        this.dimVal = dimVal;
        this.containsSub = containsSub;
        this.structProject = structProject;
    }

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

    public void setContainsSub(Boolean containsSub) {
        this.containsSub = Boolean.TRUE.equals(containsSub);
    }

    public Long getStructProject() {
        return structProject;
    }

    public void setStructProject(Long structProject) {
        this.structProject = structProject;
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
}
