/*
 * Stand-in for the HR base layer: the root admin org, i.e. the org of the current root row
 * (isroot = "1") of the administrative structure project.
 */
package kd.hr.hbp.business.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OrgServiceUtil {

    public static long getAdminRootOrgId() {
        QFilter filter = new QFilter("structproject", "=", 1010L);
        filter.and("iscurrentdata", "=", "1");
        filter.and("isroot", "=", "1");
        DynamicObject root = new HRBaseServiceHelper("haos_adminorgstruct").queryOriginalOne("adminorg.id",
                new QFilter[]{filter});
        return root == null ? 0L : root.getLong("adminorg.id");
    }

    /** The root org of the tenant's HR business units: the platform's root org. */
    public static Long getHRRootOrgId() {
        return 100000L;
    }
}
