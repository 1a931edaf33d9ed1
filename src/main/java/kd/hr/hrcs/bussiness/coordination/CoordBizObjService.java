/*
 * Loads one hrcs_coordbizobject record by primary key through a single statically created
 * HRBaseServiceHelper.
 */
package kd.hr.hrcs.bussiness.coordination;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CoordBizObjService {

    private static final HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_coordbizobject");

    public static DynamicObject load(Object pk) {
        return helper.loadSingle(pk);
    }
}
