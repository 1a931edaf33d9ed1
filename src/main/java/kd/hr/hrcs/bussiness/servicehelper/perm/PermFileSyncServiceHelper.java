/*
 * Builds or re-enables user permission files (hrcs_userpermfile) from employee–organization pairs
 * and an employee-to-users map, then saves them and reports counts. genPermFiles first collects
 * every user id, loads those users' names and all their existing permission files grouped by user,
 * and then walks each (org, employee) pair. Pairs failing chkData are only counted, users with no
 * file get a new enabled file, and for users with files a matching disabled file is switched back
 * on or a matching enabled one is counted. Updates and new files collect in two collections that
 * are saved at the end, and buildRspMap turns the tallies into the result map.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hrcs.bussiness.util.CalculateUtil;

public class PermFileSyncServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(PermFileSyncServiceHelper.class);

    private static final String PERFILE_STATUS_DISABLE = "0";
    private static final String PERFILE_STATUS_ENABLE  = "1";

    /**
     * 根据 员工和用户 构建 权限档案
     * @param orgEmpList 员工与组织关系
     * @param empUserMap 员工与用户关系
     * @return 处理结果统计
     */
    public static Map<String, Object> genPermFiles(List<Map<String, Long>> orgEmpList,
        Map<Long, List<Long>> empUserMap) {

        // 获取用户id
        List<Object> sysUserIds = new ArrayList<>(empUserMap.size());
        // A user shared by several employees is added once per employee, so this list can hold
        // duplicates; it is only used in "in" filters.
        for (Map.Entry<Long, List<Long>> entry : empUserMap.entrySet()) {
            sysUserIds.addAll(entry.getValue());
        }

        // 获取系统用户名
        Map<Long, Object> sysUserNameMap = getSysUserNameMap(sysUserIds);

        HRBaseServiceHelper permHelper = new HRBaseServiceHelper("hrcs_userpermfile");

        // 查询出所有已经生成的权限档案
        DynamicObject[] existsPermFiles =
            permHelper.load("id,user,org,permfileenable,description", new QFilter[] {new QFilter("user", "in", sysUserIds)});
        // Groups the loaded files by referenced user id; a user with no file has no key, which is
        // how the loop below decides that a new file is needed.
        Map<Long, List<DynamicObject>> existsPermFilesMap = Arrays.stream(existsPermFiles)
            .collect(Collectors.groupingBy(dy -> dy.getLong("user.id")));

        DynamicObjectCollection newPermFiles = new DynamicObjectCollection();
        DynamicObjectCollection updPermFiles = new DynamicObjectCollection();

        int chkIsNotPassCount = 0;// 员工信息缺失导致无法构建权限档案
        int chkUserIdCount = 0;// 用户id缺失导致无法构建权限档案
        int chkEnableCount = 0;// 已经生效的权限档案数量

        for (Map<String, Long> orgEmpMap : orgEmpList) {
            // A row with a missing org or employee id, no entry in empUserMap, or a null user id
            // in that entry produces nothing and is only counted.
            boolean isPass = chkData(orgEmpMap, empUserMap);
            if (!isPass) {
                chkIsNotPassCount++;
                continue;
            }

            // 拿到用户、组织、员工id进行遍历
            Long orgId = orgEmpMap.get("org");
            Long empId = orgEmpMap.get("employee");

            List<Long> userIdList = empUserMap.get(empId);

            for (Long userId : userIdList) {

                // chkData has already rejected lists holding null, so in practice only an id of 0
                // is counted here, once per such user.
                if (userId == null || userId == 0) {
                    chkUserIdCount++;
                    continue;
                }

                Object currUserName = sysUserNameMap.get(userId);

                // All of the user's files are fetched, whatever their organization; the loop below
                // acts only on a file whose raw user_id and org_id equal this pair, and the first
                // such file ends the scan.
                List<DynamicObject> existsPermFileList = existsPermFilesMap.get(userId);

                // Example: pair {org: 10, employee: 5} with empUserMap {5: [100]} and no file for
                // user 100 gives a new enabled file for user 100 and org 10; if user 100 instead
                // has a file with permfileenable "0" for org 10, that file is enabled and counted
                // as an update.
                if (CollectionUtils.isEmpty(existsPermFileList)) {
                    // 如果该用户，从来没有过缺省权限档案，则生成缺省权限档案
                    buildNewPermFile(newPermFiles, permHelper, userId, orgId, currUserName);
                } else {
                    // 该用户已经存在缺省权限档案，根据缺省的值，更新旧的缺省权限档案
                    for (DynamicObject existsPermFile : existsPermFileList) {

                        // 权限档案关联的用户已不存在，计入用户id缺失
                        if (null == existsPermFile.get("user.id")
                                && ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), userId)
                                && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) {
                            // A file whose user reference no longer resolves but whose stored
                            // user_id and org_id still match this pair is counted as a missing
                            // user id, and is neither re-enabled nor recreated.
                            chkUserIdCount++;
                            break;
                        }

                        // 已失效的权限档案重新设置为有效
                        if (PERFILE_STATUS_DISABLE.equals(existsPermFile.getString("permfileenable"))
                            && ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), userId)
                            && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) {
                            // The loaded object keeps its id, so the save below writes the change
                            // onto the existing row.
                            existsPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
                            existsPermFile.set("description", ResManager.loadKDString("由组织分配自动生效",
                                "PermFileSyncServiceHelper_3", "hrmp-hrcs-business"));
                            updPermFiles.add(existsPermFile);
                            break;
                        } else if (ObjectUtils.nullSafeEquals(existsPermFile.get("user_id"), userId)
                                && ObjectUtils.nullSafeEquals(existsPermFile.get("org_id"), orgId)) {
                            // A matching file with any status other than "0" is left untouched and
                            // only counted as already enabled.
                            chkEnableCount++;
                            break;
                        }
                    }
                }
            }
        }

        // 保存生成更新的权限档案
        permHelper.save(updPermFiles);
        // Nothing is saved until after the loop, so repeats within one run are caught by
        // buildNewPermFile scanning the pending collection, not by existsPermFilesMap.
        permHelper.save(newPermFiles);

        // The last tally, chkRelSysUserCount, is always 0 from this method.
        return buildRspMap(updPermFiles.size(), newPermFiles.size(), chkIsNotPassCount, chkUserIdCount, chkEnableCount, 0);
    }

    /**
     * 校验数据
     * @return 组织、员工及其用户均存在时为true
     */
    private static boolean chkData(Map<String, Long> orgEmpMap, Map<Long, List<Long>> empUserMap) {
        // Returns false on the first problem found; an empty user list passes, and then
        // genPermFiles simply loops over no users.
        Long orgId = orgEmpMap.get("org");
        Long empId = orgEmpMap.get("employee");

        if (Objects.isNull(orgId) || Objects.isNull(empId)) {
            return false;
        }

        List<Long> userIdList = empUserMap.get(empId);

        if (userIdList == null) {
            return false;
        }

        for (Long userId : userIdList) {
            if (Objects.isNull(userId)) {
                LOGGER.debug("SyncPermFilesTask-chkData-false,emp-user-relat is null,empId:{}", empId);
                return false;
            }
        }

        return true;
    }

    /**
     * 查询系统用户id与用户名的对应关系
     */
    private static Map<Long, Object> getSysUserNameMap(List<Object> sysUserIds) {
        HRBaseServiceHelper bosUserHelper = new HRBaseServiceHelper("bos_user");
        DynamicObject[] sysUserNames =
            bosUserHelper.load("name", new QFilter[] {new QFilter("id", "in", sysUserIds)});

        // Initial capacity is derived from the number of requested ids, duplicates included.
        Map<Long, Object> sysUserNameMap = new HashMap<>(CalculateUtil.getCeilPowerOfTwo(sysUserIds.size()));
        for (int i = 0; i < sysUserNames.length; i++) {
            DynamicObject sysUserName = sysUserNames[i];
            // Keys are the user primary keys cast to Long; an id with no bos_user row has no
            // entry, so its later lookup returns null.
            sysUserNameMap.put((Long)sysUserName.getPkValue(), sysUserName.get("name"));
        }
        return sysUserNameMap;
    }

    /**
     * 本次尚未生成相同用户、组织的权限档案时，新建一条生效的权限档案
     */
    @ExcludeFromJacocoGeneratedReport
    private static void buildNewPermFile(DynamicObjectCollection newPermFiles, HRBaseServiceHelper permHelper,
        Object currUser, Long orgId, Object currUserName) {

        // Linear scan of pending new files: two rows for employee 5 in org 10 within one run
        // produce only one new file for that user and org.
        boolean flag = true;
        for (int i = 0; i < newPermFiles.size(); i++) {
            if (ObjectUtils.nullSafeEquals(((DynamicObject)newPermFiles.get(i)).get("user"), currUser)
                    && ObjectUtils.nullSafeEquals(((DynamicObject)newPermFiles.get(i)).get("org"), orgId)) {
                flag = false;
                break;
            }
        }

        if (flag) {
            // The new file is only queued here; genPermFiles saves it together with the others
            // after its loop.
            DynamicObject newPermFile = permHelper.generateEmptyDynamicObject();
            newPermFile.set("user", currUser);
            newPermFile.set("org", orgId);
            newPermFile.set("permfileenable", PERFILE_STATUS_ENABLE);
            newPermFile.set("description", ResManager.loadKDString("由组织分配自动创建",
                "PermFileSyncServiceHelper_2", "hrmp-hrcs-business"));
            newPermFiles.add(newPermFile);
        }
    }

    /**
     * 构建处理结果统计
     */
    private static Map<String, Object> buildRspMap(int updCount, int newCount, int chkIsNotPassCount,
                                                   int chkUserIdCount, int chkEnableCount, int chkRelSysUserCount) {
        // Capacity 8 holds the six fixed keys without resizing; callers read the counts by these
        // key strings.
        Map<String, Object> rspMap = new HashMap<>(8);
        rspMap.put("updCount", updCount);
        rspMap.put("newCount", newCount);
        rspMap.put("chkIsNotPassCount", chkIsNotPassCount);
        rspMap.put("chkUserIdCount", chkUserIdCount);
        rspMap.put("chkEnableCount", chkEnableCount);
        rspMap.put("chkRelSysUserCount", chkRelSysUserCount);

        return rspMap;
    }

}
