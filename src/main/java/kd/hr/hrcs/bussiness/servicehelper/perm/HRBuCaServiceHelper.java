/*
 * Works out which HR business control function governs an entity's data permissions. It returns
 * either an id string or, for a batch, function objects grouped by app and entity. Each lookup
 * tries its sources in turn: first the entity's own setting (the main org property in metadata, or
 * an hrcs_entityspecfunc row), then the control function type of the app's enabled business type,
 * and last id 11, the record that getHROrg loads. The batch overload queries each source once for
 * all of its entities.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.RoleEditNewConst;

import org.apache.commons.lang3.ObjectUtils;

public class HRBuCaServiceHelper {

    private static final Log logger = LogFactory.getLog(HRBuCaServiceHelper.class);

    /**
     * Looks up the org function in the entity metadata first. Only when that is empty does it fall
     * back to the app's control function, and to "11" when the app has none. Example: for an
     * entity with no main org, in an app whose business type points at control function 5, the
     * result is "5".
     */
    public static String getBuCaFunc(String entityNumber, String appId) {
        String buCaFuncId = getBuCaFuncFromEntity(entityNumber);
        if (HRStringUtils.isEmpty(buCaFuncId)) {
            // 没有主组织功能就从应用业务类型对应的管控功能中获取，如果获取不到就用组织
            Long appFuncId = getAppFuncId(appId);
            if (appFuncId == null) {
                buCaFuncId = "11";
            } else {
                buCaFuncId = String.valueOf(appFuncId);
            }
        }

        //如果还获取不到则赋予浏览权限下组织
        if (HRStringUtils.isEmpty(buCaFuncId)) {
            buCaFuncId = RoleEditNewConst.HR_VIEW_LONG_ID.toString();
        } 
        return buCaFuncId;
    }

    /**
     * Uses the same fallback order as getBuCaFunc, but the entity's own setting comes from its
     * hrcs_entityspecfunc row. If that row exists but its bucafunc is empty, the app step is
     * skipped and the HR view id is used instead.
     */
    public static String getBuCaFuncFromSpec(String entityNumber, String appId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityspecfunc");
        DynamicObject specFunc = serviceHelper.queryOriginalOne("id,bucafunc.id",
                new QFilter[] { new QFilter("entity", "=", entityNumber) });
        String buCaFuncId;
        if (ObjectUtils.isNotEmpty(specFunc)) {
            buCaFuncId = specFunc.getString("bucafunc.id");
        } else {
            Long appFuncId = getAppFuncId(appId);
            if (appFuncId == null) {
                buCaFuncId = "11";
            } else {
                buCaFuncId = String.valueOf(appFuncId);
            }
        }
        //如果还获取不到则赋予浏览权限下组织
        if (HRStringUtils.isEmpty(buCaFuncId)) {
            buCaFuncId = RoleEditNewConst.HR_VIEW_LONG_ID.toString();
        }
        return buCaFuncId;
    }


    /**
     * entityMap keys are app ids and its values are the entity numbers under each app. The result
     * has the same shape, with a control function object for each entity. Only apps that own an
     * entity without a spec row are looked up.
     */
    public static Map<String, Map<String, DynamicObject>> getBuCaFuncFromSpec(Map<String, List<String>> entityMap) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityspecfunc");
        List<String> entityNumList = Lists.newArrayListWithExpectedSize(entityMap.size());
        entityMap.forEach((key, value) -> {
            entityNumList.addAll(value);
        });
        DynamicObject[] specFunc = serviceHelper.query("id,bucafunc,entity.number", new QFilter[]{
                new QFilter("entity", "in", entityNumList)
        });
        // Keeps one function per entity number; when several spec rows share an entity, the later
        // row wins.
        Map<String, DynamicObject> funcGroup = Arrays.stream(specFunc)
                .filter(func -> func.getDynamicObject("bucafunc") != null)
                .collect(Collectors.toMap(func -> func.getString("entity.number"),
                        func -> func.getDynamicObject("bucafunc"), (key, key2) -> key2));

        Map<String, Map<String, DynamicObject>> resultMap = Maps.newHashMapWithExpectedSize(specFunc.length);
        Set<String> appIdSet = Sets.newHashSetWithExpectedSize(entityMap.size());
        entityMap.forEach((key, value) -> {
            value.forEach(entityNum -> {
                //实体号对应没有设置功能的，如果没有设置，需要获取应用下的，如果应用下都没有再获取组织
                DynamicObject func = funcGroup.get(entityNum);
                if (func == null) {
                    appIdSet.add(key);
                }
                // An entity without a spec row is still stored, with a null value, so that the
                // pass below can fill it in.
                Map<String,DynamicObject> funcMap1 = resultMap.getOrDefault(key, Maps.newHashMapWithExpectedSize(value.size()));
                funcMap1.put(entityNum, func);
                resultMap.put(key, funcMap1);
            });
        });
        //获取应用对应的默认HR管控功能，如果有就取应用的，没有就默认赋值组织
        DynamicObject[] appFunc = HRBuCaServiceHelper.getAppFunc(appIdSet);
        DynamicObject hrOrg = HRBuCaServiceHelper.getHROrg();
        Map<String, DynamicObject> funcMap = Maps.newHashMapWithExpectedSize(appFunc.length);
        Set<Long> funcIdSet = Sets.newHashSetWithExpectedSize(appFunc.length);
        // Keeps each app's control function by app id, with later rows for the same app
        // overwriting earlier ones. The function ids are also collected so the hbss_hrbucafunc
        // rows can be loaded with their number and name.
        for (DynamicObject dynamicObject : appFunc) {
            String appId = dynamicObject.getString("app.id");
            funcIdSet.add(dynamicObject.getLong("businesstype.controlfuntype.id"));
            funcMap.put(appId, dynamicObject.getDynamicObject("businesstype.controlfuntype"));
        }
        HRBaseServiceHelper hrOrgServiceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        DynamicObject[] hrFunc = hrOrgServiceHelper.queryOriginalArray("id,number,name",
                new QFilter[]{new QFilter("id", "in", funcIdSet)});
        Map<Long, DynamicObject> hfFuncMap = Arrays.stream(hrFunc).collect(Collectors.toMap(
                hf -> hf.getLong("id"), hf-> hf,(oldValue, newValue) -> newValue));
        // Fills in the null values. An app with no business type gets the getHROrg record.
        // Otherwise the entity gets the matching hbss_hrbucafunc row, or an object built from the
        // app's fnumber and fname. Example: {A:[e1,e2]}, with a spec row only for e1 and app A
        // pointing at function 5, gives {A:{e1:spec function, e2:function 5}}. Only the values of
        // existing keys are replaced.
        resultMap.forEach((key, value) -> value.forEach((entityNum, func) -> {
            if (func == null) {
                DynamicObject funcDyn = funcMap.get(key);
                if (funcDyn == null) {
                    value.put(entityNum, hrOrg);
                } else {
                    long funcId = funcDyn.getLong("id");
                    DynamicObject newFuncDyn = hfFuncMap.get(funcId);
                    //查询不到时按应用的管控功能构造
                    if (newFuncDyn == null) {
                        newFuncDyn = hrOrgServiceHelper.generateEmptyDynamicObject();
                        newFuncDyn.set("id", funcId);
                        newFuncDyn.set("number", funcDyn.getString("fnumber"));
                        newFuncDyn.set("name", funcDyn.getString("fname"));
                    }
                    value.put(entityNum, newFuncDyn);
                }
            }
        }));
        return resultMap;
    }

    /**
     * Returns an empty string, never null, in three cases: the metadata lookup throws (the error
     * is only logged), the entity has no main org, or the main org property is not an OrgProp.
     */
    public static String getBuCaFuncFromEntity(String entityNumber) {
        MainEntityType dataEntityType = null;
        try {
            dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        String mainOrg = "";
        if (null != dataEntityType) {
            mainOrg = dataEntityType.getMainOrg();
        }
        String finalBuCaFuncId = "";
        if (null != dataEntityType && !HRStringUtils.isEmpty(mainOrg)) {
            DynamicProperty typeProperty = dataEntityType.getProperty(mainOrg);
            if (typeProperty instanceof OrgProp) {
                finalBuCaFuncId = ((OrgProp) typeProperty).getOrgFunc();
            }
        }
        return finalBuCaFuncId;
    }

    /**
     * Returns null when the app has no enabled business type with status C. When several business
     * types match, only one row is read.
     */
    public static Long getAppFuncId(String appId) {
        //查询应用对应的管控功能
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        QFilter[] qFilters = {new QFilter("app", "=", appId), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
        //配置如何兼容的，直接取第一个
        DynamicObject dyno = helper.queryOne("businesstype.controlfuntype", qFilters);
        if (dyno == null) {
            return null;
        }
        return dyno.getLong("businesstype.controlfuntype.id");
    }

    /**
     * Unlike getAppFuncId, this returns every matching row, so one app can appear more than once.
     */
    public static DynamicObject[] getAppFunc(Set<String> appIdSet) {
        //查询应用对应的管控功能
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_appbusinesstype");
        QFilter[] qFilters = {new QFilter("app", "in", appIdSet), new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")};
        return helper.query("app,businesstype.controlfuntype", qFilters);
    }

    public static DynamicObject getHROrg() {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbss_hrbucafunc");
        return serviceHelper.queryOriginalOne("id,number,name", new QFilter("id", "=", RoleEditNewConst.HR_VIEW_LONG_ID));
    }
}
