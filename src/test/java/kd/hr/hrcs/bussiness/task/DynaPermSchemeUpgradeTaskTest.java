/*
 * Seeds the old scheme action tables and a schedule row, then runs DynaPermSchemeUpgradeTask. It
 * checks what the task writes to t_hrcs_dynaschscene and t_hrcs_dynasearchscene for both versions
 * of one scheme, and that it sets the schedule's status to 0. A second run must add nothing, so
 * the upgrade is checked to be repeatable. The tables are created once per class, and rows are
 * read back with plain SQL on the hr and sys routes.
 */
package kd.hr.hrcs.bussiness.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The scheduler runs the upgrade task over the old scheme action tables. */
class DynaPermSchemeUpgradeTaskTest {

    private static final DBRoute HR = DBRoute.of("hr");
    private static final DBRoute SYS = DBRoute.of("sys");
    private static final long SCENE_ENTRY = 2482135830026662912L;
    private static final long SCENE_RESIGN = 2482136020884396032L;
    /**
     * Each row holds the route, the table, its first column, and then the columns added one by
     * one.
     */
    private static final String[][] TABLES = {
            {"hr", "t_hrcs_dynaschasgnactent", "fid BIGINT", "fassignpersonitemid BIGINT", "fassignactypeid BIGINT"},
            {"hr", "t_hrcs_dynaschcclactent", "fid BIGINT", "fcancelpersonitemid BIGINT", "fcancelactypeid BIGINT"},
            {"hr", "t_hrcs_dynasearchscene", "fpkid BIGINT", "fid BIGINT", "fbasedataid BIGINT"},
            {"sys", "T_SCH_SCHEDULE", "FNUMBER VARCHAR(64)", "FSTATUS CHAR(1)"},
    };

    @BeforeAll
    static void createTables() {
        for (String[] table : TABLES) {
            DBRoute route = DBRoute.of(table[0]);
            // Creating the table with one column and then adding each column with IF NOT EXISTS
            // lets the same setup work when a table already exists with only some of these
            // columns.
            DB.execute(route, "CREATE TABLE IF NOT EXISTS " + table[1] + " (" + table[2] + ")");
            for (int i = 3; i < table.length; i++) {
                DB.execute(route, "ALTER TABLE " + table[1] + " ADD COLUMN IF NOT EXISTS " + table[i]);
            }
        }
    }

    /**
     * Saves an hpfs_chgcategory row for the given change event and returns the id that saveOne
     * hands back. The action rows below use these ids as their types.
     */
    private static long chgCategory(long chgEvent) {
        DynamicObject category = new HRBaseServiceHelper("hpfs_chgcategory").generateEmptyDynamicObject();
        category.set("chgevent", chgEvent);
        return (Long) new HRBaseServiceHelper("hpfs_chgcategory").saveOne(category);
    }

    /**
     * Reads a scheme's t_hrcs_dynaschscene rows in fseq order, each as {person item, scene, entry
     * id, entry boid}. Because of this order, the row seeded at fseq 1 always comes first.
     */
    private static List<long[]> actions(long schemeId) {
        return DB.query(HR, "select fpersonitemid, fsceneid, fentryid, fentryboid from t_hrcs_dynaschscene where fid = ? order by fseq",
                new Object[]{schemeId}, rs -> {
                    List<long[]> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(new long[]{rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getLong(4)});
                    }
                    return rows;
                });
    }

    /**
     * Returns a scheme's search scene base data ids, sorted so that the list compares equal
     * whatever the insert order.
     */
    private static List<Long> searchScenes(long schemeId) {
        return DB.query(HR, "select fbasedataid from t_hrcs_dynasearchscene where fid = ? order by fbasedataid",
                new Object[]{schemeId}, rs -> {
                    List<Long> rows = new ArrayList<>();
                    while (rs.next()) {
                        rows.add(rs.getLong(1));
                    }
                    return rows;
                });
    }

    @Test
    void backfillsActionsAndSearchScenesAcrossVersionsThenDisablesSchedule() {
        long entryType = chgCategory(1010L);
        long entryType2 = chgCategory(1010L);
        long resignType = chgCategory(1090L);
        long unknownType = chgCategory(4242L);
        // Ids from MemoryStore.nextId keep the scheme, its two versions and the person items apart
        // from other rows.
        long boid = MemoryStore.nextId();
        long current = MemoryStore.nextId();
        long old = MemoryStore.nextId();
        long person = MemoryStore.nextId();
        long person2 = MemoryStore.nextId();
        // Both versions share fboid, which makes them versions of one scheme. Only current has
        // fiscurrentversion 1.
        DB.update(HR, "insert into t_hrcs_dynascheme (fid, fnumber, fboid, fiscurrentversion) values (?, ?, ?, ?)",
                new Object[]{old, "DS" + old, boid, "0"});
        DB.update(HR, "insert into t_hrcs_dynascheme (fid, fnumber, fboid, fiscurrentversion) values (?, ?, ?, ?)",
                new Object[]{current, "DS" + current, boid, "1"});
        // two change types of the same event collapse into one action; an unmappable type is skipped
        for (long type : new long[]{entryType, entryType2, unknownType}) {
            DB.update(HR, "insert into t_hrcs_dynaschasgnactent (fid, fassignpersonitemid, fassignactypeid) values (?, ?, ?)",
                    new Object[]{current, person, type});
        }
        DB.update(HR, "insert into t_hrcs_dynaschcclactent (fid, fcancelpersonitemid, fcancelactypeid) values (?, ?, ?)",
                new Object[]{current, person2, resignType});
        DB.update(HR, "insert into t_hrcs_dynaschasgnactent (fid, fassignpersonitemid, fassignactypeid) values (?, ?, ?)",
                new Object[]{old, person, entryType});
        // an action already present is kept and not inserted again
        DB.update(HR, "insert into t_hrcs_dynaschscene (fentryid, fid, fseq, fpersonitemid, fsceneid, fentryboid) values (?, ?, ?, ?, ?, ?)",
                new Object[]{77L, current, 1, person2, SCENE_RESIGN, 77L});
        // The schedule row the task is expected to switch off, seeded with status 1.
        DB.update(SYS, "insert into T_SCH_SCHEDULE (FNUMBER, FSTATUS) values (?, ?)",
                new Object[]{"hrcs_dynaPermSchemeUpdateTask_SKDP_S", "1"});

        // An empty parameter map is enough, because the task finds its work in the tables.
        new DynaPermSchemeUpgradeTask().execute(RequestContext.get(), new HashMap<>());

        List<long[]> currentActions = actions(current);
        assertEquals(2, currentActions.size());
        // Worked count: the seeded action plus one new action gives 2. That means entryType and
        // entryType2 produced one action, the unknown type produced none, and the resign cancel
        // action matched the seeded row. The new action comes after fseq 1, so it is at index 1.
        long[] added = currentActions.get(1);
        assertEquals(person, added[0]);
        assertEquals(SCENE_ENTRY, added[1]);
        // A newly added action's entry id is reused as its own boid.
        assertEquals(added[2], added[3]);
        List<long[]> oldActions = actions(old);
        assertEquals(1, oldActions.size());
        // the old version shares the current version's entry id as its boid
        assertEquals(added[2], oldActions.get(0)[3]);
        assertEquals(List.of(SCENE_ENTRY, SCENE_RESIGN), searchScenes(current));
        assertEquals(List.of(SCENE_ENTRY), searchScenes(old));
        // Reads FSTATUS of the schedule row and yields null if the row is missing, so a missing
        // row fails the assert instead of throwing.
        assertEquals("0", DB.query(SYS, "select FSTATUS from T_SCH_SCHEDULE where FNUMBER = ?",
                new Object[]{"hrcs_dynaPermSchemeUpdateTask_SKDP_S"}, rs -> rs.next() ? rs.getString(1) : null));

        // a rerun adds nothing
        new DynaPermSchemeUpgradeTask().execute(RequestContext.get(), Map.of());
        // The counts stay the same after the rerun, so existing actions and search scenes are
        // detected before inserting.
        assertEquals(2, actions(current).size());
        assertEquals(1, actions(old).size());
        assertEquals(2, searchScenes(current).size());
    }
}
