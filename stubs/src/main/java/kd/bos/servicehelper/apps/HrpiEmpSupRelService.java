/*
 * Stand-in for the HR person app's employee-superior service: the admin orgs an employee heads are
 * the "hrpi_empsuprel" records of the store (fields employee, adminorg).
 */
package kd.bos.servicehelper.apps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class HrpiEmpSupRelService implements DispatchServiceHelper.ServiceHandler {

    @Override
    public Object invoke(String methodName, Object[] params) {
        if (!"queryChargeByEmployeeIds".equals(methodName)) {
            return AppServices.unknown("IHRPIEmpSupRelService", methodName);
        }
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        for (Object employee : (List<?>) params[0]) {
            result.put((Long) employee, new ArrayList<>());
        }
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_empsuprel").queryOriginalArray("employee,adminorg",
                new QFilter[]{new QFilter("employee", "in", params[0])}, "id")) {
            Map<String, Object> charge = new HashMap<>();
            charge.put("adminorg_id", rel.getLong("adminorg"));
            result.get(rel.getLong("employee")).add(charge);
        }
        return result;
    }
}
