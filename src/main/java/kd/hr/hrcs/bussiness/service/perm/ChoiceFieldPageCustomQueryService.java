/*
 * Turns entity metadata into flat lists of selectable fields. Each field is a map holding an id
 * and a label, plus the referenced entity number for base data, or a data type on the formula
 * path. Three paths do the walk: parseProperty/listResult, parsePropertySub/listResultSub for
 * custom queries, and parsePropertyFormula/listResultFormula for formulas. Each path recurses into
 * entry types and, for a QueryEntityType, into every joined entity. Every visited property is
 * pushed on the shared propertyStack and popped afterwards, so getPropertyName can build names
 * from the enclosing path. The mutable formViewCustomParam map carries the caller's switches and
 * also transient flags the recursion writes and reads, so an instance and its map serve one walk
 * at a time.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.util.StringUtils;
import kd.hr.hbp.business.service.formula.enums.DataTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @类名：ChoiceFieldPageCustomQueryService
 * @说明：数据实体属性处理。
 * 
 * 表单参数配置：
 * param_ifShowBaseDataProp参数，配置后只显示 基础资料、查询字段 的字段。
 * param_ifShowAllBaseDataProp参数，配置param_ifShowBaseDataProp后生效，显示基础资料字段的所有子级字段。
 * param_ifShowForDynaRule参数，配置后只显示 单选下拉、布尔、基础资料 类型的字段。
 * param_ifShowSonEntityProp参数，配置后，展开基础资料的时候，如果基础资料是父子型的，将会显示子级部分。
 */
public class ChoiceFieldPageCustomQueryService {

    /**
     * 当前实体属性栈。
     */
    protected final BlockingDeque<IDataEntityProperty> propertyStack = new LinkedBlockingDeque<IDataEntityProperty>();
    /**
     * 返回Map中字段ID（唯一标识）, key:field_id。
     */
    public static final String KEY_ID = "field_id";
    /**
     * 返回Map中字段名称， key:field_name。
     */
    public static final String KEY_NAME = "field_name";    
    /**
     * 基础资料类型返回实体编号。
     */
    public static final String KEY_ENTITYNUM = "field_entityNum";
    /**
     * 返回属性的类型
     */
    public static final String KEY_DAYATYPE = "field_dataType";
    /**
     * 是否是QueryEntityType。
     */
    public static final String KEY_ISQUERYENTITYTYPE = "isQueryEntityType";

    /**
     * 属性名和属性displayName的分割符号。
     */
    public static final String SPLIT_FIELD = "||";

    /**
     * 表单视图自定义参数：param_ifShowSonEntityProp，配置后，展开基础资料的时候，如果基础资料是父子型的，将会显示子级部分。
     */
    public static final String PARAM_IF_SHOW_SON_ENTITY_PROP = "param_ifShowSonEntityProp";

    /**
     * 封装数据实体属性（增加黑名单）
     *
     * @param entityType
     *            数据实体类型。
     * @return List 返回属性集合。
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedFields) {
        // Supplies a fresh mutable map because the walk writes flags into it; with a null map the
        // put calls for an entry or a query entity would throw.
        return parseProperty(entityType, selectedFields, Maps.newHashMap());
    }
    
    /**
     * 封装数据实体属性（增加黑名单）
     *
     * @param entityType
     *            数据实体类型。
     * @return List 返回属性集合。
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType) {
        // A null selection list means no filtering: listResult keeps every field whose display
        // path is not empty.
        return parseProperty(entityType, null);
    }
    
    /**
     * 封装数据实体属性（增加黑名单）
     *
     * @param entityType
     *            数据实体类型。
     * @return List 返回属性集合。
     */
    public List<Map<String, String>> parseProperty(IDataEntityType entityType, List<String> selectedFields,
            Map<String, Object> formViewCustomParam) {
        // A null type or an empty property collection yields an immutable empty list, so callers
        // must not add to that result.
        if (entityType != null) {
            DataEntityPropertyCollection propertyCollection = entityType.getProperties();
            if (propertyCollection != null && !propertyCollection.isEmpty()) {
                // Main-entity fields are collected before isQueryEntityType is set, so their ids
                // carry no entity prefix.
                List<Map<String, String>> resultList = listResult(entityType, selectedFields, formViewCustomParam, propertyCollection);
                if (entityType instanceof QueryEntityType) {
                    // Appends the fields of every joined entity; from here on isQueryEntityType
                    // stays in the map, so those fields get an entity-name prefix.
                    handleQueryEntityType((QueryEntityType)entityType, formViewCustomParam, selectedFields, resultList);
                }
                return resultList;
            }
        }
        return Collections.<Map<String, String>> emptyList();
    }

    /**
     * 封装数据实体属性（增加黑名单）通用方法，自定义查询使用
     */
    public List<Map<String, String>> parsePropertySub(IDataEntityType entityType, List<String> selectedFields, 
        Map<String, Object> formViewCustomParam, String filter, List<String> noDBProps) {
        // This method is also re-entered for entries and joined entities with a null filter, so
        // the permission filter below runs only in the outermost call that passes one. The
        // noDBProps list is shared and accumulates across all those calls.
        if (entityType != null) {    //数据实体类型。
            DataEntityPropertyCollection propertyCollection = entityType.getProperties();
            if (propertyCollection != null && !propertyCollection.isEmpty()) {
                List<Map<String, String>> resultList = listResultSub(entityType, selectedFields, 
                    formViewCustomParam, propertyCollection, noDBProps);
                if (entityType instanceof QueryEntityType) {
                    handleQueryEntityTypeSub((QueryEntityType)entityType, formViewCustomParam, selectedFields, resultList, noDBProps);
                }
                // Drops rows with an empty id, and the multi-language text field by its id, before
                // the ID row and the filter are applied.
                resultList = resultList.stream().filter(it -> HRStringUtils.isNotEmpty(it.get("field_id")) && 
                    !it.get("field_id").equals("multilanguagetext")).collect(Collectors.toList());
                //尚未加过ID且不是只显示基础资料时，在首位插入ID属性
                if(HRStringUtils.isEmpty((String) formViewCustomParam.get("addId")) && !"true".equals(formViewCustomParam.get("param_ifShowBaseDataProp"))){
                    HashMap<String, String> idMap = Maps.newHashMapWithExpectedSize(1);
                    idMap.put("field_id", "ID");
                    idMap.put("field_name", "ID");
                    resultList.add(0, idMap);
                    formViewCustomParam.put("addId", "true");
                }
                // A null filter or the always-true 1=1 skips the DataSet pass entirely.
                if (null != filter && !"1=1".equals(filter)) {
                    filterProp(resultList, filter);
                }
                return resultList;
            }
        }
        return Collections.<Map<String, String>> emptyList();
    }
    
    /**
     * 根据实体权限数据权限 过滤字段
     * @param result 字段MAP
     * @param filter 过滤条件
     */
    private void filterProp(List<Map<String, String>> result, String filter) {
        // Loads the rows into an in-memory DataSet with string columns fieldid and fieldnumber, so
        // the filter string is evaluated as an expression against those two column names.
        Algo algo = Algo.create("ChoiceFieldPageCustomQuery");
        List<Field> permFields = new ArrayList<>(2);
        permFields.add(new Field("fieldid", DataType.StringType));
        permFields.add(new Field("fieldnumber", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        for (Iterator<Map<String, String>> iterator = result.iterator(); iterator.hasNext();) {
            Map<String, String> map = iterator.next();
            // Only id and label are copied in; KEY_ENTITYNUM and any other keys are lost when the
            // list is rebuilt below.
            builder.append(new Object[] {map.get(KEY_ID), map.get(KEY_NAME)});
        }
        // Every occurrence of ftlike in the filter becomes like before evaluation;
        // try-with-resources closes the filtered DataSet.
        try (DataSet dataset = builder.build().filter(filter.replace("ftlike", "like"))) {
            // The caller's list is cleared and refilled in place, so it ends up holding new
            // two-key maps for the rows that passed.
            result.clear();
            for (Iterator<Row> filtedProps = dataset.iterator(); filtedProps.hasNext();) {
                Row row = filtedProps.next();
                String fieldId = row.getString("fieldid");
                String fieldNum = row.getString("fieldnumber");
                Map<String, String> map = new HashMap<>(2);
                map.put(KEY_ID, fieldId);
                map.put(KEY_NAME, fieldNum);
                result.add(map);
            }
        }
    }
    
    
    /**
     * Walks one entity's properties for the general path: entries recurse through parseProperty,
     * and other kept properties become id/label rows. The selection list matches strings of the
     * form name||displayName. For example, field number labelled Number inside entry Entry must
     * appear as number||Entry.Number.
     */
    protected List<Map<String, String>> listResult(IDataEntityType entityType, List<String> selectedFields, Map<String, Object> formViewCustomParam,
            DataEntityPropertyCollection propertyCollection) {
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(propertyCollection.size());
        Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator();
        while (propertyIterator.hasNext()) {
            IDataEntityProperty property = propertyIterator.next();
            // Pushed before naming so getPropertyName sees the full path. The pollLast at the end
            // of the loop runs for every property, skipped or not, keeping pushes and pops paired
            // so later names carry no stale prefix.
            propertyStack.offerLast(property);
            if (!shouldSkip(property, formViewCustomParam)) {
                if (property instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)property;
                    EntryType entryType = (EntryType)entryProp.getItemType();
                    
                    // Marks rows below as entry fields so that, under a query entity, their ids
                    // are prefixed with the entry type name instead of the outer entity name.
                    formViewCustomParam.put("isEntry", "true");
                    formViewCustomParam.put("mainEntity", entryType.getName());
                    
                    List<Map<String, String>> subResult = parseProperty(entryType, selectedFields, formViewCustomParam);

                    // Both flags are removed after the recursion returns, so the properties after
                    // the entry are named as main-entity fields again.
                    formViewCustomParam.remove("mainEntity");
                    formViewCustomParam.remove("isEntry");
                    
                    resultList.addAll(subResult);
                } else {
                    Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                    // name keeps only the last path segment while displayName joins every stack
                    // level, so a field inside an entry gets a plain id but a dotted label.
                    String name = getPropertyName(false, true);
                    String displayName = getPropertyName(true, true);

                    if(!StringUtils.isEmpty(displayName)) {
                        if(selectedFields == null || selectedFields.isEmpty() || selectedFields.contains(name + SPLIT_FIELD + displayName)) {
                            // isQueryEntityType is present only while joined entities of a
                            // QueryEntityType are walked. For example, field age in joined entity
                            // emp becomes emp.age.
                            if (formViewCustomParam != null && formViewCustomParam.get(KEY_ISQUERYENTITYTYPE) != null) {
                                String entNum = entityType.getName();
                                if (formViewCustomParam.get("isEntry") != null) {
                                    entNum = (String)formViewCustomParam.get("mainEntity");
                                }
                                name = entNum + "." + name;
                            }
                            propertieMap.put("field_id", name);
                            propertieMap.put("field_name", displayName);

                            // Under param_ifShowBaseDataProp, shouldSkip lets only base-data, multi-base-data
                            // and entry properties through, and entries took the branch above, so this
                            // branch records the referenced entity number.
                            if (ifShowBaseDataProp(formViewCustomParam)) {
                                propertieMap.put(KEY_ENTITYNUM, property instanceof MulBasedataProp ? ((MulBasedataProp)property).getBaseEntityId()
                                        : ((BasedataProp)property).getBaseEntityId());
                            }
                            
                            resultList.add(propertieMap);
                        }
                    }
                }
            }
            propertyStack.pollLast();
        }
        
        return resultList;
    }

    
    /**
     * 自定义查询 基础资料与查询属性处理，并收集无数据库字段的属性到 noDBProps 集合
     *
     * @param entityType           数据实体类型。
     * @param formViewCustomParam  表单数据。
     * @param propertyCollection   数据实体属性集合
     */
    protected List<Map<String, String>> listResultSub(IDataEntityType entityType, List<String> selectedFields, Map<String, Object> formViewCustomParam,
                                                      DataEntityPropertyCollection propertyCollection, List<String> noDBProps) {
        // Custom-query walk: base-data and query properties go to handeBaseDataOrQueryProp for
        // expansion, entries recurse through parsePropertySub, and all other fields become plain
        // rows.
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(propertyCollection.size());
        Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator();
        while (propertyIterator.hasNext()) {
            IDataEntityProperty property = propertyIterator.next();
            // A property without an alias is recorded by its bare name as having no database
            // column, even if shouldSkip drops it next. handeBaseDataOrQueryProp consults this
            // list for child ids.
            if (HRStringUtils.isEmpty(property.getAlias())) {
                noDBProps.add(property.getName());
            }
            propertyStack.offerLast(property);
            if (!shouldSkip(property, formViewCustomParam)) {
                if (property instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)property;
                    EntryType entryType = (EntryType)entryProp.getItemType();
                    // Passes a null filter so the permission filter is applied once by the outer
                    // call, and reuses the same noDBProps list.
                    List<Map<String, String>> subResult = parsePropertySub(entryType, selectedFields, formViewCustomParam, null, noDBProps);
                    resultList.addAll(subResult);
                } else if (property instanceof QueryProp || property instanceof MulQueryProp) {
                    handeBaseDataOrQueryProp(formViewCustomParam, property, entityType, resultList, noDBProps);
                } else if (!(property instanceof BasedataProp || property instanceof MulBasedataProp)) {//过滤掉基础资料
                    Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
                    String name = getPropertyName(false, true);
                    String displayName = getPropertyName(true, true);
                    if (!StringUtils.isEmpty(displayName)) {
                        if (selectedFields == null || selectedFields.isEmpty() || selectedFields.contains(name + SPLIT_FIELD + displayName)) {
                            // Unlike listResult, the query-entity case prefixes both parts: the id
                            // with the entity name and the label with the entity's localized
                            // display name. Entry fields use the entry type's own names.
                            if (formViewCustomParam != null && formViewCustomParam.get(KEY_ISQUERYENTITYTYPE) != null) {
                                String localeValue = entityType.getDisplayName().getLocaleValue(); // 本地语言名称
                                displayName = localeValue + "." + displayName;
                                String entNum = entityType.getName(); // 映射实体编码
                                name = entNum + "." + name;
                            }
                            propertieMap.put(KEY_ID, name);
                            propertieMap.put(KEY_NAME, displayName);
                            resultList.add(propertieMap);
                        }
                    }
                } else { // 基础资料
                    // Single and multi base data expand through the same helper as query
                    // properties.
                    handeBaseDataOrQueryProp(formViewCustomParam, property, entityType, resultList, noDBProps);
                }
            }
            propertyStack.pollLast();
        }

        return resultList;
    }

    /**
     * 基础资料与查询属性处理
     */
    private void handeBaseDataOrQueryProp(Map<String, Object> formViewCustomParam, IDataEntityProperty property,
                                          IDataEntityType entityType, List<Map<String, String>> resultList,
                                          List<String> noDBProps) {
        // 是否为关联实体的属性
        Object isJoinEntity = Objects.isNull(formViewCustomParam) ? null : formViewCustomParam.get("isJoinEntity");

        // Reads the referenced entity number and the referenced type's properties; a BasedataProp
        // takes the first branch and anything else is cast to MulBasedataProp.
        String baseEntityId;
        DataEntityPropertyCollection props;
        if (property instanceof BasedataProp) {
            BasedataProp basedataProp = (BasedataProp) property;
            baseEntityId = basedataProp.getBaseEntityId();
            props = basedataProp.getDynamicComplexPropertyType().getProperties();
        } else {
            MulBasedataProp basedataProp = (MulBasedataProp) property;
            baseEntityId=basedataProp.getBaseEntityId();
            props = basedataProp.getComplexType().getProperties();
        }

        // 查询属性名称
        String propNumber;
        String propName;
        // 查询字段 自定义查询
        if (isJoinEntity != null) {
            // isJoinEntity is set only by handleQueryEntityTypeSub while joined entities are
            // walked. The id is then entity.property and the label is the entity label plus the
            // property label: org on emp, shown as Employee and Org, gives emp.org and
            // Employee.Org. An empty property label falls back to the id.
            propNumber = entityType.getName() + "." + property.getName();
            if (property.getDisplayName() != null && HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue())) {
                propName = entityType.getDisplayName().getLocaleValue() + "." + property.getDisplayName().getLocaleValue();
            } else {
                propName = propNumber;
            }
        } else {
            propNumber = property.getName();
            // For a JoinProperty the label is taken from the referenced complex type's display
            // name, not from the property itself.
            if (property instanceof JoinProperty) { // 如果是联查属性取本地联查属性名称
                propName = ((JoinProperty) property).getDynamicComplexPropertyType().getDisplayName().getLocaleValue();
            } else {
                if (property.getDisplayName() != null && HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue())) {
                    propName = property.getDisplayName().getLocaleValue(); // 本地语言名称
                } else {
                    propName = propNumber;
                }
            }
        }

        // The property's own row is always added and carries the referenced entity number,
        // whatever the expansion switches say.
        Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(2);
        propertieMap.put(KEY_ID, propNumber);
        propertieMap.put(KEY_NAME, propName);
        propertieMap.put(KEY_ENTITYNUM, baseEntityId);
        resultList.add(propertieMap);
        // 未开启只显示基础资料，或开启了显示全部子级时，加入其下的基础资料属性
        if (!ifShowBaseDataProp(formViewCustomParam) || ifShowAllBaseDataProp(formViewCustomParam)) {
            List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(10);
            // 分录中的基础资料属性也需要加入
            List<IDataEntityProperty> entryProperties = props.stream().filter(it -> it instanceof EntryProp).collect(Collectors.toList());
            for (IDataEntityProperty entryProperty : entryProperties) {
                EntryProp entryProp = (EntryProp)entryProperty;
                EntryType entryType = (EntryType)entryProp.getItemType();
                List<IDataEntityProperty> entrySubProperties =
                        entryType.getProperties().stream().filter(it -> it instanceof BasedataProp).collect(Collectors.toList());
                properties.addAll(entrySubProperties);
            }

            List<IDataEntityProperty> bdProperties =
                props.stream().filter(it -> it instanceof BasedataProp).collect(Collectors.toList());
            List<IDataEntityProperty> mulBdProperties =
                props.stream().filter(it -> it instanceof MulBasedataProp).collect(Collectors.toList());
            properties.addAll(bdProperties);
            properties.addAll(mulBdProperties);
            // With nothing to expand the child rows are skipped; the parent-child expansion at
            // the end still runs.
            if (!CollectionUtils.isEmpty(properties)) {

            List<Map<String, String>> subResult = new ArrayList<>(properties.size());
            for (IDataEntityProperty iDataEntityProperty : properties) {
                String subProp = iDataEntityProperty.getName();
                String subPropName = iDataEntityProperty.getDisplayName().getLocaleValue();
                propertieMap = Maps.newHashMapWithExpectedSize(2);
                // Child ids and labels extend the parent's with a dot: org plus parent gives
                // org.parent, shown as Org.Parent. The entity number comes from whichever
                // base-data kind the child is.
                String keyId = propNumber + "." + subProp;
                propertieMap.put(KEY_ID, keyId);
                propertieMap.put(KEY_NAME, propName + "." + subPropName);
                if(mulBdProperties.contains(iDataEntityProperty)){
                    propertieMap.put(KEY_ENTITYNUM,((MulBasedataProp) iDataEntityProperty).getBaseEntityId());
                }else {
                    propertieMap.put(KEY_ENTITYNUM,((BasedataProp) iDataEntityProperty).getBaseEntityId());
                }
                // A child id is recorded as having no database column when its parent id is
                // already listed there or the child itself has no alias.
                if (noDBProps.contains(propNumber) || HRStringUtils.isEmpty(iDataEntityProperty.getAlias())) {
                    noDBProps.add(keyId);
                }
                subResult.add(propertieMap);
            }
            resultList.addAll(subResult);
            }
        }

        // 如果是父子型基础资料，按开关加入子级属性
        if (ifShowSonEntityProp(formViewCustomParam)) {
            addPropertiesWithSonEntity(formViewCustomParam, property, resultList, propNumber, propName);
        }
    }

    /**
     * 查询子级实体的字段并加入
     */
    private void addPropertiesWithSonEntity(Map<String, Object> formViewCustomParam, IDataEntityProperty property,
          List<Map<String, String>> resultList, String propNumber, String propName) {
        // Only query properties name a son entity; for base-data properties it stays null and the
        // method returns without adding rows.
        String sonEntityNum = null;
        if (property instanceof QueryProp) {
            QueryProp queryProp = (QueryProp)property;
            sonEntityNum = queryProp.getBaseEntityId();
        } else if (property instanceof MulQueryProp) {
            MulQueryProp queryProp = (MulQueryProp)property;
            sonEntityNum = queryProp.getBaseEntityId();
        }
        if (HRStringUtils.isEmpty(sonEntityNum))
            return;
        // The son entity number is loaded from the metadata cache as a QueryEntityType, and each
        // of its joined entity types contributes its non-skipped properties.
        QueryEntityType queryEntityType = (QueryEntityType)EntityMetadataCache.getDataEntityType(sonEntityNum);
        List<MainEntityType> allJoinEntityType = queryEntityType.getAllJoinEntityType();
        for (MainEntityType mainEntityType : allJoinEntityType) {
            DataEntityPropertyCollection properties = mainEntityType.getProperties();
            for (IDataEntityProperty iDataEntityProperty : properties) {
                if (shouldSkip(iDataEntityProperty, formViewCustomParam)) {
                    continue;
                }
                Map<String, String> propertyMap = Maps.newHashMapWithExpectedSize(3);
                // Ids have three dot-joined parts: parent id, joined entity name and property
                // name, as in q.emp.age. Labels take the same shape, using the entity name when
                // the entity has no display name.
                propertyMap.put(KEY_ID, propNumber + "." + mainEntityType.getName() + "." + iDataEntityProperty.getName());
                String entityName = mainEntityType.getDisplayName() == null ? mainEntityType.getName() : mainEntityType.getDisplayName().getLocaleValue();
                // A property without a display name is labelled with its id.
                String name =  iDataEntityProperty.getDisplayName() == null ? propertyMap.get(KEY_ID) :
                        propName + "." + entityName + "." + iDataEntityProperty.getDisplayName().getLocaleValue();
                propertyMap.put(KEY_NAME, name);
                if(iDataEntityProperty instanceof BasedataProp){
                    propertyMap.put(KEY_ENTITYNUM,((BasedataProp)iDataEntityProperty).getBaseEntityId());
                }else if(iDataEntityProperty instanceof MulBasedataProp){
                    propertyMap.put(KEY_ENTITYNUM,((MulBasedataProp)iDataEntityProperty).getBaseEntityId());
                }
                resultList.add(propertyMap);
            }
        }
    }

    /**
     * General-path handler for a query entity: sets isQueryEntityType and appends each joined
     * entity's parseProperty result with no duplicate check. The flag is not removed here and
     * stays in the caller's map after return.
     */
    private void handleQueryEntityType(QueryEntityType entityType, Map<String, Object> formViewCustomParam, List<String> selectedFields, List<Map<String, String>> resultList) {
        // 如果是query还需要进一步处理其关联实体的属性
        List<MainEntityType> subEntityTypeList = entityType.getAllJoinEntityType();
        // 标记区分主实体属性和连接字段的字段

        formViewCustomParam.put(KEY_ISQUERYENTITYTYPE,"true");
        for (MainEntityType met : subEntityTypeList) {
            List<Map<String, String>> itemList = parseProperty(met, selectedFields, formViewCustomParam);
            resultList.addAll(itemList);
        }
    }
    
    /**
     * QueryEntity 被查询实体数据处理，自定义查询使用
     */
    private void handleQueryEntityTypeSub(QueryEntityType entityType,
                                          Map<String, Object> formViewCustomParam,
                                          List<String> selectedFields,
                                          List<Map<String, String>> resultList,
                                          List<String> noDBProps) {
        // 如果是query还需要进一步处理其关联实体的属性
        List<MainEntityType> subEntityTypeList = entityType.getAllJoinEntityType();
        // 标记区分主实体属性和连接字段的字段
        formViewCustomParam.put(KEY_ISQUERYENTITYTYPE, "true");
        // isJoinEntity makes the base-data helper prefix ids with the joined entity name. Both
        // flags are removed at the end, so walks after this call start without them.
        formViewCustomParam.put("isJoinEntity", "true");
        // 未开启只显示基础资料时，为每个关联实体加入 id 属性
        if (!ifShowBaseDataProp(formViewCustomParam)) {
            // shouldSkip drops primary keys, so an explicit entity.id row, labelled with that
            // entity's display name, is added for each joined entity.
            for (MainEntityType mainEntityType : subEntityTypeList) {
                Map<String, String> temp = Maps.newHashMapWithExpectedSize(3);
                temp.put(KEY_ID, mainEntityType.getName() + "." + "id");
                temp.put(KEY_NAME, mainEntityType.getDisplayName().getLocaleValue() + "." + "id");
                resultList.add(temp);
            }
        }
            
        // A joined entity's rows are added only when their id is not already present. The id set
        // is rebuilt per entity, so rows from earlier entities count, but duplicates within one
        // entity's list are kept.
        for (MainEntityType met : subEntityTypeList) {
            List<Map<String, String>> itemList =
                parsePropertySub(met, selectedFields, formViewCustomParam, null, noDBProps);
            // 按字段ID去重
            Set<String> fieldIdSet = resultList.stream().map(it -> it.get(KEY_ID)).collect(Collectors.toSet());
            for (Map<String, String> item : itemList) {
                if (!fieldIdSet.contains(item.get(KEY_ID))) {
                    resultList.add(item);
                }
            }
        }
        formViewCustomParam.remove("isJoinEntity");
        formViewCustomParam.remove(KEY_ISQUERYENTITYTYPE);
    }
    
    /**
     * 判断是否显示基础资料属性
     * @param formViewCustomParam 表单自定义参数
     */
    protected boolean ifShowBaseDataProp(Map<String, Object> formViewCustomParam) {
        // A switch is on only when its value is the string true; a null map, a missing key or a
        // Boolean value all read as off.
        return formViewCustomParam != null && "true".equals(formViewCustomParam.get("param_ifShowBaseDataProp"));
    }

    /**
     * 判断是否显示基础资料父子属性
     */
    protected boolean ifShowSonEntityProp(Map<String, Object> formViewCustomParam) {
        return formViewCustomParam != null && "true".equals(formViewCustomParam.get(PARAM_IF_SHOW_SON_ENTITY_PROP));
    }

    /**
     * 是否显示基础资料所有子属性
     */
    protected boolean ifShowAllBaseDataProp(Map<String, Object> formViewCustomParam) {
        // Consulted only together with param_ifShowBaseDataProp, where it restores child expansion
        // of base-data properties.
        return formViewCustomParam != null && "true".equals(formViewCustomParam.get("param_ifShowAllBaseDataProp"));
    }

    /**
     * 判断是否显示动态规则使用的属性
     * @param formViewCustomParam 表单自定义参数
     */
    protected boolean ifShowForDynaRule(Map<String, Object> formViewCustomParam) {
        // When on, shouldSkip keeps only single-select combos, booleans, base data and entries.
        return formViewCustomParam != null && "true".equals(formViewCustomParam.get("param_ifShowForDynaRule"));
    }

    /**
     * 判断是否忽略这个属性
     * @param property 属性
     * @param formViewCustomParam 表单自定义参数
     */
    protected boolean shouldSkip(IDataEntityProperty property, Map<String, Object> formViewCustomParam) {
        // Always skipped: anything that is not a DynamicProperty, primary keys, and properties
        // named seq or treeentryentity.
        boolean result = !(property instanceof DynamicProperty) || property instanceof PKFieldProp
                || "seq".equals(property.getName()) || "treeentryentity".equals(property.getName());
        if (result) {
            return true;
        }

        // Entries count with base data here, so in restricted modes an entry is still walked and
        // its base-data fields can be reached.
        boolean isBdProp = property instanceof BasedataProp || property instanceof MulBasedataProp
                || property instanceof EntryProp;
        /* param_ifShowBaseDataProp 参数，配置后只显示 基础资料、查询字段 的字段 */
        if (ifShowBaseDataProp(formViewCustomParam) && !isBdProp) {
            return true;
        }

        // MulComboProp is rejected along with every non-combo type, so only single-select combos
        // and booleans join base data and entries.
        if (ifShowForDynaRule(formViewCustomParam)) {
            // 多选下拉也忽略
            if ((!(property instanceof ComboProp) || (property instanceof MulComboProp))
                    && !(property instanceof BooleanProp)) {//只显示单选下拉和布尔类型
                if (!isBdProp) {
                    return true;
                }
            }
        }

        return false;
    }
    
    /**
     * 获取当前实体属性栈的全名路径。
     *
     * @param displayName 控制是获取属性的名称还是displayName。
     * @param getSimpleId 获取名称时是否只保留最后一级属性名。例：a.b.c -> c
     */
    protected String getPropertyName(boolean displayName, boolean getSimpleId) {
        // Iterates from the head (outermost property) to the tail (current one), joining with
        // dots. For stack [entryentity, number] it gives entryentity.number, number with
        // getSimpleId, or Entry.Number for labels. The cast requires every element to be a
        // DynamicProperty.
        Iterator<IDataEntityProperty> propertyIterator = propertyStack.iterator();
        StringBuilder propertyNameBuffer = new StringBuilder();// 定义全量拼接name 
        while (propertyIterator.hasNext()) {
            DynamicProperty property = (DynamicProperty)propertyIterator.next();
            String propertyName;// 定义每个节点绑定屬性名
            if (displayName) {
                LocaleString propertyLocaleDisplayName = property.getDisplayName();
                // A missing display name contributes an empty segment, so a label such as .Number
                // can result.
                propertyName = (propertyLocaleDisplayName == null) ? "" : propertyLocaleDisplayName.toString();
            } else {
                propertyName = property.getName();
            }
            propertyNameBuffer.append(propertyName);
            if (propertyIterator.hasNext()) {
                propertyNameBuffer.append('.');   // 有下一级时用'.'连接
            }
        }
        String strPropertyName = propertyNameBuffer.toString();  //全量属性名
        
        // Shortening applies only to names; labels always keep every level.
        if (!displayName && getSimpleId) {
            int lastIndex = strPropertyName.lastIndexOf('.');
            if (lastIndex != -1) {
                strPropertyName = strPropertyName.substring(lastIndex + 1, strPropertyName.length());
            }
        }
        
        return strPropertyName;
    }

    /**
     * 封装数据实体属性（增加黑名单），用于公式设置字段时的显示
     */
    public List<Map<String, String>> parsePropertyFormula(IDataEntityType entityType, List<String> selectedFields,
            Map<String, Object> formViewCustomParam) {
        // Formula path: the same recursion as parsePropertySub, but rows also carry a data type,
        // and neither the ID row nor a permission filter is added at this level.
        if (entityType != null) {
            DataEntityPropertyCollection propertyCollection = entityType.getProperties();
            if (propertyCollection != null && !propertyCollection.isEmpty()) {
                List<Map<String, String>> resultList =
                    listResultFormula(entityType, selectedFields, formViewCustomParam, propertyCollection);
                if (entityType instanceof QueryEntityType) {
                    // Joined entities go through handleQueryEntityTypeSub and therefore
                    // parsePropertySub. Their rows follow custom-query rules, with no data type
                    // key and multi base data expanded. The new noDBProps list passed here is
                    // never read afterwards.
                    handleQueryEntityTypeSub((QueryEntityType)entityType, formViewCustomParam, selectedFields,
                            resultList, new ArrayList<>(0));
                }
                resultList = resultList.stream()
                    .filter(it -> HRStringUtils.isNotEmpty(it.get("field_id")) && !it.get("field_id").equals("multilanguagetext"))
                    .collect(Collectors.toList());
                return resultList;
            }
        }
        return Collections.<Map<String, String>> emptyList();
    }

    /**
     * 将实体中的字段在规则设置中显示，过滤掉不需要的字段
     * 与listResultSub方法主要差异是
     * 1.相比于listResultSub方法，增加了一个字段"dataType"，用来标识字段的类型。
     * 2.没有对noDBProps字段进行处理。
     */
    protected List<Map<String, String>> listResultFormula(IDataEntityType entityType, List<String> selectedFields,
        Map<String, Object> formViewCustomParam, DataEntityPropertyCollection propertyCollection) {
        // Filters by data type instead of shouldSkip: properties getDataType does not map, and the
        // one named id, are dropped. Entries map to entry and recurse through
        // parsePropertyFormula.
        List<Map<String, String>> resultList = Lists.newArrayListWithExpectedSize(propertyCollection.size());
        Iterator<IDataEntityProperty> propertyIterator = propertyCollection.iterator();
        while (propertyIterator.hasNext()) {
            IDataEntityProperty property = propertyIterator.next();

            // 判断是否有匹配的类型
            String dataType = getDataType(property);

            propertyStack.offerLast(property);

            if (HRStringUtils.isNotEmpty(dataType) && !HRStringUtils.equals("id", property.getName())) {
                if (property instanceof EntryProp) {
                    EntryProp entryProp = (EntryProp)property;
                    EntryType entryType = (EntryType)entryProp.getItemType();
                    List<Map<String, String>> subResult = parsePropertyFormula(entryType, selectedFields, formViewCustomParam);
                    resultList.addAll(subResult);
                } else if (property instanceof BasedataProp) {  // 获取基础资料的名称
                    Object isJoinEntity = Objects.isNull(formViewCustomParam) ? null : formViewCustomParam.get("isJoinEntity");
                    BasedataProp basedataProp = (BasedataProp)property;
                    DataEntityPropertyCollection props = basedataProp.getDynamicComplexPropertyType().getProperties();

                    // 查询属性名称
                    String propNumber;
                    String propName;
                    // 查询字段 自定义查询
                    if (isJoinEntity != null) {
                        propNumber = entityType.getName() + "." + property.getName();
                        if (property.getDisplayName() != null 
                            && HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue())) {
                            propName = entityType.getDisplayName().getLocaleValue() + "." 
                                + property.getDisplayName().getLocaleValue();
                        } else {
                            propName = propNumber;
                        }
                    } else {
                        propNumber = property.getName();
                        if (property instanceof JoinProperty) { // 如果是联查属性取本地联查属性名称
                            propName = 
                                ((JoinProperty)property).getDynamicComplexPropertyType().getDisplayName().getLocaleValue();
                        } else {
                            if (property.getDisplayName() != null 
                                && HRStringUtils.isNotEmpty(property.getDisplayName().getLocaleValue())) {
                                propName = property.getDisplayName().getLocaleValue(); // 本地语言名称
                            } else {
                                propName = propNumber;
                            }
                        }
                    }

                    Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(3);
                    propertieMap.put(KEY_ID, propNumber);
                    propertieMap.put(KEY_NAME, propName);
                    propertieMap.put(KEY_DAYATYPE, dataType);
                    resultList.add(propertieMap);
                    // 未开启只显示基础资料，或开启了显示全部子级时，加入其下的基础资料属性
                    if (!ifShowBaseDataProp(formViewCustomParam) || ifShowAllBaseDataProp(formViewCustomParam)) {
                        List<IDataEntityProperty> properties = Lists.newArrayListWithExpectedSize(10);

                        // 分录中的基础资料属性也需要加入
                        List<IDataEntityProperty> entryProperties =
                                props.stream().filter(it -> it instanceof EntryProp).collect(Collectors.toList());
                        for (IDataEntityProperty entryProperty : entryProperties) {
                            EntryProp entryProp = (EntryProp)entryProperty;
                            EntryType entryType = (EntryType)entryProp.getItemType();
                            List<IDataEntityProperty> entrySubProperties =
                                    entryType.getProperties().stream().filter(it -> it instanceof BasedataProp).collect(Collectors.toList());
                            properties.addAll(entrySubProperties);
                        }

                        List<IDataEntityProperty> bdProperties =
                                props.stream().filter(it -> it instanceof BasedataProp).collect(Collectors.toList());
                        properties.addAll(bdProperties);
                        if (!CollectionUtils.isEmpty(properties)) {
                            List<Map<String, String>> subResult = new ArrayList<>(properties.size());
                            for (IDataEntityProperty iDataEntityProperty : properties) {
                                // 判断是否有匹配的类型
                                String curDataType = getDataType(iDataEntityProperty);
                                if (HRStringUtils.isEmpty(curDataType)) {
                                    continue;
                                }
                                String subProp = iDataEntityProperty.getName();
                                String subPropName = iDataEntityProperty.getDisplayName().getLocaleValue();
                                propertieMap = Maps.newHashMapWithExpectedSize(2);
                                String keyId = propNumber + "." + subProp;
                                propertieMap.put(KEY_ID, keyId);
                                propertieMap.put(KEY_NAME, propName + "." + subPropName);
                                propertieMap.put(KEY_DAYATYPE, curDataType);
                                subResult.add(propertieMap);
                            }
                            resultList.addAll(subResult);
                        }
                    }  
                } else {
                    Map<String, String> propertieMap = Maps.newHashMapWithExpectedSize(3);
                    String name = getPropertyName(false, true);
                    String displayName = getPropertyName(true, true);
                    if (!StringUtils.isEmpty(displayName)) {
                        if (selectedFields == null || selectedFields.isEmpty() 
                            || selectedFields.contains(name + SPLIT_FIELD + displayName)) {
                            // As in listResultSub, a query entity prefixes the id with the entity
                            // name and the label with its localized display name.
                            if (formViewCustomParam != null && formViewCustomParam.get(KEY_ISQUERYENTITYTYPE) != null) {
                                String localeValue = entityType.getDisplayName().getLocaleValue(); // 本地语言名称
                                displayName = localeValue + "." + displayName;
                                String entNum = entityType.getName(); // 映射实体编码
                                name = entNum + "." + name;
                            }
                            propertieMap.put(KEY_ID, name);
                            propertieMap.put(KEY_NAME, displayName);
                            // dataType was computed from the current property before it was
                            // pushed.
                            propertieMap.put(KEY_DAYATYPE, dataType);
                            resultList.add(propertieMap);
                        }
                    }
                }
            }
            propertyStack.pollLast();
        }
        return resultList;
    }

    /**
     * 获取字段类型
     * @param property 属性对象
     * @return 返回字段类型
     */
    private String getDataType(IDataEntityProperty property) {
        // The first matching instanceof wins, so the test order decides the code for a class that
        // matches more than one tested type. An empty string marks an unsupported property, which
        // listResultFormula drops.
        String result;
        if (property instanceof BasedataProp) {
            result = DataTypeEnum.BASE.getCode();
        } else if (property instanceof LongProp
            || property instanceof BigIntProp
            || property instanceof DecimalProp) {
            result = DataTypeEnum.NUM.getCode();
        } else if (property instanceof TextProp
            || property instanceof TextAreaProp // 多行文本
            || property instanceof MuliLangTextProp
        ) {
            result = DataTypeEnum.TEXT.getCode();
        } else if (property instanceof ComboProp) {
            // Combos use the literal enum rather than a DataTypeEnum code.
            result = "enum";
        } else if (property instanceof BooleanProp) {
            result = DataTypeEnum.BOOLEAN.getCode();
        } else if(property instanceof IntegerProp) {
            result = DataTypeEnum.INT.getCode();
        } else if(property instanceof  DateProp){
            result = DataTypeEnum.DATE.getCode();
        } else if(property instanceof DateTimeProp){
            result = DataTypeEnum.DATETIME.getCode();
        }else if (property instanceof EntryProp) {// 子分录
            // Entries return entry so listResultFormula keeps them and recurses into their item
            // type.
            result = "entry";
        } else {
            result = "";
        }

        return result;
    }
}
