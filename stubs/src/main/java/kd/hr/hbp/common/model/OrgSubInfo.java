/* Stand-in for the HR base layer: one authorized org, with or without its subordinates; equal by value. */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.Objects;

public class OrgSubInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private boolean containsSub;
    private String longStructNumber;
    private String structNumber;
    private Long structProjectId;

    public OrgSubInfo(Long orgId, boolean containsSub) {
        this.orgId = orgId;
        this.containsSub = containsSub;
    }

    public OrgSubInfo(Long orgId, boolean containsSub, String structNumber, String longStructNumber) {
        this(orgId, containsSub);
        this.longStructNumber = longStructNumber;
        this.structNumber = structNumber;
    }

    public Long getOrgId() {
        return orgId;
    }

    public boolean isContainsSub() {
        return containsSub;
    }

    public String getLongStructNumber() {
        return longStructNumber;
    }

    public void setLongStructNumber(String longStructNumber) {
        this.longStructNumber = longStructNumber;
    }

    public String getStructNumber() {
        return structNumber;
    }

    public void setStructNumber(String structNumber) {
        this.structNumber = structNumber;
    }

    public Long getStructProjectId() {
        return structProjectId;
    }

    public void setStructProjectId(Long structProjectId) {
        this.structProjectId = structProjectId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OrgSubInfo)) {
            return false;
        }
        OrgSubInfo other = (OrgSubInfo) o;
        return containsSub == other.containsSub && Objects.equals(orgId, other.orgId)
                && Objects.equals(structProjectId, other.structProjectId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(orgId, containsSub, structProjectId);
    }

    @Override
    public String toString() {
        return "OrgSubInfo{" + orgId + (containsSub ? "+sub" : "") + ", struct " + structProjectId + "}";
    }
}
