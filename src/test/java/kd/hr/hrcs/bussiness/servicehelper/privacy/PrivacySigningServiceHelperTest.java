/*
 * Tests the privacy statement helper, which lists the latest statement for a user, reports the
 * newest agreed versions and records signings. setUp links a platform user to an employee, and the
 * employee to an assignment that carries a country and an admin dept. It saves statements V1.0 and
 * V2.0 for that dept and V3.0 for another dept, then turns on the country and org switches;
 * tearDown sets both switches back to null. Requests and responses are plain maps: responses carry
 * responseCode 200 or 500, a data list and an errMessage.
 */
package kd.hr.hrcs.bussiness.servicehelper.privacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Privacy statements: latest list, newest agreed versions and signing. */
class PrivacySigningServiceHelperTest {

    /**
     * A new form id per test keeps the statements of earlier tests out of the group that each
     * query asks for.
     */
    private String formId;
    private long localeId;
    private long userId;
    private long country;
    private long adminOrg;
    /**
     * Ids of the V1.0 and V2.0 statements bound to the user's dept; the V3.0 statement id is not
     * kept.
     */
    private long v1;
    private long v2;

    /**
     * Returns the saved object rather than the result of saveOne, so callers can read its key or
     * add rows and save again.
     */
    private static DynamicObject save(String entity, Object... fieldValues) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        DynamicObject object = helper.generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        helper.saveOne(object);
        return object;
    }

    private static long id(DynamicObject object) {
        return (Long) object.getPkValue();
    }

    /**
     * Saved once with the header fields, then saved again after adding the org entry row that
     * holds orgId.
     */
    private long statement(String version, long orgId) {
        DynamicObject stmt = save("privacystatement", "name", "privacy " + version, "version", version,
                "content_tag", "content " + version, "form", formId, "locale", localeId, "enable", "1",
                "status", "C", "country", country);
        stmt.getDynamicObjectCollection("org").addNew().set("fbasedataid", orgId);
        new HRBaseServiceHelper("privacystatement").saveOne(stmt);
        return id(stmt);
    }

    @BeforeEach
    void setUp() {
        formId = "PRIVACYFORM" + System.nanoTime();
        DynamicObject form = new HRBaseServiceHelper("bos_formmeta").generateEmptyDynamicObject();
        form.set("id", formId);
        new HRBaseServiceHelper("bos_formmeta").saveOne(form);
        localeId = id(save("inte_language", "number", "zh_CN"));
        country = id(save("bd_country", "number", "CN"));
        adminOrg = id(save("haos_adminorghr", "name", "Privacy dept"));
        userId = id(save("bos_user", "name", "privacy user"));
        // The helper finds the user's country and dept through the chain from person-user relation
        // to employee to assignment.
        long assignment = id(save("hrpi_assignment", "country", country, "adminorg", adminOrg));
        long employee = id(save("hrpi_employee", "assignment", assignment));
        save("hrpi_personuserrel", "user", userId, "employee", employee);
        v1 = statement("V1.0", adminOrg);
        v2 = statement("V2.0", adminOrg);
        // V3.0 is the highest version but belongs to another dept, so with the org switch on the
        // user's list stops at V2.0.
        statement("V3.0", id(save("haos_adminorghr", "name", "other dept")));
        SystemParamServiceHelper.setPublicParameter("privacy_country_switch", Boolean.TRUE);
        SystemParamServiceHelper.setPublicParameter("privacy_org_switch", Boolean.TRUE);
    }

    @AfterEach
    void tearDown() {
        SystemParamServiceHelper.setPublicParameter("privacy_country_switch", null);
        SystemParamServiceHelper.setPublicParameter("privacy_org_switch", null);
    }

    /**
     * userType must be a Long: the string "1" is refused further down; group maps the form id to
     * the set of locale ids to list.
     */
    private Map<String, Object> query(boolean system, String user) {
        Map<String, Object> param = new HashMap<>();
        param.put("system", system);
        param.put("user", user);
        param.put("userType", 1L);
        Map<String, Set<Long>> group = new HashMap<>();
        group.put(formId, new HashSet<>(Collections.singleton(localeId)));
        param.put("group", group);
        return param;
    }

    /**
     * Built from a query map without its group; it adds the statement id, time, client and
     * country.
     */
    private Map<String, Object> signing(boolean system, String user, long stmtId) {
        Map<String, Object> param = query(system, user);
        param.remove("group");
        param.put("id", stmtId);
        param.put("modifyTime", new Date());
        param.put("client", "mobile");
        param.put("country", country);
        return param;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> data(Map<String, Object> response) {
        return (List<Map<String, Object>>) response.get("data");
    }

    @Test
    void listGivesTheLatestVersionOfTheUsersCountryAndOrgWithItsSigning() {
        Map<String, Object> before = PrivacySigningServiceHelper.getPrivacySigningList(query(true, String.valueOf(userId)));
        assertEquals("200", before.get("responseCode"));
        assertEquals(1, data(before).size());
        assertEquals(v2, data(before).get(0).get("id"));
        assertEquals("content V2.0", data(before).get(0).get("content"));
        // No signing record exists yet, so the entry has no isAgree key.
        assertFalse(data(before).get(0).containsKey("isAgree"));

        // A record with isagree 2 now exists, and the list reports that value with the statement's
        // version.
        save("userprivacystmt", "user", userId, "privacystmt", v2, "isagree", "2", "modifytime", new Date());
        Map<String, Object> after = PrivacySigningServiceHelper.getPrivacySigningList(query(true, String.valueOf(userId)));
        assertEquals("2", data(after).get(0).get("isAgree"));
        assertEquals("V2.0", data(after).get(0).get("version"));
    }

    @Test
    void listForAUserWithoutEmployeeGivesTheLatestVersionWhenBothSwitchesAreOff() {
        SystemParamServiceHelper.setPublicParameter("privacy_country_switch", Boolean.FALSE);
        SystemParamServiceHelper.setPublicParameter("privacy_org_switch", Boolean.FALSE);
        long noEmployee = id(save("bos_user", "name", "privacy admin"));

        Map<String, Object> response = PrivacySigningServiceHelper.getPrivacySigningList(query(true, String.valueOf(noEmployee)));

        assertEquals("200", response.get("responseCode"));
        assertEquals(1, data(response).size());
        assertEquals("content V3.0", data(response).get(0).get("content"));
    }

    @Test
    void listWithoutGroupOrWithAWrongTypeIsRefused() {
        // A missing group gives 500 with its own message; a string userType gives a different one.
        Map<String, Object> param = query(true, String.valueOf(userId));
        param.remove("group");
        Map<String, Object> response = PrivacySigningServiceHelper.getPrivacySigningList(param);
        assertEquals("500", response.get("responseCode"));
        assertEquals("group can't be empty!", response.get("errMessage"));
        param = query(true, String.valueOf(userId));
        param.put("userType", "1");
        assertEquals("userType args type error!", PrivacySigningServiceHelper.getPrivacySigningList(param).get("errMessage"));
    }

    @Test
    void signingKeepsTheOldRecordInHistoryAndRefusesASecondAgreement() {
        String user = String.valueOf(userId);
        // A prior record with isagree 2 exists, so signing must update it instead of adding a row.
        save("userprivacystmt", "user", userId, "privacystmt", v2, "isagree", "2", "modifytime", new Date());
        List<Map<String, Object>> batch = new ArrayList<>();
        batch.add(signing(true, user, v2));

        // After signing, the single row holds isagree 1 and the user's dept, and the old state is
        // copied once to the history entity.
        assertEquals("200", PrivacySigningServiceHelper.signPrivacy(batch).get("responseCode"));
        DynamicObject[] rows = new HRBaseServiceHelper("userprivacystmt").query("", new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("privacystmt", "=", v2)});
        assertEquals(1, rows.length);
        assertEquals("1", rows[0].getString("isagree"));
        assertEquals(adminOrg, rows[0].getLong("org"));
        assertEquals(1, new HRBaseServiceHelper("userprivacystmthistory").count(new QFilter[]{
                new QFilter("user", "=", userId), new QFilter("isagree", "=", "2")}));

        // Signing the same agreed statement again is refused with 500 and no data.
        Map<String, Object> again = PrivacySigningServiceHelper.signPrivacy(batch);
        assertEquals("500", again.get("responseCode"));
        assertNull(again.get("data"));
    }

    @Test
    void offPlatformSigningIsKeptAndSeedsOnePlatformRecord() {
        // A user outside the platform is identified by a candidate file id; the onboarding bill
        // for that candidate supplies the country and dept.
        String appFileId = String.valueOf(id(save("hom_candidateappfile", "name", "candidate")));
        save("hom_onbrdbillbase", "candidate", id(save("hom_candidate", "appfileid", Long.valueOf(appFileId))),
                "ba_a_country", country, "ba_po_adminorg", adminOrg);
        List<Map<String, Object>> batch = new ArrayList<>();
        batch.add(signing(false, appFileId, v1));

        // The signing is kept in hbss_privacysigning with the statement's version and form, and
        // exactly one platform record is made for v1.
        assertEquals("200", PrivacySigningServiceHelper.signPrivacy(batch).get("responseCode"));
        DynamicObject[] signings = new HRBaseServiceHelper("hbss_privacysigning").query("", new QFilter[]{
                new QFilter("user", "=", appFileId)});
        assertEquals(1, signings.length);
        assertEquals("V1.0", signings[0].getString("version"));
        assertEquals(formId, signings[0].getString("form"));
        assertEquals(1, new HRBaseServiceHelper("userprivacystmt").count(new QFilter[]{new QFilter("privacystmt", "=", v1)}));

        Map<String, Object> newest = PrivacySigningServiceHelper.getNewVersionPrivacy(query(false, appFileId));
        assertEquals(1, data(newest).size());
        assertEquals(v1, data(newest).get(0).get("id"));
        assertEquals("1", data(newest).get(0).get("isAgree"));
    }

    @Test
    void newestAgreedVersionWinsForAPlatformUser() {
        String user = String.valueOf(userId);
        // V1.0 and then V2.0 are signed in separate batches, so both records exist.
        for (long stmt : new long[]{v1, v2}) {
            List<Map<String, Object>> batch = new ArrayList<>();
            batch.add(signing(true, user, stmt));
            assertEquals("200", PrivacySigningServiceHelper.signPrivacy(batch).get("responseCode"));
        }
        // Only the higher agreed version, V2.0, is returned, and its modifyTime is a Date.
        Map<String, Object> newest = PrivacySigningServiceHelper.getNewVersionPrivacy(query(true, user));
        assertEquals(1, data(newest).size());
        assertEquals(v2, data(newest).get(0).get("id"));
        assertEquals("V2.0", data(newest).get(0).get("version"));
        assertTrue(data(newest).get(0).get("modifyTime") instanceof Date);
    }
}
