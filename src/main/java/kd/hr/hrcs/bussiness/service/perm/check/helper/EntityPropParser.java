/*
 * Resolves dotted property paths on a form or query-view entity into the entity that owns the
 * property and the property key, and from there into the basedata entity the property references.
 * parseEntityPropFullKey decides the owning entity from the path length and, for views, from the
 * view's join entities; getBaseEntityId then looks the key up in that entity's field map.
 * getPropTargetEntityNumber and getPropF7EntityNumber chain these lookups. Any step that cannot
 * resolve yields null rather than throwing, so callers only need to check for null. The trim
 * helpers rewrite path strings before parsing.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 单据实体属性解析器
 **/
@ExcludeFromJacocoGeneratedReport
public class EntityPropParser {
    private static final Log LOGGER = LogFactory.getLog(EntityPropParser.class);

    /**
     * 解析属性，得到它的实体标识和属性标识
     *
     * @param parentEntityNumber 单据头的实体标识
     * @param propFullKey        查询或表单的属性名称
     */
    public static String[] parseEntityPropFullKey(String parentEntityNumber, String propFullKey) {
        // 返回值第一个元素为实体标识，第二个元素为属性标识
        String[] result = {null, null};
        MainEntityType mainType = MetadataServiceHelper.getDataEntityType(parentEntityNumber);
        // Query views are handled differently below: a three-segment path may name a joined entity
        // directly instead of a basedata field.
        boolean isMultiEntity = mainType instanceof QueryEntityType;

        // A null propFullKey throws here. An empty key splits into one empty segment, so the first
        // branch returns the parent entity with an empty key.
        String[] propKeyArr = propFullKey.split("\\.");
        // 待解析实体的实体标识
        String propEntityNumber;
        // 待解析实体对应的目标属性标识
        String propKey;
        // 主表上的属性，或视图上主表直属的属性
        if (propKeyArr.length <= 2) {
            // Paths of one or two segments, such as "name" or "org.number", both resolve to the
            // first segment on the parent entity.
            propEntityNumber = parentEntityNumber;
            propKey = propKeyArr[0];
        } else if (propKeyArr.length == 3) {
            // 从表上的属性
            if (isMultiEntity) {
                // 首段不是视图的关联实体时，属性属于视图主实体
                boolean joinMainLeaf = !isJoinEntity((QueryEntityType) mainType, propKeyArr[0]);
                // For example, "a.b.c" where "a" is not a join entity of the view resolves to the
                // view's main entity with key "a". If "a" is a join entity, it resolves to entity
                // "a" with key "b".
                if (joinMainLeaf) {
                    propEntityNumber = ((QueryEntityType) mainType).getEntityName();
                    propKey = propKeyArr[0];
                } else {
                    propEntityNumber = propKeyArr[0];
                    propKey = propKeyArr[1];
                }
            } else {
                // On a plain form, the first segment is a basedata field, and the second segment
                // is looked up on the entity it references. This may be null if the first segment
                // is not a basedata field.
                propEntityNumber = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                propKey = propKeyArr[1];
            }
        } else {
            // 3级以上的属性不解析
            return result;
        }
        result[0] = propEntityNumber;
        result[1] = propKey;
        return result;
    }

    /**
     * Matches only on the join entity's name, so a view that joins the same entity twice still
     * counts as one match.
     */
    private static boolean isJoinEntity(QueryEntityType queryEntityType, String entityNumber) {
        List<JoinEntity> joinEntitys = queryEntityType.getJoinEntitys();
        return joinEntitys.stream().anyMatch(tmp -> entityNumber.equals(tmp.getEntityName()));
    }


    /**
     * 获取字段属性的目标实体标识
     */
    public static String getPropTargetEntityNumber(String parentEntityNumber, String propFullKey) {
        String[] parseResult = parseEntityPropFullKey(parentEntityNumber, propFullKey);
        // A null or empty result from parsing, such as a path deeper than three segments, ends the
        // lookup without touching metadata.
        if (HRStringUtils.isEmpty(parseResult[0]) || HRStringUtils.isEmpty(parseResult[1])) {
            return null;
        }
        return getBaseEntityId(parseResult[0], parseResult[1]);
    }

    public static String getBaseEntityId(String entityNumber, String propKey) {
        if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(propKey)) {
            return null;
        }
        // A field missing from getAllFields, or a field that is neither single nor multi basedata,
        // gives null instead of an exception.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, IDataEntityProperty> entityMap = entityType.getAllFields();
        IDataEntityProperty property = entityMap.get(propKey);
        if (property == null) {
            return null;
        }
        if (property instanceof BasedataProp) {
            BasedataProp bdProp = (BasedataProp) property;
            return bdProp.getBaseEntityId();
        } else if (property instanceof MulBasedataProp) {
            MulBasedataProp mulBdProp = (MulBasedataProp) property;
            return mulBdProp.getBaseEntityId();
        }
        return null;
    }


    /**
     * 将一级子属性连续的.fbasedataid 去掉底层即为单值字段
     */
    public static String trimMultiBasedata(String propFullKey) {
        if (propFullKey.contains(".fbasedataid")) {
            // Every occurrence is stripped, not just the first. For example,
            // "entry.fbasedataid.number" becomes "entry.number".
            propFullKey = propFullKey.replaceAll(".fbasedataid", "");
        }
        return propFullKey;
    }

    /**
     * 去掉属性末尾的 .number、.name 或 .id
     *
     * @return 例如分录.lid.number=分录.lid
     */
    public static String trimLastNameAndNumberProperty(String propFullKey) {
        if (propFullKey.endsWith(".number")) {
            // The subtracted lengths 7, 5 and 3 equal the suffix lengths including the dot. Only
            // one suffix is removed, so "a.id.name" becomes "a.id".
            propFullKey = propFullKey.substring(0, propFullKey.length() - 7);
        } else if (propFullKey.endsWith(".name")) {
            propFullKey = propFullKey.substring(0, propFullKey.length() - 5);
        } else if (propFullKey.endsWith(".id")) {
            propFullKey = propFullKey.substring(0, propFullKey.length() - 3);
        }
        return propFullKey;
    }

    /**
     * 获取属性键，原样返回属性全标识
     *
     * @param parentEntityNumber 页面父实体标识
     * @param propFullKey        属性全标识
     */
    public static String getDataRuleFieldKey(String parentEntityNumber, String propFullKey) {
        return propFullKey;
    }

    /**
     * 获取数据规则属性所引用的基础资料实体标识，解析失败时返回 null
     */
    public static String getPropF7EntityNumber(String parentEntityNumber, String dataRuleKey) {
        try {
            // 单级属性直接取其基础资料实体标识
            if (!dataRuleKey.contains(".")) {
                // getBaseEntityId returns null for empty arguments, so below a null from one step
                // carries through each later call to a null result without extra checks.
                return getBaseEntityId(parentEntityNumber, dataRuleKey);
            } else {
                String propEntity = null;
                String[] propKeyArr = dataRuleKey.split("\\.");
                int length = propKeyArr.length;
                MainEntityType mainType = MetadataServiceHelper.getDataEntityType(parentEntityNumber);
                boolean isMultiEntity = mainType instanceof QueryEntityType;
                // On a plain form, any path other than two segments leaves propEntity null.
                if (!isMultiEntity) { //单实体表单只解析2段
                    if (length == 2) {
                        //例如 basicinfo.f7
                        String entityNum = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                        propEntity = getBaseEntityId(entityNum, propKeyArr[1]);
                    }
                } else {
                    //视图
                    if (length == 2) {
                        //例如 basicinfo.f7
                        String entityNum = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                        propEntity = getBaseEntityId(entityNum, propKeyArr[1]);
                    } else if (length == 3) {
                        //例如 basicinfo.basicinfo.f7
                        String firstEntityNum = getBaseEntityId(parentEntityNumber, propKeyArr[0]);
                        String secondEntityNum = getBaseEntityId(firstEntityNum, propKeyArr[1]);
                        propEntity = getBaseEntityId(secondEntityNum, propKeyArr[2]);
                    }
                }
                return propEntity;
            }
        } catch (Exception ex) {
            // Metadata lookups can throw, for example when the entity number is unknown. These
            // errors are logged with both inputs and turned into the same null as a failed
            // resolution.
            LOGGER.error(String.format("getPropF7EntityNumber error,parentEntityNumber=%s,dataRuleKey=%s", parentEntityNumber, dataRuleKey), ex);
            return null;
        }
    }

}
