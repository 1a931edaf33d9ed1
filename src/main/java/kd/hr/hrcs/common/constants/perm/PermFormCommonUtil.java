/*
 * App-id helpers of the permission forms: widens app ids with their extension apps (apps of
 * bos_devportal_bizapp whose masterid is one of them).
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermFormCommonUtil {

    /** A new list of the given app ids followed by the ids of their extension apps. */
    public static List<String> getAllExtAppId(List<String> appIds) {
        Set<String> allAppIds = new LinkedHashSet<>(appIds);
        if (!appIds.isEmpty()) {
            DynamicObject[] extApps = new HRBaseServiceHelper("bos_devportal_bizapp").query("id,masterid",
                    new QFilter[] {new QFilter("masterid", "in", appIds)});
            for (DynamicObject extApp : extApps) {
                allAppIds.add(extApp.getString("id"));
            }
        }
        return new ArrayList<>(allAppIds);
    }
}
