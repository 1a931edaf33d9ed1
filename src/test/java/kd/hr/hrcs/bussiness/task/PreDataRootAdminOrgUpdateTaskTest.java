/*
 * Checks that PreDataRootAdminOrgUpdateTask moves preset rows pointing at org 100000 onto the
 * admin root org, but only when the system property "hr.xk.environment" is "true". feed() runs
 * before each test: it creates two plain SQL tables and saves an admin org, a current root struct
 * row and a preset struct project. clean() drops the tables, deletes the saved rows and clears the
 * property, so the second test runs outside that environment.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;

class PreDataRootAdminOrgUpdateTaskTest {

    private static final DBRoute HR = DBRoute.of("hr");
    private final HRBaseServiceHelper structHelper = new HRBaseServiceHelper("haos_adminorgstruct");
    private final HRBaseServiceHelper projectHelper = new HRBaseServiceHelper("haos_structproject");
    private Object rootRowId;
    private long projectId;

    @BeforeEach
    void feed() {
        DB.execute(HR, "CREATE TABLE T_HRCS_ACTIVITY (FID BIGINT, FISSYSPRESET CHAR(1), FADMINORGID BIGINT)");
        // Row 1 is preset with org 100000 and must change. Row 2 is not preset and row 3 points at
        // another org, so both must stay. Read by FID, that gives the expected [root, 100000,
        // 555].
        DB.execute(HR, "INSERT INTO T_HRCS_ACTIVITY VALUES (1, '1', 100000), (2, '0', 100000), (3, '1', 555)", null);
        // This table has no FISSYSPRESET column, yet the first test still expects its single row
        // to receive the root org.
        DB.execute(HR, "CREATE TABLE T_HOMS_CARDSTYLEORGENTRY (FID BIGINT, FADMINORGID BIGINT)");
        DB.execute(HR, "INSERT INTO T_HOMS_CARDSTYLEORGENTRY VALUES (1, 100000)", null);
        DynamicObject org = new HRBaseServiceHelper("haos_adminorg").generateEmptyDynamicObject();
        org.set("number", "PreDataRoot-org");
        Object orgId = new HRBaseServiceHelper("haos_adminorg").saveOne(org);
        DynamicObject root = structHelper.generateEmptyDynamicObject();
        root.set("structproject", 1010L);
        root.set("iscurrentdata", "1");
        root.set("isroot", "1");
        root.set("adminorg", orgId);
        // The saved id is kept so clean() can delete the row again.
        rootRowId = structHelper.saveOne(root);
        DynamicObject project = projectHelper.generateEmptyDynamicObject();
        project.set("issyspreset", "1");
        project.set("rootorg", 100000L);
        // This preset project is rooted at org 100000; the first test expects queryStructRootOrg
        // to report the root org for it afterwards.
        projectId = (Long) projectHelper.saveOne(project);
    }

    @AfterEach
    void clean() {
        DB.execute(HR, "DROP TABLE IF EXISTS T_HRCS_ACTIVITY");
        DB.execute(HR, "DROP TABLE IF EXISTS T_HOMS_CARDSTYLEORGENTRY");
        structHelper.deleteOne(rootRowId);
        projectHelper.deleteOne(projectId);
        // Clearing the property keeps a test that set it from leaking the environment into the
        // next test.
        System.clearProperty("hr.xk.environment");
    }

    /**
     * Reads the first column of every result row as a long, keeping the query's row order.
     */
    private static List<Long> column(String sql) {
        return DB.query(HR, sql, rs -> {
            List<Long> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getLong(1));
            }
            return values;
        });
    }

    @Test
    void presetRowsOfTheTablesPresentGetTheRootOrgAndMissingTablesAreSkipped() {
        System.setProperty("hr.xk.environment", "true");
        long rootOrgId = OrgServiceUtil.getAdminRootOrgId();
        // Makes sure a real root org id was found before it serves as the expected value below.
        assertNotEquals(0L, rootOrgId);

        // A null context and empty parameters are enough here; the property alone decides whether
        // rows are updated.
        new PreDataRootAdminOrgUpdateTask().execute(null, new HashMap<>());

        assertEquals(List.of(rootOrgId, 100000L, 555L), column("SELECT FADMINORGID FROM T_HRCS_ACTIVITY ORDER BY FID"));
        assertEquals(List.of(rootOrgId), column("SELECT FADMINORGID FROM T_HOMS_CARDSTYLEORGENTRY"));
        assertEquals(Map.of(projectId, rootOrgId), OrgTeamStructProjectServiceHelper.queryStructRootOrg(List.of(projectId)));
    }

    @Test
    void outsideTheXkEnvironmentNothingChanges() {
        // The property is unset here because clean() clears it, so every org id stays as seeded.
        new PreDataRootAdminOrgUpdateTask().execute(null, new HashMap<>());

        assertEquals(List.of(100000L, 100000L, 555L), column("SELECT FADMINORGID FROM T_HRCS_ACTIVITY ORDER BY FID"));
    }
}
