/*
 * Rebuilds one role's saved data permissions into RoleDataPermModel objects keyed by business-unit
 * function id (bucafunc) and hands them to the page cache. loadPermData reads the role's org rows
 * and data-rule rows and builds the org and rule maps. It then runs doLoadDimData and
 * doReLoadDimData on the same map, adds the role-dimension relation sets, and writes the result
 * into PermPageCacheUtil. loadDimData runs only the two dimension passes and returns a fresh map.
 * getStructProject and getDimensionValName are lookups shared by both dimension passes.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * Description: 角色授权数据处理帮助类
 */
@ExcludeFromJacocoGeneratedReport
public class RoleDataPermHelper {

   private static final Log LOGGER = LogFactory.getLog(RoleDataPermHelper.class);

   /**
    * 查询授权已保存的数据根据角色变化
    */
   public static void loadPermData(IFormView formView, PermPageCacheUtil permPageCacheUtil) {
      // Shared accumulator keyed by bucafunc id as a string. Every later step, including
      // doLoadDimData and doReLoadDimData, adds to the same model instances through this map
      // instead of building separate results.
      Map<String, RoleDataPermModel> roleDataPermModelMap = new HashMap<>(16);
      // 该功能模块已分配的档案业务单元
      Map<String, Map<String, String>> assignedAppBuCaMap = permPageCacheUtil.getAssignedAppHrBuCaMap();
      // The outer key is a bucafunc id and the inner key is a dimension id, which must be numeric
      // because it is parsed with Long.parseLong below. Each inner value carries at least
      // "showType" and "dimId", which the dimension passes use to pad groups with assigned
      // dimensions.
      Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();

      // A missing "roleId" custom parameter fails here with a NullPointerException from toString,
      // before any query runs.
      String roleId = formView.getFormShowParameter().getCustomParam("roleId").toString();

      HRBaseServiceHelper dataRuleHelper = new HRBaseServiceHelper("hrcs_roledatarule");
      HRBaseServiceHelper roleBuHelper = new HRBaseServiceHelper("hrcs_rolebu");
      HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");

      LOGGER.info("Begin load perm data.");
      // Each row is one app and entity type pair of the role, loaded with both sub-entries:
      // permission item to data rule, and property key to base-data rule.
      DynamicObject[] dataRules = dataRuleHelper.query(
            "app,entitytype,roledataruleentry.permitem,roledataruleentry.datarule,hrcs_rolebdruleentry.propkey,hrcs_rolebdruleentry.bddatarule,hrcs_rolebdruleentry.propentnum", new QFilter[]{
                  new QFilter("role", "=", roleId)
            });
      LOGGER.info("Begin load hrBus data.");
      // Each row links the role to one org under one bucafunc. The containssub flag says whether
      // sub-orgs are included.
      DynamicObject[] hrBus = roleBuHelper.queryOriginalArray("org.id,org.number,org.name,containssub,hrbucafunc", new QFilter[]{
            new QFilter("role", "=", roleId)
      });

      LOGGER.info("End load perm data. size: {}.", hrBus.length);

      // 处理RoleBu

      Arrays.stream(hrBus).forEach(hrBu -> {
         // Rows are grouped by their own hrbucafunc value. The first row for a bucafunc creates
         // the model with that id parsed as a long, so a non-numeric value throws
         // NumberFormatException.
         String hrBuCaFuncId = hrBu.getString("hrbucafunc");

         RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(hrBuCaFuncId);
         Map<String, Map<String, Object>> hrBuMap;
         if (roleDataPermModel == null) {
            roleDataPermModel = new RoleDataPermModel(Long.parseLong(hrBuCaFuncId));
            hrBuMap = Maps.newHashMapWithExpectedSize(16);
            roleDataPermModelMap.put(hrBuCaFuncId, roleDataPermModel);
         } else {
            hrBuMap = roleDataPermModel.getOrgMapWithoutProcess();
            if (hrBuMap == null) {
               hrBuMap = Maps.newHashMapWithExpectedSize(16);
            }
         }
         // The org map is attached before the empty-org check. A bucafunc whose only row has no
         // org still ends up with an empty, non-null org map.
         roleDataPermModel.setOrgMap(hrBuMap);

         String hrBuId = hrBu.getString("org.id");
         // Inside the forEach lambda this return only skips the current row.
         if (HRStringUtils.isEmpty(hrBuId)) {
            return;
         }
         Map<String, Object> hrBuInfo = Maps.newHashMapWithExpectedSize(16);
         hrBuInfo.put("id", hrBuId);
         hrBuInfo.put("name", hrBu.getString("org.name"));
         hrBuInfo.put("number", hrBu.getString("org.number"));
         hrBuInfo.put("includeSub", hrBu.get("containssub"));
         // Keyed by org id, so a second row for the same org under the same bucafunc replaces the
         // first one's name, number and includeSub.
         hrBuMap.put(hrBuId, hrBuInfo);

         roleDataPermModel.setOrgMap(hrBuMap);
      });


      LOGGER.info("End process hrbu.");

      // Collects every assigned dimension id across all bucafuncs. Duplicates are harmless because
      // they only feed an IN filter.
      List<Long> dimensionIds = assignedHrBuCaDim.values().stream().flatMap(it -> it.keySet().stream().map(Long::parseLong)).collect(Collectors.toList());
      // Dimension id to dimension row, used to build empty placeholder entries for assigned
      // dimensions that have no saved value. The merge function keeps the first row if an id
      // repeats.
      Map<String, DynamicObject> dimensionMap = Arrays.stream(dimensionHelper.query("id,number,name,datasource,entitytype,showtype",
      new QFilter[]{ new QFilter("id", "in", dimensionIds) }))
            .collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")), it -> it, (oldValue, newValue) -> oldValue));
      LOGGER.info("Got assignedAppBuCaMap:【{}】 from loadPermData.", assignedAppBuCaMap);
      Arrays.stream(dataRules).forEach(mainDataRule -> {
         String appId = mainDataRule.getString("app");
         String entityType = mainDataRule.getString("entitytype");

         // Identifies the rule within the model. For example, app "10" and entity type "abc" give
         // the key "10#abc".
         String key = appId + '#' + entityType;
         // Unlike org rows, rule rows carry no bucafunc, so it is derived from entity type and
         // app. A bucafunc with no org rows gets a new model here that has no id.
         String buCaFuncId = HRBuCaServiceHelper.getBuCaFuncFromSpec(entityType, appId);

         RoleDataPermModel roleDataPermModel = roleDataPermModelMap.get(buCaFuncId);

         // 初始化数据规则entity
         RoleDataRuleMainModel roleDataRuleMainModel;

         // Three cases: no model yet, a model without a rules map (for example one created only
         // from org rows), or a model whose map may already hold this key. Every case leaves
         // roleDataRuleMainModel registered under the key.
         if (roleDataPermModel == null) {
            roleDataPermModel = new RoleDataPermModel();
            roleDataRuleMainModel = new RoleDataRuleMainModel();
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
            appEntity2DataRules.put(key, roleDataRuleMainModel);
            roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
            roleDataPermModelMap.put(buCaFuncId, roleDataPermModel);
         } else {
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = roleDataPermModel.getAppEntity2DataRules();
            if (CollectionUtils.isEmpty(appEntity2DataRules)) {
               appEntity2DataRules = Maps.newHashMapWithExpectedSize(16);
               roleDataRuleMainModel = new RoleDataRuleMainModel();
               appEntity2DataRules.put(key, roleDataRuleMainModel);
               roleDataPermModel.setAppEntity2DataRules(appEntity2DataRules);
            } else {
               roleDataRuleMainModel = appEntity2DataRules.get(key);
               if (Objects.isNull(roleDataRuleMainModel)) {
                  roleDataRuleMainModel = new RoleDataRuleMainModel();
                  appEntity2DataRules.put(key, roleDataRuleMainModel);
               }
            }
         }
         // Rows of the permission-item entry. Each row pairs one permission item with one data
         // rule.
         DynamicObjectCollection dataRuleEntry = mainDataRule.getDynamicObjectCollection("roledataruleentry");
         Map<String, RoleDataRuleEntryModel> dataRuleMap = new HashMap<>(16);

         if (!CollectionUtils.isEmpty(dataRuleEntry)) {
            for (DynamicObject dataRuleDyna : dataRuleEntry) {
               String dataRuleId = dataRuleDyna.getString("datarule.id");
               // 处理相同dataRule被分配到多个permItem中
               RoleDataRuleEntryModel dataRuleEntryModel = dataRuleMap.get(dataRuleId);
               String permItemId = dataRuleDyna.getString("permitem.id");
               if (Objects.isNull(dataRuleEntryModel)) {
                  List<String> permItemList = Lists.newArrayList(permItemId);
                  dataRuleEntryModel = new RoleDataRuleEntryModel(entityType, permItemList, dataRuleId);
                  dataRuleMap.put(dataRuleId, dataRuleEntryModel);
               } else {
                  dataRuleEntryModel.getPermItem().add(permItemId);
               }
            }
         } else {
            // With no entry rows, the map still gets a single entry under the "emptyFlag" key
            // holding a blank model, so it is never empty for a loaded rule row.
            dataRuleMap.put("emptyFlag", new RoleDataRuleEntryModel());
         }
         // The map is replaced, not merged. If two rule rows share the same app#entitytype key,
         // the later row's entries win.
         roleDataRuleMainModel.setDataRuleMap(dataRuleMap);


         DynamicObjectCollection bdDataRuleEntry = mainDataRule.getDynamicObjectCollection("hrcs_rolebdruleentry");
         Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = new HashMap<>(16);
         if (!CollectionUtils.isEmpty(bdDataRuleEntry)) {
            bdDataRuleEntry.forEach(bdDataRule -> {
               String propKey = bdDataRule.getString("propkey");
               // Rows without a property key are dropped. The map is keyed by property key, so a
               // repeated key keeps the last row.
               if (HRStringUtils.isEmpty(propKey)) {
                  return;
               }
               String propEntNum = bdDataRule.getString("propentnum");
               String dataRuleId = bdDataRule.getString("bddatarule.id");
               bdDataRuleMap.put(propKey, new RoleBdDataRuleEntryModel(entityType, dataRuleId, propKey, propEntNum));
            });
         } else {
            // Same "emptyFlag" marker as the data-rule map when the base-data rule entry has no
            // rows.
            bdDataRuleMap.put("emptyFlag", new RoleBdDataRuleEntryModel());
         }

         roleDataRuleMainModel.setBdDataRuleMap(bdDataRuleMap);
      });

      LOGGER.info("End process dataRules.");

      // Both dimension passes use computeIfAbsent on the shared map, so they reuse models created
      // above. doLoadDimData fills dimGroupMap and doReLoadDimData fills reDimGroupMap, so they do
      // not overwrite each other.
      doLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);

      LOGGER.info("End process dimData.");

      doReLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);

      LOGGER.info("End process reDimData.");

      HRBaseServiceHelper roleDimRelatHelper = new HRBaseServiceHelper("hrcs_roledimension");
      // Role-dimension relation rows whose entry enable flag equals "0". They are collected per
      // dimension into roleDimRelatDisableMap below.
      DynamicObjectCollection roleDimRelatColl = roleDimRelatHelper.queryOriginalCollection(
            "dimension,bucafunc,entry,entry.app,entry.entitytype,entry.propkey",
            new QFilter[]{
                  new QFilter("role", "=", roleId),
                  new QFilter("entry.enable", "=", "0")
            });

      LOGGER.info("End process roledimension.");

      roleDimRelatColl.forEach(item -> {
         String dimId = item.getString("dimension");
         String buCaFuncId = item.getString("bucafunc");
         String appId = item.getString("entry.app");
         String entityType = item.getString("entry.entitytype");
         String propKey = item.getString("entry.propkey");

         // A bucafunc seen only in these relation rows still gets a model, with no id, org map or
         // rules.
         RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId,
               k -> new RoleDataPermModel());

         Map<String, Set<String>> roleDimRelatDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();
         if (CollectionUtils.isEmpty(roleDimRelatDisableMap)) {
            roleDimRelatDisableMap = Maps.newHashMapWithExpectedSize(16);
            roleDataPermModel.setRoleDimRelatDisableMap(roleDimRelatDisableMap);
         }

         Set<String> orDefault = roleDimRelatDisableMap.computeIfAbsent(dimId, k -> new HashSet<>(16));
         // Each dimension id collects strings of the form app#entitytype#propkey. For example, app
         // "1", entity "e" and property "p" give "1#e#p". The set drops repeats.
         orDefault.add(appId + '#' + entityType + '#' + propKey);
      });

      LOGGER.info("End process forEach.");

      LOGGER.info("roleDataPermModelMap---" + roleDataPermModelMap);
      // 该功能模块下已保存的授权数据
      permPageCacheUtil.addAllDataPerm(roleDataPermModelMap);
      permPageCacheUtil.setOriginalDataPerm(roleDataPermModelMap);
      permPageCacheUtil.setOriginalHrBuCaDim(permPageCacheUtil.getAssignedHrBuCaDim());

      LOGGER.info("End process loadPermData.");
   }

   /**
    * Turns the role's saved dimension groups into DimGrpModel entries in each bucafunc model's
    * dimGroupMap. Each group's DimModels are keyed by dimension number in a sorted map, and every
    * assigned dimension of the bucafunc appears in every group, even with no saved value.
    */
   private static void doLoadDimData(
         String roleId,
         Map<String, RoleDataPermModel> roleDataPermModelMap,
         Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
         Map<String, DynamicObject> dimensionMap) {
      // 分组
      DynamicObject[] dimGrps = PermDBServiceHelper.roleDimGrpDBService
            .load("bucafunc,index,entry,entry.dimension,entry.dimension.name,entry.dimension.showtype,entry.dimension.datasource,entry.isall,entry.containssub,entry.dimval,entry.structproject,entry.valtype,entry.dynacond",
                  new QFilter[]{
                        new QFilter("role", "=", roleId)
                  });

      Arrays.stream(dimGrps).forEach(item -> {
         String buCaFuncId = item.getString("bucafunc.id");
         // A bucafunc seen first here gets a model that already has an empty dim group map, set by
         // the instance initializer of this anonymous subclass.
         RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId,
               key -> new RoleDataPermModel() {
                  private static final long serialVersionUID = -4940543470002094388L;

                  {
                     setDimGroupMap(Maps.newHashMapWithExpectedSize(16));
                  }
               });

         Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
         // A model created earlier, from org or rule rows, may have no dim group map yet, so one
         // is attached here.
         if (CollectionUtils.isEmpty(dimGroupMap)) {
            dimGroupMap = Maps.newHashMapWithExpectedSize(16);
            roleDataPermModel.setDimGroupMap(dimGroupMap);
         }
         // Groups are identified by their own id. The order index is taken only when the group
         // model is first created.
         String groupId = item.getString("id");
         DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
         if (Objects.isNull(dimGrpModel)) {
            dimGrpModel = new DimGrpModel();
            dimGrpModel.setSeq(item.getInt("index"));
            dimGroupMap.put(groupId, dimGrpModel);
         }

         DynamicObjectCollection entry = item.getDynamicObjectCollection("entry");

         // LinkedListMultimap keeps insertion order and groups every value row of one dimension
         // under "showtype#dimId". Its asMap values are Lists, which makes the List cast in the
         // loop below valid.
         LinkedListMultimap<String, DynamicObject> dimMultimap = LinkedListMultimap.create();
         // 生成一个空的参数列表，包含所有维度
         entry.forEach(dimValObj -> {
            String showType = dimValObj.getString("dimension.showtype");
            String dimId = dimValObj.getString("dimension.id");
            dimMultimap.put(showType + '#' + dimId, dimValObj);
         });

         // Assigned dimensions of this bucafunc that have no rows in the group get one placeholder
         // row: blank dimval, isall "0", containssub "1". The dimension object comes from
         // dimensionMap and is null if the id was not found there.
         Map<String, Map<String, Object>> map = assignedHrBuCaDim.get(buCaFuncId);
         if (null != map) {
            map.values().forEach(dimItem -> {
               String showType = (String) dimItem.get("showType");
               String dimId = (String) dimItem.get("dimId");
               String dimKey = showType + '#' + dimId;
               if (!dimMultimap.containsKey(dimKey)) {
                  DynamicObject dimension = dimensionMap.get(dimId);
                  DynamicObject entryDynamicObject = PermDBServiceHelper.roleDimGrpDBService.generateEmptyEntryDynamicObject("entry");
                  entryDynamicObject.set("dimension", dimension);
                  entryDynamicObject.set("dimval", "");
                  entryDynamicObject.set("isall", "0");
                  entryDynamicObject.set("containssub", "1");
                  dimMultimap.put(dimKey, entryDynamicObject);
               }
            });
         }

         // Keyed by dimension number. Two showtype#dimId keys whose rows share a number merge into
         // one dimInfo.
         Map<String, Map<String, Object>> dimInfoMap = Maps.newHashMapWithExpectedSize(16);
         Map<String, Collection<DynamicObject>> tempMultimap = dimMultimap.asMap();
         for (Map.Entry<String, Collection<DynamicObject>> dimMulItem : tempMultimap.entrySet()) {
            List<DynamicObject> valList = (List<DynamicObject>) dimMulItem.getValue();

            String key = dimMulItem.getKey();
            // For example, the key "tree#42" yields the dimension id "42".
            String[] keySplit = key.split("#");
            String dimId = keySplit[1];

            DynamicObject firstObj = valList.get(0);
            String dimNumber = firstObj.getString("dimension.number");
            String showType = firstObj.getString("dimension.showtype");
            String name = firstObj.getString("dimension.name");
            String dataSource = firstObj.getString("dimension.datasource");

            // The first row's isall decides whether the whole dimension is unlimited ("1") or
            // limited ("0").
            String notLimit = firstObj.getBoolean("isall") ? "1" : "0";

            Map<String, Object> dimInfo = dimInfoMap.get(dimNumber);
            if (CollectionUtils.isEmpty(dimInfo)) {
               dimInfo = Maps.newHashMapWithExpectedSize(16);
               dimInfo.put("dimId", dimId);
               dimInfo.put("dimShowType", showType);
               dimInfo.put("dimName", name);
               dimInfo.put("dimDataSource", dataSource);
               dimInfoMap.put(dimNumber, dimInfo);
            }
            Map<String, Object> dimVals = (Map<String, Object>) dimInfo.get("dimVal");
            if (CollectionUtils.isEmpty(dimVals)) {
               dimVals = Maps.newHashMapWithExpectedSize(16);
               dimInfo.put("dimVal", dimVals);
            }

            // Only a limited dimension collects individual values. An unlimited one keeps an empty
            // value map.
            if (HRStringUtils.equals(notLimit, "0")) {
               Map<String, DynamicObject> structProjectMap = new HashMap<>(16);
               // 【tree】数据来源为行政组织/自定义树类型的维度数据范围中的查询方案数据处理（结构视图）
               if (HRStringUtils.equals("teamblock", showType)) {
                  // Only teamblock dimensions resolve structure projects. For other show types the
                  // map stays empty, so currentstructproject is "0" for them.
                  structProjectMap = getStructProject(valList);
               }
               // 处理数据范围中维度值名称
               Set<String> valSet = valList.stream().map(valItem -> valItem.getString("dimval"))
                     .filter(HRStringUtils::isNotEmpty).collect(Collectors.toSet());
               // Name resolution uses the first row's dimension metadata for all values, since all
               // rows under one key share the same dimension.
               DynamicObject dimModelVal = valList.stream().findFirst().orElse(null);
               Map<String, String> dimensionValueMap = getDimensionValName(dimModelVal, valSet);
               for (DynamicObject dim : valList) {
                  String dimVal = dim.getString("dimval");
                  if (HRStringUtils.isEmpty(dimVal)) {
                     continue;
                  }
                  DynamicObject structProject = dim.getDynamicObject("structproject");
                  DynamicObject originalStructProject = structProjectMap.get(dimVal);
                  Map<String, Object> valueDetailMap = Maps.newHashMapWithExpectedSize(16);
                  valueDetailMap.put("id", dimVal);
                  // Falls back to the raw value id when no name was resolved.
                  valueDetailMap.put("name", dimensionValueMap.getOrDefault(dimVal, dimVal));
                  valueDetailMap.put("includeSub", dim.getBoolean("containssub"));
                  valueDetailMap.put("valueType", dim.getString("valtype"));
                  valueDetailMap.put("dynamicCondition", dim.getString("dynacond.id"));
                  boolean isOrgTeamDimension = HRStringUtils
                        .equals("orgteam", dim.getDynamicObject("dimension").getString("datasource"));
                  // Values of orgteam-sourced dimensions are kept only when they carry a structure
                  // project. Others are logged and dropped.
                  if (isOrgTeamDimension && (null == structProject || dimModelVal.getBoolean("isall") || HRStringUtils.isEmpty(dimVal))) {
                     LOGGER.info("Got illegal dimension value with buCaFuncId: {}, dimId: {}, dimVal: {}.", buCaFuncId, dimId, dimVal);
                     continue;
                  }
                  // With a structure project, the key is dimVal#projectPk, so one org under two
                  // projects stays as two entries. For example, dimVal "100" with project pk 5
                  // gives "100#5". currentstructproject is "0" when getStructProject found no
                  // structure row for the org.
                  if (null != structProject) {
                     valueDetailMap.put("structProject", structProject);
                     valueDetailMap.put("currentstructproject", null == originalStructProject ? "0" : originalStructProject);
                     dimVals.put(dimVal + '#' + structProject.getPkValue(), valueDetailMap);
                  } else {
                     dimVals.put(dimVal, valueDetailMap);
                  }
               }
            } else {
               // 组织团队类维度不允许不限范围
               boolean isOrgTeamDimension = HRStringUtils
                     .equals("orgteam", firstObj.getDynamicObject("dimension").getString("datasource"));
               // An orgteam dimension saved as unlimited is forced to limited. No values were
               // collected in this branch, so it ends up limited with an empty value map.
               if (isOrgTeamDimension) {
                  LOGGER.info("Got illegal dimension value with buCaFuncId: {}, dimId: {}.", buCaFuncId, dimId);
                  notLimit = "0";
               }
            }
            dimInfo.put("notLimit", notLimit);
         }


         // The TreeMap orders DimModels by dimension number. A map the group already has is
         // reused.
         TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
         if (CollectionUtils.isEmpty(dimMap)) {
            dimMap = Maps.newTreeMap();
            dimGrpModel.setDimMap(dimMap);
         }

         for (Map.Entry<String, Map<String, Object>> dimInfoEntry : dimInfoMap.entrySet()) {
            Map<String, Object> dimInfo = dimInfoEntry.getValue();
            String dimNumber = dimInfoEntry.getKey();
            // Dimensions whose number is null are left out of the group.
            if (null == dimNumber) {
               continue;
            }

            DimModel dimModel = new DimModel();
            dimModel.setDimNumber(dimNumber);
            dimModel.setDimId((String) dimInfo.get("dimId"));
            dimModel.setName((String) dimInfo.get("dimName"));
            dimModel.setShowType((String) dimInfo.get("dimShowType"));
            dimModel.setDataSource((String) dimInfo.get("dimDataSource"));
            Map<String, Map<String, Object>> dimVals = (Map<String, Map<String, Object>>) dimInfo.get("dimVal");
            dimModel.setDimValues(dimVals);
            dimModel.setLimit((String) dimInfo.get("notLimit"));
            // A DimModel already present under the same number is replaced.
            dimMap.put(dimNumber, dimModel);
         }
      });
   }

   /**
    * Mirrors doLoadDimData for the role's hrcs_roleexdimgrp groups, filling reDimGroupMap instead.
    * Only tree and teamblock assigned dimensions are padded, no isall is read from the query,
    * every dimension is stored as limited, and dimInfo also records the dimension name, show type
    * and data source.
    */
   private static void doReLoadDimData(
         String roleId,
         Map<String, RoleDataPermModel> roleDataPermModelMap,
         Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
         Map<String, DynamicObject> dimensionMap) {
      // 分组
      HRBaseServiceHelper dimGrpHelper = new HRBaseServiceHelper("hrcs_roleexdimgrp");
      // The selected fields do not include isall. The containsProperty check further down guards
      // that read.
      DynamicObject[] dimGrps = dimGrpHelper
            .load("bucafunc,index,entry,entry.dimension,entry.dimension.datasource,entry.containssub,entry.dimval,entry.structproject",
                  new QFilter[]{
                        new QFilter("role", "=", roleId)
                  });

      Arrays.stream(dimGrps).forEach(item -> {
         String buCaFuncId = item.getString("bucafunc.id");
         // Same lazy creation as in doLoadDimData, but the new model is preset with an empty
         // reDimGroupMap.
         RoleDataPermModel roleDataPermModel = roleDataPermModelMap.computeIfAbsent(buCaFuncId,
               key -> new RoleDataPermModel() {
                  private static final long serialVersionUID = -4940543470002094388L;

                  {
                     setReDimGroupMap(Maps.newHashMapWithExpectedSize(16));
                  }
               });

         Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getReDimGroupMap();
         if (CollectionUtils.isEmpty(dimGroupMap)) {
            dimGroupMap = Maps.newHashMapWithExpectedSize(16);
            roleDataPermModel.setReDimGroupMap(dimGroupMap);
         }
         String groupId = item.getString("id");
         DimGrpModel dimGrpModel = dimGroupMap.get(groupId);
         if (Objects.isNull(dimGrpModel)) {
            dimGrpModel = new DimGrpModel();
            dimGrpModel.setSeq(item.getInt("index"));
            dimGroupMap.put(groupId, dimGrpModel);
         }

         DynamicObjectCollection entry = item.getDynamicObjectCollection("entry");

         LinkedListMultimap<String, DynamicObject> dimMultimap = LinkedListMultimap.create();
         // 生成一个空的参数列表，包含所有维度
         entry.forEach(dimValObj -> {
            String showType = dimValObj.getString("dimension.showtype");
            String dimId = dimValObj.getString("dimension.id");
            dimMultimap.put(showType + '#' + dimId, dimValObj);
         });

         Map<String, Map<String, Object>> map = assignedHrBuCaDim.get(buCaFuncId);
         if (null != map) {
            for (Map<String, Object> dimItem : map.values()) {
               String showType = (String) dimItem.get("showType");
               // Only assigned tree and teamblock dimensions are added as placeholders here. Other
               // show types appear only if the group saved rows for them.
               if (!"tree".equals(showType) && !"teamblock".equals(showType)) {
                  continue;
               }
               String dimId = (String) dimItem.get("dimId");
               String dimKey = showType + '#' + dimId;
               if (!dimMultimap.containsKey(dimKey)) {
                  DynamicObject dimension = dimensionMap.get(dimId);
                  DynamicObject entryDynamicObject = dimGrpHelper.generateEmptyEntryDynamicObject("entry");
                  entryDynamicObject.set("dimension", dimension);
                  entryDynamicObject.set("dimval", "");
                  entryDynamicObject.set("containssub", "1");
                  dimMultimap.put(dimKey, entryDynamicObject);
               }
            }
         }

         Map<String, Map<String, Object>> dimInfoMap = Maps.newHashMapWithExpectedSize(16);
         Map<String, Collection<DynamicObject>> tempMultimap = dimMultimap.asMap();
         for (Map.Entry<String, Collection<DynamicObject>> dimMulItem : tempMultimap.entrySet()) {
            List<DynamicObject> valList = (List<DynamicObject>) dimMulItem.getValue();

            String key = dimMulItem.getKey();
            String[] keySplit = key.split("#");
            String dimId = keySplit[1];

            DynamicObject firstObj = valList.get(0);
            String dimNumber = firstObj.getString("dimension.number");
            String showType = firstObj.getString("dimension.showtype");
            String name = firstObj.getString("dimension.name");
            String dataSource = firstObj.getString("dimension.datasource");

            Map<String, Object> dimInfo = dimInfoMap.get(dimNumber);
            if (CollectionUtils.isEmpty(dimInfo)) {
               dimInfo = Maps.newHashMapWithExpectedSize(16);
               dimInfo.put("dimId", dimId);
               // Show type, name and data source are stored, so the DimModels built below carry
               // them.
               dimInfo.put("dimShowType", showType);
               dimInfo.put("dimName", name);
               dimInfo.put("dimDataSource", dataSource);
               dimInfoMap.put(dimNumber, dimInfo);
            }
            Map<String, Object> dimVals = (Map<String, Object>) dimInfo.get("dimVal");
            if (CollectionUtils.isEmpty(dimVals)) {
               dimVals = Maps.newHashMapWithExpectedSize(16);
               dimInfo.put("dimVal", dimVals);
            }

            Map<String, DynamicObject> structProjectMap = new HashMap<>(16);
            // 【tree】数据来源为行政组织/自定义树类型的维度数据范围中的查询方案数据处理（结构视图）
            if (HRStringUtils.equals("teamblock", showType)) {
               structProjectMap = getStructProject(valList);
            }

            // 处理数据范围中维度值名称
            Set<String> valSet = valList.stream().map(valItem -> valItem.getString("dimval"))
                  .filter(HRStringUtils::isNotEmpty)
                  .collect(Collectors.toSet());
            DynamicObject dimModelVal = valList.stream().findFirst().orElse(null);
            Map<String, String> dimensionValueMap = getDimensionValName(dimModelVal, valSet);
            for (DynamicObject dim : valList) {
               String dimVal = dim.getString("dimval");
               if (HRStringUtils.isEmpty(dimVal)) {
                  continue;
               }
               DynamicObject structProject = dim.getDynamicObject("structproject");
               DynamicObject originalStructProject = structProjectMap.get(dimVal);
               Map<String, Object> valueDetailMap = Maps.newHashMapWithExpectedSize(16);
               valueDetailMap.put("id", dimVal);
               valueDetailMap.put("name", dimensionValueMap.getOrDefault(dimVal, dimVal));
               valueDetailMap.put("includeSub", dim.getBoolean("containssub"));
               boolean isOrgTeamDimension = HRStringUtils
                     .equals("orgteam", dim.getDynamicObject("dimension").getString("datasource"));
               // Counts as false when the loaded row has no isall property, so orgteam values here
               // are rejected only for a missing project or blank value.
               boolean isAll = dim.containsProperty("isall") && dim.getBoolean("isall");
               if (isOrgTeamDimension && (null == structProject || isAll || HRStringUtils.isEmpty(dimVal))) {
                  LOGGER.info("Got illegal dimension value with roleId: {}, buCaFuncId: {}, isAll: {}, dimId: {}, dimVal: {}.", roleId, buCaFuncId, isAll, dimId, dimVal);
                  continue;
               }
               if (null != structProject) {
                  valueDetailMap.put("structProject", structProject);
                  valueDetailMap.put("currentstructproject", null == originalStructProject ? "0" : originalStructProject);
                  dimVals.put(dimVal + '#' + structProject.getPkValue(), valueDetailMap);
               } else {
                  dimVals.put(dimVal, valueDetailMap);
               }
            }
            // Every dimension of these groups is marked limited, whatever was saved.
            dimInfo.put("notLimit", "0");
         }

         TreeMap<String, DimModel> dimMap = dimGrpModel.getDimMap();
         if (CollectionUtils.isEmpty(dimMap)) {
            dimMap = Maps.newTreeMap();
            dimGrpModel.setDimMap(dimMap);
         }

         for (Map.Entry<String, Map<String, Object>> dimInfoEntry : dimInfoMap.entrySet()) {
            Map<String, Object> dimInfo = dimInfoEntry.getValue();
            String dimNumber = dimInfoEntry.getKey();
            if (null == dimNumber) {
               continue;
            }

            DimModel dimModel = new DimModel();
            dimModel.setDimNumber(dimNumber);
            dimModel.setDimId((String) dimInfo.get("dimId"));
            dimModel.setName((String) dimInfo.get("dimName"));
            dimModel.setShowType((String) dimInfo.get("dimShowType"));
            dimModel.setDataSource((String) dimInfo.get("dimDataSource"));
            Map<String, Map<String, Object>> dimVals = (Map<String, Map<String, Object>>) dimInfo.get("dimVal");
            dimModel.setDimValues(dimVals);
            dimModel.setLimit((String) dimInfo.get("notLimit"));
            dimMap.put(dimNumber, dimModel);
         }
      });
   }

   /**
    * Runs the same two dimension passes as loadPermData for the role, on a new map. It skips org
    * rows, rules, relation rows and the cache writes, and returns the map to the caller.
    */
   @ExcludeFromJacocoGeneratedReport
   public static Map<String, RoleDataPermModel> loadDimData(IFormView formView,
         PermPageCacheUtil permPageCacheUtil) {
      String roleId = formView.getFormShowParameter().getCustomParam("roleId").toString();
      Map<String, RoleDataPermModel> roleDataPermModelMap = new HashMap<>(16);

      Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil.getAssignedHrBuCaDim();

      HRBaseServiceHelper dimensionHelper = new HRBaseServiceHelper("hrcs_dimension");
      // Same flattening of assigned dimension ids as in loadPermData, so placeholder entries can
      // be built for dimensions with no saved value.
      List<Long> dimensionIds = assignedHrBuCaDim.values().stream().flatMap(it -> it.keySet().stream().map(Long::parseLong)).collect(Collectors.toList());
      Map<String, DynamicObject> dimensionMap = Arrays.stream(dimensionHelper.query("id,number,name,datasource,entitytype,showtype",
      new QFilter[]{ new QFilter("id", "in", dimensionIds) }))
            .collect(Collectors.toMap(it -> String.valueOf(it.getLong("id")), it -> it, (oldValue, newValue) -> oldValue));

      doLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);

      doReLoadDimData(roleId, roleDataPermModelMap, assignedHrBuCaDim, dimensionMap);

      return roleDataPermModelMap;
   }


   /**
    * 【tree】数据来源为行政组织/自定义树类型的维度数据范围中的查询方案数据处理
    *
    * @param dimValueList 维度值集合
    * @return 行政组织ID和查询方案数据映射
    */
   @ExcludeFromJacocoGeneratedReport
   public static Map<String, DynamicObject> getStructProject(List<DynamicObject> dimValueList) {
      // The result maps an admin org id to the structure project saved with it. Null or empty
      // input returns an empty map without querying.
      Map<String, DynamicObject> result = new HashMap<>(16);
      if (Objects.isNull(dimValueList) || dimValueList.isEmpty()) {
         return result;
      }
      // Value id to structure project, for rows that have both. The first row wins when a value id
      // repeats.
      Map<String, DynamicObject> dimValStructProjectMap = dimValueList.stream()
            .filter(dimValItem->Objects.nonNull(dimValItem.getString("dimval")))
            .filter(dimValItem->Objects.nonNull(dimValItem.getDynamicObject("structproject")))
            .collect(Collectors
                  .toMap(dimValItem->dimValItem.getString("dimval"), dimValItem->dimValItem.getDynamicObject("structproject"),
                        (oldValue, newValue)->oldValue));
      List<QFilter> baseQFilterList = HRPermCommonUtil.getBaseQFilterList();

      // Builds one condition per structure project and ORs them. For example, rows (100,p5),
      // (101,p5), (200,p6) give (structproject=5 and adminorg in {100,101}) or (structproject=6
      // and adminorg in {200}). With no qualifying rows, " 1 != 1 " matches nothing. getLong on
      // dimval assumes numeric value ids.
      QFilter structProjectFilter = dimValueList.stream()
            .filter(dimValItem -> Objects.nonNull(dimValItem.getString("dimval")))
            .filter(dimValItem -> Objects.nonNull(dimValItem.getDynamicObject("structproject")))
            .collect(Collectors.groupingBy(it -> it.getLong("structproject.id"),
                  Collectors.mapping(it -> it.getLong("dimval"), Collectors.toSet())))
            .entrySet().stream().filter(it -> Objects.nonNull(it.getKey()))
            .map(it -> new QFilter("structproject.id", "=", it.getKey())
                  .and(new QFilter("adminorg.id", "in", it.getValue())))
            .reduce((acc, item) -> acc.or(item))
            .orElseGet(() -> QFilter.of(" 1 != 1 "));
      // The condition is added to the common base filters from HRPermCommonUtil before querying
      // admin org structure rows.
      baseQFilterList.add(structProjectFilter);
      // Only orgs that actually have a matching structure row get an entry. Callers treat a
      // missing org as "0" for currentstructproject.
      Arrays.stream(PermDBServiceHelper.adminOrgStructDBService.query(
            "adminorg.id", HRPermCommonUtil.listToQFilters(baseQFilterList)))
            .forEach(it -> {
               DynamicObject object = result
                     .put(it.getString("adminorg.id"), dimValStructProjectMap.get(it.getString("adminorg.id")));
            });

      return result;
   }

   /**
    * 数据范围中维度各值名称
    *
    * @param dimModelVal 维度数据范围值
    * @param valIdSet    维度值IDSet集合
    * @return 维度值ID与名称映射关系
    */
   @ExcludeFromJacocoGeneratedReport
   public static Map<String, String> getDimensionValName(DynamicObject dimModelVal, Set<String> valIdSet) {
      // A null row, null set or empty set returns an empty map without touching the database.
      if (Objects.isNull(dimModelVal) || Objects.isNull(valIdSet) || valIdSet.isEmpty()) {
         LOGGER.info("Param is empty.");
         return Maps.newHashMapWithExpectedSize(16);
      }
      long dimensionId = dimModelVal.getLong("dimension.id");
      // When the dimension points to an entity type, names are read from that entity by id.
      // Otherwise only enum dimensions are resolved.
      DynamicObject entityType = dimModelVal.getDynamicObject("dimension.entitytype");
      String dataSource = dimModelVal.getString("dimension.datasource");
      if (entityType != null) {
         String entityNumber = entityType.getString("number");
         HRBaseServiceHelper dimHelper = new HRBaseServiceHelper(entityNumber);
         try {
            // Ids are first parsed to Long. A non-numeric id throws here and leads to the catch
            // block below, which retries with the raw string ids.
            Set<Long> newValIdSet = valIdSet.stream().map(Long::parseLong).collect(Collectors.toSet());
            DynamicObject[] dimValDataArr = dimHelper
                  .query(new QFilter[] { new QFilter("id", "in", newValIdSet) });
            // Result keys are the entity's id read as a string, matching the string dimvals
            // callers look up. A repeated id keeps the first name.
            Map<String, String> dimValueNameMap = Arrays.stream(dimValDataArr)
                  .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("name"),
                        (oldValue, newValue) -> oldValue));
            LOGGER.info("Got dimValueNameMap: {} with entityNumber: {} and valIdSet: {}.", dimValueNameMap, entityNumber, valIdSet);
            return dimValueNameMap;
         } catch (Exception ex) {
            LOGGER.error("Got exception [" + entityNumber + "] with valIdSet[" + valIdSet + "]", ex);
            try {
               // Retry of the same lookup with the ids left as strings.
               DynamicObject[] dimValDataArr = dimHelper
                     .query(new QFilter[] { new QFilter("id", "in", valIdSet) });
               Map<String, String> dimValueNameMap = Arrays.stream(dimValDataArr)
                     .collect(Collectors.toMap(it -> it.getString("id"), it -> it.getString("name"),
                           (oldValue, newValue) -> oldValue));
               LOGGER.info("Got dimValueNameMap: {} with entityNumber: {} and valIdSet: {}.", dimValueNameMap, entityNumber, valIdSet);
               return dimValueNameMap;
            } catch (Exception otherException) {
               // If the retry also fails, control leaves the catch block and reaches the empty-map
               // return at the end.
               LOGGER
                     .error("Got exception [" + entityNumber + "] with valIdSet[" + valIdSet + "]", otherException);
            }
         }
      } else if (HRStringUtils.equals("enum", dataSource) && !valIdSet.isEmpty()) {
         // Enum dimensions keep their values in the dimension's own entry rows. Each row's value
         // maps to its displayvalue, limited to the requested ids.
         HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
         DynamicObject item = dimHelper.queryOne(
               "entry.displayvalue,entry.value", dimensionId);
         Map<String, String> dimValueNameMap = item.getDynamicObjectCollection("entry").stream()
               .filter(it -> valIdSet.contains(it.getString("value")))
               .collect(Collectors.toMap(
                     it -> it.getString("value"), it -> it.getString("displayvalue"),
                     (oldValue, newValue) -> oldValue));
         LOGGER.info("Got dimValueNameMap: {} with enum and valIdSet: {}.", dimValueNameMap, valIdSet);
         return dimValueNameMap;
      }
      // Reached for a dimension with no entity type that is not an enum, and after both entity
      // queries fail.
      LOGGER.info("Got nothing with dimension id: {}.", dimensionId);
      return Maps.newHashMapWithExpectedSize(16);
   }
}
