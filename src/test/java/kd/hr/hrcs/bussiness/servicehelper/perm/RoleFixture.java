/*
 * Builds the inputs a role page passes to the role save, all bound to one business control
 * function, one entity of one app, and one required row-level dimension on field "org". The
 * constructor saves everything the save looks up: the entity, its link to the function, two
 * permission items, a data rule, the dimension, and the entity control that binds "org" to that
 * dimension. The builder methods then return the maps and beans the save takes, and they share the
 * same ids, so the keys line up. Names and ids are generated for each instance, so fixtures never
 * clash.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.perm.op.RoleAssignScopeBean;
import kd.hr.hbp.common.model.perm.op.RoleBean;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.common.constants.perm.DimGrpModel;
import kd.hr.hrcs.common.constants.perm.DimModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/**
 * The data a role page hands to the role save: one business control function, one entity of one
 * app controlled by one row-level dimension on field "org", with an org, a dimension value, a data
 * rule and a field permission. Everything the save reads (entity control, dimension) is fed
 * through the store's save path; all numbers are new.
 */
class RoleFixture {

    /**
     * Each name gets a fresh generated suffix, so entity and app numbers are unique for each
     * fixture.
     */
    final String app = "roleapp" + ORM.create().genLongId("x");
    final String entity = "roleent" + ORM.create().genLongId("x");
    /** Beyond the int range, as platform ids are. */
    final String func = String.valueOf(3_000_000_000L + ORM.create().genLongId("hbss_hrbucafunc"));
    final String p1 = "rolep1" + ORM.create().genLongId("perm_permitem");
    final String p2 = "rolep2" + ORM.create().genLongId("perm_permitem");
    final String rule;
    final long dimension;
    final long org = ORM.create().genLongId("haos_adminorg");
    final long adminGroup = ORM.create().genLongId("perm_admingroup");

    /**
     * The order matters: the dimension has to be saved before the entity control row that refers
     * to it, and the rule id is only known after its save.
     */
    RoleFixture() {
        save("bos_entityobject", entity, "number", entity);
        save("hrcs_entityspecfunc", null, "entity", entity, "bucafunc", Long.parseLong(func));
        save("perm_permitem", p1, "number", "view");
        save("perm_permitem", p2, "number", "edit");
        rule = String.valueOf(save("hrcs_datarule", null, "number", "rolerule"));
        dimension = (Long) save("hrcs_dimension", null, "number", "roledim", "name", "Org", "authtype", "row",
                "enable", "1", "datasource", "haos_adminorg");
        HRBaseServiceHelper ctrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject ctrl = ctrlHelper.generateEmptyDynamicObject();
        ctrl.set("entitytype", entity);
        ctrl.set("bizapp", app);
        // One control row makes field "org" of the entity subject to the dimension, with ismust
        // "1".
        DynamicObject row = ctrl.getDynamicObjectCollection("entryentity").addNew();
        row.set("propkey", "org");
        row.set("dimension", dimension);
        row.set("ismust", "1");
        ctrlHelper.saveOne(ctrl);
    }

    /**
     * fields holds alternating name/value pairs. For example, save("perm_permitem", p1, "number",
     * "view") sets id to p1 and number to "view". An odd length would throw on fields[i + 1]. A
     * null id leaves the key to the store, and the method returns whatever saveOne returns.
     */
    static Object save(String entity, Object id, Object... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        if (id != null) {
            object.set("id", id);
        }
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return helper.saveOne(object);
    }

    /**
     * All the flags are strings. The creating admin group is the fixture's own, which is the same
     * group assignScopes uses.
     */
    RoleBean roleBean(String number) {
        RoleBean bean = new RoleBean();
        bean.setNumber(number);
        bean.setName(new LocaleString("Role " + number));
        bean.setType("1");
        bean.setUseScope("1");
        bean.setProperty("0");
        bean.setInterSection("0");
        bean.setCreateAdminGroup(String.valueOf(adminGroup));
        return bean;
    }

    /**
     * A single modifiable assignment scope for the fixture's admin group.
     */
    List<RoleAssignScopeBean> assignScopes() {
        RoleAssignScopeBean scope = new RoleAssignScopeBean();
        scope.setAdminGroupId(adminGroup);
        scope.setModifiable(true);
        return List.of(scope);
    }

    /**
     * One function permission: the permission item on the fixture's entity and app.
     */
    Map<String, String> funcPerm(String permItem) {
        Map<String, String> perm = new HashMap<>();
        perm.put("entityNumber", entity);
        perm.put("permItemId", permItem);
        perm.put("appId", app);
        return perm;
    }

    /** The data scope of the function: the org with sub-orgs, dimension value dimValue, data rule on permItem. */
    Map<String, RoleDataPermModel> permData(String dimValue, String structProject, String permItem) {
        RoleDataPermModel model = new RoleDataPermModel(Long.parseLong(func));
        Map<String, Object> orgInfo = new HashMap<>();
        orgInfo.put("id", String.valueOf(org));
        orgInfo.put("name", "Org");
        orgInfo.put("number", "O1");
        orgInfo.put("includeSub", Boolean.TRUE);
        model.getOrgMap().put(String.valueOf(org), orgInfo);
        DimModel dim = new DimModel();
        dim.setDimId(String.valueOf(dimension));
        dim.setDimNumber("roledim");
        dim.setName("Org");
        dim.setLimit("0");
        Map<String, Object> value = new HashMap<>();
        value.put("id", dimValue);
        value.put("includeSub", Boolean.FALSE);
        value.put("valueType", "1");
        // structProject is put only when it is given, so otherwise the key is absent rather than
        // null.
        if (structProject != null) {
            value.put("structProject", structProject);
        }
        // LinkedHashMap keeps the dimension values in insertion order.
        Map<String, Map<String, Object>> values = new LinkedHashMap<>();
        values.put(dimValue, value);
        dim.setDimValues(values);
        DimGrpModel group = new DimGrpModel();
        group.setSeq(1);
        // Dimensions in a group are keyed by dimension number in a sorted map.
        TreeMap<String, DimModel> dims = new TreeMap<>();
        dims.put("roledim", dim);
        group.setDimMap(dims);
        model.getDimGroupMap().put("g1", group);
        RoleDataRuleMainModel rules = new RoleDataRuleMainModel();
        rules.getDataRuleMap().put(rule, new RoleDataRuleEntryModel(entity, new java.util.ArrayList<>(List.of(permItem)), rule));
        model.getAppEntity2DataRules().put(app + "#" + entity, rules);
        // A disabled dimension relation is written as app#entity#field, under the dimension id.
        Set<String> disabled = new LinkedHashSet<>();
        disabled.add(app + "#" + entity + "#org");
        model.getRoleDimRelatDisableMap().put(String.valueOf(dimension), disabled);
        Map<String, RoleDataPermModel> permData = new HashMap<>();
        permData.put(func, model);
        return permData;
    }

    /**
     * The function's display info, keyed by function id.
     */
    Map<String, Map<String, Object>> allHrBuCaMap() {
        Map<String, Object> info = new HashMap<>();
        info.put("name", "Function");
        return Map.of(func, info);
    }

    /**
     * The field permission for "salary" is keyed by app@entity, which uses a different separator
     * from the # keys. banRead is the string flag, and write is never banned.
     */
    Map<String, UserRoleFieldPermInfo> fieldPerms(String banRead) {
        UserRoleFieldPermInfo info = new UserRoleFieldPermInfo();
        FieldPermModel field = new FieldPermModel();
        field.setFiledNum("salary");
        field.setFiledName("Salary");
        field.setIsBanRead(banRead);
        field.setIsBanWrite("0");
        info.getFieldPermModelList().add(field);
        Map<String, UserRoleFieldPermInfo> perms = new HashMap<>();
        perms.put(app + "@" + entity, info);
        return perms;
    }

    /**
     * Key format is dimension#function, for example "<dimension id>#<func>".
     */
    Map<String, Map<String, String>> assignedDim() {
        Map<String, String> info = new HashMap<>();
        info.put("buCaFuncId", func);
        return Map.of(dimension + "#" + func, info);
    }

    /**
     * Maps entity to app to function id.
     */
    Map<String, Map<String, String>> assignedEntityFunc() {
        return Map.of(entity, Map.of(app, func));
    }
}
