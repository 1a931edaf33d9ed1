/*
 * Validates and saves permission-management configuration in batches: dimensions (hrcs_dimension),
 * function-entity controls (hrcs_entityctrl), forbid configurations (hrcs_entityforbid) and
 * related-permission configurations (hrcs_permrelat). Each public batch method first runs a chain
 * of private validators. These normalise the input objects in place, remove every rejected object
 * from the caller's list through its iterator, and record one message per key in a shared error
 * map. Only the objects still in the list are then saved or deleted, either through the platform
 * "save"/"delete" operations or directly through HRBaseServiceHelper. The error map becomes
 * validate errors on the returned OperationResult. The validators run in a fixed order because
 * later ones read the string ids or wrapped objects that earlier ones write back into the inputs.
 */
package kd.hr.hrcs.bussiness.service.perm;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.dimension.EntityOrgFieldBuQueryService;
import kd.hr.hrcs.bussiness.servicehelper.perm.HRBuCaServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.dimension.EntityCtrlServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

public class PermManageConfigService {

    private static final Log LOGGER = LogFactory.getLog(PermManageConfigService.class);

    public PermManageConfigService() {
    }

    /**
     * validateAndFilterByDim removes rejected dimensions from dynamicObjectList before the save,
     * so only accepted ones reach the platform "save" operation on hrcs_dimension. The method
     * returns null when no error was recorded and nothing is left to save.
     */
    public OperationResult batchCreateDim(final List<DynamicObject> dynamicObjectList) {

        final Map<String, String> errMsgList = this.validateAndFilterByDim(dynamicObjectList);

        OperationResult operationResult = null;

        if (!errMsgList.isEmpty()) {
            operationResult = new OperationResult();
            // Success here only means that at least one dimension survived validation and will be
            // saved; each rejected key still appears as a failed ValidateResult.
            operationResult.setSuccess(!dynamicObjectList.isEmpty());
            for (final Map.Entry<String, String> entry : errMsgList.entrySet()) {
                final ValidateResult validateResult = new ValidateResult();
                final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(entry.getValue());
                validateResult.addErrorInfo(operateErrorInfo);
                validateResult.setSuccess(false);
                // Each error becomes its own ValidateResult filed under the error key. That key is
                // a position, a dimension number or another key, depending on which check failed.
                operationResult.getValidateResult().addValidateError(entry.getKey(), validateResult);
            }
        }

        if (!dynamicObjectList.isEmpty()) {
            final OperateOption operateOption = OperateOption.create();
            final OperationResult saveResult = OperationServiceHelper.executeOperate("save", "hrcs_dimension",
                    dynamicObjectList.toArray(new DynamicObject[0]), operateOption);
            // With no validation errors the save result is returned unchanged; otherwise it is
            // merged into the result that already holds the errors.
            if (operationResult == null) {
                operationResult = saveResult;
            } else {
                operationResult.mergeOperateResult(saveResult);
            }
        }

        return operationResult;
    }

    /**
     * Deletes the given dimension ids through the platform "delete" operation on hrcs_dimension,
     * with a fresh option and no checks of its own before the call.
     */
    public OperationResult batchDelDim(final List<Long> dimIdList) {

        final OperateOption operateOption = OperateOption.create();
        return OperationServiceHelper.executeOperate("delete", "hrcs_dimension", dimIdList.toArray(), operateOption);
    }

    public OperationResult batchCreateEntityCtrl(final List<DynamicObject> dynamicObjectList) {

        // Normalises and validates the controls in place; each rejected control is removed from
        // dynamicObjectList and its message is recorded, keyed by position or entity number.
        final Map<String, String> errMsgList = this.validateAndFilterByEntityCtrl(dynamicObjectList);

        OperationResult operationResult = null;

        if (!errMsgList.isEmpty()) {
            operationResult = new OperationResult();
            operationResult.setSuccess(!dynamicObjectList.isEmpty());
            for (final Map.Entry<String, String> entry : errMsgList.entrySet()) {
                final ValidateResult validateResult = new ValidateResult();
                final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(entry.getValue());
                validateResult.addErrorInfo(operateErrorInfo);
                validateResult.setSuccess(false);
                operationResult.getValidateResult().addValidateError(entry.getKey(), validateResult);
            }
        }

        if (!dynamicObjectList.isEmpty()) {
            final OperateOption operateOption = OperateOption.create();
            // Maps every row's propkey to its dimension id across all controls in the batch. If
            // two rows share a propkey, the later one wins because HashMap.put overwrites: rows
            // ("org", 7) then ("org", 9) give {"org": 9}.
            Map<String, Long> propDimInfo = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
            for (DynamicObject dynamicObject : dynamicObjectList) {
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                entry.forEach(it -> {
                    Long l = propDimInfo.put(it.getString("propkey"), it.getLong("dimension.id"));
                });
            }
            // The map travels as JSON in the operation's variables, together with an empty
            // originPropDimInfo ("{}") and tag_of_view "true", for the hrcs_entityctrl save
            // operation to read.
            operateOption.setVariableValue("propDimInfo", SerializationUtils.toJsonString(propDimInfo));
            operateOption.setVariableValue("originPropDimInfo", SerializationUtils.toJsonString(new HashMap<>()));
            operateOption.setVariableValue("tag_of_view", Boolean.TRUE.toString());
            final OperationResult saveResult = OperationServiceHelper.executeOperate("save", "hrcs_entityctrl",
                    dynamicObjectList.toArray(new DynamicObject[0]), operateOption);
            if (operationResult == null) {
                operationResult = saveResult;
            } else {
                operationResult.mergeOperateResult(saveResult);
            }
        }

        return operationResult;
    }

    public OperationResult batchModifyEntityCtrl(final List<DynamicObject> dynamicObjectList) {

        // Objects with id 0 have no stored record to modify, so they are removed before the shared
        // validation and reported under their 1-based position. For example, a third object
        // without an id gives key "3" and message "empty id:3". Later validators count positions
        // over the shortened list.
        final Map<String, String> errMsgList = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());

        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            i++;
            DynamicObject dynamicObject = iterator.next();
            if (dynamicObject.getLong("id") == 0L) {
                errMsgList.put(i + "", "empty id:" + i);
                iterator.remove();
            }
        }

        // 只校验带ID的数据
        errMsgList.putAll(this.validateAndFilterByEntityCtrl(dynamicObjectList));

        OperationResult operationResult = null;

        if (!errMsgList.isEmpty()) {
            operationResult = new OperationResult();
            operationResult.setSuccess(!dynamicObjectList.isEmpty());
            for (final Map.Entry<String, String> entry : errMsgList.entrySet()) {
                final ValidateResult validateResult = new ValidateResult();
                final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(entry.getValue());
                validateResult.addErrorInfo(operateErrorInfo);
                validateResult.setSuccess(false);
                operationResult.getValidateResult().addValidateError(entry.getKey(), validateResult);
            }
        }

        // The save path is the same as in batchCreateEntityCtrl: the propkey-to-dimension map, an
        // empty origin map and tag_of_view go into the option, and the surviving objects pass
        // through the "save" operation on hrcs_entityctrl.
        if (!dynamicObjectList.isEmpty()) {
            final OperateOption operateOption = OperateOption.create();
            Map<String, Long> propDimInfo = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
            for (DynamicObject dynamicObject : dynamicObjectList) {
                DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
                entry.forEach(it -> {
                    Long l = propDimInfo.put(it.getString("propkey"), it.getLong("dimension.id"));
                });
            }
            operateOption.setVariableValue("propDimInfo", SerializationUtils.toJsonString(propDimInfo));
            operateOption.setVariableValue("originPropDimInfo", SerializationUtils.toJsonString(new HashMap<>()));
            operateOption.setVariableValue("tag_of_view", Boolean.TRUE.toString());
            final OperationResult saveResult = OperationServiceHelper.executeOperate("save", "hrcs_entityctrl",
                    dynamicObjectList.toArray(new DynamicObject[0]), operateOption);
            if (operationResult == null) {
                operationResult = saveResult;
            } else {
                operationResult.mergeOperateResult(saveResult);
            }
        }

        return operationResult;
    }

    /**
     * EntityCtrlServiceHelper.beforeDelOp first decides whether the ids may be deleted, and
     * receives the same option object that is later handed to the "delete" operation. When it
     * refuses, the whole batch is rejected: nothing is deleted, and a single failed ValidateResult
     * is filed under the empty key.
     */
    public OperationResult batchDelEntityCtrl(final List<Long> idList) {

        final OperateOption operateOption = OperateOption.create();

        final boolean isPass = EntityCtrlServiceHelper.beforeDelOp(Sets.newHashSet(idList), null, operateOption);

        if (!isPass) {
            final OperationResult operationResult = new OperationResult();
            operationResult.setSuccess(false);
            final ValidateResult validateResult = new ValidateResult();
            validateResult.setSuccess(false);
            final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage("syspreset prop can not be del");
            validateResult.addErrorInfo(operateErrorInfo);
            operationResult.getValidateResult().addValidateError("", validateResult);

            return operationResult;
        }

        return OperationServiceHelper.executeOperate("delete", "hrcs_entityctrl", idList.toArray(), operateOption);
    }

    /**
     * Forbid configurations skip the platform operation and are written directly with
     * HRBaseServiceHelper.save, after validateAndFilter has removed the rejected ones from the
     * list.
     */
    public OperationResult batchCreateForBidPerm(final List<DynamicObject> dynamicObjectList) {

        final Map<String, String> errMsgList = this.validateAndFilter(dynamicObjectList);

        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");

        final Date date = new Date();
        // One Date and the current user from the request context are stamped on every object, so
        // all rows saved in one call share the same createtime.
        final long currUserId = RequestContext.get().getCurrUserId();

        for (final DynamicObject dynamicObject : dynamicObjectList) {
            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", date);
        }

        final Object[] ids = serviceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));

        final OperationResult operationResult = new OperationResult();
        // Success depends only on whether save returned any id. Validation errors for rejected
        // rows are attached alongside, so a batch with some rejected rows can still be marked
        // successful.
        operationResult.setSuccess(ids != null && ids.length > 0);
        for (final Map.Entry<String, String> entry : errMsgList.entrySet()) {
            final ValidateResult validateResult = new ValidateResult();
            final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(entry.getValue());
            validateResult.addErrorInfo(operateErrorInfo);
            validateResult.setSuccess(false);
            operationResult.getValidateResult().addValidateError(entry.getKey(), validateResult);
        }

        if (ids != null && ids.length > 0) {
            operationResult.setSuccessPkIds(Lists.newArrayList(ids));
        }

        return operationResult;
    }

    public OperationResult batchModifyForBidPerm(final List<DynamicObject> dynamicObjectList) {

        // Rows without an id are reported under their 1-based position and dropped before
        // validateAndFilter, so only existing records are checked and saved.
        final Map<String, String> errMsgList = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            i++;
            DynamicObject dynamicObject = iterator.next();
            if (dynamicObject.getLong("id") == 0L) {
                errMsgList.put(i + "", "empty id:" + i);
                iterator.remove();
            }
        }

        // 只校验带ID的数据
        errMsgList.putAll(this.validateAndFilter(dynamicObjectList));

        final Date date = new Date();
        final long currUserId = RequestContext.get().getCurrUserId();

        for (final DynamicObject dynamicObject : dynamicObjectList) {
            // Only modifier and modifytime are stamped; any creator values already on the objects
            // are left as they are.
            dynamicObject.set("modifier", currUserId);
            dynamicObject.set("modifytime", date);
        }

        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        final Object[] ids = serviceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));

        final OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(ids != null && ids.length > 0);
        for (final Map.Entry<String, String> entry : errMsgList.entrySet()) {
            final ValidateResult validateResult = new ValidateResult();
            final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(entry.getValue());
            validateResult.addErrorInfo(operateErrorInfo);
            validateResult.setSuccess(false);
            operationResult.getValidateResult().addValidateError(entry.getKey(), validateResult);
        }

        if (ids != null && ids.length > 0) {
            operationResult.setSuccessPkIds(Lists.newArrayList(ids));
        }

        return operationResult;
    }

    /**
     * Deletes the forbid records directly by id, with no validation, no check against
     * related-permission use and no result returned.
     */
    public void batchDelForBidPerm(final List<Long> permForBidIdList) {
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        serviceHelper.delete(permForBidIdList.toArray());
    }

    /**
     * Runs the related-permission checks of validateAndFilterByRel, which remove failing objects
     * from the list, then saves the rest directly to hrcs_permrelat. Messages are keyed by
     * position, by "app@entity" or mostly by "app@entity@permitem".
     */
    public OperationResult batchCreateRelPerm(final List<DynamicObject> dynamicObjectList) {

        final Map<String, String> errMsgMap = this.validateAndFilterByRel(dynamicObjectList);

        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");

        final Date date = new Date();
        final long currUserId = RequestContext.get().getCurrUserId();

        for (final DynamicObject dynamicObject : dynamicObjectList) {
            dynamicObject.set("creator", currUserId);
            dynamicObject.set("createtime", date);
        }

        final Object[] ids = serviceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));

        final OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(ids != null && ids.length > 0);
        for (final Map.Entry<String, String> entry : errMsgMap.entrySet()) {
            final ValidateResult validateResult = new ValidateResult();
            final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(entry.getValue());
            validateResult.addErrorInfo(operateErrorInfo);
            validateResult.setSuccess(false);
            operationResult.getValidateResult().addValidateError(entry.getKey(), validateResult);
        }

        if (ids != null && ids.length > 0) {
            operationResult.setSuccessPkIds(Lists.newArrayList(ids));
        }

        return operationResult;
    }

    public OperationResult batchModifyRelPerm(final List<DynamicObject> dynamicObjectList) {

        // As in the other modify methods, rows with id 0 are reported under their 1-based position
        // and removed first; the shared checks then see only rows that carry an id.
        final Map<String, String> errMsgList = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        int i = 0;
        while (iterator.hasNext()) {
            i++;
            DynamicObject dynamicObject = iterator.next();
            if (dynamicObject.getLong("id") == 0L) {
                errMsgList.put(i + "", "empty id:" + i);
                iterator.remove();
            }
        }

        // 只校验带ID的数据
        errMsgList.putAll(this.validateAndFilterByRel(dynamicObjectList));

        final Date date = new Date();
        final long currUserId = RequestContext.get().getCurrUserId();

        for (final DynamicObject dynamicObject : dynamicObjectList) {
            dynamicObject.set("modifier", currUserId);
            dynamicObject.set("modifytime", date);
        }

        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        final Object[] ids = serviceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));

        final OperationResult operationResult = new OperationResult();
        operationResult.setSuccess(ids != null && ids.length > 0);
        for (final Map.Entry<String, String> entry : errMsgList.entrySet()) {
            final ValidateResult validateResult = new ValidateResult();
            final OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setMessage(entry.getValue());
            validateResult.addErrorInfo(operateErrorInfo);
            validateResult.setSuccess(false);
            operationResult.getValidateResult().addValidateError(entry.getKey(), validateResult);
        }

        if (ids != null && ids.length > 0) {
            operationResult.setSuccessPkIds(Lists.newArrayList(ids));
        }

        return operationResult;
    }

    /**
     * Deletes related-permission records directly by id, with no checks and no result.
     */
    public void batchDelRelPerm(final List<Long> permRelIdList) {
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        serviceHelper.delete(permRelIdList.toArray());
    }

    /** ------------------关联权限的校验------------------------- **/

    /**
     * 1、必填校验 2、重复及有效性校验 3、主对象与关联对象的职能类型一致 4、不能命中禁用配置 5、库中不能已存在相同配置
     */
    private Map<String, String> validateAndFilterByRel(final List<DynamicObject> dynamicObjectList) {

        // The order matters. validateInputByRel replaces reference objects with id strings, and
        // every later check reads entitytype, bizapp, entitytypeid and app with getString,
        // expecting those strings. Each step sees only the objects kept by the steps before it,
        // and all steps write into the same errMsgMap.
        final Map<String, String> errMsgMap = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
        this.validateInputByRel(dynamicObjectList, errMsgMap);
        this.validateValueByRel(dynamicObjectList, errMsgMap);
        this.validateEntityFunctionConsistency(dynamicObjectList, errMsgMap);
        this.validateForBid(dynamicObjectList, errMsgMap);
        this.validateExist(dynamicObjectList, errMsgMap);
        return errMsgMap;
    }

    /**
     * Checks required fields and turns references into plain ids. A main object needs entitytype,
     * bizapp, mainpermitem and at least one entry row; every row needs entitytypeid, app and
     * permitemid. A failing object is removed and reported under its 1-based position, so only its
     * first problem is recorded.
     */
    private void validateInputByRel(final List<DynamicObject> dynamicObjectList,
                                    final Map<String, String> errMsgMap) {
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();

        int i = 0;
        while (iterator.hasNext()) {

            i++;

            final DynamicObject curDynamicObject = iterator.next();
            final Object entityNum = curDynamicObject.get("entitytype");
            if (entityNum == null) {
                errMsgMap.put(i + "", "null entitytype:" + i);
                iterator.remove();
                continue;
            }
            // A reference object is replaced by its id, so callers may pass either an id string
            // or a loaded object; bizapp and the row fields below follow the same pattern.
            if (entityNum instanceof DynamicObject) {
                curDynamicObject.set("entitytype", ((DynamicObject) entityNum).getString("id"));
            }

            final Object appId = curDynamicObject.get("bizapp");
            if (appId == null) {
                errMsgMap.put(i + "", "null bizapp:" + i);
                iterator.remove();
                continue;
            }
            if (appId instanceof DynamicObject) {
                curDynamicObject.set("bizapp", ((DynamicObject) appId).getString("id"));
            }

            final String permItemId = curDynamicObject.getString("mainpermitem");
            if (HRStringUtils.isEmpty(permItemId)) {
                errMsgMap.put(i + "", "null mainpermitem:" + i);
                iterator.remove();
                continue;
            }

            final DynamicObjectCollection entry = curDynamicObject.getDynamicObjectCollection("entryentity");
            if (entry.isEmpty()) {
                errMsgMap.put(i + "", "null entry:" + i);
                iterator.remove();
                continue;
            }

            // A missing row field removes the whole object. The break leaves the row loop, and the
            // outer loop moves on to the next object because the iterator has already removed this
            // one.
            for (DynamicObject row : entry) {

                final Object rowEntityNum = row.get("entitytypeid");
                if (rowEntityNum == null) {
                    errMsgMap.put(i + "", "null entitytypeid:" + i);
                    iterator.remove();
                    break;
                }
                if (rowEntityNum instanceof DynamicObject) {
                    row.set("entitytypeid", ((DynamicObject) rowEntityNum).getString("id"));
                }

                final Object rowAppId = row.get("app");
                if (rowAppId == null) {
                    errMsgMap.put(i + "", "null app:" + i);
                    iterator.remove();
                    break;
                }
                if (rowAppId instanceof DynamicObject) {
                    row.set("app", ((DynamicObject) rowAppId).getString("id"));
                }

                final String rowPermItemId = row.getString("permitemid");
                if (HRStringUtils.isEmpty(rowPermItemId)) {
                    errMsgMap.put(i + "", "null permitemid:" + i);
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Works in two passes. The first pass rejects repeated inputs and collects entity numbers and
     * permission item numbers for three batch queries. The second pass checks each remaining
     * object against those query results.
     */
    private void validateValueByRel(final List<DynamicObject> dynamicObjectList, final Map<String, String> errMsgMap) {

        /** -----------------------查询参数整理------------------ **/

        final Set<String> keySet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> permItemNumSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());

        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        while (iterator.hasNext()) {
            final DynamicObject curDynamicObject = iterator.next();
            // 主数据配置
            final String entityNum = curDynamicObject.getString("entitytype");
            final String appId = curDynamicObject.getString("bizapp");
            final String permItemId = curDynamicObject.getString("mainpermitem");

            // 只能判断前端传入的重复数据
            final String key = appId + "@" + entityNum + "@" + permItemId;
            // The main key is "app@entity@mainpermitem": app A1, entity E1 and item view give
            // "A1@E1@view". The first object with a key is kept; a later object with the same key
            // is removed with "duplicate key".
            if (!keySet.add(key)) {
                errMsgMap.put(key, "duplicate key:" + key);
                iterator.remove();
                continue;
            }

            permItemNumSet.add(permItemId);
            entityNumSet.add(entityNum);

            // 关联配置
            final DynamicObjectCollection entry = curDynamicObject.getDynamicObjectCollection("entryentity");

            // relKeySet is new for every object, so one permission item may appear in the related
            // rows of different objects, but not twice within one object. permitemid holds
            // comma-separated numbers: a row with app A2, entity E2 and "view,edit" yields
            // "A2@E2@view" and "A2@E2@edit".
            Set<String> relKeySet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid");
                final String rowAppId = row.getString("app");
                final String permItemNumStr = row.getString("permitemid");
                String[] permItemNumArr = permItemNumStr.split(",");
                for (final String permItemNum : permItemNumArr) {
                    final String relKey = rowAppId + "@" + rowEntityNum + "@" + permItemNum;
                    if (!relKeySet.add(relKey)) {
                        errMsgMap.put(key, "duplicate relKey:" + relKey);
                        iterator.remove();
                        break;
                    }
                    permItemNumSet.add(permItemNum);
                }
                // An entry for key in errMsgMap is how the inner loop signals that this object was
                // removed, so the row loop stops as well.
                if (errMsgMap.containsKey(key)) {
                    break;
                }
                entityNumSet.add(rowEntityNum);
            }
        }

        // perm_functionperm lists the permission items each entity supports. It is grouped into
        // entity number -> permission item numbers and used to check both the main pair and every
        // related pair.
        final HRBaseServiceHelper serviceHelper3 = new HRBaseServiceHelper("perm_functionperm");
        final DynamicObject[] funcPerms = serviceHelper3.load("entitytype,permitem",
                new QFilter[] {new QFilter("entitytype", "in", entityNumSet)});
        final Map<String, List<String>> funcPermIdGroup = Maps.newHashMapWithExpectedSize(funcPerms.length);
        for (final DynamicObject funcPerm : funcPerms) {
            final String entityNum = funcPerm.getString("entitytype.id");
            final String permItemNum = funcPerm.getString("permitem.number");
            List<String> permItemIdList = funcPermIdGroup.computeIfAbsent(entityNum, k -> Lists.newArrayList());
            permItemIdList.add(permItemNum);
        }

        // 应用和实体的对应关系
        final Map<String, Set<String>> entityAppIdMap = this.getEntityAppIdMap(entityNumSet);

        // 权限项编码转换成id
        HRBaseServiceHelper serviceHelper2 = new HRBaseServiceHelper("perm_permitem");
        // Numbers without a perm_permitem record are missing from permItemMap; that absence is how
        // the second pass detects an unknown main or related permission item.
        DynamicObject[] permItems =
                serviceHelper2.load("id,number", new QFilter[] {new QFilter("number", "in", permItemNumSet)});

        final Map<String, String> permItemMap = Arrays.stream(permItems)
                .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("id")));

        /** ------------------逐行校验权限开始 ------------------**/

        iterator = dynamicObjectList.iterator();

        // Second pass. For the main part, and then for each related permission item, three things
        // must hold: the number exists, it is registered for its entity in perm_functionperm, and
        // the app is one of the entity's apps from getEntityAppIdMap. The first failing check
        // removes the object.
        while (iterator.hasNext()) {
            final DynamicObject curDynamicObject = iterator.next();

            final String entityNum = curDynamicObject.getString("entitytype");
            final String mainPermItemNum = curDynamicObject.getString("mainpermitem");
            final String appId = curDynamicObject.getString("bizapp");
            final String key = appId + "@" + entityNum + "@" + mainPermItemNum;

            final String permItemId = permItemMap.get(mainPermItemNum);
            if (HRStringUtils.isEmpty(permItemId)) {
                errMsgMap.put(key, "invalid mainpermitem:" + mainPermItemNum);
                iterator.remove();
                continue;
            }

            final List<String> permItemNumList = funcPermIdGroup.get(entityNum);
            if (permItemNumList == null || !permItemNumList.contains(mainPermItemNum)) {
                errMsgMap.put(key, "error entity+permItem:" + key);
                iterator.remove();
                continue;
            }

            final Set<String> appIdSet = entityAppIdMap.get(entityNum);
            if (appIdSet == null || !appIdSet.contains(appId)) {
                errMsgMap.put(key, "error app+entity:" + key);
                iterator.remove();
                continue;
            }

            // 关联配置
            final DynamicObjectCollection entry = curDynamicObject.getDynamicObjectCollection("entryentity");
            rowLoop:
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid");
                final String rowAppId = row.getString("app");
                final String permItemNumStr = row.getString("permitemid");
                String[] permItemNumArr = permItemNumStr.split(",");
                for (final String permItemNum : permItemNumArr) {
                    final String permItemNumId = permItemMap.get(permItemNum);
                    if (HRStringUtils.isEmpty(permItemNumId)) {
                        errMsgMap.put(key, "invalid permItemNum:" + permItemNum);
                        iterator.remove();
                        break rowLoop;
                    }
                    final List<String> rowPermItemIdList = funcPermIdGroup.get(rowEntityNum);
                    if (rowPermItemIdList == null || !rowPermItemIdList.contains(permItemNum)) {
                        errMsgMap.put(key, "error entity+permItem:" + key);
                        iterator.remove();
                        break rowLoop;
                    }
                    final Set<String> rowAppIdSet = entityAppIdMap.get(rowEntityNum);
                    if (rowAppIdSet == null || !rowAppIdSet.contains(rowAppId)) {
                        errMsgMap.put(key, "error app+entity:" + key);
                        iterator.remove();
                        break rowLoop;
                    }
                    // 关联数据权限必须和主数据权限不重复
                    final String relKey = rowAppId + "@" + rowEntityNum + "@" + permItemNum;
                    // keySet holds every main key accepted by the first-pass duplicate check. A
                    // related item therefore may not equal any main configuration submitted in the
                    // same batch, including that of another object.
                    if (keySet.contains(relKey)) {
                        errMsgMap.put(key, "already mainConfig:" + key);
                        iterator.remove();
                        break rowLoop;
                    }
                }
            }
        }
    }

    /**
     * Compares the batch with stored hrcs_permrelat records. An object is rejected when its main
     * key is already a stored main configuration with another id, when its main key already
     * appears as a related item of a stored record, or when one of its related items is already a
     * stored main configuration. New objects have id 0, so any stored match counts against them,
     * while a modified record may keep its own main key.
     */
    private void validateExist(final List<DynamicObject> dynamicObjectList, final Map<String, String> errMsgMap) {

        final Set<String> appIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> entityIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> mainPermNumSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());

        for (final DynamicObject dynamicObject : dynamicObjectList) {
            final String entityNum = dynamicObject.getString("entitytype");
            final String appId = dynamicObject.getString("bizapp");
            final String permItemId = dynamicObject.getString("mainpermitem");
            // 主表查重处理
            appIdSet.add(appId);
            mainPermNumSet.add(permItemId);
            entityIdSet.add(entityNum);
            // 子表查重处理
            final DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid");
                final String rowAppId = row.getString("app");
                appIdSet.add(rowAppId);
                entityIdSet.add(rowEntityNum);
            }
        }

        // 根据应用+实体 查询sqlKey是否存在
        // 预查询数据，主数据+子表主数据
        QFilter qFilter = new QFilter("bizapp.id", "in", appIdSet)
                .and(new QFilter("entitytype.id", "in", entityIdSet))
                .and(new QFilter("mainpermitem", "in", mainPermNumSet));
        // The query is wide: it loads records whose main app, entity and permission item lie in
        // the batch's sets, or whose rows lie in the batch's app and entity sets. Exact matching
        // by key happens in memory below.
        QFilter qFilter2 =
                new QFilter("entryentity.app.id", "in", appIdSet).and(new QFilter("entryentity.entitytypeid.id", "in",
                        entityIdSet));

        QFilter or = qFilter.or(qFilter2);
        // 查询实体数据
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_permrelat");
        final DynamicObject[] results = serviceHelper.loadDynamicObjectArray(new QFilter[] {or});

        final Map<String, Long> keyIdMap = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
        final Set<String> relKeyIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());

        // keyIdMap maps each stored main key to its record id; relKeyIdSet collects every stored
        // related key, splitting comma-separated permitemid values the same way as for the input.
        for (DynamicObject dyn : results) {
            final String entityNum = dyn.getString("entitytype.id");
            final String appId = dyn.getString("bizapp.id");
            final String permItemId = dyn.getString("mainpermitem");
            keyIdMap.put(appId + "@" + entityNum + "@" + permItemId, dyn.getLong("id"));

            final DynamicObjectCollection entry = dyn.getDynamicObjectCollection("entryentity");
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid.id");
                final String rowAppId = row.getString("app.id");
                final String permItemNumStr = row.getString("permitemid");
                String[] permItemNumArr = permItemNumStr.split(",");
                for (final String permItemNum : permItemNumArr) {
                    relKeyIdSet.add(rowAppId + "@" + rowEntityNum + "@" + permItemNum);
                }
            }
        }

        // 查重处理
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        while (iterator.hasNext()) {
            final DynamicObject curDynamicObject = iterator.next();
            final String entityNum = curDynamicObject.getString("entitytype");
            final String appId = curDynamicObject.getString("bizapp");
            final String permItemId = curDynamicObject.getString("mainpermitem");
            final String key = appId + "@" + entityNum + "@" + permItemId;

            final Long dbId = keyIdMap.get(key);

            // dbId is a Long and getLong returns a long, so the comparison unboxes and compares
            // values, not references.
            if (dbId != null && dbId != curDynamicObject.getLong("id")) {
                errMsgMap.put(key, "already exist:" + key);
                iterator.remove();
                continue;
            }

            if (relKeyIdSet.contains(key)) {
                errMsgMap.put(key, "already relConfig:" + key);
                iterator.remove();
                continue;
            }

            // 必须同时循环子表
            final DynamicObjectCollection entry = curDynamicObject.getDynamicObjectCollection("entryentity");
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid");
                final String rowAppId = row.getString("app");
                final String permItemNumStr = row.getString("permitemid");
                String[] permItemNumArr = permItemNumStr.split(",");
                for (final String permItemNum : permItemNumArr) {
                    final String relKey = rowAppId + "@" + rowEntityNum + "@" + permItemNum;

                    // Each related item of the input is checked against stored main keys. The
                    // first hit removes the object, and the errMsgMap check below then ends the
                    // row loop.
                    if (keyIdMap.containsKey(relKey)) {
                        errMsgMap.put(key, "already mainConfig:" + key);
                        iterator.remove();
                        break;
                    }
                }
                if (errMsgMap.containsKey(key)) {
                    break;
                }
            }
        }
    }

    /**
     * 主业务对象与关联业务对象的职能类型必须一致
     */
    private void validateEntityFunctionConsistency(final List<DynamicObject> dynamicObjectList,
                                                   final Map<String, String> errMsgMap) {
        // Gathers, per app, every entity number used as a main or related object, and asks
        // HRBuCaServiceHelper.getBuCaFuncFromSpec for their function-type records in one call.
        // Each related entity's record id must then equal the main entity's. A failing object is
        // removed under the two-part key "app@entity", with a localised message naming the main
        // entity's function type.
        final Map<String, List<String>> mainAppEntityMap =
                Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
        // 整理应用与实体的对应关系
        for (final DynamicObject dynamicObject : dynamicObjectList) {
            final String entityNum = dynamicObject.getString("entitytype");
            final String appId = dynamicObject.getString("bizapp");
            final List<String> entityNumList = mainAppEntityMap.computeIfAbsent(appId, k -> Lists.newArrayList());
            entityNumList.add(entityNum);
            // 关联配置
            final DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid");
                final String rowAppId = row.getString("app");
                final List<String> rowEntityNumList = mainAppEntityMap.computeIfAbsent(rowAppId,
                        k -> Lists.newArrayList());
                rowEntityNumList.add(rowEntityNum);
            }
        }
        final Map<String, Map<String, DynamicObject>> buCaFuncFromSpec =
                HRBuCaServiceHelper.getBuCaFuncFromSpec(mainAppEntityMap);
        // 逐行校验，关联对象的职能类型和主对象的职能类型不同则不通过
        final Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        while (iterator.hasNext()) {
            final DynamicObject dynamicObject = iterator.next();
            final String entityNum = dynamicObject.getString("entitytype");
            final String appId = dynamicObject.getString("bizapp");
            // The lookup is by app first and then by entity number, mirroring how mainAppEntityMap
            // was grouped above.
            final Map<String, DynamicObject> map = buCaFuncFromSpec.get(appId);
            final DynamicObject bu = map.get(entityNum);
            final String key = appId + "@" + entityNum;
            // 关联配置
            final DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid");
                final String rowAppId = row.getString("app");
                final Map<String, DynamicObject> rowMap = buCaFuncFromSpec.get(rowAppId);
                final DynamicObject rowBu = rowMap.get(rowEntityNum);
                // Ids are compared as long values; the first row with a different function type
                // rejects the object.
                if (bu.getLong("id") != rowBu.getLong("id")) {
                    errMsgMap.put(
                            key,
                            String.format(
                                    ResManager.loadKDString("当前主业务对象的职能类型为“%1$s”，不允许关联职能类型为非“%1$s”的业务对象。",
                                            "PermRelateEdit_02", "hrmp-hrcs-formplugin", new Object[0]), bu.getString("name")));
                    iterator.remove();
                    break;
                }
            }
        }

    }

    /** ------------------禁用权限的校验------------------------- **/

    /**
     * 关联配置（主配置及其关联行）不能命中已有的禁用配置
     */
    private void validateForBid(final List<DynamicObject> dynamicObjectList,
                                final Map<String, String> errMsgMap) {

        // Rejects related-permission objects that hit a stored forbid record of any of five types,
        // checking the main part first and then every row. Forbid keys are, by type: 1 entity, 2
        // app, 3 "app@entity", 4 "entity@permitem" and 5 "app@entity@permitem", where permitem is
        // the item number.
        final Set<String> appIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> entityIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> permNumSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());

        for (final DynamicObject dynamicObject : dynamicObjectList) {
            final String entityNum = dynamicObject.getString("entitytype");
            final String appId = dynamicObject.getString("bizapp");
            final String permItemId = dynamicObject.getString("mainpermitem");
            // 主表查重处理
            appIdSet.add(appId);
            permNumSet.add(permItemId);
            entityIdSet.add(entityNum);
            // 子表查重处理
            final DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid");
                final String rowAppId = row.getString("app");
                final String permItemNumStr = row.getString("permitemid");
                String[] permItemNumArr = permItemNumStr.split(",");
                permNumSet.addAll(Lists.newArrayList(permItemNumArr));
                appIdSet.add(rowAppId);
                entityIdSet.add(rowEntityNum);
            }
        }
        QFilter qFilter = new QFilter("app", "in", appIdSet)
                .and(new QFilter("forbidtype", "=", "2"));

        QFilter entityQFilter = new QFilter("entitytypeid", "in", entityIdSet)
                .and(new QFilter("forbidtype", "=", "1"));

        QFilter appEntityQFilter = new QFilter("entitytypeid", "in", entityIdSet)
                .and(new QFilter("app", "in", appIdSet))
                .and(new QFilter("forbidtype", "=", "3"));

        QFilter permQFilter = new QFilter("entitytypeid", "in", entityIdSet)
                .and(new QFilter("permitem.number", "in", permNumSet))
                .and(new QFilter("forbidtype", "=", "4"));

        QFilter permQFilter2 = new QFilter("app", "in", appIdSet)
                .and(new QFilter("entitytypeid", "in", entityIdSet))
                .and(new QFilter("permitem.number", "in", permNumSet))
                .and(new QFilter("forbidtype", "=", "5"));

        // One query fetches candidate forbid records of all five types, each filtered by the
        // batch's app, entity and permission item sets as far as that type uses them.
        QFilter or = qFilter.or(entityQFilter).or(appEntityQFilter).or(permQFilter).or(permQFilter2);

        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        final DynamicObject[] forBids = serviceHelper.loadDynamicObjectArray(new QFilter[] {or});

        final Set<String> forBidSet1 = Sets.newHashSetWithExpectedSize(forBids.length);
        final Set<String> forBidSet2 = Sets.newHashSetWithExpectedSize(forBids.length);
        final Set<String> forBidSet3 = Sets.newHashSetWithExpectedSize(forBids.length);
        final Set<String> forBidSet4 = Sets.newHashSetWithExpectedSize(forBids.length);
        final Set<String> forBidSet5 = Sets.newHashSetWithExpectedSize(forBids.length);

        // Each stored forbid record goes into the set for its type; records with any other
        // forbidtype value are ignored.
        for (final DynamicObject forBid : forBids) {
            final String forBidType = forBid.getString("forbidtype");
            final String entityId = forBid.getString("entitytypeid.id");
            final String appId = forBid.getString("app.id");
            final String permItemId = forBid.getString("permitem.number");
            switch (forBidType) {
                case "1":
                    forBidSet1.add(entityId);
                    break;
                case "2":
                    forBidSet2.add(appId);
                    break;
                case "3":
                    forBidSet3.add(appId + "@" + entityId);
                    break;
                case "4":
                    forBidSet4.add(entityId + "@" + permItemId);
                    break;
                case "5":
                    forBidSet5.add(appId + "@" + entityId + "@" + permItemId);
                    break;
                default:
                    break;
            }
        }

        // 查重处理
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        while (iterator.hasNext()) {
            final DynamicObject curDynamicObject = iterator.next();
            final String entityNum = curDynamicObject.getString("entitytype");
            final String appId = curDynamicObject.getString("bizapp");
            final String permItemId = curDynamicObject.getString("mainpermitem");

            // The message key for every hit is the object's main key, whichever part of the object
            // matched.
            final String key = appId + "@" + entityNum + "@" + permItemId;

            if (forBidSet1.contains(entityNum)) {
                errMsgMap.put(key, "entityNum disabled");
                iterator.remove();
                continue;
            }

            if (forBidSet2.contains(appId)) {
                errMsgMap.put(key, "appId disabled");
                iterator.remove();
                continue;
            }

            if (forBidSet3.contains(appId + "@" + entityNum)) {
                errMsgMap.put(key, "appId+entityNum disabled");
                iterator.remove();
                continue;
            }

            if (forBidSet4.contains(entityNum + "@" + permItemId)) {
                errMsgMap.put(key, "entityNum+permItemNum disabled");
                iterator.remove();
                continue;
            }

            if (forBidSet5.contains(appId + "@" + entityNum + "@" + permItemId)) {
                errMsgMap.put(key, "appId+entityNum+permItemNum disabled");
                iterator.remove();
                continue;
            }

            // 必须同时循环子表
            final DynamicObjectCollection entry = curDynamicObject.getDynamicObjectCollection("entryentity");
            // Each row is checked against entity, app and app+entity forbids before its permission
            // items, and the first hit removes the object with the message for that forbid type.
            rowLoop:
            for (final DynamicObject row : entry) {
                final String rowEntityNum = row.getString("entitytypeid");
                final String rowAppId = row.getString("app");
                final String permItemNumStr = row.getString("permitemid");
                String[] permItemNumArr = permItemNumStr.split(",");
                if (forBidSet1.contains(rowEntityNum)) {
                    errMsgMap.put(key, "entityNum disabled");
                    iterator.remove();
                    break;
                }

                if (forBidSet2.contains(rowAppId)) {
                    errMsgMap.put(key, "appId disabled");
                    iterator.remove();
                    break;
                }

                if (forBidSet3.contains(rowAppId + "@" + rowEntityNum)) {
                    errMsgMap.put(key, "appId+entityNum disabled");
                    iterator.remove();
                    break;
                }
                // Items split from the comma-separated permitemid are checked one by one against
                // types 4 and 5; a hit leaves the row loop too.
                for (final String permItemNum : permItemNumArr) {
                    if (forBidSet4.contains(rowEntityNum + "@" + permItemNum)) {
                        errMsgMap.put(key, "entityNum+permItemNum disabled");
                        iterator.remove();
                        break rowLoop;
                    }
                    if (forBidSet5.contains(rowAppId + "@" + rowEntityNum + "@" + permItemNum)) {
                        errMsgMap.put(key, "appId+entityNum+permItemNum disabled");
                        iterator.remove();
                        break rowLoop;
                    }
                }
            }
        }
    }

    /** ------------------维度的校验------------------------- **/

    private Map<String, String> validateAndFilterByDim(final List<DynamicObject> dynamicObjectList) {
        // Dimensions have a single validation step. The map it fills is keyed by dimension number,
        // or by 0-based position when the number itself is missing.
        final Map<String, String> errMsgList = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
        this.validateValueByDim(dynamicObjectList, errMsgList);
        return errMsgList;

    }

    /** ------------------功能实体配置的校验------------------------- **/

    private Map<String, String> validateAndFilterByEntityCtrl(final List<DynamicObject> dynamicObjectList) {
        // The field checks run first because they wrap entitytype, bizapp and dimension into
        // objects; validateEntryByEntityCtrl then reads "entitytype.id" and "dimension.id" from
        // those objects.
        final Map<String, String> errMsgList = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
        this.validateValueByEntityCtrl(dynamicObjectList, errMsgList);
        this.validateEntryByEntityCtrl(dynamicObjectList, errMsgList);
        return errMsgList;

    }

    /** ------------------禁用配置的校验------------------------- **/

    private Map<String, String> validateAndFilter(final List<DynamicObject> dynamicObjectList) {

        // Validates forbid configurations in three stages. validateValue checks field shape and
        // catalogue entries; stored hrcs_entityforbid records of the same type and key are then
        // compared; finally, the forbidden scope must not already be used by a related-permission
        // configuration. validateValue also fills the id sets and typeGroup used by the later
        // stages.
        final Set<String> appIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> permItemIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());

        final Map<String, String> errMsgList = Maps.newHashMapWithExpectedSize(dynamicObjectList.size());
        final Map<String, Map<String, DynamicObject>> typeGroup = Maps.newHashMapWithExpectedSize(
                dynamicObjectList.size());

        this.validateValue(dynamicObjectList, errMsgList, appIdSet, entityNumSet, permItemIdSet, typeGroup);

        // 预查询数据
        List<QFilter> qFilterList = Lists.newArrayListWithExpectedSize(4);
        // Only non-empty sets become filters, and they are joined with or, so stored records
        // sharing the entity, the app or the permission item with any input are loaded.
        if (!entityNumSet.isEmpty()) {
            qFilterList.add(new QFilter("entitytypeid.id", "in", entityNumSet));
        }
        if (!appIdSet.isEmpty()) {
            qFilterList.add(new QFilter("app.id", "in", appIdSet));
        }
        if (!permItemIdSet.isEmpty()) {
            qFilterList.add(new QFilter("permitem.id", "in", permItemIdSet));
        }
        if (qFilterList.isEmpty()) {
            return errMsgList;
        }

        QFilter qFilter = qFilterList.get(0);
        for (int i = 1; i < qFilterList.size(); i++) {
            qFilter.or(qFilterList.get(i));
        }

        // 查询实体数据
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_entityforbid");
        final DynamicObject[] load =
                serviceHelper.load("app,entitytypeid,permitem,forbidtype", new QFilter[] {qFilter});

        // The stored record's key is built exactly like the input key in validateValue, skipping
        // empty parts. A type-3 record with app A1 and entity E1 gives "A1@E1@", and a type-4
        // record with entity E1 and item P9 gives "E1@P9". A match in typeGroup with a different
        // id is a second record for the same scope, so the input is removed.
        for (final DynamicObject dbDyn : load) {
            final String forBidType = dbDyn.getString("forbidtype");
            final Map<String, DynamicObject> keyDynMap = typeGroup.get(forBidType);
            // With no input of this forbid type, nothing can clash with this stored record.
            if (CollectionUtils.isEmpty(keyDynMap)) {
                continue;
            }
            String key = "";
            final String appId = dbDyn.getString("app.id");
            if (!HRStringUtils.isEmpty(appId)) {
                key = appId + "@";
            }

            final String entityNum = dbDyn.getString("entitytypeid.id");
            if (!HRStringUtils.isEmpty(entityNum)) {
                key += entityNum + "@";
            }

            final String permItemId = dbDyn.getString("permitem.id");
            if (!HRStringUtils.isEmpty(permItemId)) {
                key += permItemId;
            }

            final DynamicObject newDyn = keyDynMap.get(key);

            final long id = dbDyn.getLong("id");
            if (newDyn != null && id != newDyn.getLong("id")) { // 库里有，且为重复数据，那么一定不能更新过来
                errMsgList.put(key, "already exist:" + key);
                // remove(Object) drops the input by equality rather than through an iterator,
                // since this loop walks the stored records, not the list.
                dynamicObjectList.remove(newDyn);
            }

        }

        // 查看配置的禁用权限是否已经被其他地方配置了关联权限
        final Map<String, Map<String, List<String>>> relateMap = this.getRelateMap(entityNumSet);

        // getRelateMap gives, per entity, the apps and permission item ids already used by
        // related-permission configurations. Type 1 fails if the entity appears there at all; type
        // 3 if the entity is used under the same app; type 4 if any app of the entity uses the
        // permission item; type 5 if the same app uses it. Type 2 forbids are not checked here.
        if (!relateMap.isEmpty()) {
            Iterator<DynamicObject> iterator1 = dynamicObjectList.iterator();
            while (iterator1.hasNext()) {
                DynamicObject dynamicObject = iterator1.next();
                // These fields are the id strings that validateValue wrote back into the object,
                // so they compare directly with the ids in relateMap.
                String appId = dynamicObject.getString("app");
                String entityNum = dynamicObject.getString("entitytypeid");
                String permItemId = dynamicObject.getString("permitem");
                String forBidType = dynamicObject.getString("forbidtype");

                Map<String, List<String>> appPermItemMap = relateMap.get(entityNum);
                if ("1".equals(forBidType)) {
                    if (appPermItemMap != null && !appPermItemMap.isEmpty()) {
                        errMsgList.put(entityNum, "already config relPerm:" + entityNum);
                        iterator1.remove();
                    }
                } else if ("3".equals(forBidType)) {
                    if (appPermItemMap != null && appPermItemMap.containsKey(appId)) {
                        String key = appId + "@" + entityNum;
                        errMsgList.put(key, "already config relPerm:" + key);
                        iterator1.remove();
                    }
                } else if ("4".equals(forBidType)) {
                    if (appPermItemMap != null) {
                        for (Map.Entry<String, List<String>> entry : appPermItemMap.entrySet()) {
                            List<String> permItemIdList = entry.getValue();
                            if (permItemIdList != null && permItemIdList.contains(permItemId)) {
                                String key = entityNum + "@" + permItemId;
                                errMsgList.put(key, "already config relPerm:" + key);
                                iterator1.remove();
                                break; // 如果已有关联权限的配置那么直接退出去
                            }
                        }
                    }
                } else if ("5".equals(forBidType)) {
                    if (appPermItemMap != null) {
                        List<String> permItemIdList = appPermItemMap.get(appId);
                        if (permItemIdList != null && permItemIdList.contains(permItemId)) {
                            String key = appId + "@" + entityNum + "@" + permItemId;
                            errMsgList.put(key, "already config relPerm:" + key);
                            iterator1.remove();
                        }
                    }
                }
            }
        }

        return errMsgList;
    }

    /**
     * Checks which fields a forbid type needs: type 1 only entity, type 2 only app, type 3 app and
     * entity, type 4 entity and permission item, type 5 all three; for types 1 to 4 any other
     * field must be empty. An empty string means valid, and any other type gives "forBidType is
     * error". For example, type "3" with app A1, entity E1 and item P1 returns "permItemId must be
     * empty".
     */
    private String validateInput(final String forBidType, final String appId, final String entityNum,
                                 final String permItemId) {
        String errMsg = "";

        switch (forBidType) {
            case "1":
                if (HRStringUtils.isEmpty(entityNum)) {
                    errMsg = "entityNum is empty";
                } else if (!HRStringUtils.isEmpty(appId) || !HRStringUtils.isEmpty(permItemId)) {
                    errMsg = "appId or permItemId must be empty";
                }
                break;
            case "2":
                if (HRStringUtils.isEmpty(appId)) {
                    errMsg = "appId is empty";
                } else if (!HRStringUtils.isEmpty(entityNum) || !HRStringUtils.isEmpty(permItemId)) {
                    errMsg = "entityNum or permItemId must be empty";
                }
                break;
            case "3":
                if (HRStringUtils.isEmpty(appId) || HRStringUtils.isEmpty(entityNum)) {
                    errMsg = "appId or entityNum is empty";
                } else if (!HRStringUtils.isEmpty(permItemId)) {
                    errMsg = "permItemId must be empty";
                }
                break;
            case "4":
                if (HRStringUtils.isEmpty(entityNum) || HRStringUtils.isEmpty(permItemId)) {
                    errMsg = "entityNum or permItemId is empty";
                } else if (!HRStringUtils.isEmpty(appId)) {
                    errMsg = "appId must be empty";
                }
                break;
            case "5":
                if (HRStringUtils.isEmpty(appId) || HRStringUtils.isEmpty(entityNum)
                        || HRStringUtils.isEmpty(permItemId)) {
                    errMsg = "appId or entityNum or permItemId is empty";
                }
                break;
            default:
                errMsg = "forBidType is error";
                break;
        }
        return errMsg;
    }

    /**
     * ------------------维度字段校验开始------------------------
     **/

    /**
     * 1、基础数据来源：实体必填，展示类型必须是列表 2、组织团队来源：展示类型必须是团队块，组织分类必填，实体固定为行政组织
     * 3、HRBU来源：hrbu必填，展示类型为列表或树，实体固定为组织 4、枚举来源：展示类型必须是复选框，枚举分录必填。
     */
    private void validateValueByDim(final List<DynamicObject> dynamicObjectList,
                                    final Map<String, String> errMsgList) {

        // Checks number, name and datasource first, then applies the rules of the datasource and
        // turns referenced fields into objects the save operation can store. A failing dimension
        // is removed and reported under its number, or under its 0-based position when number is
        // empty. A datasource not listed in the switch passes without further checks.
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        int i = -1;
        while (iterator.hasNext()) {
            i++;
            final DynamicObject next = iterator.next();
            // 非空字段校验
            final String number = next.getString("number");
            if (HRStringUtils.isEmpty(number)) {
                errMsgList.put(i + "", "number is null:" + i);
                iterator.remove();
                continue;
            }
            final String name = next.getString("name");
            if (HRStringUtils.isEmpty(name)) {
                errMsgList.put(number, "name is null:" + number);
                iterator.remove();
                continue;
            }
            final String dataSource = next.getString("datasource");
            if (HRStringUtils.isEmpty(dataSource)) {
                errMsgList.put(number, "dataSource is null:" + number);
                iterator.remove();
                continue;
            }
            final String showType = next.getString("showtype");
            // authtype is set to "row" before the datasource rules run, so it is also set on
            // dimensions removed below.
            next.set("authtype", "row");
            switch (dataSource) {
                case "basedata": {
                    Object entityType = next.get("entitytype");
                    if (entityType == null) {
                        errMsgList.put(number, "entityType is null:" + number);
                        iterator.remove();
                        break;
                    } else if (entityType instanceof String) {
                        DynamicObject dynamicObject =
                                BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
                        dynamicObject.set("id", entityType);
                        dynamicObject.set("number", entityType);
                        next.set("entitytype", dynamicObject);
                    }
                    if (!"list".equals(showType)) {
                        errMsgList.put(number, "showType is error:" + number);
                        iterator.remove();
                    }
                    break;
                }
                case "orgteam": {
                    Object org_classify = next.get("org_classify");
                    // The showtype check comes first. If it fails, or org_classify is missing or
                    // empty, the break leaves the switch, so entitytype is not fixed for that
                    // removed dimension.
                    if (!"teamblock".equals(showType)) {
                        errMsgList.put(number, "showType is error:" + number);
                        iterator.remove();
                        break;
                    } else {
                        if (org_classify == null) {
                            errMsgList.put(number, "org_classify is null:" + number);
                            iterator.remove();
                            break;
                        } else if (org_classify instanceof List) {
                            List<Long> orgIdList = (List<Long>) org_classify;
                            if (orgIdList.isEmpty()) {
                                errMsgList.put(number, "org_classify is null:" + number);
                                iterator.remove();
                                break;
                            }
                            DynamicObject dynamicObject1 =
                                    BusinessDataServiceHelper.newDynamicObject("hrcs_dimension");
                            final DynamicObjectCollection dynamicObjectCollection1 =
                                    dynamicObject1.getDynamicObjectCollection("org_classify");
                            final DynamicObjectType dynamicObjectType = dynamicObjectCollection1.getDynamicObjectType();
                            for (Long id : orgIdList) {
                                final DynamicObject mulBaseData =
                                        new DynamicObject(dynamicObjectType);
                                DynamicObject dynamicObject =
                                        BusinessDataServiceHelper.newDynamicObject("haos_otclassify");
                                dynamicObject.set("id", id);
                                mulBaseData.set("fbasedataid", dynamicObject);
                                dynamicObjectCollection1.add(mulBaseData);
                            }
                            next.set("org_classify", dynamicObjectCollection1);
                        }
                    }
                    // Every orgteam dimension that gets this far has entitytype set to
                    // haos_adminorgdetail, whatever was passed in.
                    DynamicObject dynamicObject =
                            BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
                    dynamicObject.set("id", "haos_adminorgdetail");
                    next.set("entitytype", dynamicObject);
                    break;
                }
                case "hrbu": {
                    Object hrBu = next.get("hrbu");
                    if (hrBu == null) {
                        errMsgList.put(number, "hrBu is null:" + number);
                        iterator.remove();
                        break;
                    } else if (hrBu instanceof Long) {
                        DynamicObject dynamicObject =
                                BusinessDataServiceHelper.newDynamicObject("hbss_hrbucafunc");
                        dynamicObject.set("id", hrBu);
                        next.set("hrbu", dynamicObject);
                    }
                    if (!"list".equals(showType) && !"tree".equals(showType)) {
                        errMsgList.put(number, "showType is error:" + number);
                        iterator.remove();
                    } else {
                        DynamicObject org =
                                BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
                        org.set("id", "bos_org");
                        next.set("entitytype", org);
                    }
                    break;
                }
                case "enum": {
                    if (!"checkbox".equals(showType)) {
                        errMsgList.put(number, "showType is error:" + number);
                        iterator.remove();
                        break;
                    } else {

                        // Enum dimensions need at least one entry row, each with displayvalue and
                        // value; the first bad row removes the dimension and stops the row loop.
                        final DynamicObjectCollection entry = next.getDynamicObjectCollection("entry");
                        if (CollectionUtils.isEmpty(entry)) {
                            errMsgList.put(number, "entry is null:" + number);
                            iterator.remove();
                            break;
                        }
                        int seq = 1;
                        for (final DynamicObject row : entry) {
                            // 非空字段校验
                            final String displayValue = row.getString("displayvalue");
                            if (HRStringUtils.isEmpty(displayValue)) {
                                errMsgList.put(number, "displayValue is null:" + number);
                                iterator.remove();
                                break;
                            }
                            final String value = row.getString("value");
                            if (HRStringUtils.isEmpty(value)) {
                                errMsgList.put(number, "value is null:" + number);
                                iterator.remove();
                                break;
                            }
                            // Rows are renumbered from 1 in input order, overwriting any
                            // entryindex or seq supplied by the caller.
                            row.set("entryindex", seq);
                            row.set("seq", seq);
                            seq += 1;
                        }
                        break;
                    }
                }
                default:
                    break;
            }
        }
    }

    /**
     * ------------------功能实体配置字段校验开始------------------------
     **/

    private void validateValueByEntityCtrl(final List<DynamicObject> dynamicObjectList,
                                           final Map<String, String> errMsgList) {
        // Checks each control's own fields and wraps references given as strings into objects.
        // entitytype and bizapp are required, and each entity may appear only once in the batch.
        // Every entry row needs a property of that entity, unique within the control, plus a
        // dimension and an authrange. Errors are keyed by entity number, or by 0-based position
        // while the entity is still missing.
        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        int i = -1;
        final Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        while (iterator.hasNext()) {
            i++;
            final DynamicObject next = iterator.next();
            // 非空字段校验
            Object entityType = next.get("entitytype");
            if (entityType == null) {
                errMsgList.put(i + "", "entitytype is null:" + i);
                iterator.remove();
                continue;
            } else if (entityType instanceof String) {
                DynamicObject dynamicObject =
                        BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
                dynamicObject.set("id", entityType);
                dynamicObject.set("number", entityType);
                next.set("entitytype", dynamicObject);
            }
            final String key = next.getString("entitytype.id");
            // The first control for an entity is kept; a later one for the same entity in the same
            // call is removed as a duplicate.
            if (!entityNumSet.add(key)) {
                errMsgList.put(key, "entitytype is duplicate:" + key);
                iterator.remove();
                continue;
            }
            Object bizApp = next.get("bizapp");
            if (bizApp == null) {
                errMsgList.put(key, "bizapp is null:" + key);
                iterator.remove();
                continue;
            } else if (bizApp instanceof String) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("hbp_devportal_bizapp");
                dynamicObject.set("id", bizApp);
                next.set("bizapp", dynamicObject);
            }

            final DynamicObjectCollection entry = next.getDynamicObjectCollection("entryentity");
            if (entry.isEmpty()) {
                errMsgList.put(key, "entry is empty:" + key);
                iterator.remove();
                continue;
            }
            Set<String> propKeySet = Sets.newHashSetWithExpectedSize(entry.size());
            int seq = 1;

            // 属性必须是实体的属性
            final Map<String, String> entityFieldMap = RolePermLogServiceHelper.getEntityFieldMap(key);
            // entityFieldMap from RolePermLogServiceHelper.getEntityFieldMap holds the entity's
            // property keys; a propkey absent from it is rejected before the duplicate check.
            for (final DynamicObject row : entry) {
                // 非空字段校验
                final String propKey = row.getString("propkey");
                if (HRStringUtils.isEmpty(propKey)) {
                    errMsgList.put(key, "propkey is empty:" + key);
                    iterator.remove();
                    break;
                }
                if (!entityFieldMap.containsKey(propKey)) {
                    errMsgList.put(key, "propkey is error:" + key);
                    iterator.remove();
                    break;
                }
                if (!propKeySet.add(propKey)) {
                    errMsgList.put(key, "propkey is duplicate:" + key);
                    iterator.remove();
                    break;
                }
                final String dimension = row.getString("dimension");
                // A Long dimension id is wrapped into an hrcs_dimension object holding only that
                // id; validateDim later copies number and name into it from the loaded dimension.
                if (HRStringUtils.isEmpty(dimension)) {
                    errMsgList.put(key, "dimension is empty:" + key);
                    iterator.remove();
                    break;
                } else if (row.get("dimension") instanceof Long) {
                    DynamicObject dynamicObject =
                            BusinessDataServiceHelper.newDynamicObject("hrcs_dimension");
                    dynamicObject.set("id", row.get("dimension"));
                    row.set("dimension", dynamicObject);
                }
                final String authRange = row.getString("authrange");
                if (HRStringUtils.isEmpty(authRange)) {
                    errMsgList.put(key, "authRange is empty:" + key);
                    iterator.remove();
                    break;
                }
                // seq is rewritten from 1 in input order for the rows that pass.
                row.set("seq", seq);
                seq += 1;
            }
        }
    }

    /**
     * 校验功能实体配置与库中数据、预置属性、维度及授权范围的一致性
     */
    private void validateEntryByEntityCtrl(final List<DynamicObject> dynamicObjectList,
                                           final Map<String, String> errMsgMap) {

        // Loads the stored controls for the batch's entities and the referenced dimensions in two
        // queries. Each control is then checked in order: the entity must have no other stored
        // control, stored preset properties must be kept, the dimension rules of validateDim must
        // hold, and the authrange rule of validateRangeByEntityCtrl must hold.
        final Set<Long> dimIdSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        final Set<String> entityNumSet = Sets.newHashSetWithExpectedSize(dynamicObjectList.size());
        for (final DynamicObject dynamicObject : dynamicObjectList) {
            final String entityNum = dynamicObject.getString("entitytype.id");
            entityNumSet.add(entityNum);
            final DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
            for (final DynamicObject row : entry) {
                final long dimId = row.getLong("dimension.id");
                dimIdSet.add(dimId);
            }
        }

        // 库里已有的功能实体配置
        final HRBaseServiceHelper serviceHelper2 = new HRBaseServiceHelper("hrcs_entityctrl");
        final DynamicObject[] dbEntityCtrl = serviceHelper2.load(
                "id,entitytype,entryentity,entryentity.propkey,entryentity.issyspreset",
                new QFilter[] {new QFilter("entitytype", "in", entityNumSet)});
        final Map<String, DynamicObject> dbEntityCtrlMap = Arrays.stream(dbEntityCtrl)
                .collect(Collectors.toMap(dy -> dy.getString("entitytype.id"), dy -> dy));

        // 维度数据
        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hrcs_dimension");
        final DynamicObject[] dims = serviceHelper.load("id,number,name,datasource,hrbu,org_classify,entitytype",
                new QFilter[] {new QFilter("id", "in", dimIdSet)});
        final Map<Long, DynamicObject> dimMap = Arrays.stream(dims)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy));

        final Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        while (iterator.hasNext()) {
            final DynamicObject next = iterator.next();
            final String entityNum = next.getString("entitytype.id");
            final DynamicObject dbDyn = dbEntityCtrlMap.get(entityNum);
            // Objects.equals compares the two boxed longs by value. A stored control with a
            // different id means the entity is already configured elsewhere; when the input has id
            // 0, any stored control counts.
            if (dbDyn != null && !Objects.equals(dbDyn.getLong("id"), next.getLong("id"))) {
                errMsgMap.put(entityNum, "entitytype already exist:" + entityNum);
                iterator.remove();
                continue;
            }

            if (dbDyn != null) {
                // 库里的预置属性不能被去掉或改为非预置
                final DynamicObjectCollection entry = dbDyn.getDynamicObjectCollection("entryentity");
                // Every property marked issyspreset in the stored control must still be present in
                // the input and still be marked preset; dropping one or clearing its flag rejects
                // the control.
                final Set<String> sysProps = entry.stream().filter(dy -> dy.getBoolean("issyspreset"))
                        .map(dy -> dy.getString("propkey")).collect(Collectors.toSet());
                final Map<String, Boolean> newProps = next.getDynamicObjectCollection("entryentity").stream()
                        .collect(Collectors.toMap(dy -> dy.getString("propkey"), dy -> dy.getBoolean("issyspreset")));
                boolean sysPresetError = false;
                for (final String sysProp : sysProps) {
                    final Boolean isSys = newProps.get(sysProp);
                    if (isSys == null || !isSys) {
                        errMsgMap.put(entityNum, "syspreset is error:" + entityNum);
                        iterator.remove();
                        sysPresetError = true;
                        break;
                    }
                }
                if (sysPresetError) {
                    continue;
                }
            }

            // validateDim removes the object through the shared iterator but returns no flag, so a
            // change in the message stored under the entity number is how its failure is detected
            // here.
            final String oldErrMsg = errMsgMap.get(entityNum);
            final List<String> noDBProps = this.validateDim(iterator, next, dimMap, errMsgMap);
            // 维度校验不通过时已移除，不再校验授权范围
            if (!Objects.equals(oldErrMsg, errMsgMap.get(entityNum))) {
                continue;
            }
            // validateRangeByEntityCtrl only reports the failure; the removal is done here with
            // the same iterator.
            final boolean isPass = this.validateRangeByEntityCtrl(next, errMsgMap, noDBProps);
            if (!isPass) {
                iterator.remove();
            }
        }
    }

    /**
     * Turns forbid inputs into id strings, builds each input's key from its non-null app, entity
     * and permission item parts, and checks forbidtype and the field shape from validateInput.
     * Inputs that repeat a key within the same type are rejected. The method also fills the id
     * sets and typeGroup for validateAndFilter. Ids are added to the sets before the checks, so
     * rejected inputs still widen the later query.
     */
    private void validateValue(final List<DynamicObject> dynamicObjectList, final Map<String, String> errMsgList,
                               final Set<String> appIdSet, final Set<String> entityNumSet, final Set<String> permItemIdSet,
                               final Map<String, Map<String, DynamicObject>> typeGroup) {

        Iterator<DynamicObject> iterator = dynamicObjectList.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = iterator.next();
            String key = "";
            Object appId = dynamicObject.get("app");
            if (appId instanceof DynamicObject) {
                dynamicObject.set("app", ((DynamicObject) appId).getString("id"));
            }

            if (dynamicObject.getString("app") != null) {
                appIdSet.add(dynamicObject.getString("app"));
                // Key parts are appended only when present, so keys differ by type: app A1 alone
                // gives "A1@", entity E1 alone gives "E1@", and type 5 gives "A1@E1@P9".
                key += dynamicObject.getString("app") + "@";
            }

            Object entityNum = dynamicObject.get("entitytypeid");
            if (entityNum instanceof DynamicObject) {
                dynamicObject.set("entitytypeid", ((DynamicObject) entityNum).getString("id"));
            }

            if (dynamicObject.getString("entitytypeid") != null) {
                entityNumSet.add(dynamicObject.getString("entitytypeid"));
                key += dynamicObject.getString("entitytypeid") + "@";
            }

            Object permItem = dynamicObject.get("permitem");
            if (permItem instanceof DynamicObject) {
                dynamicObject.set("permitem", ((DynamicObject) permItem).getString("id"));
            }

            if (dynamicObject.getString("permitem") != null) {
                permItemIdSet.add(dynamicObject.getString("permitem"));
                key += dynamicObject.getString("permitem");
            }

            final String forBidType = dynamicObject.getString("forbidtype");
            if (HRStringUtils.isEmpty(forBidType)) {
                errMsgList.put(key, "forbidtype is null:" + key);
                iterator.remove();
                continue;
            }

            final String errMsg = this.validateInput(forBidType, dynamicObject.getString("app"),
                    dynamicObject.getString("entitytypeid"), dynamicObject.getString("permitem"));
            if (!HRStringUtils.isEmpty(errMsg)) {
                errMsgList.put(key, errMsg);
                iterator.remove();
                continue;
            }

            // typeGroup maps forbid type -> key -> input object. The same key under different
            // types is allowed, because the type decides which fields the key is built from.
            final Map<String, DynamicObject> keyDynMap = typeGroup.computeIfAbsent(forBidType, k -> Maps
                    .newHashMapWithExpectedSize(dynamicObjectList.size()));
            final DynamicObject oldDyn = keyDynMap.get(key);

            if (oldDyn != null) {
                errMsgList.put(key, "duplicate key:" + key);
                iterator.remove();
                continue;
            }

            keyDynMap.put(key, dynamicObject);
        }

        // The catalogue checks need entity numbers, so they are skipped when no input has an
        // entity, for example a batch made only of type 2 forbids.
        if (!entityNumSet.isEmpty()) {
            final HRBaseServiceHelper serviceHelper3 = new HRBaseServiceHelper("perm_functionperm");
            final DynamicObject[] funcPerms = serviceHelper3.load("entitytype,permitem",
                    new QFilter[] {new QFilter("entitytype", "in", entityNumSet)});

            final Map<String, List<String>> funcPermIdGroup = Maps.newHashMapWithExpectedSize(funcPerms.length);

            for (final DynamicObject funcPerm : funcPerms) {
                final String entityNum = funcPerm.getString("entitytype.id");
                final String permItemId = funcPerm.getString("permitem.id");
                List<String> permItemIdList = funcPermIdGroup.computeIfAbsent(entityNum, k -> Lists.newArrayList());
                permItemIdList.add(permItemId);
            }

            // 查询实体所在应用数据，为了校验应用必须正确
            final Map<String, Set<String>> entityAppIdMap = this.getEntityAppIdMap(entityNumSet);

            iterator = dynamicObjectList.iterator();
            while (iterator.hasNext()) {
                final DynamicObject dynamicObject = iterator.next();
                final String forBidType = dynamicObject.getString("forbidtype");

                // 逐行校验实体和权限项的有效性
                if ("4".equals(forBidType) || "5".equals(forBidType)) {
                    final String entityNum = dynamicObject.getString("entitytypeid");
                    final String permItem = dynamicObject.getString("permitem");
                    final List<String> permItemIdList = funcPermIdGroup.get(entityNum);
                    if (permItemIdList == null || !permItemIdList.contains(permItem)) {
                        final String key = dynamicObject.getString("app") + "@" + entityNum + "@" + permItem;
                        errMsgList.put(key, "error entity+permItem:" + key);
                        iterator.remove();
                        continue;
                    }
                }

                // 逐行校验实体所在应用的有效性
                if ("3".equals(forBidType) || "5".equals(forBidType)) {
                    final String entityNum = dynamicObject.getString("entitytypeid");
                    final String appId = dynamicObject.getString("app");
                    final Set<String> rowAppIdSet = entityAppIdMap.get(entityNum);
                    if (rowAppIdSet == null || !rowAppIdSet.contains(appId)) {
                        final String key = appId + "@" + entityNum;
                        errMsgList.put(key, "error app+entity:" + key);
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * 查询实体已配置的关联权限（含主配置与关联行）
     *
     * @param entityNumSet
     * @return Map<实体编码, Map<应用ID, 权限项ID列表>>
     */
    private Map<String, Map<String, List<String>>> getRelateMap(final Set<String> entityNumSet) {

        // Loads every related-permission record whose main or row entity is in entityNumSet and
        // folds both parts into entity -> app -> permission items. Row permission numbers are
        // comma-separated and, like the main items, are converted to ids through perm_permitem.
        // Values with no matching number are kept unchanged. Records or rows with an empty app,
        // entity or permission item are skipped. An empty set gives an empty map without a query.
        final Map<String, Map<String, List<String>>> relateMap = Maps
                .newHashMapWithExpectedSize(entityNumSet.size());
        if (!entityNumSet.isEmpty()) {
            // 查询关联权限的数据
            final HRBaseServiceHelper permRelateHelper = new HRBaseServiceHelper("hrcs_permrelat");
            final QFilter qFilter = new QFilter("entitytype.id", "in", entityNumSet);
            qFilter.or(new QFilter("entryentity.entitytypeid.id", "in", entityNumSet));
            final DynamicObject[] allRelateArr = permRelateHelper.loadDynamicObjectArray(new QFilter[] {qFilter});

            // 权限项的编码转成id
            final Set<String> relPermItemNumSet = Sets.newHashSetWithExpectedSize(allRelateArr.length);

            // 按实体、应用汇总主配置与关联行的权限项
            for (final DynamicObject dy : allRelateArr) {
                final String mainAppId = dy.getString("bizapp.id");

                final String mainEntityId = dy.getString("entitytype.id");

                final String mainPermItemId = dy.getString("mainpermitem");
                if (HRStringUtils.isNotEmpty(mainAppId) && HRStringUtils.isNotEmpty(mainEntityId)
                        && HRStringUtils.isNotEmpty(mainPermItemId)) { // 都不能为空

                    Map<String, List<String>> appPermMap = relateMap.computeIfAbsent(mainEntityId,
                            (key) -> Maps.newHashMapWithExpectedSize(16));
                    List<String> permIds = appPermMap.computeIfAbsent(mainAppId,
                            (key) -> Lists.newArrayListWithExpectedSize(10));
                    permIds.add(mainPermItemId);
                    relPermItemNumSet.add(mainPermItemId);
                }

                DynamicObjectCollection coll = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryRow : coll) {
                    String appId = entryRow.getString("app.id");
                    String entityId = entryRow.getString("entitytypeid.id");
                    String permItemStr = entryRow.getString("permitemid");

                    if (HRStringUtils.isNotEmpty(appId) && HRStringUtils.isNotEmpty(entityId)
                            && HRStringUtils.isNotEmpty(permItemStr)) { // 都不能为空
                        // One row with "view,edit" adds both numbers to the entity's list for that
                        // app and to the set looked up in perm_permitem.
                        final List<String> permItemNumList = Lists.newArrayList(permItemStr.split(","));
                        relPermItemNumSet.addAll(permItemNumList);

                        Map<String, List<String>> appPermMapTemp = relateMap.computeIfAbsent(entityId,
                                (key) -> Maps.newHashMapWithExpectedSize(16));
                        List<String> permIds = appPermMapTemp.computeIfAbsent(appId,
                                (key) -> Lists.newArrayListWithExpectedSize(10));
                        permIds.addAll(permItemNumList);
                    }

                }
            }

            final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("perm_permitem");
            final DynamicObject[] permItems =
                    serviceHelper.load("id,number", new QFilter[] {new QFilter("number", "in", relPermItemNumSet)});

            // The merge function keeps the last id when two perm_permitem records share a number,
            // instead of throwing as a plain toMap would.
            final Map<String, String> permItemMap = Arrays.stream(permItems)
                    .collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getString("id"), (oldValue,
                                                                                                       newValue) -> newValue));

            // 最后再把权限项为编码的，转成id
            for (final Map.Entry<String, Map<String, List<String>>> entry : relateMap.entrySet()) {
                for (final Map.Entry<String, List<String>> sonEntry : entry.getValue().entrySet()) {
                    List<String> newPermItemIdList = Lists.newArrayListWithExpectedSize(sonEntry.getValue().size());
                    for (String permItemNum : sonEntry.getValue()) {
                        String permItemId = permItemMap.get(permItemNum);
                        if (!HRStringUtils.isEmpty(permItemId)) {
                            newPermItemIdList.add(permItemId);
                        } else {
                            newPermItemIdList.add(permItemNum);
                        }
                    }
                    // Putting a new value under the key being visited is not a structural change
                    // to the HashMap, so it does not disturb the iteration.
                    entry.getValue().put(sonEntry.getKey(), newPermItemIdList);
                }

            }
        }

        return relateMap;
    }

    /**
     * 明确实体所在的应用
     *
     * @param entityNumSet
     * @return Map<实体编码, 应用ID集合>
     */
    private Map<String, Set<String>> getEntityAppIdMap(final Set<String> entityNumSet) {

        // Resolves the apps an entity may be configured under: the app that owns the entity,
        // replaced by that app's masterid when one is set, plus every app linked to the entity in
        // perm_bizobjapp. For example, an entity owned by app X whose masterid is M and which is
        // linked to P gives {M, P}. Entities without a bos_entityobject record are absent from the
        // result, which the callers treat as an invalid app.
        final HRBaseServiceHelper serviceHelper4 = new HRBaseServiceHelper("bos_entityobject");
        final DynamicObject[] entityObjects =
                serviceHelper4.load("bizappid,number", new QFilter[] {new QFilter("number", "in", entityNumSet)});
        final Set<String> appIdSet2 = Sets.newHashSetWithExpectedSize(entityObjects.length);
        for (final DynamicObject entityObject : entityObjects) {
            appIdSet2.add(entityObject.getString("bizappid.id"));
        }

        final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbp_devportal_bizapp");
        final DynamicObject[] apps =
                serviceHelper.load("id,masterid", new QFilter[] {new QFilter("id", "in", appIdSet2)});
        final Map<String, String> masterAppMap = Maps.newHashMapWithExpectedSize(apps.length);
        for (final DynamicObject app : apps) {
            final String masterId = app.getString("masterid");
            // Only apps with a non-empty masterid enter masterAppMap, so other apps keep their own
            // id below.
            if (!HRStringUtils.isEmpty(masterId)) {
                masterAppMap.put(app.getString("id"), app.getString("masterid"));
            }
        }

        // 查询实体关联的其他应用
        final HRBaseServiceHelper serviceHelper5 = new HRBaseServiceHelper("perm_bizobjapp");
        final DynamicObject[] load = serviceHelper5.load("bizobj,bizapp",
                new QFilter[] {new QFilter("bizobj", "in", entityNumSet)});
        // Linked apps are grouped by the entity's number so they can be added to that entity's set
        // in the loop below.
        final Map<String, List<DynamicObject>> pubAppMap = Arrays.stream(load)
                .collect(Collectors.groupingBy(dy -> dy.getString("bizobj.number")));

        // 明确实体所在的应用,有主版本时使用主版本应用
        final Map<String, Set<String>> entityAppIdMap = Maps.newHashMapWithExpectedSize(entityNumSet.size());
        for (final DynamicObject object : entityObjects) {
            String appId = object.getString("bizappid.id");
            String masterId = masterAppMap.get(appId);
            if (!HRStringUtils.isEmpty(masterId)) {
                appId = masterId;
            }
            String entityNum = object.getString("number");
            Set<String> appIdSet = entityAppIdMap.computeIfAbsent(entityNum, k -> Sets.newHashSetWithExpectedSize(4));
            appIdSet.add(appId);

            List<DynamicObject> pubAppList = pubAppMap.get(entityNum);
            if (pubAppList != null) {
                for (DynamicObject dynamicObject : pubAppList) {
                    String pubAppId = dynamicObject.getString("bizapp.id");
                    appIdSet.add(pubAppId);
                }
            }
        }
        return entityAppIdMap;
    }

    /**
     * Asks the haos service IHAOSStructProjectService.queryStructProConfig for the structure
     * configuration of one entity property, and reads only the first result. Its "otclassify" set
     * is returned when present; otherwise the "otclassify" value of each item in its
     * "structproject" list is collected. An empty or null answer gives an empty list.
     */
    private List<Long> queryEntityPropOtclassifyIds(String entity, String propKey) {
        List<Map<String, Object>> structProjects = (List<Map<String, Object>>) HRMServiceHelper.invokeHRMPService(
                "haos", "IHAOSStructProjectService",
                "queryStructProConfig", new Object[] { entity, propKey, null });
        List<Long> otclassifyIds = new ArrayList<>(10);
        if (org.apache.commons.collections.CollectionUtils.isEmpty(structProjects)) {
            return otclassifyIds;
        }
        Map<String, Object> structProjectMap = structProjects.get(0);
        if (null != (structProjectMap.get("otclassify"))) {
            otclassifyIds.addAll((Set<Long>) structProjectMap.get("otclassify"));
        } else {
            List<Map<String, Object>> structProjectMapList = (List<Map<String, Object>>) structProjectMap
                    .get("structproject");
            structProjectMapList.stream().forEach(it ->
                    otclassifyIds.add((Long) it.get("otclassify")));
        }
        return otclassifyIds;
    }

    /**
     * Checks each entry row's dimension against the kind of property it controls, and copies the
     * dimension's number and name into the row. On the first bad row it records a message under
     * the entity number, removes the control through the caller's iterator and stops. It returns
     * noDBProps for validateRangeByEntityCtrl.
     */
    private List<String> validateDim(final Iterator<DynamicObject> iterator, final DynamicObject next,
                                     Map<Long, DynamicObject> dimMap, Map<String, String> errMsgList) {
        String entityNum = next.getString("entitytype.id");

        // orgInfos starts as the property -> function type map from EntityOrgFieldBuQueryService
        // and is extended below with the function type of every organisation field.
        Map<String, Integer> orgInfos = new EntityOrgFieldBuQueryService().getPropBuMap(entityNum);

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityNum);
        Map<String, IDataEntityProperty> allFields = mainEntityType.getAllFields();
        // 查询实体需合并所有关联实体的字段
        if (mainEntityType instanceof QueryEntityType) {
            QueryEntityType mainEntity = (QueryEntityType) mainEntityType;
            List<MainEntityType> allJoinEntityType = mainEntity.getAllJoinEntityType();
            for (MainEntityType type : allJoinEntityType) {
                String joinEntityName = type.getName();
                Map<String, IDataEntityProperty> tempAllFields = type.getAllFields();
                // Joined fields are added under "joinEntityName.fieldKey", so field "org" of
                // joined entity "J" becomes "J.org".
                tempAllFields.forEach((key, value) -> {
                    IDataEntityProperty property = allFields.put(joinEntityName + "." + key, value);

                });
            }
        }
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            if (entry.getValue() instanceof OrgProp) {
                String orgFunc = ((OrgProp) entry.getValue()).getOrgFunc();
                // An organisation property with an orgFunc gets it parsed as an Integer, replacing
                // any value from getPropBuMap for the same key.
                if (orgFunc != null) {
                    orgInfos.put(entry.getKey(), Integer.valueOf(orgFunc));
                }
            }

        }

        Map<String, Object> queryCondition = new HashMap<>(2);
        queryCondition.put("param_ifShowBaseDataProp", "true");
        queryCondition.put("param_ifShowAllBaseDataProp", "true");
        queryCondition.put("param_ifShowSonEntityProp", Boolean.TRUE.toString());
        ChoiceFieldPageCustomQueryService customQueryService = new ChoiceFieldPageCustomQueryService();
        List<String> noDBProps = new ArrayList<>(10);
        // parsePropertySub is called with the three display flags set to "true" and with the
        // noDBProps list, which this method later returns.
        List<Map<String, String>> maps = customQueryService.parsePropertySub(mainEntityType, null, queryCondition,
                "1=1", noDBProps);
        Map<String, String> bdPropInfos = new HashMap<>(maps.size());

        // Only entries with both field_entityNum and field_id are kept, mapping the property id to
        // the base data entity it points at; membership in this map is what marks a property as
        // base data below.
        for (Map<String, String> map : maps) {
            String fieldEntityNum = map.get("field_entityNum");
            String fieldId = map.get("field_id");
            if (HRStringUtils.isNotEmpty(fieldEntityNum) && HRStringUtils.isNotEmpty(fieldId)) {
                bdPropInfos.put(fieldId, fieldEntityNum);
            }
        }
        DynamicObjectCollection entry = next.getDynamicObjectCollection("entryentity");

        for (final DynamicObject row : entry) {

            DynamicObject dimDyn = row.getDynamicObject("dimension");

            // dimMap holds the dimensions loaded in validateEntryByEntityCtrl; number and name are
            // copied into the row's dimension object so the saved row carries them.
            DynamicObject dim = dimMap.get(dimDyn.getLong("id"));
            if (dim == null) {
                errMsgList.put(entityNum, "dimension is error:" + entityNum);
                iterator.remove();
                break;
            }
            dimDyn.set("number", dim.getString("number"));
            dimDyn.set("name", dim.getString("name"));

            final String dimEntityNum = dim.getString("entitytype.id");
            String dataSource = dim.getString("datasource");
            int dimBuId = dim.getInt("hrbu.id");
            Set<Long> orgClassifySet = dim.getDynamicObjectCollection("org_classify").stream()
                    .map(dyn -> dyn.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

            final String propKey = row.getString("propkey");
            // For base data properties, a known function type decides which dimensions fit;
            // without one, the property's organisation classifications or its base data entity
            // decide.
            if (bdPropInfos.containsKey(propKey)) {
                if(null != orgInfos && orgInfos.containsKey(propKey)) {
                    Integer buId = orgInfos.get(propKey);
                    if (buId == null || buId == Integer.MAX_VALUE || buId == 0) { // 无有效职能类型时，维度来源必须是hrbu
                        if (!"hrbu".equals(dataSource)) {
                            errMsgList.put(entityNum, "dim hrbu is error:" + entityNum);
                            iterator.remove();
                            break;
                        }
                    } else if (buId == 1) { // 职能类型为1时，维度必须是组织团队，且组织分类包含1010或1020
                        if (!"orgteam".equals(dataSource)) {
                            errMsgList.put(entityNum, "dim hrbu is error:" + entityNum);
                            iterator.remove();
                            break;
                        }
                        if (!(orgClassifySet.contains(ManageStrategyConstants.LONG_ORGTEAM_ADMINORG) || orgClassifySet.contains(ManageStrategyConstants.LONG_ORGTEAM_PROJ))) {
                            errMsgList.put(entityNum, "dim orgClassify is error:" + entityNum);
                            iterator.remove();
                            break;
                        }
                    } else if (dimBuId != buId) {
                        errMsgList.put(entityNum, "dim buId is error:" + entityNum);
                        iterator.remove();
                        break;
                    } else {
                        if (!"hrbu".equals(dataSource)) {
                            errMsgList.put(entityNum, "dim hrbu is error:" + entityNum);
                            iterator.remove();
                            break;
                        }
                    }
                } else {
                    // Without a function type, the structure configuration decides. If it lists
                    // classifications, the dimension must share at least one of them; otherwise it
                    // is accepted only when the list holds 1010 or 1020 and the dimension is a
                    // basedata dimension on one of the listed entities.
                    List<Long> otclassifyIds = queryEntityPropOtclassifyIds(entityNum, propKey);
                    if (!CollectionUtils.isEmpty(otclassifyIds)) {
                        boolean isContains = false;
                        for (Long otclassifyId : orgClassifySet) {
                            if (otclassifyIds.contains(otclassifyId)) {
                                isContains = true;
                                break;
                            }
                        }
                        if (!isContains) {
                            // These are the only dimension entities accepted for the basedata case
                            // that follows.
                            Set<String> adminEntityNum = Sets.newHashSet("haos_adminorghrf7",
                                    "haos_adminorghrf7", "haos_projectteamhr", "haos_adminorgdetail");
                            if (otclassifyIds.contains(ManageStrategyConstants.LONG_ORGTEAM_ADMINORG) || otclassifyIds.contains(ManageStrategyConstants.LONG_ORGTEAM_PROJ)) {
                                if (!("basedata".equals(dataSource)
                                        && adminEntityNum.contains(dimEntityNum))) {
                                    errMsgList.put(entityNum,
                                            "dim must be adminorg:" + entityNum);
                                    iterator.remove();
                                    break;
                                }
                            } else {
                                errMsgList.put(entityNum, "dim orgClassify is error:" + entityNum);
                                iterator.remove();
                                break;
                            }
                        }
                    } else if (!HRStringUtils.equals(bdPropInfos.get(propKey), dimEntityNum)) {
                        errMsgList.put(entityNum, "dimEntityNum is error:" + entityNum);
                        iterator.remove();
                        break;
                    }
                }
            } else { // 不是基础数据和辅助资料， 那么不能选团队。
                // “ID”、“boid”、复杂ID（即带".id"的属性）允许使用组织团队维度
                if (!HRStringUtils.equals(propKey, "ID") && !HRStringUtils.equals(propKey,"boid")
                        && !propKey.endsWith(".id")) {
                    // For example, propkey "ID" or "org.id" may use an orgteam dimension, while a
                    // plain "amount" property may not.
                    if ("orgteam".equals(dataSource)) {
                        errMsgList.put(entityNum, "dim must not be orgteam:" + entityNum);
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        return noDBProps;
    }

    /**
     * Returns false on the first row whose property is in noDBProps, or is a query-entity
     * property, but whose authrange is not "2", recording the message under the entity number. It
     * removes nothing itself; the caller does that.
     */
    private boolean validateRangeByEntityCtrl(DynamicObject dynamicObject, Map<String, String> errMsgList, List<String> noDBProps) {

        String entityNum = dynamicObject.getString("entitytype.id");
        final DynamicObjectCollection entry = dynamicObject.getDynamicObjectCollection("entryentity");
        for (final DynamicObject row : entry) {
            final String propKey = row.getString("propkey");
            String authRange = row.getString("authrange");
            if ((noDBProps.contains(propKey) || isQueryEntityProp(propKey)) && !"2".equals(authRange)) { // 非库表字段或查询实体关联字段，授权范围只能为2
                errMsgList.put(entityNum, "authrange is error:" + entityNum);
                return false;
            }
        }
        return true;
    }

    /**
     * Treats a key with at least three dot-separated parts as a query-entity property when its
     * second part names a known entity type: "a.J.f" checks "J". Keys with one or two parts never
     * count. A KDException from the metadata lookup means no such entity.
     */
    private boolean isQueryEntityProp(String fieldNum) {
        boolean isQueryEntityProp = false;
        // The dot is escaped because split takes a regular expression.
        String[] split = fieldNum.split("\\.");
        if (split.length > 2) {
            try {
                EntityMetadataCache.getDataEntityType(split[1]);
                isQueryEntityProp = true;
            } catch (KDException e) {
                isQueryEntityProp = false;
            }
        }
        return isQueryEntityProp;
    }

}
