/* Stand-in for the HR base layer: the data access object of an entity, over the stand-in's data helper. */
package kd.hr.hbp.business.dao.factory;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRBaseDaoFactory {

    public static HRBaseServiceHelper getInstance(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }
}
