/*
 * Looks up links between system users, employees, organizations and companies in the HR personnel
 * data, either by calling "hrpi" services through HRMServiceHelper.invokeHRMPService or by
 * querying hrpi entities directly. Department and company lookups chain two steps:
 * getEmployeeByUserId turns a user id into employee ids, and getEmpPosOrgRelByEmployeeId reads
 * those employees' current in-post relations. The batch methods produce the shapes genPermFiles
 * consumes: queryOrgByEmployeeId gives {"employee", "org"} maps and getUserByEmployee gives the
 * employee-to-users map. queryEmployeeByTypeId and queryEmployeeCountByTypeId share filters so
 * that a count can drive paging, and two entity helpers are built once and shared by every call.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRMapUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 人员相关查询帮助类
 */
public class PersonQueryServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(PersonQueryServiceHelper.class);

    private static final HRBaseServiceHelper EMP_POS_ORG_REL_HELPER = new HRBaseServiceHelper("hrpi_empposorgrel");
    private static final HRBaseServiceHelper ASSIGNMENT_HELPER = new HRBaseServiceHelper("hrpi_assignment");

    /**
     * 根据系统用户id 查询所属部门
     *
     * @param userId
     * @return
     */
    public static List<Long> getDeptList(Long userId) {
        // Delegates with onlyPrimary false, so every in-post relation counts, not only the primary
        // one.
        return getDeptList(userId, false);
    }

    /**
     * 根据系统用户id 查询所属部门
     *
     * @param userId
     * @return
     */
    public static List<Long> getDeptList(Long userId, boolean onlyPrimary) {
        List<Long> deptList = Lists.newArrayListWithExpectedSize(10);
        List<Long> employeeByUserId = getEmployeeByUserId(userId);
        // One entry is added per relation row, so a user holding two posts in the same department
        // gets that department id twice.
        DynamicObject[] empPosOrgRelByEmployeeId = getEmpPosOrgRelByEmployeeId(employeeByUserId, onlyPrimary);
        for (DynamicObject dynamicObject : empPosOrgRelByEmployeeId) {
            deptList.add(dynamicObject.getLong("adminorg.id"));
        }
        return deptList;
    }

    /**
     * 根据系统用户id 查询所属公司
     *
     * @param userId
     * @return
     */
    public static List<Long> getCompanyList(Long userId) {
        // Delegates with onlyPrimary false, so every in-post relation counts, not only the primary
        // one.
        return getCompanyList(userId, false);
    }

    /**
     * 根据系统用户id 查询所属公司
     *
     * @param userId
     * @return
     */
    public static List<Long> getCompanyList(Long userId, boolean onlyPrimary) {
        List<Long> companyList = Lists.newArrayListWithExpectedSize(10);
        List<Long> employeeByUserId = getEmployeeByUserId(userId);
        // Same chain as getDeptList, reading company.id from each relation row instead of
        // adminorg.id; duplicates are kept the same way.
        DynamicObject[] empPosOrgRelByEmployeeId = getEmpPosOrgRelByEmployeeId(employeeByUserId, onlyPrimary);
        for (DynamicObject dynamicObject : empPosOrgRelByEmployeeId) {
            companyList.add(dynamicObject.getLong("company.id"));
        }
        return companyList;
    }

    /**
     * 根据系统用户id 查询负责的部门
     *
     * @param userId
     * @return
     */
    public static List<Long> getChargeDeptList(Long userId) {
        List<Long> companyList = Lists.newArrayListWithExpectedSize(10);
        List<Long> employeeByUserId = getEmployeeByUserId(userId);
        // Resolves the user's employees first, then asks the hrpi employee-superior service for
        // the departments those employees are in charge of; the second argument is passed as null.
        Map<Long, List<Map<String, Object>>> apiResult =
            (Map<Long, List<Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIEmpSupRelService", "queryChargeByEmployeeIds", new Object[] {employeeByUserId, null});
        // The result is keyed per employee; every employee's adminorg_id values are flattened into
        // one list, duplicates kept.
        for (Map.Entry<Long, List<Map<String, Object>>> entry : apiResult.entrySet()) {
            List<Map<String, Object>> dataList = entry.getValue();
            for (Map<String, Object> mapData : dataList) {
                companyList.add((Long) mapData.get("adminorg_id"));
            }
        }
        return companyList;
    }

    /**
     * 根据emp id 获取在职任职经历 岗位-组织关系
     *
     * @param employeeIdList
     * @return
     */
    public static DynamicObject[] getEmpPosOrgRelByEmployeeId(List<Long> employeeIdList, boolean onlyPrimary) {
        QFilter[] qFilters;
        // Both branches require current data (iscurrentdata "1") and post-state class 1010;
        // onlyPrimary adds the primary-post condition on top.
        if (onlyPrimary) {
            qFilters = new QFilter[] {
                    new QFilter("employee", "in", employeeIdList),
                    new QFilter("iscurrentdata", "=", "1"),
                    new QFilter("posstatus.poststatecls", "=", 1010L),// 岗位状态为：在岗
                    new QFilter("isprimary", "=", true)// 主职
            };
        } else {
            qFilters = new QFilter[] {
                    new QFilter("employee", "in", employeeIdList),
                    new QFilter("posstatus.poststatecls", "=", 1010L),// 岗位状态为：在岗
                    new QFilter("iscurrentdata", "=", "1")
            };
        }
        // Only adminorg.id and company.id are selected, which is all getDeptList and
        // getCompanyList read.
        return EMP_POS_ORG_REL_HELPER.queryOriginalArray("adminorg.id,company.id", qFilters);
    }

    /**
     * 根据系统用户id 查询员工id
     *
     * @param userId
     * @return
     */
    public static List<Long> getEmployeeByUserId(Long userId) {
        // The single user id is wrapped in a one-element list, and the last two arguments are
        // null.
        HrApiResponse<Map<Long, Object>> response = (HrApiResponse<Map<Long, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIEmployeeService",
                "queryEmployeeByUserIds",
                new Object[] {Lists.newArrayList(userId), null, null});

        Map<Long, Object> data = response.getData();
        // Logs the whole response at info level on every call.
        LOGGER.info("PersonQueryServiceHelper_getEmployeeByUserId:{}", response);

        List<Long> empIdList = Lists.newArrayListWithExpectedSize(10);
        // Null data yields an empty list; otherwise each value is read as a map and its "employee"
        // entry added, so a user linked to several employees returns all of them.
        if (data != null) {
            for (Map.Entry<Long, Object> entry : data.entrySet()) {
                Map<String, Object> content = (Map<String, Object>) entry.getValue();
                Long empId = (Long) content.get("employee");
                empIdList.add(empId);
            }
        }
        return empIdList;
    }

    /**
     * 根据人员类型id 批量查询
     *
     * @param typeIdsList
     * @return
     */
    public static List<Long> queryEmployeeByTypeId(List<Long> typeIdsList, int start, int size) {
        ORM orm = ORM.create();
        List<Long> empIdList = Lists.newArrayListWithExpectedSize(10);

        // Reads one page of current, hired employment relations of the given types, starting at
        // row start with at most size rows; try-with-resources closes the DataSet even if reading
        // fails.
        try (DataSet dataSet = orm.queryDataSet("PersonQueryServiceHelper.queryEmployeeByTypeId",
                "hrpi_empentrel",
                "employee.id",
                new QFilter[] {
                        new QFilter("laborreltype", "in", typeIdsList),
                        new QFilter("ishired", "=", Character.valueOf('1')),
                        new QFilter("iscurrentdata", "=", "1")},
                null,
                start,
                size)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long empId = next.getLong("employee.id");
                empIdList.add(empId);
            }
        }
        return empIdList;
    }

    /**
     * 根据人员类型，查询人员信息总数
     *
     * @param typeIdsList
     * @return
     */
    public static int queryEmployeeCountByTypeId(List<Long> typeIdsList) {

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrpi_empentrel");

        // Uses the same three filters as queryEmployeeByTypeId, so this count is the total its
        // pages cover; e.g. a count of 250 with size 100 needs starts 0, 100 and 200.
        return serviceHelper.count("hrpi_empentrel",
                new QFilter[] {
                        // 人员类型
                        new QFilter("laborreltype", "in", typeIdsList),
                        // 是否入职
                        new QFilter("ishired", "=", '1'),
                        // 当前版本
                        new QFilter("iscurrentdata", "=", "1")});
    }

    /**
     * 根据员工id 批量查询用户 ， 一个员工可能对应多个用户
     *
     * @param employeeIdList
     * @return
     */
    public static Map<Long, List<Long>> getUserByEmployee(List<Long> employeeIdList) {
        // Calls the hrpi employee service with a null field selection; the returned list is used
        // without a null check, since its size sets the map's capacity.
        List<DynamicObject> resultList =
            (List<DynamicObject>)HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIEmployeeService","queryUsersByEmployeeIds",
            new Object[]{employeeIdList, null});
        LOGGER.info("PersonQueryServiceHelper_getUserByEmployee:{}", resultList);

        Map<Long, List<Long>> empUserMap = Maps.newHashMapWithExpectedSize(resultList.size());
        for (DynamicObject dynamicObject : resultList) {
            Long user = dynamicObject.getLong("user");
            Long empId = dynamicObject.getLong("employee");

            // Users accumulate per employee in the order returned, duplicates kept; rows (employee
            // 5, user 100) and (employee 5, user 101) give {5: [100, 101]}, the map genPermFiles
            // expects.
            List<Long> userIdList = empUserMap.computeIfAbsent(empId, k -> Lists.newArrayListWithExpectedSize(10));

            userIdList.add(user);
        }
        return empUserMap;
    }

    /**
     * 根据员工id 批量查询任职经历标识
     *
     * @param employeeIdList
     * @return
     */
    public static List<Map<String, Long>> queryOrgByEmployeeId(List<Long> employeeIdList) {
        // Filters only by employee, so every assignment row of those employees yields an entry,
        // including repeats of the same employee and org.
        DynamicObject[] employees = ASSIGNMENT_HELPER.queryOriginalArray("employee.id,org.id", new QFilter[] {
                new QFilter("employee", "in", employeeIdList)});
        List<Map<String, Long>> result = Lists.newArrayListWithExpectedSize(employees.length);
        for (DynamicObject employee : employees) {
            Long empId = employee.getLong("employee.id");
            Long orgId = employee.getLong("org.id");

            // The keys "employee" and "org" are the ones chkData and genPermFiles read; renaming
            // them breaks those lookups.
            Map<String, Long> resultMap = Maps.newHashMapWithExpectedSize(2);
            resultMap.put( "employee", empId);
            resultMap.put( "org", orgId);

            result.add(resultMap);
        }
        return result;
    }

    /**
     * 传入employeeIds，获取user
     *
     * @param employeeIds
     * @return
     */
    public static Map<Long, Long> getUserIdsByEmployeeIds(List<Long> employeeIds) {
        String selectFields = "employee,user";
        // Asks only for the employee and user fields; a null or empty result returns an empty map.
        List<DynamicObject> dyns = (List<DynamicObject>) HRMServiceHelper.invokeHRMPService("hrpi",
                "IHRPIEmployeeService", "queryUsersByEmployeeIds", new Object[] {employeeIds, selectFields});
        if (CollectionUtils.isEmpty(dyns)) {
            return Maps.newHashMap();
        }
        Map<Long, Long> empUserMap = Maps.newHashMapWithExpectedSize(dyns.size());
        for (DynamicObject dyn : dyns) {
            // One user per employee: when an employee has several users, later rows overwrite
            // earlier ones, so users 100 then 101 for employee 5 leave {5: 101}.
            empUserMap.put(dyn.getLong("employee"), dyn.getLong("user"));
        }
        return empUserMap;
    }

    /**
     * 传入userIds，获取employee
     *
     * @param sysUserIds
     * @return
     */
    public static Map<Long, Long> getEmployeeIdsByUserIds(List<Long> sysUserIds) {

        String selectFields = "employee,user";
        // dataSize is the id count as a string, e.g. "1" for one id and "3" for three; it is
        // passed to the service and also picks how the response is read below.
        String dataSize = sysUserIds.size() == 1 ? "1" : sysUserIds.size() + "";
        HrApiResponse<Map<Long, Map<String, Object>>> apiResponse =
                (HrApiResponse<Map<Long, Map<String, Object>>>) HRMServiceHelper.invokeHRMPService("hrpi",
                        "IHRPIEmployeeService", "queryEmployeeByUserIds", new Object[] {sysUserIds, selectFields, dataSize});
        // A failed call is logged as a warning and returns an empty map instead of throwing.
        if (!apiResponse.isSuccess()) {
            LOGGER.warn("调用用户查询接口失败:" + apiResponse.getErrorMessage());
            return Maps.newHashMap();
        }
        // 单个用户时接口直接返回该用户的数据，多个用户时按用户id分组
        Map dataMap = apiResponse.getData();
        if (HRMapUtils.isEmpty(dataMap)) {
            return Maps.newHashMap();
        }

        Map<Long, Long> userEmpMap = Maps.newHashMapWithExpectedSize(dataMap.size());
        // Iterates the requested ids, not the response; an id missing from a multi-id response
        // gets no entry.
        for (Long sysUserId : sysUserIds) {
            if ("1".equals(dataSize)) {
                // For ids [7] the data map holds that user's fields directly, so {employee: 55,
                // ...} gives {7: 55}.
                userEmpMap.put(sysUserId, (Long) dataMap.get("employee"));
            } else {
                // For ids [7, 8] and data {7: {employee: 55}, 8: {employee: 56}}, the result is
                // {7: 55, 8: 56}.
                Map<String, Object> userMap = (Map<String, Object>) dataMap.get(sysUserId);
                if (userMap == null) {
                    continue;
                }
                userEmpMap.put(sysUserId, (Long) userMap.get("employee"));
            }
        }

        return userEmpMap;
    }
}
