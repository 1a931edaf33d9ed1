/*
 * Contract for loading preview tree nodes and their ancestor paths. Every method has a default
 * that returns an immutable empty collection, so an implementation overrides only what it
 * supports, and callers get empty results rather than null for the rest. OrgTeamServiceImpl
 * overrides all three.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;

import org.apache.commons.lang3.tuple.Pair;

@ExcludeFromJacocoGeneratedReport
public interface TreeNodeService {

    default List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Set<String> structLongNumbers, QFilter extendQFilter, boolean showCompanyName) {
        return Collections.emptyList();
    }

    default List<TreeNodeBean> getHasAdminPermTreeNodeList(IFormView formView, Long parentId, List<Long> struct, Set<String> structLongNumbers, boolean cascade, boolean showCompanyName) {
        return Collections.emptyList();
    }

    default Map<Long, List<Pair<Long, String>>> getNodeAllParents(IFormView formView, List<Long> nodeIds, List<Long> struct) {
        return Collections.emptyMap();
    }
}
