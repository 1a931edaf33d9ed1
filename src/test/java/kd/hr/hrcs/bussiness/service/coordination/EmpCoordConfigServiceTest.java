/*
 * Tests EmpCoordConfigService reads and checks. The config helper saves an hrcs_empcoordconfig for
 * one business object, with one entry row per change category string. A single test then reads
 * that config back, derives the selected categories, validates several configs before save, and
 * looks up the scene, all configs and change events.
 */
package kd.hr.hrcs.bussiness.service.coordination;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class EmpCoordConfigServiceTest {

    /**
     * Each categories string becomes one entry row, and "" gives a row with an empty chgcategory.
     * With no strings the config has no rows.
     */
    private static DynamicObject config(long bizObj, boolean generate, String... categories) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_empcoordconfig");
        DynamicObject config = helper.generateEmptyDynamicObject();
        config.set("coordbizobject", bizObj);
        config.set("isgeneratechgrecord", generate);
        for (String category : categories) {
            config.getDynamicObjectCollection("entryentity").addNew().set("chgcategory", category);
        }
        helper.saveOne(config);
        return config;
    }

    @Test
    void configOfABusinessObjectIsReadAndCheckedBeforeSave() {
        DynamicObject scene = save("brm_scene", "number", "EC");
        long bizObj = save("hrcs_coordbizobject", "number", "EC" + newId(), "scene", scene.getLong("id")).getLong("id");
        // Rows "a,b", "" and "c" give one comma-joined row, one empty row and one single row.
        config(bizObj, true, "a,b", "", "c");

        DynamicObject read = EmpCoordConfigService.queryConfigByBizObject(bizObj);

        // With argument 0 only the single-value row "c" comes back. With argument 1 "a,b" is split
        // and merged with "c", and the empty row adds nothing.
        assertEquals(Set.of("c"), EmpCoordConfigService.getSelectedChgCategories(read, 0));
        assertEquals(Set.of("a", "b", "c"), EmpCoordConfigService.getSelectedChgCategories(read, 1));
        // Any empty row fails validation while records are generated, even though other rows are
        // filled.
        assertEquals("数据范围中存在未选择变动分类的配置行，请完善配置。", EmpCoordConfigService.validateConfig(read));
        // Generating records with no rows at all gives a different message from an empty row.
        assertEquals("请设置“员工变动记录生成数据范围”。", EmpCoordConfigService.validateConfig(config(newId(), true)));
        assertNull(EmpCoordConfigService.validateConfig(config(newId(), true, "a")));
        // With isgeneratechgrecord false nothing is checked, so an empty row passes.
        assertNull(EmpCoordConfigService.validateConfig(config(newId(), false, "")), "no records generated: nothing to check");
        assertEquals(scene.getLong("id"), EmpCoordConfigService.getSceneIdByBizObject(bizObj));
        // A business object that was never saved has no scene, so the lookup gives null rather
        // than throwing.
        assertNull(EmpCoordConfigService.getSceneIdByBizObject(newId()));
        assertTrue(EmpCoordConfigService.queryAllConfigs().stream().anyMatch(r -> r.getLong("coordbizobject.id") == bizObj));
        save("hpfs_chgevent", "number", "EV" + newId(), "name", "event");
        assertTrue(EmpCoordConfigService.queryAllChgEvents().length > 0);
    }
}
