/*
 * Provides permission-check helpers for administrative organizations, plus lookups for roles and
 * user-role assignments. Structure long numbers for org ids are loaded under one fixed structure
 * project. reAddLongNumber fills a caller-owned id-to-long-number map in place with any ids it
 * lacks. isContainAdminOrg then decides, from that map alone, whether an org equals or lies
 * beneath one of the dimension values. Callers must therefore fill the map for both the target org
 * and the dimension-value orgs before calling it. The other methods fetch an enabled role by
 * number and a role's user assignments.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;

@ExcludeFromJacocoGeneratedReport
public class UserAdminOrgService {

    private static final Log LOGGER = LogFactory.getLog(UserAdminOrgService.class);

    /**
     * Only structure rows under this structure project are loaded, so long numbers from other
     * structure projects never enter the map.
     */
    private static final Long ADMINORGDIM_STRUCTPROJECT_ID = 1010L;

    /**
     * 重新添加组织长编码: 组织
     * @param adminOrgLongNumberMap
     * @param orgIds
     */
    public static void reAddLongNumber(Map<Long, String> adminOrgLongNumberMap, List<Long> orgIds) {
        // Collects ids missing from the map, skipping 0, so only new ids are queried. For example,
        // a map holding 1 and 2 with orgIds [0, 2, 3] queries only 3.
        List<Long> needAddOrgIds = Lists.newArrayListWithExpectedSize(16);
        for (Long orgId : orgIds) {
            if (Objects.equals(orgId, 0L)) {
                continue;
            }
            if (!adminOrgLongNumberMap.containsKey(orgId)) {
                needAddOrgIds.add(orgId);
            }
        }
        if (CollectionUtils.isEmpty(needAddOrgIds)) {
            return;
        }
        Map<Long, String> needAddOrgLongNumberMap = getAdminOrgStructLongNumber(needAddOrgIds);
        // Ids with no current structure row stay absent from the map, and isContainAdminOrg later
        // treats them as not contained.
        if (CollectionUtils.isEmpty(needAddOrgLongNumberMap)) {
            return;
        }
        // The caller's map is changed in place; nothing is returned.
        adminOrgLongNumberMap.putAll(needAddOrgLongNumberMap);
    }

    /**
     * 获取角色编码为非禁用状态的角色dyna
     * @param roleNumber 角色编码
     * @return
     */
    public static DynamicObject getSysRoleDyna(String roleNumber) {
        HRBaseServiceHelper sysRoleHelper = new HRBaseServiceHelper("perm_role");
        // Returns null when no enabled role has this number.
        DynamicObject roleDyna = sysRoleHelper.queryOne("id",
            new QFilter[] {new QFilter("number", "=", roleNumber), new QFilter("enable", "=", "1")});
        return roleDyna;
    }

    /**
     * 获取用户归属角色的关联
     * @param roleId
     * @param userIds
     * @return
     */
    public static DynamicObjectCollection getUserRoleRelatDynaColl(String roleId,
        List<Long> userIds) {
        HRBaseServiceHelper relatHelper = new HRBaseServiceHelper("hrcs_userrolerelat");
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);
        qFilterList.add(new QFilter("role.id", "=", roleId));
        qFilterList.add(new QFilter("permfile.permfileenable", "=", "1"));
        // A null or empty userIds list adds no user filter, so all users holding the role are
        // returned.
        if (!CollectionUtils.isEmpty(userIds)) {
            qFilterList.add(new QFilter("user.id", "in", userIds));
        }
        // 生效失效时间
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        addValidateTimeQFilter(qFilterList, enableValidateTime);
        return relatHelper.queryOriginalCollection("id,user.id,customenable", HRPermCommonUtil.listToQFilters(qFilterList));
    }

    private static void addValidateTimeQFilter(List<QFilter> qFilterList,
        boolean enableValidateTime) {
        // A null start or end counts as open-ended. Both bounds are added as separate filters, so
        // a record must satisfy each one.
        if (enableValidateTime) {
            Date today = new Date();
            qFilterList.add(new QFilter("validstart", "<=", today)
                .or(QFilter.of("validstart is null")));
            qFilterList.add(
                new QFilter("validend", ">=", today).or(QFilter.of("validend is null")));
        }
    }

    /**
     *
     * @param adminOrgLongNumberMap 管理组织内存
     *            1.1=000000!1!2! key: 组织ID， value: 长编码
     * @param dimValues 维度值:string数据(有值说明需要校验)
     * @param adminOrgId 管理组织ID
     * @return 维度值 包含(父子)管理组织
     */
    public static boolean isContainAdminOrg(Map<Long, String> adminOrgLongNumberMap, List<DimValue> dimValues,
        Long adminOrgId) {
        // No dimension values means the dimension puts no limit on access, so the answer is true.
        if (CollectionUtils.isEmpty(dimValues)) {
            return true;
        }
        String targetLongNumber = adminOrgLongNumberMap.get(adminOrgId);
        // If the target org has no long number in the map, nothing can contain it.
        if (HRStringUtils.isEmpty(targetLongNumber)) {
            return false;
        }
        String curUserLongNumber;
        for (DimValue dimValue : dimValues) {
            // Blank values are skipped; any other value must parse as a long org id.
            if (HRStringUtils.isEmpty(dimValue.getDimVal())) {
                continue;
            }
            // 获取维度值对应组织的长编码
            curUserLongNumber = adminOrgLongNumberMap.get(Long.parseLong(dimValue.getDimVal()));
            // 维度值 包含(父子)管理组织,true
            if (HRStringUtils.equals(targetLongNumber, curUserLongNumber)
                || (dimValue.isContainsSub() && curUserLongNumber != null
                    && targetLongNumber.startsWith(curUserLongNumber + "!"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取管理组织的长编码
     * 
     * @param adminOrgIds 查询管理组织ID
     * @return key: 组织ID， value: 长编码
     */
    public static Map<Long, String> getAdminOrgStructLongNumber(List<Long> adminOrgIds) {
        // Rows are limited by the current-data filter, the given org ids and the fixed structure
        // project.
        QFilter orgFilter = new QFilter("adminorg.id", "in", adminOrgIds);
        DynamicObjectCollection orgDynaColl = PermDBServiceHelper.adminOrgStructDBService
            .queryOriginalCollection("adminorg.id,structlongnumber",
                new QFilter[] {HRPermCommonUtil.buildCurDataQFilter(), orgFilter, new QFilter(
                    "structproject.id", "=", ADMINORGDIM_STRUCTPROJECT_ID)});
        // If one org has several matching rows, the last row read sets its long number.
        Map<Long, String> result = Maps.newHashMapWithExpectedSize(orgDynaColl.size());
        for (DynamicObject dynamicObject : orgDynaColl) {
            result.put(dynamicObject.getLong("adminorg.id"),
                dynamicObject.getString("structlongnumber"));
        }
        return result;
    }
}
