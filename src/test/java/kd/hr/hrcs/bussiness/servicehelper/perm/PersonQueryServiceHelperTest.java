package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

/** Person lookups the dynamic permission conditions use: a user's departments, companies and charged departments. */
class PersonQueryServiceHelperTest {

    private final Map<Long, Long> userEmployee = new HashMap<>();
    private final Map<Long, List<Map<String, Object>>> charges = new HashMap<>();
    private boolean employeeServiceFails;

    @BeforeEach
    void registerHrpi() {
        DispatchServiceHelper.register("hrpi", "IHRPIEmployeeService", (method, params) -> {
            if (employeeServiceFails) {
                return HrApiResponse.fail("hrpi down");
            }
            List<?> ids = (List<?>) params[0];
            if ("queryEmployeeByUserIds".equals(method)) {
                Map<Long, Object> data = new HashMap<>();
                for (Object user : ids) {
                    Map<String, Object> fields = new HashMap<>();
                    fields.put("employee", userEmployee.get((Long) user));
                    fields.put("user", user);
                    data.put((Long) user, fields);
                }
                // one user asked with data size "1": the service answers that user's fields directly
                return HrApiResponse.success("1".equals(params[2]) ? data.values().iterator().next() : data);
            }
            List<DynamicObject> rows = new ArrayList<>();
            userEmployee.forEach((user, employee) -> {
                if (ids.contains(employee)) {
                    DynamicObject row = new HRBaseServiceHelper("hrpi_empuser").generateEmptyDynamicObject();
                    row.set("employee", employee);
                    row.set("user", user);
                    rows.add(row);
                }
            });
            return rows;
        });
        DispatchServiceHelper.register("hrpi", "IHRPIEmpSupRelService", (method, params) -> {
            Map<Long, List<Map<String, Object>>> result = new HashMap<>();
            for (Object employee : (List<?>) params[0]) {
                result.put((Long) employee, charges.getOrDefault((Long) employee, List.of()));
            }
            return result;
        });
    }

    @AfterEach
    void unregister() {
        DispatchServiceHelper.register("hrpi", "IHRPIEmployeeService", null);
        DispatchServiceHelper.register("hrpi", "IHRPIEmpSupRelService", null);
    }

    private static long id(String entity) {
        return ORM.create().genLongId(entity);
    }

    private static long postState(long stateClass) {
        HRBaseServiceHelper states = new HRBaseServiceHelper("hbss_poststate");
        DynamicObject state = states.generateEmptyDynamicObject();
        state.set("poststatecls", stateClass);
        return (Long) states.saveOne(state);
    }

    private static void post(long employee, long dept, long company, long postState, boolean primary, String current) {
        HRBaseServiceHelper rels = new HRBaseServiceHelper("hrpi_empposorgrel");
        DynamicObject rel = rels.generateEmptyDynamicObject();
        rel.set("employee", employee);
        rel.set("adminorg", dept);
        rel.set("company", company);
        rel.set("posstatus", postState);
        rel.set("isprimary", primary);
        rel.set("iscurrentdata", current);
        rels.saveOne(rel);
    }

    @Test
    void deptsAndCompaniesOfAUserComeFromHisCurrentInPostRelations() {
        long user = id("bos_user");
        long employee = id("hrpi_employee");
        userEmployee.put(user, employee);
        long inPost = postState(1010L);
        long left = postState(1030L);
        long mainDept = id("haos_adminorg");
        long partDept = id("haos_adminorg");
        long company = id("haos_adminorg");
        post(employee, mainDept, company, inPost, true, "1");
        post(employee, partDept, company, inPost, false, "1");
        post(employee, id("haos_adminorg"), company, left, false, "1");
        post(employee, id("haos_adminorg"), company, inPost, false, "0");

        assertEquals(List.of(mainDept, partDept), PersonQueryServiceHelper.getDeptList(user));
        assertEquals(List.of(mainDept), PersonQueryServiceHelper.getDeptList(user, true));
        assertEquals(List.of(company, company), PersonQueryServiceHelper.getCompanyList(user));
        assertEquals(List.of(company), PersonQueryServiceHelper.getCompanyList(user, true));
    }

    @Test
    void chargedDeptsOfAUserComeFromTheSuperiorRelationService() {
        long user = id("bos_user");
        long employee = id("hrpi_employee");
        userEmployee.put(user, employee);
        long dept = id("haos_adminorg");
        Map<String, Object> charge = new HashMap<>();
        charge.put("adminorg_id", dept);
        charges.put(employee, List.of(charge));

        assertEquals(List.of(dept), PersonQueryServiceHelper.getChargeDeptList(user));
    }

    @Test
    void userAndEmployeeIdsAreMappedBothWays() {
        long user1 = id("bos_user");
        long user2 = id("bos_user");
        long employee1 = id("hrpi_employee");
        long employee2 = id("hrpi_employee");
        userEmployee.put(user1, employee1);
        userEmployee.put(user2, employee2);

        assertEquals(Map.of(user1, employee1), PersonQueryServiceHelper.getEmployeeIdsByUserIds(List.of(user1)));
        assertEquals(Map.of(user1, employee1, user2, employee2),
                PersonQueryServiceHelper.getEmployeeIdsByUserIds(List.of(user1, user2)));
        assertEquals(Map.of(employee2, user2), PersonQueryServiceHelper.getUserIdsByEmployeeIds(List.of(employee2)));
        assertTrue(PersonQueryServiceHelper.getUserIdsByEmployeeIds(List.of(id("hrpi_employee"))).isEmpty());
    }

    @Test
    void aFailedEmployeeServiceGivesAnEmptyMap() {
        employeeServiceFails = true;
        assertTrue(PersonQueryServiceHelper.getEmployeeIdsByUserIds(List.of(id("bos_user"))).isEmpty());
    }
}
