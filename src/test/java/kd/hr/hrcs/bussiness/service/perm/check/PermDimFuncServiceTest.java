/*
 * Checks how PermDimFuncService picks the function a permission check runs under. The lookup first
 * uses the function of the entity's main org field, then the control function of the app's
 * business type, and otherwise the default constant. It also checks that DimService finds a
 * dimension id by number and returns 0 for an unknown number. Entity metadata registered here is
 * dropped after each test.
 */
package kd.hr.hrcs.bussiness.service.perm.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;
import kd.bos.orm.impl.MemoryStore;
import kd.hr.hrcs.common.constants.HRCSBaseConstants;

class PermDimFuncServiceTest {

    private final String entity = "dimfuncemp" + MemoryStore.nextId();

    @AfterEach
    void undo() {
        EntityMetadataCache.register(entity, null);
    }

    @Test
    void checkFunctionComesFromTheEntityThenTheAppThenTheDefault() {
        String app = "dimfuncapp" + MemoryStore.nextId();
        // With nothing set up for this app or entity, the default function id comes back.
        assertEquals(HRCSBaseConstants.DEF_HR_FUNCID, PermDimFuncService.getCheckFuncId(app, entity));

        DynamicObject controlFunc = PermCheckFixture.newObject("hbss_bucafunc");
        long appFunc = PermCheckFixture.save(controlFunc);
        DynamicObject businessType = PermCheckFixture.newObject("hbss_businesstype");
        businessType.set("controlfuntype", appFunc);
        // The app's function is reached through appbusinesstype, then businesstype, then its
        // controlfuntype.
        DynamicObject appType = PermCheckFixture.newObject("hbss_appbusinesstype");
        appType.set("app", app);
        appType.set("enable", "1");
        appType.set("status", "C");
        appType.set("businesstype", PermCheckFixture.save(businessType));
        PermCheckFixture.save(appType);
        assertEquals(appFunc, PermDimFuncService.getCheckFuncId(app, entity));

        PermCheckFixture fixture = new PermCheckFixture(entity);
        // Creating the fixture for the entity gives it its own function, and that function wins
        // over the app's.
        assertEquals(fixture.funcId, PermDimFuncService.getCheckFuncId(app, entity));
    }

    @Test
    void entityFunctionIsTheOrgFunctionOfItsMainOrgField() {
        MainEntityType type = new MainEntityType(entity);
        type.addProperty(new OrgProp("org", "16"));
        EntityMetadataCache.register(entity, type);
        // Until the main org is set, no function is returned, even though the org field carries
        // "16".
        assertNull(PermDimFuncService.getEntityFuncId(entity));
        type.setMainOrg("org");
        assertEquals(16L, PermDimFuncService.getEntityFuncId(entity));

        long dim = PermCheckFixture.dimension("enum", "checkbox", null);
        DynamicObject saved = new kd.hr.hbp.business.servicehelper.HRBaseServiceHelper("hrcs_dimension").loadOne(dim);
        assertEquals(dim, DimService.getDimIdByNumber(saved.getString("number")));
        // An unknown dimension number gives 0, not null.
        assertEquals(0L, DimService.getDimIdByNumber("dimfuncnodim" + MemoryStore.nextId()));
    }
}
