/*
 * Compares a role's permission settings before and after a save and writes each difference as a
 * row into entry collections of an hrcs_permlog record. Each protected method takes a before list
 * and an after list of log models and indexes both by a composite "#" key or by business-unit
 * function id. It sorts the after items into added or modified and the before items into deleted.
 * Rows are created empty through PERM_LOG_HELPER, partly filled by RoleLogBaseService, then given
 * before/after values and an add, modify or delete description from that same service. Data-range
 * comparison descends through modifyDataRangeList, handleModifyBizData and modifyVal, which pass
 * the target collection and the disabled flag down.
 */
package kd.hr.hrcs.bussiness.service.perm.log;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.log.handler.RoleLogBaseService;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRangeLogModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.DimLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;

/**
 * 角色组件保存差异记录处理类
 **/
public abstract class PermLogHandler {
    /**
     * Bound to the hrcs_permlog entity; in this class it only creates empty rows of that entity's
     * entries (rangebddrentry, rangedrentry, rangefieldentry, rangebizentry, rangeorgentry), which
     * the methods fill and append to the collection they were given.
     */
    protected static final HRBaseServiceHelper PERM_LOG_HELPER = new HRBaseServiceHelper("hrcs_permlog");

    /**
     * 处理逻辑
     */
    public abstract void doHandler(DynamicObject dyn);

    /**
     * Appends to rangeBdEntry one row per basic-data data rule that was added, changed or removed,
     * keyed by app, entity and field through getKeyByBdDataRule. Rows go in the order added,
     * modified, deleted, and a key whose rule id is unchanged gives no row. Example: before has
     * A#E#F with rule 10, after has A#E#F with rule 11 and A#E#G with rule 12; G is logged as
     * added with after rule 12, F as modified from 10 to 11, and nothing is deleted.
     */
    protected void setRangeBdEntry(DynamicObjectCollection rangeBdEntry, List<BDDataRuleModel> beforeBdDataRuleModelList, List<BDDataRuleModel> bdDataRuleModelList) {

        // Ids from both sides are merged so that one lookup fetches the description text for every
        // rule that can appear as a before or an after value; addAll only changes this freshly
        // collected set.
        Set<Long> beforeBdDataRuleIds = beforeBdDataRuleModelList.stream().map(BDDataRuleModel::getDataRuleId).collect(Collectors.toSet());
        Set<Long> bdDataRuleIds = bdDataRuleModelList.stream().map(BDDataRuleModel::getDataRuleId).collect(Collectors.toSet());
        beforeBdDataRuleIds.addAll(bdDataRuleIds);
        // The returned map supplies the text written into the beforedrdesc and afterdrdesc fields
        // below; an id absent from it yields null in that field.
        Map<Long, String> map = RoleLogBaseService.getInstance().getLongStringMap(new ArrayList<>(beforeBdDataRuleIds));
        // When two models share a key the merge function keeps the later one, so the last
        // duplicate in a list is the one compared and logged; without a merge function toMap would
        // throw on duplicate keys.
        Map<String, BDDataRuleModel> beforeFieldPermMap = beforeBdDataRuleModelList.stream().collect(Collectors.toMap(this::getKeyByBdDataRule, model -> model, (v1, v2) -> v2));
        // The after map is only consulted when looking for deletions further down.
        Map<String, BDDataRuleModel> fieldPermMap = bdDataRuleModelList.stream().collect(Collectors.toMap(this::getKeyByBdDataRule, model -> model, (v1, v2) -> v2));
        List<BDDataRuleModel> newBdDataRuleModelList = Lists.newArrayListWithExpectedSize(bdDataRuleModelList.size());
        List<BDDataRuleModel> modifyBdDataRuleModelList = Lists.newArrayListWithExpectedSize(bdDataRuleModelList.size());
        for (BDDataRuleModel model : bdDataRuleModelList) {
            // A key missing from the before map means this field had no basic-data rule before, so
            // the model is logged as added and skips the modify check.
            if (!beforeFieldPermMap.containsKey(getKeyByBdDataRule(model))) {
                newBdDataRuleModelList.add(model);
                continue;
            }
            BDDataRuleModel beforeModel = beforeFieldPermMap.get(getKeyByBdDataRule(model));
            // Same key with a different rule id counts as a modification; the old id is stored on
            // the after model so the modify loop can show both ids without another lookup.
            if (beforeModel != null && beforeModel.getDataRuleId() != model.getDataRuleId()) {
                model.setBeforeDataRuleId(beforeModel.getDataRuleId());
                modifyBdDataRuleModelList.add(model);
            }
        }
        for (BDDataRuleModel bdDataRuleModel : newBdDataRuleModelList) {
            // getBdEntry fills the fresh row from the model first; the before/after and
            // description fields are set after it.
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            RoleLogBaseService.getInstance().getBdEntry(bdDataRuleModel, entryDyna);
            // An added rule has no before side, so the before rule is null and its description an
            // empty string.
            entryDyna.set("rolebddr_beforedr", null);
            entryDyna.set("rolebddr_beforedrdesc", "");
            entryDyna.set("rolebddr_afterdr", bdDataRuleModel.getDataRuleId());
            entryDyna.set("rolebddr_afterdrdesc", map.get(bdDataRuleModel.getDataRuleId()));
            entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getAddStr());
            rangeBdEntry.add(entryDyna);
        }
        // Modified rows carry the id saved by setBeforeDataRuleId on the before side and the
        // current id on the after side, each with its looked-up description.
        for (BDDataRuleModel bdDataRuleModel : modifyBdDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            RoleLogBaseService.getInstance().getBdEntry(bdDataRuleModel, entryDyna);
            entryDyna.set("rolebddr_beforedr", bdDataRuleModel.getBeforeDataRuleId());
            entryDyna.set("rolebddr_beforedrdesc", map.get(bdDataRuleModel.getBeforeDataRuleId()));
            entryDyna.set("rolebddr_afterdr", bdDataRuleModel.getDataRuleId());
            entryDyna.set("rolebddr_afterdrdesc", map.get(bdDataRuleModel.getDataRuleId()));
            entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeBdEntry.add(entryDyna);
        }
        //求删除的基础资料数据规则
        List<BDDataRuleModel> deleteBdDataRuleModelList = Lists.newArrayListWithExpectedSize(beforeBdDataRuleModelList.size());
        // Deletions come from the before list: any before key that the after map lacks, regardless
        // of its rule id.
        for (BDDataRuleModel model : beforeBdDataRuleModelList) {
            if (!fieldPermMap.containsKey(getKeyByBdDataRule(model))) {
                deleteBdDataRuleModelList.add(model);
            }
        }
        for (BDDataRuleModel bdDataRuleModel : deleteBdDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebddrentry");
            RoleLogBaseService.getInstance().getBdEntry(bdDataRuleModel, entryDyna);
            // A deleted rule keeps its id and description on the before side only, and the after
            // side is cleared.
            entryDyna.set("rolebddr_beforedr", bdDataRuleModel.getDataRuleId());
            entryDyna.set("rolebddr_beforedrdesc", map.get(bdDataRuleModel.getDataRuleId()));
            entryDyna.set("rolebddr_afterdr", null);
            entryDyna.set("rolebddr_afterdrdesc", "");
            entryDyna.set("rolebddr_description", RoleLogBaseService.getInstance().getDelStr());
            rangeBdEntry.add(entryDyna);
        }
    }


    /**
     * Same added, modified, deleted comparison as setRangeBdEntry, but for data rules keyed by
     * app, entity and permission item through getKeyByDataRule, filling roledr_ fields of
     * rangedrentry rows prepared by getDrEntry. Rows are appended to rangeDrEntry in the order
     * added, modified, deleted.
     */
    protected void setRangeDrEntry(DynamicObjectCollection rangeDrEntry, List<DataRuleModel> beforeDataRuleModelList, List<DataRuleModel> dataRuleModelList) {
        Set<Long> beforeDataRuleIds = beforeDataRuleModelList.stream().map(DataRuleModel::getDataRuleId).collect(Collectors.toSet());
        Set<Long> DataRuleIds = dataRuleModelList.stream().map(DataRuleModel::getDataRuleId).collect(Collectors.toSet());
        beforeDataRuleIds.addAll(DataRuleIds);
        // One lookup covers the union of before and after rule ids, so every description needed
        // below is in idMap.
        Map<Long, String> idMap = RoleLogBaseService.getInstance().getLongStringMap(new ArrayList<>(beforeDataRuleIds));
        // As in setRangeBdEntry, a duplicate key keeps the last model in each list.
        Map<String, DataRuleModel> beforeMap = beforeDataRuleModelList.stream().collect(Collectors.toMap(this::getKeyByDataRule, model -> model, (v1, v2) -> v2));
        Map<String, DataRuleModel> map = dataRuleModelList.stream().collect(Collectors.toMap(this::getKeyByDataRule, model -> model, (v1, v2) -> v2));
        List<DataRuleModel> newDataRuleModelList = Lists.newArrayListWithExpectedSize(dataRuleModelList.size());
        List<DataRuleModel> modifyDataRuleModelList = Lists.newArrayListWithExpectedSize(dataRuleModelList.size());
        for (DataRuleModel model : dataRuleModelList) {
            if (!beforeMap.containsKey(getKeyByDataRule(model))) {
                newDataRuleModelList.add(model);
                continue;
            }
            DataRuleModel beforeModel = beforeMap.get(getKeyByDataRule(model));
            // A matching key with a different rule id is a modification; the old id goes onto the
            // after model for the modify loop.
            if (beforeModel != null && beforeModel.getDataRuleId() != model.getDataRuleId()) {
                model.setBeforeDataRuleId(beforeModel.getDataRuleId());
                modifyDataRuleModelList.add(model);
            }
        }
        for (DataRuleModel dataRuleModel : newDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            RoleLogBaseService.getInstance().getDrEntry(dataRuleModel, entryDyna);
            // Added data rules have no before rule, so the before id is null and its description
            // empty.
            entryDyna.set("roledr_beforedr", null);
            entryDyna.set("roledr_beforedrdesc", "");
            entryDyna.set("roledr_afterdr", dataRuleModel.getDataRuleId());
            entryDyna.set("roledr_afterdrdesc", idMap.get(dataRuleModel.getDataRuleId()));
            entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getAddStr());
            rangeDrEntry.add(entryDyna);
        }
        for (DataRuleModel dataRuleModel : modifyDataRuleModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            RoleLogBaseService.getInstance().getDrEntry(dataRuleModel, entryDyna);
            entryDyna.set("roledr_beforedr", dataRuleModel.getBeforeDataRuleId());
            entryDyna.set("roledr_beforedrdesc", idMap.get(dataRuleModel.getBeforeDataRuleId()));
            entryDyna.set("roledr_afterdr", dataRuleModel.getDataRuleId());
            entryDyna.set("roledr_afterdrdesc", idMap.get(dataRuleModel.getDataRuleId()));
            entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeDrEntry.add(entryDyna);
        }
        //求删除的数据规则
        List<DataRuleModel> deleteFieldPermLogModelList = Lists.newArrayListWithExpectedSize(beforeDataRuleModelList.size());
        // Any before key missing from the after map is logged as deleted.
        for (DataRuleModel model : beforeDataRuleModelList) {
            if (!map.containsKey(getKeyByDataRule(model))) {
                deleteFieldPermLogModelList.add(model);
            }
        }
        for (DataRuleModel dataRuleModel : deleteFieldPermLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangedrentry");
            RoleLogBaseService.getInstance().getDrEntry(dataRuleModel, entryDyna);
            entryDyna.set("roledr_beforedr", dataRuleModel.getDataRuleId());
            entryDyna.set("roledr_beforedrdesc", idMap.get(dataRuleModel.getDataRuleId()));
            entryDyna.set("roledr_afterdr", null);
            entryDyna.set("roledr_afterdrdesc", "");
            entryDyna.set("roledr_description", RoleLogBaseService.getInstance().getDelStr());
            rangeDrEntry.add(entryDyna);
        }

    }

    /**
     * Logs field-permission changes keyed by app, entity and field number, comparing the edit and
     * view flags, and appends the rows to dyn's rangefieldentry collection, which it also returns.
     * The key alone decides added and deleted; a matching key is a modification only when edit or
     * view differs. Rows go in the order added, modified, deleted.
     */
    protected DynamicObjectCollection setRangeFieldEntry(DynamicObject dyn, List<FieldPermLogModel> beforeFieldPermLogModelList, List<FieldPermLogModel> fieldPermLogModelList) {
        Map<String, FieldPermLogModel> beforeFieldPermMap = beforeFieldPermLogModelList.stream().collect(Collectors.toMap(this::getKeyFieldPerm, model -> model, (v1, v2) -> v2));
        Map<String, FieldPermLogModel> fieldPermMap = fieldPermLogModelList.stream().collect(Collectors.toMap(this::getKeyFieldPerm, model -> model, (v1, v2) -> v2));
        // Rows are added straight into the record's own collection, so the returned value is the
        // same collection the caller's dyn holds.
        DynamicObjectCollection rangeFieldEntry = dyn.getDynamicObjectCollection("rangefieldentry");
        List<FieldPermLogModel> newFieldPermLogModelList = Lists.newArrayListWithExpectedSize(fieldPermLogModelList.size());
        List<FieldPermLogModel> modifyFieldPermLogModelList = Lists.newArrayListWithExpectedSize(fieldPermLogModelList.size());
        for (FieldPermLogModel model : fieldPermLogModelList) {
            if (!beforeFieldPermMap.containsKey(getKeyFieldPerm(model))) {
                newFieldPermLogModelList.add(model);
                continue;
            }
            FieldPermLogModel beforeModel = beforeFieldPermMap.get(getKeyFieldPerm(model));
            // Both flags equal means nothing changed for this field, so no row is written.
            if (Boolean.compare(beforeModel.getEdit(), model.getEdit()) == 0 && Boolean.compare(beforeModel.getView(), model.getView()) == 0) {
                continue;
            }
            // The old flags are copied onto the after model because the modify loop reads the
            // before state from the model, not from beforeFieldPermMap.
            model.setBeforeEdit(beforeModel.getEdit());
            model.setBeforeView(beforeModel.getView());
            modifyFieldPermLogModelList.add(model);
        }
        for (FieldPermLogModel fieldPermLogModel : newFieldPermLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
            RoleLogBaseService.getInstance().setRoleFieldEntry(fieldPermLogModel, entryDyna);
            // Added fields have an empty before text; the after text comes from the one-argument
            // getRoleFieldString.
            entryDyna.set("rolefield_beforedata", "");
            entryDyna.set("rolefield_afterdata", RoleLogBaseService.getInstance().getRoleFieldString(fieldPermLogModel));
            entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getAddStr());
            rangeFieldEntry.add(entryDyna);
        }
        for (FieldPermLogModel fieldPermLogModel : modifyFieldPermLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
            RoleLogBaseService.getInstance().setRoleFieldEntry(fieldPermLogModel, entryDyna);
            // Each flag is compared again so the string builders are told which of the two
            // changed. Example: before edit true and view true, after edit false and view true
            // gives isEditModify true and isViewModify false.
            boolean isViewModify = false;
            boolean isEditModify = false;
            if (Boolean.compare(fieldPermLogModel.getBeforeEdit(), fieldPermLogModel.getEdit()) != 0) {
                isEditModify = true;
            }
            if (Boolean.compare(fieldPermLogModel.getBeforeView(), fieldPermLogModel.getView()) != 0) {
                isViewModify = true;
            }
            entryDyna.set("rolefield_beforedata", RoleLogBaseService.getInstance().getBeforeRoleFieldString(fieldPermLogModel, isEditModify, isViewModify));
            entryDyna.set("rolefield_afterdata", RoleLogBaseService.getInstance().getRoleFieldString(fieldPermLogModel, isEditModify, isViewModify));
            entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeFieldEntry.add(entryDyna);
        }
        //求删除的字段权限
        List<FieldPermLogModel> deleteFieldPermLogModelList = Lists.newArrayListWithExpectedSize(beforeFieldPermLogModelList.size());
        // A before key missing from the after map means the field permission was removed.
        for (FieldPermLogModel model : beforeFieldPermLogModelList) {
            if (!fieldPermMap.containsKey(getKeyFieldPerm(model))) {
                deleteFieldPermLogModelList.add(model);
            }
        }
        for (FieldPermLogModel fieldPermLogModel : deleteFieldPermLogModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangefieldentry");
            RoleLogBaseService.getInstance().setRoleFieldEntry(fieldPermLogModel, entryDyna);
            // Deleted fields show their last state as before data and an empty after text.
            entryDyna.set("rolefield_beforedata", RoleLogBaseService.getInstance().getRoleFieldString(fieldPermLogModel));
            entryDyna.set("rolefield_afterdata", "");
            entryDyna.set("rolefield_description", RoleLogBaseService.getInstance().getDelStr());
            rangeFieldEntry.add(entryDyna);
        }
        return rangeFieldEntry;
    }


    /**
     * Logs business data-range changes per business-unit function id (getBuCaFuncId) into
     * rangeDataEntry, covering normal dimension groups (getDimValues) and disabled ones
     * (getReDimValues). Matching ids are compared inside the first loop, so modification rows come
     * before the rows for added and then deleted functions. Returns true when the collection holds
     * any row afterwards, which includes rows it already had before the call.
     */
    protected boolean setRangeDataEntry(DynamicObjectCollection rangeDataEntry, List<DataRangeLogModel> beforeDataRangeLogModelList, List<DataRangeLogModel> dataRangeLogModelList) {
        // A repeated function id keeps the last model; the after map is used only to find deleted
        // functions.
        Map<Long, DataRangeLogModel> beforeDataRangeMap = beforeDataRangeLogModelList.stream().collect(Collectors.toMap(DataRangeLogModel::getBuCaFuncId, model -> model, (v1, v2) -> v2));
        Map<Long, DataRangeLogModel> dataRangeMap = dataRangeLogModelList.stream().collect(Collectors.toMap(DataRangeLogModel::getBuCaFuncId, model -> model, (v1, v2) -> v2));
        List<DataRangeLogModel> newDataRangeModelList = Lists.newArrayListWithExpectedSize(dataRangeLogModelList.size());
        List<DataRangeLogModel> deleteDataRangeModelList = Lists.newArrayListWithExpectedSize(beforeDataRangeLogModelList.size());
        for (DataRangeLogModel model : dataRangeLogModelList) {
            if (!beforeDataRangeMap.containsKey(model.getBuCaFuncId())) {
                newDataRangeModelList.add(model);
                continue;
            }
            // A function present on both sides has its groups compared right away, and any rows
            // are appended immediately.
            modifyDataRangeList(beforeDataRangeMap, model, rangeDataEntry);
        }
        for (DataRangeLogModel model : beforeDataRangeLogModelList) {
            if (!dataRangeMap.containsKey(model.getBuCaFuncId())) {
                deleteDataRangeModelList.add(model);
            }
        }
        for (DataRangeLogModel model : newDataRangeModelList) {
            List<DimGrpLogModel> dimValues = model.getDimValues();
            // setDimValName runs on the whole list before getDimDisValue reads any group; every
            // branch in this class that renders groups keeps that order.
            RoleLogBaseService.getInstance().setDimValName(dimValues);
            // A new function gets one added row per dimension group, so a function with no groups
            // produces no row.
            for (DimGrpLogModel dimGrpLogModel : dimValues) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", model.getBuCaFuncId());
                entryDyna.set("rangebiz_beforebizdata", "");
                String sb = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
                entryDyna.set("rangebiz_afterbizdata", sb);
                entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());
                rangeDataEntry.add(entryDyna);
            }
            List<DimGrpLogModel> reDimValues = model.getReDimValues();
            RoleLogBaseService.getInstance().setDimValName(reDimValues);
            for (DimGrpLogModel dimGrpLogModel : reDimValues) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", model.getBuCaFuncId());
                entryDyna.set("rangebiz_beforebizdata", "");
                String sb = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
                // Disabled groups are logged like normal ones, but their rendered text is inserted
                // into the localized PermLogHandler_0 format, which labels it as a disabled
                // permission.
                entryDyna.set("rangebiz_afterbizdata", ResManager.loadKDString("禁用权限：\n%s", "PermLogHandler_0", "hrmp-hrcs-business", sb));
                entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());
                rangeDataEntry.add(entryDyna);
            }
        }
        // Deleted functions mirror the added case: the text moves to the before side and the after
        // side is empty.
        for (DataRangeLogModel model : deleteDataRangeModelList) {
            List<DimGrpLogModel> dimValues = model.getDimValues();
            RoleLogBaseService.getInstance().setDimValName(dimValues);
            for (DimGrpLogModel dimGrpLogModel : dimValues) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", model.getBuCaFuncId());
                entryDyna.set("rangebiz_afterbizdata", "");
                String sb = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
                entryDyna.set("rangebiz_beforebizdata", sb);
                entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());
                rangeDataEntry.add(entryDyna);
            }
            List<DimGrpLogModel> reDimValues = model.getReDimValues();
            RoleLogBaseService.getInstance().setDimValName(reDimValues);
            for (DimGrpLogModel dimGrpLogModel : reDimValues) {
                DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                entryDyna.set("rangebiz_bucafunc", model.getBuCaFuncId());
                entryDyna.set("rangebiz_afterbizdata", "");
                String sb = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
                // The disabled label wraps the before text here because the disabled group is the
                // one that was removed.
                entryDyna.set("rangebiz_beforebizdata", ResManager.loadKDString("禁用权限：\n%s", "PermLogHandler_0", "hrmp-hrcs-business", sb));
                entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());
                rangeDataEntry.add(entryDyna);
            }
        }
        return rangeDataEntry.size() > 0;
    }

    /**
     * Compares one function's normal and disabled group lists separately; the isRe flag passed
     * down decides whether the disabled label wraps the rendered text. The caller has already
     * checked containsKey, so beforeModel is the before entry with the same function id.
     */
    private void modifyDataRangeList(Map<Long, DataRangeLogModel> beforeDataRangeMap, DataRangeLogModel dataRangeLogModel, DynamicObjectCollection rangeDataEntry) {
        DataRangeLogModel beforeModel = beforeDataRangeMap.get(dataRangeLogModel.getBuCaFuncId());
        List<DimGrpLogModel> beforeDimGrpLogModels = beforeModel.getDimValues();
        //非禁用
        List<DimGrpLogModel> dimGrpLogModels = dataRangeLogModel.getDimValues();
        // Skipped when neither side has normal groups, so no empty comparison or setDimValName
        // call runs for them.
        if (beforeDimGrpLogModels.size() > 0 || dimGrpLogModels.size() > 0) {
            modifyDataRangeList(beforeDimGrpLogModels, dimGrpLogModels, rangeDataEntry, dataRangeLogModel.getBuCaFuncId(), false);
        }
        List<DimGrpLogModel> reBeforeDimGrpLogModels = beforeModel.getReDimValues();
        //禁用
        List<DimGrpLogModel> reDimGrpLogModels = dataRangeLogModel.getReDimValues();
        // Same guard for the disabled groups, which are compared with isRe true.
        if (reBeforeDimGrpLogModels.size() > 0 || reDimGrpLogModels.size() > 0) {
            modifyDataRangeList(reBeforeDimGrpLogModels, reDimGrpLogModels, rangeDataEntry, dataRangeLogModel.getBuCaFuncId(), true);
        }
    }

    /**
     * Pairs before and after groups by list index, not by content: indices on both sides go to
     * handleModifyBizData, extra after indices become added rows and extra before indices deleted
     * rows. Example: 2 before and 3 after groups compare indices 0 and 1 and log index 2 as added;
     * 3 before and 1 after compare index 0 and log 1 and 2 as deleted. Reordered groups therefore
     * appear as modifications.
     */
    private void modifyDataRangeList(List<DimGrpLogModel> beforeDimGrpLogModels, List<DimGrpLogModel> dimGrpLogModels, DynamicObjectCollection rangeDataEntry, Long buCaFuncId, boolean isRe) {

        // Both lists go through setDimValName before anything is rendered, since modify rows
        // render from both sides.
        RoleLogBaseService.getInstance().setDimValName(beforeDimGrpLogModels);
        RoleLogBaseService.getInstance().setDimValName(dimGrpLogModels);
        //说明新增
        if (dimGrpLogModels.size() > beforeDimGrpLogModels.size()) {
            // The loop runs over the longer, after list so every new index is reached.
            for (int i = 0; i < dimGrpLogModels.size(); i++) {
                // Same as i >= before size; with an empty before list every index lands here and
                // is logged as added.
                if (i > beforeDimGrpLogModels.size() - 1) {
                    //新增
                    DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                    entryDyna.set("rangebiz_bucafunc", buCaFuncId);
                    entryDyna.set("rangebiz_beforebizdata", "");
                    String dimDisValue = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModels.get(i));
                    if (isRe) {
                        dimDisValue = ResManager.loadKDString("禁用权限：\n%s", "PermLogHandler_0", "hrmp-hrcs-business", dimDisValue);
                    }
                    entryDyna.set("rangebiz_afterbizdata", dimDisValue);
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getAddStr());
                    rangeDataEntry.add(entryDyna);
                } else {
                    //修改
                    handleModifyBizData(buCaFuncId, rangeDataEntry, beforeDimGrpLogModels, dimGrpLogModels, i, isRe);
                }
            }
            //说明删除
        } else if (dimGrpLogModels.size() < beforeDimGrpLogModels.size()) {
            // The loop runs over the longer, before list so every removed index is reached.
            for (int i = 0; i < beforeDimGrpLogModels.size(); i++) {
                // Same as i >= after size; with an empty after list every before group is logged
                // as deleted.
                if (i > dimGrpLogModels.size() - 1) {
                    //删除
                    DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
                    entryDyna.set("rangebiz_bucafunc", buCaFuncId);
                    String dimDisValue = RoleLogBaseService.getInstance().getDimDisValue(beforeDimGrpLogModels.get(i));
                    if (isRe) {
                        dimDisValue = ResManager.loadKDString("禁用权限：\n%s", "PermLogHandler_0", "hrmp-hrcs-business", dimDisValue);
                    }
                    entryDyna.set("rangebiz_beforebizdata", dimDisValue);
                    entryDyna.set("rangebiz_afterbizdata", "");
                    entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getDelStr());
                    rangeDataEntry.add(entryDyna);
                } else {
                    //修改
                    handleModifyBizData(buCaFuncId, rangeDataEntry, beforeDimGrpLogModels, dimGrpLogModels, i, isRe);
                }
            }
        } else {
            // Equal sizes: every index is a candidate modification, and only pairs that modifyVal
            // reports as changed produce rows.
            for (int i = 0; i < dimGrpLogModels.size(); i++) {
                handleModifyBizData(buCaFuncId, rangeDataEntry, beforeDimGrpLogModels, dimGrpLogModels, i, isRe);
            }
        }

    }

    /**
     * Writes one modify row for index i only when modifyVal reports a difference between the two
     * groups; with isRe set both the before and the after text get the disabled label. Both lists
     * must hold an element at i, which the callers ensure by index range.
     */
    private void handleModifyBizData(Long buCaFuncId, DynamicObjectCollection rangeDataEntry, List<DimGrpLogModel> beforeDimGrpLogModels, List<DimGrpLogModel> dimGrpLogModels, int i, boolean isRe) {
        DimGrpLogModel dimGrpLogModel = dimGrpLogModels.get(i);
        DimGrpLogModel beforeDimGrpLogModel = beforeDimGrpLogModels.get(i);
        // modifyVal also records the before values on the after group when it returns true.
        if (modifyVal(beforeDimGrpLogModel, dimGrpLogModel)) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangebizentry");
            entryDyna.set("rangebiz_bucafunc", buCaFuncId);
            String beforeDimDisValue = RoleLogBaseService.getInstance().getDimDisValue(beforeDimGrpLogModel);
            String afterDimDisValue = RoleLogBaseService.getInstance().getDimDisValue(dimGrpLogModel);
            if (isRe) {
                beforeDimDisValue = ResManager.loadKDString("禁用权限：\n%s", "PermLogHandler_0", "hrmp-hrcs-business", beforeDimDisValue);
                afterDimDisValue = ResManager.loadKDString("禁用权限：\n%s", "PermLogHandler_0", "hrmp-hrcs-business", afterDimDisValue);
            }
            entryDyna.set("rangebiz_beforebizdata", beforeDimDisValue);
            entryDyna.set("rangebiz_afterbizdata", afterDimDisValue);
            entryDyna.set("rangebiz_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeDataEntry.add(entryDyna);
        }
    }

    /**
     * Compares the dimension values of two groups, keyed by dimension id, structure project, value
     * and containsSub through getKeyStrByVal, and reports whether any value was added, removed or
     * changed. On a difference it stores the before values on the after group through
     * setBeforeDimValues, a side effect that happens before handleModifyBizData renders the texts.
     */
    private boolean modifyVal(DimGrpLogModel beforeDimGrpLogModel, DimGrpLogModel dimGrpLogModel) {
        List<DimLogModel> beforeValues = beforeDimGrpLogModel.getDimValues();
        List<DimLogModel> dimValues = dimGrpLogModel.getDimValues();
        // A repeated key keeps the last value model, as in the other maps.
        Map<String, DimLogModel> beforeValMap = beforeValues.stream().collect(Collectors.toMap(this::getKeyStrByVal, valModel -> valModel, (v1, v2) -> v2));
        Map<String, DimLogModel> afterValMap = dimValues.stream().collect(Collectors.toMap(this::getKeyStrByVal, valModel -> valModel, (v1, v2) -> v2));
        List<DimLogModel> newValList = Lists.newArrayListWithExpectedSize(dimValues.size());
        List<DimLogModel> modifyValList = Lists.newArrayListWithExpectedSize(dimValues.size());
        List<DimLogModel> delValList = Lists.newArrayListWithExpectedSize(beforeValues.size());
        for (DimLogModel dimValue : dimValues) {
            if (!beforeValMap.containsKey(getKeyStrByVal(dimValue))) {
                newValList.add(dimValue);
                continue;
            }
            DimLogModel beforeDimValue = beforeValMap.get(getKeyStrByVal(dimValue));
            // A key match still counts as changed when the value text or the getAll flag differs.
            if (!HRStringUtils.equals(beforeDimValue.getDimVal(), dimValue.getDimVal()) || beforeDimValue.getAll() != dimValue.getAll()) {
                modifyValList.add(dimValue);
            }
        }
        // Before values whose key is absent afterwards count as removed.
        for (DimLogModel dimValue : beforeValues) {
            if (!afterValMap.containsKey(getKeyStrByVal(dimValue))) {
                delValList.add(dimValue);
            }
        }
        //新增、修改或删除
        if (newValList.size() > 0 || modifyValList.size() > 0 || delValList.size() > 0) {
            // Any added, changed or removed value makes the whole group one modification; only the
            // boolean and the stored before values leave this method.
            dimGrpLogModel.setBeforeDimValues(beforeValues);
            return true;
        }
        return false;
    }

    /**
     * Logs organization-range changes per function id into dyn's rangeorgentry collection, in the
     * order added, modified, deleted, and returns true when that collection holds any row
     * afterwards. For a function on both sides, each org is reduced to orgId#containsSub and the
     * two lists are compared as sets.
     */
    protected boolean handleOrgRange(DynamicObject dyn, List<DataRangeLogModel> beforeDataRangeLogModelList, List<DataRangeLogModel> dataRangeLogModelList) {
        DynamicObjectCollection rangeDataEntry = dyn.getDynamicObjectCollection("rangeorgentry");
        Map<Long, DataRangeLogModel> beforeDataRangeMap = beforeDataRangeLogModelList.stream().collect(Collectors.toMap(DataRangeLogModel::getBuCaFuncId, model -> model, (v1, v2) -> v2));
        Map<Long, DataRangeLogModel> dataRangeMap = dataRangeLogModelList.stream().collect(Collectors.toMap(DataRangeLogModel::getBuCaFuncId, model -> model, (v1, v2) -> v2));
        List<DataRangeLogModel> newDataRangeModelList = Lists.newArrayListWithExpectedSize(dataRangeLogModelList.size());
        List<DataRangeLogModel> modifyOrgDataRangeModelList = Lists.newArrayListWithExpectedSize(dataRangeLogModelList.size());
        List<DataRangeLogModel> deleteDataRangeModelList = Lists.newArrayListWithExpectedSize(beforeDataRangeLogModelList.size());
        for (DataRangeLogModel model : dataRangeLogModelList) {
            if (!beforeDataRangeMap.containsKey(model.getBuCaFuncId())) {
                newDataRangeModelList.add(model);
                continue;
            }
            DataRangeLogModel beforeModel = beforeDataRangeMap.get(model.getBuCaFuncId());
            // Example: before [1#true, 2#false] and after [2#false, 1#true] contain each other, so
            // no row is written; after [1#false] fails the check and is logged as modified. Order
            // and repeated entries never count as changes.
            List<String> beforeOrgIds = beforeModel.getOrgRangeList().stream().map(orgModel -> orgModel.getOrgId() + "#" + orgModel.getContainsSub()).collect(Collectors.toList());
            List<String> orgIds = model.getOrgRangeList().stream().map(orgModel -> orgModel.getOrgId() + "#" + orgModel.getContainsSub()).collect(Collectors.toList());
            boolean orgUpdate = !(orgIds.containsAll(beforeOrgIds) && beforeOrgIds.containsAll(orgIds));
            if (orgUpdate) {
                // The old org list is kept on the after model so the modify row can render both
                // sides.
                model.setBeforeOrgRangeList(beforeModel.getOrgRangeList());
                modifyOrgDataRangeModelList.add(model);
            }
        }
        for (DataRangeLogModel model : newDataRangeModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            entryDyna.set("rangeorg_bucafunc", model.getBuCaFuncId());
            entryDyna.set("rangeorg_beforeorgs", "");
            List<OrgModel> orgRangeList = model.getOrgRangeList();
            // An empty org list leaves the after field unset instead of writing an empty string.
            if (CollectionUtils.isNotEmpty(orgRangeList)) {
                entryDyna.set("rangeorg_afterorgs", RoleLogBaseService.getInstance().getOrgStr(orgRangeList));
            }
            entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getAddStr());
            rangeDataEntry.add(entryDyna);
        }
        // Modified rows fill each side only when that side's org list is non-empty.
        for (DataRangeLogModel model : modifyOrgDataRangeModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            entryDyna.set("rangeorg_bucafunc", model.getBuCaFuncId());
            List<OrgModel> beforeOrgRangeList = model.getBeforeOrgRangeList();
            if (CollectionUtils.isNotEmpty(beforeOrgRangeList)) {
                entryDyna.set("rangeorg_beforeorgs", RoleLogBaseService.getInstance().getOrgStr(beforeOrgRangeList));
            }
            List<OrgModel> orgRangeList = model.getOrgRangeList();
            if (CollectionUtils.isNotEmpty(orgRangeList)) {
                entryDyna.set("rangeorg_afterorgs", RoleLogBaseService.getInstance().getOrgStr(orgRangeList));
            }
            entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getModifyStr());
            rangeDataEntry.add(entryDyna);
        }
        // Functions present before but absent from the after map are logged as deleted.
        for (DataRangeLogModel model : beforeDataRangeLogModelList) {
            if (!dataRangeMap.containsKey(model.getBuCaFuncId())) {
                deleteDataRangeModelList.add(model);
            }
        }
        for (DataRangeLogModel model : deleteDataRangeModelList) {
            DynamicObject entryDyna = PERM_LOG_HELPER.generateEmptyEntryDynamicObject("rangeorgentry");
            entryDyna.set("rangeorg_bucafunc", model.getBuCaFuncId());
            List<OrgModel> orgRangeList = model.getOrgRangeList();
            // A deleted function shows its org list on the before side only when it has one.
            if (CollectionUtils.isNotEmpty(orgRangeList)) {
                entryDyna.set("rangeorg_beforeorgs", RoleLogBaseService.getInstance().getOrgStr(orgRangeList));
            }
            entryDyna.set("rangeorg_afterorgs", "");
            entryDyna.set("rangeorg_description", RoleLogBaseService.getInstance().getDelStr());
            rangeDataEntry.add(entryDyna);
        }
        // Counts every row in the collection, including rows it held before this call.
        return rangeDataEntry.size() > 0;
    }

    /**
     * Key for one dimension value; because it includes the value and containsSub, a value whose
     * containsSub flips appears as one removed and one added key.
     */
    private String getKeyStrByVal(DimLogModel valModel) {
        return valModel.getDimId() + "#" + valModel.getStructProject() + "#" + valModel.getDimVal() + "#" + valModel.getContainsSub();
    }


    /**
     * Field permissions are identified by app, entity and field number; the key leaves out edit
     * and view so those flags are compared separately.
     */
    protected String getKeyFieldPerm(FieldPermLogModel model) {
        return model.getAppId() + "#" + model.getEntityNum() + "#" + model.getFieldNumber();
    }


    /**
     * Same composition as getKeyFieldPerm, so one basic-data rule per field is tracked and its
     * rule id is compared separately.
     */
    protected String getKeyByBdDataRule(BDDataRuleModel model) {
        return model.getAppId() + "#" + model.getEntityNum() + "#" + model.getFieldNumber();
    }

    /**
     * Data rules are identified per permission item rather than per field, so each item holds at
     * most one rule in the comparison.
     */
    protected String getKeyByDataRule(DataRuleModel model) {
        return model.getAppId() + "#" + model.getEntityNum() + "#" + model.getPermItemId();
    }


}
