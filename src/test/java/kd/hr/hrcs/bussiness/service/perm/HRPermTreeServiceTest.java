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

    private static final long ADMIN = 91100014L;
    private long previousUser;

    @BeforeAll
    static void createTables() {
        String[][] tables = {
                {"t_meta_bizunitrelform", "fbizappid VARCHAR(64)", "fformid VARCHAR(64)"},
                {"t_meta_entitydesign", "FID VARCHAR(64)", "fnumber VARCHAR(100)", "FISTEMPLATE CHAR(1)", "fmodeltype VARCHAR(64)"},
                {"t_meta_mainentityinfo_l", "FID VARCHAR(100)", "FLOCALEID VARCHAR(16)", "fname VARCHAR(200)"},
        };
        for (String[] table : tables) {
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
        DB.update(DBRoute.meta, "INSERT INTO t_meta_mainentityinfo_l (FID, FLOCALEID, fname) VALUES (?, ?, ?)",
                new Object[]{number, RequestContext.get().getLang().name(), "name of " + number});
        if (withPermission) {
            save("perm_functionperm", "entitytype", id, "permitem", "h11t_item");
        }
    }

    private static List<String> rows(DataSet dataSet) {
        List<String> rows = new ArrayList<>();
        for (Row row : dataSet) {
            rows.add(row.getString("burf_appid") + "/" + row.getString("entd_num") + "/" + row.getString("entd_id"));
        }
        Collections.sort(rows);
        return rows;
    }

    @Test
    void treeHoldsTheAdministeredAppsAndTheirExtensionsWithPermittedNonForbiddenEntities() {
        save("perm_permitem", "id", "h11t_item", "number", "h11t_item");
        Object domain = save("perm_domain", "number", "hr");
        Object group = save("perm_admingroup", "level", 2, "isdomain", "1", "domain", domain);
        save("perm_useradmingroup", "user", ADMIN, "usergroup", group);
        save("perm_admingroupapp", "usergroup", group, "app", "h11tapp1");
        save("bos_devportal_bizapp", "id", "h11tapp1ext", "number", "h11tapp1ext", "masterid", "h11tapp1");
        save("hrcs_entityforbid", "entitytypeid", "h11t_forbidden", "forbidtype", "1");

        DB.update(DBRoute.meta, "INSERT INTO t_meta_bizunitrelform (fbizappid, fformid) VALUES (?, ?), (?, ?), (?, ?), (?, ?), (?, ?)",
                new Object[]{"h11tapp1", "h11tform_a", "h11tapp1", "h11tform_forbidden", "h11tapp1", "h11tform_noperm",
                        "h11tapp1", "h11tform_template", "h11tapp_other", "h11tform_other"});
        design("h11tform_a", "h11t_a", "0", true);
        design("h11tform_forbidden", "h11t_forbidden", "0", true);
        design("h11tform_noperm", "h11t_noperm", "0", false);
        design("h11tform_template", "h11t_template", "1", true);
        design("h11tform_other", "h11t_other", "0", true);
        save("perm_bizobjapp", "bizapp", "h11tapp1ext", "bizobj", "h11t_b");
        save("bos_entitymeta", "id", "h11tform_b", "number", "h11t_b", "name", "b");
        design("h11tform_b", "h11t_b", "0", true);

        assertEquals(Arrays.asList("h11tapp1/h11t_a/h11tform_a", "h11tapp1ext/h11t_b/h11tform_b"),
                rows(new HRPermTreeService().getAllFuncPermTree()));

        // An app the run mode hides is left out as well.
        RunModeServiceHelper.setBlacklist(Collections.singleton("h11tapp1ext"), Collections.emptySet());
        assertEquals(Arrays.asList("h11tapp1/h11t_a/h11tform_a"), rows(new HRPermTreeService().getAllFuncPermTree()));
    }

    @Test
    void conditionTakesTheAppsOfTheNearestAncestorGroupOrMatchesNothing() {
        Object domain = save("perm_domain", "number", "hr");
        Object top = save("perm_admingroup", "level", 2, "isdomain", "1", "domain", domain);
        save("perm_admingroupapp", "usergroup", top, "app", "h11tapp_top");
        save("perm_admingroupapp", "usergroup", top, "app", "h11tapp_forbidden");
        Object child = save("perm_admingroup", "level", 3, "isdomain", "1", "domain", domain, "parent", top);
        save("perm_useradmingroup", "user", ADMIN + 1, "usergroup", child);
        RequestContext.get().setCurrUserId(ADMIN + 1);

        assertEquals(" burf_appid in ( 'h11tapp_top' )",
                HRPermTreeService.getHRCondition(Collections.singletonList("h11tapp_forbidden")));

        RequestContext.get().setCurrUserId(ADMIN + 2);
        assertEquals("1=2", HRPermTreeService.getHRCondition(Collections.emptyList()));
    }
}
