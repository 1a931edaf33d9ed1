/*
 * Stand-in for the host platform's basedata service: an entity is under basedata control when a
 * "bd_basedatactrl" record of the store names it (field entitynumber).
 */
package kd.bos.service;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class StoreBaseDataService implements IBaseDataService {

    @Override
    public Boolean checkBaseDataCtrl(String entityNumber) {
        return new HRBaseServiceHelper("bd_basedatactrl").isExists(new QFilter("entitynumber", "=", entityNumber));
    }
}
