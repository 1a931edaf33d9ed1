/*
 * Look-ups of the role-init import about function permissions: the HR apps, the permission items of
 * entities (perm_functionperm), the dimensions bound to entities (hrcs_entityctrl) and the related
 * permissions between entities (hrcs_permrelat).
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRAppServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Each method runs one query and groups its records into a new map; nothing is kept between calls.
 */
public class PermRoleFuncService {

    /**
     * 业务对象绑定的维度配置
     *
     * @return key 业务对象编码, value 维度配置（entryentity：dimension、propkey、ismust）
     */
    public Map<String, DynamicObject> getDimMap(Set<String> entityNumbers) {
        // The entry fields are loaded together with the header, so callers can read each dimension
        // line of the returned object without a second query.
        DynamicObject[] entityCtrls = new HRBaseServiceHelper("hrcs_entityctrl").load(
                "entitytype,entryentity.propkey,entryentity.dimension,entryentity.ismust",
                new QFilter[]{new QFilter("entitytype", "in", entityNumbers)});
        Map<String, DynamicObject> dimMap = Maps.newHashMapWithExpectedSize(entityNumbers.size());
        for (DynamicObject entityCtrl : entityCtrls) {
            // One record per entity is expected; if two records share an entity, the one read
            // later replaces the earlier one.
            dimMap.put(entityCtrl.getString("entitytype.id"), entityCtrl);
        }
        return dimMap;
    }

    /**
     * 相关业务对象
     *
     * @return key 主业务对象编码, value 相关业务对象编码
     */
    public Map<String, List<String>> getRelItemMap(Set<String> entityNumbers) {
        Map<String, List<String>> relItemMap = Maps.newHashMapWithExpectedSize(entityNumbers.size());
        // An entity that has relation records but no usable lines still gets an empty list; an
        // entity with no records is absent.
        for (DynamicObject permRelat : queryPermRelat(new QFilter("entitytype", "in", entityNumbers))) {
            List<String> relEntities = relItemMap.computeIfAbsent(permRelat.getString("entitytype.id"),
                    k -> new ArrayList<>());
            for (DynamicObject row : permRelat.getDynamicObjectCollection("entryentity")) {
                String relEntity = row.getString("entitytypeid_id");
                // Null lines are skipped and repeats are dropped, so two relation records naming
                // the same related entity list it once; contains keeps this check linear in each
                // list.
                if (relEntity != null && !relEntities.contains(relEntity)) {
                    relEntities.add(relEntity);
                }
            }
        }
        return relItemMap;
    }

    /**
     * 勾选权限项的关联权限
     *
     * @param checkedItems key 应用ID#业务对象编码, value 勾选的权限项编码
     * @return key 关联的应用ID#业务对象编码, value 关联的权限项编码
     */
    public Map<String, List<String>> getRelItemMap(Map<String, List<String>> checkedItems) {
        Map<String, List<String>> relItemMap = Maps.newHashMapWithExpectedSize(16);
        // Every relation record is read and matched here because the key needs both the app and
        // the entity; app "a" with entity "e" looks up "a#e".
        for (DynamicObject permRelat : queryPermRelat(null)) {
            List<String> permItems = checkedItems.get(permRelat.getString("bizapp.id") + "#"
                    + permRelat.getString("entitytype.id"));
            // A relation counts only when its main permission item is among the items checked for
            // that app and entity.
            if (permItems == null || !permItems.contains(permRelat.getString("mainpermitem"))) {
                continue;
            }
            for (DynamicObject row : permRelat.getDynamicObjectCollection("entryentity")) {
                String relPermItems = row.getString("permitemid");
                // The list is created even when the line names no items, so a related app and
                // entity can map to an empty list.
                List<String> relItems = relItemMap.computeIfAbsent(row.getString("app_id") + "#"
                        + row.getString("entitytypeid_id"), k -> new ArrayList<>());
                if (relPermItems != null) {
                    // Items are comma-separated and appended without removing repeats; "p1,p2"
                    // adds p1 and p2, and a trailing comma adds no empty item.
                    relItems.addAll(Arrays.asList(relPermItems.split(",")));
                }
            }
        }
        return relItemMap;
    }

    /**
     * HR应用
     *
     * @return key 应用ID, value 应用（number、masterid）；扩展应用随其原应用
     */
    public Map<String, DynamicObject> getHRAppMap() {
        Set<String> hrAppIds = HRAppServiceHelper.getCustPermServAppIds();
        // Matching masterid as well brings in the apps that extend an HR app, each stored under
        // its own id.
        DynamicObject[] apps = new HRBaseServiceHelper("bos_devportal_bizapp").queryOriginalArray("id,number,masterid",
                new QFilter[]{new QFilter("id", "in", hrAppIds).or(new QFilter("masterid", "in", hrAppIds))});
        Map<String, DynamicObject> hrAppMap = Maps.newHashMapWithExpectedSize(apps.length);
        for (DynamicObject app : apps) {
            hrAppMap.put(app.getString("id"), app);
        }
        return hrAppMap;
    }

    /**
     * 业务对象的权限项
     *
     * @return key 业务对象编码, value 权限项（permitem.id、permitem.name、permitem.number）
     */
    public Map<String, List<DynamicObject>> getHRFuncItemGroup(Set<String> entityNumbers) {
        DynamicObject[] funcPerms = new HRBaseServiceHelper("perm_functionperm").load("entitytype,permitem",
                new QFilter[]{new QFilter("entitytype", "in", entityNumbers)});
        Map<String, List<DynamicObject>> funcItemGroup = Maps.newHashMapWithExpectedSize(entityNumbers.size());
        for (DynamicObject funcPerm : funcPerms) {
            // Records are grouped per entity in the order the query returns them.
            funcItemGroup.computeIfAbsent(funcPerm.getString("entitytype.id"), k -> new ArrayList<>()).add(funcPerm);
        }
        return funcItemGroup;
    }

    /**
     * A null filter sends no filter array at all; the checked-items overload relies on this to
     * scan the relations of every entity.
     */
    private DynamicObject[] queryPermRelat(QFilter filter) {
        return new HRBaseServiceHelper("hrcs_permrelat").load(
                "bizapp,entitytype,mainpermitem,entryentity.entitytypeid,entryentity.app,entryentity.permitemid",
                filter == null ? null : new QFilter[]{filter});
    }
}
