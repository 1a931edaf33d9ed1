/* Stand-in for the HR base layer: the orgs a user is authorized for (all, or the listed ids). */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

public class AuthorizedOrgResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasAllOrgPerm;
    private List<Long> hasPermOrgs;

    public AuthorizedOrgResult(boolean hasAllOrgPerm, List<Long> hasPermOrgs) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgs = hasPermOrgs;
    }

    public static AuthorizedOrgResult allOrg() {
        return new AuthorizedOrgResult(true, null);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
