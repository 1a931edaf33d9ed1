/*
 * Checks that EntityOrgFieldBuQueryService.getPropBuMap maps every org field reachable from an
 * entity to its org function number. Fields on the entity itself and on its entries are keyed by
 * bare name, and an org field inside a base-data field is keyed by the path "dept.createorg". Text
 * fields are left out. The test types are registered in EntityMetadataCache for the test and reset
 * once all tests in the class have run.
 */
package kd.hr.hrcs.bussiness.service.perm.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.TextProp;

/** The org fields of an entity and the org function each is bound to. */
class EntityOrgFieldBuQueryServiceTest {

    @AfterAll
    static void dropTypes() {
        // Registering null resets the names so the hand-built types do not stay visible to later
        // test classes.
        EntityMetadataCache.register("orgfield_bu_dept", null);
        EntityMetadataCache.register("orgfield_bu_bill", null);
    }

    @Test
    void orgFieldsOfTheEntityItsEntriesAndItsBaseDataAreMappedToTheirOrgFunction() {
        MainEntityType dept = new MainEntityType("orgfield_bu_dept");
        dept.addProperty(new OrgProp("createorg", null));
        dept.addProperty(new TextProp("number"));
        EntityMetadataCache.register("orgfield_bu_dept", dept);
        MainEntityType bill = new MainEntityType("orgfield_bu_bill");
        bill.addProperty(new OrgProp("org", "01"));
        bill.addProperty(new TextProp("billno"));
        bill.addProperty(new BasedataProp("dept", "orgfield_bu_dept"));
        EntryType entry = new EntryType("orgfield_bu_entry");
        // An org field on an entry; its key in the result has no entry prefix.
        entry.addProperty(new OrgProp("entryorg", "15"));
        bill.addProperty(new EntryProp("entryentity", entry));
        EntityMetadataCache.register("orgfield_bu_bill", bill);

        Map<String, Integer> expected = new HashMap<>();
        expected.put("org", 1);
        // An org field with no function (null) maps to Integer.MAX_VALUE, while "01" and "15" map
        // to 1 and 15.
        expected.put("dept.createorg", Integer.MAX_VALUE);
        expected.put("entryorg", 15);
        assertEquals(expected, new EntityOrgFieldBuQueryService().getPropBuMap("orgfield_bu_bill"));
    }
}
