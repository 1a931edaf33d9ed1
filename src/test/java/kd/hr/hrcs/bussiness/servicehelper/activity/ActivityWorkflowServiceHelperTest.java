/*
 * Tests ActivityWorkflowServiceHelper on a scheme built in feed. The setup saves a cloud, an app,
 * three entity objects, a bill, a side bill and activities. The scheme's first activity carries
 * two plugin rows and two field mappings, and activity instances tie the bill to the side bill.
 * feed also registers a fake dispatch service for the plugin rows; it logs each method it receives
 * and marks the business object it is given. One test invokes plugins by time code, the other
 * builds the mapped object; clean removes the fake service and deletes every saved record.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ActivityWorkflowServiceHelperTest {

    /**
     * A fresh id per test instance makes the scheme number "AWF-S" + key unique, so both tests
     * look up only the scheme that feed saved.
     */
    private final long key = ORM.create().genLongId("awf");
    private final List<Object[]> saved = new ArrayList<>();
    /**
     * Method names passed to the fake service, in call order.
     */
    private final List<String> calls = new ArrayList<>();
    private long activityId;
    private long otherActivityId;
    private String billId;

    /**
     * Same pairing rule as the other helpers (names at even indexes, values at odd ones); returns
     * the raw key so callers cast it as needed.
     */
    private Object save(String entity, Object... pairs) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < pairs.length; i += 2) {
            object.set((String) pairs[i], pairs[i + 1]);
        }
        Object id = helper.saveOne(object);
        saved.add(new Object[]{entity, id});
        return id;
    }

    /**
     * Adds a row to the named child collection of parent and returns it, so rows nested below it
     * can be added.
     */
    private static DynamicObject entry(DynamicObject parent, String name, Object... pairs) {
        DynamicObject row = parent.getDynamicObjectCollection(name).addNew();
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        return row;
    }

    @BeforeEach
    void feed() {
        Object cloud = save("bos_devportal_bizcloud", "number", "HRMP");
        Object app = save("bos_devportal_bizapp", "number", "awf_app", "bizcloud", cloud);
        Object billEntity = save("bos_entityobject", "number", "awf_bill");
        Object targetEntity = save("bos_entityobject", "number", "awf_target");
        Object sideEntity = save("bos_entityobject", "number", "awf_side");
        // Kept as a String because both helper methods take the bill id in that form.
        billId = String.valueOf(save("awf_bill", "billno", "AWF-1", "amount", 5));
        Object side = save("awf_side", "title", "side title");
        activityId = (Long) save("hrcs_activity", "number", "AWF-A");
        otherActivityId = (Long) save("hrcs_activity", "number", "AWF-B");

        HRBaseServiceHelper schemeHelper = new HRBaseServiceHelper("hrcs_activityscheme");
        DynamicObject scheme = schemeHelper.generateEmptyDynamicObject();
        scheme.set("number", "AWF-S" + key);
        scheme.set("version", "1");
        scheme.set("bizobj", billEntity);
        // Scheme row of activityId; its actinfo entity, awf_target, is the type the second test
        // expects for the mapped object.
        DynamicObject main = entry(scheme, "actschemeentry", "activity", activityId);
        entry(main, "actinfo", "actbizobj", targetEntity);
        // Plugin type "0" and "1" match the time code passed as fifth argument to invokePlugin;
        // the method names become the fields that the fake sets.
        entry(main, "pluginentry", "plugintype", "0", "bizapp", app, "service", "IAwfPlugin", "method", "before");
        entry(main, "pluginentry", "plugintype", "1", "bizapp", app, "service", "IAwfPlugin", "method", "after");
        // An empty fieldactivityid goes with a source field on the main bill; the other mapping
        // names otherActivityId, and the test expects its value from the side bill bound to that
        // activity's instance.
        entry(main, "subentryentity", "sourcefield", "awf_bill.billno", "targetfieldnumber", "title",
                "fieldactivityid", "");
        entry(main, "subentryentity", "sourcefield", "awf_side.title", "targetfieldnumber", "note",
                "fieldactivityid", String.valueOf(otherActivityId));
        // This row has no plugin rows, and the test expects invokePlugin for this activity to
        // return null and make no call.
        DynamicObject other = entry(scheme, "actschemeentry", "activity", otherActivityId);
        entry(other, "actinfo", "actbizobj", sideEntity);
        saved.add(new Object[]{"hrcs_activityscheme", schemeHelper.saveOne(scheme)});
        // the other activity's instance of this bill is bound to a side bill
        save("hrcs_activityins", "bizbillid", billId, "activity", otherActivityId, "bindbizbillid", String.valueOf(side));
        // and an instance of an activity of another scheme is on the bill too
        Object foreign = save("hrcs_activity", "number", "AWF-C");
        save("hrcs_activityins", "bizbillid", billId, "activity", foreign, "bindbizbillid", String.valueOf(side));

        // The first argument is a map whose "businessObject" entry is the object to change; the
        // fake sets a field named after the method to TRUE and returns the same object.
        DispatchServiceHelper.register("awf_app", "IAwfPlugin", (method, args) -> {
            DynamicObject businessObject = (DynamicObject) ((Map<?, ?>) args[0]).get("businessObject");
            calls.add(method);
            businessObject.set(method, Boolean.TRUE);
            return businessObject;
        });
    }

    @AfterEach
    void clean() {
        // Registering null for the same app and service replaces the fake from feed before the
        // records are deleted.
        DispatchServiceHelper.register("awf_app", "IAwfPlugin", null);
        for (Object[] entry : saved) {
            new HRBaseServiceHelper((String) entry[0]).deleteOne(entry[1]);
        }
    }

    @Test
    void theActivitysPluginsOfTheAskedTimeChangeTheBusinessObjectInTurn() {
        DynamicObject target = new HRBaseServiceHelper("awf_target").generateEmptyDynamicObject();

        // The "0" result is fed into the "1" call, so both marks land on one object and prove the
        // plugins run in turn.
        DynamicObject before = ActivityWorkflowServiceHelper.invokePlugin(billId, activityId, "1", "AWF-S" + key, "0",
                target);
        DynamicObject after = ActivityWorkflowServiceHelper.invokePlugin(billId, activityId, "1", "AWF-S" + key, "1",
                before);
        DynamicObject none = ActivityWorkflowServiceHelper.invokePlugin(billId, otherActivityId, "1", "AWF-S" + key,
                "0", null);

        // Only two calls were logged, so the invocation for otherActivityId reached no plugin.
        assertEquals(List.of("before", "after"), calls);
        assertEquals(Boolean.TRUE, after.get("before"));
        assertEquals(Boolean.TRUE, after.get("after"));
        assertNull(none);
    }

    @Test
    void mappedFieldsComeFromTheMainBillAndFromTheBillsOfOtherActivities() {
        // With null as the last argument, the helper creates the target object itself, as an
        // instance of the actinfo entity.
        DynamicObject filled = ActivityWorkflowServiceHelper.generateMappingDynaminObject(activityId, "1",
                "AWF-S" + key, billId, null);

        assertEquals("awf_target", filled.getDataEntityType().getName());
        assertEquals("AWF-1", filled.getString("title"));
        assertEquals("side title", filled.getString("note"));
    }
}
