/*
 * Attaches readable business key values to rows that point at base data by comma-separated ids,
 * and turns those values back into ids. Each row is read through two field beans named "fieldkey"
 * and "value". specialFieldPackaging resolves each fieldkey to a base data number, collects the
 * ids from the value, and fetches key values through SpecialFieldTransferConfigUtil. It then
 * stores a customValue map holding baseDataNumber and baseDataKeyValues on the value bean.
 * validationConversionData reads those customValue maps back, groups their values per base data
 * number, resolves them to ids and overwrites the value, collecting errors for the result. Both
 * paths change the passed rows in place.
 */
package kd.hr.hrcs.bussiness.service.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.labelandreport.AnalyseObjectUtil;
import kd.hr.hbp.business.service.transfer.SpecialFieldTransferConfigUtil;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 标签策略检索定义-当相关对象为自定义字段时，指定数据需要转换为指定数据的ID值
 */
public class LabelStrategyFilterTransferConfigService {

    private static final Log LOGGER = LogFactory.getLog(LabelStrategyFilterTransferConfigService.class);

    /**
     * Supplied by the caller and used both for base data lookups and for adding row errors and
     * building the returned result.
     */
    private final ITransferConfPostMicroService transferConfService;

    /**
     * Shared by getFieldBaseDataNumberMap and getBaseDataIdMap to resolve entity metadata from an
     * entity or base data number.
     */
    private final MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();

    public LabelStrategyFilterTransferConfigService(ITransferConfPostMicroService transferConfService) {
        this.transferConfService = transferConfService;
    }

    /**
     * 赋值指定数据的业务属性值和genenumberKey
     * <操作流程>：baseDateId->组装fieldValue->根据替换前指定数据编码查询对应的实体->根据ID集合查询数据集<P>
     *
     * @param rowDataBeanList           数据行集合
     */
    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {
        // This map must be built first because the id collection and setCustomValue both look rows
        // up by their fieldkey in it. A row whose field resolves to no base data number never
        // receives a customValue.
        Map<String, String> fieldBaseDataNumberMap = getFieldBaseDataNumberMap(rowDataBeanList);
        // 获得指定数据genenumberKey和ID获得对应的IDMap
        Map<String, List<Object>> baseDataIdMap = getBaseDataIdMap(fieldBaseDataNumberMap, rowDataBeanList);
        // 根据指定数据ID集合查询指定数据并组装genenumberKey和对应的业务属性值
        Map<String, Map<String, Object>> baseDataKeyValueMap = SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(
                new HashSet<>(fieldBaseDataNumberMap.values()), baseDataIdMap, transferConfService);
        // 组装对应的customValue到数据行中
        setCustomValue(fieldBaseDataNumberMap, baseDataKeyValueMap, rowDataBeanList);
    }

    /**
     * 转换并校验指定的数据的ID
     *
     * @param rowDataBeanList   数据行集合
     * @return                  校验结果
     */
    public HRMServiceResult validationConversionData(List<RowDataBean> rowDataBeanList) {
        // 获取指定数据编码对应的字段genenumberKey和对应值集合的Map
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = getBaseDataKeyFieldValMap(rowDataBeanList);
        // 指定数据编码对应的genenumberKey和id的Map集合
        Map<String, Map<String, String>> queryDataResultMap = SpecialFieldTransferConfigUtil.queryDataResultMap(baseDataKeyFieldValMap);
        // 错误信息
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
        // 查询对应的ID并构建数据
        validateJson(rowDataBeanList, queryDataResultMap, errorMsg);
        // By this point the value of every convertible row holds comma-joined ids, and errorMsg
        // holds one entry per row that failed to resolve.
        return transferConfService.buildReturnData(rowDataBeanList, errorMsg);
    }

    /**
     * 查询对应的ID并构建Json
     *
     * @param rowDataBeanList       数据行集合
     * @param queryDataResultMap    指定数据查询的Map集合
     * @param errorMsg              错误信息
     */
    private void validateJson(List<RowDataBean> rowDataBeanList, Map<String, Map<String, String>> queryDataResultMap,
                              Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
        // Works only on rows that specialFieldPackaging, or an equivalent producer, gave a
        // customValue map shaped as {baseDataNumber, baseDataKeyValues}.
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean valueBean = getFieldBean("value", rowDataBean.getFieldBeanList());
            FieldBean fieldKeyBean = getFieldBean("fieldkey", rowDataBean.getFieldBeanList());
            if (valueBean == null || valueBean.getFieldValue() == null || fieldKeyBean == null || fieldKeyBean.getFieldValue() == null) {
                continue;
            }
            // Rows without a map customValue, for example ones whose value was empty at packaging
            // time, keep their value unchanged.
            if (!(valueBean.getCustomValue() instanceof Map)){
                continue;
            }
            // 获取指定数据编码，指定数据记录集合
            Map<String,Object> customValueMap = (Map<String, Object>) valueBean.getCustomValue();
            String baseDataNumber =(String) customValueMap.get("baseDataNumber");
            List<Map<String, Object>> baseDataKeyValues = (List<Map<String, Object>>) customValueMap.get("baseDataKeyValues");

            // The map's keys are joined business values and its values are ids, as returned by
            // queryDataResultMap for this base data number.
            Map<String, String> keyValToIdMap = queryDataResultMap.get(baseDataNumber);
            // The error is recorded against this row, and the loop moves on to the next row.
            if (keyValToIdMap == null || keyValToIdMap.isEmpty()) {
                SpecialFieldTransferConfigUtil.addErrorMsg("hrcs_lblstrategyfilter", rowDataBean, valueBean, errorMsg, transferConfService);
                continue;
            }
            List<String> transferIds = Lists.newArrayListWithCapacity(10);
            for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                if (baseDataKeyValue == null){
                    continue;
                }
                // The key joins the record's values with "|" in the record map's own iteration
                // order, so {number=A01, name=X} becomes "A01|X". A lookup only hits when
                // keyValToIdMap was keyed in the same order and with the same separator.
                List<String> values = baseDataKeyValue.values().stream().map(Objects::toString).collect(Collectors.toList());
                String key = String.join("|", values);
                String id = keyValToIdMap.get(key);
                // The break ends only this row's record loop, so ids found before the miss are
                // still written. For example, records resolving to "1001" and then nothing leave
                // the value as "1001" and add an error.
                if (HRStringUtils.isEmpty(id)){
                    SpecialFieldTransferConfigUtil.addErrorMsg("hrcs_lblstrategyfilter", rowDataBean, valueBean, errorMsg, transferConfService);
                    break;
                }
                transferIds.add(id);
            }
            // The ids are comma-joined to match the format that specialFieldPackaging splits. An
            // empty baseDataKeyValues list sets the value to an empty string.
            String idStr = String.join(",", transferIds);
            valueBean.setFieldValue(idStr);
        }
    }

    /**
     * 获取指定数据编码对应的字段genenumberKey和对应值集合的Map
     * 实例：{@code baseDataKeyFieldValMap<标识表编码, Map<字段编号,  Set<值>>>}
     *
     * @param rowDataBeanList   数据行集合
     * @return                  指定数据编码对应的字段genenumberKey和对应值集合的Map
     */
    private Map<String, Map<String, Set<Object>>> getBaseDataKeyFieldValMap(List<RowDataBean> rowDataBeanList) {
        // Builds {baseDataNumber -> {fieldKey -> set of values}} across all rows, so each base
        // data number can be queried once with every value it needs.
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean valueBean = getFieldBean("value", rowDataBean.getFieldBeanList());
            FieldBean fieldKeyBean = getFieldBean("fieldkey", rowDataBean.getFieldBeanList());
            if (valueBean == null || valueBean.getFieldValue() == null || fieldKeyBean == null || fieldKeyBean.getFieldValue() == null) {
                continue;
            }
            if (!(valueBean.getCustomValue() instanceof Map)){
                continue;
            }
            // 获取指定数据编码，指定数据记录集合
            Map<String,Object> customValueMap = (Map<String, Object>) valueBean.getCustomValue();
            String baseDataNumber =(String) customValueMap.get("baseDataNumber");
            List<Map<String, Object>> baseDataKeyValues = (List<Map<String, Object>>) customValueMap.get("baseDataKeyValues");
            // When the number was seen before, the stored map is reused and mutated. Otherwise a
            // new map is created, and the putIfAbsent at the end of the row stores it only the
            // first time.
            Map<String, Set<Object>> keyFieldValMap =
                    baseDataKeyFieldValMap.getOrDefault(baseDataNumber, new LinkedHashMap<>(16));
            for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                if (baseDataKeyValue == null){
                    continue;
                }
                baseDataKeyValue.forEach((key, val) -> {
                    // This uses the same reuse-or-create pattern for each key's set, so values
                    // merge across rows and duplicates collapse. For example, records {number=A}
                    // and {number=B} under one base data number give {number=[A, B]}.
                    Set<Object> values = keyFieldValMap.getOrDefault(key, new HashSet<>(16));
                    values.add(val);
                    keyFieldValMap.putIfAbsent(key, values);
                });
            }
            baseDataKeyFieldValMap.putIfAbsent(baseDataNumber, keyFieldValMap);
        }
        return baseDataKeyFieldValMap;
    }


    /**
     * 组装对应的customValue到数据行中
     * <操作流程>：遍历数据行->解析对象编码和字段genenumberKey->赋值对应的数据集合到row中<P>
     *
     * @param fieldBaseDataNumberMap    字段与指定数据编码的Map
     * @param baseDataKeyValueMap       指定数据业务属性值以及genenumberKey集合
     * @param rowDataBeanList           数据行集合
     */
    private void setCustomValue(Map<String, String> fieldBaseDataNumberMap,
                                Map<String, Map<String, Object>> baseDataKeyValueMap, List<RowDataBean> rowDataBeanList) {
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean valueBean = getFieldBean("value", rowDataBean.getFieldBeanList());
            FieldBean fieldKeyBean = getFieldBean("fieldkey", rowDataBean.getFieldBeanList());
            if (valueBean == null || valueBean.getFieldValue() == null || fieldKeyBean == null || fieldKeyBean.getFieldValue() == null) {
                continue;
            }
            // Rows whose field is not backed by base data are skipped.
            String baseDataNumber = fieldBaseDataNumberMap.get((String) fieldKeyBean.getFieldValue());
            if (baseDataNumber == null) {
                continue;
            }
            String value = (String) valueBean.getFieldValue();
            // An empty value leaves customValue unset, and validateJson later skips such rows.
            if (HRStringUtils.isNotEmpty(value)){
                List<Map<String, Object>> baseDataKeyValues = Lists.newArrayListWithCapacity(10);
                List<String> ids = Arrays.stream(value.split(",")).collect(Collectors.toList());
                for (String id : ids) {
                    // The lookup key is "baseDataNumber|id", for example "bd|1001". An id with no
                    // entry in baseDataKeyValueMap is dropped without any error.
                    String key = baseDataNumber + "|" + id;
                    Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
                    if (valueMap != null){
                        baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
                    }
                }
                Map<String, Object> customValueMap = Maps.newHashMapWithExpectedSize(2);
                customValueMap.put("baseDataNumber", baseDataNumber);
                customValueMap.put("baseDataKeyValues", baseDataKeyValues);
                valueBean.setCustomValue(customValueMap);
            }
        }
    }

    /**
     * 根据字段名获取对应的指定数据编码
     *<操作流程>：遍历数据行->根据对对象标识值获取表编码-> 根据表编码查询对应的字段->根据字段名称查询对象编码<P>
     * @param rowDataBeanList   数据行集合
     * @return                  对应的指定数据编码
     */
    private Map<String, String> getFieldBaseDataNumberMap(List<RowDataBean> rowDataBeanList) {
        Map<String, String> fieldBaseDataNumberMap = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean fieldKeyBean = getFieldBean("fieldkey", rowDataBean.getFieldBeanList());
            if (fieldKeyBean == null || fieldKeyBean.getFieldValue() == null) {
                continue;
            }
            String fieldKeyVal = (String) fieldKeyBean.getFieldValue();
            // 获取实体标识
            String entityNum = fieldKeyVal.split("\\.")[0];
            String baseDataNum = AnalyseObjectUtil.parseFieldAliasGetBaseDataNum(entityNum, fieldKeyVal, entityTypeUtil);
            // Fields that resolve to no base data number are left out of the map. The two later
            // steps rely on this absence to skip such rows.
            if (baseDataNum != null){
                fieldBaseDataNumberMap.put(fieldKeyVal, baseDataNum);
            }
        }
        return fieldBaseDataNumberMap;
    }

    /**
     * 获得指定数据genenumberKey和ID获得对应的IDMap
     *<操作流程>：遍历数据行->根据对象标识值获取对象编码->获取对象ID集合<P>
     * @param fieldBaseDataNumberMap    字段与指定数据编码的Map
     * @param rowDataBeanList           数据行集合
     * @return                          指定数据编码对应的ID集合
     */
    private Map<String, List<Object>> getBaseDataIdMap(
            Map<String, String> fieldBaseDataNumberMap, List<RowDataBean> rowDataBeanList) {

        Map<String, List<Object>> baseDataIdMap = Maps.newHashMapWithExpectedSize(16);
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean valueBean = getFieldBean("value", rowDataBean.getFieldBeanList());
            FieldBean fieldKeyBean = getFieldBean("fieldkey", rowDataBean.getFieldBeanList());
            if (valueBean == null || valueBean.getFieldValue() == null || fieldKeyBean == null || fieldKeyBean.getFieldValue() == null) {
                continue;
            }
            // The value is expected to hold comma-separated primary keys of the base data records.
            String baseDataNumber = fieldBaseDataNumberMap.get((String) fieldKeyBean.getFieldValue());
            if (baseDataNumber == null) {
                continue;
            }
            String value = (String) valueBean.getFieldValue();
            if (HRStringUtils.isNotEmpty(value)){
                MainEntityType entityIdType = entityTypeUtil.getMainEntityType(baseDataNumber);
                // 判断主键类型 String->String, Long,BigInteger->Long
                String pkType = entityIdType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";
                List<Object> ids;
                if (HRStringUtils.equals(pkType, "long")){
                    ids = Arrays.stream(value.split(",")).map(Long::parseLong).collect(Collectors.toList());
                }else {
                    ids = Arrays.stream(value.split(",")).collect(Collectors.toList());
                }
                // Ids accumulate per base data number across rows through the reuse-or-create
                // pattern. A list is used, so ids repeated across rows stay duplicated.
                List<Object> allIds = baseDataIdMap.getOrDefault(baseDataNumber, Lists.newArrayListWithCapacity(10));
                allIds.addAll(ids);
                baseDataIdMap.putIfAbsent(baseDataNumber, allIds);
            }
        }
        return baseDataIdMap;
    }

    /**
     * Returns the first bean whose name equals jsonField, or null when there is none. Callers
     * treat null as a row to skip.
     */
    private FieldBean getFieldBean(String jsonField, List<FieldBean> fieldBeanList) {
        return fieldBeanList.stream().filter(fieldBean -> HRStringUtils.equals(jsonField, fieldBean.getFieldName())).findFirst().orElse(null);
    }
}
