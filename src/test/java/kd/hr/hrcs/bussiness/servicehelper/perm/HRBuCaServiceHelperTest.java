/*
 * Checks how the HR business-control function is resolved for an entity and an app. Once per
 * class, it saves three functions (HR with the fixed id 11, PAY and SPEC), ties app "bucapay" to
 * PAY with status "C" and app "bucadraft" to SPEC with status "A", and saves entity rows, one of
 * which has a spec row pointing at SPEC. The expected order is: the main org field of the entity's
 * metadata, then the function of the app, then 11. An app whose only binding has status "A" gives
 * no app function. With spec lookup, a spec row of the entity comes before the app's function, and
 * the batch form returns whole function objects per app and entity.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Finding the HR business control function of an entity or app. */
class HRBuCaServiceHelperTest {

    /**
     * Metadata name registered only by the first test and cleared after each test by registering
     * null.
     */
    private static final String ORG_ENTITY = "hrcs_buca_orgentity";

    private static long hrFunc;
    private static long payFunc;
    private static long specFunc;

    /**
     * Saves one row of the given entity and returns the result of saveOne, which callers cast to
     * Long and use as the id. A null id leaves the id unset on the new row. The fields come as
     * name/value pairs, e.g. "number", "HR", "name", "HR org" sets two fields; an odd count makes
     * fields[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static Object save(String entity, Object id, Object... fields) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        if (id != null) {
            object.set("id", id);
        }
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return helper.saveOne(object);
    }

    /**
     * Links an app to a function in two steps: a business type that carries the function as its
     * controlfuntype, then an enabled app-business-type row with the given status.
     */
    private static void appControlledBy(String app, long func, String status) {
        Object type = save("hbss_businesstype", null, "controlfuntype", func);
        save("hbss_appbusinesstype", null, "app", app, "businesstype", type, "enable", "1", "status", status);
    }

    @BeforeAll
    static void feed() {
        // Saved with the explicit id 11, the value the tests expect when neither the entity nor
        // the app gives a function.
        hrFunc = (Long) save("hbss_hrbucafunc", 11L, "number", "HR", "name", "HR org");
        payFunc = (Long) save("hbss_hrbucafunc", null, "number", "PAY", "name", "Payroll");
        specFunc = (Long) save("hbss_hrbucafunc", null, "number", "SPEC", "name", "Special");
        appControlledBy("bucapay", payFunc, "C");
        appControlledBy("bucadraft", specFunc, "A");
        // Entity rows use their number as their id, so the string ids below match them directly.
        save("bos_entityobject", "buca_specentity", "number", "buca_specentity");
        save("hrcs_entityspecfunc", null, "entity", "buca_specentity", "bucafunc", specFunc);
        save("bos_entityobject", "buca_plainentity", "number", "buca_plainentity");
        save("bos_entityobject", "buca_otherentity", "number", "buca_otherentity");
    }

    @AfterEach
    void dropMetadata() {
        EntityMetadataCache.register(ORG_ENTITY, null);
    }

    @Test
    void theEntitysMainOrgFunctionComesFirstThenTheAppsThenEleven() {
        MainEntityType type = new MainEntityType(ORG_ENTITY);
        // The entity's main org field carries "15", which getBuCaFunc is expected to return even
        // though the app has its own function.
        type.addProperty(new OrgProp("hrorg", "15"));
        type.setMainOrg("hrorg");
        EntityMetadataCache.register(ORG_ENTITY, type);

        assertEquals("15", HRBuCaServiceHelper.getBuCaFunc(ORG_ENTITY, "bucapay"));
        assertEquals(String.valueOf(payFunc), HRBuCaServiceHelper.getBuCaFunc("buca_plainentity", "bucapay"));
        // bucadraft's binding has status "A", so the fallback 11 is expected instead of SPEC's id.
        assertEquals("11", HRBuCaServiceHelper.getBuCaFunc("buca_plainentity", "bucadraft"));
        assertNull(HRBuCaServiceHelper.getAppFuncId("bucadraft"));
    }

    @Test
    void aSpecRowOfTheEntityWinsOverTheApp() {
        assertEquals(String.valueOf(specFunc), HRBuCaServiceHelper.getBuCaFuncFromSpec("buca_specentity", "bucapay"));
        assertEquals(String.valueOf(payFunc), HRBuCaServiceHelper.getBuCaFuncFromSpec("buca_plainentity", "bucapay"));
        // bucanone has no app binding and the plain entity has no spec row, so only the fallback
        // remains.
        assertEquals("11", HRBuCaServiceHelper.getBuCaFuncFromSpec("buca_plainentity", "bucanone"));
    }

    @Test
    void batchLookupGivesTheFunctionObjectPerAppAndEntity() {
        // Keys are apps, values are the entities to look up under each app; the result is nested
        // the same way.
        Map<String, Map<String, DynamicObject>> result = HRBuCaServiceHelper.getBuCaFuncFromSpec(Map.of(
                "bucapay", List.of("buca_specentity", "buca_plainentity"), "bucanone", List.of("buca_otherentity")));

        assertEquals(specFunc, result.get("bucapay").get("buca_specentity").getLong("id"));
        DynamicObject pay = result.get("bucapay").get("buca_plainentity");
        assertEquals(payFunc, pay.getLong("id"));
        assertEquals("Payroll", pay.getString("name"));
        // The fallback comes back as the full HR function row, so both its id and its number can
        // be checked.
        assertEquals(hrFunc, result.get("bucanone").get("buca_otherentity").getLong("id"));
        assertEquals("HR", result.get("bucanone").get("buca_otherentity").getString("number"));
    }
}
