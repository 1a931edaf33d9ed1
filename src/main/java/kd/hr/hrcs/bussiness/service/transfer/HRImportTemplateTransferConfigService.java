/*
 * Converts the default values of linked base-data fields in import-template rows, using the entry
 * rows held in each row's "tpltreeentryentity" field. specialFieldPackaging goes from ids to
 * readable values: getBaseDataNumberMap resolves each entry row's base-data entity from its child
 * entity and field number; getBaseDataIdMap groups the comma-separated "defvalprop" ids by entity;
 * SpecialFieldTransferConfigUtil loads the transfer-field values; setCustomValue stores them on
 * "defvalprop" as a map with "baseDataNumber" and "baseDataKeyValues". validationConversionData
 * goes back the other way: it collects those values, queries the matching ids, and rewrites
 * "defvalprop", recording an error for each entry row that cannot be resolved. The shape of that
 * custom-value map is the contract between the two directions.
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
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.transfer.SpecialFieldTransferConfigUtil;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HRImportTemplateTransferConfigService {

  private final static Log LOGGER = LogFactory.getLog(HRImportTemplateTransferConfigService.class);

  private final MainEntityTypeUtil entityTypeUtil = new MainEntityTypeUtil();

  /**
   * Shared by both directions: it is handed to SpecialFieldTransferConfigUtil for the lookups and
   * error messages, and it builds the final result.
   */
  private final ITransferConfPostMicroService transferConfService;

  public HRImportTemplateTransferConfigService(
      ITransferConfPostMicroService transferConfService) {
    this.transferConfService = transferConfService;
  }

  /**
   * 特殊字段组装
   */
  public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {

    // <RowBean.getRowPkId,baseDataId>
    Map<String, String> baseDataNumberMap = getBaseDataNumberMap(rowDataBeanList);
    // <baseDataId, List<kdEntityValue>>
    Map<String, List<Object>> baseDataIdMap = getBaseDataIdMap(baseDataNumberMap, rowDataBeanList);

    // 批量查询基础资料kd数据;<baseDataId|kdEntityValue, <transferField,transferFieldValue>>
    Map<String, Map<String, Object>> baseDataKeyValueMap = SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(new HashSet<>(baseDataNumberMap.values()), baseDataIdMap, transferConfService);

    // 组装联动基础资料自定义值
    setCustomValue(baseDataNumberMap, baseDataKeyValueMap, rowDataBeanList);
  }

  /**
   * Steps run in order: gather every transfer value per base data, resolve them to ids in one
   * batch, then rewrite each entry row's default value or record an error.
   */
  public HRMServiceResult validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList) {
    // 获取联动基础资料字段-值
    Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = getBaseDataKeyFieldValMap(rowDataBeanList);
    // 批量查询基础资料主键;<baseDataId, <kdEntityValue, kdEntityId>>
    Map<String, Map<String, String>> queryDataResultMap = SpecialFieldTransferConfigUtil.queryDataResultMap(baseDataKeyFieldValMap);

    // Filled only by validateJson through addErrorMsg, then handed with the rows to
    // buildReturnData.
    Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);
    // 基础资料校验
    validateJson(entityNumber, rowDataBeanList, queryDataResultMap, errorMsg);
    return transferConfService.buildReturnData(rowDataBeanList, errorMsg);
  }

  /**
   * 获取基础资料对应子实体字段字段-值的映射关系
   *
   * @param rowDataBeanList 行实体
   * @return <baseDataNumber, <transferField,Set<entityValue>>>
   */
  private Map<String, Map<String, Set<Object>>> getBaseDataKeyFieldValMap(List<RowDataBean> rowDataBeanList) {
    // Keyed by base-data number; each inner LinkedHashMap keeps its transfer fields in first-seen
    // order.
    Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);
    for (RowDataBean rowDataBean : rowDataBeanList) {
      List<FieldBean> fieldBoList = rowDataBean.getFieldBeanList();
      Optional<FieldBean> entryOp = fieldBoList.stream()
          .filter(fieldBean -> "tpltreeentryentity".equals(fieldBean.getFieldName()))
          .findFirst();
      if (entryOp.isPresent()) {
        FieldBean entryFieldBean = entryOp.get();
        // 获取分录行实体
        List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
        for (RowDataBean entryRow : entryRows) {
          FieldBean defValField = getFieldBean("defvalprop", entryRow);
          // Entry rows whose default value has no map-shaped custom value carry nothing to resolve
          // and are skipped.
          if (defValField == null || !(defValField.getCustomValue() instanceof Map)) {
            continue;
          }
          Map<String, Object> customValueMap = (Map<String, Object>) defValField.getCustomValue();
          String baseDataNumber = (String) customValueMap.get("baseDataNumber");
          List<Map<String, Object>> baseDataKeyValues = (List<Map<String, Object>>) customValueMap.get("baseDataKeyValues");
          // getOrDefault followed by putIfAbsent on the next lines registers a new map only once
          // and otherwise adds to the existing one.
          Map<String, Set<Object>> keyFieldValMap = baseDataKeyFieldValMap.getOrDefault(baseDataNumber, new LinkedHashMap<>(16));
          for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
            if (baseDataKeyValue == null) {
              continue;
            }
            // Values are merged per transfer field across all entry rows, so {number=A} and
            // {number=B} give number -> {A, B}, with duplicates dropped by the set.
            baseDataKeyValue.forEach((key, val) -> {
              Set<Object> values = keyFieldValMap.getOrDefault(key, new HashSet<>(16));
              values.add(val);
              keyFieldValMap.putIfAbsent(key, values);
            });
          }
          baseDataKeyFieldValMap.putIfAbsent(baseDataNumber, keyFieldValMap);
        }
      }
    }
    return baseDataKeyFieldValMap;
  }

  /**
   * 基础资料校验
   *
   * @param entityNumber    模板实体
   * @param rowDataBeanList 行实体
   * @param queryDataResultMap  根据基础资料所有关联字段查询出来的基础资料id
   * @param errorMsg        错误底稿
   */
  private void validateJson(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, Map<String, String>> queryDataResultMap, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
    for (RowDataBean rowDataBean : rowDataBeanList) {
      List<FieldBean> fieldBoList = rowDataBean.getFieldBeanList();
      Optional<FieldBean> entryOp = fieldBoList.stream()
          .filter(fieldBean -> "tpltreeentryentity".equals(fieldBean.getFieldName()))
          .findFirst();
      if (entryOp.isPresent()) {
        FieldBean entryFieldBean = entryOp.get();
        // 获取分录行实体
        List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
        for (RowDataBean entryRow : entryRows) {
          FieldBean defValField = getFieldBean("defvalprop", entryRow);
          if (defValField == null || !(defValField.getCustomValue() instanceof Map)) {
            continue;
          }
          Map<String, Object> customValueMap = (Map<String, Object>) defValField.getCustomValue();
          String baseDataNumber = (String) customValueMap.get("baseDataNumber");
          List<Map<String, Object>> baseDataKeyValues = (List<Map<String, Object>>) customValueMap.get("baseDataKeyValues");
          Map<String, String> keyValToIdMap = queryDataResultMap.get(baseDataNumber);
          // If nothing at all was found for this base data, the error is recorded and only this
          // entry row is skipped.
          if (keyValToIdMap == null || keyValToIdMap.isEmpty()) {
            SpecialFieldTransferConfigUtil.addErrorMsg(entityNumber, rowDataBean, entryRow, defValField, errorMsg, transferConfService);
            continue;
          }

          List<String> transferIds = Lists.newArrayListWithCapacity(10);
          for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
            if (baseDataKeyValue == null) {
              continue;
            }
            // The lookup key joins the map's values with "|" in iteration order, so {number=001,
            // name=X} becomes "001|X"; it only matches if the result map uses the same field
            // order.
            List<String> values = baseDataKeyValue.values().stream()
                .map(Objects::toString)
                .collect(Collectors.toList());
            String key = String.join("|", values);
            // 根据传输字段及其对应的值转换为对应的基础资料主键
            String id = keyValToIdMap.get(key);
            // 任意一个传输字段匹配不到数据则校验失败
            if (HRStringUtils.isEmpty(id)) {
              SpecialFieldTransferConfigUtil.addErrorMsg(entityNumber, rowDataBean, entryRow, defValField, errorMsg, transferConfService);
              break;
            }
            transferIds.add(id);
          }
          // For example, ids ["11","12"] become "11,12", and an empty list becomes "".
          String idStr = String.join(",", transferIds);
          // 设置新的默认值字段值
          defValField.setFieldValue(idStr);
        }
      }
    }
  }

  /**
   * 设置自定义值，用于后续插入
   *
   * @param baseDataNumberMap    RowBean.rowPkId-基础资料id
   * @param baseDataKeyValueMap  批量查询基础资料kd数据;<baseDataId|kdEntityValue, <transferField,transferFieldValue>>
   * @param rowDataBeanList      行实体
   */
  private void setCustomValue(Map<String, String> baseDataNumberMap, Map<String, Map<String, Object>> baseDataKeyValueMap, List<RowDataBean> rowDataBeanList) {
    for (RowDataBean rowDataBean : rowDataBeanList) {
      List<FieldBean> fieldBoList = rowDataBean.getFieldBeanList();
      Optional<FieldBean> entryOp = fieldBoList.stream()
          .filter(fieldBean -> "tpltreeentryentity".equals(fieldBean.getFieldName()))
          .findFirst();
      if (entryOp.isPresent()) {
        FieldBean entryFieldBean = entryOp.get();
        // 获取分录行实体
        List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
        for (RowDataBean entryRow : entryRows) {
          // Only entry rows that getBaseDataNumberMap accepted are mapped, and those already have
          // a non-empty "defvalprop". This is why the field and its value are read below without
          // null checks.
          String baseDataId = baseDataNumberMap.get(entryRow.getRowPkId().toString());
          if (HRStringUtils.isEmpty(baseDataId)) {
            continue;
          }
          FieldBean defValField = getFieldBean("defvalprop", entryRow);
          String defVal = (String) defValField.getFieldValue();

          List<Map<String, Object>> baseDataKeyValues = Lists.newArrayListWithCapacity(10);

          List<String> ids = Arrays.stream(defVal.split(",")).collect(Collectors.toList());
          for (String id : ids) {
            // With base data X and default value "5,7", the lookups are "X|5" and "X|7".
            String key = baseDataId + "|" + id;
            Map<String, Object> valueMap = baseDataKeyValueMap.get(key);
            // Ids with no loaded data are left out of the list instead of producing an empty
            // entry.
            if (valueMap != null) {
              baseDataKeyValues.add(HRObjectUtils.clone(valueMap));
            }
          }
          // Same keys that getBaseDataKeyFieldValMap and validateJson read back.
          Map<String, Object> customValueMap = Maps.newHashMapWithExpectedSize(2);
          customValueMap.put("baseDataNumber", baseDataId);
          customValueMap.put("baseDataKeyValues", baseDataKeyValues);

          defValField.setCustomValue(customValueMap);
        }
      }
    }
  }

  /**
   * 清洗数据后根据基础资料的不同获取不同的kd数据
   *
   * @param baseDataNumberMap   RowBean.rowPkId-基础资料id
   * @param rowDataBeanList     行实体
   * @return 基础资料kdEntityId集合
   */
  private Map<String, List<Object>> getBaseDataIdMap(Map<String, String> baseDataNumberMap, List<RowDataBean> rowDataBeanList) {
    Map<String, List<Object>> baseDataIdMap = Maps.newHashMapWithExpectedSize(16);
    for (RowDataBean rowDataBean : rowDataBeanList) {
      List<FieldBean> fieldBoList = rowDataBean.getFieldBeanList();
      Optional<FieldBean> entryOp = fieldBoList.stream()
          .filter(fieldBean -> "tpltreeentryentity".equals(fieldBean.getFieldName()))
          .findFirst();
      if (entryOp.isPresent()) {
        FieldBean entryFieldBean = entryOp.get();
        // 获取分录行实体
        List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
        for (RowDataBean entryRow : entryRows) {
          String baseDataId = baseDataNumberMap.get(entryRow.getRowPkId().toString());
          if (HRStringUtils.isEmpty(baseDataId)) {
            continue;
          }
          FieldBean defValField = getFieldBean("defvalprop", entryRow);
          String defVal = (String) defValField.getFieldValue();

          MainEntityType entityIdType = entityTypeUtil.getMainEntityType(baseDataId);
          // The id type follows the entity's primary key: String keys stay as text, and any other
          // key type is parsed with Long.parseLong, which throws on a non-numeric id.
          String pkType = entityIdType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";
          List<Object> baseDataIds;
          if (HRStringUtils.equals(pkType, "long")) {
            baseDataIds = Arrays.stream(defVal.split(",")).map(Long::parseLong).collect(Collectors.toList());
          } else {
            baseDataIds = Arrays.stream(defVal.split(",")).collect(Collectors.toList());
          }

          // Ids from every entry row that points at the same entity end up in one list; duplicates
          // are kept.
          List<Object> ids = baseDataIdMap.getOrDefault(baseDataId, Lists.newArrayListWithCapacity(10));
          ids.addAll(baseDataIds);
          baseDataIdMap.putIfAbsent(baseDataId, ids);
        }
      }
    }
    return baseDataIdMap;
  }

  /**
   * 获取RowBean.rowPkId-联动基础资料-基础资料编码映射关系
   *
   * @param rowDataBeanList 行实体
   * @return RowBean.rowPkId-基础资料id
   */
  private Map<String, String> getBaseDataNumberMap(List<RowDataBean> rowDataBeanList) {
    Map<String, String> baseDataNumberMap = Maps.newHashMapWithExpectedSize(16);
    for (RowDataBean rowDataBean : rowDataBeanList) {
      List<FieldBean> fieldBoList = rowDataBean.getFieldBeanList();
      Optional<FieldBean> entryOp = fieldBoList.stream()
          .filter(fieldBean -> "tpltreeentryentity".equals(fieldBean.getFieldName()))
          .findFirst();
      if (entryOp.isPresent()) {
        FieldBean entryFieldBean = entryOp.get();
        // 获取分录行实体
        List<RowDataBean> entryRows = (List<RowDataBean>) entryFieldBean.getFieldValue();
        for (RowDataBean entryRow : entryRows) {
          // 子实体number
          FieldBean entityField = getFieldBean("childentity", entryRow);
          FieldBean fieldNumberField = getFieldBean("fieldnumber", entryRow);
          FieldBean defValField = getFieldBean("defvalprop", entryRow);
          // Entry rows lacking any of the child entity, field number or default value fields are
          // skipped.
          if (entityField == null || fieldNumberField == null || defValField == null) {
            continue;
          }
          String entityNumber = (String) entityField.getFieldValue();
          String fieldNumber = (String) fieldNumberField.getFieldValue();
          String defVal = (String) defValField.getFieldValue();
          if (HRStringUtils.isEmpty(entityNumber) || HRStringUtils.isEmpty(fieldNumber) || HRStringUtils.isEmpty(defVal)) {
            // 忽略该分录
            continue;
          }
          MainEntityType mainEntityType = entityTypeUtil.getMainEntityType(entityNumber);
          // The field is looked up among all fields of the child entity; an unknown field number
          // is logged and the entry row is ignored.
          IDataEntityProperty property = mainEntityType.getAllFields().get(fieldNumber);
          if (property == null) {
            LOGGER.error("HRImportTemplateTransferConfigService getBaseDataNumberMap error, {}.{} not exist.", entityNumber, fieldNumber);
            continue;
          }
          String baseEntityId = null;
          // Only single and multi base-data properties name a base entity; any other property type
          // leaves baseEntityId null and the row is not mapped.
          if (property instanceof BasedataProp) {
            baseEntityId = ((BasedataProp) property).getBaseEntityId();
          } else if (property instanceof MulBasedataProp) {
            baseEntityId = ((MulBasedataProp) property).getBaseEntityId();
          }

          if (baseEntityId != null) {
            // Keyed by the entry row's primary key as a string, so a later entry row with the same
            // key replaces the earlier one.
            baseDataNumberMap.put(entryRow.getRowPkId().toString(), baseEntityId);
          }
        }
      }
    }
    return baseDataNumberMap;
  }

  /**
   * 获取指定字段实体bean
   *
   * @param fieldNumber 分录字段对应标识
   * @param entryRow    分录行实体
   * @return 字段实体bean
   */
  private FieldBean getFieldBean(String fieldNumber, RowDataBean entryRow) {
    List<FieldBean> entryFields = entryRow.getFieldBeanList();
    // Returns the first field with the given name, or null when the entry row has none.
    Optional<FieldBean> fieldBeanOp = entryFields.stream().filter(fieldBean -> fieldNumber.equals(fieldBean.getFieldName()))
        .findFirst();
    return fieldBeanOp.orElse(null);
  }

}
