package kd.hr.hrcs.bussiness.service.perm.check;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Plays the host's part for the permission-check tests: feeds roles, assignments, rules, dimensions
 * and org grants through the stand-in's save path, also the function grants and data rules that the
 * given SQL reads. Every name it makes carries a fresh number.
 */
public final class PermCheckFixture {

    public final String app = "checkapp" + MemoryStore.nextId();
    public final String item = "checkitem" + MemoryStore.nextId();
    public final String entity;
    public final long funcId = MemoryStore.nextId();
    private final long permFileId;

    public PermCheckFixture(String entity) {
        this.entity = entity;
        DynamicObject permFile = newObject("hrcs_userpermfile");
        permFile.set("permfileenable", "1");
        permFileId = save(permFile);
        DynamicObject specFunc = newObject("hrcs_entityspecfunc");
        specFunc.set("entity", entityObject(entity));
        specFunc.set("bucafunc", funcId);
        save(specFunc);
    }

    public static DynamicObject newObject(String entityNumber) {
        return new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
    }

    /** Saves the object; returns its id as a number (0 for a text id). */
    public static long save(DynamicObject object) {
        Object id = new HRBaseServiceHelper(object.getDynamicObjectType().getName()).saveOne(object);
        return id instanceof Number ? ((Number) id).longValue() : 0L;
    }

    /** The bos_entityobject of an entity (id and number its number), saved once. */
    public static String entityObject(String number) {
        if (MemoryStore.find(number) == null) {
            DynamicObject entityObject = newObject("bos_entityobject");
            entityObject.set("id", number);
            entityObject.set("number", number);
            save(entityObject);
        }
        return number;
    }

    /** An enabled role that grants this fixture's item on its entity; isintersection as given. */
    public String role(String isintersection) {
        String roleId = "checkrole" + MemoryStore.nextId();
        DynamicObject role = newObject("perm_role");
        role.set("id", roleId);
        role.set("number", roleId);
        role.set("enable", "1");
        save(role);
        DynamicObject hrRole = newObject("hrcs_role");
        hrRole.set("id", roleId);
        hrRole.set("isintersection", isintersection);
        save(hrRole);
        grant(roleId, item);
        return roleId;
    }

    /** Lets the role grant one more permission item on this fixture's entity. */
    public void grant(String roleId, String permItemId) {
        DynamicObject rolePerm = newObject("perm_roleperm");
        rolePerm.set("roleid", roleId);
        DynamicObject row = rolePerm.getDynamicObjectCollection("roleperm").addNew();
        row.set("entity", entity);
        row.set("bizapp", app);
        row.set("permitem", permItemId);
        row.set("droleid", roleId);
        save(rolePerm);
    }

    /** Assigns the role to the user; returns the relation id. */
    public long assign(long userId, String roleId, boolean custom) {
        DynamicObject relat = newObject("hrcs_userrolerelat");
        relat.set("user", userId);
        relat.set("role", roleId);
        relat.set("permfile", permFileId);
        relat.set("customenable", custom);
        return save(relat);
    }

    /** A filter condition as the data rule form stores it: one row per field, ANDed. */
    public static String rule(String field, String compareType, Object value) {
        Map<String, Object> row = Map.of("fieldName", field, "compareType", compareType,
                "value", List.of(Map.of("value", value)));
        return SerializationUtils.toJsonString(Map.of("filterRow", List.of(row)));
    }

    private long dataRule(String ruleJson, String enable) {
        DynamicObject rule = newObject("hrcs_datarule");
        rule.set("rule", ruleJson);
        rule.set("entitynum", entity);
        rule.set("enable", enable);
        return save(rule);
    }

    /** A role (role) or user (userrolerelate) data rule of this fixture's entity with one row in the given entry. */
    private void ruleRow(String ruleEntity, String owner, Object ownerId, String entry, String ruleField, long ruleId,
                         String key, String value) {
        DynamicObject rule = newObject(ruleEntity);
        rule.set(owner, ownerId);
        rule.set("app", app);
        rule.set("entitytype", entity);
        DynamicObject row = rule.getDynamicObjectCollection(entry).addNew();
        row.set(ruleField, ruleId);
        row.set(key, value);
        save(rule);
    }

    public void roleRule(String roleId, String ruleJson) {
        ruleRow("hrcs_roledatarule", "role", roleId, "roledataruleentry", "datarule", dataRule(ruleJson, "1"), "permitem", item);
    }

    public void userRule(long relatId, String ruleJson) {
        ruleRow("hrcs_userdatarule", "userrolerelate", relatId, "dataruleentry", "datarule", dataRule(ruleJson, "1"),
                "permitem", item);
    }

    /** A basedata rule of the role on a field of this fixture's entity (enable "1" or "0"). */
    public void roleBdRule(String roleId, String propKey, String ruleJson, String enable) {
        ruleRow("hrcs_roledatarule", "role", roleId, "hrcs_rolebdruleentry", "bddatarule", dataRule(ruleJson, enable),
                "propkey", propKey);
    }

    public void userBdRule(long relatId, String propKey, String ruleJson) {
        ruleRow("hrcs_userdatarule", "userrolerelate", relatId, "bddataruleentry", "bddatarule", dataRule(ruleJson, "1"),
                "propkey", propKey);
    }

    /** An org-function (hrbu) dimension over this fixture's function view. */
    public long hrbuDimension() {
        DynamicObject dim = newObject("hrcs_dimension");
        dim.set("number", "checkdim" + MemoryStore.nextId());
        dim.set("datasource", "hrbu");
        dim.set("showtype", "tree");
        dim.set("hrbu", funcId);
        return save(dim);
    }

    /** A dimension over an entity (datasource "basedata", "enum", "hrbu", ...). */
    public static long dimension(String datasource, String showtype, String dimEntity) {
        DynamicObject dim = newObject("hrcs_dimension");
        dim.set("number", "checkdim" + MemoryStore.nextId());
        dim.set("datasource", datasource);
        dim.set("showtype", showtype);
        if (dimEntity != null) {
            dim.set("entitytype", entityObject(dimEntity));
        }
        return save(dim);
    }

    /** Puts a dimension on a field of this fixture's entity (hrcs_entityctrl), for the given range. */
    public void control(String propKey, long dimId, String authRange) {
        DynamicObject ctrl = new HRBaseServiceHelper("hrcs_entityctrl").queryOne("id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("entitytype", "=", entity)});
        if (ctrl == null) {
            ctrl = newObject("hrcs_entityctrl");
            ctrl.set("entitytype", entityObject(entity));
        }
        DynamicObject entry = ctrl.getDynamicObjectCollection("entryentity").addNew();
        entry.set("propkey", propKey);
        entry.set("dimension", dimId);
        entry.set("authrange", authRange);
        entry.set("needhisver", false);
        entry.set("ismust", false);
        save(ctrl);
    }

    /** Enables the dimension for the role (hrcs_roledimension). */
    public void roleDimension(String roleId, long dimId) {
        DynamicObject roleDim = newObject("hrcs_roledimension");
        roleDim.set("role", roleId);
        roleDim.set("dimension", dimId);
        roleDim.set("bucafunc", funcId);
        save(roleDim);
    }

    /** One dimension group (values of one dimension) of a role or relation, in the given group entity. */
    public long group(String groupEntity, String ownerField, Object owner, long dimId, String... values) {
        DynamicObject group = newObject(groupEntity);
        group.set(ownerField, owner);
        group.set("bucafunc", funcId);
        for (String value : values) {
            DynamicObject row = group.getDynamicObjectCollection("entry").addNew();
            row.set("dimension", dimId);
            row.set("isall", false);
            row.set("dimval", value);
            row.set("containssub", false);
            row.set("valtype", "1");
        }
        return save(group);
    }

    /** A dynamic-condition value group: the condition's parser class makes the values per user. */
    public long dynaGroup(String groupEntity, String ownerField, Object owner, long dimId, Class<?> parserClass) {
        DynamicObject cond = newObject("hrcs_dynacond");
        cond.set("number", "checkcond" + MemoryStore.nextId());
        cond.set("parsertype", "1");
        cond.set("parserclass", parserClass.getName());
        long condId = save(cond);
        DynamicObject group = newObject(groupEntity);
        group.set(ownerField, owner);
        group.set("bucafunc", funcId);
        DynamicObject row = group.getDynamicObjectCollection("entry").addNew();
        row.set("dimension", dimId);
        row.set("isall", false);
        row.set("dimval", "");
        row.set("valtype", "2");
        row.set("dynacond", condId);
        return save(group);
    }

    /** The org tree of this fixture's function view (bos_org_structure): each org below its parent (0: root). */
    public void orgTree(long... orgAndParent) {
        if (MemoryStore.find(funcId) == null) {
            DynamicObject view = newObject("bos_org_viewschema");
            view.set("id", funcId);
            view.set("number", String.valueOf(funcId));
            save(view);
        }
        Map<Long, String> longNumbers = new java.util.HashMap<>();
        for (int i = 0; i < orgAndParent.length; i += 2) {
            DynamicObject node = newObject("bos_org_structure");
            node.set("view", funcId);
            node.set("org", orgAndParent[i]);
            node.set("parent", orgAndParent[i + 1]);
            String parentNumber = longNumbers.get(orgAndParent[i + 1]);
            longNumbers.put(orgAndParent[i], (parentNumber == null ? "" : parentNumber + "!") + orgAndParent[i]);
            node.set("longnumber", longNumbers.get(orgAndParent[i]));
            save(node);
        }
    }

    /** One org-team value of a role (hrcs_roledimgrp) in a structure project, with or without its subordinates. */
    public long orgTeamGroup(String roleId, long dimId, long structProjectId, long orgId, boolean containsSub) {
        DynamicObject group = newObject("hrcs_roledimgrp");
        group.set("role", roleId);
        group.set("bucafunc", funcId);
        DynamicObject row = group.getDynamicObjectCollection("entry").addNew();
        row.set("dimension", dimId);
        row.set("isall", false);
        row.set("dimval", String.valueOf(orgId));
        row.set("containssub", containsSub);
        row.set("structproject", structProjectId);
        row.set("valtype", "1");
        return save(group);
    }

    /** An admin org in a structure project (haos_adminorgstruct, current data). */
    public static void adminOrgStruct(long structProjectId, long orgId, String longNumber) {
        DynamicObject struct = newObject("haos_adminorgstruct");
        struct.set("structproject", structProjectId);
        struct.set("adminorg", orgId);
        struct.set("structlongnumber", longNumber);
        struct.set("iscurrentdata", "1");
        save(struct);
    }

    /** An org grant of a relation (hrcs_userrole). */
    public void orgGrant(long relatId, long orgId, boolean includeSub) {
        DynamicObject grant = newObject("hrcs_userrole");
        grant.set("userrolerealt", relatId);
        grant.set("org", orgId);
        grant.set("includesuborg", includeSub);
        grant.set("bucafunc", funcId);
        save(grant);
    }

    public static List<Long> ids(DynamicObject[] rows) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : rows) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }
}
