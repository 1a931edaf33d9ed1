/*
 * Tests the two ways related permissions reach roles: the scheduled HRRelatePermSynTask and the
 * form-driven HRRelatePermTask. Each test saves apps, entities, permission items and roles through
 * the small save helpers. It then runs a task with the current RequestContext and reads each
 * role's permission rows back as "entity/item/app" strings. The form task's report is caught by
 * overriding feedbackCustomdata in an anonymous subclass, so the asserts can see the map the task
 * hands back. Every task test runs its task a second time to show that repeated runs add no
 * duplicate rows.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Related permissions pushed onto the roles that hold the main permission. */
class HRRelatePermTaskTest {

    /**
     * Fills an unsaved object from alternating key/value arguments. An odd argument count makes
     * keyValues[i + 1] throw, and a key that is not a String fails the cast.
     */
    private static DynamicObject newObject(String entity, Object... keyValues) {
        DynamicObject object = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    /**
     * Hands back whatever saveOne returns. The tests use that value as the new primary key: they
     * cast it to Long for hrcs_dimension and turn it into a string for permission items.
     */
    private static Object save(String entity, Object... keyValues) {
        return new HRBaseServiceHelper(entity).saveOne(newObject(entity, keyValues));
    }

    /** A role known to HR and to the platform, with its permission record: entity, app, item triples. */
    private static void role(String roleId, Object... grants) {
        // The same id is saved as both the HR role and the platform role, so both sides know the
        // role under one key.
        save("hrcs_role", "id", roleId, "number", roleId);
        save("perm_role", "id", roleId, "number", roleId, "modifytime", new Date());
        // A role with no grants, such as relpermroleB, still gets an empty perm_roleperm record,
        // so rolePermItems finds a record with no rows.
        DynamicObject rolePerm = newObject("perm_roleperm", "roleid", roleId);
        // Grants are read three at a time (entity, app, item). A count that is not a multiple of
        // three fails at grants[i + 1] or grants[i + 2].
        for (int i = 0; i < grants.length; i += 3) {
            DynamicObject row = rolePerm.getDynamicObjectCollection("roleperm").addNew();
            row.set("entity", grants[i]);
            row.set("bizapp", grants[i + 1]);
            row.set("permitem", grants[i + 2]);
            row.set("droleid", roleId);
        }
        new HRBaseServiceHelper("perm_roleperm").saveOne(rolePerm);
    }

    /**
     * Returns the new item's key as a string; role() writes it straight into a row's permitem
     * field.
     */
    private static String permItem(String number) {
        return String.valueOf(save("perm_permitem", "number", number, "name", number));
    }

    /**
     * Renders the role's rows in stored order, for example "relperm_main/relperm_edit/relpermapp".
     * The list asserts therefore depend on the order in which rows are added.
     */
    private static List<String> rolePermItems(String roleId) {
        DynamicObject rolePerm = new HRBaseServiceHelper("perm_roleperm").queryOne("roleid,roleperm.entity,roleperm.permitem,roleperm.bizapp",
                new QFilter[]{new QFilter("roleid", "=", roleId)});
        return rolePerm.getDynamicObjectCollection("roleperm").stream()
                .map(it -> it.getString("entity.number") + "/" + it.getString("permitem.number") + "/" + it.getString("bizapp.id"))
                .collect(Collectors.toList());
    }

    @Test
    void scheduledSyncGivesRolesWithTheMainItemTheRelatedItemAndMarksPresetRelationsSynced() {
        // The app and entities use the same text for id and number, so the relation fields below
        // can name them directly.
        save("bos_devportal_bizapp", "id", "relpermapp", "number", "relpermapp");
        save("bos_entityobject", "id", "relperm_main", "number", "relperm_main");
        save("bos_entityobject", "id", "relperm_rel", "number", "relperm_rel");
        String edit = permItem("relperm_edit");
        // relperm_view is created but not granted to any role; it serves as the related item.
        permItem("relperm_view");
        role("relpermroleA", "relperm_main", "relpermapp", edit);
        // relpermroleB holds no relperm_edit grant, so it must end up with no rows.
        role("relpermroleB");

        // Relation: holding relperm_edit on relperm_main in relpermapp implies relperm_view on
        // relperm_rel in the same app.
        DynamicObject preset = newObject("hrcs_permrelat", "entitytype", "relperm_main", "bizapp", "relpermapp", "mainpermitem", "relperm_edit");
        DynamicObject presetRow = preset.getDynamicObjectCollection("entryentity").addNew();
        presetRow.set("entitytypeid", "relperm_rel");
        presetRow.set("app", "relpermapp");
        presetRow.set("permitemid", "relperm_view");
        presetRow.set("issynrole", "0");
        // A system-preset row (issyspreset "1") that is not yet synced (issynrole "0").
        presetRow.set("issyspreset", "1");
        Object presetId = new HRBaseServiceHelper("hrcs_permrelat").saveOne(preset);
        // The same relation again as a custom row (issyspreset "0"), so the test can show the
        // scheduled task treating the two differently.
        DynamicObject custom = newObject("hrcs_permrelat", "entitytype", "relperm_main", "bizapp", "relpermapp", "mainpermitem", "relperm_edit");
        DynamicObject customRow = custom.getDynamicObjectCollection("entryentity").addNew();
        customRow.set("entitytypeid", "relperm_rel");
        customRow.set("app", "relpermapp");
        customRow.set("permitemid", "relperm_view");
        customRow.set("issynrole", "0");
        customRow.set("issyspreset", "0");
        Object customId = new HRBaseServiceHelper("hrcs_permrelat").saveOne(custom);

        new HRRelatePermSynTask().execute(RequestContext.get(), new HashMap<>());

        // roleA keeps its own row and gains the related row only once, although two relations
        // describe that same grant.
        assertEquals(Arrays.asList("relperm_main/relperm_edit/relpermapp", "relperm_rel/relperm_view/relpermapp"), rolePermItems("relpermroleA"));
        assertEquals(Arrays.asList(), rolePermItems("relpermroleB"));
        HRBaseServiceHelper relations = new HRBaseServiceHelper("hrcs_permrelat");
        // Only the preset relation's row is flagged as synced; the custom one stays at "0".
        assertEquals("1", relations.queryOne(presetId).getDynamicObjectCollection("entryentity").get(0).getString("issynrole"));
        assertEquals("0", relations.queryOne(customId).getDynamicObjectCollection("entryentity").get(0).getString("issynrole"));

        // A second run finds no unsynced preset relation and adds nothing twice.
        new HRRelatePermSynTask().execute(RequestContext.get(), new HashMap<>());
        // Still two rows after the second run.
        assertEquals(2, rolePermItems("relpermroleA").size());
    }

    @Test
    void formTaskResetsSelectedConfigsAndAddsItemsAndDimensionsOfTheGivenRoles() {
        save("bos_devportal_bizapp", "id", "relpermapp2", "number", "relpermapp2");
        save("bos_entityobject", "id", "relperm_ent2", "number", "relperm_ent2");
        permItem("relperm_view2");
        role("relpermroleC");
        role("relpermroleD");
        // The dimension is required (ismust) on relperm_ent2 through the org field; each role that
        // receives an item of that entity is expected to get a matching hrcs_roledimension record.
        long dim = (Long) save("hrcs_dimension", "number", "relpermdim", "name", "relpermdim");
        DynamicObject ctrl = newObject("hrcs_entityctrl", "entitytype", "relperm_ent2");
        DynamicObject ctrlRow = ctrl.getDynamicObjectCollection("entryentity").addNew();
        ctrlRow.set("dimension", dim);
        ctrlRow.set("ismust", true);
        ctrlRow.set("propkey", "org");
        new HRBaseServiceHelper("hrcs_entityctrl").saveOne(ctrl);
        // The config starts with isassign "1". Naming it in selRow should reset it to "0".
        Object cfg = save("hrcs_permrelatcfg", "isassign", "1");

        Map<String, Object> params = new HashMap<>();
        params.put("selRow", Arrays.asList(cfg));
        // roleInfo maps each role id to a list of entityNum/appId/permId. relpermroleC lists the
        // same triple twice, yet the asserts expect one row.
        params.put("roleInfo", "{\"relpermroleC\":[{\"entityNum\":\"relperm_ent2\",\"appId\":\"relpermapp2\",\"permId\":\"relperm_view2\"},"
                + "{\"entityNum\":\"relperm_ent2\",\"appId\":\"relpermapp2\",\"permId\":\"relperm_view2\"}],"
                + "\"relpermroleD\":[{\"entityNum\":\"relperm_ent2\",\"appId\":\"relpermapp2\",\"permId\":\"relperm_view2\"}]}");
        // roleCount is given as 1 although two roles are listed; the report echoes it back as the
        // string "1".
        params.put("roleCount", 1);
        Map<String, Object>[] result = runFormTask(params);

        // updateCount comes back as an Integer, while the other values in the report are strings;
        // permCount is the text "null", not a null value.
        assertEquals(1, result[0].get("updateCount"));
        assertEquals("1", result[0].get("roleCount"));
        assertEquals("null", result[0].get("permCount"));
        assertEquals("true", result[0].get("success"));
        assertEquals("0", new HRBaseServiceHelper("hrcs_permrelatcfg").queryOne(cfg).getString("isassign"));
        assertEquals(Arrays.asList("relperm_ent2/relperm_view2/relpermapp2"), rolePermItems("relpermroleC"));
        DynamicObject[] roleDims = new HRBaseServiceHelper("hrcs_roledimension").query("role,dimension,bucafunc,entry.entitytype,entry.propkey,entry.enable",
                new QFilter[]{new QFilter("role", "=", "relpermroleC")});
        assertEquals(1, roleDims.length);
        assertEquals(dim, roleDims[0].getLong("dimension"));
        assertEquals(11L, roleDims[0].getLong("bucafunc"));
        // One entry row for the single required field of the single entity.
        DynamicObjectCollection entries = roleDims[0].getDynamicObjectCollection("entry");
        assertEquals(1, entries.size());
        assertEquals("org", entries.get(0).getString("propkey"));
        // A second role needing the same entity gets the item and its own dimension record too.
        assertEquals(Arrays.asList("relperm_ent2/relperm_view2/relpermapp2"), rolePermItems("relpermroleD"));
        assertEquals(1, new HRBaseServiceHelper("hrcs_roledimension").query("role",
                new QFilter[]{new QFilter("role", "=", "relpermroleD")}).length);

        // Running it again neither duplicates the item nor the dimension entry.
        runFormTask(params);
        // Still one item row and one dimension entry after the second run.
        assertEquals(1, rolePermItems("relpermroleC").size());
        assertEquals(1, new HRBaseServiceHelper("hrcs_roledimension").query("entry.propkey",
                new QFilter[]{new QFilter("role", "=", "relpermroleC")})[0].getDynamicObjectCollection("entry").size());
    }

    /**
     * A one-slot array lets the anonymous subclass hand the reported map out. Only the last
     * feedbackCustomdata call is kept, and the slot stays null if the task never calls it.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] runFormTask(Map<String, Object> params) {
        Map<String, Object>[] result = new Map[1];
        new HRRelatePermTask() {
            @Override
            public void feedbackCustomdata(Map<String, Object> customData) {
                result[0] = customData;
            }
        }.execute(RequestContext.get(), params);
        return result;
    }

    /**
     * The params hold nothing but syncAll, set to false. The report is still a success but carries
     * no updateCount, so the selected-config path did not run.
     */
    @Test
    void fullSyncIsStartedByThePresenceOfSyncAllEvenWhenItIsFalse() {
        Map<String, Object> params = new HashMap<>();
        params.put("syncAll", false);
        Map<String, Object>[] result = runFormTask(params);
        assertEquals("true", result[0].get("success"));
        assertNull(result[0].get("updateCount"));
    }
}
