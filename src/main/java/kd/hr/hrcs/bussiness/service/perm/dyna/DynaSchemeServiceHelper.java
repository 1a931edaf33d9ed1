/*
 * Finds dynamic schemes whose condition text contains a rule item id, returning only their name
 * and condition.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class DynaSchemeServiceHelper {

    /**
     * The match is a plain substring, so id "12" also matches conditions containing "123".
     */
    public static DynamicObject[] queryRelDynaScheme(String dynaRuleItemId){
        HRBaseServiceHelper dynaSchemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        // 条件值以参数传入，避免拼接进查询语句
        return dynaSchemeHelper.queryOriginalArray("name,condition", new QFilter[]{
                QFilter.of("condition like ?", "%".concat(dynaRuleItemId).concat("%"))
        });
    }
}
