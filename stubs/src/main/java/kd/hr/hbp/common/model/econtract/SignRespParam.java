/* Stand-in for the HR base layer: the answer of the e-contract signing services. */
package kd.hr.hbp.common.model.econtract;

import java.io.Serializable;

public class SignRespParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String contractNo;
    private String handSignUrl;
    private ContractView sealInfo;

    public SignRespParam(String contractNo) {
        this.contractNo = contractNo;
    }

    public String getContractNo() {
        return contractNo;
    }

    public String getHandSignUrl() {
        return handSignUrl;
    }

    public void setHandSignUrl(String handSignUrl) {
        this.handSignUrl = handSignUrl;
    }

    public ContractView getSealInfo() {
        return sealInfo;
    }

    public void setSealInfo(ContractView sealInfo) {
        this.sealInfo = sealInfo;
    }
}
