/*
 * Reads the hrcs_essyncschemecfig record for a query entity and answers questions about its
 * queryrelationenrtry rows. queryAISearchEsConfig loads the record with exactly the entry fields
 * the other two public methods read, so configs passed to getArrayDisPlayProp and isObject are
 * expected to come from it. Both lookups pick the associated entity's row by childentityalias and
 * then compare its modeltype with one of the RELATION_* codes.
 */
package kd.hr.hrcs.bussiness.service.aisearch;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AISearchEsConfigService {
    public static final String RELATION_ONETOMANY_TYPE = "2"; // 一对多
    public static final String RELATION_OBJECT_TYPE = "1";
    public static final String RELATION_ARRAY_TYPE = "3";

    private static HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_essyncschemecfig");

    public static DynamicObject queryAISearchEsConfig(String queryEntityName) {
        // A null or empty entity number returns null without querying, which is the same result as
        // having no matching record.
        if(StringUtils.isEmpty(queryEntityName)) {
            return null;
        }
        String queryField = "queryentity,initstate,version,modifytime,modifier,queryrelationenrtry.childentityalias,queryrelationenrtry.modeltype,queryrelationenrtry.arrayfiled";
        QFilter qf = new QFilter("queryentity.number", "=",queryEntityName);
        return serviceHelper.queryOne(queryField,qf.toArray());
    }

    /**
     * 获取该实体的展示属性字段
     */
    public static String getArrayDisPlayProp(DynamicObject aiSearchEsConfig,String assocEntity) {
        DynamicObjectCollection entryentity = aiSearchEsConfig.getDynamicObjectCollection("queryrelationenrtry");
        // Only the first row whose alias matches counts, so later duplicate aliases are ignored.
        // When no row matches, the method returns null.
        Optional<DynamicObject> assocEntityCfg =  entryentity.stream().filter(dyo ->dyo.getString("childentityalias").equals(assocEntity)).findFirst();
        String displayProp = null;
        // A matching row of any other model type also yields null, so the caller cannot tell a
        // missing row from a row that is not an array.
        if(assocEntityCfg.isPresent() && assocEntityCfg.get().getString("modeltype").equals(RELATION_ARRAY_TYPE)) {
            displayProp = assocEntityCfg.get().getString("arrayfiled");
        }
        return displayProp;
    }

    /**
     * 关联实体是不是对象类型
     */
    public static boolean isObject(DynamicObject aiSearchEsConfig, String assocEntity) {
        return isRelationType(aiSearchEsConfig, assocEntity, RELATION_OBJECT_TYPE);
    }

    private static boolean isRelationType(DynamicObject aiSearchEsConfig, String assocEntity, String relationObjectType) {
        DynamicObjectCollection entryentity = aiSearchEsConfig.getDynamicObjectCollection("queryrelationenrtry");
        // Uses the same first-match rule as getArrayDisPlayProp. The result is false when no row
        // matches or when the row's modeltype differs from relationObjectType.
        Optional<DynamicObject> assocEntityCfg =  entryentity.stream().filter(dyo ->dyo.getString("childentityalias").equals(assocEntity)).findFirst();
        boolean isArray = false;
        if(assocEntityCfg.isPresent() && assocEntityCfg.get().getString("modeltype").equals(relationObjectType)) {
            isArray = true;
        }
        return isArray;
    }

}
