/*
 * Builds, for each role in a set, the list of dimension-to-property rules to apply when checking
 * an entity, and separately groups an entity's control dimensions by entity number.
 * getRoleDimPropRelatMap reads the entity's control entries from hrcs_entityctrl, optionally
 * narrowed to one property and its sub-properties. It then reads the roles' dimension records for
 * one function, along with the properties disabled under each, and hands both to
 * buildRoleDimPropRelat. That method clones each entity rule once per role that has the dimension.
 * Role-dimension pairs and entity properties are matched through strings joined with "|", so the
 * key formats built in different methods must stay identical.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.common.model.RoleRuleInfo;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

public class RoleDimRelatService {
    private static final Log LOGGER = LogFactory.getLog(RoleDimRelatService.class);

    /**
     * 获取角色下维度和实体属性的关联
     * 
     * @param roles
     * @param appId
     * @param entityNum
     * @param funcId
     * @param propKey
     * @return
     */
    public static Map<String, List<RoleRuleInfo>> getRoleDimPropRelatMap(Set<String> roles,
        String appId, String entityNum, Long funcId, String propKey) {
        Map<String, List<RoleRuleInfo>> result = Maps.newHashMapWithExpectedSize(0);
        if (CollectionUtils.isEmpty(roles)) {
            return result;
        }
        // 获取实体的控制维度
        List<RoleRuleInfo> entityDimPropRelats = getEntityDimPropRelats(entityNum, propKey);
        // With no control dimensions configured, every role still gets a key with an empty list,
        // so callers can tell a checked role with no rules from a role that was never checked.
        if (CollectionUtils.isEmpty(entityDimPropRelats)) {
            for (String roleId : roles) {
                result.put(roleId, Lists.newArrayListWithExpectedSize(0));
            }
            return result;
        }
        // 角色维度是否控制了校验字段，若控制角色和字段的关系转换成角色和维度的关系
        Map<String, List<String>> roleDimPropDisable = getRoleDimPropDisable(roles, funcId);
        // 是否启用字段控制维度
        boolean customEntityDim = PermCheckUtil.getSysParamCustomEntityDim();
        // 组装角色和实体属性的关联
        result = buildRoleDimPropRelat(roles, appId, entityNum, entityDimPropRelats,
            roleDimPropDisable, customEntityDim);
        return result;
    }

    /**
     * 获取实体控制维度
     * 
     * @param entityNum
     * @param propKey
     * @return
     */
    private static List<RoleRuleInfo> getEntityDimPropRelats(String entityNum, String propKey) {
        List<RoleRuleInfo> entityDimPropRelats = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Only one control record per entity type is read; null means the entity has no dimension
        // control, and an empty list is returned.
        DynamicObject entityCtrlDyna = entityCtrlHelper.queryOne(
            "entryentity.propkey,entryentity.dimension,entryentity.authrange,entryentity.needhisver",
            new QFilter[] {new QFilter("entitytype", "=", entityNum)});
        if (Objects.isNull(entityCtrlDyna)) {
            return entityDimPropRelats;
        }
        DynamicObjectCollection entryColl = entityCtrlDyna.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDyna : entryColl) {
            String dimPropKey = entryDyna.getString("propkey");
            // When propKey is given, an entry is kept if its propkey equals it or starts with
            // propKey plus ".". For example, propKey "org" keeps "org" and "org.id" but drops
            // "orgx". With an empty propKey every entry is kept.
            if (HRStringUtils.isNotEmpty(propKey)
                && (!HRStringUtils.equals(dimPropKey, propKey)
                    && !dimPropKey.startsWith(propKey + "."))) {
                continue;
            }
            // The role id is left empty because these objects act as templates;
            // buildRoleDimPropRelat clones them and sets the role per copy.
            RoleRuleInfo entityDimPropRelat =
                new RoleRuleInfo("", entityNum, entryDyna.getLong("dimension.id"), dimPropKey);
            entityDimPropRelat.setDimensionNumber(entryDyna.getString("dimension.number"));
            entityDimPropRelat.setDimensionType(entryDyna.getString("dimension.datasource"));
            entityDimPropRelat.setDimensionShowType(entryDyna.getString("dimension.showtype"));
            entityDimPropRelat.setOrgFuncId(entryDyna.getLong("dimension.hrbu.id"));
            String dimEntityNumber = entryDyna.getString("dimension.entitytype.number");
            entityDimPropRelat.setDimEntityNumber(dimEntityNumber);
            // 是否关联的主数据实体是被引用历史时间模型模式模板的实体
            boolean isHisModel = Boolean.FALSE;
            // The history-model lookup runs only when the dimension has an entity number;
            // otherwise the flag stays false.
            if (HRStringUtils.isNotEmpty(dimEntityNumber)) {
                isHisModel = HisModelServiceHelper.isInheritHisModelTemplate(dimEntityNumber);
            }
            entityDimPropRelat.setHisModel(isHisModel);
            entityDimPropRelat.setNeedHisVer(entryDyna.getBoolean("needhisver"));
            entityDimPropRelat.setAuthRange(entryDyna.getString("authrange"));
            entityDimPropRelat.setCheckDimension(true);
            entityDimPropRelats.add(entityDimPropRelat);
        }
        return entityDimPropRelats;
    }

    /**
     * 获取角色维度对字段的禁用关系=> 禁用关系转换成 角色对维度的启用
     * 
     * @param roles
     * @return
     */
    private static Map<String, List<String>> getRoleDimPropDisable(Set<String> roles, Long funcId) {
        HRBaseServiceHelper roleDimHelper = new HRBaseServiceHelper("hrcs_roledimension");
        // Records are filtered by every role in the set and by the function id, so a dimension
        // enabled for another function does not count here.
        DynamicObject[] roleDimDynoArr =
            roleDimHelper.query(
                "role,dimension,entry.propkey,entry.entitytype,entry.app,entry.propkey,entry.enable",
                new QFilter[] {new QFilter("role", "in", roles),
                    new QFilter("bucafunc", "=", funcId)});
        Map<String, List<String>> roleDimPropDisable =
            Maps.newHashMapWithExpectedSize(16);
        // Each record yields a key even when all of its entries are enabled; the empty list then
        // still marks the role-dimension pair as in use.
        for (DynamicObject roleDimDyna : roleDimDynoArr) {
            // 只保存禁用，默认都是启用
            List<String> disableEntityProps = Lists.newArrayListWithExpectedSize(16);
            DynamicObjectCollection entityPropEntryColl =
                roleDimDyna.getDynamicObjectCollection("entry");
            for (DynamicObject entityPropEntry : entityPropEntryColl) {
                boolean enable = entityPropEntry.getBoolean("enable");
                if (enable) {
                    continue;
                }
                // The format is app id|entity number|propkey, and it must match the string built
                // in buildRoleDimPropRelat for the disable check to hit.
                String value = entityPropEntry.getString("app.id") + "|"
                    + entityPropEntry.getString("entitytype.number") + "|"
                    + entityPropEntry.getString("propkey");
                disableEntityProps.add(value);
            }
            // If two records share the same role and dimension, the later one replaces the earlier
            // one's disabled list.
            String roleDimKey = roleDimDyna.getString("role.id") + "|" + roleDimDyna.getLong("dimension.id");
            roleDimPropDisable.put(roleDimKey, disableEntityProps);
        }
        return roleDimPropDisable;
    }

    /**
     * 组装角色 维度和实体属性的关联
     * 
     * @param roles
     * @param appId
     * @param entityNum
     * @param entityDimPropRelats
     * @param roleDimPropDisable
     * @param customEntityDim
     * @return
     */
    private static Map<String, List<RoleRuleInfo>> buildRoleDimPropRelat(Set<String> roles,
        String appId, String entityNum, List<RoleRuleInfo> entityDimPropRelats,
        Map<String, List<String>> roleDimPropDisable, boolean customEntityDim) {
        Map<String, List<RoleRuleInfo>> result = Maps.newHashMapWithExpectedSize(0);
        for (String roleId : roles) {
            List<RoleRuleInfo> roleDimPropRelats =
                Lists.newArrayListWithExpectedSize(16);
            for (RoleRuleInfo entityDimProp : entityDimPropRelats) {
                // The key must match the form built in getRoleDimPropDisable, role id plus "|"
                // plus dimension id, e.g. "1001|2002".
                String roleDimKey = roleId + "|" + entityDimProp.getDimensionId();
                // 角色维度没有启用
                if (!roleDimPropDisable.containsKey(roleDimKey)) {
                    continue;
                }
                if (!customEntityDim) { // 没有启用字段控制维度
                    // 角色与实体属性的维度关系
                    RoleRuleInfo roleDimProp = entityDimProp.clone();
                    roleDimProp.setRoleId(roleId);
                    roleDimPropRelats.add(roleDimProp);
                    continue;
                }
                List<String> disableEntityProps =
                    roleDimPropDisable.get(roleDimKey);
                // 实体字段对应的key
                String entityPropStr =
                    appId + "|" + entityNum + "|" + entityDimProp.getPropkey();
                // 在禁用的实体属性中，则表示未启用，不加入关联
                if (!disableEntityProps.contains(entityPropStr)) {
                    RoleRuleInfo roleDimProp = entityDimProp.clone();
                    roleDimProp.setRoleId(roleId);
                    roleDimPropRelats.add(roleDimProp);
                }
            }
            // Every input role gets a key, even when its list ends up empty.
            result.put(roleId, roleDimPropRelats);
        }
        return result;
    }

    /**
     * 获取实体和必录维度的关系
     * 
     * @param entityDimQFilter
     * @return key: 实体编号 value:List<MAP>, Map的key:"ismust":必录标志;"propkey":字段属性;"dim":主数据ID
     */
    public static Map<String, List<Map<String, Object>>> getEntityDimList(
        QFilter entityDimQFilter) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_entityctrl");
        // queryOriginalCollection returns flat rows, one per entry row. An entity with three
        // control entries therefore yields three rows under the same entity number.
        DynamicObjectCollection dimArr = helper.queryOriginalCollection(
            "entryentity.dimension,entitytype.number,entryentity.ismust,entryentity.propkey",
            new QFilter[] {entityDimQFilter});
        Map<String, List<Map<String, Object>>> mapResult =
            Maps.newHashMapWithExpectedSize(dimArr.size());
        dimArr.forEach(dy -> {
            String entityNum = dy.getString("entitytype.number");
            Long dim = dy.getLong("entryentity.dimension");
            Boolean isMust = dy.getBoolean("entryentity.ismust");
            String propKey = dy.getString("entryentity.propkey");
            Map<String, Object> dimMap = new HashMap<>(2);
            dimMap.put("dim", dim);
            dimMap.put("ismust", isMust);
            dimMap.put("propkey", propKey);
            // Rows are grouped by entity number in query order. Each map holds "dim" as the
            // dimension id, "ismust" and "propkey".
            mapResult.computeIfAbsent(entityNum, key -> new ArrayList<>(16))
                .add(dimMap);
        });
        return mapResult;
    }
}
