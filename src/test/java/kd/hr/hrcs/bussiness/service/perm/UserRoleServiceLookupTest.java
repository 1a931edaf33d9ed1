/*
 * Tests UserRoleService.copyUserRole and four metadata lookups against records saved directly
 * through HRBaseServiceHelper. The copy test builds two orgs and two users with enabled permission
 * files, and gives the source file one relation to an enabled role and one to a disabled role. It
 * then checks that only the enabled role is copied onto the target file, and that a reversed date
 * range and a source without relations produce failure answers. The lookup test registers a bill
 * type and stores form controls, role dimensions and entity controls. It then checks
 * getEntityProps, getRoleDim, getPermConfigFields and fieldMap2DimMap, including empty maps for an
 * entity with nothing stored.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Copying one user's roles to another, and the permission-config lookups. */
class UserRoleServiceLookupTest {

    /**
     * The bill type is registered inside a test, so it is unregistered once after all tests.
     */
    @AfterAll
    static void dropType() {
        EntityMetadataCache.register("lookup_bill", null);
    }

    /**
     * keyValues alternates field name and value, so an odd count throws on keyValues[i + 1];
     * callers cast the result to Long only for entities with numeric ids.
     */
    private static Object save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(object);
    }

    private static Date date(int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, milliseconds included, so two calls with the same month and
        // day give equal dates.
        calendar.clear();
        // Calendar months start at 0, hence month - 1; date(6, 30) sets month index 5.
        calendar.set(2026, month - 1, day, 9, 0, 0);
        return calendar.getTime();
    }

    @Test
    @SuppressWarnings("unchecked")
    void copyGivesTheTargetFileEveryEnabledRoleOfTheSourceFile() {
        long fromOrg = (Long) save("bos_org", "name", "lookup copy from");
        long toOrg = (Long) save("bos_org", "name", "lookup copy to");
        save("hrcs_role", "id", "lookupcpRole", "property", "0");
        save("perm_role", "id", "lookupcpRole", "number", "lookupcpRole", "enable", "1");
        // The enabled role gets a business-unit row on the target org, without suborgs.
        save("hrcs_rolebu", "role", "lookupcpRole", "hrbucafunc", 11L, "org", toOrg, "containssub", false);
        save("hrcs_role", "id", "lookupcpOff", "property", "0");
        // enable "0" marks this role disabled; the test expects it left out, so one new relation.
        save("perm_role", "id", "lookupcpOff", "number", "lookupcpOff", "enable", "0");
        long from = (Long) save("bos_user", "name", "lookup copy from user", "isforbidden", false);
        long to = (Long) save("bos_user", "name", "lookup copy to user", "isforbidden", false);
        long fromFile = (Long) save("hrcs_userpermfile", "user", from, "org", fromOrg, "permfileenable", "1");
        long toFile = (Long) save("hrcs_userpermfile", "user", to, "org", toOrg, "permfileenable", "1");
        save("hrcs_userrolerelat", "permfile", fromFile, "user", from, "role", "lookupcpRole", "customenable", "0");
        save("hrcs_userrolerelat", "permfile", fromFile, "user", from, "role", "lookupcpOff", "customenable", "0");

        // The last two arguments are the start and end of the range, start first.
        Map<String, Object> result = UserRoleService.copyUserRole(from, fromOrg, to, toOrg, date(1, 1), date(6, 30));

        assertEquals("200", result.get("code"));
        List<Long> newRelations = (List<Long>) result.get("data");
        assertEquals(1, newRelations.size());
        DynamicObject copied = new HRBaseServiceHelper("hrcs_userrolerelat").queryOne(newRelations.get(0));
        assertEquals(toFile, copied.getLong("permfile.id"));
        assertEquals("lookupcpRole", copied.getString("role.id"));
        // Besides the relation, the copy is expected to leave exactly one perm_userrole row for
        // the target user.
        assertEquals(1, new HRBaseServiceHelper("perm_userrole").query("id", new QFilter[]{new QFilter("user", "=", to)}).length);

        // Start after end is expected to fail with code 500 and an empty data list.
        Map<String, Object> backwards = UserRoleService.copyUserRole(from, fromOrg, to, toOrg, date(6, 30), date(1, 1));
        assertEquals("500", backwards.get("code"));
        assertEquals(Collections.emptyList(), backwards.get("data"));
        // The source here is the target user, who has no role relations; only a non-empty msg is
        // checked.
        Map<String, Object> nothing = UserRoleService.copyUserRole(to, fromOrg, from, fromOrg, date(1, 1), date(6, 30));
        assertTrue(((String) nothing.get("msg")).length() > 0);
    }

    @Test
    void lookupsReadTheEntityPropertiesRoleDimensionsAndControlledFields() {
        MainEntityType bill = new MainEntityType("lookup_bill");
        bill.addProperty(new PKFieldProp("id"));
        TextProp name = new TextProp("billname");
        name.setDisplayName(new LocaleString("Bill name"));
        bill.addProperty(name);
        EntityMetadataCache.register("lookup_bill", bill);
        // The bill has registered metadata and the form has none but has a hrcs_dynaformctrl
        // record, so the form's names are expected to come from that record's entry rows.
        save("bos_entityobject", "id", "lookup_bill", "number", "lookup_bill", "modelType", "BillFormModel");
        save("bos_entityobject", "id", "lookup_form", "number", "lookup_form", "modelType", "DynamicFormModel");
        DynamicObject formCtrl = new HRBaseServiceHelper("hrcs_dynaformctrl").generateEmptyDynamicObject();
        formCtrl.set("entitytype", "lookup_form");
        DynamicObject formField = formCtrl.getDynamicObjectCollection("entryentity").addNew();
        formField.set("propkey", "amount");
        formField.set("propname", "Amount");
        new HRBaseServiceHelper("hrcs_dynaformctrl").saveOne(formCtrl);

        Map<String, String> billProps = UserRoleService.getEntityProps("lookup_bill");
        assertEquals("Bill name", billProps.get("billname"));
        // The expected map also holds the key "ID" with the value "ID".
        assertEquals("ID", billProps.get("ID"));
        assertEquals(Collections.singletonMap("amount", "Amount"), UserRoleService.getEntityProps("lookup_form"));
        // An entity with neither metadata nor control record gives an empty map, not null.
        assertEquals(new HashMap<>(), UserRoleService.getEntityProps("lookup_none"));

        long dept = (Long) save("hrcs_dimension", "number", "lookuplkdept", "name", "dept");
        long post = (Long) save("hrcs_dimension", "number", "lookuplkpost", "name", "post");
        // Two rows for one role under different bucafunc values; getRoleDim(11L, ...) is expected
        // to return only dept's id.
        save("hrcs_roledimension", "role", "lookuplkRole", "bucafunc", 11L, "dimension", dept);
        save("hrcs_roledimension", "role", "lookuplkRole", "bucafunc", 12L, "dimension", post);
        assertEquals(Collections.singletonList(dept), UserRoleService.getRoleDim(11L, "lookuplkRole"));

        DynamicObject ctrl = new HRBaseServiceHelper("hrcs_entityctrl").generateEmptyDynamicObject();
        ctrl.set("entitytype", "lookup_bill");
        DynamicObject row1 = ctrl.getDynamicObjectCollection("entryentity").addNew();
        row1.set("propkey", "deptfield");
        row1.set("dimension", dept);
        DynamicObject row2 = ctrl.getDynamicObjectCollection("entryentity").addNew();
        row2.set("propkey", "postfield");
        row2.set("dimension", post);
        new HRBaseServiceHelper("hrcs_entityctrl").saveOne(ctrl);
        // Controlled fields come back in entry order.
        assertEquals(Arrays.asList("deptfield", "postfield"), UserRoleService.getPermConfigFields("lookup_bill"));

        Map<String, Object> fields = new HashMap<>();
        fields.put("deptfield", 5L);
        fields.put("otherfield", 6L);
        // Only fields with a controlled dimension are kept, keyed by the dimension number:
        // deptfield 5 becomes lookuplkdept 5, and otherfield is dropped.
        assertEquals(Collections.singletonMap("lookuplkdept", 5L), UserRoleService.fieldMap2DimMap("lookup_bill", fields));
        assertEquals(new HashMap<>(), UserRoleService.fieldMap2DimMap("lookup_none", fields));
    }
}
