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

    private static final String ORG_ENTITY = "hrcs_t9_orgentity";

    private static long hrFunc;
    private static long payFunc;
    private static long specFunc;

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

    private static void appControlledBy(String app, long func, String status) {
        Object type = save("hbss_businesstype", null, "controlfuntype", func);
        save("hbss_appbusinesstype", null, "app", app, "businesstype", type, "enable", "1", "status", status);
    }

    @BeforeAll
    static void feed() {
        hrFunc = (Long) save("hbss_hrbucafunc", 11L, "number", "HR", "name", "HR org");
        payFunc = (Long) save("hbss_hrbucafunc", null, "number", "PAY", "name", "Payroll");
        specFunc = (Long) save("hbss_hrbucafunc", null, "number", "SPEC", "name", "Special");
        appControlledBy("t9pay", payFunc, "C");
        appControlledBy("t9draft", specFunc, "A");
        save("bos_entityobject", "t9_specentity", "number", "t9_specentity");
        save("hrcs_entityspecfunc", null, "entity", "t9_specentity", "bucafunc", specFunc);
        save("bos_entityobject", "t9_plainentity", "number", "t9_plainentity");
        save("bos_entityobject", "t9_otherentity", "number", "t9_otherentity");
    }

    @AfterEach
    void dropMetadata() {
        EntityMetadataCache.register(ORG_ENTITY, null);
    }

    @Test
    void theEntitysMainOrgFunctionComesFirstThenTheAppsThenEleven() {
        MainEntityType type = new MainEntityType(ORG_ENTITY);
        type.addProperty(new OrgProp("hrorg", "15"));
        type.setMainOrg("hrorg");
        EntityMetadataCache.register(ORG_ENTITY, type);

        assertEquals("15", HRBuCaServiceHelper.getBuCaFunc(ORG_ENTITY, "t9pay"));
        assertEquals(String.valueOf(payFunc), HRBuCaServiceHelper.getBuCaFunc("t9_plainentity", "t9pay"));
        assertEquals("11", HRBuCaServiceHelper.getBuCaFunc("t9_plainentity", "t9draft"));
        assertNull(HRBuCaServiceHelper.getAppFuncId("t9draft"));
    }

    @Test
    void aSpecRowOfTheEntityWinsOverTheApp() {
        assertEquals(String.valueOf(specFunc), HRBuCaServiceHelper.getBuCaFuncFromSpec("t9_specentity", "t9pay"));
        assertEquals(String.valueOf(payFunc), HRBuCaServiceHelper.getBuCaFuncFromSpec("t9_plainentity", "t9pay"));
        assertEquals("11", HRBuCaServiceHelper.getBuCaFuncFromSpec("t9_plainentity", "t9none"));
    }

    @Test
    void batchLookupGivesTheFunctionObjectPerAppAndEntity() {
        Map<String, Map<String, DynamicObject>> result = HRBuCaServiceHelper.getBuCaFuncFromSpec(Map.of(
                "t9pay", List.of("t9_specentity", "t9_plainentity"), "t9none", List.of("t9_otherentity")));

        assertEquals(specFunc, result.get("t9pay").get("t9_specentity").getLong("id"));
        DynamicObject pay = result.get("t9pay").get("t9_plainentity");
        assertEquals(payFunc, pay.getLong("id"));
        assertEquals("Payroll", pay.getString("name"));
        assertEquals(hrFunc, result.get("t9none").get("t9_otherentity").getLong("id"));
        assertEquals("HR", result.get("t9none").get("t9_otherentity").getString("number"));
    }
}
