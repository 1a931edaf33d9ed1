/* Stand-in for the HR base layer: the org teams a user is authorized for, per structure project. */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class AuthorizedOrgTeamResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasAllOrgPerm;
    private Map<Long, List<Long>> hasPermOrgTeamMap;

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm) {
        this.hasAllOrgPerm = hasAllOrgPerm;
    }

    public AuthorizedOrgTeamResult(boolean hasAllOrgPerm, Map<Long, List<Long>> hasPermOrgTeamMap) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgTeamMap = hasPermOrgTeamMap;
    }

    public static AuthorizedOrgTeamResult allOrg() {
        return new AuthorizedOrgTeamResult(true);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public Map<Long, List<Long>> getHasPermOrgTeamMap() {
        return hasPermOrgTeamMap;
    }
}
