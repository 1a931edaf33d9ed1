/*
 * Moves permission dimension values between environments by swapping source record ids for
 * business key values and then resolving them back to target ids. On export, specialFieldPackaging
 * reads each entry row's dimension id and maps it through hrcs_dimension to the entity that holds
 * its values. It then loads that entity's key fields for the referenced records and stores the
 * entity number and the key-value map as custom values on the dimension and dimval fields. On
 * import, validationConversionData gathers those custom values per entity and asks
 * SpecialFieldTransferConfigUtil for matching target records. It then rewrites each dimval to the
 * target id or records an error for its row. The export steps must run in the order shown, because
 * each one consumes the map built by the previous one.
 */
package kd.hr.hrcs.bussiness.service.transfer;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.transfer.SpecialFieldTransferConfigUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 数据迁移配置 - 维度值特殊处理
 */
public class HRPermDimValueTransferConfigService {

    // 日志
    private static final Log LOGGER = LogFactory.getLog(HRPermDimValueTransferConfigService.class);

    /**
     * Supplies key-field lookup, error prompt creation and result assembly, and is shared by both
     * the export path and the import path.
     */
    private final ITransferConfPostMicroService transferConfService;

    public HRPermDimValueTransferConfigService(ITransferConfPostMicroService transferConfPostMicroService) {
        this.transferConfService = transferConfPostMicroService;
    }

    /**
     * 组装自定义值
     *
     * @param rowDataBoList rowDataBoList
     */
    public void specialFieldPackaging(String entryField, List<RowDataBean> rowDataBoList) {
        // 查询维度实体关联关系
        Map<Long, String> dimEntityNumberMap =  queryDimensionEntity(entryField, rowDataBoList);

        // 查询维度值对应关键字段值
        Map<String, Map<String, Object>> dimKeyValueMap =
            queryDimensionKeyVals(entryField, rowDataBoList, dimEntityNumberMap);

        // 设置自定义数据
        setDimCustomValue(entryField, dimEntityNumberMap, dimKeyValueMap, rowDataBoList);
    }

    /**
     * 获取转换的错误提示信息
     *
     * @param rowDataBeanList rowDataBeanList
     * @return 错误提示信息
     */
    public HRMServiceResult validationConversionData(String entityNumber, String entryField,
        List<RowDataBean> rowDataBeanList) {
        // 获取维度值对应实体、关键字段、关键字段值集合
        Map<String, Map<String, Set<Object>>> dimKeyFieldValMap =
            getDimKeyFieldValMap(entryField, rowDataBeanList);

        // 查询符合数据结果集
        Map<String, Map<String, String>> queryDataResultMap =
            SpecialFieldTransferConfigUtil.queryDataResultMap(dimKeyFieldValMap);

        // 错误信息, 用于返回前端
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);

        // 维度校验
        validateDim(entityNumber, entryField, rowDataBeanList, queryDataResultMap, errorMsg);

        // By this point validateDim has already replaced the dimval values in the rows. errorMsg
        // is keyed by the outer row's pk id, and rows that validateDim skipped add no entry to it.
        return this.transferConfService.buildReturnData(rowDataBeanList, errorMsg);
    }

    /**
     * 按维度实体汇总维度值的关键字段及其取值
     *
     * @param entryField 分录标识
     * @param rowDataBeanList 待处理数据
     * @return Map<维度实体编码, Map<关键字段, 关键字段值集合>>
     */
    private Map<String, Map<String, Set<Object>>> getDimKeyFieldValMap(String entryField, List<RowDataBean> rowDataBeanList) {
        // Keyed by the entity number that setDimCustomValue stored on the dimension field. Each
        // inner map collects, per key field, every value seen across all rows, so the later query
        // can fetch all candidates in one pass.
        Map<String, Map<String, Set<Object>>> dimKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            Optional<FieldBean> entryOp = fieldBeanList.stream()
                .filter(fieldBean -> entryField.equals(fieldBean.getFieldName())).findFirst();
            if (!entryOp.isPresent()) {
                continue;
            }

            FieldBean entryFieldBean = entryOp.get();
            // The entry field carries its sub-rows as its value, and the cast expects a List of
            // RowDataBean; an empty list skips the row.
            List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
            if (entryRows.isEmpty()) {
                continue;
            }

            for (RowDataBean entryRow : entryRows) {
                List<FieldBean> entryFields = entryRow.getFieldBeanList();
                Optional<FieldBean> dimensionFieldOp =  entryFields.stream()
                    .filter(fieldBean -> "dimension".equals(fieldBean.getFieldName())).findFirst();
                Optional<FieldBean> dimValFieldOp =  entryFields.stream()
                    .filter(fieldBean -> "dimval".equals(fieldBean.getFieldName())).findFirst();
                if (!dimensionFieldOp.isPresent() || !dimValFieldOp.isPresent()) {
                    continue;
                }
                // Rows whose dimension custom value is null or empty are skipped here and in
                // validateDim, so they are neither resolved nor reported as errors. This includes
                // rows whose dimension id was not found during export.
                String dimEntityNumber = (String) dimensionFieldOp.get().getCustomValue();
                if (HRStringUtils.isEmpty(dimEntityNumber)) {
                    continue;
                }

                Map<String, Object> dimValKeyFields = getDimValKeyFields(dimValFieldOp.get().getCustomValue());

                // A fresh map is used the first time an entity is seen and is stored only at the
                // end through putIfAbsent. Later rows get the stored map back and fill it in
                // place.
                Map<String, Set<Object>> keyFieldValMap =
                    dimKeyFieldValMap.getOrDefault(dimEntityNumber, new LinkedHashMap<>(16));
                dimValKeyFields.forEach((key, val) -> {
                    // The same first-sight pattern applies per key field. For example, two rows
                    // for one entity with number values "A" and "B" end up as number=[A, B].
                    Set<Object> values = keyFieldValMap.getOrDefault(key, new HashSet<>(16));
                    values.add(val);
                    keyFieldValMap.putIfAbsent(key, values);
                });

                dimKeyFieldValMap.putIfAbsent(dimEntityNumber, keyFieldValMap);
            }
        }

        return dimKeyFieldValMap;
    }

    /**
     * 设置自定义值
     *
     * @param entryField 分录标识
     * @param dimEntityNumberMap 维度实体编码
     * @param dimKeyValueMap 维度关键字段值
     * @param rowDataBoList           rowDataBoList
     */
    private void setDimCustomValue(String entryField, Map<Long, String> dimEntityNumberMap,
        Map<String, Map<String, Object>> dimKeyValueMap, List<RowDataBean> rowDataBoList) {
        for (RowDataBean transferRowDataBean : rowDataBoList) {
            List<FieldBean> fieldBoList = transferRowDataBean.getFieldBeanList();
            Optional<FieldBean> entryOp = fieldBoList.stream()
                .filter(fieldBean -> entryField.equals(fieldBean.getFieldName())).findFirst();
            if (!entryOp.isPresent()) {
                continue;
            }

            FieldBean entryFieldBean = entryOp.get();
            List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
            for (RowDataBean entryRow : entryRows) {
                List<FieldBean> entryFields = entryRow.getFieldBeanList();
                Optional<FieldBean> dimensionFieldOp =  entryFields.stream()
                    .filter(fieldBean -> "dimension".equals(fieldBean.getFieldName())).findFirst();

                // getDimId returns null when the dimension field, the dimval field or the id
                // sub-field is missing. A null or unmapped id leaves dimEntityNumber null, and
                // that null is still written as the dimension's custom value.
                Long dimId = getDimId(entryRow);
                String dimEntityNumber = dimEntityNumberMap.get(dimId);
                // 设置维度自定义值
                dimensionFieldOp.ifPresent(fieldBean -> fieldBean.setCustomValue(dimEntityNumber));

                Optional<FieldBean> dimValFieldOp =  entryFields.stream()
                    .filter(fieldBean -> "dimval".equals(fieldBean.getFieldName())).findFirst();
                if (!dimValFieldOp.isPresent()) {
                    continue;
                }

                // Matches the key built in queryDimensionKeyVals. For entity e and dimval "1001",
                // the query side parses the id to 1001L for a long key, and e + "|" + 1001L gives
                // the same string "e|1001" as concatenating the raw value.
                Map<String, Object> dimKeyValues = dimKeyValueMap.get(dimEntityNumber + "|" + dimValFieldOp.get().getFieldValue());
                // No entry exists when the value was null or blank or no record was found for it,
                // so the dimval custom value is left as it was.
                if (dimKeyValues != null) {
                    LOGGER.debug("HRPermDimTransfer setDimCustomValue: {}", SerializationUtils.toJsonString(dimKeyValues));
                    // Several rows with the same entity and value resolve to one map instance in
                    // dimKeyValueMap, so each row is given the result of HRObjectUtils.clone on it
                    // instead of the shared instance.
                    dimValFieldOp.get().setCustomValue(HRObjectUtils.clone(dimKeyValues));
                }
            }
        }
    }

    /**
     * 校验维度值数据
     *
     * @param rowDataBeanList 分录数据
     * @param queryDataResultMap 数据查询结果
     * @param errorMsg 异常提示
     */
    private void validateDim(String entityNumber, String entryField, List<RowDataBean> rowDataBeanList,
        Map<String, Map<String, String>> queryDataResultMap, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        for (RowDataBean rowDataBean : rowDataBeanList) {
            List<FieldBean> fieldBeanList = rowDataBean.getFieldBeanList();
            Optional<FieldBean> entryOp = fieldBeanList.stream()
                .filter(fieldBean -> entryField.equals(fieldBean.getFieldName())).findFirst();
            if (!entryOp.isPresent()) {
                continue;
            }

            FieldBean entryFieldBean = entryOp.get();
            List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
            if (entryRows.isEmpty()) {
                continue;
            }

            for (RowDataBean entryRow : entryRows) {
                List<FieldBean> entryFields = entryRow.getFieldBeanList();
                Optional<FieldBean> dimensionFieldOp =  entryFields.stream()
                    .filter(fieldBean -> "dimension".equals(fieldBean.getFieldName())).findFirst();
                Optional<FieldBean> dimValFieldOp =  entryFields.stream()
                    .filter(fieldBean -> "dimval".equals(fieldBean.getFieldName())).findFirst();
                if (!dimensionFieldOp.isPresent() || !dimValFieldOp.isPresent()) {
                    continue;
                }
                String dimEntityNumber = (String) dimensionFieldOp.get().getCustomValue();
                if (HRStringUtils.isEmpty(dimEntityNumber)) {
                    continue;
                }

                // A custom value that is not a Map yields an empty map here, so the row
                // contributes no key values.
                Map<String, Object> dimValKeyFields = getDimValKeyFields(dimValFieldOp.get().getCustomValue());
                List<String> values = dimValKeyFields.values().stream().map(Objects::toString)
                    .collect(Collectors.toList());
                // Key field values are joined in the map's iteration order. For the LinkedHashMap
                // built by queryDimensionKeyVals, that order follows the entity's key fields: for
                // example, number "D01" and name "Sales" give "D01|Sales".
                String key = String.join("|", values);
                Map<String, String> dataResultMap = queryDataResultMap.get(dimEntityNumber);
                // On a match, the dimval field value (the source id) is overwritten with the
                // target environment id, and the loop moves on to the next entry row. Validation
                // therefore mutates the rows it checks.
                if (dataResultMap != null && dataResultMap.get(key) != null) {
                    String dataId = dataResultMap.get(key);
                    // 替换为目标环境ID
                    LOGGER.debug("HRPermDimTransfer validateDim replace dimVal: {} -> {}",
                        dimValFieldOp.get().getFieldValue(), dataId);
                    dimValFieldOp.get().setFieldValue(dataId);
                    continue;
                }

                // Errors accumulate per outer row. The list is created on the first failure and
                // registered through putIfAbsent, so one row with several unmatched dimension
                // values gets a single list holding several prompts.
                List<TransferFieldErrPromptBo> errors = errorMsg
                    .getOrDefault(rowDataBean.getRowPkId(), new ArrayList<>(10));
                // 增加错误信息
                TransferFieldErrPromptBo transferFieldErrPromptBo = this.transferConfService
                    .generatedErrPrompt(entityNumber, rowDataBean, entryRow, dimValFieldOp.get());
                errors.add(transferFieldErrPromptBo);
                errorMsg.putIfAbsent(rowDataBean.getRowPkId(), errors);
            }
        }
    }

    /**
     * 维度值对应的关键字段值
     *
     * @param keyFieldMapObj 维度值对应的关键字段值
     * @return Map<关键字段, 关键字段值>
     */
    private Map<String, Object> getDimValKeyFields(Object keyFieldMapObj) {
        // instanceof is false for null as well as for any non-map value, and both cases return a
        // new empty map, so callers never receive null.
        if (keyFieldMapObj instanceof Map) {
            return (Map<String, Object>) keyFieldMapObj;
        }
        return new LinkedHashMap<>(16);
    }

    /**
     * 查询维度实体关联关系
     *
     * @param entryField 分录标识
     * @param rowDataBoList 待处理数据
     * @return Map<维度ID, 维度实体编码>
     */
    private Map<Long, String> queryDimensionEntity(String entryField, List<RowDataBean> rowDataBoList) {
        // Dimension ids are gathered across all entry rows, so hrcs_dimension is queried once
        // rather than once per row.
        Set<Long> dimIds = Sets.newHashSetWithExpectedSize(16);
        for (RowDataBean transferRowDataBean : rowDataBoList) {
            List<FieldBean> fieldBoList = transferRowDataBean.getFieldBeanList();
            Optional<FieldBean> entryOp = fieldBoList.stream()
                .filter(fieldBean -> entryField.equals(fieldBean.getFieldName())).findFirst();
            if (!entryOp.isPresent()) {
                continue;
            }

            FieldBean entryFieldBean = entryOp.get();
            List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
            for (RowDataBean entryRow : entryRows) {
                Long dimId = getDimId(entryRow);
                if (dimId != null) {
                    dimIds.add(dimId);
                }
            }
        }

        // Each hrcs_dimension record names, through entitytype.number, the entity that stores its
        // values. The result maps dimension id to that entity number.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObjectCollection dimDys = helper.queryOriginalCollection("id, entitytype.number",
            new QFilter[]{new QFilter("id", "in", dimIds)});
        // The merge function keeps the later value on a duplicate id, so Collectors.toMap does not
        // throw IllegalStateException. A dimension without an entity (an enum one) is left out.
        return dimDys.stream().filter(dy -> dy.getString("entitytype.number") != null).collect(Collectors
            .toMap(dy -> dy.getLong("id"), dy -> dy.getString("entitytype.number"),
                (oldValue, newValue) -> newValue));
    }

    /**
     * 获取分录行中维度的ID
     *
     * @param entryRow 分录行
     * @return 维度ID, 不存在时为null
     */
    private Long getDimId(RowDataBean entryRow) {
        List<FieldBean> entryFields = entryRow.getFieldBeanList();
        Optional<FieldBean> dimensionFieldOp =  entryFields.stream()
            .filter(fieldBean -> "dimension".equals(fieldBean.getFieldName())).findFirst();
        Optional<FieldBean> dimValFieldOp =  entryFields.stream()
            .filter(fieldBean -> "dimval".equals(fieldBean.getFieldName())).findFirst();

        // Both fields must be present, matching the checks in the callers. The dimension field's
        // value is itself a list of sub-fields, and its "id" sub-field is cast to Long.
        if (dimensionFieldOp.isPresent() && dimValFieldOp.isPresent()) {
            List<FieldBean> dimDyFields = (List<FieldBean>) dimensionFieldOp.get().getFieldValue();
            Optional<FieldBean> dimIdOp =  dimDyFields.stream()
                .filter(fieldBean -> "id".equals(fieldBean.getFieldName())).findFirst();
            if (dimIdOp.isPresent()) {
                return (Long) dimIdOp.get().getFieldValue();
            }
        }
        return null;
    }

    /**
     * 查询维度关键字段值
     *
     * @param entryField 分录标识
     * @param rowDataBoList 待处理数据
     * @param dimEntityNumberMap 维度实体关联关系
     * @return Map<维度编码|维度值ID>
     */
    private Map<String, Map<String, Object>> queryDimensionKeyVals(String entryField, List<RowDataBean> rowDataBoList,
        Map<Long, String> dimEntityNumberMap) {
        // Groups the raw dimval values, which are source record ids, by the entity number of their
        // dimension so that each entity is queried once.
        Map<String, Set<Object>> dimValMap = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean transferRowDataBean : rowDataBoList) {
            List<FieldBean> fieldBoList = transferRowDataBean.getFieldBeanList();
            Optional<FieldBean> entryOp = fieldBoList.stream()
                .filter(fieldBean -> entryField.equals(fieldBean.getFieldName())).findFirst();
            if (!entryOp.isPresent()) {
                continue;
            }

            FieldBean entryFieldBean = entryOp.get();
            List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
            if (entryRows.isEmpty()) {
                continue;
            }
            for (RowDataBean entryRow : entryRows) {
                List<FieldBean> entryFields = entryRow.getFieldBeanList();
                Optional<FieldBean> dimensionFieldOp =  entryFields.stream()
                    .filter(fieldBean -> "dimension".equals(fieldBean.getFieldName())).findFirst();
                Optional<FieldBean> dimValFieldOp =  entryFields.stream()
                    .filter(fieldBean -> "dimval".equals(fieldBean.getFieldName())).findFirst();

                if (dimensionFieldOp.isPresent() && dimValFieldOp.isPresent()) {
                    Long dimId = getDimId(entryRow);
                    String dimEntityNumber = dimEntityNumberMap.get(dimId);
                    if (dimEntityNumber == null) {
                        continue;
                    }
                    // The set is stored only after a non-blank value has been added to it. An
                    // entity whose values are all null or blank therefore never enters dimValMap
                    // and gets no query.
                    Set<Object> dimVals = dimValMap.getOrDefault(dimEntityNumber, new HashSet<>(16));
                    Object fieldValue = dimValFieldOp.get().getFieldValue();
                    if (fieldValue == null || HRStringUtils.isEmpty(fieldValue.toString())) {
                        continue;
                    }
                    dimVals.add(fieldValue);

                    dimValMap.putIfAbsent(dimEntityNumber, dimVals);
                }
            }
        }

        Map<String, Map<String, Object>> dimKeyValueMap = Maps.newHashMapWithExpectedSize(16);
        // Each entity's key field names arrive as one comma-separated string. Blank segments are
        // dropped below, so "number,,name" becomes [number, name].
        Map<String, String> entityKeyMap =
            this.transferConfService.queryEntityKeyFields(new HashSet<>(dimValMap.keySet()));
        dimValMap.forEach((dimEntityNumber, dimIds) -> {
            String entityKeyNumbers = entityKeyMap.get(dimEntityNumber);
            List<String> entityKeys = Arrays.stream(entityKeyNumbers.split(",")).filter(HRStringUtils::isNotEmpty)
                .collect(Collectors.toList());
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dimEntityNumber);
            // For a String primary key the dimval values are used as they are. For any other key
            // type each value is cast to String and parsed, so the QFilter and the idDyMap lookup
            // both receive Long ids.
            String pkType = dataEntityType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";
            Set<Object> ids = dimIds;
            if (HRStringUtils.equals(pkType, "long")) {
                ids = dimIds.stream().map(dimId -> Long.parseLong((String)dimId)).collect(Collectors.toSet());
            }

            HRBaseServiceHelper helper = new HRBaseServiceHelper(dimEntityNumber);
            Set<String> queryFields = new HashSet<>(entityKeys);
            // id is added to the requested fields so that idDyMap can be keyed by it even when it
            // is not a key field. The set drops it if it is already present.
            queryFields.add("id");

            DynamicObjectCollection dimValDys = helper.queryOriginalCollection(String.join(",", queryFields),
                new QFilter[]{new QFilter("id", "in", ids)});

            // A duplicate id keeps the last record instead of throwing.
            Map<Object, DynamicObject> idDyMap = dimValDys.stream().collect(Collectors
                .toMap(dy -> dy.get("id"), Function.identity(), (oldValue, newValue) -> newValue));


            // The loop walks the requested ids rather than the query result, so ids without a
            // matching record get no entry. setDimCustomValue then leaves the dimval custom value
            // of those ids unchanged.
            for (Object dimId : ids) {
                DynamicObject dynamicObject = idDyMap.get(dimId);
                if (dynamicObject == null) {
                    continue;
                }

                String key = dimEntityNumber + "|" + dimId;
                // A LinkedHashMap keeps the key fields in the order listed by
                // queryEntityKeyFields. validateDim relies on that order when it joins the values
                // into a lookup key.
                Map<String, Object> dimValueMap = new LinkedHashMap<>(16);
                for (String entityKey : entityKeys) {
                    dimValueMap.put(entityKey, dynamicObject.get(entityKey));
                }
                dimKeyValueMap.put(key, dimValueMap);
            }
        });

        return dimKeyValueMap;
    }
}
