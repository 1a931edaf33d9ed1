/*
 * An HR role with the users assigned to it, as kept in a role-status log snapshot.
 */
package kd.hr.hrcs.common.model.perm;

import java.util.ArrayList;
import java.util.List;

/**
 * roleUsers starts as an empty list, so addPermUser works on a new role straight away.
 * getRoleUsers returns that same live list, and setting it to null makes a later addPermUser throw
 * NullPointerException.
 */
public class HRPermRole implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private List<HRPermRoleUser> roleUsers = new ArrayList<>();

    public HRPermRole() {
    }

    public HRPermRole(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public List<HRPermRoleUser> getRoleUsers() {
        return roleUsers;
    }

    public void setRoleUsers(List<HRPermRoleUser> roleUsers) {
        this.roleUsers = roleUsers;
    }

    /**
     * Appends with no duplicate check, so the same user added twice is listed twice.
     */
    public void addPermUser(HRPermRoleUser roleUser) {
        roleUsers.add(roleUser);
    }
}
