/* Stand-in for the host platform's org service: org trees of a view, read as OrgUnitServiceHelper reads them. */
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgServiceHelper {

    /** viewId: the org view's id as text. */
    public static List<Long> getAllSubordinateOrgs(String viewId, List<Long> orgIds, boolean includeSelf) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(Long.valueOf(viewId), orgIds, includeSelf);
    }

    /** The org's long number ("number") and long name ("name") in the view (bos_org_structure.longnumber). */
    public static java.util.Map<String, Object> getOrgLongProperty(String viewId, long orgId) {
        java.util.Map<String, Object> result = new java.util.HashMap<>(4);
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.orm.impl.MemoryStore.load("bos_org_structure",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("view.id", "=", Long.valueOf(viewId)),
                        new kd.bos.orm.query.QFilter("org", "=", orgId)}, null, 1)) {
            result.put("number", row.getString("longnumber"));
            result.put("name", row.getString("longname"));
        }
        return result;
    }
}
