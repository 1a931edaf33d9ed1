/*
 * Checks PermCheckUtil's reading of two system switches, its custom parameter helpers and its
 * mapping of filter fields onto entry properties. Each test instance gets a fresh entity name from
 * MemoryStore.nextId(). undo() resets both app parameters at the HR root org to null and
 * unregisters the entity, so switches and metadata never leak between tests.
 */
package kd.hr.hrcs.bussiness.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;

class PermCheckUtilTest {

    /**
     * A unique name per instance keeps metadata registered by one test from colliding with
     * another.
     */
    private final String entity = "checkutilemp" + MemoryStore.nextId();

    @AfterEach
    void undo() {
        SystemParamServiceHelper.setAppParameter("83bfebc8000037ac", OrgServiceUtil.getHRRootOrgId(), "authoritychangenotice", null);
        SystemParamServiceHelper.setAppParameter("15NPDX/GJFOO", OrgServiceUtil.getHRRootOrgId(), "customentitydim", null);
        EntityMetadataCache.register(entity, null);
    }

    @Test
    void systemSwitchesAreReadAtTheHrRootOrgAndOnlyTrueTurnsThemOn() {
        // An unset switch reads as false.
        assertFalse(PermCheckUtil.getSysParamAuthorityChangeNotice());
        SystemParamServiceHelper.setAppParameter("83bfebc8000037ac", OrgServiceUtil.getHRRootOrgId(), "authoritychangenotice", true);
        assertTrue(PermCheckUtil.getSysParamAuthorityChangeNotice());
        // "1" is not true, so the switch stays off: only a true value turns it on.
        SystemParamServiceHelper.setAppParameter("15NPDX/GJFOO", OrgServiceUtil.getHRRootOrgId(), "customentitydim", "1");
        assertFalse(PermCheckUtil.getSysParamCustomEntityDim());
        // Even "true" is ignored when set at another org, because the switch is read only at the
        // HR root org. The next line resets it, since undo() covers only the root org.
        SystemParamServiceHelper.setAppParameter("15NPDX/GJFOO", OrgServiceUtil.getHRRootOrgId() + 1, "customentitydim", "true");
        assertFalse(PermCheckUtil.getSysParamCustomEntityDim());
        SystemParamServiceHelper.setAppParameter("15NPDX/GJFOO", OrgServiceUtil.getHRRootOrgId() + 1, "customentitydim", null);
    }

    @Test
    void customParamsArePreparedForTheChecks() {
        Map<String, Object> given = new HashMap<>();
        given.put("isLookUp", "1");
        given.put("hr_dataperm_hasall", "true");
        given.put("other", "x");
        // Only the recognized keys isLookUp and hr_dataperm_hasall survive; "other" is dropped.
        assertEquals(Map.of("isLookUp", "1", "hr_dataperm_hasall", "true"), PermCheckUtil.trimInvalidParam(given));
        Map<String, Object> empty = new HashMap<>();
        // nullGuard hands back a different map than the one given, even an empty one.
        assertNotSame(empty, PermCheckUtil.nullGuard(empty));
        // Stores the item under hr_dataperm_perm_item_id and adds an hr_dataperm_prop_key entry to
        // the given map.
        PermCheckUtil.putParamToCustomMap(empty, 5L, "app", entity, "item");
        assertEquals("item", empty.get("hr_dataperm_perm_item_id"));
        assertTrue(empty.containsKey("hr_dataperm_prop_key"));
        // splitId gives one placeholder per element, so a set of two ids gives "(?,?)".
        assertEquals("(?,?)", PermCheckUtil.splitId(new java.util.LinkedHashSet<>(java.util.List.of(1, 2))));
    }

    @Test
    void filterFieldsOfEntriesCarryTheEntryName() {
        MainEntityType type = new MainEntityType(entity);
        type.setPrimaryKey(new LongProp("id"));
        EntryType entry = new EntryType("entryentity");
        entry.addProperty(new LongProp("amount"));
        // "amount" exists only inside the entry "entryentity", not on the header.
        type.addProperty(new EntryProp("entryentity", entry));
        EntityMetadataCache.register(entity, type);

        // An entry field gains the entry name as a prefix; the header's primary key and unknown
        // names come back unchanged.
        assertEquals("entryentity.amount", PermCheckUtil.convertFilterFieldProp(entity, "amount"));
        assertEquals("id", PermCheckUtil.convertFilterFieldProp(entity, "id"));
        assertEquals("nothere", PermCheckUtil.convertFilterFieldProp(entity, "nothere"));
    }
}
