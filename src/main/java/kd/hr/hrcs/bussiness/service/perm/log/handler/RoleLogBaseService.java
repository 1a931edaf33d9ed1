/*
 * Builds the localized display text and log-entry rows for role operation logs, shared by the role
 * log handlers through one lazily created instance. The text helpers turn permission models into
 * readable strings: switch states, allow/deny wording, organization ranges, and dimension values
 * grouped by structure project or dimension. The entry setters copy fields from log models into
 * caller-supplied entry objects under prefixed property keys. setDimValName must run before
 * getDimDisValue, because the display text reads the value names that it fills in.
 * getLongStringMap reads data rules from the database and pairs each rule's name with its rendered
 * rule text.
 */
package kd.hr.hrcs.bussiness.service.perm.log.handler;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.init.PermInitServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.log.RoleAssignLogBussinessHelper;
import kd.hr.hrcs.common.constants.perm.log.BDDataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DataRuleModel;
import kd.hr.hrcs.common.constants.perm.log.DimGrpLogModel;
import kd.hr.hrcs.common.constants.perm.log.DimLogModel;
import kd.hr.hrcs.common.constants.perm.log.FieldPermLogModel;
import kd.hr.hrcs.common.constants.perm.log.FunctionItemLogModel;
import kd.hr.hrcs.common.constants.perm.log.OrgModel;
import kd.hr.hrcs.common.constants.perm.log.RoleDimLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleInfoLogModel;
import kd.hr.hrcs.common.constants.perm.log.RoleUserFileModel;
import kd.hr.hrcs.common.constants.perm.log.ScopeModel;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 角色操作日志公共handler
 */
@ExcludeFromJacocoGeneratedReport
public class RoleLogBaseService {

    /**
     * Lazily created singleton; volatile so the double-checked locking in getInstance never
     * exposes a half-built instance to another thread.
     */
    private static volatile RoleLogBaseService service = null;

    /**
     * Shared query helper for the data rule entity, used by getLongStringMap for its first lookup.
     */
    private final static HRBaseServiceHelper DATA_RULE_HELPER = new HRBaseServiceHelper("hrcs_datarule");

    private static final Log LOGGER = LogFactory.getLog(RoleLogBaseService.class);

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from each creating
     * one.
     */
    public static RoleLogBaseService getInstance() {
        if (service == null) {
            synchronized (RoleLogBaseService.class) {
                if (service == null) {
                    service = new RoleLogBaseService();
                }
            }
        }
        return service;
    }

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private RoleLogBaseService() {
    }

    /**
     * Picks the localized on or off word from the flag and puts it into the dimension-control
     * template, giving one line of log text.
     */
    public String getCheckDimStr(boolean check) {
        String str = check ? ResManager.loadKDString("开", "RoleLogBaseHandler_1", "hrmp-hrcs-business", new Object[0]) : ResManager.loadKDString("关", "RoleLogBaseHandler_2", "hrmp-hrcs-business", new Object[0]);
        return String.format(ResManager.loadKDString("维度控权：%s", "RoleLogBaseHandler_3", "hrmp-hrcs-business", new Object[0]), str);
    }

    /**
     * Shared by the field and scope helpers to turn a boolean into the localized allowed or
     * not-allowed word.
     */
    private String getStringVal(boolean view) {
        return view ? ResManager.loadKDString("允许", "RoleLogBaseHandler_4", "hrmp-hrcs-business", new Object[0]) : ResManager.loadKDString("不允许", "RoleLogBaseHandler_5", "hrmp-hrcs-business", new Object[0]);
    }

    /**
     * Renders the current view and edit settings as two sentences on separate lines; each flag is
     * negated before it is turned into the allowed word.
     */
    public String getRoleFieldString(FieldPermLogModel fieldPermLogModel) {
        String viewStr = String.format(ResManager.loadKDString("查看：%s。", "RoleLogBaseHandler_6", "hrmp-hrcs-business", new Object[0]), getStringVal(!fieldPermLogModel.getView()));
        String editStr = String.format(ResManager.loadKDString("编辑：%s。", "RoleLogBaseHandler_7", "hrmp-hrcs-business", new Object[0]), getStringVal(!fieldPermLogModel.getEdit()));
        return viewStr + "\n" + editStr;
    }

    /**
     * Same wording as getRoleFieldString, but built from the before-change flags. Only the
     * properties marked as modified are returned, so the log shows just what changed.
     */
    public String getBeforeRoleFieldString(FieldPermLogModel fieldPermLogModel,boolean isEditModify, boolean isViewModify) {
        String viewStr = String.format(ResManager.loadKDString("查看：%s。", "RoleLogBaseHandler_6", "hrmp-hrcs-business", new Object[0]), getStringVal(!fieldPermLogModel.getBeforeView()));
        String editStr = String.format(ResManager.loadKDString("编辑：%s。", "RoleLogBaseHandler_7", "hrmp-hrcs-business", new Object[0]), getStringVal(!fieldPermLogModel.getBeforeEdit()));
        if (isEditModify && isViewModify){
            return viewStr + "\n" + editStr;
        }
        // 只有一项属性的变更
        if (isViewModify){
            return viewStr;
        }
        // Reached when edit alone changed, and also when neither flag is marked modified, so that
        // case still yields the edit sentence.
        return editStr;
    }

    public String getScopeStr(ScopeModel scopeModel) {
        // Renders whether the role may be modified, using the current modifiable flag.
        return String.format(ResManager.loadKDString("修改角色：%s。", "RoleLogBaseHandler_8", "hrmp-hrcs-business", new Object[0]), getStringVal(scopeModel.getModifiable()));
    }

    public String getBeforeScopeStr(ScopeModel scopeModel) {
        // The before-change text is not read from stored state; it negates the current modifiable
        // flag, which assumes the flag was toggled.
        return String.format(ResManager.loadKDString("修改角色：%s。", "RoleLogBaseHandler_8", "hrmp-hrcs-business", new Object[0]), getStringVal(!scopeModel.getModifiable()));
    }

    /**
     *
     * @return  （包含下级）
     */
    public String getContainSubStr( ) {
        return ResManager.loadKDString("（包含下级）", "RoleLogBaseHandler_9", "hrmp-hrcs-business", new Object[0]);
    }

    /**
     *
     * @return  不限
     */
    public String getAllStr( ) {
        return ResManager.loadKDString("不限", "RoleLogBaseHandler_10", "hrmp-hrcs-business", new Object[0]);
    }

    public String getAddStr() {
        return ResManager.loadKDString("新增", "RoleLogBaseHandler_11", "hrmp-hrcs-business", new Object[0]);
    }

    public String getDelStr() {
        return ResManager.loadKDString("删除", "RoleLogBaseHandler_12", "hrmp-hrcs-business", new Object[0]);
    }

    public String getModifyStr() {
        return ResManager.loadKDString("修改", "RoleLogBaseHandler_13", "hrmp-hrcs-business", new Object[0]);
    }

    /**
     * Builds one line per group: organization dimensions (non-zero structure project) first,
     * grouped by project, then all other dimensions grouped by dimension id. groupingBy yields a
     * HashMap, so the order of groups within each block is not fixed, while the entries inside a
     * group keep their list order. For example, two entries A and B under project 10, with B
     * containing subordinates, give "【dim-project】:A,B（包含下级）" followed by a newline.
     */
    public String getDimDisValue(DimGrpLogModel grpLogModel) {
        StringBuilder sb = new StringBuilder();
        List<DimLogModel> dimLogModelList = grpLogModel.getDimValues();
        List<DimLogModel> orgDimLogModelList = dimLogModelList.stream().filter(dimLogModel -> dimLogModel.getStructProject() != 0).collect(Collectors.toList());
        Map<Long, List<DimLogModel>> orgGroupDimLogModelMap = orgDimLogModelList.stream().collect(Collectors.groupingBy(DimLogModel::getStructProject));
        for (Map.Entry<Long, List<DimLogModel>> longListEntry : orgGroupDimLogModelMap.entrySet()) {
            List<DimLogModel> longListEntryValue = longListEntry.getValue();
            for (int i = 0; i < longListEntryValue.size(); i++) {
                DimLogModel dimLogModel = longListEntryValue.get(i);
                boolean containsSub = dimLogModel.getContainsSub();
                String valType = dimLogModel.getValType();
                // Value type "2" entries are dynamic conditions (see setDimValName), so the
                // contains-subordinates suffix is never added to them.
                if (HRStringUtils.equals("2", valType)) {
                    // Only the first entry of a group writes the bracketed dimension and project
                    // header; later entries are appended after a comma.
                    if (i == 0) {
                        sb.append("【").append(dimLogModel.getDimName()).append("-")
                                .append(dimLogModel.getStructProjectName())
                                .append("】").append(":").append(dimLogModel.getDimValName());
                    } else {
                        sb.append(",").append(dimLogModel.getDimValName());
                    }
                } else {
                    if (i == 0) {
                        sb.append("【").append(dimLogModel.getDimName()).append("-")
                                .append(dimLogModel.getStructProjectName())
                                .append("】").append(":").append(dimLogModel.getDimValName()).append(containsSub ? getContainSubStr() : "");
                    } else {
                        sb.append(",").append(dimLogModel.getDimValName()).append(containsSub ? getContainSubStr() : "");
                    }
                }
            }
            // Each structure-project group ends its own line.
            sb.append("\n");
        }
        // 非行政组织维度
        List<DimLogModel> otherDimLogModelList = dimLogModelList.stream().filter(dimLogModel -> dimLogModel.getStructProject() == 0).collect(Collectors.toList());
        Map<Long, List<DimLogModel>> groupDimLogModelMap = otherDimLogModelList.stream().collect(Collectors.groupingBy(DimLogModel::getDimId));
        for (Map.Entry<Long, List<DimLogModel>> longListEntry : groupDimLogModelMap.entrySet()) {
            List<DimLogModel> longListEntryValue = longListEntry.getValue();
            for (int i = 0; i < longListEntryValue.size(); i++) {
                DimLogModel dimLogModel = longListEntryValue.get(i);
                // The all flag is only checked on the first entry of a group. When it is set, the
                // unrestricted word replaces that entry's value name, but later entries in the
                // same group are still appended by name.
                boolean all = dimLogModel.getAll();
                boolean containsSub = dimLogModel.getContainsSub();
                if (i == 0) {
                    sb.append("【").append(dimLogModel.getDimName())
                            .append("】").append(":").append(all ? getAllStr() :
                                    dimLogModel.getDimValName() + (containsSub ? getContainSubStr() : ""));
                } else {
                    sb.append(",").append(dimLogModel.getDimValName()).append(containsSub ? getContainSubStr() : "");
                }
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    /**
     * 设置维度值名称
     */
    public void setDimValName(List<DimGrpLogModel> dimValues) {
        // Created once per call, but every dynamic-condition entry below still runs its own
        // queryOne.
        HRBaseServiceHelper dynaCondHelper = new HRBaseServiceHelper("hrcs_dynacond");
        for (DimGrpLogModel dimGrpLogModel : dimValues) {
            // Rebuilt for every group so that each structDimInfo call only resolves the values of
            // that group.
            Map<Long, List<String>> dimValueList = Maps.newHashMapWithExpectedSize(16);
            List<DimLogModel> logDimModelList = dimGrpLogModel.getDimValues();
            // 取维度值
            Map<Long, List<DimLogModel>> collect = logDimModelList.stream().collect(Collectors.groupingBy(DimLogModel::getDimId));
            for (Map.Entry<Long, List<DimLogModel>> longListEntry : collect.entrySet()) {
                List<DimLogModel> value = longListEntry.getValue();
                List<String> valList = value.stream().map(DimLogModel::getDimVal).collect(Collectors.toList());
                dimValueList.put(longListEntry.getKey(), valList);
            }
            //获取维度值的名称
            Map<Long, Map<String, Pair<String, String>>> dimValueMap = PermInitServiceHelper.structDimInfo(dimValueList);
            for (DimLogModel dimLogModel : dimGrpLogModel.getDimValues()) {
                long dimId = dimLogModel.getDimId();
                Long dynaCondId = dimLogModel.getDynaCondId();
                String valType = dimLogModel.getValType();
                // Value type "2" entries take their name from the dynamic condition record instead
                // of the dimension value lookup. If the id is null or 0, or no record is found,
                // the name is left unchanged.
                if (HRStringUtils.equals("2", valType)) {
                    String dynaPermRangeName = "";
                    if (dynaCondId != null && dynaCondId != 0) {
                        DynamicObject dynamicObject = dynaCondHelper.queryOne(dynaCondId);
                        if (dynamicObject != null) {
                            dynaPermRangeName = dynamicObject.getLocaleString("name").getLocaleValue();
                            dimLogModel.setDimValName(dynaPermRangeName);
                        }
                    }
                    // Skips the dimension lookup, which has no entry for dynamic conditions.
                    continue;
                }
                Map<String, Pair<String, String>> stringPairMap = dimValueMap.get(dimId);
                // A dimension id missing from the lookup leaves the name unchanged, while a value
                // code missing under a known dimension sets the name to an empty string.
                if (stringPairMap != null) {
                    dimLogModel.setDimValName(stringPairMap.get(dimLogModel.getDimVal()) == null ? "" : stringPairMap.get(dimLogModel.getDimVal()).getLeft());
                }
            }
        }
    }
    /**
     * Fills one affected-user entry row from the role and permission file models. Role number,
     * name and intersection flag come from the before-change role info, not from
     * roleUserFileModel.
     */
    public void getBaseInfoUserFiles(Map<Long, DynamicObject> dynamicObjectMap,RoleInfoLogModel beforeRoleInfo, RoleUserFileModel roleUserFileModel, DynamicObject entry) {
        entry.set("influuser_role", roleUserFileModel.getRoleId());
        entry.set("influuser_rolenumber", beforeRoleInfo.getRoleNumber());
        entry.set("influuser_rolename", beforeRoleInfo.getRoleName());
        entry.set("influuser_permfile", roleUserFileModel.getPermFileId());
        // 权限人员信息
        DynamicObject dynamicObject = dynamicObjectMap.get(roleUserFileModel.getPermFileId());
        if (dynamicObject != null) {
            entry.set("influuser_fileorgnumber", dynamicObject.getString("org.number"));
            entry.set("influuser_fileorgname", dynamicObject.getString("org.name"));
            entry.set("influuser_isuserforbidden", dynamicObject.getBoolean("user.isforbidden"));
        }
        // An empty time string becomes null. If one string fails to parse, the error is logged and
        // the date fields after it in this block are skipped, but the remaining fields below are
        // still set.
        try {
            entry.set("influuser_validstart", HRStringUtils.isEmpty(roleUserFileModel.getStartTime()) ? null : HRDateTimeUtils.parseDate(roleUserFileModel.getStartTime()));
            entry.set("influuser_validend", HRStringUtils.isEmpty(roleUserFileModel.getEndTime()) ? null : HRDateTimeUtils.parseDate(roleUserFileModel.getEndTime()));
            entry.set("influuser_createtime", HRStringUtils.isEmpty(roleUserFileModel.getCreateTime()) ? null : HRDateTimeUtils.parseDate(roleUserFileModel.getCreateTime()));
        } catch (ParseException ex) {
            LOGGER.error("kd.hr.hrcs.bussiness.service.perm.log.handler.RoleLogBaseService.getBaseInfoUserFiles", ex);
        }
        entry.set("influuser_dataproperty", roleUserFileModel.getDataProperty());
        entry.set("influuser_creator", roleUserFileModel.getCreatorId());
        entry.set("influuser_intersection", beforeRoleInfo.getRoleCBisIntersection());
    }

    /**
     * Appends one multi-valued base-data row per maintainer user id to the existing collection, so
     * rows already on the entry are kept. A null or empty id list leaves the entry untouched.
     */
    public void getUserDynamicObjects(ScopeModel scopeModel, DynamicObject entry) {
        // 角色维护人员
        List<Long> userIds = scopeModel.getUserIds();
        if (CollectionUtils.isNotEmpty(userIds)) {
            DynamicObjectCollection inFluAdmins = entry.getDynamicObjectCollection("roleopen_influadmin");
            DynamicObjectType inFluAdminsDynamicObjectType = inFluAdmins.getDynamicObjectType();
            for (Long userId : userIds) {
                // Each new row must use the collection's own element type so that it can be added
                // to that collection.
                DynamicObject orgDyna = new DynamicObject(inFluAdminsDynamicObjectType);
                orgDyna.set("fbasedataid", userId);
                inFluAdmins.add(orgDyna);
            }
            entry.set("roleopen_influadmin", inFluAdmins);
        }
    }

    /**
     * Copies the role-dimension model onto an entry row; the caller supplies a row that already
     * has the roledim-prefixed properties.
     */
    public void setBaseInfoRoleDimEntry(RoleDimLogModel roleDimLogModel,DynamicObject entryDyna) {
        entryDyna.set("roledim_bucafunc", roleDimLogModel.getBuCaFuncId());
        entryDyna.set("roledim_dimension", roleDimLogModel.getDimId());
        entryDyna.set("roledim_bizapp", roleDimLogModel.getAppId());
        entryDyna.set("roledim_entitytype", roleDimLogModel.getEntityNum());
        entryDyna.set("roledim_propkey", roleDimLogModel.getPropKey());
        entryDyna.set("roledim_propname", roleDimLogModel.getPropName());
    }

    /**
     * Copies app, entity type and permission item of a function permission onto the entry row.
     */
    public void setBaseInfoFuncEntry(FunctionItemLogModel functionItemLogModel,DynamicObject entryDyna) {
        entryDyna.set("rolefunc_bizapp", functionItemLogModel.getAppId());
        entryDyna.set("rolefunc_entitytype", functionItemLogModel.getEntityNum());
        entryDyna.set("rolefunc_permitem", functionItemLogModel.getPermItemId());
    }
    /**
     * Copies app, entity type and permission item of a data rule onto the entry row; it sets
     * values and returns nothing.
     */
    public void getDrEntry(DataRuleModel dataRuleModel,DynamicObject entryDyna) {
        entryDyna.set("roledr_bizapp", dataRuleModel.getAppId());
        entryDyna.set("roledr_entitytype", dataRuleModel.getEntityNum());
        entryDyna.set("roledr_permitem", dataRuleModel.getPermItemId());
    }

    /**
     * Copies app, entity type and field key and name of a base-data rule onto the entry row.
     */
    public void getBdEntry(BDDataRuleModel bdDataRuleModel,DynamicObject entryDyna) {
        entryDyna.set("rolebddr_bizapp", bdDataRuleModel.getAppId());
        entryDyna.set("rolebddr_entitytype", bdDataRuleModel.getEntityNum());
        entryDyna.set("rolebddr_propkey", bdDataRuleModel.getFieldNumber());
        entryDyna.set("rolebddr_propname", bdDataRuleModel.getFieldName());
    }

    /**
     * Copies app, entity type and field key and name of a field permission onto the entry row.
     */
    public void setRoleFieldEntry(FieldPermLogModel fieldPermLogModel,DynamicObject entryDyna) {
        entryDyna.set("rolefield_bizapp", fieldPermLogModel.getAppId());
        entryDyna.set("rolefield_entitytype", fieldPermLogModel.getEntityNum());
        entryDyna.set("rolefield_propkey", fieldPermLogModel.getFieldNumber());
        entryDyna.set("rolefield_propname", fieldPermLogModel.getFieldName());
    }

    /**
     * Maps each found rule id to "name:rule text". The first query collects entity number and
     * rule, keeping the first row if an id repeats; the second query loads the rule name. For
     * example, rule 5 named R gives "R:" followed by the text from getDataRuleDisplayText. Ids
     * that are not found in the database are absent from the result.
     */
    public Map<Long, String> getLongStringMap(List<Long> bdDataRuleIds) {
        // 先查id ，entitynum，rule
        Map<Long,Pair<String,String>> ruleMap = DATA_RULE_HELPER.queryOriginalCollection("id,entitynum,rule", new QFilter[]{new QFilter("id", "in", bdDataRuleIds)}).stream()
                .collect(Collectors.toMap(it -> it.getLong("id"),
                        it -> Pair.of(it.getString("entitynum"),it.getString("rule")),
                        (oldVal, newVal) -> oldVal));
        Map<Long, String> map = Maps.newHashMapWithExpectedSize(ruleMap.size());
        Set<Long> longs = ruleMap.keySet();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("hrcs_datarule");
        // Queries only the ids the first query found, so every key of ruleMap can be matched here
        // by id.
        DynamicObject[] dataRuleDyList = hrBaseServiceHelper.query("id,name,rule,entitynum", new QFilter[]{new QFilter("id", "in", longs)});

        Map<Long, List<DynamicObject>> dataRuleMap = Arrays.stream(dataRuleDyList).collect(Collectors.groupingBy(dataRule -> dataRule.getLong("id")));
        for (Map.Entry<Long, Pair<String,String>> longPairEntry : ruleMap.entrySet()) {
            Long key = longPairEntry.getKey();
            Pair<String,String>  value = longPairEntry.getValue();
            String name = "";
            // If no row is found, the name stays empty, and the entry still gets ":" plus the rule
            // text.
            if (dataRuleMap.containsKey(key)) {
                name = dataRuleMap.get(key).get(0).getLocaleString("name").getLocaleValue();
            }
            // Pair key is the entity number and value is the rule, so the helper is called as
            // (rule, entityNumber).
            String dataRuleDisplayText = RoleAssignLogBussinessHelper.getDataRuleDisplayText(value.getValue(), value.getKey());
            map.put(key, name + ":" + dataRuleDisplayText);
        }
        return map;
    }

    /**
     * Joins organization names with a full-width comma and no trailing separator, adding the
     * subordinate suffix per organization. For example, org A and org B with subordinates give
     * "A，B（包含下级）". An empty list gives an empty string.
     */
    public String getOrgStr(List<OrgModel> orgRangeList) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < orgRangeList.size(); i++) {
            String orgName = orgRangeList.get(i).getOrgName();
            boolean containsSub = orgRangeList.get(i).getContainsSub();
            if (i == orgRangeList.size() - 1) {
                sb.append(orgName).append(containsSub ? getContainSubStr() : "");
            } else {
                sb.append(orgName).append(containsSub ? getContainSubStr() : "").append("，");
            }
        }
        return sb.toString();
    }

    /**
     * Same selection logic as getBeforeRoleFieldString but uses the current view and edit flags.
     * It returns Object, although the value is always a String, and when neither flag is marked
     * modified it falls through to the edit sentence.
     */
    public Object getRoleFieldString(FieldPermLogModel fieldPermLogModel, boolean isEditModify, boolean isViewModify) {
        String viewStr = String.format(ResManager.loadKDString("查看：%s。", "RoleLogBaseHandler_6", "hrmp-hrcs-business", new Object[0]), getStringVal(!fieldPermLogModel.getView()));
        String editStr = String.format(ResManager.loadKDString("编辑：%s。", "RoleLogBaseHandler_7", "hrmp-hrcs-business", new Object[0]), getStringVal(!fieldPermLogModel.getEdit()));
        if (isEditModify && isViewModify){
            return viewStr + "\n" + editStr;
        }
        // 只有一项属性的变更
        if (isViewModify){
            return viewStr;
        }
        return editStr;
    }
}
