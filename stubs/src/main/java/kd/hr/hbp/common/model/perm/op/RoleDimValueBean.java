/* Stand-in for the HR base layer: one value of a role dimension. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class RoleDimValueBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Boolean adminContainsSub;
    private Boolean containsSub;
    private String dimVale;
    private String valueType;
    private String dynaCondId;
    private String structProjectId;

    public Boolean getAdminContainsSub() {
        return adminContainsSub;
    }

    public void setAdminContainsSub(Boolean adminContainsSub) {
        this.adminContainsSub = adminContainsSub;
    }

    public Boolean getContainsSub() {
        return containsSub;
    }

    public void setContainsSub(Boolean containsSub) {
        this.containsSub = containsSub;
    }

    public String getDimVale() {
        return dimVale;
    }

    public void setDimVale(String dimVale) {
        this.dimVale = dimVale;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getDynaCondId() {
        return dynaCondId;
    }

    public void setDynaCondId(String dynaCondId) {
        this.dynaCondId = dynaCondId;
    }

    public String getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(String structProjectId) {
        this.structProjectId = structProjectId;
    }
}
