/*
 * Checks MultiBdCheckService.getMulBdPropKeysByHasSetDataRule, which returns the multi-basedata
 * fields of the entity that a user's roles restrict. The entity has two such fields: tags,
 * controlled by a dimension through "tags.number", and skills, reached only through role basedata
 * rules. A field is expected in the result only when every role of the user restricts it, so
 * adding an unrestricted role empties the set.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hrcs.bussiness.service.perm.HRPermCacheMgr;
import kd.hr.hrcs.bussiness.util.PermCheckUtil;

class MultiBdCheckServiceTest {

    private final String entity = "multibdemp" + MemoryStore.nextId();
    private final PermCheckFixture f = new PermCheckFixture(entity);
    private final Map<String, Object> customParam = new HashMap<>();
    private long tagDim;

    @BeforeEach
    void feedTheHost() {
        MainEntityType type = new MainEntityType(entity);
        type.setPrimaryKey(new LongProp("id"));
        type.addProperty(new MulBasedataProp("tags", "multibdtag"));
        type.addProperty(new MulBasedataProp("skills", "multibdskill"));
        EntityMetadataCache.register(entity, type);
        HRPermCacheMgr.clearAllCache();
        tagDim = PermCheckFixture.dimension("basedata", "checkbox", "multibdtag");
        // The control key is "tags.number", yet the result is expected to name the field as
        // "tags".
        f.control("tags.number", tagDim, "f7");
    }

    @AfterEach
    void undo() {
        EntityMetadataCache.register(entity, null);
        HRPermCacheMgr.clearAllCache();
    }

    /**
     * The basedata rule row holds only a propkey and no rule id.
     */
    private void roleBdRuleProp(String roleId, String propKey) {
        DynamicObject rule = PermCheckFixture.newObject("hrcs_roledatarule");
        rule.set("entitytype", entity);
        rule.set("role", roleId);
        rule.getDynamicObjectCollection("hrcs_rolebdruleentry").addNew().set("propkey", propKey);
        PermCheckFixture.save(rule);
    }

    private Set<String> restrictedOf(long user) {
        // customParam is filled for this user before each call.
        PermCheckUtil.putParamToCustomMap(customParam, user, f.app, entity, f.item);
        return MultiBdCheckService.getMulBdPropKeysByHasSetDataRule(user, f.app, entity, customParam);
    }

    @Test
    void fieldsRestrictedByEveryRoleThroughDimensionOrDataRule() {
        long user = MemoryStore.nextId();
        String role = f.role("0");
        f.roleDimension(role, tagDim);
        roleBdRuleProp(role, "skills");
        f.assign(user, role, false);
        assertEquals(Set.of("tags", "skills"), restrictedOf(user));

        long twoRoleUser = MemoryStore.nextId();
        f.assign(twoRoleUser, role, false);
        // The second role has neither dimension nor rule, so the expected set is empty.
        f.assign(twoRoleUser, f.role("0"), false);
        assertEquals(Set.of(), restrictedOf(twoRoleUser));
    }

    @Test
    void intersectionAssignmentCountsTheRolesDataRulesToo() {
        long user = MemoryStore.nextId();
        // A role with isintersection "1" held through a custom-enabled assignment: its rule on
        // skills still counts, and tags is absent because this role has no dimension.
        String role = f.role("1");
        roleBdRuleProp(role, "skills");
        f.assign(user, role, true);
        assertEquals(Set.of("skills"), restrictedOf(user));
    }
}
