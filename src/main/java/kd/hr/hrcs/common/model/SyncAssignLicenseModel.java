/* What a role needs licensed: its users and, per app, the entity numbers it grants. */
package kd.hr.hrcs.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Each setter returns this, so a model can be built in one chained expression, for example new
 * SyncAssignLicenseModel().setRoleId(r).setUserIds(ids).setAppEntity(map). The list and map are
 * stored as given, not copied, and stay null until set.
 */
public class SyncAssignLicenseModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleId;
    private List<Long> userIds;
    private Map<String, List<String>> appEntity;

    public String getRoleId() {
        return roleId;
    }

    public SyncAssignLicenseModel setRoleId(String roleId) {
        this.roleId = roleId;
        return this;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public SyncAssignLicenseModel setUserIds(List<Long> userIds) {
        this.userIds = userIds;
        return this;
    }

    public Map<String, List<String>> getAppEntity() {
        return appEntity;
    }

    public SyncAssignLicenseModel setAppEntity(Map<String, List<String>> appEntity) {
        this.appEntity = appEntity;
        return this;
    }
}
