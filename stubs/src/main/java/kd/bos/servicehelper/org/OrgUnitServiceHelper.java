/*
 * Stand-in for the host platform's organisation services, over the store: the structure of a view
 * is held in bos_org_structure rows (view -> bos_org_viewschema, org -> bos_org, parent org).
 */
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class OrgUnitServiceHelper {

    /** The root org of the view (the structure row without parent), or null. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        QFilter view = param.getOrgViewNumber() == null ? new QFilter("view.id", "=", param.getOrgViewId())
                : new QFilter("view.number", "=", param.getOrgViewNumber());
        List<DynamicObject> roots = MemoryStore.load("bos_org_structure", new QFilter[]{
                view, new QFilter("parent", "=", 0L)}, null, 1);
        if (roots.isEmpty()) {
            return null;
        }
        DynamicObject org = roots.get(0).getDynamicObject("org");
        return new TreeNode("", String.valueOf(org.getPkValue()), org.getString("name"));
    }

    /** The orgs below the given ones in the view (after the given ones when includeSelf); a new list. */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        List<DynamicObject> rows = MemoryStore.load("bos_org_structure",
                new QFilter[]{new QFilter("view.id", "=", viewId)}, null, -1);
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (DynamicObject row : rows) {
                long orgId = row.getLong("org");
                if (level.contains(row.getLong("parent")) && result.add(orgId)) {
                    next.add(orgId);
                }
            }
            level = next;
        }
        return new ArrayList<>(result);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf,
            boolean includeDisabled) {
        return getAllSubordinateOrgs(viewId, orgIds, includeSelf);
    }
}
