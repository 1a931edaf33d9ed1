/* The members to give one role: one detail per permission file. */
package kd.hr.hrcs.common.constants.perm;

import java.io.Serializable;
import java.util.List;

/**
 * A serializable bean pairing a role id, held as a string, with the member details to give it. It
 * is made empty and filled by setters, or whole by the two-argument constructor.
 */
public class RoleMemberModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private List<RoleMemberDetailModel> details;

    public RoleMemberModel() {
    }

    /**
     * Stores the detail list itself, not a copy; details stay null when the no-argument
     * constructor is used.
     */
    public RoleMemberModel(String roleId, List<RoleMemberDetailModel> details) {
        this.roleId = roleId;
        this.details = details;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<RoleMemberDetailModel> getDetails() {
        return details;
    }

    public void setDetails(List<RoleMemberDetailModel> details) {
        this.details = details;
    }
}
