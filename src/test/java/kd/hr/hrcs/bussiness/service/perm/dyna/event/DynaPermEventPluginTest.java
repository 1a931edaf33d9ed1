/*
 * Runs DynaPermEventPlugin.handleEvent end to end against the in-memory store. Each test uses
 * DynaPermEventFixture to build a subscription scene, a dynamic-role scheme with a job-level
 * condition, an employee and a change record, then passes the plugin an event that carries the
 * record id. The results are read back through HRBaseServiceHelper queries on permission files,
 * apply bills, user-role relations and the deal trace kept for each event. One test interrupts the
 * test thread, so tearDown clears that flag before the next test runs. The tests also acquire the
 * distributed lock keyed by the record id directly.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.dyna.DynaRuleTestData;
import kd.hr.hrcs.bussiness.service.perm.dyna.event.service.DynaPermEventService;
import kd.hr.hrcs.common.model.perm.dyna.DynaPermConsumeContext;

/** The business event center hands the plugin an HR change event; it grants and revokes dynamic roles. */
class DynaPermEventPluginTest {

    /**
     * Job-level rule item, rebuilt before each test and shared by every scheme condition in this
     * class.
     */
    private DynamicObject levelItem;

    @BeforeEach
    void setUp() {
        levelItem = DynaRuleTestData.ruleItem("enum", "hrpi_empjobrel", "joblevel");
    }

    @AfterEach
    void tearDown() {
        // Thread.interrupted() clears the current thread's interrupt status. Without it, the
        // interrupt set in the retry test would carry into whatever runs next on this thread.
        Thread.interrupted();
    }

    private static DynamicObject[] find(String entity, QFilter... filters) {
        return new HRBaseServiceHelper(entity).loadDynamicObjectArray(filters);
    }

    /**
     * Fails unless exactly one deal trace exists for the event id, so a duplicate trace or a
     * missing one both break the calling test.
     */
    private static DynamicObject trace(long eventId) {
        DynamicObject[] traces = find("hrcs_dynamsgdealtrace", new QFilter("message", "=", eventId));
        assertEquals(1, traces.length);
        return traces[0];
    }

    @Test
    void grantsTheSchemeRolesToAMatchingNewEmployee() {
        long subscription = DynaPermEventFixture.scene("1");
        String role = DynaPermEventFixture.role();
        DynamicObject scheme = DynaPermEventFixture.scheme(subscription, "plugingrant" + subscription,
                DynaPermEventFixture.levelCondition(levelItem, "in", "L3,L4"), 7, role);
        long org = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "HR dept").getPkValue();
        long user = MemoryStore.nextId();
        long[] emp = DynaPermEventFixture.employee(user, org, "L3");
        // a second person of the same event would not match; here the record is one employee
        long record = DynaPermEventFixture.changeRecord(emp[0], emp[1], DynaPermEventFixture.CHG_EVENT_ENTRY);
        kd.bos.bec.model.EntityEvent event = DynaPermEventFixture.event(subscription, record);

        // handleEvent is declared to return Object, so the tests cast the result to the consume
        // context to read its status and message.
        Object result = new DynaPermEventPlugin().handleEvent(event);

        DynaPermConsumeContext context = (DynaPermConsumeContext) result;
        // The deal result is the assertion message, so a failure shows the plugin's own
        // explanation.
        assertEquals(DynaPermConsumeContext.DEAL_SUCCESS, context.getDealStatus(), context.getDealResult());
        // A matching new employee gets exactly one permission file, on the org the employee was
        // created in, and the file's permfileenable value is "1".
        DynamicObject[] files = find("hrcs_userpermfile", new QFilter("user", "=", user));
        assertEquals(1, files.length);
        assertEquals(org, files[0].getLong("org"));
        assertEquals("1", files[0].getString("permfileenable"));
        // The grant is recorded as one apply bill with authaction "1", linked back to the change
        // record that triggered it.
        DynamicObject[] bills = find("hrcs_permapplybill", new QFilter("user", "=", user));
        assertEquals(1, bills.length);
        assertEquals("1", bills[0].getString("authaction"));
        assertEquals(record, bills[0].getLong("chgrecord"));
        DynamicObjectCollection assigned = bills[0].getDynamicObjectCollection("assignentry");
        assertEquals(1, assigned.size());
        assertEquals(role, assigned.get(0).getString("assign_role"));
        assertEquals("1", assigned.get(0).getString("assign_dealway"));
        assertEquals(scheme.getPkValue(), assigned.get(0).getLong("assign_scheme"));
        assertEquals(files[0].getPkValue(), assigned.get(0).getLong("assign_permfile"));
        // seven days from today, today included
        long days = (assigned.get(0).getDate("assign_validend").getTime()
                - assigned.get(0).getDate("assign_validstart").getTime()) / 86_400_000L;
        // Integer division drops any part day. An end one day short of the start plus the scheme's
        // 7 days gives 6, even when the two stored times differ by a few hours.
        assertEquals(6, days);
        DynamicObject[] relats = find("hrcs_userrolerelat", new QFilter("user", "=", user), new QFilter("role", "=", role));
        assertEquals(1, relats.length);
        assertEquals(scheme.getPkValue(), relats[0].getLong("scheme"));
        // Reuses the event's id to find its trace, which must report status "1" and one scheme
        // entry for the single matching scheme.
        DynamicObject trace = trace(event.getEventId());
        assertEquals("1", trace.getString("dealstatus"));
        assertEquals(1, trace.getDynamicObjectCollection("schemeentry").size());
    }

    @Test
    void revokesManualRolesOfAnEmployeeNoLongerMatching() {
        long subscription = DynaPermEventFixture.scene("2");
        String role = DynaPermEventFixture.role();
        String otherRole = DynaPermEventFixture.role();
        // The scheme wants level L5 while the employee below is L3, so the employee fails the
        // condition and the scheme's role is taken away.
        DynamicObject scheme = DynaPermEventFixture.scheme(subscription, "pluginrevoke" + subscription,
                DynaPermEventFixture.levelCondition(levelItem, "in", "L5"), 0, role);
        long org = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "Sales").getPkValue();
        long user = MemoryStore.nextId();
        long[] emp = DynaPermEventFixture.employee(user, org, "L3");
        long file = (Long) DynaPermEventFixture.save("hrcs_userpermfile", "user", user, "org", org,
                "permfileenable", "1").getPkValue();
        Date start = new Date();
        // Relation for the scheme's role, with validstart and validend both set to the moment of
        // creation. It is the one the plugin is expected to remove.
        DynamicObject relat = DynaPermEventFixture.save("hrcs_userrolerelat", "user", user, "role", role,
                "permfile", file, "customenable", "0", "sourcetype", "1", "validstart", start, "validend", start);
        // Relation for a role the scheme does not name. It must survive the revoke.
        DynamicObject keep = DynaPermEventFixture.save("hrcs_userrolerelat", "user", user, "role", otherRole,
                "permfile", file, "customenable", "0", "sourcetype", "1");
        // Platform-side user role plus the hrcs_userrole row that joins it to the relation. The
        // test checks that all three are removed together.
        DynamicObject sysRole = DynaPermEventFixture.save("perm_userrole", "user", user, "role", role);
        DynaPermEventFixture.save("hrcs_userrole", "userrolerealt", relat.getPkValue(), "userrolepf", sysRole.getPkValue(),
                "org", org);
        // Change record with event code 1090 rather than the entry event used in the grant test.
        long record = DynaPermEventFixture.changeRecord(emp[0], emp[1], 1090L);
        kd.bos.bec.model.EntityEvent event = DynaPermEventFixture.event(subscription, record);

        DynaPermConsumeContext context = (DynaPermConsumeContext) new DynaPermEventPlugin().handleEvent(event);

        assertEquals(DynaPermConsumeContext.DEAL_SUCCESS, context.getDealStatus(), context.getDealResult());
        assertNull(DynaPermEventFixture.load("hrcs_userrolerelat", relat.getPkValue()));
        assertNull(DynaPermEventFixture.load("perm_userrole", sysRole.getPkValue()));
        assertEquals(0, find("hrcs_userrole", new QFilter("userrolerealt", "=", relat.getPkValue())).length);
        assertTrue(DynaPermEventFixture.load("hrcs_userrolerelat", keep.getPkValue()) != null);
        DynamicObject[] bills = find("hrcs_permapplybill", new QFilter("user", "=", user));
        assertEquals(1, bills.length);
        // A revoke produces a bill with authaction "2" and one cancel entry. The entry's reason
        // text includes the scheme name.
        assertEquals("2", bills[0].getString("authaction"));
        DynamicObjectCollection cancelled = bills[0].getDynamicObjectCollection("cancelentry");
        assertEquals(1, cancelled.size());
        assertEquals(role, cancelled.get(0).getString("cancel_role"));
        assertEquals(file, cancelled.get(0).getLong("cancel_permfile"));
        assertTrue(cancelled.get(0).getString("cancel_reason").contains(scheme.getString("name")));
        assertEquals("1", trace(event.getEventId()).getString("dealstatus"));
    }

    @Test
    void anEventOfAnUnknownChangeRecordEndsQuietly() {
        long subscription = DynaPermEventFixture.scene("1");
        DynaPermEventFixture.scheme(subscription, "pluginunknown" + subscription,
                DynaPermEventFixture.levelCondition(levelItem, "in", "L3"), 1, DynaPermEventFixture.role());
        // Random id that no change record was saved under, so the plugin has no record to load.
        kd.bos.bec.model.EntityEvent event = DynaPermEventFixture.event(subscription, MemoryStore.nextId());

        DynaPermConsumeContext context = (DynaPermConsumeContext) new DynaPermEventPlugin().handleEvent(event);

        // Even with nothing to process, the event is reported as a success and traced with status
        // "1".
        assertEquals(DynaPermConsumeContext.DEAL_SUCCESS, context.getDealStatus(), context.getDealResult());
        assertEquals("1", trace(event.getEventId()).getString("dealstatus"));
    }

    @Test
    void entryOfAnEmployeeWithoutPlatformUserIsLeftForTheEventRetry() {
        long subscription = DynaPermEventFixture.scene("1");
        DynaPermEventFixture.scheme(subscription, "pluginretry" + subscription,
                DynaPermEventFixture.levelCondition(levelItem, "in", "L3"), 1, DynaPermEventFixture.role());
        long org = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "Ops").getPkValue();
        // The employee is created with a user argument of 0.
        long[] emp = DynaPermEventFixture.employee(0L, org, "L3");
        long record = DynaPermEventFixture.changeRecord(emp[0], emp[1], DynaPermEventFixture.CHG_EVENT_ENTRY);
        kd.bos.bec.model.EntityEvent event = DynaPermEventFixture.event(subscription, record);
        // the host stops waiting at once (interrupted) instead of polling twenty seconds
        Thread.currentThread().interrupt();

        // Unlike the other cases, the plugin throws here, so the event source sees a failure and
        // can deliver the event again.
        KDBizException ex = assertThrows(KDBizException.class, () -> new DynaPermEventPlugin().handleEvent(event));

        // assertSame checks identity against the service's error-code constant, not just an equal
        // code.
        assertSame(DynaPermEventService.PLATFORM_USER_NOT_READY, ex.getErrorCode());
        DynamicObject trace = trace(event.getEventId());
        assertEquals("0", trace.getString("dealstatus"));
        assertTrue(trace.getString("dealresult").contains("platform user not ready"));
        // The trace records status "0" with the reason, and no apply bill is written for the
        // record.
        assertEquals(0, find("hrcs_permapplybill", new QFilter("chgrecord", "=", record)).length);
        // the lock is given back, so the redelivered event is handled
        DLock lock = DLock.create("HR_DYNAPERM_EVENTSERVICE_LOCK:[" + record + "]");
        // tryLock succeeds only if handleEvent released the record's lock on its failing path.
        assertTrue(lock.tryLock());
        lock.unlock();
    }

    @Test
    void eventsItDoesNotHandleLeaveNoTrace() {
        long subscription = DynaPermEventFixture.scene("1");
        DynaPermEventFixture.scheme(subscription, "pluginskip" + subscription,
                DynaPermEventFixture.levelCondition(levelItem, "in", "L3"), 1, DynaPermEventFixture.role());
        long org = (Long) DynaPermEventFixture.save("haos_adminorg", "name", "Ops").getPkValue();
        long[] emp = DynaPermEventFixture.employee(MemoryStore.nextId(), org, "L3");
        long record = DynaPermEventFixture.changeRecord(emp[0], emp[1], 1090L);

        // two records in one event
        kd.bos.bec.model.EntityEvent twoKeys = DynaPermEventFixture.event(subscription, record, record + 1);
        DynaPermConsumeContext context = (DynaPermConsumeContext) new DynaPermEventPlugin().handleEvent(twoKeys);
        // An event with two business keys returns a context listing both keys but writes no trace.
        assertEquals(2, context.getBusinessKeys().size());
        assertEquals(0, find("hrcs_dynamsgdealtrace", new QFilter("message", "=", twoKeys.getEventId())).length);

        // the same record is being handled elsewhere
        kd.bos.bec.model.EntityEvent locked = DynaPermEventFixture.event(subscription, record);
        DLock held = DLock.create("HR_DYNAPERM_EVENTSERVICE_LOCK:[" + record + "]");
        assertTrue(held.tryLock());
        // The finally block releases the test's lock even if handleEvent throws, so later tests
        // can still lock this record.
        try {
            new DynaPermEventPlugin().handleEvent(locked);
        } finally {
            held.unlock();
        }
        // While another holder has the record's lock, the event again leaves no trace.
        assertEquals(0, find("hrcs_dynamsgdealtrace", new QFilter("message", "=", locked.getEventId())).length);

        // a subscription no scene is bound to: a trace, nothing else
        kd.bos.bec.model.EntityEvent unbound = DynaPermEventFixture.event(MemoryStore.nextId(), record);
        // A fresh subscription id has no scene bound to it. The plugin reports a result containing
        // "is empty" and writes a trace with no scheme entries.
        DynaPermConsumeContext unboundContext = (DynaPermConsumeContext) new DynaPermEventPlugin().handleEvent(unbound);
        assertTrue(unboundContext.getDealResult().contains("is empty"));
        assertFalse(trace(unbound.getEventId()).getDynamicObjectCollection("schemeentry").size() > 0);
    }
}
