/*
 * Exercises FlowSchemeUpgradeTask against scheme, scheme localisation, node and node localisation
 * tables on the HR and sys database routes. Every test starts from fresh tables and rows made by
 * createTables. dropTables removes them and clears the environment property, so the xk switch
 * cannot leak into the next test. The task runs with a null context and an empty parameter map,
 * and its outcome is read back as first-column strings through rows. The tests cover which schemes
 * reach sys, the xk switch that stops all copying, and the all-or-nothing result when one copy
 * step fails.
 */
package kd.hr.hrcs.bussiness.bizflow.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

class FlowSchemeUpgradeTaskTest {

    private static final DBRoute HR = DBRoute.of("hr");
    private static final DBRoute SYS = DBRoute.of("sys");
    /**
     * The scheme column list is left without its closing parenthesis so each side can finish it:
     * the HR table adds the FUPFLAG column that the task sets once a scheme is copied, and the sys
     * table simply closes the list.
     */
    private static final String SCHEME = "(FID BIGINT, FNUMBER VARCHAR(50), FNAME VARCHAR(50), FCREATORID BIGINT,"
            + " FMODIFIERID BIGINT, FCREATETIME TIMESTAMP, FMODIFYTIME TIMESTAMP, FCONFIG VARCHAR(200),"
            + " FCONFIG_TAG VARCHAR(20), FISPRESET CHAR(1), FBIZAPPID VARCHAR(20)";
    private static final String SCHEME_L = "(FID BIGINT, FLOCALEID VARCHAR(10), FPKID VARCHAR(36), FNAME VARCHAR(50))";
    private static final String NODE = "(FID BIGINT, FNAME VARCHAR(50), FNODEID VARCHAR(20), FFLOWSCHEMEID BIGINT, FTIP VARCHAR(50))";
    private static final String NODE_L = "(FID BIGINT, FLOCALEID VARCHAR(10), FPKID VARCHAR(36), FNAME VARCHAR(50), FTIP VARCHAR(50))";

    @BeforeEach
    void createTables() {
        DB.execute(HR, "CREATE TABLE T_HRCS_FLOWSCHEME " + SCHEME + ", FUPFLAG CHAR(1))");
        DB.execute(HR, "CREATE TABLE T_HRCS_FLOWSCHEME_L " + SCHEME_L);
        DB.execute(HR, "CREATE TABLE T_HRCS_FLOWNODE " + NODE);
        DB.execute(HR, "CREATE TABLE T_HRCS_FLOWNODE_L " + NODE_L);
        DB.execute(SYS, "CREATE TABLE T_GBS_FLOWSCHEME " + SCHEME + ")");
        DB.execute(SYS, "CREATE TABLE T_GBS_FLOWSCHEME_L " + SCHEME_L);
        DB.execute(SYS, "CREATE TABLE T_GBS_FLOWNODE " + NODE);
        DB.execute(SYS, "CREATE TABLE T_GBS_FLOWNODE_L " + NODE_L);
        // scheme 11 is due; 12 is already upgraded; 13 has a blank tag
        scheme(11, "new", "tag", "0");
        scheme(12, "done", "tag", "1");
        scheme(13, "blank", " ", "0");
        // Only scheme 11 and node 21 get localised rows, so each localisation table on sys should
        // end up with exactly one row.
        DB.execute(HR, "INSERT INTO T_HRCS_FLOWSCHEME_L VALUES (11, 'en_US', 'p11', 'new-en')", null);
        // Nodes 21 and 22 point at the due scheme 11 and node 23 at the already upgraded scheme
        // 12, so only the first two may be copied.
        DB.execute(HR, "INSERT INTO T_HRCS_FLOWNODE VALUES (21, 'n1', 'a', 11, 't1'), (22, 'n2', 'b', 11, 't2'),"
                + " (23, 'n3', 'c', 12, 't3')", null);
        DB.execute(HR, "INSERT INTO T_HRCS_FLOWNODE_L VALUES (21, 'en_US', 'p21', 'n1-en', 't1-en')", null);
        // the sys side already holds an old copy of scheme 11
        DB.execute(SYS, "INSERT INTO T_GBS_FLOWSCHEME (FID, FNAME) VALUES (11, 'old')", null);
    }

    /**
     * Inserts an HR scheme numbered "fs" plus its id; the tag and the upgrade flag are the two
     * values the tests vary to decide whether the task picks it up.
     */
    private static void scheme(long id, String name, String tag, String upFlag) {
        DB.execute(HR, "INSERT INTO T_HRCS_FLOWSCHEME (FID, FNUMBER, FNAME, FCONFIG_TAG, FUPFLAG) VALUES (?, ?, ?, ?, ?)",
                new Object[]{id, "fs" + id, name, tag, upFlag});
    }

    @AfterEach
    void dropTables() {
        for (String table : new String[]{"T_HRCS_FLOWSCHEME", "T_HRCS_FLOWSCHEME_L", "T_HRCS_FLOWNODE", "T_HRCS_FLOWNODE_L"}) {
            DB.execute(HR, "DROP TABLE IF EXISTS " + table);
        }
        for (String table : new String[]{"T_GBS_FLOWSCHEME", "T_GBS_FLOWSCHEME_L", "T_GBS_FLOWNODE", "T_GBS_FLOWNODE_L"}) {
            DB.execute(SYS, "DROP TABLE IF EXISTS " + table);
        }
        System.clearProperty("hr.xk.environment");
    }

    /**
     * Runs the query on the given route and returns column 1 of each row as a string, in result
     * order, so assertions can compare plain lists.
     */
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
    void copiesDueSchemesWithTheirNodesToTheSysSideAndMarksThem() {
        new FlowSchemeUpgradeTask().execute(null, new HashMap<>());

        // A single row "11:new" shows that the old sys copy of scheme 11 was replaced rather than
        // duplicated, and that schemes 12 and 13 stayed behind.
        assertEquals(List.of("11:new"), rows(SYS, "SELECT FID || ':' || FNAME FROM T_GBS_FLOWSCHEME ORDER BY FID"));
        assertEquals(List.of("new-en"), rows(SYS, "SELECT FNAME FROM T_GBS_FLOWSCHEME_L"));
        assertEquals(List.of("21", "22"), rows(SYS, "SELECT FID FROM T_GBS_FLOWNODE ORDER BY FID"));
        assertEquals(List.of("t1-en"), rows(SYS, "SELECT FTIP FROM T_GBS_FLOWNODE_L"));
        // Flags are read in FID order: 11 becomes 1, 12 was already 1, and 13 with its blank tag
        // stays 0.
        assertEquals(List.of("1", "1", "0"), rows(HR, "SELECT FUPFLAG FROM T_HRCS_FLOWSCHEME ORDER BY FID"));
    }

    @Test
    void xkEnvironmentCopiesNothing() {
        System.setProperty("hr.xk.environment", "true");

        new FlowSchemeUpgradeTask().execute(null, new HashMap<>());

        // The sys side still holds only the old copy and no flag changed, so with the property set
        // the task wrote nothing on either route.
        assertEquals(List.of("old"), rows(SYS, "SELECT FNAME FROM T_GBS_FLOWSCHEME"));
        assertEquals(List.of("0", "1", "0"), rows(HR, "SELECT FUPFLAG FROM T_HRCS_FLOWSCHEME ORDER BY FID"));
    }

    @Test
    void failedCopyRollsBackTheSysSideAndLeavesSchemesUnmarked() {
        // Dropping the node localisation table on sys makes one of the copy steps fail.
        DB.execute(SYS, "DROP TABLE T_GBS_FLOWNODE_L");

        assertThrows(RuntimeException.class, () -> new FlowSchemeUpgradeTask().execute(null, new HashMap<>()));

        // The old scheme row is back and no node arrived, so every sys write of the run was
        // undone, and no HR flag changed either.
        assertEquals(List.of("old"), rows(SYS, "SELECT FNAME FROM T_GBS_FLOWSCHEME"));
        assertEquals(List.of(), rows(SYS, "SELECT FID FROM T_GBS_FLOWNODE"));
        assertEquals(List.of("0", "1", "0"), rows(HR, "SELECT FUPFLAG FROM T_HRCS_FLOWSCHEME ORDER BY FID"));
    }
}
