/*
 * Checks that queryChgRecordEffEventIds collects change-category ids from the realcondition JSON
 * of subscriptions whose serviceconfig names DynaPermEventPlugin. Values in model.chgcategory.id
 * entries are collected whether stored as numbers or quoted strings. Ids from other parameters,
 * and from subscriptions of another plugin, are left out. Blank conditions or conditions with no
 * entries must not stop the collection.
 */
package kd.hr.hrcs.bussiness.service.perm.dyna;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** The change categories that the dynamic-permission event subscriptions listen to. */
class DynaPremEvtSubServiceTest {

    /**
     * Every subscription listens to hpfs_chgrecord.effect through executePlugin; only the plugin
     * config and the condition vary.
     */
    private static void subscription(String config, String realCondition) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("evt_subscription");
        DynamicObject sub = helper.generateEmptyDynamicObject();
        sub.set("eventnumber", "hpfs_chgrecord.effect");
        sub.set("servicenumber", "executePlugin");
        sub.set("serviceconfig", config);
        sub.set("realcondition", realCondition);
        helper.saveOne(sub);
    }

    @Test
    void collectsChangeCategoryIdsOfTheDynaPermSubscriptions() {
        long a = MemoryStore.nextId();
        long b = MemoryStore.nextId();
        long other = MemoryStore.nextId();
        long otherPlugin = MemoryStore.nextId();
        String plugin = "{\"plugin\":\"kd.hr.hrcs.bussiness.service.perm.dyna.event.DynaPermEventPlugin\"}";
        // a is stored as a JSON number and b as a string, and both are expected back as Long;
        // other belongs to the employee parameter.
        subscription(plugin, "{\"entryentity\":[{\"paramnumber\":\"model.chgcategory.id\",\"value\":[{\"value\":" + a
                + "},{\"value\":\"" + b + "\"}]},{\"paramnumber\":\"model.employee.id\",\"value\":[{\"value\":" + other + "}]}]}");
        // An empty condition and an empty entryentity array; neither should add ids or stop the
        // scan.
        subscription(plugin, "");
        subscription(plugin, "{\"entryentity\":[]}");
        subscription("{\"plugin\":\"kd.hr.other.Plugin\"}", "{\"entryentity\":[{\"paramnumber\":\"model.chgcategory.id\","
                + "\"value\":[{\"value\":" + otherPlugin + "}]}]}");

        Set<Long> ids = DynaPremEvtSubService.queryChgRecordEffEventIds();

        // containsAll rather than equality, because subscriptions saved by other tests may add
        // their own ids.
        assertTrue(ids.containsAll(Set.of(a, b)));
        assertFalse(ids.contains(other));
        assertFalse(ids.contains(otherPlugin));
    }
}
