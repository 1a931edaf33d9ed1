package kd.hr.hrcs.bussiness.service.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Job 10: the permission-management configuration API (dimensions and forbid configurations). */
class PermManageConfigServiceTest {

    private static DynamicObject newObject(String entity, Object... keyValues) {
        DynamicObject object = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    private static List<String> messages(OperationResult result) {
        return result.getValidateResult().getValidateErrors().stream()
                .map(it -> it.getAllErrorInfo().get(0).getMessage()).sorted().collect(Collectors.toList());
    }

    @Test
    void dimensionsFailingTheirSourceRulesAreReportedAndTheOthersSaved() {
        DynamicObject basedata = newObject("hrcs_dimension", "number", "h11dimA", "name", "A", "datasource", "basedata",
                "showtype", "list", "entitytype", "h11_cfg_ent");
        DynamicObject noName = newObject("hrcs_dimension", "number", "h11dimB", "datasource", "enum");
        DynamicObject badShow = newObject("hrcs_dimension", "number", "h11dimC", "name", "C", "datasource", "orgteam",
                "showtype", "list");
        DynamicObject enumDim = newObject("hrcs_dimension", "number", "h11dimD", "name", "D", "datasource", "enum",
                "showtype", "checkbox");
        DynamicObjectCollection entry = enumDim.getDynamicObjectCollection("entry");
        entry.addNew().set("displayvalue", "x");
        entry.get(0).set("value", "1");
        entry.get(0).set("seq", 7);
        entry.addNew().set("displayvalue", "y");
        entry.get(1).set("value", "2");

        OperationResult result = new PermManageConfigService().batchCreateDim(
                new ArrayList<>(Arrays.asList(basedata, noName, badShow, enumDim)));

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("name is null:h11dimB", "showType is error:h11dimC"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        HRBaseServiceHelper dims = new HRBaseServiceHelper("hrcs_dimension");
        DynamicObject savedA = dims.queryOne("number,authtype,entitytype", new QFilter[]{new QFilter("number", "=", "h11dimA")});
        assertEquals("row", savedA.getString("authtype"));
        assertEquals("h11_cfg_ent", savedA.getString("entitytype.id"));
        DynamicObject savedD = dims.loadDynamicObject(new QFilter("number", "=", "h11dimD"));
        assertEquals(Arrays.asList(1, 2), savedD.getDynamicObjectCollection("entry").stream()
                .map(it -> it.getInt("seq")).collect(Collectors.toList()));
        assertFalse(dims.isExists(new QFilter("number", "=", "h11dimB")));

        new PermManageConfigService().batchDelDim(result.getSuccessPkIds().stream().map(it -> (Long) it).collect(Collectors.toList()));
        assertFalse(dims.isExists(new QFilter("number", "=", "h11dimA")));
    }

    @Test
    void forbidConfigsAreCheckedForShapeDuplicatesCatalogueAndRelatedPermissions() {
        new HRBaseServiceHelper("bos_devportal_bizapp").saveOne(newObject("bos_devportal_bizapp", "id", "h11cfgapp", "number", "h11cfgapp"));
        new HRBaseServiceHelper("bos_entityobject").saveOne(newObject("bos_entityobject", "id", "h11_cfg_fb", "number", "h11_cfg_fb"));
        new HRBaseServiceHelper("bos_entityobject").saveOne(newObject("bos_entityobject", "id", "h11_cfg_rel", "number", "h11_cfg_rel"));
        DynamicObject relation = newObject("hrcs_permrelat", "entitytype", "h11_cfg_rel", "bizapp", "h11cfgapp", "mainpermitem", "h11cfg_edit");
        new HRBaseServiceHelper("hrcs_permrelat").saveOne(relation);
        DynamicObject appRef = new HRBaseServiceHelper("bos_devportal_bizapp").queryOne("h11cfgapp");

        List<DynamicObject> input = new ArrayList<>(Arrays.asList(
                newObject("hrcs_entityforbid", "forbidtype", "2", "app", appRef),
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "h11_cfg_fb"),
                newObject("hrcs_entityforbid", "forbidtype", "3", "app", "h11cfgapp", "entitytypeid", "h11_cfg_fb", "permitem", "p1"),
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "h11_cfg_fb"),
                newObject("hrcs_entityforbid", "forbidtype", "4", "entitytypeid", "h11_cfg_fb", "permitem", "h11cfg_item"),
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "h11_cfg_rel"),
                newObject("hrcs_entityforbid", "entitytypeid", "h11_cfg_other")));

        OperationResult result = new PermManageConfigService().batchCreateForBidPerm(input);

        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("already config relPerm:h11_cfg_rel", "duplicate key:h11_cfg_fb@",
                "error entity+permItem:null@h11_cfg_fb@h11cfg_item", "forbidtype is null:h11_cfg_other@",
                "permItemId must be empty"), messages(result));
        HRBaseServiceHelper forbids = new HRBaseServiceHelper("hrcs_entityforbid");
        assertEquals(2, result.getSuccessPkIds().size());
        DynamicObject appForbid = forbids.queryOne("forbidtype,app,entitytypeid",
                new QFilter[]{new QFilter("app", "=", "h11cfgapp"), new QFilter("forbidtype", "=", "2")});
        assertNull(appForbid.get("entitytypeid"));

        OperationResult again = new PermManageConfigService().batchCreateForBidPerm(new ArrayList<>(Arrays.asList(
                newObject("hrcs_entityforbid", "forbidtype", "1", "entitytypeid", "h11_cfg_fb"))));
        assertFalse(again.isSuccess());
        assertEquals(Arrays.asList("already exist:h11_cfg_fb@"), messages(again));
    }
}
