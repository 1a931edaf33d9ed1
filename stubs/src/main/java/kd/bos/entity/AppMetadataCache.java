/*
 * Stand-in for the host platform's app metadata: read from the business apps the host's part saved
 * as "bos_devportal_bizapp" (id, number, name, cloud -> id, number); null for an unknown app.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AppMetadataCache {

    public static AppInfo getAppInfoByNumber(String number) {
        return find(new QFilter("number", "=", number));
    }

    /** By id or, as the host accepts both, by number. */
    public static AppInfo getAppInfo(String appId) {
        AppInfo info = find(new QFilter("id", "=", appId));
        return info != null ? info : getAppInfoByNumber(appId);
    }

    private static AppInfo find(QFilter filter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_devportal_bizapp");
        DynamicObject app = helper.queryOriginalOne("id,number,cloud.id,cloud.number", new QFilter[]{filter});
        return app == null ? null : new AppInfo(app.getString("id"), app.getString("number"),
                app.getString("cloud.id"), app.getString("cloud.number"),
                LocaleString.fromMap(helper.queryOne(app.get("id")).getLocaleString("name")));
    }
}
