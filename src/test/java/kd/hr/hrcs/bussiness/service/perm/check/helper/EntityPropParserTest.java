/*
 * Checks how EntityPropParser resolves dotted field paths against registered entity metadata. It
 * also checks how DynamicFormHelper and HREntityIgnorePermServiceHelper recognise entities from
 * rows saved in their tables. The test entity links to a department entity through dept, and the
 * department entity links to bos_org through org. Both registrations are dropped after each test.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckFixture;

class EntityPropParserTest {

    private final String entity = "parseremp" + MemoryStore.nextId();
    private final String deptEntity = "parserdept" + MemoryStore.nextId();

    @AfterEach
    void undo() {
        EntityMetadataCache.register(entity, null);
        EntityMetadataCache.register(deptEntity, null);
    }

    @Test
    void fieldPathsAreResolvedToTheirEntityAndField() {
        MainEntityType type = new MainEntityType(entity);
        type.addProperty(new BasedataProp("dept", deptEntity));
        EntityMetadataCache.register(entity, type);
        MainEntityType deptType = new MainEntityType(deptEntity);
        deptType.addProperty(new BasedataProp("org", "bos_org"));
        EntityMetadataCache.register(deptEntity, deptType);

        // The last segment is dropped, and the entity that owns the remaining field is returned
        // with that field's name.
        assertArrayEquals(new String[]{entity, "dept"}, EntityPropParser.parseEntityPropFullKey(entity, "dept.name"));
        // The path dept.org.id resolves through dept to the department entity's org field.
        assertArrayEquals(new String[]{deptEntity, "org"}, EntityPropParser.parseEntityPropFullKey(entity, "dept.org.id"));
        // a is not a property, so both parts come back null.
        assertArrayEquals(new String[]{null, null}, EntityPropParser.parseEntityPropFullKey(entity, "a.b.c.d"));
        assertEquals("bos_org", EntityPropParser.getPropTargetEntityNumber(entity, "dept.org.id"));
        // level is not registered on this type, so there is no target entity.
        assertNull(EntityPropParser.getPropTargetEntityNumber(entity, "level"));
        // The data rule key comes back as the path that was given.
        assertEquals("dept.org", EntityPropParser.getDataRuleFieldKey(entity, "dept.org"));
    }

    @Test
    void virtualFieldEntitiesAndIgnoredEntitiesAreRecognised() {
        DynamicObject meta = PermCheckFixture.newObject("bos_entitymeta");
        meta.set("number", entity);
        meta.set("modeltype", "BillFormModel");
        meta.set("inheritpath", "4MFT3ZK4UASV,ABC");
        PermCheckFixture.save(meta);
        assertTrue(DynamicFormHelper.isVirFieldEntity(entity));
        // For a virtual-field entity this one item id is mapped to another, and any other item
        // passes through unchanged.
        assertEquals("47150e89000000ac", DynamicFormHelper.convertVirFieldEntityNewPermItem(entity, "47156aff000000ac"));
        assertEquals("other", DynamicFormHelper.convertVirFieldEntityNewPermItem(entity, "other"));
        assertFalse(DynamicFormHelper.isVirFieldEntity(deptEntity));

        DynamicObject ignore = PermCheckFixture.newObject("hrcs_ignorepermentity");
        ignore.set("entitytype", deptEntity);
        // Only the department entity gets an ignore row, so the test entity stays not ignored.
        ignore.set("isskipfield", true);
        PermCheckFixture.save(ignore);
        assertTrue(HREntityIgnorePermServiceHelper.isIgnoreEntityFieldPerm(deptEntity));
        assertFalse(HREntityIgnorePermServiceHelper.isIgnoreEntityFieldPerm(entity));
    }
}
