/*
 * Reads entity metadata to tell whether an entity is a virtual-field entity. For such entities it
 * maps property keys to the base-data type recorded in the hrcs_dynaformctrl configuration.
 * isVirFieldEntity gates getPropTypeFromDynamicForm, and convertVirFieldEntityNewPermItem applies
 * the same inheritance-path prefix test to swap one fixed permission item id for another. Each
 * call runs its own query, and nothing is cached here.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 虚拟字段实体帮助类
 */
public class DynamicFormHelper {

    private static final Log LOGGER = LogFactory.getLog(DynamicFormHelper.class);

    /**
     * 从虚拟字段中获取到外键类型
     */
    public static String getPropTypeFromDynamicForm(String entityNumber, String propKey) {
        // Entities that are not virtual-field entities return null without the configuration being
        // queried.
        if (!isVirFieldEntity(entityNumber)) {
            return null;
        }
        return getPropEntityNumber(entityNumber, propKey);
    }

    @ExcludeFromJacocoGeneratedReport
    private static String getPropEntityNumber(String entityNumber, String propKey) {
        // Loads one configuration record for the entity and returns the bdtype id of the first
        // entry whose propkey equals propKey or starts with propKey followed by a dot. For example,
        // propKey org matches org and org.name. It returns null when no record or entry matches.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaformctrl");
        DynamicObject dynamicObject = helper.loadOne("entryentity.propkey,entryentity.bdtype", new QFilter("entitytype", "=", entityNumber));
        if (dynamicObject == null) {
            return null;
        }
        DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject entryDyno : entryColl) {
            String relatPropKey = entryDyno.getString("propkey");
            if (HRStringUtils.equals(relatPropKey, propKey) || relatPropKey.startsWith(propKey + ".")) {
                return entryDyno.getString("bdtype.id");
            }
        }
        return null;
    }

    /**
     * 获取多个属性字段类型
     */
    public static Map<String, String> getMultiPropEntityNumber(String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaformctrl");
        // Unlike getPropEntityNumber, this loads every record for the entity. A propkey that
        // appears in more than one entry keeps the last bdtype read.
        DynamicObject[] dynamicObjectArr = helper.load("entitytype,entryentity.propkey,entryentity.bdtype",
                new QFilter[]{new QFilter("entitytype", "=", entityNumber)}, null);
        Map<String, String> result = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : dynamicObjectArr) {
            DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyno : entryColl) {
                result.put(entryDyno.getString("propkey"), entryDyno.getString("bdtype.id"));
            }
        }
        return result;
    }

    /**
     * 是否为虚拟字段实体
     * @param entityNumber 实体标识
     * @return 是否为虚拟字段实体
     */
    public static boolean isVirFieldEntity(String entityNumber){
        // Dynamic form and report models count as virtual-field entities outright. Other models
        // count only if their inheritance path starts with the fixed prefix, and missing metadata
        // or a blank path gives false.
        HRBaseServiceHelper objectMetaHelper = new HRBaseServiceHelper("bos_entitymeta");
        DynamicObject dynamicObject = objectMetaHelper.queryOriginalOne("modeltype,inheritpath", new QFilter("number", "=", entityNumber));
        if (dynamicObject == null) {
            return false;
        }
        String modelType = dynamicObject.getString("modeltype");
        boolean isDynamicFormOrReport = HRStringUtils.equals("DynamicFormModel", modelType)
                || HRStringUtils.equals("ReportFormModel", modelType);
        if (isDynamicFormOrReport) {
            return true;
        }
        String inheritPath = dynamicObject.getString("inheritpath");
        if (HRStringUtils.isBlank(inheritPath)) {
            return false;
        }
        return inheritPath.startsWith("4MFT3ZK4UASV");
    }

    /**
     * 把老的权限项替换为新版的权限项
     *
     * @param entityNumber 实体
     * @param oriPermItemId 老权限项
     * @return 新权限项
     */
    public static String convertVirFieldEntityNewPermItem(String entityNumber, String oriPermItemId){
        // A blank id is returned as given, with a warning. Otherwise the replacement id is
        // returned only for the listed old item on an entity whose inheritance path starts with
        // the prefix used in isVirFieldEntity, and every other case returns the input unchanged.
        // Model type is not checked here.
        if (HRStringUtils.isBlank(oriPermItemId)) {
            LOGGER.warn("oriPermItemId is blank");
            return oriPermItemId;
        }
        HRBaseServiceHelper objectMetaHelper = new HRBaseServiceHelper("bos_entitymeta");
        DynamicObject dynamicObject = objectMetaHelper.queryOriginalOne("modeltype,inheritpath", new QFilter("number", "=", entityNumber));
        if (dynamicObject == null) {
            return oriPermItemId;
        }
        String inheritPath = dynamicObject.getString("inheritpath");
        if (inheritPath != null && inheritPath.startsWith("4MFT3ZK4UASV")
                && HRStringUtils.equals(oriPermItemId, "47156aff000000ac")) {
            LOGGER.info("convertVirFieldEntityNewPermItem to view,entity:{},oriPermItemId:{}", entityNumber, oriPermItemId);
            return "47150e89000000ac";
        }
        return oriPermItemId;
    }

}
