package kd.hr.hrcs.bussiness.service.perm.dyna.event;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.perm.dyna.DynaRuleTestData;

/**
 * Plays the host's part for the HR change-event plugin: the scenes and schemes of dynamic
 * permission, the change records with their employees, assignments and platform users, and the
 * hrpi app's services (users of employees, employee-model configs) answered from that data.
 */
final class DynaPermEventFixture {

    static final long CHG_EVENT_ENTRY = 1010L;

    private static final long NO_PAST = new Date().getTime() - 86_400_000L * 30;
    private static final long NO_FUTURE = new Date().getTime() + 86_400_000L * 30;

    static {
        // the change event "entry" (1010) and the post state class of in-service posts
        save("hpfs_chgevent", "id", CHG_EVENT_ENTRY, "number", "1010");
        save("bos_entityobject", "name", "event entityobject", "number", "hrpi_assignment");
        // the HR person app's employee-model configuration of the entities the rules read
        for (String entity : new String[]{"hrpi_empjobrel", "hrpi_emporgrel"}) {
            save("hrpi_employeemodelconfig", "entitynumber", entity, "employeemodel", "1", "assignmentfield", "assignment",
                    "modeltype", "0", "islogicdelete", Boolean.FALSE);
        }
    }

    static DynamicObject save(String entity, Object... keyValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    static DynamicObject load(String entity, Object id) {
        return new HRBaseServiceHelper(entity).loadOne(id);
    }

    /** A role of the platform (perm_role); role ids are texts. */
    static String role() {
        String id = "eventrole" + MemoryStore.nextId();
        save("perm_role", "id", id, "number", id, "name", id, "enable", "1");
        return id;
    }

    /** A scene bound to a new event subscription; returns the subscription id. */
    static long scene(String action) {
        DynamicObject subscription = save("evt_subscription", "eventnumber", "hpfs_chgrecord.effect");
        DynamicObject scene = save("hrcs_dynaauthscene", "eventsub", subscription.getPkValue(), "action", action,
                "name", "scene " + action);
        sceneOf.put((Long) subscription.getPkValue(), (Long) scene.getPkValue());
        return (Long) subscription.getPkValue();
    }

    static final Map<Long, Long> sceneOf = new HashMap<>();

    /** An enabled current-version scheme for the subscription's scene, granting the roles (own range). */
    static DynamicObject scheme(long subscription, String name, String condition, int assignDays, String... roles) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_dynascheme");
        DynamicObject scheme = helper.generateEmptyDynamicObject();
        scheme.set("number", name);
        scheme.set("name", name);
        scheme.set("iscurrentversion", "1");
        scheme.set("enable", "1");
        scheme.set("status", "C");
        scheme.set("assigndays", assignDays);
        scheme.set("condition", condition);
        DynamicObjectCollection actions = scheme.getDynamicObjectCollection("actionentry");
        DynamicObject action = actions.addNew();
        action.set("scene", sceneOf.get(subscription));
        action.set("personitem", 1010L);
        DynamicObjectCollection roleEntries = scheme.getDynamicObjectCollection("roleentry");
        for (String role : roles) {
            DynamicObject row = roleEntries.addNew();
            row.set("role", role);
            row.set("customenable", "0");
        }
        helper.saveOne(scheme);
        scheme.set("boid", scheme.getPkValue());
        scheme.set("sourcevid", scheme.getPkValue());
        helper.saveOne(scheme);
        return scheme;
    }

    /** An employee with an assignment in the org, and (if user != 0) the platform user. */
    static long[] employee(long user, long org, String jobLevel) {
        long employee = (Long) save("hrpi_employee", "name", "emp").getPkValue();
        long assignment = (Long) save("hrpi_assignment", "employee", employee, "org", org, "isprimary", "1",
                "isdeleted", "0").getPkValue();
        if (user != 0) {
            save("hrpi_personuserrel", "employee", employee, "user", user);
        }
        DynamicObject postState = save("hbss_poststate", "poststatecls", 1010L);
        save("hrpi_empposorgrel", "employee", employee, "assignment", assignment, "isprimary", "1", "isdeleted", "0",
                "posstatus", postState.getPkValue(), "iscurrentversion", "1", "bsed", new Date(NO_PAST),
                "bsled", new Date(NO_FUTURE));
        save("hrpi_empjobrel", "assignment", assignment, "joblevel", jobLevel);
        return new long[]{employee, assignment};
    }

    /** A change record (datastatus 1) of the employee adding the assignment. */
    static long changeRecord(long employee, long assignment, long chgEvent) {
        DynamicObject category = save("hpfs_chgcategory", "chgevent", chgEvent);
        DynamicObject entity = new HRBaseServiceHelper("bos_entityobject").queryOne(
                new QFilter[]{new QFilter("number", "=", "hrpi_assignment")});
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgrecord");
        DynamicObject record = helper.generateEmptyDynamicObject();
        record.set("datastatus", "1");
        record.set("employee", employee);
        record.set("chgcategory", category.getPkValue());
        DynamicObject row = record.getDynamicObjectCollection("entryentity").addNew();
        row.set("chgentity", entity.getPkValue());
        row.set("chgmode", "0");
        row.set("dataid", assignment);
        helper.saveOne(record);
        return (Long) record.getPkValue();
    }

    /** The event the business event center hands the plugin. */
    static EntityEvent event(long subscription, long... keys) {
        EntityEvent event = new EntityEvent();
        event.setEventId(MemoryStore.nextId());
        event.setEventNumber("hpfs_chgrecord.effect");
        event.setSubscriptionId(subscription);
        event.setEntityNumber("hpfs_chgrecord");
        List<String> businessKeys = new ArrayList<>();
        for (long key : keys) {
            businessKeys.add(String.valueOf(key));
        }
        event.setBusinesskeys(businessKeys);
        event.setOperation("effect");
        return event;
    }

    static String levelCondition(DynamicObject levelItem, String operator, String levels) {
        return DynaRuleTestData.condition("T01", levelItem, operator, levels);
    }

    private DynaPermEventFixture() {
    }
}
