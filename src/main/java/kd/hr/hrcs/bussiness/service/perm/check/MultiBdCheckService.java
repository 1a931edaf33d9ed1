/*
 * Works out which multi-basedata properties of an entity have a restriction that every one of the
 * user's roles shares. getEntityMultiBdProps lists the entity's multi-basedata fields and the
 * user's roles come from the cached role lookup. getDimMultiBdProps then narrows a copy of that
 * list to the properties every role limits by a dimension rule. getDataRuleMultiBdProps narrows a
 * second copy to the properties every role's data rule names. The two narrowed sets are merged. No
 * state is kept between calls.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.cache.DimServiceWithCache;
import kd.hr.hrcs.bussiness.service.perm.check.cache.UserRoleServiceHelperWithCache;
import kd.hr.hrcs.common.constants.MethodSource;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.hr.hrcs.common.model.UserRoleInfo;

/**
 * hrcs数据范围用户鉴权多基础资料属性的处理
 *
 */
@ExcludeFromJacocoGeneratedReport
public class MultiBdCheckService {
    /**
     * 多基础资料属性的维度授权判断
     */
    public static Set<String> getMulBdPropKeysByHasSetDataRule(long userId, String appId, String entityNumber,
                                                               Map<String, Object> customParam) {
        // An entity with no multi-basedata field returns this empty set at once, so no role or
        // rule lookup runs.
        Set<String> multiBdProps = getEntityMultiBdProps(entityNumber);
        if (CollectionUtils.isEmpty(multiBdProps)) {
            return multiBdProps;
        }

        // Works on a copy because the dimension pass shrinks its set in place, while multiBdProps
        // must stay whole to seed the data-rule pass.
        Set<String> dimMultiBdProps = Sets.newHashSetWithExpectedSize(multiBdProps.size());
        dimMultiBdProps.addAll(multiBdProps);

        // 查询角色集合
        List<UserRoleInfo> userRoleInfoList = UserRoleServiceHelperWithCache.queryUserRoleSetWithCache(userId, appId, entityNumber,
                (String) customParam.get("hr_dataperm_perm_item_id"));
        // A user with no role gets an empty set, so no property counts as restricted.
        if (CollectionUtils.isEmpty(userRoleInfoList)) {
            // 无角色
            return Sets.newHashSetWithExpectedSize(16);
        }

        return getDimMultiBdProps(appId, entityNumber, multiBdProps, dimMultiBdProps, userRoleInfoList);
    }

    /**
     * Result is the union of two intersections over all roles. For example, with properties
     * {a,b,c}, dimension rules role1 {a.x,b} and role2 {b.y} leave {b}. Data rules role1 {c} and
     * role2 {a,c} leave {c}, so {b,c} is returned.
     */
    private static Set<String> getDimMultiBdProps(String appId, String entityNumber, Set<String> multiBdProps,
            Set<String> dimMultiBdProps, List<UserRoleInfo> userRoleInfoList) {
        // 查询维度信息
        Long funcId = DimServiceWithCache.getCheckFuncIdWithCache(appId, entityNumber);
        // Role ids are deduplicated and reused both for the dimension-rule lookup and for the role
        // data-rule query.
        Set<String> roleIds = userRoleInfoList.stream().map(UserRoleInfo::getRoleId).collect(Collectors.toSet());
        // 查询维度规则
        Map<String, List<RoleRuleInfo>> roleDimPropRelat =
            DimServiceWithCache.getRoleDimPropRelatWithCache(roleIds, appId, entityNumber, funcId, null);
        // 过滤掉添加且不限制的项
        PermDimDataCheckService.filterDimAuthRange(roleDimPropRelat, MethodSource.METHOD_F7.getCode());
        // The filter call above changes roleDimPropRelat before this loop reads it, so only the
        // dimension rules it keeps are counted.
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            String roleId = userRoleInfo.getRoleId();
            List<RoleRuleInfo> rolePropDims = roleDimPropRelat.get(roleId);
            // One role with no dimension rule leaves its data unlimited by dimension, so no
            // property can be common to all roles and the set is emptied.
            if (CollectionUtils.isEmpty(rolePropDims)) {
                dimMultiBdProps.clear();
                break;
            }
            // Dimension rule keys may be paths, so only the part before the first dot is compared,
            // e.g. "org.number" counts as "org".
            Set<String> props = rolePropDims.stream().map(rolePropDim -> splitBdPrefix(rolePropDim.getPropkey()))
                    .collect(Collectors.toSet());
            if (CollectionUtils.isEmpty(props)) {
                dimMultiBdProps.clear();
                break;
            }
            // Keeps only properties this role also restricts; after the loop the set holds those
            // shared by every role.
            dimMultiBdProps.retainAll(props);
            if (CollectionUtils.isEmpty(dimMultiBdProps)) {
                // Once empty, later roles cannot add anything back, so the loop stops early.
                break;
            }
        }

        // 数据规则添加维度是否一致
        Set<String> dataRuleMultiBdProps = getDataRuleMultiBdProps(entityNumber, multiBdProps, userRoleInfoList, roleIds);
        // Properties limited by data rules in every role are added even when the dimension pass
        // came out empty.
        dimMultiBdProps.addAll(dataRuleMultiBdProps);
        return dimMultiBdProps;
    }

    private static Set<String> getDataRuleMultiBdProps(String entityNumber, Set<String> multiBdProps,
            List<UserRoleInfo> userRoleInfoList, Set<String> roleIds) {

        Set<String> dataRuleMultiBdProps = Sets.newHashSetWithExpectedSize(multiBdProps.size());
        dataRuleMultiBdProps.addAll(multiBdProps);
        // relatId identifies a user-role link and is the key that user-level data rules are stored
        // under.
        Set<Long> relatIds = userRoleInfoList.stream().map(UserRoleInfo::getRelatId).collect(Collectors.toSet());

        Map<String, Set<String>> roleBdPropMap = queryRoleBdDataRuleProp(roleIds, entityNumber);
        Map<Long, Set<String>> userBdPropMap = queryUserBdDataRuleProp(relatIds, entityNumber);
        for (UserRoleInfo userRoleInfo : userRoleInfoList) {
            Set<String> props  = Sets.newHashSetWithExpectedSize(multiBdProps.size());
            // For a role marked as both role and user rule, role and user rules both restrict, so
            // the set holds the properties of either.
            if (userRoleInfo.isRoleAndUserIntersection()) {//取交集即同时配置了角色人员数据规则
                Set<String> roleProps = roleBdPropMap.getOrDefault(userRoleInfo.getRoleId(),
                        Sets.newHashSetWithExpectedSize(0));
                Set<String> userProps = userBdPropMap.getOrDefault(userRoleInfo.getRelatId(),
                        Sets.newHashSetWithExpectedSize(0));
                props.addAll(roleProps);
                props.addAll(userProps);
            } else if (userRoleInfo.isOnlyUser()) {//仅设置了人员数据规则
                // For user-only links the props come from the user-rule map; otherwise the role's
                // own data rules are used.
                props = userBdPropMap.get(userRoleInfo.getRelatId());
            } else {
                props = roleBdPropMap.get(userRoleInfo.getRoleId());
            }
            // A role or link with no rule row must become an empty set so that retainAll below
            // empties the result rather than failing.
            if (props == null) {//一定要是空集合不能为空
                props = Sets.newHashSetWithExpectedSize(0);
            }
            // Intersection across roles: a property survives only if every role's data rule names
            // it.
            dataRuleMultiBdProps.retainAll(props);// 取多个角色规则的交集
            // 如果这些角色没有完全一致的属性，则退出
            if (CollectionUtils.isEmpty(dataRuleMultiBdProps)) {
                break;
            }
        }
        return dataRuleMultiBdProps;
    }

    private static Set<String> getEntityMultiBdProps(String entityNumber) {
        // Field metadata comes from the platform metadata cache, so no database query is made
        // here.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> fieldMap = entityType.getAllFields();
        // 获取实体所有的多基础资料属性
        Set<String> multiBdProps = Sets.newHashSetWithExpectedSize(16);
        for (Map.Entry<String, IDataEntityProperty> entry : fieldMap.entrySet()) {
            IDataEntityProperty property = entry.getValue();
            // Keys of every field typed as multi-basedata are collected, whatever their names.
            if (property instanceof MulBasedataProp) {
                multiBdProps.add(entry.getKey());
            }
        }
        return multiBdProps;
    }

    private static Map<String, Set<String>> queryRoleBdDataRuleProp(Set<String> roleIds, String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roledatarule");
        // Reads role data-rule rows for this entity and these roles, taking each row's entry
        // property key.
        DynamicObjectCollection bdDataRuleColl =
            helper.queryOriginalCollection("role.id,hrcs_rolebdruleentry.propkey", new QFilter[]{
                new QFilter("entitytype", "=", entityNumber), new QFilter("role.id", "in", roleIds)});
        Map<String, Set<String>> roleBdPropMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyna : bdDataRuleColl) {
            String roleId = dyna.getString("role.id");
            // Groups rows by role id; a role with several entries gathers all their property keys
            // in one set, duplicates collapsing.
            Set<String> props = roleBdPropMap.computeIfAbsent(roleId, k -> Sets.newHashSetWithExpectedSize(16));
            props.add(dyna.getString("hrcs_rolebdruleentry.propkey"));
        }
        return roleBdPropMap;
    }

    private static Map<Long, Set<String>> queryUserBdDataRuleProp(Set<Long> userRoleIdSet, String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userdatarule");
        // Same lookup for user-level data rules, keyed by the user-role link id that
        // getDataRuleMultiBdProps reads as relatId.
        DynamicObjectCollection bdDataRuleColl =
            helper.queryOriginalCollection("userrolerelate.id,bddataruleentry.propkey", new QFilter[]{
                new QFilter("entitytype", "=", entityNumber), new QFilter("userrolerelate.id", "in", userRoleIdSet)});
        Map<Long, Set<String>> userBdPropMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dyna : bdDataRuleColl) {
            Long relatId = dyna.getLong("userrolerelate.id");
            Set<String> props = userBdPropMap.computeIfAbsent(relatId, k -> Sets.newHashSetWithExpectedSize(16));
            props.add(dyna.getString("bddataruleentry.propkey"));
        }
        return userBdPropMap;
    }

    private static String splitBdPrefix(String prop) {
        // Empty or null keys are passed back unchanged.
        if (HRStringUtils.isEmpty(prop)) {
            return prop;
        }
        String[] arr = prop.split("\\.");
        // A key with no dot yields itself, e.g. "org" stays "org".
        return arr[0];
    }
}
