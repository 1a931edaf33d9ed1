/*
 * One org range of an assignment: the HR business-capability function, the org and whether its
 * subordinate orgs are included.
 */
package kd.hr.hrcs.common.model.perminit;

public class OrgRangeBean {

    private final Long bucaFuncId;
    private final Long orgId;
    private final Boolean includeSub;

    public OrgRangeBean(Long bucaFuncId, Long orgId, Boolean includeSub) {
        this.bucaFuncId = bucaFuncId;
        this.orgId = orgId;
        this.includeSub = includeSub;
    }

    public Long getBucaFuncId() {
        return bucaFuncId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }
}
