/*
 * Shared base for the dimension handlers that turn a role's permission dimension values into a
 * QFilter on a business entity field. Subclasses follow the same order. They call isContainAll to
 * skip filtering, then buildQFilterPropKey to map the field key to a queryable path, then
 * isNotSupportFilterProperty to drop fields that cannot be filtered. Finally they build an in, not
 * in, null or not-null filter from the values. The key mapping reads entity metadata through
 * EntityMetadataCache. It prefixes entry fields with their entry name and points multi-basedata
 * fields at fbasedataid. The history helpers widen business ids with the ids of every row that
 * shares that boid.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.helper.DynamicFormHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public abstract class AbstractDimQFilterHandler implements IDimQFilterHandler{

    /**
     * Marker that calQueryProp returns in place of a field path; isNotSupportFilterProperty looks
     * for it, so the handlers return no filter for that field.
     */
    protected static final String NOT_SUPPORT_FILTER_PROPERTY="dataPermTag_noSupportFilterProperty";

    private static final Log LOGGER = LogFactory.getLog(AbstractDimQFilterHandler.class);

    /**
     * 占位实现， 子类使用
     */
    @Override
    public abstract QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String, Object> customParam);

    /**
     * 是否包含全部维度值（维度值为空时也视为全部）
     */
    protected boolean isContainAll(List<DimValue> dimValues) {
        // A null or empty list counts as all values, so callers return a null filter and this
        // dimension adds no restriction.
        if (CollectionUtils.isEmpty(dimValues)) {
            return true;
        }
        for (DimValue dimValue : dimValues) {
            if (dimValue.isAll()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从DimValue提取字符串值用于构造qFilter。
     */
    protected Set<String> dimValueToStringList(List<DimValue> dimValues) {
        // Keeps values flagged as all or having a non-blank value, and the Set drops duplicates,
        // so "5", "5", "7" give {"5", "7"}. An all value with a blank value still passes and adds
        // that blank value unchanged.
        return dimValues.stream().filter(dimValue -> dimValue.isAll() || !HRStringUtils.isEmpty(dimValue.getDimVal()))
                .map(DimValue::getDimVal)
                .collect(Collectors.toSet());
    }

    /**
     * 将boId值集合转换为boId+fid的值集合，用于创建* HIS数据*的查询条件
     * @param dimEntityNumber 维度实体编号
     * @param boIds boid值集合
     */
    @ExcludeFromJacocoGeneratedReport
    protected Set<Long> convertBoIdToFidsLong(String dimEntityNumber, Set<Long> boIds) {
        // Empty or null input is returned as the same reference, with no query run.
        if (CollectionUtils.isEmpty(boIds)) {
            return boIds;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(dimEntityNumber);
        // Queries every row of the dimension entity whose boid is in the set and collects its id.
        // For example, boIds {100} with rows 201 and 202 under boid 100 give {100, 201, 202} after
        // the union below.
        QFilter[] hisQFilterArr = buildHisVersionQFilter(dimEntityNumber, boIds);
        DynamicObjectCollection idColl = adminOrgHelper.queryOriginalCollection("id", hisQFilterArr);
        Set<Long> vids = idColl.stream().map(dyno -> dyno.getLong("id")).collect(Collectors.toSet());
        // The original boIds are kept so that rows stored under the business id itself still
        // match.
        vids.addAll(boIds);
        if (boIds.contains(0L)) {
            vids.add(0L);
        }
        return vids;
    }
    @ExcludeFromJacocoGeneratedReport
    protected Set<String> convertBoIdToFidsString(String dimEntityNumber, Set<String> boIds) {
        if (CollectionUtils.isEmpty(boIds)) {
            return boIds;
        }
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(dimEntityNumber);
        QFilter[] hisQFilterArr = buildHisVersionQFilter(dimEntityNumber, boIds);
        DynamicObjectCollection idColl = adminOrgHelper.queryOriginalCollection("id", hisQFilterArr);
        Set<String> vids = idColl.stream().map(dyno -> dyno.getString("id")).collect(Collectors.toSet());
        vids.addAll(boIds);
        // When any blank form is present, all three blank forms are added, so a blank dimension
        // value matches null, empty and single-space columns alike.
        if (boIds.contains(null) || boIds.contains("") || boIds.contains(" ")) {
            vids.add(null);
            vids.add("");
            vids.add(" ");
        }
        return vids;
    }
    private QFilter[] buildHisVersionQFilter(String dimEntityNumber, Set<?> boIds) {
        // Filters only on boid; the dimension entity number is not used here.
        QFilter boIdQFilter = new QFilter("boid", "in", boIds);
        return new QFilter[]{boIdQFilter};
}


    /**
     * 构造查询字段名称
     *
     * @param entityNumber            实体编码
     * @param propKey                 关键字
     * @param customParam             自定义参数
     * @return                        查询字段
     */
    protected String buildQFilterPropKey(String entityNumber, String propKey, Map<String,Object> customParam) {
        try {
            LOGGER.info("HRDataPermService buildQFilterPropKey entry,entityNumber:{},propKey:{},customParam:{}", entityNumber, propKey, customParam);
            // The primary key needs no metadata lookup and is returned as is.
            if (HRStringUtils.equals(propKey,"id")) {
                return propKey;
            }
            //来自f7时，使用字段所在实体
            String propEntityNumber = entityNumber;
            // For an f7 source the field lives on the entity named by propEntityNumberKey rather
            // than on entityNumber.
            String permMserviceSource = (String) customParam.get("permMserviceSourceKey");
            if(HRStringUtils.equals(permMserviceSource, "f7")){
                propEntityNumber =(String) customParam.get("propEntityNumberKey");
            }
            //字段所在实体为动态表单或报表等虚拟字段实体时，无需转换，直接返回原字段
            if(DynamicFormHelper.isVirFieldEntity(propEntityNumber)){
                LOGGER.info("HRDataPermService buildQFilterPropKey propEntityNumber:{} is isDynamicFormOrReport,return origin propkey", propEntityNumber );
                return propKey;
            }
            //查询是否来自脚本
            String permMserviceIsFromScript = (String) customParam.get("permMserviceIsFromScript");
            String qFilterProp;
            // One segment is a field of the entity. Two segments are either a join entity field or
            // a sub field of a basedata field. Three or more segments are passed through
            // unchanged.
            String[] propKeyArr = propKey.split("\\.");
            if (propKeyArr.length == 1) {
                qFilterProp = convertSingleProp(propEntityNumber, propKey, permMserviceIsFromScript);
            } else if (propKeyArr.length == 2) {
                qFilterProp = convertMultiProp(propEntityNumber, propKey, permMserviceIsFromScript);
            } else {
                qFilterProp = propKey;
            }
            LOGGER.info("HRDataPermService buildQFilterPropKey result,qFilterProp:{}", qFilterProp);
            return qFilterProp;
        }catch (Exception ex){
            LOGGER.error("HRDataPermService buildQFilterPropKey error.",ex);
            return propKey;
        }
    }


    /**
     * Splits at the first dot only. If the entity is a QueryEntityType and the front part names
     * one of its join entities, the back part is converted against that join entity and keeps the
     * join name as prefix. Otherwise the front part is converted against the parent, and the back
     * part against the base entity of the front basedata field.
     */
    private String convertMultiProp(String parentEntityNumber, String propKey, String permMserviceIsFromScript) {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(parentEntityNumber);
        boolean isMultiEntity = mainType instanceof QueryEntityType;
        //第一个.的位置
        int dotPos = propKey.indexOf('.');
        String frontProp = propKey.substring(0, dotPos);
        String backProp = propKey.substring(dotPos + 1);
        if (isMultiEntity && isJoinEntity((QueryEntityType) mainType, frontProp)) {
            String subEntityNumber = frontProp;
            String queryProp = convertSingleProp(subEntityNumber, backProp, permMserviceIsFromScript);
            return subEntityNumber + "." + queryProp;
        } else {
            String frontQueryProp = convertSingleProp(parentEntityNumber, frontProp, permMserviceIsFromScript);
            String backQueryProp = backProp;
            String propEntityNumber = getPropEntityNumber(parentEntityNumber, frontProp);
            MainEntityType propEntityType = EntityMetadataCache.getDataEntityType(propEntityNumber);
            Map<String, IDataEntityProperty> entityMap = propEntityType.getAllFields();
            IDataEntityProperty property = entityMap.get(backProp);
            backQueryProp = calQueryProp(backQueryProp, property, permMserviceIsFromScript);
            return frontQueryProp + "." + backQueryProp;
        }
    }


    private boolean isJoinEntity(QueryEntityType queryEntityType, String entityNumber) {
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        return joinEntitys.stream().anyMatch(tmp -> entityNumber.equals(tmp.getEntityName()));
    }


    private String convertSingleProp(String parentEntityNumber, String propKey, String permMserviceIsFromScript) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(parentEntityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);
        return calQueryProp(propKey, property, permMserviceIsFromScript);
    }

    /**
     * Script callers get the bare key, except multi-basedata fields, which are marked unsupported.
     * Otherwise an entry field gains its entry name as prefix and a multi-basedata field gains
     * .fbasedataid. For example, multi-basedata "tags" in entry "entryentity" becomes
     * "entryentity.tags.fbasedataid". A field not found in the metadata is returned unchanged.
     */
    private static String calQueryProp(String propKey, IDataEntityProperty property, String permMserviceIsFromScript) {
        if (property == null) {
            return propKey;
        }
        boolean isFromScript = HRStringUtils.equals(permMserviceIsFromScript, "true");
        boolean isEntry=property.getParent() instanceof EntryType;
        boolean isMultiBasedata = property instanceof MulBasedataProp;
        if (isFromScript) {
            if (isMultiBasedata){
                return NOT_SUPPORT_FILTER_PROPERTY;
            }
            return propKey;
        }
        if (isEntry) {
            propKey = property.getParent().getName() +"."+ propKey;
        }
        if(isMultiBasedata){
            propKey = propKey+".fbasedataid";
        }
        return propKey;
    }



    /**
     * Only basedata and multi-basedata fields have a base entity; for any other field, or a field
     * not found, this returns null.
     */
    private static String getPropEntityNumber(String entityNumber, String propKey) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);
        if(property instanceof BasedataProp){
            BasedataProp bdProp = (BasedataProp)property;
            return bdProp.getBaseEntityId();
        } else if(property instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp) property;
            return mulBdProp.getBaseEntityId();
        }
        return null;
    }

    /**
     * Blank keys count as unsupported too. Using contains rather than equals also catches the
     * marker after a prefix, as convertMultiProp builds "front.<marker>".
     */
    protected static boolean isNotSupportFilterProperty(String property){
        return HRStringUtils.isEmpty(property) || property.contains(NOT_SUPPORT_FILTER_PROPERTY);
    }

    /**
     * Not-null means set and not blank. String fields must differ from null, "" and " ". Other
     * types must differ from null and 0, so an unset id of 0 is excluded.
     */
    protected static QFilter buildNotNullQFilter(String qFilterPropKey, String propType) {

        QFilter result = new QFilter(qFilterPropKey, "is not null", null);
        if (HRStringUtils.equals(propType, "string")) {
            result.and(qFilterPropKey, "!=", "")
                    .and(qFilterPropKey, "!=", " ");
        } else {
            result.and(qFilterPropKey, "!=", 0L);
        }
        return result;
    }
    /**
     * Mirror of buildNotNullQFilter joined with or: null, "" or " " for strings, and null or 0 for
     * other types.
     */
    protected static QFilter buildNullQFilter(String qFilterPropKey, String propType) {
        QFilter result = new QFilter(qFilterPropKey, "is null", null);
        if (HRStringUtils.equals(propType, "string")) {
            result.or(qFilterPropKey, "=", "")
                    .or(qFilterPropKey, "=", " ");
        } else {
            result.or(qFilterPropKey, "=", 0L);
        }
        return result;
    }

}
