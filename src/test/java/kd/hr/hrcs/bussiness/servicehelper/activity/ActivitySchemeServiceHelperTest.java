/*
 * Tests ActivitySchemeServiceHelper against the host store and a set of metadata tables. Before
 * each test, feed drops and recreates four tables on the meta route. It fills them with six apps,
 * the design rows of their forms and the links between forms and apps, and saves one named cloud.
 * After each test, clean drops the tables again and deletes every record saved through save. The
 * first test checks which apps of cloud K are reported as holding entities; the second checks the
 * cloud list and the app order of a cloud.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ActivitySchemeServiceHelperTest {

    /**
     * Each entry is {entity name, primary key}, appended by save and walked in that order by clean
     * to delete the records.
     */
    private final List<Object[]> saved = new ArrayList<>();
    private long cloud;

    /**
     * Even indexes of pairs are field names and odd indexes are their values, so an odd count
     * throws ArrayIndexOutOfBoundsException at the last name. The cast assumes the entity's key is
     * a Long.
     */
    private long save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = helper.saveOne(object);
        saved.add(new Object[]{entity, id});
        return (Long) id;
    }

    @BeforeEach
    void feed() {
        // Runs clean first so tables left by an interrupted run do not make CREATE TABLE fail;
        // DROP TABLE IF EXISTS accepts tables that are already gone.
        clean();
        // every cloud of the host has a name: drop the bare ones other test classes left
        HRBaseServiceHelper clouds = new HRBaseServiceHelper("bos_devportal_bizcloud");
        // An empty filter array loads every cloud, so each nameless cloud is removed whoever saved
        // it.
        for (DynamicObject other : clouds.loadDynamicObjectArray(new kd.bos.orm.query.QFilter[0])) {
            if (other.get("name") == null) {
                clouds.deleteOne(other.getPkValue());
            }
        }
        // The number and name saved here are what the second test expects to find in getBizCloud.
        cloud = save("bos_devportal_bizcloud", "number", "ASS_CLOUD", "name", "Scheme cloud", "sequence", 99);
        // FINHERITPATH holds the ancestors as a comma list, for example 'A,B' for C. FBIZCLOUDID
        // puts every app but F in cloud K.
        DB.execute(DBRoute.meta, "CREATE TABLE T_META_BIZAPP (FID VARCHAR(20), FMASTERID VARCHAR(20),"
                + " FINHERITPATH VARCHAR(60), FBIZCLOUDID VARCHAR(20), FDEPLOYSTATUS CHAR(1))");
        DB.execute(DBRoute.meta, "CREATE TABLE T_META_ENTITYDESIGN (FID VARCHAR(20), FMODELTYPE VARCHAR(30), FISTEMPLATE CHAR(1))");
        DB.execute(DBRoute.meta, "CREATE TABLE T_META_BIZUNITRELFORM (FFORMID VARCHAR(20), FBIZAPPID VARCHAR(20))");
        // Created but left empty in every test.
        DB.execute(DBRoute.meta, "CREATE TABLE t_meta_mainentityinfo (fdentityid VARCHAR(20))");
        // A is a base app with two extensions, B and its own extension C; D has only a template,
        // E is not deployed
        DB.execute(DBRoute.meta, "INSERT INTO T_META_BIZAPP VALUES ('A', NULL, NULL, 'K', '2'), ('B', 'A', 'A', 'K', '2'),"
                + " ('C', 'A', 'A,B', 'K', '2'), ('D', NULL, NULL, 'K', '2'), ('E', NULL, NULL, 'K', '1'),"
                + " ('F', NULL, NULL, 'other', '2')", null);
        // fd is the only template form; fb and fc are the only ones whose model is not
        // BillFormModel.
        DB.execute(DBRoute.meta, "INSERT INTO T_META_ENTITYDESIGN VALUES ('fa', 'BillFormModel', '0'),"
                + " ('fb', 'BaseFormModel', '0'), ('fc', 'DynamicFormModel', '0'), ('fd', 'BillFormModel', '1'),"
                + " ('fe', 'BillFormModel', '0'), ('ff', 'BillFormModel', '0')", null);
        // Links each form to exactly one app, fa to A through ff to F.
        DB.execute(DBRoute.meta, "INSERT INTO T_META_BIZUNITRELFORM VALUES ('fa', 'A'), ('fb', 'B'), ('fc', 'C'),"
                + " ('fd', 'D'), ('fe', 'E'), ('ff', 'F')", null);
    }

    @AfterEach
    void clean() {
        // Also runs at the start of feed, so it has to cope both with tables that are missing and
        // with an empty saved list.
        for (String table : new String[]{"T_META_BIZAPP", "T_META_ENTITYDESIGN", "T_META_BIZUNITRELFORM",
                "t_meta_mainentityinfo"}) {
            DB.execute(DBRoute.meta, "DROP TABLE IF EXISTS " + table);
        }
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
    }

    @Test
    void appsWithFormsOfACloudAreFoundWithTheDeepestExtensionOfEachBaseApp() {
        // Both calls use cloud K, yet '1' yields A and C while '2' yields only C. B, D (whose only
        // form is a template), E (status '1') and F (cloud 'other') appear in neither result.
        assertEquals(List.of("A", "C"), sorted(ActivitySchemeServiceHelper.findBizAppExistsEntity("K", "1")));
        assertEquals(List.of("C"), sorted(ActivitySchemeServiceHelper.findBizAppExistsEntity("K", "2")));
    }

    @Test
    void theCloudsAndTheAppsOfACloudAreListedInTheirOrder() {
        // The late app is saved first and gets index 2, so the expected order can only come from
        // the index rows, not from save order.
        long late = save("bos_devportal_bizapp", "number", "ass_late", "bizcloud", cloud);
        long early = save("bos_devportal_bizapp", "number", "ass_early", "bizcloud", cloud);
        save("hbss_cloud_app", "app", late, "index", 2);
        save("hbss_cloud_app", "app", early, "index", 1);

        assertEquals(List.of(String.valueOf(early), String.valueOf(late)),
                ActivitySchemeServiceHelper.getAppByHbssCloudId(String.valueOf(cloud)));
        // Each cloud entry is a map of id and name, where the id is "1_split_" followed by the
        // cloud key.
        assertTrue(ActivitySchemeServiceHelper.getBizCloud().contains(
                Map.of("id", "1_split_" + cloud, "name", "Scheme cloud")));
    }

    /**
     * Compares without depending on the helper's order; sort(null) uses natural String order, and
     * working on a copy leaves the helper's list untouched.
     */
    private static List<String> sorted(List<String> ids) {
        List<String> copy = new ArrayList<>(ids);
        copy.sort(null);
        return copy;
    }
}
