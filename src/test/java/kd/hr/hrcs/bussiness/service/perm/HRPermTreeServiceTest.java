/*
 * Seeds permission, app and metadata records, then checks which entities HRPermTreeService puts in
 * the function-permission tree and which app condition it builds for the current user.
 * createTables makes sure the three metadata tables exist with the columns the service's SQL
 * reads. setUp and tearDown switch the current user to ADMIN and back, and tearDown also clears
 * the run-mode blacklist. design inserts an entity design with a name in the request language and,
 * when asked, a function permission on the shared permission item. The first test covers what an
 * entity needs to get a tree row; the second covers the condition for a user whose group has no
 * apps of its own, and for a user with no group.
 */
package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The function-permission tree of the apps the current HR administrator manages, from the given SQL. */
class HRPermTreeServiceTest {

    /**
     * The user id of the administrator in these tests; the second test also uses the next two ids
     * as other users.
     */
    private static final long ADMIN = 91100014L;
    /**
     * The request's user before the test, restored in tearDown so other tests see it.
     */
    private long previousUser;

    @BeforeAll
    static void createTables() {
        String[][] tables = {
                {"t_meta_bizunitrelform", "fbizappid VARCHAR(64)", "fformid VARCHAR(64)"},
                {"t_meta_entitydesign", "FID VARCHAR(64)", "fnumber VARCHAR(100)", "FISTEMPLATE CHAR(1)", "fmodeltype VARCHAR(64)"},
                {"t_meta_mainentityinfo_l", "FID VARCHAR(100)", "FLOCALEID VARCHAR(16)", "fname VARCHAR(200)"},
        };
        for (String[] table : tables) {
            // Another test creates a t_meta_entitydesign with other columns, so each table is
            // created with its first column only, and every other column is added only if it is
            // missing.
            DB.execute(DBRoute.meta, "CREATE TABLE IF NOT EXISTS " + table[0] + " (" + table[1] + ")");
            for (int i = 2; i < table.length; i++) {
                DB.execute(DBRoute.meta, "ALTER TABLE " + table[0] + " ADD COLUMN IF NOT EXISTS " + table[i]);
            }
        }
    }

    @BeforeEach
    void setUp() {
        previousUser = RequestContext.get().getCurrUserId();
        RequestContext.get().setCurrUserId(ADMIN);
    }

    @AfterEach
    void tearDown() {
        RequestContext.get().setCurrUserId(previousUser);
        RunModeServiceHelper.setBlacklist(Collections.emptySet(), Collections.emptySet());
    }

    private static Object save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return helper.saveOne(object);
    }

    /** An entity design with a name in the request language and a function permission. */
    private static void design(String id, String number, String isTemplate, boolean withPermission) {
        DB.update(DBRoute.meta, "INSERT INTO t_meta_entitydesign (FID, fnumber, FISTEMPLATE, fmodeltype) VALUES (?, ?, ?, ?)",
                new Object[]{id, number, isTemplate, "BillFormModel"});
        // The name row is keyed by the entity number, not the design id, in the current request
        // language.
        DB.update(DBRoute.meta, "INSERT INTO t_meta_mainentityinfo_l (FID, FLOCALEID, fname) VALUES (?, ?, ?)",
                new Object[]{number, RequestContext.get().getLang().name(), "name of " + number});
        if (withPermission) {
            // Ties the design id to the permission item functree_item, which the first test saves
            // before calling design.
            save("perm_functionperm", "entitytype", id, "permitem", "functree_item");
        }
    }

    private static List<String> rows(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            // Each row is written as app/number/design id, and the list is sorted so the assertion
            // does not depend on row order.
            rows.add(row.getString("burf_appid") + "/" + row.getString("entd_num") + "/" + row.getString("entd_id"));
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    void treeHoldsTheAdministeredAppsAndTheirExtensionsWithPermittedNonForbiddenEntities() {
        save("perm_permitem", "id", "functree_item", "number", "functree_item");
        Object domain = save("perm_domain", "number", "hr");
        // A level-2 domain group; ADMIN joins it on the next line, and it manages app
        // functreeapp1.
        Object group = save("perm_admingroup", "level", 2, "isdomain", "1", "domain", domain);
        save("perm_useradmingroup", "user", ADMIN, "usergroup", group);
        save("perm_admingroupapp", "usergroup", group, "app", "functreeapp1");
        // An extension app whose masterid is the administered app, so its entities join the tree.
        save("bos_devportal_bizapp", "id", "functreeapp1ext", "number", "functreeapp1ext", "masterid", "functreeapp1");
        // Forbid type 1 on the entity number keeps functree_forbidden out of the tree, even though
        // it has a permission.
        save("hrcs_entityforbid", "entitytypeid", "functree_forbidden", "forbidtype", "1");

        // Four forms belong to the administered app and one to an app ADMIN does not manage.
        DB.update(DBRoute.meta, "INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES (?, ?), (?, ?), (?, ?), (?, ?), (?, ?)",
                new Object[]{"functreeapp1", "functreeform_a", "functreeapp1", "functreeform_forbidden", "functreeapp1", "functreeform_noperm",
                        "functreeapp1", "functreeform_template", "functreeapp_other", "functreeform_other"});
        design("functreeform_a", "functree_a", "0", true);
        design("functreeform_forbidden", "functree_forbidden", "0", true);
        design("functreeform_noperm", "functree_noperm", "0", false);
        design("functreeform_template", "functree_template", "1", true);
        design("functreeform_other", "functree_other", "0", true);
        // functree_b reaches the tree through the extension app's business object link rather than
        // through t_meta_bizunitrelform.
        save("perm_bizobjapp", "bizapp", "functreeapp1ext", "bizobj", "functree_b");
        save("bos_entitymeta", "id", "functreeform_b", "number", "functree_b", "name", "b");
        design("functreeform_b", "functree_b", "0", true);

        // Only two rows stay: noperm has no function permission, template is a template design,
        // forbidden is forbidden, and other's app is not administered.
        assertEquals(Arrays.asList("functreeapp1/functree_a/functreeform_a", "functreeapp1ext/functree_b/functreeform_b"),
                rows(new HRPermTreeService().getAllFuncPermTree()));

        // An app the run mode hides is left out as well.
        RunModeServiceHelper.setBlacklist(Collections.singleton("functreeapp1ext"), Collections.emptySet());
        assertEquals(Arrays.asList("functreeapp1/functree_a/functreeform_a"), rows(new HRPermTreeService().getAllFuncPermTree()));
    }

    @Test
    void conditionTakesTheAppsOfTheNearestAncestorGroupOrMatchesNothing() {
        Object domain = save("perm_domain", "number", "hr");
        Object top = save("perm_admingroup", "level", 2, "isdomain", "1", "domain", domain);
        save("perm_admingroupapp", "usergroup", top, "app", "functreeapp_top");
        save("perm_admingroupapp", "usergroup", top, "app", "functreeapp_forbidden");
        // A level-3 child group with no apps of its own; its parent group top holds two apps.
        Object child = save("perm_admingroup", "level", 3, "isdomain", "1", "domain", domain, "parent", top);
        save("perm_useradmingroup", "user", ADMIN + 1, "usergroup", child);
        RequestContext.get().setCurrUserId(ADMIN + 1);

        // The user in the child group gets the apps of top, minus the excluded app passed in, and
        // the text begins with a space.
        assertEquals(" burf_appid in ( 'functreeapp_top' )",
                HRPermTreeService.getHRCondition(Collections.singletonList("functreeapp_forbidden")));

        RequestContext.get().setCurrUserId(ADMIN + 2);
        // A user in no group gets 1=2, a condition that no row satisfies.
        assertEquals("1=2", HRPermTreeService.getHRCondition(Collections.emptyList()));
    }
}
