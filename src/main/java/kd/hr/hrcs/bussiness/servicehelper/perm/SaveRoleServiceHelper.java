/*
 * Saves HR permission roles in one of two ways. The first serialises every part of the role into
 * option variables of the "saveforop" operation. The second writes directly: the platform role is
 * created through PermissionServiceHelper, function permissions are granted or revoked by set
 * difference, member user-role rows are rebuilt in transactions, and the HR-side tables (role
 * info, use scope, business units, card functions, dimension groups, excluded dimensions, data
 * rules, field permissions) are deleted and rewritten per role. commonSaveRole drives the direct
 * path and shares two scratch maps with buildBosRoleMemberData and rollBack4Modify, carrying
 * delete filters, new rows and copies of replaced rows. Function permissions are saved before data
 * rules are checked, so a failed check is left to the caller's rollback.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import com.google.common.base.Joiner;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.perm.op.BaseDataRuleBean;
import kd.hr.hbp.common.model.perm.op.DataRuleBean;
import kd.hr.hbp.common.model.perm.op.FieldPermBean;
import kd.hr.hbp.common.model.perm.op.FuncPermBean;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hbp.common.model.perm.op.RoleBuOrgBean;
import kd.hr.hbp.common.model.perm.op.RoleContext;
import kd.hr.hbp.common.model.perm.op.RoleDimBean;
import kd.hr.hbp.common.model.perm.op.RoleDimValueBean;
import kd.hr.hbp.common.model.perm.op.RoleDisabledAuthPropertyBean;
import kd.hr.hbp.common.model.perm.op.RoleExcludeDimBean;
import kd.hr.hbp.common.model.perm.op.RoleExcludeDimValueBean;
import kd.hr.hbp.common.model.perm.op.RoleOpenScopeBean;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.service.perm.log.PermLogService;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RolePermLogServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.role.RoleDBServiceHelper;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;
import kd.hr.hrcs.bussiness.util.PermPageCacheUtil;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;

/**
 * @desc 角色保存服务类
 */
@ExcludeFromJacocoGeneratedReport
public class SaveRoleServiceHelper {
    private static final Log LOGGER = LogFactory.getLog(SaveRoleServiceHelper.class);

    /**
     * Property keys shared by several row builders below; HRBUCAFUNC is also the field read back
     * from the role card-function table when commonSaveRole works out which card functions were
     * removed.
     */
    private static final String HRBUCA = "hrbuca";
    private static final String HRBUCAFUNC = "hrbucafunc";
    private static final String ENTITYTYPE = "entitytype";
    private static final String FIELDPERMENTRY = "fieldpermentry";

    /**
     * Static helpers bound to fixed entity numbers and shared by every call; each use narrows them
     * with role or relation filters, so they carry no per-role state of their own.
     */
    private static final HRBaseServiceHelper DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_roledatarule");
    private static final HRBaseServiceHelper PERM_USERROLE_HELPER = new HRBaseServiceHelper("perm_userrole");
    private static final HRBaseServiceHelper USER_ROLE_HELPER = new HRBaseServiceHelper("hrcs_userrole");
    private static final HRBaseServiceHelper HR_USER_DATARRLE_HELPER = new HRBaseServiceHelper("hrcs_userdatarule");
    private static final HRBaseServiceHelper ROLE_DIM_HELPER = new HRBaseServiceHelper("hrcs_roledimension");
    private static final HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper("hrcs_userrolerelat");
    /**
     * Names the same entity as USER_ROLE_HELPER; commonSaveRole builds a fresh helper from this
     * constant instead of reusing the static one.
     */
    static final String ENTITY_HBSS_USERROLE = "hrcs_userrole";
    private static final String ENTITY_HRCS_USERROLE_RELAT = "hrcs_userrolerelat";
    /**
     * Keys of the per-member map built by queryMember; VALIDSTART and VALIDEND are also the
     * relation fields copied onto platform user-role rows when validity periods are enabled.
     */
    static final String FIELD_PERM_FILE = "permfile";
    static final String FIELD_CUSTOM_ENABLE = "customenable";
    static final String PERM_USERROLE = "perm_userrole";
    static final String USERROLEID = "userroleid";
    static final String VALIDSTART = "validstart";
    static final String VALIDEND = "validend";

    /**
     * Creates a role through the "saveforop" operation instead of writing tables here. Every part
     * of the role is turned into beans, serialised to JSON and handed over as option variables,
     * and OperationServiceImpl.localInvokeOperation runs the operation on the single object item.
     * On success the first returned primary key becomes roleBean's id, so the caller reads the new
     * id from the bean. Unlike commonSaveRole, item1 of the result is true on success, and item2
     * is the operation's message either way.
     */
    public static Tuple<Boolean, String> newRoleForOp(DynamicObject item, String appId,
                                                    RoleContext roleContext,
                                                    RoleBean roleBean,
                                                    Set<Map<String, String>> originalFuncPermDataSet,
                                                    List<Map<String, String>> funcPermDataList,
                                                    Map<String, RoleDataPermModel> permDataMap,//hrbuca 维度
                                                    Map<String, Map<String, Object>> allHrBuCaMap,
                                                    Map<String, UserRoleFieldPermInfo> fieldPermData,// 字段权限
                                                    Set<String> assignedHrBuCaSet,
                                                    Map<String, Map<String, String>> assignedDim,
                                                    Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                    Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
                                                    Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                                    List<RoleOpenScopeBean> roleOpenScopeBeanList,
                                                    List<RoleAssignScopeBean> roleAssignScopeBeanList){
        // The app id must go into roleContext before it is serialised a few lines down, otherwise
        // the operation would not receive it.
        roleContext.putString("appId", appId);
        List<RoleDisabledAuthPropertyBean> roleDisabledAuthPropertyBeanList = new ArrayList<>();
        List<RoleBuOrgBean> roleBuOrgBeanList = new ArrayList<>();
        List<RoleDimBean> roleDimBeanList = new ArrayList<>();
        List<RoleExcludeDimBean> roleExcludeDimBeanList = new ArrayList<>();
        List<DataRuleBean> dataRuleBeanList = new ArrayList<>();
        List<BaseDataRuleBean> baseDataRuleBeanList = new ArrayList<>();
        // The six lists start empty and are filled in place by assembleCommon: one bean per
        // disabled property, organisation, dimension, excluded dimension, data rule and base-data
        // rule.
        assembleCommon(permDataMap,roleDisabledAuthPropertyBeanList,roleBuOrgBeanList,
                roleDimBeanList,roleExcludeDimBeanList,dataRuleBeanList,baseDataRuleBeanList);

        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("tag_of_view", "true");
        // Each option variable is a JSON string; assignedHrBuCaDim and assignedHrBuCaSet are sent
        // as the raw collections rather than as beans.
        operateOption.setVariableValue("roleContext", SerializationUtils.toJsonString(roleContext));

        operateOption.setVariableValue("role", SerializationUtils.toJsonString(roleBean));

        // Duplicate entries in funcPermDataList collapse to one bean through distinct, judged by
        // FuncPermBean's equals.
        operateOption.setVariableValue("funPerms", SerializationUtils.toJsonString(assembleFunPerms(funcPermDataList)));

        operateOption.setVariableValue("disabledAuthProperties", SerializationUtils.toJsonString(roleDisabledAuthPropertyBeanList));

        operateOption.setVariableValue("buOrgs", SerializationUtils.toJsonString(roleBuOrgBeanList));

        operateOption.setVariableValue("dimGrps", SerializationUtils.toJsonString(roleDimBeanList));
        operateOption.setVariableValue("excludeDimGrps", SerializationUtils.toJsonString(roleExcludeDimBeanList));

        operateOption.setVariableValue("dataRules", SerializationUtils.toJsonString(dataRuleBeanList));
        operateOption.setVariableValue("baseDataRules", SerializationUtils.toJsonString(baseDataRuleBeanList));

        operateOption.setVariableValue("fieldPerms", SerializationUtils.toJsonString(assembleFieldPermData(fieldPermData)));
        operateOption.setVariableValue("openScopes", SerializationUtils.toJsonString(roleOpenScopeBeanList));
        operateOption.setVariableValue("assignScopes", SerializationUtils.toJsonString(roleAssignScopeBeanList));
        operateOption.setVariableValue("assignedHrBuCaDim", SerializationUtils.toJsonString(assignedHrBuCaDim));
        operateOption.setVariableValue("assignedHrBuCaSet", SerializationUtils.toJsonString(assignedHrBuCaSet));

        // Only one object is passed, so on success the first key of the success list belongs to
        // that role.
        OperationResult saveOperationResult = operationService.localInvokeOperation("saveforop",
                new DynamicObject[]{item}, operateOption);
        // The id is set only on success; on failure roleBean keeps whatever id it already had.
        if (saveOperationResult.isSuccess()) {
            roleBean.setId(saveOperationResult.getSuccessPkIds().get(0).toString());
        }
        return Tuple.create(saveOperationResult.isSuccess(), saveOperationResult.getMessage());

    }

    /**
     * Maps each function permission map to a bean using its "entityNumber", "appId" and
     * "permItemId" values; a missing key passes null to the setter. The output keeps the input
     * order apart from removed duplicates.
     */
    private static List<FuncPermBean> assembleFunPerms(List<Map<String, String>> funcPermDataList) {
        return funcPermDataList.stream().map(funcPermData -> {
            FuncPermBean funcPermBean = new FuncPermBean();
            funcPermBean.setEntityNumber(funcPermData.get("entityNumber"));
            funcPermBean.setAppId(funcPermData.get("appId"));
            funcPermBean.setPermItemId(funcPermData.get("permItemId"));
            return funcPermBean;
        }).distinct().collect(Collectors.toList());
    }

    /**
     * Flattens the per-card-function permission models into the flat bean lists that both
     * "saveforop" callers serialise. For every card function key it emits disabled properties,
     * organisations, dimensions with their values, excluded dimensions with their values, then
     * data rules and base-data rules, stamping each bean with that key. Index counters restart for
     * each card function, so an index is only unique within one function.
     */
    private static void assembleCommon(Map<String, RoleDataPermModel> permDataMap,
                                               List<RoleDisabledAuthPropertyBean> roleDisabledAuthPropertyBeanList,
                                               List<RoleBuOrgBean> roleBuOrgBeanList,
                                               List<RoleDimBean> roleDimBeanList,
                                               List<RoleExcludeDimBean> roleExcludeDimBeanList,
                                               List<DataRuleBean> dataRuleBeanList,
                                               List<BaseDataRuleBean> baseDataRuleBeanList) {
        for (Map.Entry<String, RoleDataPermModel> entry : permDataMap.entrySet()) {
            String buCaFunc = entry.getKey();
            // Disable map entries are dimension id to a set of "appId#entityNumber#propertyKey"
            // strings; "a1#e1#name" gives app "a1", entity "e1" and property "name". A string with
            // fewer than three parts throws ArrayIndexOutOfBoundsException.
            for (Map.Entry<String, Set<String>> roleDimDisableEntry : entry.getValue().getRoleDimRelatDisableMap().entrySet()) {
                String dimId = roleDimDisableEntry.getKey();
                String appId = "";
                String entityNumber = "";
                String propertyKey = "";
                for (String roleDimDisableKey : roleDimDisableEntry.getValue()) {
                    appId = roleDimDisableKey.split("#")[0];
                    entityNumber = roleDimDisableKey.split("#")[1];
                    propertyKey = roleDimDisableKey.split("#")[2];
                    RoleDisabledAuthPropertyBean roleDisabledAuthPropertyBean = new RoleDisabledAuthPropertyBean();
                    roleDisabledAuthPropertyBean.setBuCaFunc(buCaFunc);
                    roleDisabledAuthPropertyBean.setDimId(dimId);
                    roleDisabledAuthPropertyBean.setAppId(appId);
                    roleDisabledAuthPropertyBean.setEntityNumber(entityNumber);
                    roleDisabledAuthPropertyBean.setPropertyKey(propertyKey);
                    roleDisabledAuthPropertyBeanList.add(roleDisabledAuthPropertyBean);
                }
            }

            // Organisation indexes start at 1 for each card function, so two organisations get 1
            // and 2; the dimension counters below start at 0 instead.
            AtomicInteger buOrgIndex = new AtomicInteger(1);
            for (Map.Entry<String, Map<String, Object>> orgMapEntry : entry.getValue().getOrgMap().entrySet()) {
                Map<String, Object> orgValueMap = orgMapEntry.getValue();
                RoleBuOrgBean roleBuOrgBean = new RoleBuOrgBean();
                roleBuOrgBean.setBuCaFunc(buCaFunc);
                roleBuOrgBean.setOrgId(orgMapEntry.getKey());
                roleBuOrgBean.setNumber(String.valueOf(orgValueMap.get("number")));
                roleBuOrgBean.setName(String.valueOf(orgValueMap.get("name")));
                // The cast needs a Boolean when the key is present; a missing "includeSub" counts
                // as false.
                roleBuOrgBean.setIncludeSub((Boolean)orgValueMap.getOrDefault("includeSub", false));
                roleBuOrgBean.setIndex(buOrgIndex.getAndIncrement());
                roleBuOrgBeanList.add(roleBuOrgBean);
            }

            // This counter runs across all groups of one card function: group A with two
            // dimensions and group B with one yields indexes 0, 1 and 2.
            AtomicInteger roleDimIndex = new AtomicInteger();
            for (Map.Entry<String, DimGrpModel> dimGroupEntry : entry.getValue().getDimGroupMap().entrySet()) {
                String groupId = dimGroupEntry.getKey();
                for (DimModel dimModel : dimGroupEntry.getValue().getDimMap().values()) {
                    RoleDimBean roleDimBean = new RoleDimBean();
                    // The bean is added before its setters run; the list holds the same reference,
                    // so the later values still reach the serialised output.
                    roleDimBeanList.add(roleDimBean);
                    roleDimBean.setBuCaFunc(buCaFunc);
                    roleDimBean.setGroupId(groupId);
                    roleDimBean.setDimId(dimModel.getDimId());
                    roleDimBean.setDimName(dimModel.getName());
                    roleDimBean.setDimNumber(dimModel.getDimNumber());
                    roleDimBean.setDimShowType(dimModel.getShowType());
                    roleDimBean.setDimDataSource(dimModel.getDataSource());
                    // Only a limit of exactly "1" marks the dimension as covering all values; "0",
                    // empty or null give false.
                    roleDimBean.setAll(HRStringUtils.equals("1", dimModel.getLimit()));
                    roleDimBean.setIndex(roleDimIndex.getAndIncrement());
                    List<RoleDimValueBean> dimValueItems = new ArrayList<>(10);
                    roleDimBean.setDimValueItems(dimValueItems);
                    for (Map.Entry<String, Map<String, Object>> dimValueItem : dimModel.getDimValues().entrySet()) {
                        Map<String, Object> dimValueDetailMap = dimValueItem.getValue();
                        Object structProjectObj = dimValueDetailMap.get("structProject");
                        RoleDimValueBean roleDimValueBean = new RoleDimValueBean();
                        roleDimValueBean.setAdminContainsSub((Boolean)dimValueDetailMap.getOrDefault("includeSubAdminOrg", false));
                        roleDimValueBean.setContainsSub((Boolean)dimValueDetailMap.getOrDefault("includeSub", false));
                        roleDimValueBean.setDimVale((String)dimValueDetailMap.get("id"));
                        roleDimValueBean.setValueType((String)dimValueDetailMap.get("valueType"));
                        roleDimValueBean.setDynaCondId((String)dimValueDetailMap.get("dynamicCondition"));
                        // The structure project may arrive as a map carrying an "id" or as a plain
                        // value; the map form stores its "id", the plain form its string, and null
                        // leaves the field unset.
                        if(Objects.nonNull(structProjectObj) && structProjectObj instanceof Map) {
                            roleDimValueBean.setStructProjectId(((Map)structProjectObj).get("id").toString());
                        } else if(Objects.nonNull(structProjectObj)) {
                            roleDimValueBean.setStructProjectId(structProjectObj.toString());
                        }
                        dimValueItems.add(roleDimValueBean);
                    }
                }
            }

            // Excluded dimensions follow the same walk with their own counter, but carry no name,
            // show type or data source.
            AtomicInteger roleExcludeDimIndex = new AtomicInteger();
            for (Map.Entry<String, DimGrpModel> reDimGroupEntry : entry.getValue().getReDimGroupMap().entrySet()) {
                String groupId = reDimGroupEntry.getKey();
                for (DimModel dimModel : reDimGroupEntry.getValue().getDimMap().values()) {
                    RoleExcludeDimBean roleExcludeDimBean = new RoleExcludeDimBean();
                    roleExcludeDimBeanList.add(roleExcludeDimBean);
                    roleExcludeDimBean.setBuCaFunc(buCaFunc);
                    roleExcludeDimBean.setGroupId(groupId);
                    roleExcludeDimBean.setDimId(dimModel.getDimId());
                    roleExcludeDimBean.setDimNumber(dimModel.getDimNumber());
                    roleExcludeDimBean.setAll(HRStringUtils.equals("1", dimModel.getLimit()));
                    roleExcludeDimBean.setIndex(roleExcludeDimIndex.getAndIncrement());
                    List<RoleExcludeDimValueBean> dimValueItems = new ArrayList<>(10);
                    roleExcludeDimBean.setDimValueItems(dimValueItems);
                    for (Map.Entry<String, Map<String, Object>> dimValueItem : dimModel.getDimValues().entrySet()) {
                        Map<String, Object> dimValueDetailMap = dimValueItem.getValue();
                        Object structProjectObj = dimValueDetailMap.get("structProject");
                        RoleExcludeDimValueBean roleExcludeDimValueBean = new RoleExcludeDimValueBean();
                        roleExcludeDimValueBean.setAdminContainsSub((Boolean)dimValueDetailMap.getOrDefault("includeSubAdminOrg", false));
                        roleExcludeDimValueBean.setContainsSub((Boolean)dimValueDetailMap.getOrDefault("includeSub", false));
                        roleExcludeDimValueBean.setDimVale((String)dimValueDetailMap.get("id"));
                        roleExcludeDimValueBean.setValueType((String)dimValueDetailMap.get("valueType"));
                        roleExcludeDimValueBean.setDynaCondId((String)dimValueDetailMap.get("dynamicCondition"));
                        if(Objects.nonNull(structProjectObj) && structProjectObj instanceof Map) {
                            roleExcludeDimValueBean.setStructProjectId(((Map)structProjectObj).get("id").toString());
                        } else if(Objects.nonNull(structProjectObj)) {
                            roleExcludeDimValueBean.setStructProjectId(structProjectObj.toString());
                        }
                        dimValueItems.add(roleExcludeDimValueBean);
                    }
                }
            }


            // Data rule keys have the form "appId#entityNumber", so "a1#e1" gives app "a1" and
            // entity "e1".
            for (Map.Entry<String, RoleDataRuleMainModel> dataRuleEntry : entry.getValue().getAppEntity2DataRules().entrySet()) {
                String appId = dataRuleEntry.getKey().split("#")[0];
                String entityNumber = dataRuleEntry.getKey().split("#")[1];
                for (RoleDataRuleEntryModel model : dataRuleEntry.getValue().getDataRuleMap().values()) {
                    // A rule is sent only when it has both a rule id and at least one permission
                    // item; incomplete rows are dropped silently here, whereas checkDataRule
                    // reports them on the direct path.
                    if (HRStringUtils.isEmpty(model.getDataRuleId()) || model.getPermItem().isEmpty()) {
                        continue;
                    }
                    DataRuleBean dataRuleBean = new DataRuleBean();
                    dataRuleBean.setBuCaFunc(buCaFunc);
                    dataRuleBean.setAppId(appId);
                    dataRuleBean.setEntityNumber(entityNumber);
                    dataRuleBean.setDataRuleId(model.getDataRuleId());
                    dataRuleBean.setPermItemIds(model.getPermItem());
                    dataRuleBeanList.add(dataRuleBean);
                }

                for (RoleBdDataRuleEntryModel model : dataRuleEntry.getValue().getBdDataRuleMap().values()) {
                    // Base-data rules need both a rule id and a property key to be sent.
                    if (HRStringUtils.isEmpty(model.getDataRuleId()) || HRStringUtils.isEmpty(model.getProperty())) {
                        continue;
                    }
                    BaseDataRuleBean baseDataRuleBean = new BaseDataRuleBean();
                    baseDataRuleBean.setBuCaFunc(buCaFunc);
                    baseDataRuleBean.setAppId(appId);
                    baseDataRuleBean.setEntityNumber(entityNumber);
                    baseDataRuleBean.setDataRuleId(model.getDataRuleId());
                    baseDataRuleBean.setPropertyKey(model.getProperty());
                    baseDataRuleBean.setPropertyEntityNumber(model.getBusinessObject());
                    baseDataRuleBeanList.add(baseDataRuleBean);
                }

            }
        }
    }

    /**
     * Field permission keys use "@" rather than "#": "a1@e1" gives app "a1" and entity "e1". A ban
     * flag is true only for the string "1"; "0", empty or null give false. One bean is produced
     * per field model, so an entity with no field models contributes nothing.
     */
    private static List<FieldPermBean> assembleFieldPermData(Map<String, UserRoleFieldPermInfo> fieldPermData) {
        List<FieldPermBean> fieldPermBeanList = new ArrayList<>();
        for (Map.Entry<String, UserRoleFieldPermInfo> entry : fieldPermData.entrySet()) {
            String appId = entry.getKey().split("@")[0];
            String entityNumber = entry.getKey().split("@")[1];
            for (FieldPermModel model : entry.getValue().getFieldPermModelList()) {
                FieldPermBean fieldPermBean = new FieldPermBean();
                fieldPermBean.setEntityNumber(entityNumber);
                fieldPermBean.setAppId(appId);
                fieldPermBean.setPropertyKey(model.getFiledNum());
                fieldPermBean.setPropertyName(model.getFiledName());
                fieldPermBean.setBanRead(HRStringUtils.equals("1", model.getIsBanRead()));
                fieldPermBean.setBanWrite(HRStringUtils.equals("1", model.getIsBanWrite()));
                fieldPermBeanList.add(fieldPermBean);
            }
        }
        return fieldPermBeanList;
    }

    /**
     * Creates a role directly. The platform role is created first from roleBean, its id is written
     * back into roleBean, and commonSaveRole then stores function permissions and HR-side data
     * with isNew true. Because commonSaveRole signals failure with item1 true, any failure there
     * removes the just-created platform role through rollbackBosData4New. The result is (true,
     * null) on success, or (false, message) carrying the platform or commonSaveRole message.
     */
    @SuppressWarnings("rawtypes")
    public static Tuple<Boolean, String> newRole(String appId,
                                                    RoleContext roleContext,
                                                    RoleBean roleBean,
                                                    Set<Map<String, String>> originalFuncPermDataSet,
                                                    List<Map<String, String>> funcPermDataList,
                                                    Map<String, RoleDataPermModel> permDataMap,//hrbuca 维度
                                                    Map<String, Map<String, Object>> allHrBuCaMap,
                                                    Map<String, UserRoleFieldPermInfo> fieldPermData,// 字段权限
                                                    Set<String> assignedHrBuCaSet,
                                                    Map<String, Map<String, String>> assignedDim,
                                                    Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                    Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
                                                    Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                                    List<RoleOpenScopeBean> roleOpenScopeBeanList,
                                                    List<RoleAssignScopeBean> roleAssignScopeBeanList) {
        // Copying into a HashSet removes duplicate permission maps, which compare by content; this
        // set is the current side of the function permission diff.
        Set<Map<String, String>> curFuncPermDataSet = new HashSet<>(funcPermDataList);
        StringBuilder processInfo = new StringBuilder();
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setEnable(Boolean.TRUE);
        // Group and creation admin group stay unset when empty or "0", so "0" is treated as no
        // selection.
        if (HRStringUtils.isNotEmpty(roleBean.getGroup())
                && !HRStringUtils.equals("0", roleBean.getGroup())) {
            roleInfo.setGroupId(String.valueOf(roleBean.getGroup()));// 角色组
        }

        if (HRStringUtils.isNotEmpty(roleBean.getCreateAdminGroup())
                && !HRStringUtils.equals("0", roleBean.getCreateAdminGroup())) {
            roleInfo.setCreateAdminGrp(String.valueOf(roleBean.getCreateAdminGroup()));// 创建权限分组
        }

        roleInfo.setNum(roleBean.getNumber());// 编码
        roleInfo.setRemarkLocale(roleBean.getRemark());// 备注
        roleInfo.setLocaleName(roleBean.getName());// 名称
        roleInfo.setType(roleBean.getType());// 角色类型
        // The platform role always gets use scope "0"; the bean's own use scope is stored only on
        // the HR role row by saveHrBaseRoleInfo.
        roleInfo.setUseScope("0");
        // On refusal nothing else has been written yet, so returning the platform message needs no
        // rollback.
        if (!PermissionServiceHelper.newRole(roleInfo, processInfo)) {
            return Tuple.create(false, processInfo.toString());
        }
        // The platform call fills roleInfo's id, so it is read only after the call succeeds.
        roleBean.setId(roleInfo.getId());

        // For a new role commonSaveRole skips the member block that fills this map, so it stays
        // empty on this path.
        Map<String, Object> bosPrePareData4CustomDisable = new HashMap<>(16);

        Tuple<Boolean, String> commonSaveRoleResult = commonSaveRole(true, roleContext, roleBean, funcPermDataList,
                originalFuncPermDataSet, curFuncPermDataSet, permDataMap, allHrBuCaMap, fieldPermData,
                assignedHrBuCaSet,
                assignedDim, assignedEntityBuCaFuncMap, originalHrBuCaDim, assignedHrBuCaDim, roleOpenScopeBeanList,
                roleAssignScopeBeanList, bosPrePareData4CustomDisable);

        // item1 true is commonSaveRole's failure signal, the reverse of this method's own result.
        if (commonSaveRoleResult.item1) {
            rollbackBosData4New(roleInfo, processInfo);
            return Tuple.create(false, commonSaveRoleResult.item2);
        } else {
            return Tuple.create(true, null);
        }
    }

    /**
     * Sends a changed role to the "saveforop" operation with the same bean lists as newRoleForOp,
     * plus "mainObjectId" carrying the existing role id. The app id is not added to roleContext
     * here and roleBean's id is not touched. The result is (success, operation message).
     */
    @SuppressWarnings("rawtypes")
    public static Tuple<Boolean, String> modifyRoleForOp(DynamicObject item,
                                                           RoleContext roleContext,
                                                           RoleBean roleBean,
                                                           Set<Map<String, String>> originalFuncPermDataSet,
                                                           List<Map<String, String>> funcPermDataList,
                                                           Map<String, RoleDataPermModel> permDataMap,//hrbuca 维度
                                                           Map<String, Map<String, Object>> allHrBuCaMap,
                                                           Map<String, UserRoleFieldPermInfo> fieldPermData,// 字段权限
                                                           Set<String> assignedHrBuCaSet,
                                                           Map<String, Map<String, String>> assignedDim,
                                                           Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                           Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
                                                           Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                                           List<RoleOpenScopeBean> roleOpenScopeBeanList,
                                                           List<RoleAssignScopeBean> roleAssignScopeBeanList) {

        List<RoleDisabledAuthPropertyBean> roleDisabledAuthPropertyBeanList = new ArrayList<>();
        List<RoleBuOrgBean> roleBuOrgBeanList = new ArrayList<>();
        List<RoleDimBean> roleDimBeanList = new ArrayList<>();
        List<RoleExcludeDimBean> roleExcludeDimBeanList = new ArrayList<>();
        List<DataRuleBean> dataRuleBeanList = new ArrayList<>();
        List<BaseDataRuleBean> baseDataRuleBeanList = new ArrayList<>();
        // Same flattening as in newRoleForOp; the lists are fresh for each call.
        assembleCommon(permDataMap,roleDisabledAuthPropertyBeanList,roleBuOrgBeanList,roleDimBeanList,
                roleExcludeDimBeanList,dataRuleBeanList,baseDataRuleBeanList);

        OperationServiceImpl operationService = new OperationServiceImpl();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("tag_of_view", "true");
        // The existing id travels separately as well as inside the serialised role bean.
        operateOption.setVariableValue("mainObjectId", roleBean.getId());
        operateOption.setVariableValue("roleContext", SerializationUtils.toJsonString(roleContext));

        operateOption.setVariableValue("role", SerializationUtils.toJsonString(roleBean));

        operateOption.setVariableValue("funPerms", SerializationUtils.toJsonString(assembleFunPerms(funcPermDataList)));

        operateOption.setVariableValue("disabledAuthProperties", SerializationUtils.toJsonString(roleDisabledAuthPropertyBeanList));

        operateOption.setVariableValue("buOrgs", SerializationUtils.toJsonString(roleBuOrgBeanList));

        operateOption.setVariableValue("dimGrps", SerializationUtils.toJsonString(roleDimBeanList));
        operateOption.setVariableValue("excludeDimGrps", SerializationUtils.toJsonString(roleExcludeDimBeanList));

        operateOption.setVariableValue("dataRules", SerializationUtils.toJsonString(dataRuleBeanList));
        operateOption.setVariableValue("baseDataRules", SerializationUtils.toJsonString(baseDataRuleBeanList));

        operateOption.setVariableValue("fieldPerms", SerializationUtils.toJsonString(assembleFieldPermData(fieldPermData)));
        operateOption.setVariableValue("openScopes", SerializationUtils.toJsonString(roleOpenScopeBeanList));
        operateOption.setVariableValue("assignScopes", SerializationUtils.toJsonString(roleAssignScopeBeanList));
        operateOption.setVariableValue("assignedHrBuCaDim", SerializationUtils.toJsonString(assignedHrBuCaDim));
        operateOption.setVariableValue("assignedHrBuCaSet", SerializationUtils.toJsonString(assignedHrBuCaSet));

        OperationResult saveOperationResult = operationService.localInvokeOperation("saveforop",
                new DynamicObject[]{item}, operateOption);

        return Tuple.create(saveOperationResult.isSuccess(), saveOperationResult.getMessage());
    }

    /**
     * Saves a role edited on the form directly. Without an id the platform role is created first
     * and commonSaveRole runs as a new role; with an id it runs as a change, which also rebuilds
     * member user-role rows and diffs function permissions against originalFuncPermDataSet. On
     * either path a commonSaveRole failure triggers rollBack4Modify, which reverses the function
     * permission diff and restores platform user-role rows cached during the save. Success returns
     * true with a localised confirmation message.
     */
    @SuppressWarnings("rawtypes")
    public static Tuple<Boolean, String> modifyRole(RoleContext roleContext,
                                                    RoleBean roleBean,
                                                    Set<Map<String, String>> originalFuncPermDataSet,
                                                    List<Map<String, String>> funcPermDataList,
                                                    Map<String, RoleDataPermModel> permDataMap,//hrbuca 维度
                                                    Map<String, Map<String, Object>> allHrBuCaMap,
                                                    Map<String, UserRoleFieldPermInfo> fieldPermData,// 字段权限
                                                    Set<String> assignedHrBuCaSet,
                                                    Map<String, Map<String, String>> assignedDim,
                                                    Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                    Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
                                                    Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                                    List<RoleOpenScopeBean> roleOpenScopeBeanList,
                                                    List<RoleAssignScopeBean> roleAssignScopeBeanList) {

        // Built once and shared by the save and any rollback, so both compare exactly the same
        // current data.
        Set<Map<String, String>> curFuncPermDataSet = new HashSet<>(funcPermDataList);

        StringBuilder processInfo = new StringBuilder();

        // An empty id means the role exists only on the form so far.
        if (HRStringUtils.isEmpty(roleBean.getId())) {
            Tuple<String, String> newRoleResult = newRole(roleBean);
            // The private newRole signals failure with a null id and puts the platform message in
            // item2.
            if (HRStringUtils.isEmpty(newRoleResult.item1)) {
                return Tuple.create(false, newRoleResult.item2);
            }

            Map<String, Object> bosPrePareData4CustomDisable = new HashMap<>(16);
            // Scratch maps passed to both the save and the rollback; rollBack4Modify reads
            // "bosOriginalData" and "bosCurrentData" from them to restore platform user-role rows.
            Map<String, Object> bosPrePareData4CustomEnable = new HashMap<>(16);
            Tuple<Boolean, String> commonSaveRoleResult = commonSaveRole(true, roleContext, roleBean, funcPermDataList,
                    originalFuncPermDataSet, curFuncPermDataSet, permDataMap, allHrBuCaMap, fieldPermData,
                    assignedHrBuCaSet,
                    assignedDim, assignedEntityBuCaFuncMap, originalHrBuCaDim, assignedHrBuCaDim, roleOpenScopeBeanList,
                    roleAssignScopeBeanList, bosPrePareData4CustomDisable);

            if (commonSaveRoleResult.item1) {
                rollBack4Modify(roleBean, processInfo, originalFuncPermDataSet, curFuncPermDataSet,
                        bosPrePareData4CustomDisable, bosPrePareData4CustomEnable);
                RoleInfo newRoleInfo = new RoleInfo();
                newRoleInfo.setId(roleBean.getId());
                rollbackBosData4New(newRoleInfo, processInfo);
                roleBean.setId(null);
                return Tuple.create(false, commonSaveRoleResult.item2);
            }

        } else {

            Map<String, Object> bosPrePareData4CustomDisable = new HashMap<>(16);
            Map<String, Object> bosPrePareData4CustomEnable = new HashMap<>(16);
            Tuple<Boolean, String> commonSaveRoleResult = commonSaveRole(false, roleContext, roleBean, funcPermDataList,
                    originalFuncPermDataSet, curFuncPermDataSet, permDataMap, allHrBuCaMap, fieldPermData,
                    assignedHrBuCaSet, assignedDim, assignedEntityBuCaFuncMap,
                    originalHrBuCaDim, assignedHrBuCaDim, roleOpenScopeBeanList,
                    roleAssignScopeBeanList, bosPrePareData4CustomDisable);
            // item1 true from commonSaveRole marks failure, the reverse of this method's own
            // result.
            if (commonSaveRoleResult.item1) {
                rollBack4Modify(roleBean, processInfo, originalFuncPermDataSet, curFuncPermDataSet,
                        bosPrePareData4CustomDisable, bosPrePareData4CustomEnable);
                return Tuple.create(false, commonSaveRoleResult.item2);
            }

        }
        // Reached only when commonSaveRole reported no failure on either branch.
        return Tuple.create(true, ResManager.loadKDString("保存成功", "SaveRoleServiceHelper_1",
                "hrmp-hrcs-business"));
    }



    /**
     * Creates the platform role for modifyRole. Unlike the public newRole it copies the group
     * whenever it is non-null and always sets the creation admin group from its string form,
     * without treating empty or "0" as no selection. Returns (roleId, null) and sets roleBean's id
     * on success, or (null, platform message) on failure.
     */
    private static Tuple<String, String> newRole(RoleBean roleBean) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setEnable(Boolean.TRUE);
        roleInfo.setGroupId(roleBean.getGroup() == null ? null : String.valueOf(roleBean.getGroup()));// 角色组
        roleInfo.setNum(roleBean.getNumber());// 编码
        roleInfo.setRemarkLocale(roleBean.getRemark());// 备注
        roleInfo.setLocaleName(roleBean.getName());// 名称
        roleInfo.setType(roleBean.getType());// 角色类型
        roleInfo.setUseScope("0");
        roleInfo.setCreateAdminGrp(String.valueOf(roleBean.getCreateAdminGroup()));
        StringBuilder processInfo = new StringBuilder();
        if (!PermissionServiceHelper.newRole(roleInfo, processInfo)) {
            return Tuple.create(null, processInfo.toString());
        }

        String roleId = roleInfo.getId();
        roleBean.setId(roleId);
        return Tuple.create(roleId, null);
    }

    /**
     * Makes the current function permissions and data permissions in the page cache the new
     * original baseline, so later diffs against the original sets start from the state just saved.
     */
    public static void updatePermCache(IFormView formView) {
        PermPageCacheUtil permPageCacheUtil = new PermPageCacheUtil(formView.getPageCache());
        permPageCacheUtil.setOriginalFuncPermDataList(permPageCacheUtil.getFuncPermDataList());
        permPageCacheUtil.setOriginalDataPerm(permPageCacheUtil.getAllDataPerm());
    }



    /**
     * 公共接口，新增或者修改
     */
    @SuppressWarnings("rawtypes")
    private static Tuple<Boolean, String> commonSaveRole(boolean isNew, RoleContext roleContext,
                                                         RoleBean roleBean,
                                                         List<Map<String, String>> funcPermDataList,
                                                         Set<Map<String, String>> originalFuncPermDataSet,
                                                         Set<Map<String, String>> curFuncPermDataSet,
                                                         Map<String, RoleDataPermModel> permDataMap,//hrbuca 维度
                                                         Map<String, Map<String, Object>> allHrBuCaMap,
                                                         Map<String, UserRoleFieldPermInfo> fieldPermData,// 字段权限
                                                         Set<String> assignedHrBuCaSet,
                                                         Map<String, Map<String, String>> assignedDim,
                                                         Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                                         Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
                                                         Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                                         List<RoleOpenScopeBean> roleOpenScopeBeanList,
                                                         List<RoleAssignScopeBean> roleAssignScopeBeanList,
                                                         Map<String, Object> bosPrePareData4CustomDisable) {
        // Shared body of new and changed saves; item1 true means failure. Order matters: function
        // permissions first, then the completeness check of data rules and field permissions, then
        // for a changed role the member user-role rows in their own transactions, then all HR-side
        // tables in one transaction, and finally the change log when nothing failed. The caller's
        // bosPrePareData4CustomDisable collects the platform rows replaced here so rollBack4Modify
        // can restore them.
        String roleId = roleBean.getId();

        // 保存角色的功能权限
        Tuple<Boolean, String> saveFuncPermResult = saveFuncPerm(roleId, isNew, funcPermDataList,
                originalFuncPermDataSet, curFuncPermDataSet);
        // A failed function permission save stops before anything else is written; the platform
        // text is replaced by a fixed localised message.
        if (!saveFuncPermResult.item1) {
            return Tuple.create(true, ResManager.loadKDString("功能权限保存失败。",
                    "SaveRoleServiceHelper_2", "hrmp-hrcs-business"));
        }

        // 校验数据权限、字段权限是否配置完整
        Tuple<Boolean, String> checkDataRuleResult = checkDataRule(permDataMap, allHrBuCaMap, fieldPermData);
        // checkDataRule also uses item1 true for a problem, so its result is returned as is;
        // function permissions are already saved at this point and are left for the caller's
        // rollback.
        if(checkDataRuleResult.item1) {
            return checkDataRuleResult;
        }

        // Set by any failing transaction below; it decides whether the change log is written.
        boolean fail = false;

        HRBaseServiceHelper userRoleHelper = new HRBaseServiceHelper(ENTITY_HBSS_USERROLE);
        // Filled by buildBosRoleMemberData with the HR user-role delete filter and replacement
        // rows, then consumed in the HR transaction further down.
        Map<String, Object> hrPrePareData4CustomDis = new HashMap<>(16);
        // Both stay empty for a new role and when no card function was removed, which skips the
        // matching delete and replace steps later.
        QFilter[] delMemberHrBuFilters = new QFilter[0];
        Object[] bosUserRoleArr = new Object[0];

        //待删除的buCaFunc的set
        Set<Long> delBuCaFuncSet = new HashSet<>(16);

        // The before snapshot is filled only for a changed role; for a new role the log compares
        // against an empty model.
        RoleInfoLogModel beforeRoleInfoLogModel = new RoleInfoLogModel();
        if (!isNew) {
            RolePermLogServiceHelper.setPermLogDataByRoleId(beforeRoleInfoLogModel, originalFuncPermDataSet, roleId);
        }

        // For a changed role, members with personalised permissions (customenable "1") keep their
        // own platform rows per card function; rows for card functions no longer assigned to the
        // role are deleted here.
        if (!isNew) {
            // 处理被移除的业务卡片功能对应的个性化成员权限
            Set<Long> hrBuCaFuncSet = assignedHrBuCaSet.stream().map(Long::valueOf)
                    .collect(Collectors.toSet());

            HRBaseServiceHelper userRoleRelatHelper = new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
            // 原有的BuCaFuncId
            DynamicObject[] rolebucafuncArr = PermDBServiceHelper.roleBucafuncDBService.load("hrbucafunc",
                    new QFilter[] { new QFilter("role", QCP.equals, roleId) });

            // Card functions stored for the role before this save; the difference with the
            // assigned set gives those removed, e.g. stored {11, 12} and assigned {12} leave {11}.
            Set<Long> orginalHrBuCaFuncSet = Arrays.stream(rolebucafuncArr).map(item -> item.getLong(HRBUCAFUNC))
                    .collect(Collectors.toSet());

            // 求出需要删除的BuCaFuncId
            Sets.SetView<Long> delHrBuCaFuncView = Sets.difference(orginalHrBuCaFuncSet, hrBuCaFuncSet);
            delHrBuCaFuncView.copyInto(delBuCaFuncSet);

            if (!CollectionUtils.isEmpty(delBuCaFuncSet)) {
                // 有需要删除的BuCaFuncId时，才在已分配的bos数据里处理成员权限
                DynamicObject[] userRoleRelat = userRoleRelatHelper.load(
                        new QFilter[] { new QFilter("role", QCP.equals, roleId),
                                new QFilter(FIELD_CUSTOM_ENABLE, QCP.equals, "1")
                        });

                // 如果没有个性化成员就不走下面了
                if (userRoleRelat != null && userRoleRelat.length > 0) {

                    // Ids of the personalised relations; hrcs_userrole rows point to them through
                    // "userrolerealt".
                    Set<Long> userRoleRelatIdSet = Arrays.stream(userRoleRelat).map(item -> item.getLong("id"))
                            .collect(Collectors.toSet());

                    DynamicObject[] hrUserRole = userRoleHelper.load("userrolepf",
                            new QFilter[] { new QFilter("userrolerealt", QCP.in, userRoleRelatIdSet),
                                    new QFilter("bucafunc", QCP.in, delBuCaFuncSet) });

                    // The linked platform user-role ids are read through each HR row's
                    // "userrolepf" reference.
                    Set<String> userRolePfidSet = Arrays.stream(hrUserRole)
                            .map(item -> item.getString("userrolepf.id")).collect(Collectors.toSet());

                    HRBaseServiceHelper userRolePfHelper = new HRBaseServiceHelper(PERM_USERROLE);
                    DynamicObject[] bosUserRole = userRolePfHelper.load(
                            "user,org,role,includesuborg,source,bizroleid,dimtype,starttime,endtime",
                            new QFilter[] { new QFilter("id", QCP.in, userRolePfidSet) });

                    // The rows are loaded with their fields before deletion so rollBack4Modify can
                    // save them back if a later step fails.
                    if (Objects.nonNull(bosUserRole) && bosUserRole.length > 0) {

                        // 缓存已存在的原始数据,用于事务异常时回滚
                        bosPrePareData4CustomDisable.put("bosOriginalData", bosUserRole);

                        // The same member and card function filter is kept to delete the matching
                        // HR user-role rows later, inside the HR transaction.
                        delMemberHrBuFilters = new QFilter[] {
                                new QFilter("bucafunc", QCP.in, delBuCaFuncSet),
                                new QFilter("userrolerealt", QCP.in, userRoleRelatIdSet) };
                        if (!CollectionUtils.isEmpty(userRolePfidSet)) {
                            // A failed delete marks this transaction for rollback and ends the
                            // save at once with a failure result; the cached originals remain in
                            // the scratch map.
                            try (TXHandle txSysHandle = TX.required()) {
                                try {
                                    userRolePfHelper.deleteByFilter(
                                            new QFilter[] { new QFilter("id", QCP.in, userRolePfidSet) });
                                } catch (Exception ex) {
                                    txSysHandle.markRollback();
                                    LOGGER.info("commonSaveRole delete perm_userrole fail", ex);
                                    fail = true;
                                }
                            }
                            if (fail) {
                                return Tuple.create(true, "commonSaveRole delete perm_userrole fail");
                            }
                        }
                    }

                }
            }

            // Prepares platform and HR user-role rows for members without personalised permissions
            // (customenable "0"), one per member, card function and organisation, and records
            // filters, new rows and originals in the two scratch maps.
            buildBosRoleMemberData(roleId, permDataMap, hrPrePareData4CustomDis, bosPrePareData4CustomDisable);
            // "bosDelFilters" is present only when such members exist; otherwise it is null and
            // the relation array defaults to empty, which skips the delete below.
            QFilter[] bosDelFilters = (QFilter[]) bosPrePareData4CustomDisable.get("bosDelFilters");
            DynamicObjectCollection bosCurrentData = (DynamicObjectCollection) bosPrePareData4CustomDisable
                    .getOrDefault("bosCurrentData", new DynamicObjectCollection());

            DynamicObject[] userRoleRelat = (DynamicObject[])bosPrePareData4CustomDisable.getOrDefault("userRoleRelat",
                    new DynamicObject[0]);
            // A new transaction separate from any the caller holds; a failure here marks rollback
            // and sets fail, and the HR transaction below still runs.
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // The platform role's base fields are rewritten here, so name, number or group
                    // changes reach perm_role even when the role has no member.
                    saveRoleBaseInfo(roleId, roleBean);
                    if (!ObjectUtils.isEmpty(userRoleRelat)) {
                        PERM_USERROLE_HELPER.deleteByFilter(bosDelFilters);
                    }

                    if (!CollectionUtils.isEmpty(bosCurrentData)) {
                        // The returned array doubles as a signal: HR user-role rows are replaced
                        // later only when this save returned rows.
                        bosUserRoleArr = PERM_USERROLE_HELPER.save(bosCurrentData);
                    }

                    LOGGER.info("Save role user_assign_license start. role:{}", roleId);
                    // Licence assignment follows a system parameter; when it is off only a log
                    // line is written.
                    if(!PermCheckUtil.getSysParamAutoAssignLicense()){
                        LOGGER.info("Save role user_assign_license end. system parameter [enablepermtolic] is false. Not need to assign license.");
                    }else {
                        // Licences are requested for the apps and entities the role now covers,
                        // for the non-personalised members only.
                        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(roleId));
                        List<Long> userIds = Arrays.stream(userRoleRelat).map(relat -> relat.getLong("user.id")).collect(Collectors.toList());
                        Map<String, Object> assignLicenseResult = LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIds, appEntityMap);
                        LOGGER.info("Save role user_assign_license end. role:{},userIds:{},result:{}", roleId, userIds, assignLicenseResult);
                    }
                } catch (Exception ex) {
                    LOGGER.error("commonSaveRole save userRole or relation fail.", ex);
                    tx.markRollback();
                    fail = true;
                }
            }
        }

        String msg = "";

        // All HR-side writes share this transaction, so any exception rolls every one of them back
        // and sets a localised failure message.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 修改角色时，同步更新成员的HR用户角色数据
                if (!isNew) {

                    // Deletes the HR user-role rows of personalised members for the removed card
                    // functions, matching the platform rows deleted earlier.
                    if (delMemberHrBuFilters.length > 0) {
                        userRoleHelper.deleteByFilter(delMemberHrBuFilters);
                    }

                    // Null when the role had no non-personalised members; the guard below then
                    // keeps it from being used.
                    QFilter[] hrDelFilters = (QFilter[]) hrPrePareData4CustomDis.get("hrDelFilters");

                    DynamicObjectCollection userRoles = (DynamicObjectCollection) hrPrePareData4CustomDis
                            .get("hrCurrentData");

                    // bosUserRoleArr不为空，表示成员角色关联保存成功，可以删除原来记录
                    if (!ObjectUtils.isEmpty(bosUserRoleArr) && !CollectionUtils.isEmpty(userRoles)) {
                        USER_ROLE_HELPER.deleteByFilter(hrDelFilters);
                        USER_ROLE_HELPER.save(userRoles);
                    }
                }

                // Runs for both new and changed roles and rewrites every HR-side role table.
                saveHrRoleData(roleId, roleContext, roleBean, roleOpenScopeBeanList, roleAssignScopeBeanList,
                        isNew, permDataMap,fieldPermData,assignedHrBuCaSet, funcPermDataList, assignedDim,
                        assignedEntityBuCaFuncMap, originalHrBuCaDim, assignedHrBuCaDim, originalFuncPermDataSet,
                        curFuncPermDataSet);

            } catch (Exception ex) {
                txHandle.markRollback();
                msg = ResManager.loadKDString("数据保存失败", "SaveRoleServiceHelper_3",
                        "hrmp-hrcs-business");
                LOGGER.info("commonSaveRole save hrdata of permrole fail : {}", (Object) ex);
                fail = true;
            }
        }

        // The after snapshot is read back from stored data, so the log reflects what was actually
        // saved.
        if (!fail) {

            // 记录角色权限变更日志
            RoleInfoLogModel afterRoleInfoLogModel = new RoleInfoLogModel();
            RolePermLogServiceHelper.setPermLogDataByRoleId(afterRoleInfoLogModel,
                    new HashSet<>(funcPermDataList), roleId);

            // Operation type precedence is copy over add over modify; a copied role saved as new
            // is logged as "copy".
            boolean isCopy = HRStringUtils.equals("1", roleContext.getString("copy"));

            String opType = "modify";
            // 新增角色操作记录
            if (isNew) {
                opType = "add";
            }
            //复制角色操作记录
            if (isCopy) {
                opType = "copy";
            }
            PermLogService.initPermLog(opType, beforeRoleInfoLogModel, afterRoleInfoLogModel, roleId);
        }

        // item1 reports whether a transaction failed; msg is empty unless the HR transaction set it.
        return Tuple.create(fail, msg);
    }

    /**
     * Appends to the set under mapKey, creating an insertion-ordered set on first use; a repeated
     * value is kept once, so an entity reported twice under one card function appears once in the
     * message.
     */
    private static void putToSetOfMap(Map<String,Set<String>> map,String mapKey,String listValue){
        Set<String> list = map.get(mapKey);
        if(list==null){
            list=Sets.newLinkedHashSetWithExpectedSize(16);
            map.put(mapKey,list);
        }
        list.add(listValue);
    }


    /**
     * Checks that every data rule has permission items and a rule id, every base-data rule has a
     * rule id, and every field permission has both ban flags. item1 true means a problem was found
     * and item2 holds the localised message. Data rule problems are reported before field
     * permission problems, and only for the first card function with problems. The "emptyFlag"
     * placeholder key is ignored in both rule maps, and empty input returns (false, null).
     */
    public static Tuple<Boolean, String> checkDataRule(Map<String, RoleDataPermModel> permDataMap,
                                                      Map<String, Map<String, Object>> allHrBuCaMap,
                                                      Map<String, UserRoleFieldPermInfo> fieldPermData){
        //map的key:功能卡片，map的value：单据名称
        Map<String, Set<String>> tipMap = Maps.newLinkedHashMapWithExpectedSize(16);

        // tipMap keeps insertion order, so the card function reported is the first one met in
        // permDataMap's iteration order.
        permDataMap.forEach((buCaFun,roleDataPermModel)->{
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = roleDataPermModel.getAppEntity2DataRules();
            appEntity2DataRules.forEach((entity,roleDataRuleMainModel)->{
                Map<String, RoleDataRuleEntryModel> dataRuleMap = roleDataRuleMainModel.getDataRuleMap();
                Map<String, RoleBdDataRuleEntryModel> bdDataRuleMap = roleDataRuleMainModel.getBdDataRuleMap();
                dataRuleMap.forEach((key,roleDataRuleEntryModel)->{
                    if("emptyFlag".equals(key)){
                        return;
                    }
                    List<String> permItem = roleDataRuleEntryModel.getPermItem();
                    String dataRuleId = roleDataRuleEntryModel.getDataRuleId();
                    // Either a missing permission item list or a missing rule id counts as
                    // incomplete.
                    if(CollectionUtils.isEmpty(permItem) ||HRStringUtils.isEmpty(dataRuleId)){
                        // allHrBuCaMap must hold an entry with "name" for every card function in
                        // permDataMap; the entity's display name comes from the metadata cache
                        // through the rule's business object number.
                        String bucaFuncName = (String)allHrBuCaMap.get(buCaFun).get("name");
                        String entityName = EntityMetadataCache.getDataEntityType(roleDataRuleEntryModel.getBusinessObject())
                                .getDisplayName().getLocaleValue();
                        // Each entity name is wrapped in quotation marks by the resource format,
                        // so E1 becomes “E1”.
                        String listValue = ResManager.loadKDString("“%s”", "RoleServiceHelper_15",
                                "hrmp-hrcs-business",entityName);
                        putToSetOfMap(tipMap, bucaFuncName, listValue);
                    }
                });

                bdDataRuleMap.forEach((key,roleBdDataRuleEntryModel)->{
                    if("emptyFlag".equals(key)){
                        return;
                    }
                    String dataRuleId = roleBdDataRuleEntryModel.getDataRuleId();
                    if(HRStringUtils.isEmpty(dataRuleId)){
                        String bucaFuncName = (String)allHrBuCaMap.get(buCaFun).get("name");
                        String entityName = EntityMetadataCache.getDataEntityType(roleBdDataRuleEntryModel.getBusinessObject())
                                .getDisplayName().getLocaleValue();
                        String listValue = ResManager.loadKDString("“%s”", "RoleServiceHelper_15",
                                "hrmp-hrcs-business",entityName);
                        putToSetOfMap(tipMap, bucaFuncName, listValue);
                    }
                });
            });

        });
        if(!CollectionUtils.isEmpty(tipMap)){
            String entityNameSplitter =ResManager.loadKDString("、", "RoleServiceHelper_14",
                    "hrmp-hrcs-business");
            // Only the first entry is used: with tipMap {F1: {“E1”, “E2”}, F2: {“E3”}} the message
            // names F1 with “E1” and “E2” joined by the localised separator, and F2 is not
            // mentioned.
            Map.Entry<String, Set<String>> entry = tipMap.entrySet().iterator().next();
            String entityNames = Joiner.on(entityNameSplitter).skipNulls().join(entry.getValue());
            String message=String.format(Locale.ROOT,ResManager.loadKDString("“%1$s”下“%2$s”的数据规则或基础资料范围未完整配置，请检查。","RoleServiceHelper_13",
                    "hrmp-hrcs-business"),entry.getKey(), entityNames);
            return Tuple.create(true, message);
        }
        // Runs only when all data rules are complete; the first field with either flag empty ends
        // the check.
        for (Map.Entry<String, UserRoleFieldPermInfo> tempMap : fieldPermData.entrySet()) {
            UserRoleFieldPermInfo userRoleFieldPermInfo = tempMap.getValue();
            List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();
            for(FieldPermModel field : fieldList) {
                if(HRStringUtils.isEmpty(field.getIsBanRead()) ||
                        HRStringUtils.isEmpty(field.getIsBanWrite())) {
                    return Tuple.create(true, ResManager.loadKDString("角色字段权限未完整配置，请检查。",
                            "RoleServiceHelper_16",
                            "hrmp-hrcs-business"));
                }
            }
        }


        return Tuple.create(false, null);
    }

    /**
     * Undoes a new role whose later save steps failed: the role info is marked disabled and the
     * platform role is deleted through PermissionServiceHelper, with its messages appended to
     * processInfo.
     */
    private static void rollbackBosData4New(RoleInfo roleInfo, StringBuilder processInfo) {
        roleInfo.setEnable(false);
        HRBaseServiceHelper bosRoleHelper = new HRBaseServiceHelper("perm_role");
        DynamicObject bosRole = bosRoleHelper.queryOne(roleInfo.getId());
        bosRole.set("enable", "0");
        PermissionServiceHelper.deleteRole(roleInfo, processInfo);
    }

    /**
     * Copies the editable base fields of roleBean onto the existing perm_role row and saves it;
     * the row must already exist. Use scope is always written as "0", matching how the platform
     * role is created. rollBack4Modify calls it as well, with the same bean.
     */
    private static void saveRoleBaseInfo(String roleId, RoleBean roleBean){
        // 保存角色基本信息
        HRBaseServiceHelper bosRoleHelp = new HRBaseServiceHelper("perm_role");
        DynamicObject dObj = bosRoleHelp.queryOne(roleId);

        dObj.set("modifier", roleBean.getModifier());
        dObj.set("modifytime", roleBean.getModifyTime());
        dObj.set("number", roleBean.getNumber());
        dObj.set("name", roleBean.getName());
        dObj.set("roletype", roleBean.getType());
        dObj.set("group", roleBean.getGroup());
        dObj.set("remark", roleBean.getRemark());
        dObj.set("usescope", "0");
        dObj.set("createadmingrp", roleBean.getCreateAdminGroup());
        bosRoleHelp.saveOne(dObj);
    }

    /**
     * Writes all HR-side role tables in a fixed order inside the caller's transaction. Each step
     * deletes the role's rows in its table and writes the new set, so saving replaces rather than
     * merges. Use scopes are rewritten only for a new role or when roleContext sets
     * "needValidateUseScope" to "true". Excluded dimensions must follow saveDimData, because they
     * keep only the dimension and card function pairs it returns.
     */
    private static void saveHrRoleData(String roleId, RoleContext roleContext, RoleBean roleBean, List<RoleOpenScopeBean> roleOpenScopeBeanList, List<RoleAssignScopeBean> roleAssignScopeBeanList, boolean isNew, Map<String, RoleDataPermModel> permDataMap, Map<String, UserRoleFieldPermInfo> fieldPermData, Set<String> assignedHrBuCaSet, List<Map<String, String>> funcPermDataList, Map<String, Map<String, String>> assignedDim, Map<String, Map<String, String>> assignedEntityBuCaFuncMap, Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim, Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim, Set<Map<String, String>> originalFuncPermDataSet, Set<Map<String, String>> curFuncPermDataSet) {

        saveHrBaseRoleInfo(roleId, roleBean, isNew);

        String needValidateUseScope = roleContext.getString("needValidateUseScope");
        if(isNew || HRStringUtils.equals("true", needValidateUseScope)) {
            saveRoleUseScope(roleId, roleBean, roleOpenScopeBeanList, roleAssignScopeBeanList, isNew);
        }

        saveHrBu(roleId, permDataMap);
        saveHrBuFunc(roleId, assignedHrBuCaSet);

        Set<String> dimBuSet = saveDimData(roleId, roleContext, permDataMap, funcPermDataList, assignedDim, assignedEntityBuCaFuncMap, isNew,
                originalHrBuCaDim, assignedHrBuCaDim, originalFuncPermDataSet, curFuncPermDataSet);
        saveReDimData(roleId,permDataMap,dimBuSet);
        saveRoleDataRule(roleId, permDataMap);
        saveRoleFieldPerm(roleId, fieldPermData);
    }

    /**
     * Replaces the role's excluded dimension groups with one header per non-empty group and card
     * function and one entry per excluded value. A dimension is kept only when its
     * "dimId#buCaFuncId" pair is in dimBuSet and it has values; a group left without entries is
     * not saved.
     */
    private static void saveReDimData(String roleId, Map<String, RoleDataPermModel> permDataMap, Set<String> dimBuSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_roleexdimgrp");
        QFilter[] delFilters = { new QFilter("role", "=", roleId) };
        helper.deleteByFilter(delFilters);
        DynamicObjectCollection col = new DynamicObjectCollection();
        for (Map.Entry<String, RoleDataPermModel> entry : permDataMap.entrySet()) {
            RoleDataPermModel roleDataPermModel = entry.getValue();
            String buCaFuncId = entry.getKey();
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getReDimGroupMap();
            // Groups are sorted twice; the second sort is stable, so they end up ordered by seq
            // and then by key: {"b": seq 1, "a": seq 1, "c": seq 0} comes out as c, a, b. Indexes
            // start at 1 per card function.
            AtomicInteger seq = new AtomicInteger(1);
            // 分组按key及seq排序
            for (Map.Entry<String, DimGrpModel> dimGroupEntry : dimGroupMap.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .sorted((o1, o2) -> Comparator.comparingInt(DimGrpModel::getSeq)
                            .compare(o1.getValue(), o2.getValue())).collect(Collectors.toList())) {
                DimGrpModel dimGroup = dimGroupEntry.getValue();
                TreeMap<String, DimModel> dimMap = dimGroup.getDimMap();
                // Groups without dimensions are skipped before any row is built.
                if (null == dimMap || dimMap.isEmpty()) {
                    continue;
                }
                DynamicObject dimGrpDynamicObject = helper.generateEmptyDynamicObject();
                DynamicObjectCollection entryColl = helper.generateEmptyEntryCollection(dimGrpDynamicObject, "entry");
                dimGrpDynamicObject.set("role",roleId);
                dimGrpDynamicObject.set("bucafunc", buCaFuncId);
                dimGrpDynamicObject.set("index", seq.get());
                dimGrpDynamicObject.set("createtime", new Date());
                for (Map.Entry<String, DimModel> dim : dimMap.entrySet()) {
                    DimModel dimModel = dim.getValue();
                    String dimBuCaKey = dimModel.getDimId() + "#" + buCaFuncId;
                    if (!dimBuSet.contains(dimBuCaKey) || CollectionUtils.isEmpty(dimModel.getDimValues())) {
                        continue; // 这里如果这个数据的卡片分组没保存分组下面的维度值不生效
                    }
                    fillReDimGrpEntry(helper, entryColl, dim);

                }
                // Only saved groups advance the index, so stored indexes have no gaps.
                if (!entryColl.isEmpty()) {
                    col.add(dimGrpDynamicObject);
                    seq.incrementAndGet();
                }
            }
        }
        helper.save(col);
    }

    /**
     * Rewrites who may use the role. For a changed role both open-scope and assign-scope rows are
     * deleted first; then use scope "0" writes nothing, "2" writes one open-scope row per admin
     * group, and any other value writes one assign-scope row per admin group with its modifiable
     * flag. The delete filters differ: open-scope rows match on "roleid", assign-scope rows on
     * "roleid.id".
     */
    private static void saveRoleUseScope(String roleId, RoleBean roleBean, List<RoleOpenScopeBean> roleOpenScopeBeanList, List<RoleAssignScopeBean> roleAssignScopeBeanList, boolean isNew) {
        HRBaseServiceHelper openServiceHelper = new HRBaseServiceHelper("hrcs_roleopenscope");
        HRBaseServiceHelper assignServiceHelper = new HRBaseServiceHelper("hrcs_roleassignscope");

        if (!isNew) {
            // 修改角色时先删除原有的使用范围
            openServiceHelper.deleteByFilter(new QFilter[]{new QFilter("roleid", QCP.equals, roleId)});
            assignServiceHelper.deleteByFilter(new QFilter[]{new QFilter("roleid.id", QCP.equals, roleId)});
        }

        // For a new role nothing was deleted, so "0" simply leaves both tables without rows for
        // it.
        if (HRStringUtils.equals("0", roleBean.getUseScope())) {
            return;
        }

        if (HRStringUtils.equals("2", roleBean.getUseScope())) {
            // The array is sized from the list, so an empty list gives an empty save.
            DynamicObject[] toSaveRows = new DynamicObject[roleOpenScopeBeanList.size()];
            for (int index = 0; index < roleOpenScopeBeanList.size(); index++) {
                RoleOpenScopeBean dy = roleOpenScopeBeanList.get(index);
                DynamicObject temp = openServiceHelper.generateEmptyDynamicObject();
                temp.set("roleid", roleId);
                temp.set("admingroup", dy.getAdminGroupId());
                toSaveRows[index] = temp;
            }
            openServiceHelper.save(toSaveRows);
        } else {
            DynamicObject[] toSaveRows = new DynamicObject[roleAssignScopeBeanList.size()];
            for (int index = 0; index < roleAssignScopeBeanList.size(); index++) {
                RoleAssignScopeBean dy = roleAssignScopeBeanList.get(index);
                DynamicObject temp = assignServiceHelper.generateEmptyDynamicObject();
                temp.set("roleid", roleId);
                temp.set("admingroup", dy.getAdminGroupId());
                temp.set("ismodifiable", dy.isModifiable());
                toSaveRows[index] = temp;
            }
            assignServiceHelper.save(toSaveRows);
        }
    }

    /**
     * For personalised members, deletes their own data rules on app and entity pairs the role's
     * function permissions no longer cover. Pairs come from compareDelAppEntity and are matched
     * against the rule's "app" and "entitytype" joined without a separator, the same form that
     * method produces.
     */
    private static void handleMemberDataRule(Set<Map<String, String>> originalFuncPermDataSet,
                                             Set<Map<String, String>> curFuncPermDataSet, DynamicObjectCollection hrCustomEnableUserRoleRelats) {
        Set<String> appEntitySet = compareDelAppEntity(originalFuncPermDataSet, curFuncPermDataSet);


        Set<Long> userRoleRelatIds = hrCustomEnableUserRoleRelats.stream().map(item -> item.getLong("id"))
                .collect(Collectors.toSet());

        // Loads only id, app and entity for all rules of the given relations; the match is made in
        // memory.
        DynamicObject[] userDataRules = HR_USER_DATARRLE_HELPER.queryOriginalArray("id,app,entitytype",
                new QFilter[] { new QFilter("userrolerelate", QCP.in, userRoleRelatIds) });
        List<Long> userDataRuleIds = new ArrayList<>(16);
        for (DynamicObject userDataRule : userDataRules) {
            String key = userDataRule.getString("app")+userDataRule.getString("entitytype");
            if(appEntitySet.contains(key)) {
                userDataRuleIds.add(userDataRule.getLong("id"));
            }
        }
        // 删除需要删除的成员数据规则
        if (!CollectionUtils.isEmpty(userDataRuleIds)) {
            HR_USER_DATARRLE_HELPER.delete(userDataRuleIds.toArray(new Long[0]));
        }
    }

    /**
     * Returns app and entity pairs present in the original function permissions but not the
     * current ones, each as appId followed directly by entityNumber: original {a1e1, a1e2} and
     * current {a1e1} give {a1e2}. The first set is built fresh, so removeAll does not touch the
     * inputs.
     */
    private static Set<String> compareDelAppEntity(Set<Map<String, String>> originalFuncPermDataSet,
                                            Set<Map<String, String>> curFuncPermDataSet) {
        // 原数据
        Set<String> originalAppEntity = originalFuncPermDataSet.stream().map(it -> it.get("appId") + it.get("entityNumber"))
                .collect(Collectors.toSet());

        Set<String> curAppEntity = curFuncPermDataSet.stream().map(it -> it.get("appId") + it.get("entityNumber"))
                .collect(Collectors.toSet());

        originalAppEntity.removeAll(curAppEntity);

        return originalAppEntity;
    }

    /**
     * Replaces the role's card function rows with one row per assigned id. Rows are built before
     * the delete and the save is skipped when the set is empty, which leaves the role with none.
     */
    private static void saveHrBuFunc(String roleId, Set<String> assignedHrBuCaSet) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolebucafunc");
        DynamicObjectCollection coll = new DynamicObjectCollection();
        assignedHrBuCaSet.forEach(hrBuCaFuncId -> {
            DynamicObject buCaFuncObj = PermDBServiceHelper.roleBucafuncDBService.generateEmptyDynamicObject();
            buCaFuncObj.set("role", roleId);
            buCaFuncObj.set(HRBUCAFUNC, hrBuCaFuncId);
            coll.add(buCaFuncObj);
        });

        PermDBServiceHelper.roleBucafuncDBService.deleteByFilter(new QFilter[]{new QFilter("role", QCP.equals, roleId)});
        if (!CollectionUtils.isEmpty(coll)) {
            PermDBServiceHelper.roleBucafuncDBService.save(coll);
        }
    }

    /**
     * Rebuilds the role's dimension groups and dimension rows from entity control settings. For
     * every entity in the function permissions it reads the controlled properties, keeps those
     * whose dimension is enabled and row-level, and maps "dimId#buCaFuncId" to the
     * "appId#entity#propKey" strings that use it. The returned key set decides which excluded
     * dimensions saveReDimData keeps. With no function permissions it returns an empty set at once
     * and leaves both tables as they were.
     */
    private static Set<String> saveDimData(String roleId, RoleContext roleContext, Map<String, RoleDataPermModel> permDataMap, List<Map<String, String>> funcPermDataList, Map<String, Map<String, String>> assignedDim, Map<String, Map<String, String>> assignedEntityBuCaFuncMap,
                                          boolean isNew, Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim, Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                          Set<Map<String, String>> originalFuncPermDataSet, Set<Map<String, String>> curFuncPermDataSet) {
        if (CollectionUtils.isEmpty(funcPermDataList)) {
            return Sets.newHashSet();
        }
        List<String> entityList = funcPermDataList.stream().map(item -> item.get("entityNumber"))
                .collect(Collectors.toList());
        QFilter[] filters = new QFilter[]{new QFilter(ENTITYTYPE, QCP.in, entityList)};

        HRBaseServiceHelper entityCtrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        // Each entity control row lists its properties with the dimension governing each one and
        // the app.
        DynamicObject[] dims = entityCtrlHelper.load("entitytype,entryentity.propkey,"
                + "entryentity.dimension,entryentity.ismust,bizapp", filters);
        // 业务实体与卡片(hrbucafun)组合
        Map<String, Set<String>> entityCtrlMap = Maps.newHashMapWithExpectedSize(16);

        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject dimObj : dims) {
            // The entity id read here is the key looked up in assignedEntityBuCaFuncMap.
            String entityType = dimObj.getString("entitytype.id");
            DynamicObjectCollection dimensionColl = dimObj.getDynamicObjectCollection("entryentity");
            dimensionColl.forEach(dimensionItem -> {
                // 跳过禁用或非行级的维度
                if (checkDimDisable(dimensionItem)) {
                    return;
                }

                DynamicObject dimension = dimensionItem.getDynamicObject("dimension");
                String propKey = dimensionItem.getString("propkey");
                // assignedEntityBuCaFuncMap maps an entity to app id and card function id;
                // entities absent there, and properties without a key, add nothing.
                Map<String, String> appBuMap = assignedEntityBuCaFuncMap.get(entityType);

                if (CollectionUtils.isEmpty(appBuMap) || HRStringUtils.isEmpty(propKey)) {
                    return;
                }
                appBuMap.forEach((appId, buCaFuncId) -> {

                    // Dimension 10, card function 20, app "a1", entity "e1" and property "org"
                    // give key "10#20" with value "a1#e1#org"; other properties governed by the
                    // same pair join the same set.
                    String dimBuCaKey = dimension.getString("id") + "#" + buCaFuncId;
                    String appEntityProp = appId + "#" + entityType + "#" + propKey;

                    Set<String> appEntityPropSet = entityCtrlMap.get(dimBuCaKey);

                    if (CollectionUtils.isEmpty(appEntityPropSet)) {
                        appEntityPropSet = Sets.newHashSetWithExpectedSize(16);
                    }
                    appEntityPropSet.add(appEntityProp);
                    entityCtrlMap.put(dimBuCaKey, appEntityPropSet);
                });

            });

        }

        QFilter[] delFilters = new QFilter[]{new QFilter("role", QCP.equals, roleId)};


        DynamicObjectCollection dimGrpCollection = new DynamicObjectCollection();
        // Setting "doNotSaveDimGrp" to "1" leaves the collection empty, so the delete below still
        // runs but nothing is written back.
        if (!HRStringUtils.equals("1", roleContext.getString("doNotSaveDimGrp"))) {
            buildDimGrpData(roleId, permDataMap, dimGrpCollection, entityCtrlMap);
        }
        // The role's dimension groups are deleted even when none are rebuilt.
        PermDBServiceHelper.roleDimGrpDBService.deleteByFilter(delFilters);
        if (!CollectionUtils.isEmpty(dimGrpCollection)) {
            PermDBServiceHelper.roleDimGrpDBService.save(dimGrpCollection);
        }

        Set<String> currentRoleDimSet = new HashSet<>(16);
        entityCtrlMap.forEach((key, valueSet) -> {
            // Only pairs present in assignedDim whose stored "buCaFuncId" equals the key's own
            // card function become role dimension rows; skipped pairs still count in the returned
            // set.
            String[] keyArray = key.split("#");
            String dimId = keyArray[0];
            String buCaFuncId = keyArray[1];

            // 维度未分配到该业务卡片功能时跳过
            if (assignedDim.get(dimId + "#" + buCaFuncId) == null) {
                return;
            }
            // 维度所属的业务卡片功能不一致时跳过
            if (!buCaFuncId.equals(assignedDim.get(dimId + "#" + buCaFuncId).get("buCaFuncId"))) {
                return;
            }

            String hrBuCaId = keyArray[1];
            // Records the pairs actually written, which handleMemberDimGrp compares with the
            // stored ones.
            currentRoleDimSet.add(dimId + "#" + hrBuCaId);
            // computeIfAbsent puts an empty model into the caller's permDataMap for a card
            // function that had none, so later steps in saveHrRoleData see that key too.
            RoleDataPermModel roleDataPermModel = permDataMap.computeIfAbsent(hrBuCaId,
                    tempKey -> new RoleDataPermModel());
            // 获取选中的维度禁用项
            Map<String, Set<String>> roleDimRelatDisableMap = roleDataPermModel.getRoleDimRelatDisableMap();

            DynamicObject dynamicObject = ROLE_DIM_HELPER.generateEmptyDynamicObject();
            dynamicObject.set("role", roleId);
            dynamicObject.set("dimension", dimId);
            dynamicObject.set("bucafunc", hrBuCaId);
            DynamicObjectCollection entryCollection = ROLE_DIM_HELPER.generateEmptyEntryCollection(dynamicObject,
                    "entry");
            // Entries are written only for disabled properties, each with enable "0"; a property
            // counts as disabled when the set for this dimension holds its "app#entity#propKey".
            valueSet.forEach(appEntityProp -> {
                String[] array = appEntityProp.split("#");
                Set<String> roleDimRelDisableSet = roleDimRelatDisableMap.get(dimId);
                if (roleDimRelDisableSet != null && roleDimRelDisableSet.contains(appEntityProp)) {
                    DynamicObject entry = ROLE_DIM_HELPER.generateEmptyEntryDynamicObject("entry");
                    entry.set("app", array[0]);
                    entry.set(ENTITYTYPE, array[1]);
                    entry.set("propkey", array[2]);
                    entry.set("enable", "0");
                    entryCollection.add(entry);
                }
            });

            collection.add(dynamicObject);
        });

        // 修改角色时，同步维护个性化成员的维度分组及数据规则
        if (!isNew) {
            // 原有的Dimension
            DynamicObjectCollection originalRoleDimColl = ROLE_DIM_HELPER.queryOriginalCollection("dimension,bucafunc",
                    new QFilter[]{new QFilter("role", QCP.equals, roleId)});

            // The stored dimension rows were read just above, before the delete further down, so
            // they still reflect the previous save; personalised members are updated only if the
            // role has any.
            DynamicObjectCollection hrCustomEnableUserRoleRelats = RELATION_HELPER.queryOriginalCollection("id",
                    new QFilter[] { new QFilter("role", QCP.equals, roleId),
                            new QFilter(FIELD_CUSTOM_ENABLE, QCP.equals, "1") });

            if (!CollectionUtils.isEmpty(hrCustomEnableUserRoleRelats)) {
                handleMemberDimGrp(originalHrBuCaDim, assignedHrBuCaDim, currentRoleDimSet, originalRoleDimColl,
                        hrCustomEnableUserRoleRelats);
                handleMemberDataRule(originalFuncPermDataSet, curFuncPermDataSet, hrCustomEnableUserRoleRelats);
            }
        }

        // The delete and save of role dimension rows come last so the comparison above can read
        // the old rows.
        ROLE_DIM_HELPER.deleteByFilter(delFilters);

        if (!CollectionUtils.isEmpty(collection)) {
            ROLE_DIM_HELPER.save(collection);
        }

        // The key set is a live view of entityCtrlMap and includes pairs skipped above for not
        // being assigned.
        return entityCtrlMap.keySet();
    }

    /**
     * Carries role dimension changes over to personalised members' own dimension groups. Pairs
     * removed from the role are stripped from members' group entries, and a group left with no
     * entries is deleted. Card functions present only in assignedHrBuCaDim get a new group per
     * member with one bare entry per dimension id.
     */
    private static void handleMemberDimGrp(Map<String, Map<String, Map<String, Object>>> originalHrBuCaDim,
                                          Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim,
                                          Set<String> currentRoleDimSet, DynamicObjectCollection originalRoleDimColl,
                                          DynamicObjectCollection hrCustomEnableUserRoleRelats) {

        Set<String> originalRoleDimSet = originalRoleDimColl.stream()
                .map(item -> item.getString("dimension") + "#" + item.getString("bucafunc")).collect(Collectors.toSet());

        // 求出被删除的维度
        Sets.SetView<String> delDimView = Sets.difference(originalRoleDimSet, currentRoleDimSet);
        // Added pairs only enable the update loop below; no entries are created from them.
        Sets.SetView<String> addDimView = Sets.difference(currentRoleDimSet, originalRoleDimSet);

        Set<String> delUserRoleDimSet = new HashSet<>(16);
        Set<String> addUserRoleDimSet = new HashSet<>(16);
        delDimView.copyInto(delUserRoleDimSet);
        addDimView.copyInto(addUserRoleDimSet);

        Map<String, Set<String>> delUserRoleDimMap = new HashMap<>(16);
        Map<String, Set<String>> addUserRoleDimMap = new HashMap<>(16);
        // Regroups the "dimId#buCaFuncId" strings by card function for lookup per group row.
        getDimSet(delUserRoleDimSet, delUserRoleDimMap);
        getDimSet(addUserRoleDimSet, addUserRoleDimMap);

        // Guava's entriesOnlyOnLeft and entriesOnlyOnRight see only keys missing on one side; a
        // card function present in both maps with different dimensions appears in neither.
        MapDifference<String, Map<String, Map<String, Object>>> buCaFuncDimdiff = Maps.difference(originalHrBuCaDim,
                assignedHrBuCaDim);
        Map<String, Map<String, Map<String, Object>>> delBuCaFuncDim = buCaFuncDimdiff.entriesOnlyOnLeft();
        // 被删除的BuCafuncId
        Set<String> delBuCaFuncSet = delBuCaFuncDim.keySet();

        Set<Long> userRoleRelatIds = hrCustomEnableUserRoleRelats.stream().map(item -> item.getLong("id"))
                .collect(Collectors.toSet());

        DynamicObject[] userRoleDims = PermDBServiceHelper.userRoleDimGrpDBService.load(
                "userrolerelat,bucafunc,entry,entry.dimension,entry.isall,entry.containssub",
                new QFilter[] { new QFilter("userrolerelat", QCP.in, userRoleRelatIds) });

        DynamicObjectCollection modifyUserRoleDimColl = new DynamicObjectCollection();
        // Member groups are rewritten only when a dimension or card function was removed or a
        // dimension was added.
        if (!CollectionUtils.isEmpty(delUserRoleDimMap) || !CollectionUtils.isEmpty(delBuCaFuncSet)
                || !CollectionUtils.isEmpty(addUserRoleDimMap)) {
            for (DynamicObject userRoleDim : userRoleDims) {
                String buCaFuncId = userRoleDim.getString("bucafunc.id");
                Set<String> dimSet = delUserRoleDimMap.get(buCaFuncId);
                // Only groups of card functions with removed dimensions lose entries; the other
                // loaded groups are saved unchanged.
                if (!CollectionUtils.isEmpty(dimSet)) {
                    // 移除需要删除的维度
                    DynamicObjectCollection dimValColl = userRoleDim.getDynamicObjectCollection("entry");
                    Iterator<DynamicObject> iterator = dimValColl.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject dimVal = iterator.next();
                        String dimId = dimVal.getString("dimension.id");
                        if (dimSet.contains(dimId)) {
                            iterator.remove();
                        }
                    }
                    // 如果管理范围里的卡片分组下没有维度值就删除这条数据
                    if (CollectionUtils.isEmpty(dimValColl)) {
                        PermDBServiceHelper.userRoleDimGrpDBService.deleteOne(userRoleDim);
                        continue;
                    }
                }
                modifyUserRoleDimColl.add(userRoleDim);
            }
            if (!CollectionUtils.isEmpty(modifyUserRoleDimColl)) {
                PermDBServiceHelper.userRoleDimGrpDBService.save(modifyUserRoleDimColl);
            }
        }

        // 为新增的业务卡片功能生成成员维度分组
        DynamicObjectCollection addUserRoleDimColl=new DynamicObjectCollection();
        // New groups are made for every personalised member and every newly assigned card
        // function, with only the dimension set on each entry.
        Map<String, Map<String, Map<String, Object>>> addBuCaFuncDim = buCaFuncDimdiff.entriesOnlyOnRight();
        if (!CollectionUtils.isEmpty(addBuCaFuncDim)) {
            for (Long userRoleRelatId : userRoleRelatIds) {
                for (Map.Entry<String, Map<String, Map<String, Object>>> buCaFuncDims : addBuCaFuncDim.entrySet()) {
                    String buCaFuncId = buCaFuncDims.getKey();
                    DynamicObject userRoleDimObject = PermDBServiceHelper.userRoleDimGrpDBService.generateEmptyDynamicObject();
                    userRoleDimObject.set("userrolerelat", userRoleRelatId);
                    userRoleDimObject.set("bucafunc", Long.valueOf(buCaFuncId));
                    DynamicObjectCollection entryColl = userRoleDimObject.getDynamicObjectCollection("entry");
                    Set<String> dimInfo = buCaFuncDims.getValue().keySet();
                    for (String dimId : dimInfo) {
                        DynamicObject dimValEntry = PermDBServiceHelper.userRoleDimGrpDBService.generateEmptyEntryDynamicObject("entry");
                        dimValEntry.set("dimension", Long.valueOf(dimId));
                        entryColl.add(dimValEntry);
                    }
                    addUserRoleDimColl.add(userRoleDimObject);
                }
            }
            if (!CollectionUtils.isEmpty(addUserRoleDimColl)) {
                PermDBServiceHelper.userRoleDimGrpDBService.save(addUserRoleDimColl);
            }
        }

    }

    /**
     * Splits each "dimId#buCaFuncId" string at its first "#" and files the dimension under the
     * card function: "10#20" and "11#20" give {"20": {"10", "11"}}.
     */
    private static void getDimSet(Set<String> delUserRoleDimSet, Map<String, Set<String>> delUserRoleDimMap) {
        delUserRoleDimSet.forEach(item -> {
            String buCaFuncId = item.substring(item.indexOf("#") + 1);
            Set<String> orDefault = delUserRoleDimMap.computeIfAbsent(buCaFuncId, k -> new HashSet<>(16));
            orDefault.add(item.substring(0, item.indexOf("#")));
        });
    }

    /**
     * Returns true for dimension entries to skip: a dimension whose "enable" is "0", or whose
     * authorisation type is not "row". Only enabled, row-level dimensions return false.
     */
    public static boolean checkDimDisable(DynamicObject dimObj) {
        // bos环境这个必须是行级别
        String authType = dimObj.getString("dimension.authtype");
        // 禁用的维度不生效
        String enable = dimObj.getString("dimension.enable");
        if (HRStringUtils.equals("0", enable)) {
            return true;
        }

        if (!HRStringUtils.equals("row", authType)) {
            return true;
        }
        return false;
    }

    /**
     * Builds the role's dimension group rows for saveDimData. Groups are ordered by seq and then
     * key, as in saveReDimData, and numbered from 1 per card function. A group is dropped whole
     * when any dimension is restricted (limit "0") but has no values. Dimensions whose
     * "dimId#buCaFuncId" is missing from entityCtrlMap are left out of the entries, but the group
     * itself is still added.
     */
    private static void buildDimGrpData(String roleId, Map<String, RoleDataPermModel> permDataMap,
                                        DynamicObjectCollection dimGrpCollection, Map<String, Set<String>> entityCtrlMap) {
        for (Map.Entry<String, RoleDataPermModel> entry : permDataMap.entrySet()) {
            RoleDataPermModel roleDataPermModel = entry.getValue();
            String buCaFuncId = entry.getKey();
            Map<String, DimGrpModel> dimGroupMap = roleDataPermModel.getDimGroupMap();
            AtomicInteger seq = new AtomicInteger(1);
            // 根据分组的key排序加seq排序
            for (Map.Entry<String, DimGrpModel> dimGroupEntry : dimGroupMap.entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .sorted((o1, o2) -> Comparator.comparingInt(DimGrpModel::getSeq).compare(o1.getValue(), o2.getValue()))
                    .collect(Collectors.toList())) {
                DimGrpModel dimGroup = dimGroupEntry.getValue();
                TreeMap<String, DimModel> dimMap = dimGroup.getDimMap();
                if (null == dimMap || dimMap.isEmpty()) {
                    continue;
                }
                DynamicObject dimGrpDynamicObject = PermDBServiceHelper.roleDimGrpDBService.generateEmptyDynamicObject();
                DynamicObjectCollection entryColl = PermDBServiceHelper.roleDimGrpDBService.generateEmptyEntryCollection(
                        dimGrpDynamicObject, "entry");
                dimGrpDynamicObject.set("role", roleId);
                dimGrpDynamicObject.set("bucafunc", buCaFuncId);
                dimGrpDynamicObject.set("index", seq.get());
                // 限制取值但未选维度值时，整个分组不保存
                boolean insertItem = true;
                for (Map.Entry<String, DimModel> dim : dimMap.entrySet()) {
                    DimModel dimModel = dim.getValue();
                    if (CollectionUtils.isEmpty(dimModel.getDimValues())
                            && HRStringUtils.equals("0", dimModel.getLimit())) {
                        insertItem = false;
                        break;
                    }
                    // 检测卡片分组数据是否有效
                    if (!entityCtrlMap.containsKey(dimModel.getDimId() + "#" + buCaFuncId)) {
                        continue;
                    }

                    fillDimGrpEntry(entryColl, dim);
                }

                // Only added groups advance the index, so stored indexes have no gaps.
                if (insertItem) {
                    dimGrpCollection.add(dimGrpDynamicObject);
                    seq.incrementAndGet();
                }
            }
        }
    }

    /**
     * Adds the entries of one dimension to a group. Without values a single entry records only the
     * dimension and its limit flag; otherwise each value gets an entry with sub-level flag, value
     * id, value type defaulting to "1", dynamic condition and structure project. A missing or
     * empty dynamic condition is stored as 0; a non-numeric one makes Long.parseLong throw.
     */
    private static void fillDimGrpEntry(DynamicObjectCollection entryColl, Map.Entry<String, DimModel> dim) {
        // This first entry is used only in the no-values branch; the loop creates a fresh one per
        // value.
        DynamicObject dataRuleEntry = PermDBServiceHelper.roleDimGrpDBService.generateEmptyEntryDynamicObject("entry");
        DimModel dimModel = dim.getValue();
        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
        if (CollectionUtils.isEmpty(dimValues)) {
            dataRuleEntry.set("dimension", dimModel.getDimId());
            dataRuleEntry.set("isall", dimModel.getLimit());// 1不限，0限制
            entryColl.add(dataRuleEntry);
        } else {
            for (Map.Entry<String, Map<String, Object>> entry : dimValues.entrySet()) {
                dataRuleEntry = PermDBServiceHelper.roleDimGrpDBService.generateEmptyEntryDynamicObject("entry");
                Map<String, Object> value = entry.getValue();

                String dynaCond = (String)value.getOrDefault("dynamicCondition", "0");
                dataRuleEntry.set("dimension", dimModel.getDimId());
                dataRuleEntry.set("isall", dimModel.getLimit());// 1不限，0限制
                dataRuleEntry.set("containssub", value.get("includeSub"));
                dataRuleEntry.set("dimval", value.get("id"));
                dataRuleEntry.set("valtype", value.getOrDefault("valueType", "1"));
                dataRuleEntry.set("dynacond", Long.parseLong(HRStringUtils.isEmpty(dynaCond)?"0":dynaCond));
                Object structProject = value.get("structProject");
                if(Objects.nonNull(structProject)) {
                    // The structure project is stored as a long taken from a map's "id" or from
                    // the value's string form, so {"id": "5"} and "5" both store 5.
                    if(structProject instanceof Map) {
                        dataRuleEntry.set("structproject", Long.parseLong(((Map)structProject).get("id").toString()));
                    } else {
                        dataRuleEntry.set("structproject", Long.parseLong(structProject.toString()));
                    }
                }

                entryColl.add(dataRuleEntry);
            }
        }
    }

    /**
     * Same shape as fillDimGrpEntry for excluded dimensions, storing only the dimension, sub-level
     * flag, value id and structure project. It writes through the passed helper, so the entries
     * belong to the excluded group entity.
     */
    private static void fillReDimGrpEntry(HRBaseServiceHelper helper, DynamicObjectCollection entryColl, Map.Entry<String, DimModel> dim) {
        DynamicObject dataRuleEntry = helper.generateEmptyEntryDynamicObject("entry");
        DimModel dimModel = dim.getValue();
        Map<String, Map<String, Object>> dimValues = dimModel.getDimValues();
        if (CollectionUtils.isEmpty(dimValues)) {
            dataRuleEntry.set("dimension", dimModel.getDimId());
            entryColl.add(dataRuleEntry);
        } else {
            for (Map.Entry<String, Map<String, Object>> entry : dimValues.entrySet()) {
                dataRuleEntry = helper.generateEmptyEntryDynamicObject("entry");
                Map<String, Object> value = entry.getValue();
                dataRuleEntry.set("dimension", dimModel.getDimId());
                dataRuleEntry.set("containssub", value.get("includeSub"));
                dataRuleEntry.set("dimval", value.get("id"));
                Object structProject = value.get("structProject");
                if(Objects.nonNull(structProject)) {
                    if(structProject instanceof Map) {
                        dataRuleEntry.set("structproject", Long.parseLong(((Map)structProject).get("id").toString()));
                    } else {
                        dataRuleEntry.set("structproject", Long.parseLong(structProject.toString()));
                    }
                }
                entryColl.add(dataRuleEntry);
            }
        }
    }

    /**
     * Replaces the role's field permission rows: one header per "appId@entityNumber" key and one
     * entry per field, with ban flags converted by HRListFieldPermServiceHelper.getBlValue. The
     * first generated object only supplies the row type; each header is a new object of that type.
     * Headers are built before the delete, and an empty map leaves the role with no rows.
     */
    private static void saveRoleFieldPerm(String roleId, Map<String, UserRoleFieldPermInfo> fieldPermInfo) {
        HRBaseServiceHelper roleFieldPermHelper = new HRBaseServiceHelper("hrcs_rolefield");

        DynamicObject roleFieldPerm = roleFieldPermHelper.generateEmptyDynamicObject();
        DynamicObjectType roleFieldType = roleFieldPerm.getDynamicObjectType();

        DynamicObjectCollection roleFieldPerms = new DynamicObjectCollection();
        for (Map.Entry<String, UserRoleFieldPermInfo> tempMap : fieldPermInfo.entrySet()) {
            String[] entityTypeInfo = tempMap.getKey().split("@");
            roleFieldPerm = new DynamicObject(roleFieldType);
            roleFieldPerm.set("role", roleId);
            roleFieldPerm.set(ENTITYTYPE, entityTypeInfo[1]);
            roleFieldPerm.set("app", entityTypeInfo[0]);

            UserRoleFieldPermInfo userRoleFieldPermInfo = tempMap.getValue();
            List<FieldPermModel> fieldList = userRoleFieldPermInfo.getFieldPermModelList();

            DynamicObjectCollection coll = roleFieldPermHelper.generateEmptyEntryCollection(roleFieldPerm,
                    FIELDPERMENTRY);

            for (FieldPermModel field : fieldList) {
                DynamicObject fieldPermEntry = roleFieldPermHelper.generateEmptyEntryDynamicObject(FIELDPERMENTRY);
                fieldPermEntry.set("fieldname", field.getFiledNum());
                fieldPermEntry.set("isbanread", HRListFieldPermServiceHelper.getBlValue(field.getIsBanRead()));
                fieldPermEntry.set("isbanwrite", HRListFieldPermServiceHelper.getBlValue(field.getIsBanWrite()));
                coll.add(fieldPermEntry);
            }
            roleFieldPerm.set(FIELDPERMENTRY, coll);
            roleFieldPerms.add(roleFieldPerm);
        }
        roleFieldPermHelper.deleteByFilter(new QFilter[]{new QFilter("role", QCP.equals, roleId)});
        if (!CollectionUtils.isEmpty(roleFieldPerms)) {
            roleFieldPermHelper.save(roleFieldPerms);
        }
    }

    /**
     * Replaces the role's business unit rows, one per card function and organisation, with ids
     * taken from one batch. The count is summed first: card functions with 2 and 3 organisations
     * need 5 ids. reduce is empty only for an empty map, in which case the delete still runs and
     * nothing is written.
     */
    private static void saveHrBu(String roleId, Map<String, RoleDataPermModel> permDataMap) {
        Optional<Integer> reduce = permDataMap.values().stream()
                .map(roleDataPermModel -> roleDataPermModel.getOrgMap().size()).reduce(Integer::sum);

        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_rolebu");
        helper.deleteByFilter(new QFilter[]{new QFilter("role", QCP.equals, roleId)});

        if (!reduce.isPresent()) {
            return;
        }

        // 批量生成主键
        int hrBuSize = reduce.get();
        // The loop below walks the same map in the same order as the sum, so idIdx stays inside
        // the batch.
        long[] ids = DBServiceHelper.genLongIds("hrcs_rolebu", hrBuSize);
        int idIdx = 0;
        DynamicObjectCollection saveDyColl = new DynamicObjectCollection();
        DynamicObject emptyDy = helper.generateEmptyDynamicObject();

        // 批量添加到动态实体
        for (Map.Entry<String, RoleDataPermModel> roleDataPermEntry : permDataMap.entrySet()) {
            String buCaId = roleDataPermEntry.getKey();
            Map<String, Map<String, Object>> orgMap = roleDataPermEntry.getValue().getOrgMap();
            for (Map.Entry<String, Map<String, Object>> orgEntry : orgMap.entrySet()) {
                Map<String, Object> orgInfo = orgEntry.getValue();
                DynamicObject dy = new DynamicObject(emptyDy.getDynamicObjectType());
                dy.set("id", ids[idIdx]);
                dy.set("role", roleId);
                // The organisation id is parsed from its string form; a missing "id" becomes
                // "null" and makes parseLong throw.
                dy.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
                dy.set("containssub", orgInfo.get("includeSub"));
                // Both the card and the card function field get the permission map's key.
                dy.set(HRBUCA, Long.parseLong(buCaId));
                dy.set(HRBUCAFUNC, Long.parseLong(buCaId));
                saveDyColl.add(dy);
                idIdx++;
            }
        }
        helper.save(saveDyColl);
    }

    /**
     * Prepares, without saving, platform and HR user-role rows for members whose personalised flag
     * is "0": one pair per member, card function and organisation, so 3 members and 2 card
     * functions with 2 organisations each give 12 pairs. It records the filter for platform rows
     * now linked to those members, copies of those rows, the new rows and the relations, plus the
     * HR delete filter and new HR rows. With no such member both maps stay untouched.
     */
    public static void buildBosRoleMemberData(String roleId, Map<String, RoleDataPermModel> permDataMap,
                                              Map<String, Object> hrPrePareData4CustomDis,
                                              Map<String, Object> bosPrePareData4CustomDis) {

        // This local helper hides the static field of the same name and targets the same entity.
        HRBaseServiceHelper RELATION_HELPER = new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
        // 用户角色关联
        DynamicObject[] userRoleRelat = RELATION_HELPER.load("id,user,user.id,validstart,validend",
                new QFilter[] { new QFilter("role", QCP.equals, roleId),
                        // 排除已个性化分配的成员
                        new QFilter(FIELD_CUSTOM_ENABLE, QCP.equals, "0"), });
        List<Long> userrolerelat = Arrays.stream(userRoleRelat).map(userRoleRelatDy -> userRoleRelatDy.getLong("id"))
                .collect(Collectors.toList());
        if (ObjectUtils.isEmpty(userrolerelat)) {
            return;
        }

        // 关联的成员角色权限
        DynamicObject[] userRoleRelats = USER_ROLE_HELPER.load("userrolepf.id",
                new QFilter[] { new QFilter("userrolerealt", QCP.in, userrolerelat) });

        // Current platform rows are found through the HR rows of these relations, which reference
        // them by "userrolepf".
        Set<String> bosUserRoleIds = Arrays.stream(userRoleRelats).map(item -> item.getString("userrolepf.id"))
                .collect(Collectors.toSet());

        DynamicObjectCollection userRoles = new DynamicObjectCollection();
        DynamicObjectCollection permUserRoles = new DynamicObjectCollection();

        // 批量添加到动态实体
        for (DynamicObject dynamicObject : userRoleRelat) {
            for (Map.Entry<String, RoleDataPermModel> roleDataPermEntry : permDataMap.entrySet()) {
                String buCaId = roleDataPermEntry.getKey();
                Map<String, Map<String, Object>> orgMap = roleDataPermEntry.getValue().getOrgMap();
                for (Map.Entry<String, Map<String, Object>> orgEntry : orgMap.entrySet()) {
                    Map<String, Object> orgInfo = orgEntry.getValue();
                    DynamicObject permUserRole = assemblePermUserRole(dynamicObject, roleId, orgInfo);
                    // The HR row points to its platform row through the id generated in
                    // assemblePermUserRole, so the pair stays linked once both are saved.
                    DynamicObject userRole = assembleUserRole(dynamicObject, orgInfo, buCaId,
                        permUserRole.getString("id"));
                    permUserRoles.add(permUserRole);
                    // Both collections grow in step, so the n-th platform row matches the n-th HR
                    // row.
                    userRoles.add(userRole);
                }
            }
        }

        QFilter[] bosDelFilters = new QFilter[]{new QFilter("id", QCP.in, bosUserRoleIds)};

        // Copies of the rows to be replaced are loaded now, before commonSaveRole deletes them, so
        // rollBack4Modify can save them back.
        DynamicObject[] bosOrginalData = PERM_USERROLE_HELPER.load(
                "user,org,role,includesuborg,source,bizroleid,dimtype,starttime,endtime", bosDelFilters);

        // 缓存变更的原始数据,用于事务异常时回滚
        bosPrePareData4CustomDis.put("bosDelFilters", bosDelFilters);
        List<DynamicObject> allOriginalData = new ArrayList<>(Arrays.asList((DynamicObject[]) bosPrePareData4CustomDis
                .getOrDefault("bosOriginalData", new DynamicObject[0])));
        allOriginalData.addAll(Arrays.asList(bosOrginalData));
        bosPrePareData4CustomDis.put("bosOriginalData", allOriginalData.toArray(new DynamicObject[0]));
        bosPrePareData4CustomDis.put("bosCurrentData", permUserRoles);
        bosPrePareData4CustomDis.put("userRoleRelat", userRoleRelat);

        Object[] permRoleSave = new Object[0];
        QFilter[] hrDelFilters = new QFilter[]{new QFilter("userrolerealt", QCP.in, userrolerelat)};

        hrPrePareData4CustomDis.put("hrDelFilters", hrDelFilters);
        hrPrePareData4CustomDis.put("hrCurrentData", userRoles);
        // "bosUserRoleData" is always an empty array here.
        hrPrePareData4CustomDis.put("bosUserRoleData", permRoleSave);
    }

    /**
     * Builds one platform user-role row for a member and organisation with a pre-generated string
     * id, dimension type "bos_org" and source "hr". Validity dates are copied from the relation
     * only when RoleMemberAssignServiceHelper reports validity periods as enabled.
     */
    private static DynamicObject assemblePermUserRole(DynamicObject relation, String roleId,
                                                      Map<String, Object> orgInfo) {
        DynamicObject permUserRole = PERM_USERROLE_HELPER.generateEmptyDynamicObject();
        long userId = relation.getLong("user.id");
        // One id is generated per row, so a member with many organisations makes one call per
        // organisation.
        String[] permIds = RoleMemberAssignServiceHelper.genStringIds(PERM_USERROLE, 1);
        permUserRole.set("id", permIds[0]);
        permUserRole.set("role", roleId);
        permUserRole.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
        permUserRole.set("user", userId);
        permUserRole.set("includesuborg", orgInfo.get("includeSub"));
        permUserRole.set("dimtype", "bos_org");// 业务组织
        permUserRole.set("source", "hr");
        // The validity setting is read again for every row built.
        boolean enableValidateTime = RoleMemberAssignServiceHelper.enablePermValidateTime();
        // 启用权限有效期时同步成员的有效期
        if(enableValidateTime) {
                permUserRole.set("starttime", relation.get(VALIDSTART));
                permUserRole.set("endtime", relation.get(VALIDEND));
        }


        return permUserRole;
    }

    /**
     * Builds the HR user-role row that matches a platform row: organisation and sub-organisation
     * flag from the org info, the relation id, the platform row id and the card function key.
     */
    private static DynamicObject assembleUserRole(DynamicObject relation, Map<String, Object> orgInfo, String bucafunc,
                                                  String userrolepf) {
        DynamicObject userRole = USER_ROLE_HELPER.generateEmptyDynamicObject();
        userRole.set("org", Long.parseLong(String.valueOf(orgInfo.get("id"))));
        userRole.set("includesuborg", orgInfo.get("includeSub"));
        userRole.set("userrolerealt", relation.get("id"));
        userRole.set("userrolepf", userrolepf);
        userRole.set("bucafunc", bucafunc);

        return userRole;
    }

    /**
     * Writes HR-only role attributes: a new role gets a fresh row keyed by the platform role id, a
     * changed role reloads its existing row. Property, group, mutual-exclusion flag, use scope and
     * creation admin group are then overwritten from roleBean.
     */
    private static void saveHrBaseRoleInfo(String roleId, RoleBean roleBean, boolean isNew) {
        DynamicObject permRoleDy;
        if (isNew) {
            permRoleDy = RoleDBServiceHelper.generateEmptyDynamicObject();
            permRoleDy.set("id", roleId);
        } else {
            permRoleDy = RoleDBServiceHelper.loadHrRoleDyn(roleId);
        }
        permRoleDy.set("property", roleBean.getProperty());
        permRoleDy.set("rolegrp", roleBean.getGroup());// 人力协作角色组
        permRoleDy.set("isintersection", roleBean.getInterSection());// 角色是否互斥
        permRoleDy.set("usescope", roleBean.getUseScope());
        permRoleDy.set("createadmingrp", roleBean.getCreateAdminGroup());
        RoleDBServiceHelper.saveOne(permRoleDy);
    }

    /**
     * Replaces the role's data rules with one header per card function and "appId#entityNumber"
     * key, one entry per permission item of each data rule and one entry per base-data rule. A
     * rule with items ["p1", "p2"] gives two entries sharing its rule id. "emptyFlag" keys are
     * skipped, a header with no entries of either kind is not saved, and the card function itself
     * is not written to the header.
     */
    private static void saveRoleDataRule(String roleId, Map<String, RoleDataPermModel> permDataMap) {
        // One timestamp is shared by all headers through RoleMemberAssignSaveService.setSysField.
        Date now = new Date();
        DynamicObjectCollection dataRules = new DynamicObjectCollection();
        permDataMap.forEach((buCaFuncId, model) -> {
            Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();
            if (appEntity2DataRules == null) {
                return;
            }
            appEntity2DataRules.forEach((appEntity, dataRuleMainModel) -> {
                String[] split = appEntity.split("#");
                DynamicObject dataRuleMain = DATA_RULE_HELPER.generateEmptyDynamicObject();
                dataRuleMain.set("app", split[0]);
                dataRuleMain.set(ENTITYTYPE, split[1]);
                dataRuleMain.set("role",roleId);
                RoleMemberAssignSaveService.setSysField(dataRuleMain, now);
                DynamicObjectCollection entryColl = DATA_RULE_HELPER.generateEmptyEntryCollection(dataRuleMain,
                        "roledataruleentry");
                if (!CollectionUtils.isEmpty(dataRuleMainModel.getDataRuleMap())) {
                    dataRuleMainModel.getDataRuleMap().forEach((key, value) -> {
                        if (HRStringUtils.equals("emptyFlag", key)) {
                            return;
                        }
                        value.getPermItem().forEach(permItem -> {
                            DynamicObject dataRuleEntry = DATA_RULE_HELPER
                                    .generateEmptyEntryDynamicObject("roledataruleentry");
                            dataRuleEntry.set("permitem", permItem);
                            dataRuleEntry.set("datarule", value.getDataRuleId());
                            entryColl.add(dataRuleEntry);
                        });
                    });
                }

                // 保存基础资料专向数据范围
                DynamicObjectCollection bdEntryColl = DATA_RULE_HELPER.generateEmptyEntryCollection(dataRuleMain,
                        "hrcs_rolebdruleentry");
                if (!CollectionUtils.isEmpty(dataRuleMainModel.getBdDataRuleMap())) {
                    dataRuleMainModel.getBdDataRuleMap().forEach((propKey, bdDataRuleEntryModel) -> {
                        String property = bdDataRuleEntryModel.getProperty();

                        if (HRStringUtils.equals("emptyFlag", propKey)) {
                            return;
                        }

                        DynamicObject dataRuleEntry = DATA_RULE_HELPER
                                .generateEmptyEntryDynamicObject("hrcs_rolebdruleentry");
                        dataRuleEntry.set("propkey", bdDataRuleEntryModel.getProperty());
                        dataRuleEntry.set("propkey", property);
                        dataRuleEntry.set("propentnum", bdDataRuleEntryModel.getPropertyNum());
                        dataRuleEntry.set("bddatarule", bdDataRuleEntryModel.getDataRuleId());
                        bdEntryColl.add(dataRuleEntry);
                    });
                }
                if (CollectionUtils.isEmpty(bdEntryColl) && CollectionUtils.isEmpty(entryColl)) {
                    return;
                }
                dataRules.add(dataRuleMain);
            });
        });
        // The delete runs after all rows are built, and the save is skipped when none were built,
        // leaving the role with no rules.
        DATA_RULE_HELPER.deleteByFilter(new QFilter[]{new QFilter("role", QCP.equals, roleId)});
        if (!CollectionUtils.isEmpty(dataRules)) {
            DATA_RULE_HELPER.save(dataRules);
        }
    }

    /**
     * Removes cached data rules for the entity nodes the user selected. A node counts when its
     * "id" holds "|", "@" and "#"; the entity is the text between "|" and "@", and the app the
     * text between "@" and the first "#". For "n|e1@a1#entity" that gives the key "a1#e1", which
     * is removed from every card function's rules before the map is written back to the page
     * cache.
     */
    public static void removeRoleDataRuleCach(PermPageCacheUtil permPageCacheUtil,
                                              List<Map<String, Object>> selectedNodes) {
        Map<String,RoleDataPermModel> dataPermMap = permPageCacheUtil.getAllDataPerm();

        selectedNodes.forEach(selectNodeMap->selectNodeMap.forEach((key, value) -> {
            if ("id".equals(key)) {
                String valueId = (String) selectNodeMap.get(key);
                if(valueId.contains("|")&&valueId.contains("@")&&valueId.contains("#")) {

                    String[] idSplit = valueId.split("#");
                    // The last "#" segment must be "entity" for the node to count as an entity
                    // node.
                    if(idSplit.length>=1 && "entity".equals(idSplit[idSplit.length-1])) {
                        String entityNum = valueId.substring(valueId.indexOf("|") + 1, valueId.indexOf("@"));
                        String appNum = valueId.substring(valueId.indexOf("@") + 1, valueId.indexOf("#"));
                        String appEntityNode = appNum+"#"+entityNum;

                        dataPermMap.forEach((buCaFuncId, model) -> {
                            Map<String, RoleDataRuleMainModel> appEntity2DataRules = model.getAppEntity2DataRules();

                            Iterator<Map.Entry<String, RoleDataRuleMainModel>> iterator = appEntity2DataRules.entrySet()
                                    .iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, RoleDataRuleMainModel> next = iterator.next();
                                String appEntity = next.getKey();
                                // 移除所选实体节点对应的数据规则
                                if (appEntityNode.equals(appEntity)) {
                                    iterator.remove();
                                }
                            }
                        });

                    }
                }

            }
        }));
        permPageCacheUtil.addAllDataPerm(dataPermMap);
    }

    /**
     * Trims cached data permissions to the dimensions currently assigned: card functions missing
     * from assignedHrBuCaDim are dropped, dimensions whose id is not assigned to their card
     * function are removed from every group, and groups left empty are removed. The trimmed map is
     * written back to the page cache.
     */
    public static void reloadDimGroup(PermPageCacheUtil permPageCacheUtil) {
        Map<String, Map<String, Map<String, Object>>> assignedHrBuCaDim = permPageCacheUtil
                .getAssignedHrBuCaDim();
        Map<String, RoleDataPermModel> allDataPerm = permPageCacheUtil.getAllDataPerm();
        Iterator<Map.Entry<String, RoleDataPermModel>> iterator = allDataPerm.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, RoleDataPermModel> next = iterator.next();

            // A card function with no assigned dimension map loses its whole model, including its
            // organisations and data rules.
            Map<String, Map<String, Object>> nowDimMap = assignedHrBuCaDim.get(next.getKey());
            if (nowDimMap == null) {
                iterator.remove();
                continue;
            }

            RoleDataPermModel value = next.getValue();
            Map<String,DimGrpModel> dimGroupMap = value.getDimGroupMap();
            Iterator<Map.Entry<String, DimGrpModel>> iterator1 = dimGroupMap.entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, DimGrpModel> next1 = iterator1.next();
                TreeMap<String,DimModel> dimMap = next1.getValue().getDimMap();
                // A dimension survives only if its id is a key of its card function's assigned
                // dimension map.
                dimMap.entrySet().removeIf(next2 -> !nowDimMap.containsKey(next2.getValue().getDimId()));
                // 如果过滤了所有数据则直接删除这个分组
                if (dimMap.isEmpty()) {
                    iterator1.remove();
                }
            }

        }
        permPageCacheUtil.addAllDataPerm(allDataPerm);
    }



    /**
     * 保存功能权限
     */
    private static Tuple<Boolean, String> saveFuncPerm(String roleId, boolean isNew,
                                                      List<Map<String, String>> dataLists, Set<Map<String, String>> originalFuncPermDataSet, Set<Map<String, String>> curFuncPermDataSet) {
        // Grants function permissions for a new role in full, or for a changed role applies only
        // the difference between the original and current sets. The result is (success, collected
        // platform messages).
        StringBuilder processInfo = new StringBuilder();
        boolean result;
        if (isNew) {

            result = doSaveFuncPerm4New(roleId, dataLists, processInfo);
        } else {
            result = doSaveFuncPerm4Modify(roleId, processInfo, originalFuncPermDataSet, curFuncPermDataSet);
        }
        // HRPermCacheMgr.clearAllCacheAndNotifyAsync is called only after a successful change,
        // never for a new role.
        if (!isNew && result) {
            // 更新缓存
            HRPermCacheMgr.clearAllCacheAndNotifyAsync(roleId);
        }
        return Tuple.create(result, processInfo.toString());
    }

    /**
     * Delegates to doModifyFuncPerm with the original set as the starting state and the current
     * set as the target.
     */
    private static boolean doSaveFuncPerm4Modify(String roleId, StringBuilder processInfo,
                                                 Set<Map<String, String>> originalFuncPermDataSet, Set<Map<String, String>> curFuncPermDataSet) {
        return doModifyFuncPerm(roleId, processInfo, originalFuncPermDataSet, curFuncPermDataSet);
    }

    /**
     * Undoes a failed change. The function permission diff is reversed by calling doModifyFuncPerm
     * with current and original swapped, so added permissions are revoked and removed ones granted
     * again. Then, in one transaction, platform user-role rows saved by commonSaveRole are deleted
     * by id, the cached originals are saved back, and the role's base fields are written again
     * from roleBean. A failure in that transaction is logged and rolled back; nothing is reported
     * to the caller.
     */
    private static void rollBack4Modify(RoleBean roleBean, StringBuilder processInfo,
                                        Set<Map<String, String>> originalFuncPermDataSet, Set<Map<String, String>> curFuncPermDataSet,
                                        Map<String, Object> bosPrePareData4CustomDisable,
                                        Map<String, Object> bosPrePareData4CustomEnable) {
        // Runs outside the transaction below, so this reversal stands even if the row restore
        // fails.
        doModifyFuncPerm(roleBean.getId(), processInfo, curFuncPermDataSet, originalFuncPermDataSet);

        // 回滚已经保存成功的权限数据
        HRBaseServiceHelper helper = new HRBaseServiceHelper("perm_userrole");

        DynamicObject[] bosOriginalData4Disable = (DynamicObject[]) bosPrePareData4CustomDisable
                .getOrDefault("bosOriginalData", new DynamicObject[0]);

        DynamicObjectCollection bosCurrentData = (DynamicObjectCollection) bosPrePareData4CustomDisable
                .getOrDefault("bosCurrentData", new DynamicObjectCollection());

        DynamicObjectCollection bosOriginalData4Enable = (DynamicObjectCollection) bosPrePareData4CustomEnable
                .getOrDefault("bosOriginalData", new DynamicObjectCollection());

        try (TXHandle txSysHandle = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(bosCurrentData)) {
                    // Deleted by the ids set on the rows when they were built, so only rows
                    // written by this save are removed.
                    helper.delete(bosCurrentData.stream().map(item -> item.get("id")).toArray());
                }

                if (!ObjectUtils.isEmpty(bosOriginalData4Disable)) {
                    helper.save(bosOriginalData4Disable);
                }

                if (!ObjectUtils.isEmpty(bosOriginalData4Enable)) {
                    helper.save(bosOriginalData4Enable);
                }
                // 基础信息回滚
                saveRoleBaseInfo(roleBean.getId(), roleBean);
            } catch (Exception ex) {
                txSysHandle.markRollback();
                LOGGER.info("roleback perm_userrole fail : {}", ex.getMessage());
            }
        }

    }

    /**
     * Turns each permission map into an "entity|permItem|app" string so sets can be compared:
     * original {e1|p1|a1, e1|p2|a1} and current {e1|p2|a1, e1|p3|a1} give additions {e1|p3|a1} and
     * removals {e1|p1|a1}. Additions are granted first; if the revocation then fails, the
     * additions are revoked again and false is returned. Licences are requested only for added
     * permissions. Values must not contain "|", or transferToMap would split them wrongly.
     */
    private static boolean doModifyFuncPerm(String roleId, StringBuilder processInfo,
                                            Set<Map<String, String>> originalFuncPermDataSet, Set<Map<String, String>> curFuncPermDataSet) {
        Set<String> originalFuncPermDataInfoSet = originalFuncPermDataSet.stream()
                .map(it -> it.get("entityNumber") + "|" + it.get("permItemId") + "|" + it.get("appId"))
                .collect(Collectors.toSet());
        Set<String> curFuncPermDataInfoSet = curFuncPermDataSet.stream()
                .map(it -> it.get("entityNumber") + "|" + it.get("permItemId") + "|" + it.get("appId"))
                .collect(Collectors.toSet());

        // 求出需要删除的权限
        Sets.SetView<String> delPermItemView = Sets.difference(originalFuncPermDataInfoSet, curFuncPermDataInfoSet);
        // 求出需要新增的权限
        Sets.SetView<String> addPermItemView = Sets.difference(curFuncPermDataInfoSet, originalFuncPermDataInfoSet);

        Set<String> delPermItemInfo = Sets.newHashSetWithExpectedSize(delPermItemView.size());
        delPermItemView.copyInto(delPermItemInfo);

        Set<String> addPermItemInfo = Sets.newHashSetWithExpectedSize(addPermItemView.size());
        addPermItemView.copyInto(addPermItemInfo);

        // 转换一下数据
        Set<Map<String, String>> delPermItem = transferToMap(delPermItemInfo);
        Set<Map<String, String>> addPermItem = transferToMap(addPermItemInfo);

        // 收集一下添加了哪些单据，为了添加拥有他们权限成员的license
        Map<String, List<String>> appEntity = new HashMap<>(16);

        Map<String, Map<String, List<String>>> addAppEntityPermItemMap = getAppEntityPermItemMap(addPermItem,
                appEntity);
        // 角色新增权限
        boolean result = PermissionServiceHelper.roleAssignFuncPerm(roleId, addAppEntityPermItemMap, true, processInfo);

        // A failed grant returns before any revocation, so nothing was changed that needs undoing.
        if (!result) {
            return false;
        }
        Map<String, Map<String, List<String>>> delAppEntityPermItemMap = getAppEntityPermItemMap(delPermItem, null);
        // 角色删除权限
        result = PermissionServiceHelper.roleAssignFuncPerm(roleId, delAppEntityPermItemMap, false, processInfo);

        if (!result) {
            // 删除失败时撤销已新增的权限
            PermissionServiceHelper.roleAssignFuncPerm(roleId, addAppEntityPermItemMap, false, processInfo);
            return false;
        }
        handleLicense(roleId, appEntity);
        return true;
    }

    /**
     * Reverses the "entity|permItem|app" encoding; the pipe is escaped because split takes a
     * regular expression. A string with fewer than three parts throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Set<Map<String, String>> transferToMap(Set<String> permItemInfos) {
        Set<Map<String, String>> result = new HashSet<>(permItemInfos.size());
        for (String permItemInfo : permItemInfos) {
            String[] infos = permItemInfo.split("\\|");
            Map<String, String> temp = new HashMap<>(3);
            temp.put("entityNumber", infos[0]);
            temp.put("permItemId", infos[1]);
            temp.put("appId", infos[2]);
            result.add(temp);
        }
        return result;
    }

    /**
     * Groups permissions as app to entity to permission item list; when appEntity is non-null it
     * also collects app to entity list, where an entity repeats once per permission item.
     */
    private static Map<String, Map<String, List<String>>> getAppEntityPermItemMap(
            Set<Map<String, String>> funcPermDataList, Map<String, List<String>> appEntity) {
        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
        for (Map<String, String> data : funcPermDataList) {
            String appId = data.get("appId");
            String entityNum = data.get("entityNumber");
            String permItemId = data.get("permItemId");
            appEntityPermItemMap.computeIfAbsent(appId, key -> new HashMap<>())
                    .computeIfAbsent(entityNum, key -> new ArrayList<>()).add(permItemId);
            if (appEntity != null) {
                appEntity.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityNum);
            }
        }
        return appEntityPermItemMap;
    }

    /**
     * Grants all given function permissions to a newly created role in one call, grouped as app to
     * entity to permission items, then requests licences for the role's users on those apps and
     * entities. When the grant fails it returns false with messages in processInfo and leaves
     * licences alone.
     */
    public static boolean doSaveFuncPerm4New(String roleId, List<Map<String, String>> dataLists,
                                               StringBuilder processInfo) {
        Map<String, List<String>> appEntity = new HashMap<>(16);

        Map<String, Map<String, List<String>>> appEntityPermItemMap = new HashMap<>(16);
        for (Map<String, String> data : dataLists) {
            String appId = data.get("appId");
            String permItemId = data.get("permItemId");
            String entityNum = data.get("entityNumber");
            appEntityPermItemMap.computeIfAbsent(appId, key -> new HashMap<>())
                    .computeIfAbsent(entityNum, key -> new ArrayList<>()).add(permItemId);
            appEntity.computeIfAbsent(appId, key -> new ArrayList<>()).add(entityNum);
        }
        boolean result = PermissionServiceHelper.roleAssignFuncPerm(roleId, appEntityPermItemMap, true, processInfo);
        if (!result) {
            return false;
        }
        handleLicense(roleId, appEntity);
        return true;
    }

    /**
     * Assigns licences for the given apps and entities to every user currently holding the role;
     * skipped when the role has no users or nothing was added.
     */
    private static void handleLicense(String roleId, Map<String, List<String>> appEntity) {
        List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
        if (!CollectionUtils.isEmpty(userIDs) && !CollectionUtils.isEmpty(appEntity)) {
            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs, appEntity);
        }
    }


    /**
     * Copies the edited role name into the "lblname" label when the first changed value differs
     * from the old one, passing the trimmed localised name through
     * RoleServiceHelper.getFixNumberWords. Old and new values must both be non-null, since
     * toString is called on them directly.
     */
    public static void setNameLabel(IFormView formView, PropertyChangedArgs args) {
        IDataModel model = formView.getModel();
        ChangeData changeData = args.getChangeSet()[0];
        String oldValue = changeData.getOldValue().toString();
        String newValue = changeData.getNewValue().toString();
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }

        Label label = formView.getControl("lblname");
        OrmLocaleValue value = (OrmLocaleValue)model.getValue("name");
        String localValueName = value.getLocaleValue();
        label.setText(RoleServiceHelper.getFixNumberWords(localValueName.trim()));

    }

    /**
     * Same as setNameLabel for the "lblnumber" label, except that null old or new values compare
     * as empty strings and the number is passed untrimmed.
     */
    public static void setNumberLabel(IFormView formView, PropertyChangedArgs args) {
        IDataModel model = formView.getModel();
        ChangeData changeData = args.getChangeSet()[0];
        Object oldValueObj = changeData.getOldValue();
        Object newValueObj = changeData.getNewValue();

        String oldValue = Objects.isNull(oldValueObj) ? "" : oldValueObj.toString();
        String newValue = Objects.isNull(newValueObj) ? "" : newValueObj.toString();
        if (HRStringUtils.equals(oldValue, newValue)) {
            return;
        }
        // 同步编码标签
        Label label = formView.getControl("lblnumber");
        String number = (String)model.getValue("number");
        label.setText(RoleServiceHelper.getFixNumberWords(number));
    }

    /**
     * Drops every cached data permission of the page, so the next read starts from nothing.
     */
    public static void clearDataPermMap(PermPageCacheUtil permPageCacheUtil) {
        permPageCacheUtil.clearAllDataPerm();
    }

    // 功能权限必须拥有，否则不允许保存
    public static Tuple<Boolean, String> checkFuncPermComplete(List<Map<String, String>> dataLists,
                                                               boolean showTips) {
        // item1 true means the save must stop; it happens only when the list is empty and showTips
        // is true, so with showTips false an empty list passes with an empty message. The message
        // comes from the form plugin resource project.
        boolean flag = true;
        String msg = "";
        if (CollectionUtils.isEmpty(dataLists) && showTips) {
            msg = ResManager.loadKDString("功能权限授权未完成，不允许进行下一步操作。",
                    "SaveRoleServiceHelper_4", "hrmp-hrcs-formplugin");
            flag = false;
        }
        return Tuple.create(!flag, msg);
    }

    /**
     * 新增角色的权限校验
     */
    public static Tuple<Boolean, String> checkSavePermission(String appId) {
        // Each check passes a fixed permission item id of "hrcs_rolequery" together with its own
        // denial text; the ids are used exactly as given.
        String permItemId = "47156aff000000ac";
        String tips = ResManager.loadKDString("您无权进行角色管理中的“新增”操作。",
                "SaveRoleServiceHelper_5", "hrmp-hrcs-business");
        return doCheckPermission(appId, permItemId, tips);
    }

    /**
     * 修改角色基本信息的权限校验
     */
    public static Tuple<Boolean, String> checkUpdatePermission(String appId) {
        String permItemId = "4715a0df000000ac";
        String tips = ResManager.loadKDString("您无权限修改角色管理操作。",
                "SaveRoleServiceHelper_6", "hrmp-hrcs-business");
        return doCheckPermission(appId, permItemId, tips);
    }

    /**
     * 复制角色的权限校验
     */
    public static Tuple<Boolean, String> checkCopyPermission(String appId) {
        String permItemId = "4730fc9f000020ae";
        String tips = ResManager.loadKDString("您无权复制角色管理操作。",
                "SaveRoleServiceHelper_7", "hrmp-hrcs-business");
        return doCheckPermission(appId, permItemId, tips);
    }

    /**
     * Asks the platform whether the current user holds the item on "hrcs_rolequery" within appId.
     * Unlike the save checks, item1 true here means allowed; msg is null when allowed and the
     * denial text otherwise.
     */
    private static Tuple<Boolean, String> doCheckPermission(String appId, String permItemId, String tips) {
        String msg = null;
        // The user id comes from the current request context.
        boolean hasRight = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId,
                "hrcs_rolequery", permItemId);
        if (!hasRight) {
            msg = tips;
        }
        return Tuple.create(hasRight, msg);
    }

    /**
     * Returns every member relation of the role, personalised or not, keyed by relation id.
     */
    public static Map<Long, Map<String, Object>> getRoleMember(String roleId) {
        return queryMember(roleId);
    }

    /**
     * Builds one map per relation with the relation id, permission file, user, personalised flag
     * and validity dates; a role with no members gives an empty map, and a relation id seen twice
     * keeps its last map.
     */
    private static Map<Long, Map<String, Object>> queryMember(String roleId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY_HRCS_USERROLE_RELAT);
        QFilter[] filters = new QFilter[]{new QFilter("role", QCP.equals, roleId)};
        DynamicObjectCollection coll = helper.queryOriginalCollection(
                "id, permfile,customenable,user,validstart,validend", filters);
        Map<Long, Map<String, Object>> members = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject dynamicObject : coll) {
            Map<String, Object> tempMap = Maps.newHashMapWithExpectedSize(4);
            Long userRoleId = dynamicObject.getLong("id");
            tempMap.put(USERROLEID, userRoleId);
            tempMap.put(FIELD_PERM_FILE, dynamicObject.get(FIELD_PERM_FILE));
            tempMap.put("user", dynamicObject.get("user"));
            tempMap.put(FIELD_CUSTOM_ENABLE, dynamicObject.get(FIELD_CUSTOM_ENABLE));
            tempMap.put(VALIDSTART, dynamicObject.get(VALIDSTART));
            tempMap.put(VALIDEND, dynamicObject.get(VALIDEND));
            members.put(userRoleId, tempMap);
        }
        return members;
    }

}
