/* Stand-in for the HR base layer: the structure projects a user is authorized for. */
package kd.hr.hbp.common.model;

import java.io.Serializable;
import java.util.List;

public class AuthorizedStructResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean hasAllPerm;
    private List<Long> structProjectIds;

    public AuthorizedStructResult(boolean hasAllPerm, List<Long> structProjectIds) {
        this.hasAllPerm = hasAllPerm;
        this.structProjectIds = structProjectIds;
    }

    public boolean isHasAllPerm() {
        return hasAllPerm;
    }

    public List<Long> getStructProjectIds() {
        return structProjectIds;
    }
}
