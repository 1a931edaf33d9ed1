/*
 * Exercises PermRoleInitService.initRole, which turns a saved hrcs_perminitrecord into roles on
 * two sides: the platform side (perm_role with function permissions) and the HR side (hrcs_role,
 * scopes, data range, dimensions and field permissions). Each test builds a record with the
 * baseEntry, funcEntry and dataEntry helpers, whose rows are tied together by role number, then
 * saves it and passes its key to initRole. feed registers entity metadata and saves the base data
 * that the record's rows point to. restore turns the permission log off and unregisters that
 * metadata after each test. The failure tests check that a false result leaves neither side
 * holding the role.
 */
package kd.hr.hrcs.bussiness.service.perm.init.roleinit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Role initialisation from a saved init record: both TCC participants, reached by name. */
class PermRoleInitServiceTest {

    /**
     * Keys of the base data saved in feed; the tests use them both as record field values and as
     * expected values in assertions.
     */
    private long roleGroupId;
    private long adminGroup1;
    private long adminGroup2;
    private long appId;
    private long orgId;
    private long buCaFuncId;
    private long specFuncId;
    private long dimId;

    /**
     * Saves a row of the entity whose number and name are both the given text, and returns the
     * generated key; the cast requires that key to be a Long.
     */
    private static long save(String entity, String number) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        object.set("number", number);
        object.set("name", number);
        return (Long) helper.saveOne(object);
    }

    @AfterEach
    void restore() {
        // Registering null for both entities removes the metadata that feed put in place, so later
        // tests do not see it.
        PermCommonUtil.setEnablePermLog(false);
        EntityMetadataCache.register("hrcs_perminitrecord", null);
        EntityMetadataCache.register("hrcs_modifyrole", null);
    }

    @BeforeEach
    void feed() {
        // The log has to be on before initRole runs, because the first test expects an
        // hrcs_permlog row for each created role.
        PermCommonUtil.setEnablePermLog(true);
        // the metadata of the init record: the dimension of a data-range value is a base-data field
        EntryType values = new EntryType("roledatavalentry");
        values.addProperty(new BasedataProp("rdata_dimension", "hrcs_dimension"));
        EntryType dataRange = new EntryType("roledataentry");
        dataRange.addProperty(new EntryProp("roledatavalentry", values));
        MainEntityType recordType = new MainEntityType("hrcs_perminitrecord");
        recordType.addProperty(new EntryProp("roledataentry", dataRange));
        EntityMetadataCache.register("hrcs_perminitrecord", recordType);
        // the role form's combo fields, whose captions the role log reads
        MainEntityType roleForm = new MainEntityType("hrcs_modifyrole");
        for (String combo : new String[]{"usescope", "rolecbisintersection", "roleproperty"}) {
            roleForm.addProperty(new ComboProp(combo, List.of()));
        }
        EntityMetadataCache.register("hrcs_modifyrole", roleForm);
        roleGroupId = save("perm_rolegroup", "roleinit_rg");
        adminGroup1 = save("perm_admingroup", "roleinit_ag1");
        adminGroup2 = save("perm_admingroup", "roleinit_ag2");
        appId = save("bos_devportal_bizapp", "roleinit_app");
        orgId = save("bos_org", "roleinit_org");
        buCaFuncId = save("hbss_hrbucafunc", "roleinit_bucafunc");
        // The entity object and the permission item are saved with explicit string ids because
        // funcEntry and the assertions refer to them by those ids ("roleinit_entity",
        // "roleinititem0view") and not by generated keys.
        HRBaseServiceHelper entityHelper = new HRBaseServiceHelper("bos_entityobject");
        DynamicObject entity = entityHelper.generateEmptyDynamicObject();
        entity.set("id", "roleinit_entity");
        entity.set("number", "roleinit_entity");
        entityHelper.saveOne(entity);
        HRBaseServiceHelper itemHelper = new HRBaseServiceHelper("perm_permitem");
        DynamicObject item = itemHelper.generateEmptyDynamicObject();
        item.set("id", "roleinititem0view");
        item.set("number", "roleinit_view");
        itemHelper.saveOne(item);
        // the BU function preset for the entity, used for roles without a data range
        specFuncId = save("hbss_hrbucafunc", "roleinit_specfunc");
        HRBaseServiceHelper specHelper = new HRBaseServiceHelper("hrcs_entityspecfunc");
        DynamicObject spec = specHelper.generateEmptyDynamicObject();
        spec.set("entity", "roleinit_entity");
        spec.set("bucafunc", specFuncId);
        specHelper.saveOne(spec);
        // a dimension bound to the entity's org field
        HRBaseServiceHelper dimHelper = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject dim = dimHelper.generateEmptyDynamicObject();
        dim.set("number", "roleinit_dim");
        dim.set("name", "roleinit维度");
        dim.set("datasource", "basedata");
        dim.set("showtype", "list");
        dimId = (Long) dimHelper.saveOne(dim);
        // The binding pairs property roleinit_org of roleinit_entity with dimId; the first test
        // expects these two values on the line of the role's hrcs_roledimension row.
        HRBaseServiceHelper ctrlHelper = new HRBaseServiceHelper("hrcs_entityctrl");
        DynamicObject ctrl = ctrlHelper.generateEmptyDynamicObject();
        ctrl.set("entitytype", "roleinit_entity");
        DynamicObject bound = ctrl.getDynamicObjectCollection("entryentity").addNew();
        bound.set("propkey", "roleinit_org");
        bound.set("dimension", dimId);
        ctrlHelper.saveOne(ctrl);
    }

    /**
     * Builds a LocaleString holding only zh_CN text; the first test reads it back through
     * getLocaleValue and expects "roleinit_r1 name".
     */
    private static LocaleString name(String text) {
        LocaleString name = new LocaleString();
        name.setItem("zh_CN", text);
        return name;
    }

    /**
     * Appends one row per admin group to the multi-base-data field, with the group key in
     * fbasedataid; with no groups given the field stays empty.
     */
    private static void scope(DynamicObject entry, String field, long... adminGroups) {
        DynamicObjectCollection rows = entry.getDynamicObjectCollection(field);
        for (long adminGroup : adminGroups) {
            rows.addNew().set("fbasedataid", adminGroup);
        }
    }

    /**
     * Adds one role with a fixed group, property "1", intersection "0" and creating admin group
     * adminGroup1. The number links this row to the function, data, dimension and field rows of
     * the same role. useScope picks the scope kind: "1" is checked through hrcs_roleassignscope
     * and "2" through hrcs_roleopenscope.
     */
    private DynamicObject baseEntry(DynamicObject record, String number, String useScope) {
        DynamicObject entry = record.getDynamicObjectCollection("rolebaseentry").addNew();
        entry.set("rbase_number", number);
        entry.set("rbase_name", name(number + " name"));
        entry.set("rbase_group", roleGroupId);
        entry.set("rbase_property", "1");
        entry.set("rbase_isintersection", "0");
        entry.set("rbase_createadmingrp", adminGroup1);
        entry.set("rbase_usescope", useScope);
        return entry;
    }

    /**
     * Grants the role the view item of roleinit_entity in appId; every role built in these tests
     * gets exactly one such row.
     */
    private void funcEntry(DynamicObject record, String number) {
        DynamicObject entry = record.getDynamicObjectCollection("rolefuncentry").addNew();
        entry.set("rfunc_rolenumber", number);
        entry.set("rfunc_app", appId);
        entry.set("rfunc_entitytype", "roleinit_entity");
        entry.set("rfunc_permitem", "roleinititem0view");
    }

    /**
     * Gives the role a data range of buCaFuncId over orgId. containsSub is stored as
     * rdata_orgcontainssubstr: the first test passes a JSON object keyed by org id, and the
     * rollback test passes "not json", for which initRole is expected to fail.
     */
    private void dataEntry(DynamicObject record, String number, String containsSub) {
        DynamicObject entry = record.getDynamicObjectCollection("roledataentry").addNew();
        entry.set("rdata_rolenumber", number);
        entry.set("rdata_bucafunc", buCaFuncId);
        entry.get("rdata_orgrange");
        entry.getDynamicObjectCollection("rdata_orgrange").addNew().set("fbasedataid", orgId);
        entry.set("rdata_orgcontainssubstr", containsSub);
    }

    /**
     * Saves the built record and returns its key, which is the argument initRole takes.
     */
    private static long saveRecord(DynamicObject record) {
        return (Long) new HRBaseServiceHelper("hrcs_perminitrecord").saveOne(record);
    }

    /**
     * Loads every row of the entity whose field equals the given value, passing an empty select
     * string to load.
     */
    private static DynamicObject[] rows(String entity, String field, Object value) {
        return new HRBaseServiceHelper(entity).load("", new QFilter[]{new QFilter(field, "=", value)});
    }

    /**
     * Returns the first perm_role with that number, or null when there is none; the rollback tests
     * use the null to check that the role is absent.
     */
    private static DynamicObject permRole(String number) {
        DynamicObject[] roles = rows("perm_role", "number", number);
        return roles.length == 0 ? null : roles[0];
    }

    @Test
    void initRoleCreatesEachRoleOnBothSides() {
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").generateEmptyDynamicObject();
        DynamicObject assigned = baseEntry(record, "roleinit_r1", "1");
        // adminGroup1 appears in both the edit and the view list, and adminGroup2 only in the view
        // list, so the expected ismodifiable map below is {adminGroup1: true, adminGroup2: false}.
        scope(assigned, "rbase_openscopeedit", adminGroup1);
        scope(assigned, "rbase_openscopeview", adminGroup1, adminGroup2);
        DynamicObject open = baseEntry(record, "roleinit_r2", "2");
        scope(open, "rbase_openscopeedit", adminGroup2);
        funcEntry(record, "roleinit_r1");
        funcEntry(record, "roleinit_r2");
        // The text maps orgId to "1", and the resulting hrcs_rolebu row is expected to carry
        // containssub "1".
        dataEntry(record, "roleinit_r1", "{\"" + orgId + "\":\"1\"}");
        // A dimension value nested under the first data-range row; this nesting relies on the
        // roledatavalentry entry type registered in feed.
        DynamicObject dimValue = record.getDynamicObjectCollection("roledataentry").get(0)
                .getDynamicObjectCollection("roledatavalentry").addNew();
        dimValue.set("rdata_dimension", dimId);
        dimValue.set("rdata_dimval", "roleinit_value");
        dimValue.set("rdata_isall", false);
        dimValue.set("rdata_containssub", true);
        dimValue.set("rdata_valtype", "1");
        // The role-dimension row pairs specFuncId with dimId for roleinit_r1.
        DynamicObject roleDim = record.getDynamicObjectCollection("roledimentry").addNew();
        roleDim.set("rdim_rolenumber", "roleinit_r1");
        roleDim.set("rdim_bucafunc", specFuncId);
        roleDim.set("rdim_dimension", dimId);
        // Read "1" and write "0" are expected to come out inverted as ban flags: isbanread false
        // and isbanwrite true.
        DynamicObject field = record.getDynamicObjectCollection("rolefieldentry").addNew();
        field.set("rfield_rolenumber", "roleinit_r1");
        field.set("rfield_app", appId);
        field.set("rfield_entitytype", "roleinit_entity");
        field.set("rfield_propkey", "roleinit_field");
        field.set("rfield_canread", "1");
        field.set("rfield_canwrite", "0");
        long recordId = saveRecord(record);

        // All assertions below read what this single call stored.
        assertTrue(PermRoleInitService.getInstance().initRole(recordId));

        // system side: the platform roles with their function permissions
        DynamicObject sysRole1 = permRole("roleinit_r1");
        DynamicObject sysRole2 = permRole("roleinit_r2");
        assertEquals("roleinit_r1 name", sysRole1.getLocaleString("name").getLocaleValue());
        String roleId1 = sysRole1.getString("id");
        String roleId2 = sysRole2.getString("id");
        // The map's keys are app ids as strings, so appId is converted with String.valueOf before
        // the comparison.
        assertEquals(Map.of(String.valueOf(appId), List.of("roleinit_entity")),
                PermissionServiceHelper.getAppEntityByRoleSet(Collections.singleton(roleId1)));

        // HR side: roles, scopes, data range, field permissions
        assertEquals(1, new HRBaseServiceHelper("hrcs_role").loadSingle(roleId1).getInt("usescope"));
        assertEquals(2, new HRBaseServiceHelper("hrcs_role").loadSingle(roleId2).getInt("usescope"));
        Map<Long, Boolean> assignScope = Arrays.stream(rows("hrcs_roleassignscope", "roleid", roleId1))
                .collect(Collectors.toMap(dy -> dy.getLong("admingroup"), dy -> dy.getBoolean("ismodifiable")));
        assertEquals(Map.of(adminGroup1, true, adminGroup2, false), assignScope);
        DynamicObject[] openScope = rows("hrcs_roleopenscope", "roleid", roleId2);
        assertEquals(1, openScope.length);
        assertEquals(adminGroup2, openScope[0].getLong("admingroup"));
        DynamicObject[] roleBu = rows("hrcs_rolebu", "role", roleId1);
        assertEquals(1, roleBu.length);
        assertEquals(orgId, roleBu[0].getLong("org"));
        assertEquals("1", roleBu[0].getString("containssub"));
        // roleinit_r1 takes buCaFuncId from its data row, while roleinit_r2, which has no data
        // row, is expected to get specFuncId.
        assertEquals(buCaFuncId, rows("hrcs_rolebucafunc", "role", roleId1)[0].getLong("hrbucafunc"));
        assertEquals(specFuncId, rows("hrcs_rolebucafunc", "role", roleId2)[0].getLong("hrbucafunc"));
        DynamicObject roleDimension = rows("hrcs_roledimension", "role", roleId1)[0];
        assertEquals(dimId, roleDimension.getLong("dimension"));
        DynamicObject dimLine = roleDimension.getDynamicObjectCollection("entry").get(0);
        assertEquals("roleinit_entity", dimLine.getString("entitytype"));
        assertEquals("roleinit_org", dimLine.getString("propkey"));
        DynamicObject dimValueLine = rows("hrcs_roledimgrp", "role", roleId1)[0].getDynamicObjectCollection("entry").get(0);
        assertEquals("roleinit_value", dimValueLine.getString("dimval"));
        assertFalse(dimValueLine.getBoolean("containssub"));
        DynamicObject roleField = rows("hrcs_rolefield", "role", roleId1)[0];
        DynamicObject fieldLine = roleField.getDynamicObjectCollection("fieldpermentry").get(0);
        assertEquals("roleinit_field", fieldLine.getString("fieldname"));
        assertFalse(fieldLine.getBoolean("isbanread"));
        assertTrue(fieldLine.getBoolean("isbanwrite"));

        // confirm: one log row per role
        Set<String> loggedRoles = new HashSet<>();
        for (DynamicObject log : rows("hrcs_permlog", "opentitytype", "hrcs_perminitrecord")) {
            loggedRoles.add(log.getString("role"));
            assertEquals(1020L, log.getLong("logtype"));
            // the function items the platform side granted the new role
            assertTrue(log.getString("afteropdata").contains("\"entityNum\":\"roleinit_entity\""), log.getString("afteropdata"));
        }
        assertTrue(loggedRoles.containsAll(Arrays.asList(roleId1, roleId2)));
    }

    @Test
    void failedHrSideRollsBackTheSystemRoles() {
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").generateEmptyDynamicObject();
        // A single open-scope role whose containment text "not json" is expected to make the HR
        // side fail.
        baseEntry(record, "roleinit_r3", "2");
        funcEntry(record, "roleinit_r3");
        dataEntry(record, "roleinit_r3", "not json");
        long recordId = saveRecord(record);

        assertFalse(PermRoleInitService.getInstance().initRole(recordId));

        // After the false result, no perm_role exists with that number and no hrcs_rolebu row
        // references orgId.
        assertNull(permRole("roleinit_r3"));
        assertEquals(0, rows("hrcs_rolebu", "org", orgId).length);
    }

    @Test
    void roleNumberTakenOnTheSystemSideRollsBackTheInit() {
        // A perm_role with the same number exists before initRole runs, so the system side cannot
        // create the role.
        save("perm_role", "roleinit_r4");
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").generateEmptyDynamicObject();
        scope(baseEntry(record, "roleinit_r4", "2"), "rbase_openscopeedit", adminGroup1);
        funcEntry(record, "roleinit_r4");
        long recordId = saveRecord(record);

        assertFalse(PermRoleInitService.getInstance().initRole(recordId));

        // Exactly one role with the number remains, the one saved above, and no open scope was
        // written for adminGroup1.
        assertEquals(1, rows("perm_role", "number", "roleinit_r4").length);
        assertEquals(0, rows("hrcs_roleopenscope", "admingroup", adminGroup1).length);
    }

    @Test
    void recordWithoutRolesCreatesNothing() {
        // A key with no saved record gives false, and so does a saved record that has a number but
        // no role rows.
        assertFalse(PermRoleInitService.getInstance().initRole(-13L));
        DynamicObject record = new HRBaseServiceHelper("hrcs_perminitrecord").generateEmptyDynamicObject();
        record.set("number", "roleinit_empty");
        assertFalse(PermRoleInitService.getInstance().initRole(saveRecord(record)));
    }
}
