/*
 * The HR business control functions (hbss_hrbucafunc) and the apps whose enabled, audited business
 * type (hbss_appbusinesstype) is controlled by each, as the role page shows them: function id ->
 * {buCaFuncId, number, name, appId (set of app ids)}.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HrbuCaControlHelper {

    /** The functions controlling the given apps (null: all apps), each with the apps it controls. */
    public static Map<String, Map<String, Object>> getHRBuCaFuncByAppId(Set<String> appIds) {
        QFilter filter = new QFilter("enable", "=", "1").and(new QFilter("status", "=", "C"));
        if (appIds != null) {
            filter.and(new QFilter("app", "in", appIds));
        }
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("hbss_appbusinesstype").queryOriginalCollection(
                "app,businesstype.controlfuntype.id,businesstype.controlfuntype.number,"
                        + "businesstype.controlfuntype.name", new QFilter[]{filter})) {
            String funcId = row.getString("businesstype.controlfuntype.id");
            if (funcId == null || "0".equals(funcId)) {
                continue;
            }
            Map<String, Object> func = result.computeIfAbsent(funcId, id -> newFunc(id,
                    row.getString("businesstype.controlfuntype.number"),
                    row.getString("businesstype.controlfuntype.name")));
            appsOf(func).add(row.getString("app"));
        }
        return result;
    }

    /** Every enabled function, each with the apps it controls (possibly none). */
    public static Map<String, Map<String, Object>> getAllHRBuCaFuncMapForPerm() {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : new HRBaseServiceHelper("hbss_hrbucafunc").queryOriginalCollection("id,number,name",
                new QFilter[]{new QFilter("enable", "=", "1")}, "number")) {
            String funcId = row.getString("id");
            result.put(funcId, newFunc(funcId, row.getString("number"), row.getString("name")));
        }
        getHRBuCaFuncByAppId(null).forEach((funcId, func) -> {
            Map<String, Object> known = result.get(funcId);
            if (known != null) {
                appsOf(known).addAll(appsOf(func));
            }
        });
        return result;
    }

    private static Map<String, Object> newFunc(String funcId, String number, String name) {
        Map<String, Object> func = new LinkedHashMap<>(4);
        func.put("buCaFuncId", funcId);
        func.put("number", number);
        func.put("name", name);
        func.put("appId", new HashSet<String>());
        return func;
    }

    @SuppressWarnings("unchecked")
    private static Set<String> appsOf(Map<String, Object> func) {
        return (Set<String>) func.get("appId");
    }
}
