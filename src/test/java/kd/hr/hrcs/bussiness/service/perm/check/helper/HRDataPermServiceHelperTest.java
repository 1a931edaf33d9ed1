/*
 * Checks the HRDataPermServiceHelper functions that filter record ids by a data rule, on a plain
 * entity and on a query entity registered over it. It also checks the functions that flatten
 * QFilter values and shorten property keys. The query entity's registration is reset after each
 * test.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckFixture;

class HRDataPermServiceHelperTest {

    private final String entity = "datapermemp" + MemoryStore.nextId();
    private final String queryEntity = "datapermempquery" + MemoryStore.nextId();

    @AfterEach
    void undo() {
        // Registers null for the query entity name so the type set up by the test is not left in
        // EntityMetadataCache for later tests.
        EntityMetadataCache.register(queryEntity, null);
    }

    private long employee(int level) {
        DynamicObject employee = PermCheckFixture.newObject(entity);
        employee.set("level", level);
        return PermCheckFixture.save(employee);
    }

    @Test
    void recordsAreCheckedAgainstTheFilterDirectlyOrThroughAQueryEntity() {
        long high = employee(5);
        long low = employee(1);
        // An id that was never saved, so it is dropped by both lookups.
        long missing = MemoryStore.nextId();
        List<Object> pks = List.of(high, low, missing);
        QFilter rule = new QFilter("level", ">=", 3);

        // Only the level-5 row meets level >= 3; ids come back as strings.
        assertEquals(List.of(String.valueOf(high)), HRDataPermServiceHelper.queryUserDataRulePKValues(pks, entity, rule));
        // No rule applies here: every id with a stored row is kept, in input order.
        assertEquals(List.of(String.valueOf(high), String.valueOf(low)), HRDataPermServiceHelper.queryExistedDataId(pks, entity));

        // The same filter through a query entity built on the employee entity must give the same
        // answer.
        EntityMetadataCache.register(queryEntity, new QueryEntityType(queryEntity, entity));
        assertEquals(List.of(String.valueOf(high)),
                HRDataPermServiceHelper.queryUserDataRulePKValues(pks, queryEntity, new QFilter("level", ">=", 3)));
    }

    @Test
    void filterValuesAndPropertyKeysAreFlattened() {
        // An array, a list and a single value all come back as one flat list.
        assertEquals(List.of(1L, 2L), HRDataPermServiceHelper.paramQFilterToList(new QFilter("id", "in", new Long[]{1L, 2L})));
        assertEquals(List.of(3L, 4L), HRDataPermServiceHelper.paramQFilterToList(new QFilter("id", "in", List.of(3L, 4L))));
        assertEquals(List.of(5L), HRDataPermServiceHelper.paramQFilterToList(new QFilter("id", "=", 5L)));
        // Shortens the key by dropping the trailing segments, here ".fbasedataid.number"; an empty
        // key stays empty.
        assertEquals("entry.tags", HRDataPermServiceHelper.trimDataPermPropKey("entry.tags.fbasedataid.number"));
        assertEquals("org", HRDataPermServiceHelper.trimDataPermPropKey("org.id"));
        assertEquals("", HRDataPermServiceHelper.trimDataPermPropKey(""));
    }
}
