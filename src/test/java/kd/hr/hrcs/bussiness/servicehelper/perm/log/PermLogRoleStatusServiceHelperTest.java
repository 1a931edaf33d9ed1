/*
 * Drives the role enable/disable permission log end to end: addPermLog writes one hrcs_permlog per
 * role with a user count and a snapshot, and processPermLogMsg later expands that snapshot into
 * per-user entry rows and a description. Each test runs with the permission-log switch on, set in
 * setup and reset afterwards, against two roles, three permission files under one org and three
 * role relations. Processing is checked to run only once per log and only for the two log types
 * saved in setup.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class PermLogRoleStatusServiceHelperTest {

    /**
     * Shared across tests; every look-up filters by role, and role ids carry the per-instance tag,
     * so logs from earlier tests are not seen.
     */
    private static final HRBaseServiceHelper LOG = new HRBaseServiceHelper("hrcs_permlog");

    /**
     * JUnit makes a new instance per test, so each test gets fresh role ids and a fresh org
     * number.
     */
    private final String tag = "rolestatus" + MemoryStore.nextId();
    private String roleWithUsers;
    private String roleWithoutUsers;
    private long fileA;
    private long fileB;

    @BeforeEach
    void feedTheHost() {
        // Global switch; without it addPermLog writes nothing, as
        // nothingIsLoggedWhenThePermissionLogIsOff shows.
        PermCommonUtil.setEnablePermLog(true);
        // Saved with fixed ids because the tests pass these ids to addPermLog and read them back
        // from logtype.id.
        saveLogType(1040L, "enable");
        saveLogType(1035L, "disable");
        // The third argument is isintersection; the processed entries are expected to carry this
        // role's value "1".
        roleWithUsers = role("R1", "Payroll clerk", "1");
        roleWithoutUsers = role("R2", "Auditor", "0");
        long org = save("bos_org", "number", tag + "ORG", "name", new LocaleString("Head office"));
        fileA = save("hrcs_userpermfile", "permfileenable", "1", "org", org);
        fileB = save("hrcs_userpermfile", "permfileenable", "1", "org", org);
        // A disabled file with its own relation, which is expected not to count among the role's
        // users.
        long disabledFile = save("hrcs_userpermfile", "permfileenable", "0", "org", org);
        relation(roleWithUsers, fileA, "1");
        relation(roleWithUsers, fileB, "0");
        relation(roleWithUsers, disabledFile, "0");
    }

    @AfterEach
    void undo() {
        // Resets the global switch so later tests in the run start with it off.
        PermCommonUtil.setEnablePermLog(false);
    }

    private static void saveLogType(long id, String number) {
        DynamicObject type = MemoryStore.newObject("hrcs_permlogtype");
        type.set("id", id);
        type.set("number", number);
        new HRBaseServiceHelper("hrcs_permlogtype").saveOne(type);
    }

    private String role(String number, String name, String intersection) {
        String id = tag + number;
        // One id keys both rows; the log's number and name match perm_role, and the entries'
        // intersection flag matches hrcs_role.
        save("hrcs_role", "id", id, "isintersection", intersection);
        save("perm_role", "id", id, "number", tag + number, "name", new LocaleString(name));
        return id;
    }

    private void relation(String roleId, long permFile, String customEnable) {
        // The customenable value passed here is expected to reappear as the entry's
        // influuser_dataproperty.
        save("hrcs_userrolerelat", "role", roleId, "permfile", permFile, "validstart", new Date(0L),
                "validend", new Date(86_400_000L), "customenable", customEnable, "createtime", new Date(),
                "creator", 7L);
    }

    private static long save(String entity, Object... pairs) {
        DynamicObject object = MemoryStore.newObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = new HRBaseServiceHelper(entity).saveOne(object);
        // Roles are saved with string ids, so their result is not a Long and this returns 0; those
        // callers ignore it.
        return id instanceof Long ? (Long) id : 0L;
    }

    private DynamicObject[] logsOf(String roleId) {
        return LOG.load("", new QFilter[]{new QFilter("role", "=", roleId)});
    }

    @Test
    void enableLogSnapshotsTheAssignedUsersAndProcessingExpandsThem() {
        PermLogRoleStatusServiceHelper.addPermLog(new LinkedHashSet<>(List.of(roleWithUsers, roleWithoutUsers)), 1040L);

        DynamicObject[] logs = logsOf(roleWithUsers);
        assertEquals(1, logs.length);
        DynamicObject log = logs[0];
        // Two users, not three, because the relation to the disabled file is left out of the
        // count.
        assertEquals(2, log.getInt("influusernumber"));
        assertEquals(tag + "R1", log.getString("rolenumber"));
        assertEquals(1040L, log.getLong("logtype.id"));
        // The generated log number is expected to be 17 characters long.
        assertEquals(17, log.getString("number").length());
        assertFalse(log.getBoolean("hashandle"));
        DynamicObject[] emptyLogs = logsOf(roleWithoutUsers);
        assertEquals(1, emptyLogs.length);
        assertEquals(0, emptyLogs[0].getInt("influusernumber"));
        // A role with no users still gets a log, with count 0 and no snapshot.
        assertNull(emptyLogs[0].getString("beforeopdata"));

        // Processing changes the stored log, so the checks below reload it instead of reading the
        // object passed in.
        PermLogRoleStatusServiceHelper.processPermLogMsg(log);

        DynamicObject processed = logsOf(roleWithUsers)[0];
        assertTrue(processed.getBoolean("hashandle"));
        // The description wraps the role's "number name" in the enable verb and Chinese quotes.
        assertEquals("启用“" + tag + "R1 Payroll clerk”。", processed.getString("description"));
        DynamicObjectCollection users = processed.getDynamicObjectCollection("influuserentry");
        Set<Long> files = users.stream().map(row -> row.getLong("influuser_permfile")).collect(Collectors.toSet());
        assertEquals(Set.of(fileA, fileB), files);
        // These two values match the customenable flags, "1" and "0", of the relations to the two
        // enabled files.
        assertEquals(Set.of("1", "0"), users.stream().map(row -> row.getString("influuser_dataproperty")).collect(Collectors.toSet()));
        assertTrue(users.stream().allMatch(row -> "1".equals(row.getString("influuser_intersection"))));
        assertTrue(users.stream().allMatch(row -> (tag + "ORG").equals(row.getString("influuser_fileorgnumber"))));

        // A handled log is left as it is.
        PermLogRoleStatusServiceHelper.processPermLogMsg(processed);
        // Still two rows after a second call: a log already marked handled is not expanded again.
        assertEquals(2, logsOf(roleWithUsers)[0].getDynamicObjectCollection("influuserentry").size());
    }

    @Test
    void disableLogIsDescribedAsDisabling() {
        PermLogRoleStatusServiceHelper.addPermLog(Set.of(roleWithUsers), 1035L);
        DynamicObject log = logsOf(roleWithUsers)[0];
        // The button name is already set when the log is added, before processing.
        assertEquals("禁用", log.getString("opbtnname"));

        PermLogRoleStatusServiceHelper.processPermLogMsg(log);

        assertEquals("禁用“" + tag + "R1 Payroll clerk”。", logsOf(roleWithUsers)[0].getString("description"));
    }

    @Test
    void nothingIsLoggedWhenThePermissionLogIsOff() {
        // Overrides the switch set in setup, for this test only.
        PermCommonUtil.setEnablePermLog(false);
        PermLogRoleStatusServiceHelper.addPermLog(Set.of(roleWithUsers), 1040L);
        assertEquals(0, logsOf(roleWithUsers).length);
    }

    @Test
    void logOfAnotherTypeIsNotProcessed() {
        DynamicObject other = MemoryStore.newObject("hrcs_permlog");
        // 1025 is neither of the two types saved in setup; the log also carries a one-user
        // snapshot, so an empty result shows the type check at work, not a missing snapshot.
        other.set("logtype", 1025L);
        other.set("role", roleWithUsers);
        other.set("beforeopdata", "{\"roleId\":\"x\",\"roleUsers\":[{\"permFileId\":1}]}");
        LOG.saveOne(other);

        PermLogRoleStatusServiceHelper.processPermLogMsg(other);

        DynamicObject stored = logsOf(roleWithUsers)[0];
        assertFalse(stored.getBoolean("hashandle"));
        assertEquals(0, stored.getDynamicObjectCollection("influuserentry").size());
        // Processing adds no second log for the role.
        assertTrue(Arrays.asList(logsOf(roleWithUsers)).size() == 1);
    }
}
