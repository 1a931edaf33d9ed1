/*
 * Gathers the distinct dimension ids referenced by the rules of any role.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.common.model.RoleRuleInfo;

@ExcludeFromJacocoGeneratedReport
public class HRPermDimServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(HRPermDimServiceHelper.class);

    /**
     * Walks every rule list in the map and adds each rule's dimension id to a set, so repeats
     * collapse. An empty map gives an empty set.
     */
    public static Set<Long> collectEntityDimIds(Map<String, List<RoleRuleInfo>> roleDimPropRelat) {
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(16);
        for (List<RoleRuleInfo> roleDimInfos : roleDimPropRelat.values()) {
            for (RoleRuleInfo info : roleDimInfos) {
                dimIds.add(info.getDimensionId());
            }
        }
        return dimIds;
    }
}
