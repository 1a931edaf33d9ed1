/*
 * Checks how release records of query entities are found when one entity design extends another.
 * feed builds a small entity-design table in which eri_ext's parent id points at eri_src's id and
 * eri_alone has no parent. Each test then saves release records through release and queries
 * EntityReleaseInfoService. clean drops the table and deletes the release records of all three
 * names, so the next test starts empty.
 */
package kd.hr.hrcs.bussiness.service.multientity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;

class EntityReleaseInfoServiceTest {

    @BeforeEach
    void feed() {
        DB.execute(DBRoute.meta, "CREATE TABLE t_meta_entitydesign (fid VARCHAR(20), fnumber VARCHAR(50),"
                + " fmodeltype VARCHAR(30), fparentid VARCHAR(20), fenabled CHAR(1))");
        // A single space as fparentid marks a design without a parent, so only E2 counts as an
        // extension, and it extends E1.
        DB.execute(DBRoute.meta, "INSERT INTO t_meta_entitydesign VALUES ('E1', 'eri_src', 'QueryListModel', ' ', '1'),"
                + " ('E2', 'eri_ext', 'QueryListModel', 'E1', '1'), ('E3', 'eri_alone', 'QueryListModel', ' ', '1')", null);
    }

    @AfterEach
    void clean() {
        DB.execute(DBRoute.meta, "DROP TABLE IF EXISTS t_meta_entitydesign");
        for (String name : new String[]{"eri_src", "eri_ext", "eri_alone"}) {
            EntityReleaseInfoService.deleteByEntityNumber(name);
        }
    }

    /**
     * Saves one release record for the name with business apply type 1; calling it twice for one
     * name leaves two records.
     */
    private static void release(String queryEntityName) {
        DynamicObject info = EntityReleaseInfoService.generateEmptyDynamicObject();
        info.set("queryentityname", queryEntityName);
        info.set("bizapplytype", "1");
        EntityReleaseInfoService.saveOne(info);
    }

    @Test
    void theExtensionRecordIsPreferredAndAnOldSourceRecordStillFound() {
        release("eri_src");
        assertEquals("eri_src", EntityReleaseInfoService.getEntityReleaseInfoByName("eri_src").getString("queryentityname"));

        // Once the extension has a record, a lookup by the source name returns the extension's
        // record instead.
        release("eri_ext");
        DynamicObject found = EntityReleaseInfoService.getEntityReleaseInfoByName("eri_src");
        assertEquals("eri_ext", found.getString("queryentityname"));
        assertEquals("SQLQUERY", found.getString("ksqlquerytype"));
        // eri_alone has no record yet in this test, so the lookup yields null rather than an
        // error.
        assertNull(EntityReleaseInfoService.getEntityReleaseInfoByName("eri_alone"));

        // Only names with a parent design become keys: eri_ext maps to its source's number, and
        // eri_alone is left out.
        Map<String, String> sources = EntityReleaseInfoService.queryQueryExtSourceMap(Set.of("eri_ext", "eri_alone"));
        assertEquals(Map.of("eri_ext", "eri_src"), sources);
        assertEquals("E3", MetaEntityDesignService.getEntityIdByEntityName("eri_alone"));
    }

    @Test
    void twoRecordsWithoutAnExtensionOneAreAnError() {
        release("eri_alone");
        release("eri_alone");

        // Two records for one name, with no extension to choose between them, make the lookup
        // throw.
        assertThrows(KDException.class, () -> EntityReleaseInfoService.getEntityReleaseInfoByName("eri_alone"));
    }
}
