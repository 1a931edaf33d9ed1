/* Stand-in for the HR base layer: one business-unit org of a role. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class RoleBuOrgBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String buCaFunc;
    private String orgId;
    private String number;
    private String name;
    private Boolean includeSub;
    private int index;

    public String getBuCaFunc() {
        return buCaFunc;
    }

    public void setBuCaFunc(String buCaFunc) {
        this.buCaFunc = buCaFunc;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getIncludeSub() {
        return includeSub;
    }

    public void setIncludeSub(Boolean includeSub) {
        this.includeSub = includeSub;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
