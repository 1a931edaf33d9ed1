/*
 * Covers what happens to a dynamic-permission scheme's per-role custom ranges. saveRoleEntry
 * splits them into org, data-rule and field-permission rows keyed by scheme. loadRoleCustomInfo
 * rebuilds them for the detail page, and genVersionRoleEntryColl remaps entry ids for a new
 * version. Each test names its base data with a fresh MemoryStore id so runs don't collide, and
 * builds custominfo JSON with customInfo. The scheme is saved before saveRoleEntry is called, so
 * its entries have primary keys for the rows to point back to. The second test shows that setting
 * customenable to "0" and saving again removes all three kinds of row.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.md.FieldPermModel;
import kd.hr.hrcs.bussiness.md.UserRoleFieldPermInfo;
import kd.hr.hrcs.bussiness.util.DynaSchemeRoleAssignDetailBean;
import kd.hr.hrcs.common.constants.perm.RoleBdDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataPermModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleEntryModel;
import kd.hr.hrcs.common.constants.perm.RoleDataRuleMainModel;

/** A scheme's per-role custom permissions saved from the form, loaded back, copied to a new version. */
class DynaSchemeRoleAssignServiceHelperTest {

    /**
     * Returns the saved object itself; its primary key, read through getPkValue, is filled in by
     * saveOne.
     */
    private static DynamicObject save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    /**
     * Loads full objects that match all the given filters.
     */
    private static DynamicObject[] find(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters);
    }

    /**
     * Serialises one role's custom ranges: under the function, one org with includeSub true and a
     * rule model keyed "app#entity". That model holds one data rule for the perm item and one
     * base-data rule on property "org". Field permissions are keyed "app@entity" and ban reading
     * salary ("1") but not writing ("0"). The asserts read these values back under the same two
     * separators.
     */
    private static String customInfo(long func, long org, String app, String entity, String permItem, long rule, long bdRule) {
        RoleDataPermModel model = new RoleDataPermModel();
        model.getOrgMap().put(String.valueOf(org), Map.of("id", String.valueOf(org), "name", "HR", "includeSub", true));
        RoleDataRuleMainModel rules = new RoleDataRuleMainModel();
        RoleDataRuleEntryModel ruleModel = new RoleDataRuleEntryModel();
        ruleModel.setDataRuleId(String.valueOf(rule));
        ruleModel.setPermItem(List.of(permItem));
        rules.setDataRuleMap(Map.of(String.valueOf(rule), ruleModel));
        RoleBdDataRuleEntryModel bdModel = new RoleBdDataRuleEntryModel();
        bdModel.setDataRuleId(String.valueOf(bdRule));
        bdModel.setProperty("org");
        bdModel.setPropertyNum("haos_adminorg");
        rules.setBdDataRuleMap(Map.of("org", bdModel));
        model.getAppEntity2DataRules().put(app + "#" + entity, rules);
        UserRoleFieldPermInfo fields = new UserRoleFieldPermInfo();
        FieldPermModel field = new FieldPermModel();
        field.setFiledNum("salary");
        field.setIsBanRead("1");
        field.setIsBanWrite("0");
        fields.getFieldPermModelList().add(field);
        DynaSchemeRoleAssignDetailBean bean = new DynaSchemeRoleAssignDetailBean();
        bean.setDataMap(Map.of(String.valueOf(func), model));
        bean.setFieldDataMap(Map.of(app + "@" + entity, fields));
        return SerializationUtils.toJsonString(bean);
    }

    @Test
    void savesTheCustomRangesOfEachRoleAndLoadsThemBack() {
        // A unique suffix for this run's names and ids.
        long n = MemoryStore.nextId();
        String app = "schemeroleapp" + n;
        String entity = "schemeroleentity" + n;
        String permItem = "schemeroleitem" + n;
        save("bos_devportal_bizapp", "name", "schemerole bizapp", "id", app, "number", app);
        save("bos_entityobject", "name", "schemerole entityobject", "id", entity, "number", entity);
        save("perm_permitem", "name", "schemerole permitem", "id", permItem, "number", permItem);
        long func = (Long) save("hbss_hrbucafunc", "name", "schemerole hrbucafunc", "number", "F" + n).getPkValue();
        long org = (Long) save("haos_adminorg", "name", "HR").getPkValue();
        long rule = (Long) save("hrcs_datarule", "name", "rule").getPkValue();
        long bdRule = (Long) save("hrcs_datarule", "name", "bd rule").getPkValue();
        // The business type's controlfuntype points at the function, and the enabled app business
        // type ties the app to it.
        Object businessType = save("hbss_bussinesstype", "name", "schemerole bussinesstype", "controlfuntype", func).getPkValue();
        save("hbss_appbusinesstype", "app", app, "businesstype", businessType, "enable", "1", "status", "C");
        // One role gets custom ranges and the other none, to compare what each produces.
        String role = "schemerolerole" + n;
        String plainRole = "schemeroleplain" + n;
        save("perm_role", "id", role, "number", role, "enable", "1");
        save("perm_role", "id", plainRole, "number", plainRole, "enable", "1");
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        DynamicObject scheme = schemeHelper.generateEmptyDynamicObject();
        scheme.set("name", "schemeroledetail" + n);
        DynamicObjectCollection roleEntry = scheme.getDynamicObjectCollection("roleentry");
        DynamicObject custom = roleEntry.addNew();
        custom.set("role", role);
        custom.set("customenable", "1");
        // These entryboidrole values are what genVersionRoleEntryColl matches on later.
        custom.set("entryboidrole", "boid-custom-" + n);
        custom.set("custominfo", customInfo(func, org, app, entity, permItem, rule, bdRule));
        // The plain entry has customenable "0" and no custominfo.
        DynamicObject plain = roleEntry.addNew();
        plain.set("role", plainRole);
        plain.set("customenable", "0");
        plain.set("entryboidrole", "boid-plain-" + n);
        // Saving here gives each entry its primary key; customEntry is later expected as the org
        // row's roleentryid.
        schemeHelper.saveOne(scheme);
        long schemeId = (Long) scheme.getPkValue();
        long customEntry = (Long) custom.getPkValue();

        DynaSchemeRoleAssignServiceHelper.saveRoleEntry(schemeId, scheme.getDynamicObjectCollection("roleentry"));

        // Only the custom entry yields rows: one org for the one function, tied back to its entry,
        // with includesuborg taken from includeSub.
        DynamicObject[] orgs = find("hrcs_dynaschorg", new QFilter("scheme", "=", schemeId));
        assertEquals(1, orgs.length);
        assertEquals(org, orgs[0].getLong("org"));
        assertEquals(func, orgs[0].getLong("bucafunc"));
        assertEquals(customEntry, orgs[0].getLong("roleentryid"));
        assertTrue(orgs[0].getBoolean("includesuborg"));
        DynamicObject[] rules = find("hrcs_dynaschdatarule", new QFilter("scheme", "=", schemeId));
        assertEquals(1, rules.length);
        assertEquals(permItem, rules[0].getDynamicObjectCollection("dataruleentry").get(0).getString("permitem"));
        assertEquals(String.valueOf(bdRule), rules[0].getDynamicObjectCollection("rolebdruleentry").get(0).getString("bddatarule"));
        DynamicObject[] fields = find("hrcs_dynaschfield", new QFilter("scheme", "=", schemeId));
        assertEquals(1, fields.length);
        DynamicObject fieldRow = fields[0].getDynamicObjectCollection("fieldpermentry").get(0);
        assertEquals("salary", fieldRow.getString("fieldname"));
        // The bean's "1"/"0" strings are stored as Boolean true/false on the field rows.
        assertEquals(Boolean.TRUE, fieldRow.get("isbanread"));
        assertEquals(Boolean.FALSE, fieldRow.get("isbanwrite"));

        // The detail page gets the same ranges back as the role's custom info
        DynamicObjectCollection loaded = DynaRoleDetailServiceHelper.loadRoleCustomInfo(schemeId);
        // Loaded rows follow entry order, custom first. The rebuilt bean also carries the role id,
        // which customInfo never set.
        DynaSchemeRoleAssignDetailBean back = SerializationUtils.fromJsonString(
                loaded.get(0).getString("custominfo"), DynaSchemeRoleAssignDetailBean.class);
        assertEquals(role, back.getRoleId());
        RoleDataPermModel model = back.getDataMap().get(String.valueOf(func));
        assertEquals(Boolean.TRUE, model.getOrgMap().get(String.valueOf(org)).get("includeSub"));
        RoleDataRuleMainModel rulesBack = model.getAppEntity2DataRules().get(app + "#" + entity);
        assertEquals(List.of(permItem), rulesBack.getDataRuleMap().get(String.valueOf(rule)).getPermItem());
        assertEquals(String.valueOf(bdRule), rulesBack.getBdDataRuleMap().get("org").getDataRuleId());
        FieldPermModel fieldBack = back.getFieldDataMap().get(app + "@" + entity).getFieldPermModelList().get(0);
        assertEquals("1", fieldBack.getIsBanRead());
        assertEquals("0", fieldBack.getIsBanWrite());
        DynaSchemeRoleAssignDetailBean plainBack = SerializationUtils.fromJsonString(
                loaded.get(1).getString("custominfo"), DynaSchemeRoleAssignDetailBean.class);
        // The plain role's rebuilt info has no data map and data property "0".
        assertNull(plainBack.getDataMap());
        assertEquals("0", plainBack.getDataProperty());

        // A new version's rows take the ids of the source version's rows with the same boid
        DynamicObjectCollection newVersion = new DynamicObjectCollection();
        // The new version has one row sharing the plain entry's boid and one row with a boid the
        // source scheme lacks.
        DynamicObject copy = newVersion.addNew();
        copy.set("id", 1L);
        copy.set("entryboidrole", "boid-plain-" + n);
        DynamicObject added = newVersion.addNew();
        added.set("id", 2L);
        added.set("entryboidrole", "boid-new-" + n);
        // The matched row takes the plain entry's id and the unmatched row's id is cleared. The
        // input row still holds 1, so the result is not made by editing the input rows.
        DynamicObjectCollection remapped = DynaRoleDetailServiceHelper.genVersionRoleEntryColl(schemeId, newVersion);
        assertEquals(plain.getString("id"), remapped.get(0).getString("id"));
        assertNull(remapped.get(1).get("id"));
        assertEquals(1L, copy.getLong("id"));

        // saving again replaces the scheme's rows
        DynaSchemeRoleAssignServiceHelper.saveRoleEntry(schemeId, scheme.getDynamicObjectCollection("roleentry"));
        // Still one org row after saving again: the scheme's rows are replaced, not appended.
        assertEquals(1, find("hrcs_dynaschorg", new QFilter("scheme", "=", schemeId)).length);
    }

    @Test
    void turningTheCustomRangeOffClearsTheSchemesRows() {
        long n = MemoryStore.nextId();
        String app = "schemeroleapp" + n;
        String entity = "schemeroleentity" + n;
        String permItem = "schemeroleitem" + n;
        // No app, entity or item records are saved here; this test checks only row counts.
        long func = (Long) save("hbss_hrbucafunc", "name", "schemerole hrbucafunc", "number", "F" + n).getPkValue();
        long org = (Long) save("haos_adminorg", "name", "HR").getPkValue();
        long rule = (Long) save("hrcs_datarule", "name", "rule").getPkValue();
        long bdRule = (Long) save("hrcs_datarule", "name", "bd rule").getPkValue();
        String role = "schemeroleoff" + n;
        save("perm_role", "id", role, "number", role, "enable", "1");
        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_dynascheme");
        DynamicObject scheme = schemeHelper.generateEmptyDynamicObject();
        scheme.set("name", "schemeroleoff" + n);
        DynamicObject custom = scheme.getDynamicObjectCollection("roleentry").addNew();
        custom.set("role", role);
        custom.set("customenable", "1");
        custom.set("custominfo", customInfo(func, org, app, entity, permItem, rule, bdRule));
        schemeHelper.saveOne(scheme);
        long schemeId = (Long) scheme.getPkValue();
        DynaSchemeRoleAssignServiceHelper.saveRoleEntry(schemeId, scheme.getDynamicObjectCollection("roleentry"));
        assertEquals(1, find("hrcs_dynaschorg", new QFilter("scheme", "=", schemeId)).length);
        assertEquals(1, find("hrcs_dynaschfield", new QFilter("scheme", "=", schemeId)).length);

        // Only the in-memory entry changes; the scheme itself is not saved again before
        // saveRoleEntry.
        custom.set("customenable", "0");
        DynaSchemeRoleAssignServiceHelper.saveRoleEntry(schemeId, scheme.getDynamicObjectCollection("roleentry"));

        // With no entry enabled, none of the three row kinds remain.
        assertEquals(0, find("hrcs_dynaschorg", new QFilter("scheme", "=", schemeId)).length);
        assertEquals(0, find("hrcs_dynaschdatarule", new QFilter("scheme", "=", schemeId)).length);
        assertEquals(0, find("hrcs_dynaschfield", new QFilter("scheme", "=", schemeId)).length);
    }
}
