/*
 * Checks the two clean-up steps for permission logs: archivePermLog moves logs past their type's
 * archive period from hrcs_permlog to hrcs_permlogarchive, and deletePermLog drops archive rows
 * past their type's retention. Setup saves one type with a 10-day period and 20-day retention and
 * one with both set to 0, which falls back to defaults. Ages are faked by back-dating createtime
 * from the current clock.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PermLogTaskServiceHelperTest {

    /**
     * Milliseconds per day; daysAgo * DAY is computed as a long, although daysAgo is an int.
     */
    private static final long DAY = 86_400_000L;
    private static final HRBaseServiceHelper LOG = new HRBaseServiceHelper("hrcs_permlog");
    private static final HRBaseServiceHelper ARCHIVE = new HRBaseServiceHelper("hrcs_permlogarchive");

    private long shortType;
    private long defaultType;

    @BeforeEach
    void feedTheHost() {
        shortType = logType(10, 20);
        defaultType = logType(0, 0);
    }

    /**
     * Each type gets a unique number from MemoryStore.nextId, so repeated setups do not clash.
     */
    private static long logType(int archivePeriod, int retainDays) {
        DynamicObject type = MemoryStore.newObject("hrcs_permlogtype");
        type.set("number", "logtasktype" + MemoryStore.nextId());
        type.set("archiveperiod", archivePeriod);
        type.set("archiveretaindays", retainDays);
        return (Long) new HRBaseServiceHelper("hrcs_permlogtype").saveOne(type);
    }

    private static long log(long type, int daysAgo) {
        DynamicObject log = LOG.generateEmptyDynamicObject();
        log.set("logtype", type);
        log.set("createtime", new Date(System.currentTimeMillis() - daysAgo * DAY));
        log.set("description", "made " + daysAgo + " days ago");
        // One entry row, so the archive test can check that entries move with the log.
        DynamicObject row = log.getDynamicObjectCollection("baseinfoentry").addNew();
        row.set("baseinfo_changefield", "name");
        return (Long) LOG.saveOne(log);
    }

    private static long archived(long type, int daysAgo) {
        DynamicObject row = ARCHIVE.generateEmptyDynamicObject();
        row.set("logtype", type);
        row.set("createtime", new Date(System.currentTimeMillis() - daysAgo * DAY));
        return (Long) ARCHIVE.saveOne(row);
    }

    @Test
    void archiveMovesLogsOlderThanTheTypesPeriodKeepingIdAndEntries() {
        // 12 days is past the 10-day period and 3 is not; for the default type the 12-day log
        // stays and the 31-day log is archived.
        long old = log(shortType, 12);
        long recent = log(shortType, 3);
        long oldOfDefault = log(defaultType, 12);
        long veryOldOfDefault = log(defaultType, 31);

        PermLogTaskServiceHelper.archivePermLog();

        assertFalse(LOG.isExists(old));
        // The archive row is read by the log's own id, which shows the move keeps the id.
        DynamicObject copy = ARCHIVE.queryOne(old);
        assertEquals("made 12 days ago", copy.getString("description"));
        assertEquals(shortType, copy.getLong("logtype.id"));
        assertEquals("name", copy.getDynamicObjectCollection("baseinfoentry").get(0).getString("baseinfo_changefield"));
        assertTrue(LOG.isExists(recent));
        // A type without a period keeps its logs 30 days.
        assertTrue(LOG.isExists(oldOfDefault));
        assertFalse(LOG.isExists(veryOldOfDefault));
        assertTrue(ARCHIVE.isExists(veryOldOfDefault));
    }

    @Test
    void deleteDropsArchivedLogsOlderThanTheRetention() {
        // With 20-day retention, the 25-day row goes and the 15-day row stays; for the default
        // type the 60-day row is kept and the 95-day row dropped, so the default retention lies
        // between those two ages.
        long expired = archived(shortType, 25);
        long kept = archived(shortType, 15);
        long keptOfDefault = archived(defaultType, 60);
        long expiredOfDefault = archived(defaultType, 95);

        PermLogTaskServiceHelper.deletePermLog();

        assertFalse(ARCHIVE.isExists(expired));
        assertTrue(ARCHIVE.isExists(kept));
        assertTrue(ARCHIVE.isExists(keptOfDefault));
        assertFalse(ARCHIVE.isExists(expiredOfDefault));
    }
}
