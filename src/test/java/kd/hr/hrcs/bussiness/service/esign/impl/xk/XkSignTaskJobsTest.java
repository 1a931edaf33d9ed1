/*
 * Tests each xk sign-task service, fetched through ServiceRouter, against the in-process
 * XkESignServer. Most tests start with toSign, which saves a sign file and a sign flow under a
 * generated contract number and creates the remote task. It stores the task id in the flow's
 * extension data under both xk_signTaskId and signTaskId, and EsignTestData.flowExt reads these
 * back. The other tests set server state with sign, finish and task lookups. They then check the
 * link, corp sign, preview, status, cancel, abolish and batch calls against both the remote task
 * record and the local flow and file rows.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.apps.XkESignServer;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hrcs.bussiness.service.esign.EsignTestData;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;

/** The xk sign tasks, each started at its provider interface through the router. */
class XkSignTaskJobsTest {

    /**
     * Reseeds the shared fixtures before each test so the provider, app config, law entity and
     * credit code ids hold known values.
     */
    @BeforeEach
    void setUp() {
        EsignTestData.init();
    }

    private static BaseESignSrvFactory factory() {
        return ServiceRouter.getSrvFactory(String.valueOf(EsignTestData.XK_SP_ID),
                String.valueOf(EsignTestData.LAW_ENTITY_ID));
    }

    /**
     * Each call saves a fresh person row whose key becomes the natural id of a sign request, so
     * tests do not share signers.
     */
    private static long person() {
        return (Long) EsignTestData.save("hrpi_person", "name", "signer").getPkValue();
    }

    /**
     * Most tests call this first to get a contract number that has a local flow and a remote task
     * behind it.
     */
    private SignRespParam initiate(SignReqParam req) {
        return factory().getService(InitiateSignTask.class).toSign(req);
    }

    @Test
    void toSignSavesFileAndFlowAndCreatesTheRemoteTask() {
        long personId = person();
        SignReqParam req = EsignTestData.signRequest(personId);
        SignRespParam resp = initiate(req);

        String contractNo = resp.getContractNo();
        // The number is expected to be E, fourteen digits, then eight letters or digits. The
        // number itself is the failure message, so a mismatch shows it.
        assertTrue(contractNo.matches("E\\d{14}[A-Za-z0-9]{8}"), contractNo);
        DynamicObject file = new SignFileService().queryOneByNo(contractNo);
        // The file is in bill status C and tied to the xk app config. Its business id is "BIZ-"
        // plus the person id, so person 42 gives "BIZ-42".
        assertEquals("C", file.getString("billstatus"));
        assertEquals(EsignTestData.XK_APPCFG_ID, file.getLong("signconfig.id"));
        assertEquals("BIZ-" + personId, file.getString("businessid"));

        // The flow starts in wait_sign and points back to the file's id. Its person and org rows
        // hold the signer and the fixture law entity.
        DynamicObject flow = new SignFlowService().queryOneByNo(contractNo);
        assertEquals("wait_sign", flow.getString("signstatus"));
        assertEquals(file.getLong("id"), flow.getLong("signfile"));
        assertEquals(personId, EsignTestData.rows(flow, "entryentityperson").get(0).getLong("naturalid"));
        assertEquals(EsignTestData.LAW_ENTITY_ID, EsignTestData.rows(flow, "entryentityorg").get(0).getLong("signorg"));

        // Both extension keys hold the same remote task id, and the hand-sign URL returned by
        // toSign is built from that id.
        String taskId = EsignTestData.flowExt(contractNo).get("xk_signTaskId");
        assertNotNull(taskId);
        assertEquals(taskId, EsignTestData.flowExt(contractNo).get("signTaskId"));
        assertEquals("http://localhost/xk/sign/" + taskId, resp.getHandSignUrl());

        // The server keeps the request body of each task. From it the test checks that the
        // contract number went out as transReferenceId, along with the fixture credit code, the
        // app's business id, two actors and the first file's name.
        @SuppressWarnings("unchecked")
        Map<String, Object> sent = (Map<String, Object>) XkESignServer.task(taskId).get("request");
        assertEquals(contractNo, sent.get("transReferenceId"));
        assertEquals(EsignTestData.CREDIT_CODE, sent.get("uniformSocialCreditCode"));
        assertEquals("XK-BIZ-1", sent.get("businessId"));
        assertEquals(2, ((List<?>) sent.get("Actors")).size());
        @SuppressWarnings("unchecked")
        Map<String, Object> file0 = (Map<String, Object>) ((List<?>) sent.get("files")).get(0);
        assertEquals("offer.pdf", file0.get("fileName"));
        assertEquals("hrmp", sent.get("src_cloudId"));
        // The first actor rule under signConfigRuleRes is expected to list willingness values "1"
        // and "2" and the handwrite sign method.
        @SuppressWarnings("unchecked")
        Map<String, Object> personRule = (Map<String, Object>) ((List<?>) ((Map<String, Object>) sent
                .get("signConfigRuleRes")).get("actors")).get(0);
        assertEquals(Arrays.asList("1", "2"), personRule.get("signWillingness"));
        assertEquals("handwrite", personRule.get("signMethod"));
    }

    @Test
    void toSignRemoteFailureDropsTheFlowButKeepsTheFile() {
        SignReqParam req = EsignTestData.signRequest(person());
        // a request without files is refused by the provider's server
        req.setFilePathList(new java.util.ArrayList<>());
        // The KDBizException carries the server's refusal text. By then the flow row is not found,
        // while the sign file saved before the remote call is still there.
        KDBizException error = assertThrows(KDBizException.class, () -> initiate(req));
        assertTrue(error.getMessage().contains("files required"), error.getMessage());
        assertNull(new SignFlowService().queryOneByNo(req.getContractNo()));
        assertNotNull(new SignFileService().queryOneByNo(req.getContractNo()));
    }

    @Test
    void handSignUrlIsFetchedOnceThenReadFromTheFlow() {
        SignReqParam req = EsignTestData.signRequest(person());
        String contractNo = initiate(req).getContractNo();
        ObtainSignLink link = factory().getService(ObtainSignLink.class);
        // Both calls use the same request and give the same URL, and that URL is also stored in
        // the flow as xk_personSignUrl.
        String first = link.getHandSignUrl(contractNo, req).getHandSignUrl();
        String second = link.getHandSignUrl(contractNo, req).getHandSignUrl();
        assertEquals("http://localhost/xk/sign/" + EsignTestData.flowExt(contractNo).get("xk_signTaskId"), first);
        assertEquals(first, second);
        assertEquals(first, EsignTestData.flowExt(contractNo).get("xk_personSignUrl"));
        // Three URLs were handed out (toSign plus two link calls) but the server counts two
        // issued, so one link call is answered from the stored xk_personSignUrl.
        assertEquals(2, XkESignServer.task(EsignTestData.flowExt(contractNo).get("xk_signTaskId")).get("urlsIssued"));
    }

    @Test
    void corpSignUnblocksTheCorpAndAnswersPreviewAndDownload() {
        SignReqParam req = EsignTestData.signRequest(person());
        String contractNo = initiate(req).getContractNo();
        String taskId = EsignTestData.flowExt(contractNo).get("xk_signTaskId");

        // Corp sign records "corp" as the unblocked signer on the remote task. It answers with
        // preview and download URLs built from the task id.
        SignRespParam resp = factory().getService(CorpSignTask.class).sign(req, contractNo);
        assertEquals("corp", XkESignServer.task(taskId).get("unblockSignTask"));
        assertEquals("http://localhost/xk/preview/" + taskId, resp.getSealInfo().getPreviewOfPcUrl());
        assertEquals(Arrays.asList("http://localhost/xk/download/" + taskId), resp.getSealInfo().getDownloadUrlList());
    }

    @Test
    void previewOfAnUnknownTaskGivesNoDownloadUrl() {
        // A contract number with no flow still gets a response; the check accepts either no seal
        // info or an empty download list.
        SignRespParam resp = factory().getService(DownLoadSignFile.class)
                .getPrevAndDown(EsignTestData.signRequest(person()), "E-NO-SUCH-CONTRACT");
        assertTrue(resp.getSealInfo() == null || resp.getSealInfo().getDownloadUrlList().isEmpty());
    }

    @Test
    void signStatusFollowsTheRemoteActorsAndTheLocalFlow() {
        long personId = person();
        SignReqParam req = EsignTestData.signRequest(personId);
        String contractNo = initiate(req).getContractNo();
        String taskId = EsignTestData.flowExt(contractNo).get("xk_signTaskId");
        QuerySignTask query = factory().getService(QuerySignTask.class);

        // signStatus stays false after only the corp signs and turns true once the person signs.
        // contractSignStatus stays false until the server marks the whole task finished.
        assertFalse(query.signStatus(req, contractNo));
        XkESignServer.sign(taskId, "corp");
        assertFalse(query.signStatus(req, contractNo));
        XkESignServer.sign(taskId, "person");
        assertTrue(query.signStatus(req, contractNo));
        assertFalse(query.contractSignStatus(req, contractNo));
        XkESignServer.finish(taskId);
        assertTrue(query.contractSignStatus(req, contractNo));

        // the local flow alone answers once the person row is signed
        String other = initiate(EsignTestData.signRequest(personId)).getContractNo();
        // The request from the first contract is reused, yet the answer follows the contract
        // number passed: the new task is unsigned, so the result is false.
        assertFalse(query.signStatus(req, other));
        new SignFlowService().updatePerosnSignStatus(other, true);
        assertTrue(query.signStatus(req, other));
    }

    @Test
    void cancelSendsTheReasonAndReportsTheRemoteAnswer() {
        SignReqParam req = EsignTestData.signRequest(person());
        String contractNo = initiate(req).getContractNo();
        String taskId = EsignTestData.flowExt(contractNo).get("xk_signTaskId");
        // The reason goes in the request's extension params under cancelReason and is expected to
        // reach the server unchanged.
        req.getExtParam().put("cancelReason", "wrong salary");
        CancelSignTask cancel = factory().getService(CancelSignTask.class);

        assertTrue(cancel.cancel(req, contractNo));
        assertEquals("wrong salary", XkESignServer.task(taskId).get("cancelSignTask"));
        // A successful cancel leaves the local flow at wait_sign. An unknown contract number
        // returns false instead of throwing.
        assertEquals("wait_sign", new SignFlowService().queryOneByNo(contractNo).getString("signstatus"));
        assertFalse(cancel.cancel(req, "E-NO-SUCH-CONTRACT"));
    }

    @Test
    void abolishReissuesUnderANewNumberWithTheNewTask() {
        SignReqParam req = EsignTestData.signRequest(person());
        String oldNo = initiate(req).getContractNo();
        String oldTask = EsignTestData.flowExt(oldNo).get("xk_signTaskId");

        SignReqParam again = EsignTestData.signRequest(req.getNaturalId());
        // Abolish takes the old number and a fresh request for the same person and returns a new
        // contract with its own remote task. The old task ends as task_abolished, and the new file
        // keeps the xk app config.
        SignRespParam resp = factory().getService(DisuseSignTask.class).abolish(oldNo, again);
        String newNo = resp.getContractNo();
        assertNotEquals(oldNo, newNo);
        String newTask = EsignTestData.flowExt(newNo).get("signTaskId");
        assertEquals(newTask, EsignTestData.flowExt(newNo).get("xk_signTaskId"));
        assertNotEquals(oldTask, newTask);
        assertEquals("task_abolished", XkESignServer.task(oldTask).get("status"));
        assertEquals("http://localhost/xk/sign/" + newTask, resp.getHandSignUrl());
        assertEquals(EsignTestData.XK_APPCFG_ID, new SignFileService().queryOneByNo(newNo).getLong("signconfig.id"));
    }

    @Test
    void abolishReissuesUnsignedAndCancelEndsTheSigning() {
        SignReqParam req = EsignTestData.signRequest(person());
        String oldNo = initiate(req).getContractNo();
        // The person signs the old task before it is abolished, yet the reissued contract reports
        // unsigned, so the signature does not carry over to the new task.
        XkESignServer.sign(EsignTestData.flowExt(oldNo).get("xk_signTaskId"), "person");
        SignReqParam again = EsignTestData.signRequest(req.getNaturalId());
        String newNo = factory().getService(DisuseSignTask.class).abolish(oldNo, again).getContractNo();
        assertFalse(factory().getService(QuerySignTask.class).signStatus(again, newNo));

        // Here the check is on the remote status, which becomes task_canceled, rather than on the
        // recorded reason as in the earlier cancel test.
        assertTrue(factory().getService(CancelSignTask.class).cancel(again, newNo));
        assertEquals("task_canceled", XkESignServer.task(EsignTestData.flowExt(newNo).get("xk_signTaskId")).get("status"));
    }

    @Test
    void abolishOfAMissingFlowOrARefusedCallThrows() {
        DisuseSignTask disuse = factory().getService(DisuseSignTask.class);
        // A contract number with no flow makes abolish throw KDBizException.
        assertThrows(KDBizException.class, () -> disuse.abolish("E-NO-SUCH-CONTRACT", EsignTestData.signRequest(1L)));

        SignReqParam req = EsignTestData.signRequest(person());
        String oldNo = initiate(req).getContractNo();
        // The first abolish succeeds. The second abolish of the same old number gets the server's
        // refusal text in the thrown message.
        disuse.abolish(oldNo, EsignTestData.signRequest(req.getNaturalId()));
        // the provider refuses to abolish a task it has abolished already
        KDBizException refused = assertThrows(KDBizException.class,
                () -> disuse.abolish(oldNo, EsignTestData.signRequest(req.getNaturalId())));
        assertTrue(refused.getMessage().contains("already abolished"), refused.getMessage());
    }

    @Test
    void batchSignUrlCoversTheTasksOfNormallyInitiatedContracts() {
        String no1 = initiate(EsignTestData.signRequest(person())).getContractNo();
        String no2 = initiate(EsignTestData.signRequest(person())).getContractNo();
        Map<String, Object> params = new HashMap<>();
        // The response joins the numbers with commas in list order, and the batch URL lists the
        // matching task ids in the same order.
        params.put("contractNos", Arrays.asList(no1, no2));
        params.put("accountName", "13800000000");

        SignRespParam resp = factory().getService(BatchInitiateSignTask.class).getBatchSignUrl(params);
        assertEquals(no1 + "," + no2, resp.getContractNo());
        assertEquals("http://localhost/xk/batch?ids=" + EsignTestData.flowExt(no1).get("xk_signTaskId") + ","
                + EsignTestData.flowExt(no2).get("xk_signTaskId"), resp.getHandSignUrl());
    }

    @Test
    void batchSignUrlWithoutContractsCallsNothing() {
        // A map with no contractNos key still yields a response, whose contract number is an empty
        // string.
        SignRespParam resp = factory().getService(BatchInitiateSignTask.class).getBatchSignUrl(new HashMap<>());
        assertEquals("", resp.getContractNo());
    }

    @Test
    void routerRefusesAnInterfaceTheProviderDidNotRegister() {
        // Asking the xk factory for CallBackEvent throws, and the message names the interface.
        KDBizException error = assertThrows(KDBizException.class,
                () -> factory().getService(kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent.class));
        assertTrue(error.getMessage().contains("CallBackEvent"));
    }
}
