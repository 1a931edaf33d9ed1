/*
 * Exercises the two strategy logging paths and reads their results back from the database.
 * writeLog is called with after and before snapshots of an org strategy, and the hbss_logview rows
 * are found by modifybillid through content. writeOperationLog is called with a failure, and the
 * bos_operationlog row is found by a unique operation key. The tests share no state: each builds
 * its own orgs and keys from newId, so rows left by other runs never match the filters.
 */
package kd.hr.hrcs.bussiness.service;

import static kd.hr.hrcs.bussiness.strategy.StrategyFixture.newId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.strategy.StrategyFixture;

class StrategyLogServiceHelperTest {

    /**
     * Fetches the log view row for billId and parses its modifyContent as JSON. It returns null
     * when no row exists, so the caller's first getString then fails with a NullPointerException
     * instead of passing quietly.
     */
    private static JSONObject content(Object billId) {
        DynamicObject row = new HRBaseServiceHelper("hbss_logview").queryOriginalOne("modifyContent,bizobj,bizapp",
                new QFilter[]{new QFilter("modifybillid", "=", billId)});
        return row == null ? null : JSONObject.parseObject(row.getString("modifyContent"));
    }

    @Test
    void changeLogsRecordEachChangedEntryWithItsOldAndNewState() {
        // The three org numbers start with distinct prefixes, LG, LGO and LGN, so the old and new
        // business units can be told apart by prefix in the logged text.
        long org = StrategyFixture.adminOrg("LG" + newId(), 0L);
        long oldBu = StrategyFixture.adminOrg("LGO" + newId(), 0L);
        long newBu = StrategyFixture.adminOrg("LGN" + newId(), 0L);
        // Both entries begin on oldBu, so before the change they differ only in their own ids.
        DynamicObject before = StrategyFixture.strategy("hrcs_orgstrategy", org, newId(), oldBu, org);
        DynamicObject changed = StrategyFixture.entry(before, newId(), newId(), oldBu, org);
        DynamicObject unchanged = StrategyFixture.entry(before, newId(), newId(), oldBu, org);
        // The clone starts identical to before; only the first entry, the one held as changed,
        // then moves to newBu, and the second stays equal on both sides.
        DynamicObject after = (DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, false).clone(before);
        after.getDynamicObjectCollection("entryentity").get(0).set("entryhrbu", newBu);

        // ORG_MODIFY compares after against before, so exactly one entry differs.
        StrategyLogServiceHelper.writeLog(new DynamicObject[]{after}, new DynamicObject[]{before},
                StrategyLogServiceHelper.StrategyLogEnum.ORG_MODIFY, false);
        // ORG_ENABLE is given the same object as old and new, so no entry differs and only the
        // status text is expected in its log.
        StrategyLogServiceHelper.writeLog(new DynamicObject[]{after}, new DynamicObject[]{after},
                StrategyLogServiceHelper.StrategyLogEnum.ORG_ENABLE, false);

        JSONObject modify = content(after.getPkValue());
        // Only two characters are compared because every org number in this test is one of these
        // prefixes followed by a generated id.
        assertEquals("LG", modify.getString("c").substring(0, 2));
        assertTrue(modify.getJSONObject(changed.getString("id")).getString("o").contains("org LGO"));
        assertTrue(modify.getJSONObject(changed.getString("id")).getString("n").contains("org LGN"));
        assertEquals("3", modify.getJSONObject(changed.getString("id")).getString("t"));
        // The absence of the untouched entry's id key shows differences are recorded per entry,
        // not for the whole collection.
        assertFalse(modify.containsKey(unchanged.getString("id")), "an unchanged entry is not logged");
        // Two log rows now share this bill id, so the whole collection is scanned for the enable
        // status phrase instead of relying on one row.
        assertTrue(new HRBaseServiceHelper("hbss_logview").queryOriginalCollection("modifyContent",
                new QFilter[]{new QFilter("modifybillid", "=", after.getPkValue().toString())}).stream()
                .anyMatch(r -> r.getString("modifyContent").contains("业务状态：启用。")), "enable logged as status change");
    }

    @Test
    void failedOperationsGoToTheLogServiceOfTheApp() {
        long appId = newId();
        // A bizapp row numbered hrcs is stored first; the expected bizappid below is read from
        // AppMetadataCache for the same number.
        StrategyFixture.save("bos_devportal_bizapp", "id", appId, "number", "hrcs");
        // A fresh key keeps the single-row assertion independent of rows left by earlier runs.
        String opKey = "save" + newId();

        // The exception text boom is not expected in the log; the row is checked for status 0 and
        // a fixed message that points to the monitor log.
        StrategyServiceHelper.writeOperationLog(opKey, new MultiLangEnumBridge("保存", "k", "p"),
                new IllegalStateException("boom"), "hrcs_orgstrategy");

        DynamicObject[] logged = new HRBaseServiceHelper("bos_operationlog").queryOriginalArray(
                "status,bizobjid,bizappid,opdescription", new QFilter[]{new QFilter("opkey", "=", opKey)});
        assertEquals(1, logged.length);
        assertEquals("0", logged[0].getString("status"));
        assertEquals("hrcs_orgstrategy", logged[0].getString("bizobjid"));
        assertEquals(kd.bos.entity.AppMetadataCache.getAppInfo("hrcs").getId(), logged[0].getString("bizappid"));
        assertEquals("程序错误，请查看monitor日志。", logged[0].getString("opdescription"));
    }
}
