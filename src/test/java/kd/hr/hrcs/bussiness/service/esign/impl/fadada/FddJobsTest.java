/*
 * Tests the fadada services that ServiceRouter returns for the fadada provider id and the shared
 * legal entity. These are the batch sign URL built from the signTaskId in each flow's ext rows,
 * the seal free-sign authorisation URL with its callback rows, and the CallBackEvent handlers that
 * update flows, seals, seal authorisations and corporate authorisations. setUp ensures a servtype
 * "2" notify row exists for app fddbiz. It also registers a dispatch handler that records each
 * call's method name and first argument in notices, and tearDown registers null in its place.
 * Tasks and seals are added to OpenApiServer before use; unknown ones are expected to produce its
 * error messages.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.EsignTestData;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.CallBackEventType;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSCallBackServiceHelper;
import kd.hr.hrcs.esign3rd.fadada.OpenApiServer;

/** The fadada services: batch sign URL, free-sign authorisation URL and the callbacks. */
class FddJobsTest {

    private static final String NOTIFY_APP = "fddbiz";
    private static final String NOTIFY_SERVICE = "FddSignNotifyService";

    /**
     * JUnit creates a new test instance for each test method by default, so this list starts empty
     * in every test; taskLevelCallbacksSetTheFlowStatusWithoutNotice relies on that.
     */
    private final List<Object[]> notices = new ArrayList<>();

    @BeforeEach
    void setUp() {
        EsignTestData.init();
        // The notify row is saved only when none exists for the app, so running setUp before every
        // test does not add duplicates.
        if (new HRBaseServiceHelper("hrcs_econtnotify").queryOne("servname",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("appnum", "=", NOTIFY_APP)}) == null) {
            EsignTestData.save("hrcs_econtnotify", "cloud", "hr", "appnum", NOTIFY_APP, "servtype", "2",
                    "servname", NOTIFY_SERVICE);
        }
        // Each entry is {method name, first argument}; the asserts read index 0 as the notice kind
        // and index 1 as its payload.
        DispatchServiceHelper.register(NOTIFY_APP, NOTIFY_SERVICE, (method, args) -> notices.add(new Object[]{method, args[0]}));
    }

    @AfterEach
    void tearDown() {
        DispatchServiceHelper.register(NOTIFY_APP, NOTIFY_SERVICE, null);
    }

    private static BaseESignSrvFactory factory() {
        return ServiceRouter.getSrvFactory(String.valueOf(EsignTestData.FDD_SP_ID),
                String.valueOf(EsignTestData.LAW_ENTITY_ID));
    }

    /** A sign file and flow as the signing start leaves them, the task id in the flow's ext map. */
    private static String flow(String signTaskId) {
        // Saves a sign file and a flow under the same bill number, both pointing at the fadada app
        // configuration, with the file's app number fddbiz. The ext row uses the upper-case
        // KEY/VALUE columns, and its signTaskId is the value the services send to the server.
        String contractNo = "EFDD" + System.nanoTime();
        EsignTestData.save("hrcs_signfile", "billno", contractNo, "cloud", "hr", "appnum", NOTIFY_APP,
                "billstatus", "C", "signconfig", EsignTestData.FDD_APPCFG_ID);
        DynamicObject flow = EsignTestData.newObject("hrcs_signflow", "billno", contractNo, "signstatus", "wait_sign",
                "signconfig", EsignTestData.FDD_APPCFG_ID);
        flow.getDynamicObjectCollection("entryentityperson").addNew().set("personsignstatus", "wait_sign");
        flow.getDynamicObjectCollection("entryentityorg").addNew().set("orgsignstatus", "wait_sign");
        DynamicObject ext = flow.getDynamicObjectCollection("entryentity").addNew();
        ext.set("KEY", "signTaskId");
        ext.set("VALUE", signTaskId);
        new HRBaseServiceHelper("hrcs_signflow").saveOne(flow);
        return contractNo;
    }

    private static DynamicObject flowOf(String contractNo) {
        return new SignFlowService().queryOneByNo(contractNo);
    }

    @Test
    void batchSignUrlAsksTheServerForTheFlowsTasks() {
        // t2 extends t1; for example "FT-5" and "FT-5b". Both tasks are added to the server under
        // the fadada app id, so its lookups succeed.
        String t1 = "FT-" + System.nanoTime();
        String t2 = t1 + "b";
        OpenApiServer.addSignTask(EsignTestData.FDD_APP_ID, t1);
        OpenApiServer.addSignTask(EsignTestData.FDD_APP_ID, t2);
        String no1 = flow(t1);
        String no2 = flow(t2);
        Map<String, Object> params = new HashMap<>();
        params.put("contractNos", Arrays.asList(no1, no2));
        params.put("accountName", "13800000000");
        params.put("redirectUrl", "http://localhost/done");
        params.put("signAllTasks", Boolean.TRUE);

        SignRespParam resp = factory().getService(BatchInitiateSignTask.class).getBatchSignUrl(params);
        // The contract numbers are expected comma-joined in list order. The URL is expected to
        // start with the serverurl saved in the app configuration, with the tasks in that same
        // order.
        assertEquals(no1 + "," + no2, resp.getContractNo());
        assertEquals("http://localhost/fdd/batch-sign?account=13800000000&tasks=" + t1 + "," + t2, resp.getHandSignUrl());
    }

    @Test
    void batchSignUrlOfATaskTheServerDoesNotKnowThrowsItsMessage() {
        Map<String, Object> params = new HashMap<>();
        // This task is never added to the server, so the server's "sign task not found" message is
        // expected in the thrown exception.
        params.put("contractNos", Arrays.asList(flow("FT-UNKNOWN-" + System.nanoTime())));
        KDBizException error = assertThrows(KDBizException.class,
                () -> factory().getService(BatchInitiateSignTask.class).getBatchSignUrl(params));
        assertTrue(error.getMessage().startsWith("sign task not found"));
    }

    private static SealAuthInfo sealAuthInfo(String sealId, long authPk) {
        SealAuthInfo info = new SealAuthInfo();
        info.setOpenCorpId(EsignTestData.FDD_OPEN_CORP_ID);
        Set<Object> sealIds = new LinkedHashSet<>();
        sealIds.add(sealId);
        info.setSealIds(sealIds);
        Map<String, Long> mapping = new HashMap<>();
        mapping.put(sealId, authPk);
        info.setSealIdMappingPkId(mapping);
        return info;
    }

    @Test
    void sealFreeSignUrlRegistersOneCallbackPerSealAndTheCallbackAuthorises() {
        // The seal id is numeric because the callback body below places it unquoted as a JSON
        // number; for example, a remainder of 12345 gives "892345".
        String sealId = String.valueOf(880000 + System.nanoTime() % 100000);
        OpenApiServer.addSeal(EsignTestData.FDD_OPEN_CORP_ID, sealId);
        long authPk = (Long) EsignTestData.save("hrcs_esignsealauth", "authstatus", "0").getPkValue();
        AcrossCorporateAuth auth = factory().getService(AcrossCorporateAuth.class);

        // The URL is requested twice for the same seal. The count assert below expects a single
        // callback row for authPk, so the second call adds none.
        ResponseData first = auth.getSealFreeSignUrl(sealAuthInfo(sealId, authPk));
        auth.getSealFreeSignUrl(sealAuthInfo(sealId, authPk));
        assertEquals("http://localhost/fdd/seal-free-sign?corp=" + EsignTestData.FDD_OPEN_CORP_ID + "&seals=" + sealId
                + "&businessId=FDD-BIZ-1", first.getData());
        // The raw key built from open corp id, seal id and businessId "FDD-BIZ-1" (the app
        // configuration's entry row) must map back to the authorisation row that was passed in.
        String rawKey = HRCSCallBackServiceHelper.buildSealAuthorizeFreeSignRawKey(EsignTestData.FDD_OPEN_CORP_ID,
                sealId, "FDD-BIZ-1");
        assertEquals(authPk, HRCSCallBackServiceHelper.queryRelDataIdByRawCallBackKeyCompatible(rawKey));
        assertEquals(1, new HRBaseServiceHelper("hrcs_esigncallbackflow").count(new kd.bos.orm.query.QFilter[]{
                new kd.bos.orm.query.QFilter("reldataid", "=", authPk)}));

        // The callback is expected to set authstatus "1" and endtime to expires, and starttime to
        // 365 days earlier: 1,900,000,000,000 − 31,536,000,000 = 1,868,464,000,000 ms. The 365L
        // literal keeps that product in long, because 31,536,000,000 overflows int.
        long expires = 1_900_000_000_000L;
        factory().getService(CallBackEvent.class).sealAuthorizeFreeSign("{\"openCorpId\":\""
                + EsignTestData.FDD_OPEN_CORP_ID + "\",\"sealId\":" + sealId + ",\"businessId\":\"FDD-BIZ-1\","
                + "\"expiresTime\":\"" + expires + "\"}");
        DynamicObject authDyn = new HRBaseServiceHelper("hrcs_esignsealauth").queryOne(authPk);
        assertEquals("1", authDyn.getString("authstatus"));
        assertEquals(expires, authDyn.getDate("endtime").getTime());
        assertEquals(expires - 365L * 24 * 3600 * 1000, authDyn.getDate("starttime").getTime());
    }

    @Test
    void sealFreeSignUrlForASealTheServerDoesNotKnowFails() {
        // Seal "999" is never added to the server. The failure is expected as a fail response
        // carrying the server's message, not as an exception.
        ResponseData resp = factory().getService(AcrossCorporateAuth.class).getSealFreeSignUrl(sealAuthInfo("999", 1L));
        assertTrue(resp.isFail());
        assertEquals("seal not found: [999]", resp.getMsg());
    }

    @Test
    void personSignedCallbackSetsThePersonRowsAndNotifiesTheBusinessApp() {
        String contractNo = flow("FT-P-" + System.nanoTime());
        // actorId "person" is expected to mark only the person row signed and send one signNotify
        // notice whose argument is the contract number.
        factory().getService(CallBackEvent.class).signTaskSigned(
                "{\"transReferenceId\":\"" + contractNo + "\",\"actorId\":\"person\"}");
        assertEquals("signed", flowOf(contractNo).getDynamicObjectCollection("entryentityperson").get(0)
                .getString("personsignstatus"));
        assertEquals("wait_sign", flowOf(contractNo).getDynamicObjectCollection("entryentityorg").get(0)
                .getString("orgsignstatus"));
        assertEquals(1, notices.size());
        assertEquals("signNotify", notices.get(0)[0]);
        assertEquals(contractNo, notices.get(0)[1]);
    }

    @Test
    void corpFailedCallbackKeepsTheReasonAndSendsTheFailNotice() {
        String contractNo = flow("FT-C-" + System.nanoTime());
        // actorId "corp" with a reason is expected to set the org row to sign_failed and keep the
        // reason in orgmsg. It should also send companySignFailNotify with a map payload:
        // contractNo, null userId, resultCode "0" and the reason as resultDesc.
        factory().getService(CallBackEvent.class).signTaskSignFailed("{\"transReferenceId\":\"" + contractNo
                + "\",\"actorId\":\"corp\",\"signFailedReason\":\"seal expired\"}");
        DynamicObject org = flowOf(contractNo).getDynamicObjectCollection("entryentityorg").get(0);
        assertEquals("sign_failed", org.getString("orgsignstatus"));
        assertEquals("seal expired", org.getString("orgmsg"));
        assertEquals("companySignFailNotify", notices.get(0)[0]);
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) notices.get(0)[1];
        assertEquals(contractNo, data.get("contractNo"));
        assertNull(data.get("userId"));
        assertEquals("0", data.get("resultCode"));
        assertEquals("seal expired", data.get("resultDesc"));
    }

    @Test
    void taskLevelCallbacksSetTheFlowStatusWithoutNotice() {
        CallBackEvent event = factory().getService(CallBackEvent.class);
        String finished = flow("FT-F-" + System.nanoTime());
        // Finishing is expected to set the header to signed and cancelling to sign_canceled; the
        // final assert checks that neither sends a notice.
        event.signTaskSignFinished("{\"transReferenceId\":\"" + finished + "\"}");
        assertEquals("signed", flowOf(finished).getString("signstatus"));
        String canceled = flow("FT-X-" + System.nanoTime());
        event.cancelTask("{\"transReferenceId\":\"" + canceled + "\"}");
        assertEquals("sign_canceled", flowOf(canceled).getString("signstatus"));
        assertTrue(notices.isEmpty());
    }

    @Test
    void abolishRevokesOnlyTheCurrentTask() {
        CallBackEvent event = factory().getService(CallBackEvent.class);
        String current = "FT-A-" + System.nanoTime();
        String contractNo = flow(current);
        // "OLD" differs from the signTaskId stored in the flow's ext row, so the status is
        // expected to stay wait_sign. Only the matching id is expected to set it to revoked.
        event.abolishTask("{\"transReferenceId\":\"" + contractNo + "\",\"abolishedSignTaskId\":\"OLD\"}");
        assertEquals("wait_sign", flowOf(contractNo).getString("signstatus"));
        event.abolishTask("{\"transReferenceId\":\"" + contractNo + "\",\"abolishedSignTaskId\":\"" + current + "\"}");
        assertEquals("revoked", flowOf(contractNo).getString("signstatus"));
    }

    @Test
    void sealAndCorporateCallbacksUpdateTheirRecords() {
        CallBackEvent event = factory().getService(CallBackEvent.class);
        long sealPk = (Long) EsignTestData.save("hrcs_esigncoseal", "name", "contract seal").getPkValue();
        String serial = "SER-" + System.nanoTime();
        // The callback row is keyed by verifyId 42 and the serial, and points at sealPk. The body
        // repeats both values so the handler can find that row and, through it, the seal.
        HRCSCallBackServiceHelper.insert(HRCSCallBackServiceHelper.getSealCreateCallBackKey(42L, serial), "create", sealPk);
        String body = "{\"createSerialNo\":\"" + serial + "\",\"verifyId\":42,\"sealId\":7001}";

        // A success event is expected to return SUCESS_MSG and store sealid 7001 with
        // thirdauditstatus "1"; the failed event on the same body is expected to set "2".
        assertEquals(FddCallBackEvent.SUCESS_MSG, event.sealVerify(body, CallBackEventType.SEAL_VERIFY_SUCCESSED));
        DynamicObject seal = new HRBaseServiceHelper("hrcs_esigncoseal").queryOne(sealPk);
        assertEquals(7001L, seal.getLong("sealid"));
        assertEquals("1", seal.getString("thirdauditstatus"));
        event.sealVerify(body, CallBackEventType.SEAL_VERIFY_FAILED);
        assertEquals("2", new HRBaseServiceHelper("hrcs_esigncoseal").queryOne(sealPk).getString("thirdauditstatus"));

        long coAuthPk = (Long) EsignTestData.save("hrcs_esigncoauth", "authstatus", "0").getPkValue();
        // clientCorpId carries the authorisation's primary key. A "fail" result is expected to
        // leave authstatus "0"; "success" is expected to set "1" and copy openCorpId into
        // thirdcompanyid.
        event.corporateAuth("{\"clientCorpId\":\"" + coAuthPk + "\",\"authResult\":\"fail\",\"openCorpId\":\"OC-1\"}");
        assertEquals("0", new HRBaseServiceHelper("hrcs_esigncoauth").queryOne(coAuthPk).getString("authstatus"));
        event.corporateAuth("{\"clientCorpId\":\"" + coAuthPk + "\",\"authResult\":\"success\",\"openCorpId\":\"OC-1\"}");
        DynamicObject coAuth = new HRBaseServiceHelper("hrcs_esigncoauth").queryOne(coAuthPk);
        assertEquals("1", coAuth.getString("authstatus"));
        assertEquals("OC-1", coAuth.getString("thirdcompanyid"));
    }

    @Test
    void callbackOutcomeIsRecordedOnTheRowOfItsKey() {
        long sealPk = (Long) EsignTestData.save("hrcs_esigncoseal", "name", "hr seal").getPkValue();
        String serial = "SER-O-" + System.nanoTime();
        // The key is built from verifyId 43 and the serial. bizContent carries the same two values
        // and no sealId, and the helpers are expected to find the row from those values alone.
        String key = HRCSCallBackServiceHelper.getSealCreateCallBackKey(43L, serial);
        HRCSCallBackServiceHelper.insert(key, "create", sealPk);
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("bizContent", "{\"createSerialNo\":\"" + serial + "\",\"verifyId\":43}");

        // A failure is expected to record callbackresult "0" with the message. A later success on
        // the same key is expected to overwrite it with callbackresult "1" and set callbackstatus
        // "1".
        HRCSCallBackServiceHelper.updateInvokeFail(CallBackEventType.SEAL_VERIFY_SUCCESSED, paramMap, "boom");
        DynamicObject row = HRCSCallBackServiceHelper.getDynByCallBackKey(key);
        assertEquals("0", row.getString("callbackresult"));
        assertEquals("boom", row.getString("failmsg"));
        HRCSCallBackServiceHelper.updateInvokeSucess(CallBackEventType.SEAL_VERIFY_SUCCESSED, paramMap);
        row = HRCSCallBackServiceHelper.getDynByCallBackKey(key);
        assertEquals("1", row.getString("callbackresult"));
        assertEquals("1", row.getString("callbackstatus"));
        // tranEnum maps the event's hyphenated name to its constant and returns null for a name it
        // does not know.
        assertEquals(CallBackEventType.SEAL_VERIFY_SUCCESSED, CallBackEventType.tranEnum("seal-verify-successed"));
        assertNull(CallBackEventType.tranEnum("unknown-event"));
    }
}
