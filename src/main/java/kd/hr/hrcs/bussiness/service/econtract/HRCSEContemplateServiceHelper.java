/*
 * Reads and updates electronic contract templates in hrcs_econtemplate through one shared helper.
 * queryEContplInfo loads a single template by primary key with a fixed field list, and updateOne
 * writes a changed template object back.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "电子合同操作服务类")
public class HRCSEContemplateServiceHelper {

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_econtemplate");

    public static DynamicObject queryEContplInfo(Long pk) {
        // Only these fields are loaded, so any other template property read from the result will
        // be absent. sealtypeid is loaded as its id and number only.
        String selField = "id,name,keyword,offsetx,sealway,offsety,keyworddouble,offsetxdouble,offsetydouble"
            + ",signtype,cloudtemp,templatetype,personalauth,onlyfirstauth,issigntragectory,acrosspagesign"
            + ",isshowdate,personsignway,corporateseal,legalsealkey,fsealtypeid,sealtypeid.id,sealtypeid.number"
            + ",signidea,lastpageflag,readingtime,readtimeflag";
        return serviceHelper.queryOne(selField, pk);
    }

    public static void updateOne(DynamicObject dynamicObject) {
        serviceHelper.updateOne(dynamicObject);
    }
}
