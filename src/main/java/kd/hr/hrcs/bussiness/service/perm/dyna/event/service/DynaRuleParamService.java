/*
 * Loads every dynamic rule parameter definition into the consume context, then works out one
 * person's parameter values from either an ordinary entity or a bill. setAllRuleParamsToContext
 * must run first. It fills the context's parameter maps and the per-entity employee-model configs,
 * which buildEntityQFilters and calRuleParamVal4Bill read. calRuleParamVal picks a path by entity
 * type. Ordinary entities are queried with filters built from the person's employee or assignment
 * id. Bill entities read the one bill referenced by the first pending change record. Every path
 * returns maps keyed by field name, and when nothing is found it returns a single map with all
 * fields null.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRAssert;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.perm.PersonInfo;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;
import kd.hr.hrcs.common.model.perm.dyna.DynaRuleParam;

/**
 * 条件参数值 Service
 */
public class DynaRuleParamService {

  private static final Log LOGGER = LogFactory.getLog(DynaRuleParamService.class);

  /**
   * 设置所有参数数据到上下文
   *
   * @param context 动态权限消费上下文
   */
  public static void setAllRuleParamsToContext(DynaPermConsumeContext context) {
    // 所有条件参数Map key=id
    HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaruleitem");
    String selectFields = "id,number,datatype,entitytype.number,isrelatparam,relatruleparam.id,"
        + "relatpropkey,valsourcetype,sourceentitytype,sourcepropkey,mserviceapp,mserviceclass,"
        + "mserviceapp.bizcloud.number,mserviceapp.number,mserviceapp.isv";
    // A null filter reads every rule parameter row. Each row is stored twice, keyed by id: raw in
    // allRuleParamDynaMap and as a DynaRuleParam in ruleParamMap.
    DynamicObject[] allRuleParamDynaArr = helper.queryOriginalArray(selectFields, null);
    Map<Long, DynaRuleParam> ruleParamMap = Maps.newHashMapWithExpectedSize(16);
    Map<Long, DynamicObject> allRuleParamDynaMap = Maps.newHashMapWithExpectedSize(16);
    // Collects source entity numbers only for parameters that are neither related nor
    // service-sourced. Duplicates are kept and sent as-is to the remote config query.
    List<String> entityNumberList = new ArrayList<>(16);
    for (DynamicObject ruleParamDyna : allRuleParamDynaArr) {
      Long id = ruleParamDyna.getLong("id");
      allRuleParamDynaMap.put(id, ruleParamDyna);
      DynaRuleParam dynaRuleParam = new DynaRuleParam();
      dynaRuleParam.setId(id);
      dynaRuleParam.setNumber(ruleParamDyna.getString("number"));
      dynaRuleParam.setDataType(ruleParamDyna.getString("datatype"));
      dynaRuleParam.setEntityType(ruleParamDyna.getString("entitytype.number"));
      Boolean isRelatParam = ruleParamDyna.getBoolean("isrelatparam");
      dynaRuleParam.setIsRelatParam(isRelatParam);
      // A related parameter takes its value through another parameter (relatRuleParamId plus
      // relatPropKey), so it has no source entity and adds nothing to entityNumberList.
      if (isRelatParam) {
        dynaRuleParam.setRelatRuleParamId(ruleParamDyna.getLong("relatruleparam.id"));
        dynaRuleParam.setRelatPropKey(ruleParamDyna.getString("relatpropkey"));
      } else {
        String valSourceType = ruleParamDyna.getString("valsourcetype");
        dynaRuleParam.setValSourceType(valSourceType);
        // Any value other than "2", null included, is treated as business-model sourcing, so its
        // sourceentitytype is collected.
        if (!"2".equals(valSourceType)) {
          // 业务模型取值
          String sourceEntityType = ruleParamDyna.getString("sourceentitytype");
          entityNumberList.add(sourceEntityType);
          dynaRuleParam.setSourceEntityType(sourceEntityType);
          dynaRuleParam.setSourcePropKey(ruleParamDyna.getString("sourcepropkey"));
        } else {
          // 服务取值
          dynaRuleParam.setMserviceApp(ruleParamDyna.getString("mserviceapp"));
          dynaRuleParam.setMserviceClass(ruleParamDyna.getString("mserviceclass"));
        }
      }
      ruleParamMap.put(id, dynaRuleParam);
    }
    // Later calls such as calRuleParamVal4Bill and buildEntityQFilters read these three context
    // entries, so they must be set before those run.
    context.setAllRuleParamMap(ruleParamMap);
    context.setAllRuleParamDynaMap(allRuleParamDynaMap);
    context.setEmployeeModelConfigs(getEmployeeModelConfigs(entityNumberList));
  }

  /**
   * 根据业务实体编码集合获取员工维度配置
   *
   * @param entityNumberList 业务实体编码集合
   * @return 员工维度配置map， key=entityNumber
   */
  public static Map<String, Map<String, Object>> getEmployeeModelConfigs(
      List<String> entityNumberList) {
    // A null or empty list returns an empty map with no remote call.
    if (HRCollUtil.isEmpty(entityNumberList)) {
      return new HashMap<>(0);
    }
    LOGGER.info("DynaRuleParamService:getEmployeeModelConfigs, entityNumberList:{}",
        entityNumberList);
    // Calls a service in the "hrpi" app; the result is cast unchecked to a list of maps.
    List<Map<String, Object>> employeeModelConfigs =
        (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService("hrpi",
            "IHRPIEmployeeModelConfigService",
            "queryConfigByEntityNumberList",
            new Object[] {entityNumberList});
    if (HRCollUtil.isEmpty(employeeModelConfigs)) {
      return new HashMap<>(0);
    }
    // The configs are keyed by their "entityNumber". If two configs share a key, the later one
    // wins; for example, two configs for one entity leave only the second in the map.
    return employeeModelConfigs.stream().collect(
        Collectors.toMap(
            map -> (String) map.get("entityNumber"),
            map -> map,
            (oldValue, newValue) -> newValue
        )
    );
  }

  /**
   * 构建普通实体查询过滤条件
   *
   * @param entityNumber 实体编码
   * @param context      动态权限消费上下文
   * @param personInfo   人员信息
   * @return 查询过滤条件
   */
  public static List<QFilter> buildEntityQFilters(String entityNumber,
      DynaPermConsumeContext context, PersonInfo personInfo) {
    // Preconditions: a non-blank entity number and a context config map that already holds at
    // least one entry, which setAllRuleParamsToContext provides.
    HRAssert.notBlank(entityNumber, "entityNumber must not be blank");
    Map<String, Map<String, Object>> employeeModelConfigs = context.getEmployeeModelConfigs();
    HRAssert.notEmpty(employeeModelConfigs, "employeeModelConfigs must not be empty");
    List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(16);

    // If the entity's config was not loaded up front, it is fetched alone and written back into
    // the context map, so later calls for the same entity skip the remote call.
    Map<String, Object> employeeModelConfig = employeeModelConfigs.get(entityNumber);
    // 防止入参模型未缓存
    if (HRMapUtils.isEmpty(employeeModelConfig)) {
      Map<String, Map<String, Object>> employeeModelConfigs2 =
          getEmployeeModelConfigs(Collections.singletonList(entityNumber));
      if (HRMapUtils.isEmpty(employeeModelConfigs2)) {
        LOGGER.warn("employeeModelConfig is empty, entityNumber: {}", entityNumber);
        // "1!=1" matches no rows, so the load in calRuleParamVal4Entity finds nothing and the
        // caller gets the all-null row.
        qFilterList.add(QFilter.of("1!=1"));
        return qFilterList;
      }
      employeeModelConfig = employeeModelConfigs2.get(entityNumber);
      employeeModelConfigs.put(entityNumber, employeeModelConfig);
    }

    // 人员维度模型
    String employeeModel = (String) employeeModelConfig.get("employeeModel");
    // The person filter: "0" and "1" compare the configured employee or assignment field with the
    // person's id. "3" and "4" mean the entity itself is the employee or assignment, so "id" is
    // compared. "2" matches nothing. Any other value adds no person filter.
    if ("0".equals(employeeModel)) {
      // 员工维度
      qFilterList.add(HRQFilterHelper.buildEql((String) employeeModelConfig.get("employeeField"),
          personInfo.getEmployeeId()));
    } else if ("1".equals(employeeModel)) {
      // 任职维度
      qFilterList.add(HRQFilterHelper.buildEql((String) employeeModelConfig.get("assignmentField"),
          personInfo.getAssignmentId()));
    } else if ("2".equals(employeeModel)) {
      // 全球人员维度
      LOGGER.warn("employeeModel is globalperson, entityNumber: {}, not support", entityNumber);
      qFilterList.add(QFilter.of("1!=1"));
    } else if ("3".equals(employeeModel)) {
      // 员工实体
      qFilterList.add(HRQFilterHelper.buildEql("id", personInfo.getEmployeeId()));
    } else if ("4".equals(employeeModel)) {
      // 任职实体
      qFilterList.add(HRQFilterHelper.buildEql("id", personInfo.getAssignmentId()));
    }

    // 权限时点（时间维度模型）
    String modelType = (String) employeeModelConfig.get("modelType");
    // "2" adds a current-date filter and "1" a current-version filter. Any other modelType adds no
    // time filter.
    if ("2".equals(modelType)) {
      // 生效日期（生效时间）
      qFilterList.add(HRPermCommonUtil.buildCurDataQFilter());
    } else if ("1".equals(modelType)) {
      // 当前有效版本
      qFilterList.add(HRPermCommonUtil.buildCurVersionQFilter());
    }

    // 验证是否有逻辑删除字段
    Boolean isLogicDelete = (Boolean) employeeModelConfig.get("isLogicDelete");
    // Boolean.TRUE.equals treats a missing flag as false, so entities without the flag get no
    // isdeleted filter.
    if (Boolean.TRUE.equals(isLogicDelete)) {
      // 逻辑删除
      qFilterList.add(HRQFilterHelper.buildEql("isdeleted", "0"));
    }

    // 特殊处理
    if ("hrpi_empposorgrel".equals(entityNumber)) {
      // 任职有效
      qFilterList.add(HRQFilterHelper.buildEql("posstatus.poststatecls", 1010L));
    }

    return qFilterList;
  }

  /**
   * 计算条件参数对应的数据
   * @param entityNumber 实体编码
   * @param dynaRuleParamFields 动态规则参数数据库字段集合
   * @param personInfo 人员信息
   * @param context 动态权限消费上下文
   */
  public static List<Map<String, Object>> calRuleParamVal(String entityNumber,
      List<String> dynaRuleParamFields, DynaPermConsumeContext context, PersonInfo personInfo,
      Map<String, List<Long>> sourcePropKeyMapRuleParamIdMap) {
    // A blank entity number yields the single all-null row instead of a query.
    if (HRStringUtils.isEmpty(entityNumber)) {
      LOGGER.warn("entityNumber is empty, dynaRuleParamFields: {}", dynaRuleParamFields);
      return makeNullVal(dynaRuleParamFields);
    }
    // Bill-type entities are not filtered by person; their values come from the bill named in the
    // context's change records.
    boolean isBill = DynaPermCommonService.isBillEntityType(entityNumber);
    if (isBill) {
      // 单据类型实体，取单据数据
      return calRuleParamVal4Bill(entityNumber, dynaRuleParamFields, context, personInfo, sourcePropKeyMapRuleParamIdMap);
    }
    // 普通实体，需要按人员差异组装查询条件获取
    return calRuleParamVal4Entity(entityNumber, dynaRuleParamFields, context, personInfo);
  }

  /**
   * 普通实体，需要按人员差异组装查询条件获取条件参数对应的数据
   * @param entityNumber 实体编码
   * @param dynaRuleParamFields 动态规则参数数据库字段集合
   * @param context 动态权限消费上下文
   * @param personInfo 人员信息
   */
  private static List<Map<String, Object>> calRuleParamVal4Entity(String entityNumber,
      List<String> dynaRuleParamFields, DynaPermConsumeContext context, PersonInfo personInfo) {
    // A person without an assignment gets null values without any query, whatever the entity's
    // employee model is.
    if (!personInfo.isExistAssignment()) {
      LOGGER.warn("calRuleParamVal4Entity return empty List, because personInfo is not exist assignment, " +
          "entityNumber: {}, personInfo: {}", entityNumber, personInfo);
      return makeNullVal(dynaRuleParamFields);
    }
    // The parameter fields double as the selected columns, so each name must be a property of
    // entityNumber.
    String fieldNumbers = String.join(",", dynaRuleParamFields);
    List<QFilter> qFilterList = buildEntityQFilters(entityNumber, context, personInfo);
    // 加载对应的数据
    HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
    DynamicObject[] datas = helper.load(fieldNumbers, HRPermCommonUtil.listToQFilters(qFilterList));
    boolean isExistData = !HRArrayUtils.isEmpty(datas);
    if (isExistData) {
      List<Map<String, Object>> ruleParamValMaps = new ArrayList<>(isExistData ? 0 : datas.length);
      // Each matching row becomes its own map, so a person with several matching records, such as
      // several assignments, gets several maps.
      for (DynamicObject data : datas) {
        Map<String, Object> ruleParamValMap = new HashMap<>(dynaRuleParamFields.size());
        for (String dynaRuleParamField : dynaRuleParamFields) {
          Object val = data.get(dynaRuleParamField);
          // A base-data reference is reduced to its id. A multi-select collection becomes the list
          // of its "fbasedataid_id" values; for example, two selected rows give [id1, id2]. Other
          // values are stored unchanged.
          if (val instanceof DynamicObject) {
            val = ((DynamicObject) val).get("id");
          } else if (val instanceof DynamicObjectCollection) {
            val = ((DynamicObjectCollection) val).stream()
                .map(dyna -> dyna.get("fbasedataid_id"))
                .collect(Collectors.toList());
          }
          ruleParamValMap.put(dynaRuleParamField, val);
        }
        ruleParamValMaps.add(ruleParamValMap);
      }
      return ruleParamValMaps;
    } else {
      LOGGER.warn("calRuleParamVal4Entity return empty List, because query datas is null, entityNumber: {}, " +
          "personInfo: {}", entityNumber, personInfo);
      return makeNullVal(dynaRuleParamFields);
    }
  }

  /**
   * 单据类型实体，取单据数据
   * @param entityNumber 实体编码
   * @param dynaRuleParamFields 动态规则参数数据库字段集合
   * @param context 动态权限消费上下文
   * @param personInfo 人员信息
   * @param sourcePropKeyMapRuleParamIdMap 源字段映射条件参数id
   */
  public static List<Map<String, Object>> calRuleParamVal4Bill(String entityNumber,
      List<String> dynaRuleParamFields, DynaPermConsumeContext context, PersonInfo personInfo,
      Map<String, List<Long>> sourcePropKeyMapRuleParamIdMap) {
    // Only the first pending change record is used, and its bill source must be entityNumber,
    // otherwise every field is null.
    List<DynamicObject> needDealChangeRecordDyns = context.getNeedDealChangeRecordDyns();
    if (HRCollUtil.isEmpty(needDealChangeRecordDyns)) {
      LOGGER.warn("calRuleParamVal4Bill return empty List, because needDealChangeRecordDyns is empty, " +
          "entityNumber: {}, personInfo: {}", entityNumber, personInfo);
      return makeNullVal(dynaRuleParamFields);
    }
    DynamicObject recordDyn = needDealChangeRecordDyns.get(0);
    Object billId = recordDyn.get("bill");
    String billEntityNum = recordDyn.getString("billsource.number");
    if (!entityNumber.equals(billEntityNum)) {
      LOGGER.warn("calRuleParamVal4Bill return empty List, because entityNumber is not equal, " +
          "entityNumber: {}, billEntityNum: {}, personInfo: {}", entityNumber, billEntityNum, personInfo);
      return makeNullVal(dynaRuleParamFields);
    }
    String fieldNumbers = String.join(",", dynaRuleParamFields);
    // The bill is loaded by id with only the parameter fields. It is then serialized into nested
    // maps and lists, which getValue walks by property path.
    DynamicObject dataDyn = new HRBaseServiceHelper(billEntityNum).loadOne(fieldNumbers, billId);
    Map<String, Object> originData = DynamicObjectUtil.serializeToMap(dataDyn);
    List<Map<String, Object>> ruleParamValMaps = new ArrayList<>(1);
    // 只返回1条数据
    Map<String, Object> ruleParamValMap = new HashMap<>(dynaRuleParamFields.size());
    Map<Long, DynaRuleParam> allRuleParamMap = context.getAllRuleParamMap();
    for (String dynaRuleParamField : dynaRuleParamFields) {
      // 目前业务实体取值的字段源字段跟规则参数一致，参数字段也是根据源字段生成的，
      // 所以新字段改成源字段处理，后续如果存在源字段跟规则参数不一致，则需要根据规则param找到字段
      String newPropKey = dynaRuleParamField;
      // The map must hold an entry for every field, because iterating over a missing (null) list
      // fails.
      List<Long> ruleParamIds = sourcePropKeyMapRuleParamIdMap.get(dynaRuleParamField);
      for (Long ruleParamId : ruleParamIds) {
        // The first id that resolves to a known parameter decides the data type used to read the
        // value. If none resolves, the field is left out of the map rather than set to null.
        DynaRuleParam dynaRuleParam = allRuleParamMap.get(ruleParamId);
        if (dynaRuleParam == null) {
          continue;
        }
        Object val = getValue(newPropKey, originData, dynaRuleParam.getDataType());
        ruleParamValMap.put(dynaRuleParamField, val);
        // 找到第一个，跳出循环
        break;
      }
    }
    ruleParamValMaps.add(ruleParamValMap);
    return ruleParamValMaps;
  }

  /**
   * Always returns exactly one row mapping each field to null, so "no data" looks like one empty
   * row to callers. Duplicate field names collapse into one key.
   */
  public static List<Map<String, Object>> makeNullVal(List<String> dynaRuleParamFields) {
    List<Map<String, Object>> ruleParamValMaps = new ArrayList<>(1);
    Map<String, Object> ruleParamValMap = new HashMap<>(dynaRuleParamFields.size());
    for (String dynaRuleParamField : dynaRuleParamFields) {
      ruleParamValMap.put(dynaRuleParamField, null);
    }
    ruleParamValMaps.add(ruleParamValMap);
    return ruleParamValMaps;
  }

  /**
   * 获取字段实际存的值，兼容类型：普通类型、基础资料、多选基础资料、分录、组织
   *
   * @param proKey 字段属性名，例如：ChannelSource.Id、createorg
   * @param originDataMap 原始单据数据，转成Map
   * @return 实际值
   */
  private static Object getValue(String proKey, Map<String, Object> originDataMap, String type) {
    // The key is split on dots into path segments, for example "ChannelSource.Id" becomes
    // ["ChannelSource", "Id"], and a key without dots gives one segment.
    String[] split = proKey.split("\\.");
    return getValue(originDataMap, split, 0, type);
  }

  /**
   * Recursive: index counts the segments already consumed. When all are used, "bd" and "org"
   * values are reduced to ids: a list becomes its "fbasedataid_id" values, and a map becomes
   * "boid" if present, else "id". Other types come back unchanged.
   */
  private static Object getValue(Object bizValue, String[] filedSplit, int index, String type) {
    Object result = null;
    if (index == filedSplit.length) {
      if ("bd".equals(type) || "org".equals(type)) {
        if (bizValue instanceof List) {
          List<Map<String, Object>> mulCol = (List<Map<String, Object>>) bizValue;
          List<Object> idList = Lists.newArrayListWithExpectedSize(mulCol.size());
          for (Map<String, Object> map : mulCol) {
            idList.add(map.get("fbasedataid_id"));
          }
          bizValue = idList;
        } else if (bizValue instanceof Map) {
          Map<String, Object> map = (Map<String, Object>) bizValue;
          Object id = map.get("boid");
          bizValue = id == null ? map.get("id") : id;
        }
      }
      return bizValue;
    }

    String propKey = filedSplit[index];
    // Entry rows fan out: each row is resolved separately, so the result has one value per row,
    // and nested entries give nested lists. For example, "entry.org" over
    // {entry:[{org:{id:5}},{org:{id:7}}]} with type "org" gives [5, 7].
    if (bizValue instanceof List) {
      // 对于list数据，每一行有不同的数据，需要额外封装
      List<Map<String, Object>> list = (List<Map<String, Object>>) bizValue;
      result = Lists.newArrayListWithExpectedSize(list.size());
      index += 1;
      for (Map<String, Object> map : list) {
        Object value = getValue(map.get(propKey), filedSplit, index, type);
        ((List<Object>) result).add(value);
      }
    } else if (bizValue instanceof Map) {
      Map<String, Object> map = (Map<String, Object>) bizValue;
      index += 1;
      result = getValue(map.get(propKey), filedSplit, index, type);
    }
    // If the path is not finished but the value is neither a List nor a Map, such as null or a
    // scalar, the result is null.
    return result;
  }

}
