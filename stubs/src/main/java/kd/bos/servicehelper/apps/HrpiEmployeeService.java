/*
 * Stand-in for the HR person app's employee service: the employee/user pairs are the
 * "hrpi_personuserrel" records of the store (fields employee, user).
 */
package kd.bos.servicehelper.apps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

class HrpiEmployeeService implements DispatchServiceHelper.ServiceHandler {

    private static DynamicObject[] pairs(String field, Object ids) {
        return new HRBaseServiceHelper("hrpi_personuserrel").queryOriginalArray("employee,user",
                new QFilter[]{new QFilter(field, "in", ids)}, "id");
    }

    @Override
    public Object invoke(String methodName, Object[] params) {
        switch (methodName) {
            case "queryUsersByEmployeeIds":
                return new ArrayList<>(Arrays.asList(pairs("employee", params[0])));
            case "queryEmployeeByUserIds":
                Map<Object, Map<String, Object>> byUser = new LinkedHashMap<>();
                for (DynamicObject pair : pairs("user", params[0])) {
                    Map<String, Object> fields = new HashMap<>();
                    fields.put("employee", pair.getLong("employee"));
                    fields.put("user", pair.getLong("user"));
                    byUser.putIfAbsent(pair.getLong("user"), fields);
                }
                // asked with data size "1", the service answers that one user's fields directly
                if ("1".equals(params.length > 2 ? params[2] : null)) {
                    return HrApiResponse.success(byUser.isEmpty() ? new HashMap<>() : byUser.values().iterator().next());
                }
                return HrApiResponse.success(byUser);
            default:
                return AppServices.unknown("IHRPIEmployeeService", methodName);
        }
    }
}
