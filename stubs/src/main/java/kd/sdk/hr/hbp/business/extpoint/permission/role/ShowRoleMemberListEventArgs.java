/* Stand-in for the HR SDK: the filters an extension adds to the role member list. */
package kd.sdk.hr.hbp.business.extpoint.permission.role;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ShowRoleMemberListEventArgs {

    private List<QFilter> qFilters = new ArrayList<>();

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }
}
