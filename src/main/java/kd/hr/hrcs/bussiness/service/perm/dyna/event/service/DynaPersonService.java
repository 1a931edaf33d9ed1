/*
 * Turns HR change records, or a scheme's configured person item, into PersonInfo lists that pair
 * each employee with a user id and assignment data. For change records, buildPersonInfo looks up
 * users and then calls getEmpAssignmentByChangeRecordDyns. That method uses calAssignmentId to
 * pick one assignment per employee from the entryentity rows, then the paramentry rows, and falls
 * back to the primary hrpi_assignment row. For scheme items, getSchemePersonInfosByItemId reads
 * hrcs_dynaauthobject and gets ids either from a user field on the bill or from a microservice.
 * buildPersonInfosFromAuthObject then converts those ids and attaches primary and
 * hrpi_empposorgrel assignment data. All methods are static and hold no state; the only shared
 * side effect is messages added to the DynaPermConsumeContext.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.model.KDBizEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PersonQueryServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.AssignmentInfo;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;

public class DynaPersonService {
    /**
     * Shared by every static method; each message carries the DynaPermEventPlugin prefix so
     * entries from this flow can be found together.
     */
    private static final Log LOGGER = LogFactory.getLog(DynaPersonService.class);

    /**
     * Sets only the three ids and leaves assignment sets and person type to the caller; the
     * auth-object path passes a null assignment id and may pass a null employee id.
     */
    private static PersonInfo buildPersonInfo(Long employeeId, Long userId, Long assignmentId) {
        PersonInfo personInfo = new PersonInfo();
        personInfo.setEmployeeId(employeeId);
        personInfo.setUserId(userId);
        personInfo.setAssignmentId(assignmentId);
        return personInfo;
    }

    /**
     * Produces one PersonInfo per change record, in record order. Employee ids are not
     * de-duplicated, so two records for the same employee give two PersonInfos that read the same
     * map entries. With needAllAssignment true, each PersonInfo also gets the employee's
     * hrpi_empposorgrel assignment set.
     */
    public static List<PersonInfo> buildPersonInfo(List<DynamicObject> changeRecordDyns, boolean needAllAssignment) {
        List<PersonInfo> personInfos = new ArrayList<>(10);
        List<Long> employeeIds =
            changeRecordDyns.stream().map(dyn -> dyn.getLong("employee.id")).collect(Collectors.toList());
        // With no employee ids there is nothing to query, so an empty, still mutable list returns
        // before any lookup.
        if (HRCollUtil.isEmpty(employeeIds)) {
            LOGGER.warn("DynaPermEventPlugin:by DB changeRecordDyns employeeIds is empty, return empty personInfos");
            return personInfos;
        }
        // An employee with no user gets a null user id through the map's get call.
        Map<Long, Long> empUserMap = PersonQueryServiceHelper.getUserIdsByEmployeeIds(employeeIds);
        // 变动记录中获取的经济主体与assignmentId map
        Map<Long, AssignmentInfo> empAssignmentMap = getEmpAssignmentByChangeRecordDyns(changeRecordDyns);

        if (needAllAssignment) {
            // The extra hrpi_empposorgrel query runs only in this branch. An employee with no
            // matching rows gets a null all-assignment set.
            Map<Long, Set<AssignmentInfo>> empAllAssignmentMap = getEmpAllAssignmentsByEmployeeIds(employeeIds);
            for (Long employeeId : employeeIds) {
                // The single assignment chosen from the change record, or the primary one, serves
                // as both the PersonInfo's assignment id and the only member of its
                // assignmentInfoSet.
                AssignmentInfo assignmentInfo = empAssignmentMap.get(employeeId);
                PersonInfo personInfo = buildPersonInfo(employeeId, empUserMap.get(employeeId),
                    assignmentInfo == null ? null : assignmentInfo.getAssignmentId());
                if (assignmentInfo != null) {
                    personInfo.setAssignmentInfoSet(Sets.newHashSet(assignmentInfo));
                }
                personInfo.setAllAssignmentInfoSet(empAllAssignmentMap.get(employeeId));
                personInfos.add(personInfo);
            }
        } else {
            for (Long employeeId : employeeIds) {
                AssignmentInfo assignmentInfo = empAssignmentMap.get(employeeId);
                PersonInfo personInfo = buildPersonInfo(employeeId, empUserMap.get(employeeId),
                    assignmentInfo == null ? null : assignmentInfo.getAssignmentId());
                if (assignmentInfo != null) {
                    personInfo.setAssignmentInfoSet(Sets.newHashSet(assignmentInfo));
                }
                personInfos.add(personInfo);
            }
        }

        return personInfos;
    }

    /**
     * Collects assignment-experience rows per employee. The filters are the base list built for
     * the current time, posstatus.poststatecls equal to 1010, isprimary "1", isdeleted "0", and
     * employee in the given list. Each row becomes an AssignmentInfo with assignment.org as its
     * buId. Employees with no rows are absent from the map.
     */
    private static Map<Long, Set<AssignmentInfo>> getEmpAllAssignmentsByEmployeeIds(List<Long> employeeIds) {
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        // The Date is created on each call, so the base filters are built for the moment of the
        // query, not for the change record's time.
        List<QFilter> curDataQFilter = HRPermCommonUtil.getBaseQFilterList(new Date());
        QFilter poStatusQFilter = HRQFilterHelper.buildEql("posstatus.poststatecls", 1010L);
        QFilter isPrimaryQFilter = HRQFilterHelper.buildEql("isprimary", "1");
        QFilter isDeletedQFilter = HRQFilterHelper.buildEql("isdeleted", "0");
        qFilterList.addAll(curDataQFilter);
        qFilterList.add(poStatusQFilter);
        qFilterList.add(isPrimaryQFilter);
        qFilterList.add(isDeletedQFilter);
        qFilterList.add(HRQFilterHelper.buildIn("employee.id", employeeIds));
        // 获取一个人的所有任职信息的经济主体
        DynamicObject[] hrpiEmpposorgrels =
            new HRBaseServiceHelper("hrpi_empposorgrel").queryOriginalArray("assignment.id, assignment.org, employee.id",
                HRPermCommonUtil.listToQFilters(qFilterList));
        // The row count is an upper bound on distinct employees, so it works as the expected size.
        Map<Long, Set<AssignmentInfo>> empAssignmentMap = Maps.newHashMapWithExpectedSize(hrpiEmpposorgrels.length);
        for (DynamicObject dynamicObject : hrpiEmpposorgrels) {
            AssignmentInfo assignmentInfo = new AssignmentInfo();
            assignmentInfo.setBuId(dynamicObject.getLong("assignment.org"));
            assignmentInfo.setAssignmentId(dynamicObject.getLong("assignment.id"));
            Long empId = dynamicObject.getLong("employee.id");
            // computeIfAbsent creates the set on an employee's first row, and later rows for that
            // employee add to the same set.
            Set<AssignmentInfo> assignmentInfos = empAssignmentMap.computeIfAbsent(empId, k -> new HashSet<>());
            assignmentInfos.add(assignmentInfo);
        }
        return empAssignmentMap;
    }

    /**
     * Maps each employee to its primary, non-deleted hrpi_assignment row, using org.id as buId. If
     * the query returns several such rows for one employee, put keeps the last one read. Employees
     * without a row are absent, so callers get null for them.
     */
    public static Map<Long, AssignmentInfo> getEmpPrimaryAssignmentByEmployeeIds(List<Long> employeeIds) {
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        QFilter isPrimaryQFilter = HRQFilterHelper.buildEql("isprimary", "1");
        QFilter isDeletedQFilter = HRQFilterHelper.buildEql("isdeleted", "0");
        qFilterList.add(isPrimaryQFilter);
        qFilterList.add(isDeletedQFilter);
        qFilterList.add(HRQFilterHelper.buildIn("employee.id", employeeIds));
        DynamicObject[] hrpiAssignments = new HRBaseServiceHelper("hrpi_assignment").queryOriginalArray(
            "org.id" + "," + "employee" + "," + "id", HRPermCommonUtil.listToQFilters(qFilterList));
        Map<Long, AssignmentInfo> empAssignmentMap = Maps.newHashMapWithExpectedSize(hrpiAssignments.length);
        for (DynamicObject assignmentDyn : hrpiAssignments) {
            Long empId = assignmentDyn.getLong("employee");
            AssignmentInfo assignmentInfo = new AssignmentInfo();
            assignmentInfo.setBuId(assignmentDyn.getLong("org.id"));
            assignmentInfo.setAssignmentId(assignmentDyn.getLong("id"));
            empAssignmentMap.put(empId, assignmentInfo);
        }
        return empAssignmentMap;
    }

    /**
     * 根据任职id获取员工经济主体
     */
    public static Map<Long, AssignmentInfo> getEmpAssignmentByAssignmentIds(List<Long> assignmentIds) {
        // Loads exactly the given assignment ids, with no primary or deleted filter, and re-keys
        // the rows by their employee. Example: ids 11 and 12 both belonging to employee 5 leave
        // one entry for 5, holding whichever row was read last.
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        qFilterList.add(HRQFilterHelper.buildIn("id", assignmentIds));
        DynamicObject[] hrpiAssignments = new HRBaseServiceHelper("hrpi_assignment").queryOriginalArray(
            "org.id" + "," + "employee" + "," + "id", HRPermCommonUtil.listToQFilters(qFilterList));
        Map<Long, AssignmentInfo> empAssignmentMap = Maps.newHashMapWithExpectedSize(hrpiAssignments.length);
        for (DynamicObject assignmentDyn : hrpiAssignments) {
            Long empId = assignmentDyn.getLong("employee");
            AssignmentInfo assignmentInfo = new AssignmentInfo();
            assignmentInfo.setBuId(assignmentDyn.getLong("org.id"));
            assignmentInfo.setAssignmentId(assignmentDyn.getLong("id"));
            empAssignmentMap.put(empId, assignmentInfo);
        }
        return empAssignmentMap;
    }

    /**
     * 根据变动记录获取员工最合适的那个经济主体与assignmentId
     */
    public static Map<Long, AssignmentInfo> getEmpAssignmentByChangeRecordDyns(List<DynamicObject> changeRecordDyns) {
        // Holds employee id to chosen assignment id. calAssignmentId writes an entry only when it
        // succeeds, and employees that fail on both entries go to nonCalEmployeeIds.
        Map<Long, Long> matchEmpAssignmentMap = Maps.newHashMapWithExpectedSize(changeRecordDyns.size());
        List<Long> nonCalEmployeeIds = new ArrayList<>(8);
        // 从2个分录的数据变更中获取是否有新增的数据
        for (DynamicObject changeRecordDyn : changeRecordDyns) {
            Long empId = changeRecordDyn.getLong("employee.id");
            // entryentity is tried first, and paramentry is read only when entryentity gives no
            // single assignment, so a match in entryentity always wins.
            boolean isFindCurRowAssignment = calAssignmentId(changeRecordDyn, empId, matchEmpAssignmentMap,
                "entryentity");
            if (isFindCurRowAssignment) {
                continue;
            }
            isFindCurRowAssignment = calAssignmentId(changeRecordDyn, empId, matchEmpAssignmentMap, "paramentry");
            if (isFindCurRowAssignment) {
                continue;
            }
            // 无法计算就记录下来
            nonCalEmployeeIds.add(empId);
        }

        // 拿取匹配上的员工信息的经济主体与员工
        Map<Long, AssignmentInfo> empAssignmentMap = new HashMap<>(8);
        // Matched ids are loaded back from hrpi_assignment to get their org. The resulting keys
        // are the employee stored on each assignment row, not the employee id on the change
        // record.
        if (HRMapUtils.isNotEmpty(matchEmpAssignmentMap)) {
            LOGGER.warn("DynaPermEventPlugin:matchEmpAssignmentMap:{} match data from changeRecord",
                matchEmpAssignmentMap);
            // 根据任职id直接获取员工和经济主体的信息
            Map<Long, AssignmentInfo> assignmentIdsByEmployeeIds =
                getEmpAssignmentByAssignmentIds(new ArrayList<>(matchEmpAssignmentMap.values()));
            empAssignmentMap.putAll(assignmentIdsByEmployeeIds);
        }
        // 匹配不上的数据获取主任职经济主体
        if (HRCollUtil.isNotEmpty(nonCalEmployeeIds)) {
            LOGGER.warn("DynaPermEventPlugin:nonCalEmployeeIds:{} not match data from changeRecord, go to obtain primaryAssignment",
                nonCalEmployeeIds);
            Map<Long, AssignmentInfo> primaryAssignmentIdsByEmployeeIds =
                getEmpPrimaryAssignmentByEmployeeIds(nonCalEmployeeIds);
            empAssignmentMap.putAll(primaryAssignmentIdsByEmployeeIds);
        }

        return empAssignmentMap;
    }

    /**
     * Tries to settle on one assignment id for empId from the rows under entryKey. On success it
     * writes the id into empAssignmentMap and returns true; on failure it returns false and leaves
     * the map untouched. The precedence is: an added hrpi_assignment row, then the distinct
     * assignment ids on added hrpi_empposorgrel rows, then the distinct non-zero assignment ids on
     * rows with chgmode 0 or 1.
     */
    private static boolean calAssignmentId(DynamicObject changeRecordDyn, Long empId,
        Map<Long, Long> empAssignmentMap, String entryKey) {
        // 第1步，获取分录数据
        DynamicObjectCollection changeRecordEntryDyns = changeRecordDyn.getDynamicObjectCollection(entryKey);
        // An empty or absent entry collection counts as failure, so the caller moves on to the
        // next entry key or to the primary assignment.
        if (CollectionUtils.isEmpty(changeRecordEntryDyns)) {
            LOGGER.info("DynaPermEventPlugin:empId:{} entryKey:[{}] no data，return false", empId, entryKey);
            return false;
        }

        // 第2步，先看员工的任职信息有没有增加
        Optional<DynamicObject> hrpiAssignmentAddDyn = changeRecordEntryDyns.stream()
            .filter(changeRecordResultDyn -> HRStringUtils.equals("hrpi_assignment",
                changeRecordResultDyn.getString("chgentity.number"))
                && HRStringUtils.equals("0", changeRecordResultDyn.getString("chgmode")))
            .findFirst();
        if (hrpiAssignmentAddDyn.isPresent()) {
            LOGGER.info(
                "DynaPermEventPlugin:empId:{} entryKey:[{}] from hrpi_assignment entryrow match data，return true", empId,
                entryKey);
            empAssignmentMap.put(empId, hrpiAssignmentAddDyn.get().getLong("dataid"));
            return true;
        }

        // 第3步，看员工的任职经历(hrpi_empposorgrel)有没有增加
        LOGGER.info(
            "DynaPermEventPlugin:empId:{} entryKey:[{}] from hrpi_assignment entryrow no match data，obtain data from hrpi_empposorgrel",
            empId, entryKey);
        // A set counts several rows that point at the same assignment only once, and zero values
        // are dropped. Example: rows with assignment 7, 7 and 0 give {7}, which has size 1, so 7
        // is accepted.
        Set<Long> assignmentAddIds = changeRecordEntryDyns.stream()
            .filter(changeRecordResultDyn -> HRStringUtils.equals("hrpi_empposorgrel",
                    changeRecordResultDyn.getString("chgentity.number"))
                && HRStringUtils.equals("0", changeRecordResultDyn.getString("chgmode"))
                && changeRecordResultDyn.getLong("assignment") != 0)
            .map(changeRecordResultDyn -> changeRecordResultDyn.getLong("assignment"))
            .collect(Collectors.toSet());
        int assignmentAddIdsSize = assignmentAddIds.size();
        // 只有1条时成功计算并return
        if (assignmentAddIdsSize == 1) {
            LOGGER.info(
                "DynaPermEventPlugin:empId:{} entryKey:[{}] from hrpi_empposorgrel entryrow match data，return true",
                empId, entryKey);
            empAssignmentMap.put(empId, assignmentAddIds.iterator().next());
            return true;
        }
        // 终于到了看其他数据的地方
        if (assignmentAddIdsSize == 0) {
            LOGGER.info(
                "DynaPermEventPlugin:empId:{} entryKey:[{}] from hrpi_assignment and hrpi_empposorgrel entryrow no match data，obtain data from other",
                empId, entryKey);
            // This pass ignores the entity type and accepts rows with chgmode 0 or 1, as long as
            // they carry a non-zero assignment.
            assignmentAddIds = changeRecordEntryDyns.stream()
                .filter(changeRecordResultDyn -> (HRStringUtils.equals("0",
                    changeRecordResultDyn.getString("chgmode"))
                    || HRStringUtils.equals("1", changeRecordResultDyn.getString("chgmode")))
                    && changeRecordResultDyn.getLong("assignment") != 0L)
                .map(changeRecordResultDyn -> changeRecordResultDyn.getLong("assignment"))
                .collect(Collectors.toSet());
        }

        // The size is read again because the wider scan may have replaced the set.
        assignmentAddIdsSize = assignmentAddIds.size();
        // 只有1成功计算并return
        if (assignmentAddIdsSize == 1) {
            LOGGER.info("DynaPermEventPlugin:empId:{} entryKey:[{}] from other entryrow match data，return true", empId,
                entryKey);
            empAssignmentMap.put(empId, assignmentAddIds.iterator().next());
            return true;
        } else if (assignmentAddIdsSize > 1) {
            LOGGER.info(
                "DynaPermEventPlugin:empId:{} entryKey:[{}] from other entryrow match multdata，return false", empId, entryKey);
            return false;
        } else {
            LOGGER.info(
                "DynaPermEventPlugin:empId:{} entryKey:[{}] from all entryrow not match data，return false", empId, entryKey);
            return false;
        }
    }

    /**
     * Chooses the person list for a scheme's person item. Item id 1010 and authobjectsrc "1"
     * return the incoming list unchanged. Source "2" reads persons from the bill, source "3" asks
     * a microservice, and any other source value gives an empty immutable list.
     */
    public static List<PersonInfo> getSchemePersonInfosByItemId(DynaPermConsumeContext context, Long personItemId,
        List<PersonInfo> personInfos, boolean isAssign) {
        if (1010L == personItemId) {
            return personInfos;
        }
        DynamicObject hrcsDynaAuthObjectDyn = new HRBaseServiceHelper("hrcs_dynaauthobject").loadSingle(personItemId);
        String authObjectSrc = hrcsDynaAuthObjectDyn.getString("authobjectsrc");
        // 不用根据单据上的人员计算项
        if ("1".equals(authObjectSrc)) {
            return personInfos;
        } else if ("2".equals(authObjectSrc)) {// 2-从单据上获取
            Map<String, Object> authObjectMap = getAuthObjectFromBill(context, hrcsDynaAuthObjectDyn);
            return buildPersonInfosFromAuthObject(authObjectMap);
        } else if ("3".equals(authObjectSrc)) {// 3-调用微服务，每次根据业务事件动态获取
            Map<String, Object> authObjectMap = getAuthObjectFromMservice(context, hrcsDynaAuthObjectDyn);
            return buildPersonInfosFromAuthObject(authObjectMap);
        }
        return Collections.emptyList();
    }

    private static Map<String, Object> getAuthObjectFromMservice(DynaPermConsumeContext context,
        DynamicObject hrcsDynaAuthObjectDyn) {
        // All three configuration values must be non-empty before any call is made; otherwise an
        // error is logged and an empty map returned.
        String cloudNumber = hrcsDynaAuthObjectDyn.getString("mserviceapp.bizcloud.number");
        String appNumber = hrcsDynaAuthObjectDyn.getString("mserviceapp.number");
        String serviceClass = hrcsDynaAuthObjectDyn.getString("mserviceclass");
        String methodName = "parseAuthObjectByBizEvent";
        if (!HRStringUtils.isEmpty(cloudNumber) && !HRStringUtils.isEmpty(appNumber)
            && !HRStringUtils.isEmpty(serviceClass)) {
            String isv = hrcsDynaAuthObjectDyn.getString("mserviceapp.isv");
            KDBizEvent kdBizEvent = context.getKdBizEvent();
            try {
                // Calls parseAuthObjectByBizEvent on the configured class, passing the business
                // event as the only argument. Locale.ROOT keeps the lowercasing of the cloud
                // number independent of the server's default locale.
                Object invokeResult =
                    DynaPermCommonService.invokeMservice(isv, cloudNumber.toLowerCase(Locale.ROOT), appNumber,
                        serviceClass, methodName, new Object[] {kdBizEvent});
                // Only a Map result is used, through an unchecked cast.
                // buildPersonInfosFromAuthObject then reads its "type" and "objectIdList" keys. A
                // null or non-Map result is logged by its type name and yields an empty map.
                if (invokeResult instanceof Map) {
                    return (Map<String, Object>)invokeResult;
                } else {
                    // 人员计算项的mserver返回值错误时需要记录日志
                    LOGGER.error(
                        "DynaPermEventPlugin:getAuthObjectFromMservice invokeResult not Map, isv:[{}] cloudNumber:[{}] appNumber:[{}] serviceClass:[{}] resultType:[{}]",
                        isv, cloudNumber.toLowerCase(Locale.ROOT), appNumber, serviceClass,
                        invokeResult == null ? "null" : invokeResult.getClass().getName());
                }
            } catch (Exception ex) {
                // A failed call is both logged and recorded in the context's deal results. The
                // caller then gets an empty map, which becomes an empty person list.
                String errorMsg = String.format(
                    "DynaPermEventPlugin:getAuthObjectFromMservice invoke fail, isv:[%s] cloudNumber:[%s] appNumber:[%s] serviceClass:[%s]",
                    isv, cloudNumber, appNumber, serviceClass);
                LOGGER.error(errorMsg, ex);
                context.addDealResult(errorMsg);
            }
            return Collections.emptyMap();
        } else {
            // 人员计算项的配置错误时需要记录日志
            LOGGER.error(
                "DynaPermEventPlugin:getAuthObjectFromMservice mservice config is empty, cloudNumber:[{}] appNumber:[{}] serviceClass:[{}]",
                cloudNumber, appNumber, serviceClass);
        }
        return Collections.emptyMap();
    }

    /**
     * For each change record to be handled, loads the bill named by "bill" from the billsource
     * entity and reads the configured user field. Records are skipped, with a message added to the
     * context, when the bill source differs from the item's entity type, when the field is empty,
     * or when the lookup throws. One bad record does not stop the others.
     */
    private static Map<String, Object> getAuthObjectFromBill(DynaPermConsumeContext context,
        DynamicObject hrcsDynaAuthObjectDyn) {
        List<DynamicObject> needDealChangeRecordDyns = context.getNeedDealChangeRecordDyns();
        boolean isBosUser = false;
        List<Long> personIds = new ArrayList<>(8);
        for (DynamicObject changeRecordDyn : needDealChangeRecordDyns) {
            String billEntityNum = changeRecordDyn.getString("billsource.number");
            Long changeRecordId = changeRecordDyn.getLong("id");
            try {
                // 2.人员类型实体
                String relPersonEntityNum = hrcsDynaAuthObjectDyn.getString("entitytype.number");
                if (!HRStringUtils.equals(billEntityNum, relPersonEntityNum)) {
                    // 人员计算项的实体类型与单据上的实际类型不一致时需要记录下来
                    String errorMsg = String.format(
                        "DynaPermEventPlugin:changeRecordId:[%s] billEntityNum:[%s] AND relPersonEntityNum:[%s] is not match",
                        changeRecordId, billEntityNum, relPersonEntityNum);
                    context.addDealResult(errorMsg);
                    continue;
                }

                String userField = hrcsDynaAuthObjectDyn.getString("userfield");
                // 3.查询数据
                Object billId = changeRecordDyn.get("bill");
                DynamicObject userFieldDyn = new HRBaseServiceHelper(billEntityNum)
                    .loadOne(userField, HRQFilterHelper.buildEql("id", billId)).getDynamicObject(userField);
                if (userFieldDyn == null) {
                    // 业务单据上的人员字段不存在时需要保存日志
                    String errorMsg = String.format(
                        "DynaPermEventPlugin:changeRecordId:[%s] billEntityNum:[%s] billId:[%s] is userField:[%s]  record is not exist",
                        changeRecordId, billEntityNum, billId, userField);
                    context.addDealResult(errorMsg);
                    continue;
                }
                // 4.获取人员数据
                String userEntityNum = userFieldDyn.getDataEntityType().getName();
                // The flag is shared across all records, so a single bos_user reference makes the
                // whole id list be treated as user ids.
                if ("bos_user".equals(userEntityNum)) {
                    isBosUser = true;
                }

                personIds.add(userFieldDyn.getLong("id"));
            } catch (Exception ex) {
                LOGGER.error("DynaPermEventPlugin:Failed to get person info from change record dyna object: {}",
                    changeRecordDyn.getPkValue(), ex);
                // 查询员工信息时发生异常需要记录日志
                String errorMsg = String.format(
                    "DynaPermEventPlugin:changeRecordId:[%s] billEntityNum:[%s] is query relPerson occur exception",
                    changeRecordId, billEntityNum);
                context.addDealResult(errorMsg);
            }
        }

        // Uses the same two keys as a microservice result, so both sources go through
        // buildPersonInfosFromAuthObject. The type is "1" for users and "3" otherwise.
        Map<String, Object> result = new HashMap<>(2);
        if (isBosUser) {
            result.put("type", "1");
        } else {
            result.put("type", "3");
        }
        result.put("objectIdList", personIds);
        return result;
    }

    /**
     * Converts the id list into PersonInfos and then attaches primary and hrpi_empposorgrel
     * assignment data to those that have an employee. A missing or empty list returns an empty
     * immutable list.
     */
    private static List<PersonInfo> buildPersonInfosFromAuthObject(Map<String, Object> authObjectMap) {
        List<Long> authObjectIdList = (List<Long>)authObjectMap.get("objectIdList");
        if (CollectionUtils.isEmpty(authObjectIdList)) {
            return Collections.emptyList();
        }
        // 人员id类型，1-用户(bos_user)id,其他-员工id
        String type = (String)authObjectMap.get("type");
        List<PersonInfo> result = Lists.newArrayListWithExpectedSize(authObjectIdList.size());
        // Type "1" means the ids are user ids. Users without an employee keep a null employee id
        // and get no assignment data later, and a null map is tolerated.
        if ("1".equals(type)) {
            // 用户
            Map<Long, Long> userEmpMap = PersonQueryServiceHelper.getEmployeeIdsByUserIds(authObjectIdList);
            if (HRMapUtils.isEmpty(userEmpMap)) {
                LOGGER.error("DynaPermEventPlugin:all relPerson(BosUser) not exist hrPerson info, relPerson: {}",
                    authObjectIdList);
            }
            for (Long userId : authObjectIdList) {
                Long employeeId = userEmpMap == null ? null : userEmpMap.get(userId);
                PersonInfo personInfo = buildPersonInfo(employeeId, userId, null);
                personInfo.setPersonType("1");
                result.add(personInfo);
            }
        } else {
            // 员工
            DynaPermEventService.delayProcessing(authObjectIdList);
            Map<Long, Long> empUserMap = PersonQueryServiceHelper.getUserIdsByEmployeeIds(authObjectIdList);
            for (Long employeeId : authObjectIdList) {
                Long userId = empUserMap.get(employeeId);
                PersonInfo personInfo = buildPersonInfo(employeeId, userId, null);
                personInfo.setPersonType(type);
                result.add(personInfo);
            }
        }

        // Distinct non-null employee ids keep the two queries free of repeats. When every user
        // lacked an employee, the list returns without any assignment query.
        List<Long> employeeIds = result.stream()
            .map(PersonInfo::getEmployeeId)
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        if (HRCollUtil.isEmpty(employeeIds)) {
            return result;
        }

        // 获取员工的主任职数据
        Map<Long, AssignmentInfo> empAssignmentMap = getEmpPrimaryAssignmentByEmployeeIds(employeeIds);
        // 获取员工的所有任职数据
        Map<Long, Set<AssignmentInfo>> empAllAssignmentMap = getEmpAllAssignmentsByEmployeeIds(employeeIds);
        // PersonInfos that share an employee receive the same AssignmentInfo and the same set
        // instance. When no data is found, the fields stay as built, with a null assignment id.
        for (PersonInfo personInfo : result) {
            Long employeeId = personInfo.getEmployeeId();
            if (employeeId == null) {
                continue;
            }
            AssignmentInfo assignmentInfo = empAssignmentMap.get(employeeId);
            if (assignmentInfo != null) {
                personInfo.setAssignmentId(assignmentInfo.getAssignmentId());
                personInfo.setAssignmentInfoSet(Sets.newHashSet(assignmentInfo));
            }
            Set<AssignmentInfo> allAssignmentInfoSet = empAllAssignmentMap.get(employeeId);
            if (allAssignmentInfoSet != null) {
                personInfo.setAllAssignmentInfoSet(allAssignmentInfoSet);
            }
        }
        return result;
    }
}
