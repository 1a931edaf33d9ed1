/*
 * A dimension or data-range row of the role-init import: the role and the BU function it is for.
 */
package kd.hr.hrcs.common.model.perminit;

public class DimAndDataRangeBaseModel extends PermInitBaseModel {

    private String roleNumber;
    private String roleName;
    private String buCaFuncName;
    private Long buCaFuncId;

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getBuCaFuncName() {
        return buCaFuncName;
    }

    public void setBuCaFuncName(String buCaFuncName) {
        this.buCaFuncName = buCaFuncName;
    }

    public Long getBuCaFuncId() {
        return buCaFuncId;
    }

    public void setBuCaFuncId(Long buCaFuncId) {
        this.buCaFuncId = buCaFuncId;
    }
}
