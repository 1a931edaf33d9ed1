/*
 * Exercises GbsBizruleUpgradeService.afterExecuteSqlWithResult, which moves the business rule
 * libraries and rules of one application from the sys tables to the HR tables. The application
 * comes from the script file name passed as the last argument. Each row's FENTITY is tied to an
 * application through the form design and business app tables on the metadata route. Every HR
 * table has a _GBSBAK twin that receives a backup of what was moved. The tests cover a normal
 * move, a file name with no app code, and a failed copy whose HR writes are undone.
 */
package kd.hr.hrcs.bussiness.bizrule.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.UpgradeResult;

class GbsBizruleUpgradeServiceTest {

    private static final DBRoute HR = DBRoute.of("hr");
    private static final DBRoute SYS = DBRoute.of("sys");
    private static final DBRoute META = DBRoute.of("sys.meta");
    /**
     * Column names for each table kind; one list builds the sys table, its HR counterpart and the
     * HR backup, so all three share one layout.
     */
    private static final String LIBRARY = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FENTITY,FDESC,FMASTERID,FCREATORID,FMODIFIERID,"
            + "FCREATETIME,FMODIFYTIME,FLEVEL,FSERVICECLASS,FFIELD,FVALIDATETYPE,FISSYSPRESET,FEXPRESSION,FCHECKTYPE,"
            + "FVALIDATEMSG,FCHECKNULL,FEXPVALUE,FFUNCTIONVIEW";
    private static final String LIBRARY_L = "FID,FLOCALEID,FPKID,FNAME,FDESC,FVALIDATEMSG";
    private static final String RULE = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FENTITY,FDESC,FMASTERID,FCREATORID,FMODIFIERID,"
            + "FCREATETIME,FMODIFYTIME,FAPPLYOPERATION,FALLOWDISABLE,FVALIDATEINDEX,FISSYSPRESET,FBIZRULELIBRARY";
    private static final String RULE_L = "FID,FLOCALEID,FPKID,FNAME,FDESC";
    /**
     * Each pair is a sys table name and its columns; the HR name comes from replacing GBS with
     * HRCS, so T_GBS_BIZRULE_L becomes T_HRCS_BIZRULE_L, with backup T_HRCS_BIZRULE_L_GBSBAK.
     */
    private static final String[][] TABLES = {
            {"T_GBS_BIZRULELIBRARY", LIBRARY}, {"T_GBS_BIZRULELIBRARY_L", LIBRARY_L},
            {"T_GBS_BIZRULE", RULE}, {"T_GBS_BIZRULE_L", RULE_L}};

    private final GbsBizruleUpgradeService service = new GbsBizruleUpgradeService();

    /**
     * Turns a comma list into a column definition where FID is BIGINT and every other column is
     * VARCHAR(100); the length check adds a separator only after a first column is in, so
     * "FID,FNAME" gives "(FID BIGINT, FNAME VARCHAR(100))".
     */
    private static String columns(String names) {
        StringBuilder text = new StringBuilder("(");
        for (String name : names.split(",")) {
            text.append(text.length() > 1 ? ", " : "").append(name)
                    .append("FID".equals(name) ? " BIGINT" : " VARCHAR(100)");
        }
        return text.append(')').toString();
    }

    @BeforeEach
    void feed() {
        for (String[] table : TABLES) {
            DB.execute(SYS, "CREATE TABLE " + table[0] + " " + columns(table[1]));
            String hrName = table[0].replace("GBS", "HRCS");
            DB.execute(HR, "CREATE TABLE " + hrName + " " + columns(table[1]));
            DB.execute(HR, "CREATE TABLE " + hrName + "_GBSBAK " + columns(table[1]));
        }
        DB.execute(META, "CREATE TABLE T_META_BIZAPP (FID VARCHAR(20), FNUMBER VARCHAR(20))");
        DB.execute(META, "CREATE TABLE T_META_FORMDESIGN (FNUMBER VARCHAR(50), FBIZAPPID VARCHAR(20))");
        // App A1 is hspm and A2 is hrpi; form hspm_ermanfile belongs to A1 and hrpi_person to A2,
        // and this is how a row's FENTITY leads to its app.
        DB.execute(META, "INSERT INTO T_META_BIZAPP VALUES ('A1', 'hspm'), ('A2', 'hrpi')", null);
        DB.execute(META, "INSERT INTO T_META_FORMDESIGN VALUES ('hspm_ermanfile', 'A1'), ('hrpi_person', 'A2')", null);
        // library 1 and rule 3 belong to a form of app hspm, rule 4 to another app
        DB.execute(SYS, "INSERT INTO T_GBS_BIZRULELIBRARY (FID, FNUMBER, FENTITY) VALUES (1, 'lib1', 'hspm_ermanfile')", null);
        DB.execute(SYS, "INSERT INTO T_GBS_BIZRULELIBRARY_L (FID, FLOCALEID, FNAME) VALUES (1, 'en_US', 'lib1-en')", null);
        DB.execute(SYS, "INSERT INTO T_GBS_BIZRULE (FID, FNUMBER, FENTITY) VALUES (3, 'rule3', 'hspm_ermanfile'),"
                + " (4, 'rule4', 'hrpi_person')", null);
        // Only rule 3 has a localised row, so moving it must empty the sys rule localisation
        // table.
        DB.execute(SYS, "INSERT INTO T_GBS_BIZRULE_L (FID, FLOCALEID, FNAME) VALUES (3, 'en_US', 'rule3-en')", null);
        // the HR side holds an older copy of rule 3
        DB.execute(HR, "INSERT INTO T_HRCS_BIZRULE (FID, FNUMBER) VALUES (3, 'rule3-old')", null);
    }

    @AfterEach
    void drop() {
        for (String[] table : TABLES) {
            DB.execute(SYS, "DROP TABLE IF EXISTS " + table[0]);
            String hrName = table[0].replace("GBS", "HRCS");
            DB.execute(HR, "DROP TABLE IF EXISTS " + hrName);
            DB.execute(HR, "DROP TABLE IF EXISTS " + hrName + "_GBSBAK");
        }
        DB.execute(META, "DROP TABLE IF EXISTS T_META_BIZAPP");
        DB.execute(META, "DROP TABLE IF EXISTS T_META_FORMDESIGN");
    }

    private static List<String> rows(DBRoute route, String sql) {
        return DB.query(route, sql, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
    }

    @Test
    void rulesOfTheAppNamedByTheFileMoveToHrWithABackupAndLeaveTheSysSide() {
        // The file name yields the app code hspm, so only rows whose entity form belongs to hspm
        // are moved.
        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "hr", "upgrade/hspm_bizrule_v1.sql");

        assertTrue(result.isSuccess());
        assertEquals(List.of("lib1"), rows(HR, "SELECT FNUMBER FROM T_HRCS_BIZRULELIBRARY"));
        assertEquals(List.of("lib1-en"), rows(HR, "SELECT FNAME FROM T_HRCS_BIZRULELIBRARY_L"));
        // Rule 3 appears once with its new number, so the older HR copy was replaced rather than
        // kept beside it.
        assertEquals(List.of("rule3"), rows(HR, "SELECT FNUMBER FROM T_HRCS_BIZRULE"));
        assertEquals(List.of("rule3-en"), rows(HR, "SELECT FNAME FROM T_HRCS_BIZRULE_L"));
        // Both backup tables hold exactly the moved rows.
        assertEquals(List.of("rule3"), rows(HR, "SELECT FNUMBER FROM T_HRCS_BIZRULE_GBSBAK"));
        assertEquals(List.of("lib1"), rows(HR, "SELECT FNUMBER FROM T_HRCS_BIZRULELIBRARY_GBSBAK"));
        assertEquals(List.of(), rows(SYS, "SELECT FID FROM T_GBS_BIZRULELIBRARY"));
        // Rule 4 belongs to hrpi and stays on sys, while every hspm row, localised ones included,
        // is gone.
        assertEquals(List.of("4"), rows(SYS, "SELECT FID FROM T_GBS_BIZRULE"));
        assertEquals(List.of(), rows(SYS, "SELECT FID FROM T_GBS_BIZRULE_L"));
    }

    @Test
    void aFileNameWithoutAppCodeIsSkipped() {
        // "20240101" is digits only, so the name carries no app code; the service skips the run,
        // logs it and still reports success.
        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "hr", "20240101.sql");

        assertTrue(result.isSuccess());
        assertTrue(result.getLog().contains("skipped"));
        // Library 1 is still on sys, so nothing was moved.
        assertEquals(List.of("1"), rows(SYS, "SELECT FID FROM T_GBS_BIZRULELIBRARY"));
    }

    @Test
    void aFailedCopyRollsBackTheHrSideAndKeepsTheSysRows() {
        // With the rule localisation backup table gone, one step of the copy cannot run.
        DB.execute(HR, "DROP TABLE T_HRCS_BIZRULE_L_GBSBAK");

        UpgradeResult result = service.afterExecuteSqlWithResult("1.0", "1", "hr", "hspm_bizrule.sql");

        // the failure is only reported in the log
        assertTrue(result.getLog().contains("Upgrade FAILED"));
        // HR still holds the old rule 3 and no library, so every HR write of the run was undone,
        // and both sys rules remain.
        assertEquals(List.of("rule3-old"), rows(HR, "SELECT FNUMBER FROM T_HRCS_BIZRULE"));
        assertEquals(List.of(), rows(HR, "SELECT FNUMBER FROM T_HRCS_BIZRULELIBRARY"));
        assertEquals(List.of("3", "4"), rows(SYS, "SELECT FID FROM T_GBS_BIZRULE ORDER BY FID"));
    }
}
