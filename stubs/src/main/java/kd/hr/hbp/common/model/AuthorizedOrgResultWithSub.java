/* Stand-in for the HR base layer: the orgs a user is authorized for, each with its include-subordinates flag. */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

public class AuthorizedOrgResultWithSub implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasAllOrgPerm;
    private List<OrgSubInfo> hasPermOrgsWithSub;

    public AuthorizedOrgResultWithSub(boolean hasAllOrgPerm, List<OrgSubInfo> hasPermOrgsWithSub) {
        this.hasAllOrgPerm = hasAllOrgPerm;
        this.hasPermOrgsWithSub = hasPermOrgsWithSub;
    }

    public static AuthorizedOrgResultWithSub allOrg() {
        return new AuthorizedOrgResultWithSub(true, null);
    }

    public boolean isHasAllOrgPerm() {
        return hasAllOrgPerm;
    }

    public List<OrgSubInfo> getHasPermOrgsWithSub() {
        return hasPermOrgsWithSub;
    }
}
