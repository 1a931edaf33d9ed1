/*
 * Permission-log model: one org of a business-unit function's data range.
 */
package kd.hr.hrcs.common.constants.perm.log;

/**
 * orgId and buCaFuncId are boxed Longs that stay null with the no-arg constructor; containsSub
 * defaults to false.
 */
public class OrgModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long buCaFuncId;
    private String orgName;
    /**
     * Read through getContainsSub; it is false unless set by the constructor or the setter.
     */
    private boolean containsSub;

    public OrgModel() {
    }

    /**
     * Sets all four fields; orgId and buCaFuncId are both Long, so swapping them still compiles.
     */
    public OrgModel(Long orgId, Long buCaFuncId, String orgName, boolean containsSub) {
        this.orgId = orgId;
        this.buCaFuncId = buCaFuncId;
        this.orgName = orgName;
        this.containsSub = containsSub;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public boolean getContainsSub() {
        return containsSub;
    }

    public void setContainsSub(boolean containsSub) {
        this.containsSub = containsSub;
    }
}
