/*
 * Looks up the name of the service to notify for a given cloud and application, separately for
 * authentication callbacks and for signing callbacks. Both public methods delegate to one query on
 * hrcs_econtnotify. That query filters on cloud, appnum and a service-type code and returns the
 * servname field, or null when no record matches.
 */
package kd.hr.hrcs.bussiness.service.econtract;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "微服务回调类")
public class EContNotifyService {

    /**
     * Service-type codes stored in the servtype field. Each public method picks one, so callers
     * never pass the code themselves.
     */
    private static final String SERVTYPE_AUTH = "1";
    private static final String SERVTYPE_SIGN = "2";

    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_econtnotify");

    /**
     * 查询认证通知服务名称
     */
    public static String queryAuthNotifyServName(String cloud, String appNum) {
        return queryNotifyServName(cloud, appNum, SERVTYPE_AUTH);
    }

    /**
     * 查询签署通知服务名称
     */
    public static String querySignNotifyServName(String cloud, String appNum) {
        return queryNotifyServName(cloud, appNum, SERVTYPE_SIGN);
    }

    private static String queryNotifyServName(String cloud, String appNum, String servType) {
        QFilter[] qFilter = {new QFilter("cloud", QCP.equals, cloud),
                new QFilter("appnum", QCP.equals, appNum),
                new QFilter("servtype", QCP.equals, servType)};
        DynamicObject dyo = serviceHelper.queryOne("servname", qFilter);
        if (dyo == null) {
            return null;
        } else {
            return dyo.getString("servname");
        }
    }
}
