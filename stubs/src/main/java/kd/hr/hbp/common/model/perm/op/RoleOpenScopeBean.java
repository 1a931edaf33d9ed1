/* Stand-in for the HR base layer: an admin group a role is open to. */
package kd.hr.hbp.common.model.perm.op;

import java.io.Serializable;

public class RoleOpenScopeBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long adminGroupId;

    public Long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(Long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }
}
