/*
 * Checks that MatchDataRuleByScriptService.getDataRuleScript joins a user's role data rule,
 * dimension values and org grants into one filter string, and when it returns null instead. Setup
 * registers an entity with a table alias, level, dept, multi-basedata tags and main org "org". It
 * gives a role the rule level >= 3 and the dept value 71, and gives the user's relation an org
 * grant of 81. The type is kept as a field so a test can change its alias after registration.
 * existMulBdPropInScript is checked on plain script text.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;

class MatchDataRuleByScriptServiceTest {

    /**
     * Fresh names per instance for the entity and its dept basedata entity.
     */
    private final String entity = "scriptemp" + MemoryStore.nextId();
    private final String deptEntity = "scriptdept" + MemoryStore.nextId();
    private final PermCheckFixture f = new PermCheckFixture(entity);
    private final Map<String, Object> customParam = new HashMap<>();
    private final MainEntityType type = new MainEntityType(entity);
    private long user;

    @BeforeEach
    void feedTheHost() {
        type.setAlias("t_script_emp");
        type.setPrimaryKey(new LongProp("id"));
        type.addProperty(new IntegerProp("level"));
        type.addProperty(new BasedataProp("dept", deptEntity));
        type.addProperty(new MulBasedataProp("tags", "scripttag"));
        type.addProperty(new OrgProp("org", null));
        type.setMainOrg("org");
        EntityMetadataCache.register(entity, type);
        HRPermCacheMgr.clearAllCache();

        long deptDim = PermCheckFixture.dimension("basedata", "checkbox", deptEntity);
        f.control("dept", deptDim, "all");
        user = MemoryStore.nextId();
        String role = f.role("0");
        f.roleRule(role, PermCheckFixture.rule("level", ">=", 3));
        f.roleDimension(role, deptDim);
        f.group("hrcs_roledimgrp", "role", role, deptDim, "71");
        // assign returns the relation id; granting org 81 without suborgs is expected to yield
        // "org in (81)".
        f.orgGrant(f.assign(user, role, false), 81L, false);
    }

    @AfterEach
    void undo() {
        EntityMetadataCache.register(entity, null);
        HRPermCacheMgr.clearAllCache();
    }

    @Test
    void rulesDimensionsAndOrgsOfTheUserBecomeOneScript() {
        String script = MatchDataRuleByScriptService.getDataRuleScript(user, f.app, entity, f.item, customParam);

        // Rule and dimension are ANDed inside one group, and the org filter is ANDed outside it.
        assertEquals("((level >= 3) and (dept in (71))) and (org in (81))", script);
        // The call also writes the fixture's permission item into customParam under "permItemId".
        assertEquals(f.item, customParam.get("permItemId"));
        // A fresh user with no relations gets null.
        assertNull(MatchDataRuleByScriptService.getDataRuleScript(MemoryStore.nextId(), f.app, entity, f.item,
                customParam));
    }

    @Test
    void entitiesWithoutTableOrSkippingDataRulesGetNoScript() {
        // With the alias set to null the script is expected to be null.
        type.setAlias(null);
        assertNull(MatchDataRuleByScriptService.getDataRuleScript(user, f.app, entity, f.item, customParam));

        type.setAlias("t_script_emp");
        // With the alias restored, an hrcs_ignorepermentity row with isskipdatarule true for this
        // entity also gives null.
        DynamicObject ignore = PermCheckFixture.newObject("hrcs_ignorepermentity");
        ignore.set("entitytype", entity);
        ignore.set("isskipdatarule", true);
        PermCheckFixture.save(ignore);
        assertNull(MatchDataRuleByScriptService.getDataRuleScript(user, f.app, entity, f.item, customParam));
    }

    @Test
    void scriptsNamingAMultiBasedataFieldAreFound() {
        // "tags.id" names the multi-basedata field; in the second script "tags" appears only
        // inside a quoted literal and is not found; an empty script gives false.
        assertTrue(MatchDataRuleByScriptService.existMulBdPropInScript(entity, "(tags.id in (5)) and (level >= 3)"));
        assertFalse(MatchDataRuleByScriptService.existMulBdPropInScript(entity, "(dept in (71)) and (name = 'tags')"));
        assertFalse(MatchDataRuleByScriptService.existMulBdPropInScript(entity, ""));
    }
}
