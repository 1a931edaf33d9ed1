/* The entities whose HR business control function is set one by one (hrcs_entityspecfunc). */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.Map;

import com.google.common.collect.Maps;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRRoleFunctionPermHelper {

    /** Entity number -> id of its business control function, for every hrcs_entityspecfunc row. */
    public static Map<String, Long> getAllEntitySpecFunc() {
        DynamicObjectCollection rows = new HRBaseServiceHelper("hrcs_entityspecfunc")
                .queryOriginalCollection("entity.number,bucafunc.id", null);
        Map<String, Long> result = Maps.newHashMapWithExpectedSize(rows.size());
        for (DynamicObject row : rows) {
            result.put(row.getString("entity.number"), row.getLong("bucafunc.id"));
        }
        return result;
    }
}
