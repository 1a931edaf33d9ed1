/*
 * What differs between the project-team employee and org strategies: their data helper, org type,
 * business object and the admin-org strategy entity their parents use.
 */
package kd.hr.hrcs.bussiness.service;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StrategyProp {

    private HRBaseServiceHelper serviceHelper;
    private Long orgTypeId;
    private Long businessObjectId;
    private String parentStrategyEntity;

    public HRBaseServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    public void setServiceHelper(HRBaseServiceHelper serviceHelper) {
        this.serviceHelper = serviceHelper;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public void setOrgTypeId(Long orgTypeId) {
        this.orgTypeId = orgTypeId;
    }

    public Long getBusinessObjectId() {
        return businessObjectId;
    }

    public void setBusinessObjectId(Long businessObjectId) {
        this.businessObjectId = businessObjectId;
    }

    public String getParentStrategyEntity() {
        return parentStrategyEntity;
    }

    public void setParentStrategyEntity(String parentStrategyEntity) {
        this.parentStrategyEntity = parentStrategyEntity;
    }
}
