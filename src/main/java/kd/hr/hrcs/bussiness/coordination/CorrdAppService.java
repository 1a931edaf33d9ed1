/*
 * Reads hrcs_coordappcfg records through one shared helper. It offers an existence check for an
 * org and business-object pair, plus two queries returning the same id, org and business-object
 * columns.
 */
package kd.hr.hrcs.bussiness.coordination;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CorrdAppService {

    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_coordappcfg");

    /**
     * True only when one record matches the org, the business object and enable equal to "1". All
     * three conditions are ANDed.
     */
    public static boolean isExists(long orgId, long objId) {
        QFilter qfilter =
            new QFilter("org", "=", orgId).and(new QFilter("coordbizobject", "=", Long.valueOf(objId)))
                .and(new QFilter("enable", "=", "1"));
        return hrBaseServiceHelper.isExists(qfilter);
    }

    public static DynamicObjectCollection query(List<Object> ids) {
        return hrBaseServiceHelper.queryOriginalCollection(
            "id,org.id,coordbizobject.id,org.name,coordbizobject.name",
            new QFilter[] {new QFilter("id", "in", ids)});
    }

    /**
     * Returns the same columns as the id-based query, but the caller supplies every filter.
     */
    public static DynamicObjectCollection query(QFilter[] qFilters) {
        return hrBaseServiceHelper.queryOriginalCollection(
            "id,org.id,coordbizobject.id,org.name,coordbizobject.name",
            qFilters);
    }
}
