/* Stand-in for the HR base layer: an admin group that may assign a role. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class RoleAssignScopeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long adminGroupId;
    private boolean modifiable;

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public boolean isModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }
}
