/*
 * Rebuilds a dynamic scheme's per-role custom permissions as rows of five tables: organisation
 * scope, dimension groups, excluded dimension groups, data rules and field permissions.
 * saveRoleEntry parses each enabled role row's JSON custom info into a data-permission map and a
 * field-permission map, keyed by role id and paired with the row's entry id. save hands these maps
 * and the ordered role id list to one builder per table. Each builder first deletes all of the
 * scheme's rows in its table, then builds new ones in role list order. saveDyoArr writes each
 * batch through the save operation and throws on failure.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRListFieldPermServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.RoleMemberAssignSaveService;
import kd.hr.hrcs.bussiness.util.DynaSchemeRoleAssignDetailBean;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Holds only static methods; all state lives in the maps passed between them, so nothing is shared
 * between invocations.
 */
@ExcludeFromJacocoGeneratedReport
public class DynaSchemeRoleAssignServiceHelper {

    /**
     * Field names shared by several of the scheme tables built below; every built row carries the
     * source role row id under ROLE_ENTRY_ID.
     */
    private static final String HRBUCAFUNC = "bucafunc";
    private static final String ENTITYTYPE = "entitytype";
    private static final String ROLE_ENTRY_ID = "roleentryid";

    /**
     * Collects the role ids of all enabled rows, even those whose custom info yields no
     * permissions. Such roles stay in roleIds, but every builder skips them because neither map
     * holds them. If two rows carry the same role id, the later row's maps replace the earlier
     * one's, while roleIds lists the id twice.
     */
    public static void saveRoleEntry(long dynamicSchemeId, DynamicObjectCollection roleEntryDyn) {
        List<String> roleIds = Lists.newArrayListWithExpectedSize(roleEntryDyn.size());
        Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps
                = Maps.newHashMapWithExpectedSize(roleEntryDyn.size());
        Map<String, Pair<Long, Map<String, UserRoleFieldPermInfo>>> fieldPermDatas
                = Maps.newHashMapWithExpectedSize(roleEntryDyn.size());
        for (DynamicObject row : roleEntryDyn){
            String customEnable = row.getString("customenable");
            // 未启用自定义权限的角色直接跳过
            if (HRStringUtils.equals("0", customEnable)){
                continue;
            }
            long roleEntryId = row.getLong("id");
            String roleId = row.getString("role.id");
            roleIds.add(roleId);
            String customInfo = row.getString("custominfo");
            // custominfo must hold JSON for DynaSchemeRoleAssignDetailBean; the result is
            // dereferenced directly, so it must parse to a non-null bean.
            DynaSchemeRoleAssignDetailBean roleAssignDetail
                    = SerializationUtils.fromJsonString(customInfo, DynaSchemeRoleAssignDetailBean.class);
            Map<String, UserRoleFieldPermInfo> fieldPermData = roleAssignDetail.getFieldDataMap();
            Map<String, RoleDataPermModel> dataPermMap = roleAssignDetail.getDataMap();
            // Empty maps are not stored, so a role missing from a map gets no rows in that map's
            // tables.
            if (MapUtils.isNotEmpty(fieldPermData)){
                fieldPermDatas.put(roleId, Pair.of(roleEntryId, fieldPermData));
            }
            if (MapUtils.isNotEmpty(dataPermMap)){
                permDataMaps.put(roleId, Pair.of(roleEntryId, dataPermMap));
            }
        }

        save(dynamicSchemeId, roleIds, permDataMaps, fieldPermDatas);
    }

    /**
     * Public entry that also accepts maps built elsewhere. The four data-permission tables are
     * rebuilt whenever permDataMaps is non-null, and the field table whenever fieldPermDatas is
     * non-null. Because the deletes live inside the builders, an empty map clears that group's
     * existing scheme rows. Tables are handled one after another (delete, build,
     * save), so if a save throws, the tables already handled keep their new rows and the later
     * ones keep their old rows.
     */
    public static void save(long dynamicSchemeId,
                            List<String> roleIds,
                            Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps,
                            Map<String, Pair<Long, Map<String, UserRoleFieldPermInfo>>> fieldPermDatas){
        if (permDataMaps != null){
            List<DynamicObject> hrBuDys = buildHrBuDyns(dynamicSchemeId, roleIds, permDataMaps);
            // A builder may return nothing, for example when every role's org maps are empty; the
            // delete has still happened, so the table ends up with no rows for the scheme.
            if (!hrBuDys.isEmpty()){
                saveDyoArr("hrcs_dynaschorg", hrBuDys);
            }
            List<DynamicObject> dimDys = buildDimGrpDyns(dynamicSchemeId, roleIds, permDataMaps);
            if (!dimDys.isEmpty()){
                saveDyoArr("hrcs_dynaschdimgrp", dimDys);
            }
            List<DynamicObject> reDimDys = buildExDimGrpDyns(dynamicSchemeId, roleIds, permDataMaps);
            if (!reDimDys.isEmpty()){
                saveDyoArr("hrcs_dynaschexdimgrp", reDimDys);
            }
            List<DynamicObject> dataRuleDys = buildRoleDataRuleDyns(dynamicSchemeId, roleIds, permDataMaps);
            // Runs only when some role has data-rule maps; the builder has already cleared the
            // table before this check.
            if (!dataRuleDys.isEmpty()){
                saveDyoArr("hrcs_dynaschdatarule", dataRuleDys);
            }
        }
        if (fieldPermDatas != null){
            List<DynamicObject> fieldPermDys = buildRoleFieldPermDyns(dynamicSchemeId, roleIds, fieldPermDatas);
            if (!fieldPermDys.isEmpty()){
                saveDyoArr("hrcs_dynaschfield", fieldPermDys);
            }
        }

    }

    /**
     * Builds one organisation row per role, permission key and org. Rows for one role draw their
     * ids from a single batch sized to the role's total org count: with two keys holding 2 and 3
     * orgs, 5 ids are requested and idIdx runs from 0 to 4 in map iteration order.
     */
    private static List<DynamicObject> buildHrBuDyns(
            long dynamicSchemeId,
            List<String> roleIds,
            Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps
    ){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschorg");
        // Deletes by scheme alone, so rows of roles that are no longer enabled go too.
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        return roleIds.stream()
                .filter(permDataMaps::containsKey)
                .map(roleId -> {
                    Long entryId = permDataMaps.get(roleId).getLeft();
                    Map<String, RoleDataPermModel> permDataMap = permDataMaps.get(roleId).getRight();
                    // reduce is empty only when permDataMap has no values; the null returned then
                    // is dropped by the nonNull filter below.
                    Optional<Integer> reduce = permDataMap.values()
                            .stream()
                            .map(roleDataPermModel -> roleDataPermModel.getOrgMap().size())
                            .reduce(Integer::sum);
                    if (!reduce.isPresent()) {
                        return null;
                    }
                    int hrBuSize = reduce.get();
                    long[] ids = DBServiceHelper.genLongIds("hrcs_dynaschorg", hrBuSize);
                    int idIdx = 0;
                    List<DynamicObject> saveDyColl = new ArrayList<>();
                    // The empty object is made once just to obtain the row type, which each new
                    // row reuses.
                    DynamicObject emptyDy = helper.generateEmptyDynamicObject();
                    for (Map.Entry<String, RoleDataPermModel> roleDataPermEntry : permDataMap.entrySet()) {
                        String buCaId = roleDataPermEntry.getKey();
                        Map<String, Map<String, Object>> orgMap = roleDataPermEntry.getValue().getOrgMap();
                        for (Map.Entry<String, Map<String, Object>> orgEntry : orgMap.entrySet()) {
                            Map<String, Object> orgInfo = orgEntry.getValue();
                            DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
                            dy.set("id", ids[idIdx]);
                            dy.set(ROLE_ENTRY_ID, entryId);
                            dy.set("scheme", dynamicSchemeId);
                            dy.set("role", roleId);
                            // Going through String.valueOf lets the org id arrive as a number or
                            // as a numeric string; anything else throws NumberFormatException. The
                            // map key buCaId must likewise be numeric.
                            dy.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
                            dy.set("includesuborg", orgInfo.get("includeSub"));
                            dy.set(HRBUCAFUNC, Long.parseLong(buCaId));
                            saveDyColl.add(dy);
                            idIdx++;
                        }
                    }
                    return saveDyColl;

                }).filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Builds included dimension-group rows; it matches buildExDimGrpDyns except that isRe=false
     * selects getDimGroupMap and fillDimGrpEntry.
     */
    private static List<DynamicObject> buildDimGrpDyns(
            long dynamicSchemeId,
            List<String> roleIds,
            Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschdimgrp");
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        return roleIds.stream()
                .filter(permDataMaps::containsKey)
                .map(roleId -> buildDimGrpData(dynamicSchemeId, roleId, permDataMaps.get(roleId), helper, false))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Same flow as buildDimGrpDyns, but for the excluded groups: it reads getReDimGroupMap, fills
     * rows with fillReDimGrpEntry and writes to hrcs_dynaschexdimgrp.
     */
    private static List<DynamicObject> buildExDimGrpDyns(
            long dynamicSchemeId,
            List<String> roleIds,
            Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschexdimgrp");
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        return roleIds.stream()
                .filter(permDataMaps::containsKey)
                .map(roleId -> buildDimGrpData(dynamicSchemeId, roleId, permDataMaps.get(roleId), helper, true))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Builds one data-rule header per role, permission key and app-entity key. Ordinary rules go
     * into dataruleentry detail rows and base-data rules into rolebdruleentry rows. A header whose
     * two entry collections both stay empty is dropped.
     */
    private static List<DynamicObject> buildRoleDataRuleDyns(
            long dynamicSchemeId,
            List<String> roleIds,
            Map<String, Pair<Long, Map<String, RoleDataPermModel>>> permDataMaps){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschdatarule");
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        return roleIds.stream()
                .filter(permDataMaps::containsKey)
                .map(roleId -> {
                    Long entryId = permDataMaps.get(roleId).getLeft();
                    Map<String, RoleDataPermModel> permDataMap = permDataMaps.get(roleId).getRight();
                    // Taken once per role, so every header of that role is passed the same time
                    // for setSysField.
                    Date now = new Date();
                    List<DynamicObject> dataRules = new ArrayList<>();
                    permDataMap.forEach((buCaFuncId, model) -> {
                        Map<String, RoleDataRuleMainModel> appEntity2DataRules
                                = model.getAppEntity2DataRules();
                        // Keys without data rules add nothing here, though they may still yield
                        // org or dimension rows.
                        if (appEntity2DataRules == null) {
                            return;
                        }
                        appEntity2DataRules
                                .forEach((appEntity, dataRuleMainModel) -> {
                                    // The key must contain '#': for "a#b", app is "a" and
                                    // entitytype is "b". A key without '#' throws
                                    // ArrayIndexOutOfBoundsException at split[1].
                                    String[] split = appEntity.split("#");
                                    DynamicObject dataRuleMain = helper.generateEmptyDynamicObject();

                                    dataRuleMain.set("scheme", dynamicSchemeId);
                                    dataRuleMain.set("role", roleId);
                                    dataRuleMain.set(ROLE_ENTRY_ID, entryId);
                                    dataRuleMain.set("app", split[0]);
                                    dataRuleMain.set(ENTITYTYPE, split[1]);
                                    dataRuleMain.set(HRBUCAFUNC, buCaFuncId);
                                    RoleMemberAssignSaveService.setSysField(dataRuleMain, now);

                                    DynamicObjectCollection entryColl = helper.generateEmptyEntryCollection(dataRuleMain,
                                            "dataruleentry");
                                    if (!CollectionUtils.isEmpty(dataRuleMainModel.getDataRuleMap())) {
                                        dataRuleMainModel.getDataRuleMap()
                                                .forEach((key, value) -> {
                                                    // The "emptyFlag" key is skipped in both rule maps
                                                    // and never becomes a row.
                                                    if (HRStringUtils.equals("emptyFlag", key)) {
                                                        return;
                                                    }
                                                    // Each permission item of a rule becomes its own
                                                    // detail row carrying the same rule id, so a rule
                                                    // with 3 items gives 3 rows.
                                                    value.getPermItem().forEach(permItem -> {
                                                        DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("dataruleentry");
                                                        dataRuleEntry.set("permitem", permItem);
                                                        dataRuleEntry.set("datarule", value.getDataRuleId());
                                                        entryColl.add(dataRuleEntry);
                                                    });
                                                });
                                    }
                                    DynamicObjectCollection bdEntryColl = helper.generateEmptyEntryCollection(dataRuleMain,
                                            "rolebdruleentry");
                                    if (!CollectionUtils.isEmpty(dataRuleMainModel.getBdDataRuleMap())) {
                                        dataRuleMainModel.getBdDataRuleMap()
                                                .forEach((propKey, bdDataRuleEntryModel) -> {
                                                    String property = bdDataRuleEntryModel.getProperty();
                                                    if (HRStringUtils.equals("emptyFlag", propKey)) {
                                                        return;
                                                    }
                                                    DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("rolebdruleentry");
                                                    dataRuleEntry.set("propkey", bdDataRuleEntryModel.getProperty());
                                                    dataRuleEntry.set("propkey", property);
                                                    dataRuleEntry.set("propentnum", bdDataRuleEntryModel.getPropertyNum());
                                                    dataRuleEntry.set("bddatarule", bdDataRuleEntryModel.getDataRuleId());
                                                    bdEntryColl.add(dataRuleEntry);
                                                });
                                    }
                                    // A header is kept only if at least one detail row was made,
                                    // so an entity whose maps hold just "emptyFlag" produces
                                    // nothing.
                                    if (CollectionUtils.isEmpty(bdEntryColl) && CollectionUtils.isEmpty(entryColl)) {
                                        return;
                                    }
                                    dataRules.add(dataRuleMain);
                                });
                    });
                    return dataRules;
                }).flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Builds one header per role and app-entity key, with one fieldpermentry row per field holding
     * the field number and the read/write bans converted by getBlValue. Keys are split on '@':
     * "a@b" gives app "a" and entitytype "b". A key without '@' throws at index 1.
     */
    private static List<DynamicObject> buildRoleFieldPermDyns(long dynamicSchemeId,
                                                             List<String> roleIds,
                                                             Map<String, Pair<Long, Map<String, UserRoleFieldPermInfo>>> fieldPermInfos){
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynaschfield");
        helper.deleteByFilter(new QFilter[]{new QFilter("scheme", "=", dynamicSchemeId)});
        return roleIds.stream()
                .filter(fieldPermInfos::containsKey)
                .map(roleId -> {
                    Long entryId = fieldPermInfos.get(roleId).getLeft();
                    Map<String, UserRoleFieldPermInfo> fieldPermInfo = fieldPermInfos.get(roleId).getRight();
                    // This first object only supplies the row type; the loop replaces it with a
                    // new object for each key.
                    DynamicObject roleFieldPerm = helper.generateEmptyDynamicObject();
                    DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();
                    DynamicObjectCollection roleFieldPerms = new DynamicObjectCollection();
                    for (Map.Entry<String, UserRoleFieldPermInfo> tempMap : fieldPermInfo.entrySet()){
                        String[] entityTypeInfo = tempMap.getKey().split("@");
                        roleFieldPerm = new DynamicObject(roleFieldType);
                        roleFieldPerm.set("scheme", dynamicSchemeId);
                        roleFieldPerm.set("role", roleId);
                        roleFieldPerm.set(ROLE_ENTRY_ID, entryId);
                        roleFieldPerm.set(ENTITYTYPE, entityTypeInfo[1]);
                        roleFieldPerm.set("app", entityTypeInfo[0]);
                        UserRoleFieldPermInfo userRoleFieldPermInfo = tempMap.getValue();
                        // The field list must be non-null. An empty list yields a header with no
                        // entries, and that header is still returned for saving.
                        List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
                        DynamicObjectCollection coll = helper.generateEmptyEntryCollection(roleFieldPerm, "fieldpermentry");
                        for(FieldPermModel field: fieldList){
                            DynamicObject fieldPermEntry = helper.generateEmptyEntryDynamicObject("fieldpermentry");
                            fieldPermEntry.set("fieldname", field.getFiledNum());
                            fieldPermEntry.set("isbanread", HRListFieldPermServiceHelper.getBlValue(field.getIsBanRead()));
                            fieldPermEntry.set("isbanwrite", HRListFieldPermServiceHelper.getBlValue(field.getIsBanWrite()));
                            coll.add(fieldPermEntry);
                        }
                        // Unlike in the data-rule builder, the entry collection is set on the
                        // header explicitly.
                        roleFieldPerm.set("fieldpermentry", coll);
                        roleFieldPerms.add(roleFieldPerm);
                    }
                    return roleFieldPerms;

                })
                .flatMap(Collection::stream)
                .collect(Collectors.toList());

    }


    /**
     * Shared by both dimension-group builders. For each permission key, it makes one header per
     * group that has at least one usable dimension, storing the group's seq as index. isRe
     * switches both the source map and the entry filler. The selected group map must be non-null.
     */
    private static List<DynamicObject> buildDimGrpData(
            long dynaSchemeId,
            String roleId,
            Pair<Long, Map<String, RoleDataPermModel>> permDataMap,
            HRBaseServiceHelper helper,
            boolean isRe){
        List<DynamicObject> items = new ArrayList<>();
        Long entryId = permDataMap.getLeft();
        for (Map.Entry<String, RoleDataPermModel> entry : permDataMap.getRight().entrySet()){
            RoleDataPermModel roleDataPermModel = entry.getValue();
            String buCaFuncId = entry.getKey();
            Map<String, DimGrpModel> dimGroupMap;
            if (isRe){
                dimGroupMap = roleDataPermModel.getReDimGroupMap();
            }else{
                dimGroupMap = roleDataPermModel.getDimGroupMap();
            }
            for (Map.Entry<String, DimGrpModel> dimGroupEntry : dimGroupMap.entrySet()){
                DimGrpModel dimGroup = dimGroupEntry.getValue();
                TreeMap<String, DimModel> dimMap = dimGroup.getDimMap();
                // 没有维度信息，不需要保存
                if (null == dimMap || dimMap.isEmpty()){
                    continue;
                }
                DynamicObject dimGrpDynamicObject = helper.generateEmptyDynamicObject();
                DynamicObjectCollection entryColl = helper.generateEmptyEntryCollection(dimGrpDynamicObject, "dimvalentry");

                dimGrpDynamicObject.set("scheme", dynaSchemeId);
                dimGrpDynamicObject.set(ROLE_ENTRY_ID, entryId);
                dimGrpDynamicObject.set("role", roleId);
                dimGrpDynamicObject.set(HRBUCAFUNC, buCaFuncId);
                dimGrpDynamicObject.set("index", dimGroup.getSeq());
                for (Map.Entry<String, DimModel> dim : dimMap.entrySet()){
                    DimModel dimModel = dim.getValue();
                    // 未选维度值且未选是否全选的维度跳过
                    if (CollectionUtils.isEmpty(dimModel.getDimValues())
                            && HRStringUtils.equals("0", dimModel.getLimit())){
                        continue;
                    }
                    if (isRe){
                        fillReDimGrpEntry(helper, entryColl, dim);
                    }else{
                        fillDimGrpEntry(helper, entryColl, dim);
                    }
                }
                // A group whose dimensions were all skipped is dropped, even though it had a dim
                // map.
                if (!entryColl.isEmpty()){
                    items.add(dimGrpDynamicObject);
                }
            }
        }

        return items;
    }

    /**
     * Adds rows for one included dimension. With no values, it adds a single row holding only the
     * dimension and its limit as isall; the caller lets this case through only when limit is not
     * "0". Otherwise it adds one row per value, and the entry made before the branch is discarded.
     */
    private static void fillDimGrpEntry(HRBaseServiceHelper helper, DynamicObjectCollection entryColl, Map.Entry<String, DimModel> dim) {
        DynamicObject dataRuleEntry;
        dataRuleEntry = helper.generateEmptyEntryDynamicObject("dimvalentry");
        DimModel dimModel = dim.getValue();
        Map<String, Map<String,Object>> dimValues = dimModel.getDimValues();
        if (CollectionUtils.isEmpty(dimValues)){
            dataRuleEntry.set("dimension", dimModel.getDimId());
            dataRuleEntry.set("isall", dimModel.getLimit());
            entryColl.add(dataRuleEntry);
        }else{
            for (Map.Entry<String, Map<String, Object>> entry : dimValues.entrySet()){
                dataRuleEntry = helper.generateEmptyEntryDynamicObject("dimvalentry");
                Map<String, Object> value = entry.getValue();
                // A missing dynamicCondition defaults to "0" and an empty one is also read as 0,
                // so dynacond is always a long; the value must be a String or the cast fails. A
                // missing valueType defaults to "1" and a missing includeSub to false.
                String dynaCond = (String)value.getOrDefault("dynamicCondition", "0");
                dataRuleEntry.set("dimension", dimModel.getDimId());
                dataRuleEntry.set("isall", dimModel.getLimit());
                dataRuleEntry.set("containssub", value.getOrDefault("includeSub", false));
                dataRuleEntry.set("dimval", value.get("id"));
                dataRuleEntry.set("valtype", value.getOrDefault("valueType", "1"));
                dataRuleEntry.set("dynacond",Long.parseLong(HRStringUtils.isEmpty(dynaCond) ? "0" : dynaCond));

                // structProject may be a map carrying an id or a plain value: {id: 12} and "12"
                // both store 12. When it is absent, the field is left unset.
                Object structProject = value.get("structProject");
                if (Objects.nonNull(structProject)) {
                    if (structProject instanceof Map) {
                        dataRuleEntry.set("structproject", Long.parseLong(((Map) structProject).get("id").toString()));
                    } else {
                        dataRuleEntry.set("structproject", Long.parseLong(structProject.toString()));
                    }
                }


                entryColl.add(dataRuleEntry);
            }
        }
    }

    /**
     * Same shape as fillDimGrpEntry but for excluded dimensions: it writes no isall, valtype or
     * dynacond, and the no-values row carries only the dimension.
     */
    private static void fillReDimGrpEntry(HRBaseServiceHelper helper, DynamicObjectCollection entryColl, Map.Entry<String, DimModel> dim) {
        DynamicObject dataRuleEntry;
        dataRuleEntry = helper.generateEmptyEntryDynamicObject("dimvalentry");
        DimModel dimModel = dim.getValue();
        Map<String, Map<String,Object>> dimValues = dimModel.getDimValues();
        if (CollectionUtils.isEmpty(dimValues)){
            dataRuleEntry.set("dimension", dimModel.getDimId());
            entryColl.add(dataRuleEntry);
        }else{
            for (Map.Entry<String, Map<String, Object>> entry : dimValues.entrySet()){
                dataRuleEntry = helper.generateEmptyEntryDynamicObject("dimvalentry");
                Map<String, Object> value = entry.getValue();
                dataRuleEntry.set("dimension", dimModel.getDimId());
                dataRuleEntry.set("containssub", value.getOrDefault("includeSub", false));
                dataRuleEntry.set("dimval", value.get("id"));
                Object structProject = value.get("structProject");
                if (Objects.nonNull(structProject)) {
                    if (structProject instanceof Map) {
                        dataRuleEntry.set("structproject", Long.parseLong(((Map) structProject).get("id").toString()));
                    } else {
                        dataRuleEntry.set("structproject", Long.parseLong(structProject.toString()));
                    }
                }
                entryColl.add(dataRuleEntry);
            }
        }
    }

    /**
     * Runs the platform "save" operation on the whole batch at once. On failure, the validation
     * messages are joined with no separator into one KDBizException, which stops save before the
     * remaining tables.
     */
    private static void saveDyoArr(String entityNumber, List<DynamicObject> hrBuDys) {
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "save",
                entityNumber,
                hrBuDys.toArray(new DynamicObject[]{}),
                OperateOption.create()
        );
        if (!operationResult.isSuccess()) {
            List<ValidateResult> validateErrors = operationResult.getValidateResult().getValidateErrors();
            StringBuilder stringBuilder = new StringBuilder();
            for (ValidateResult validateError : validateErrors) {
                stringBuilder.append(validateError.getMessage());
            }
            throw new KDBizException(stringBuilder.toString());
        }
    }


}
