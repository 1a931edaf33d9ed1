/*
 * Builds a map from field path to org function number for an entity's org fields, covering the
 * entity's own fields, base data fields, entries and the joined entities of a query entity.
 * getPropBuMap loads the main entity from the metadata cache and passes it to parseProperty.
 * parseProperty calls listResult for the entity's own properties. For a query entity, it then
 * repeats the work for every joined entity, prefixing keys with that entity's name. listResult
 * recurses through parseProperty for entries and reads one level into referenced base data types.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;

/**
 * 实体字段的业务单元解析（包含主实体和动态实体）
 */
public class EntityOrgFieldBuQueryService {


    /**
     * Keys here are plain field names because the entity is parsed as a main entity; an org field
     * org with org function 01 gives org -> 1.
     */
    public Map<String, Integer> getPropBuMap(String entityId) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityId);
        return parseProperty(entityType, false);
    }

    /**
     * 解析实体的组织字段及其职能类型，实体为空或无属性时返回null
     */
    public Map<String, Integer> parseProperty(IDataEntityType entityType, boolean isQueryEntity) {
        if (entityType != null) {
            DataEntityPropertyCollection propertyCollection = entityType.getProperties();
            if (propertyCollection != null && !propertyCollection.isEmpty()) {
                // 查询本身的properties
                Map<String, Integer> fieldBuInfo = listResult(entityType, propertyCollection, isQueryEntity);
                //如果是查询实体，需要追加获取所有子实体中需要授权的字段(子实体可能为主实体也可能为自定义实体)
                if (entityType instanceof QueryEntityType) {
                    // Joined entities are parsed with isQueryEntity true, so their keys become
                    // entityName.field; a later joined entity overwrites an equal key from an
                    // earlier one.
                    handleQueryEntityTypeSub((QueryEntityType) entityType, fieldBuInfo);
                }
                return fieldBuInfo;
            }
        }
        return null;
    }

    /**
     * 处理子实体
     */
    @SuppressWarnings("unchecked")
    private void handleQueryEntityTypeSub(QueryEntityType entityType, Map<String, Integer> fieldBuInfo) {
        //获取所有的子类实体类型
        List<MainEntityType> subEntityTypeList = entityType.getAllJoinEntityType();
        for (MainEntityType met : subEntityTypeList) {
            Map<String, Integer> itemList = this.parseProperty(met, true);
            fieldBuInfo.putAll(itemList);
        }
    }

    /**
     * 1.基础资料
     * 2.基础资料（多）
     * 3.分录类型
     */
    @SuppressWarnings("unchecked")
    private Map<String, Integer> listResult(IDataEntityType entityType, DataEntityPropertyCollection propertyCollection, boolean isQueryEntity) {
        Map<String, Integer> propBuMap = new HashMap<>(16);
        DataEntityPropertyCollection props;

        for (IDataEntityProperty property : propertyCollection) {
            //分录的处理
            if (property instanceof EntryProp) {
                EntryProp entryProp = (EntryProp) property;
                EntryType entryType = (EntryType) entryProp.getItemType();
                // Entry fields are parsed with isQueryEntity false, so they keep plain names with
                // no entry or entity prefix and can overwrite a key of the same name from the
                // header.
                Map<String, Integer> fieldBuInfo = this.parseProperty(entryType, false);
                propBuMap.putAll(fieldBuInfo);
            } else {
                if (!(property instanceof BasedataProp) && !(property instanceof MulBasedataProp)) {
                    continue;
                }

                // Inside a joined entity of a query entity the key gets the entity name as prefix,
                // so field dept on entity e1 becomes e1.dept.
                String propNumber = isQueryEntity ? entityType.getName() + "." + property.getName() : property.getName();
                if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    // 针对以选择业务单元为基础资料的字段
                    if (property instanceof OrgProp) {
                        String orgFunc = ((OrgProp) property).getOrgFunc();
                        if (orgFunc != null) {
                            // Integer.valueOf parses the org function text, so 01 is stored as 1
                            // and a non-numeric value throws NumberFormatException.
                            propBuMap.put(propNumber, Integer.valueOf(orgFunc));
                        } else {
                            propBuMap.put(propNumber, Integer.MAX_VALUE);
                        }
                    }
                    // props is the property collection of the referenced base data type, scanned
                    // below for org fields; only this one level is read, not base data nested
                    // inside it.
                    props = basedataProp.getDynamicComplexPropertyType().getProperties();
                } else {
                    MulBasedataProp basedataProp = (MulBasedataProp) property;
                    props = basedataProp.getComplexType().getProperties();
                }
                //基础资料（包括多）：如果包含分录则拿分录下的业务单元字段
                List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(10);

                // Org fields inside the referenced type's entries are collected first and header
                // org fields second; since keys leave out the entry name, a header org field
                // overwrites an entry org field with the same name.
                List<IDataEntityProperty> entryProperties = props.stream().filter(it -> (it instanceof EntryProp)).collect(Collectors.toList());
                for (IDataEntityProperty entryProperty : entryProperties) {
                    EntryProp entryProp = (EntryProp) entryProperty;
                    EntryType entryType = (EntryType) entryProp.getItemType();
                    //只获取分录下的业务单元字段
                    List<IDataEntityProperty> entrySubProperties = entryType.getProperties().stream().filter(it -> (it instanceof OrgProp)).collect(Collectors.toList());
                    properties.addAll(entrySubProperties);
                }

                //只获取单据头业务单元字段
                List<IDataEntityProperty> orgProperties = props.stream().filter(it -> (it instanceof OrgProp)).collect(Collectors.toList());
                properties.addAll(orgProperties);

                for (IDataEntityProperty iDataEntityProperty : properties) {
                    String subProp = iDataEntityProperty.getName();
                    // For example, base data field dept whose type has org field createorg with no
                    // org function gives key dept.createorg with value Integer.MAX_VALUE.
                    String keyId = propNumber + "." + subProp;
                    // 未配置职能类型时记为Integer.MAX_VALUE
                    String orgFunc = ((OrgProp) iDataEntityProperty).getOrgFunc();
                    if (orgFunc != null) {
                        propBuMap.put(keyId, Integer.valueOf(orgFunc));
                    } else {
                        propBuMap.put(keyId, Integer.MAX_VALUE);
                    }
                }
            }
        }
        return propBuMap;
    }
}
