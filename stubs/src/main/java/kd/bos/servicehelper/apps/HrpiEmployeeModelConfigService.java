/*
 * Stand-in for the HR person app's employee-model configuration service: one config per entity from
 * the "hrpi_employeemodelconfig" records of the store (entitynumber, employeemodel, employeefield,
 * assignmentfield, modeltype, islogicdelete).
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

class HrpiEmployeeModelConfigService implements DispatchServiceHelper.ServiceHandler {

    @Override
    public Object invoke(String methodName, Object[] params) {
        if (!"queryConfigByEntityNumberList".equals(methodName)) {
            return AppServices.unknown("IHRPIEmployeeModelConfigService", methodName);
        }
        List<Map<String, Object>> configs = new ArrayList<>();
        for (DynamicObject row : new HRBaseServiceHelper("hrpi_employeemodelconfig").queryOriginalArray(
                "entitynumber,employeemodel,employeefield,assignmentfield,modeltype,islogicdelete",
                new QFilter[]{new QFilter("entitynumber", "in", params[0])}, "id")) {
            Map<String, Object> config = new HashMap<>();
            config.put("entityNumber", row.getString("entitynumber"));
            config.put("employeeModel", row.getString("employeemodel"));
            config.put("employeeField", row.getString("employeefield"));
            config.put("assignmentField", row.getString("assignmentfield"));
            config.put("modelType", row.getString("modeltype"));
            config.put("isLogicDelete", row.getBoolean("islogicdelete"));
            configs.add(config);
        }
        return configs;
    }
}
