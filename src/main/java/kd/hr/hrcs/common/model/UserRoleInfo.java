/*
 * One role assignment of a user (a hrcs_userrolerelat row) as the permission checks use it: the
 * relation id, the role, the user, whether the assignment carries its own (custom) ranges, and the
 * role's intersection setting. A custom assignment on a role whose isintersection is "1" or "2"
 * applies role and own ranges together; a custom one otherwise applies its own ranges only; a
 * non-custom one applies the role's ranges.
 */
package kd.hr.hrcs.common.model;

import java.io.Serializable;

public class UserRoleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long relatId;
    private String roleId;
    private Long userId;
    private boolean customEnable;
    private String intersection;

    public UserRoleInfo() {
    }

    public UserRoleInfo(Long relatId, String roleId, Long userId, boolean customEnable) {
        this.relatId = relatId;
        this.roleId = roleId;
        this.userId = userId;
        this.customEnable = customEnable;
    }

    public Long getRelatId() {
        return relatId;
    }

    public void setRelatId(Long relatId) {
        this.relatId = relatId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public boolean isCustomEnable() {
        return customEnable;
    }

    public void setCustomEnable(boolean customEnable) {
        this.customEnable = customEnable;
    }

    public String getIntersection() {
        return intersection;
    }

    /** The role's isintersection value. */
    public void setIntersection(String isintersection) {
        this.intersection = isintersection;
    }

    public boolean isRoleAndUserIntersection() {
        return customEnable && ("1".equals(intersection) || "2".equals(intersection));
    }

    public boolean isOnlyUser() {
        return customEnable && !isRoleAndUserIntersection();
    }

    @Override
    public String toString() {
        return "UserRoleInfo{relatId=" + relatId + ", roleId=" + roleId + ", userId=" + userId + ", customEnable="
                + customEnable + ", intersection=" + intersection + "}";
    }
}
