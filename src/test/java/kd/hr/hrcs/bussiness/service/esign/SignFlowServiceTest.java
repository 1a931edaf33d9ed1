/*
 * Drives SignFlowService's status and ext-map methods on sign-flow rows saved directly through the
 * base helper, then reads every result back with queryOneByNo. It also checks
 * HRCSESignConfigServiceHelper.getTplDyo and saveSignFlow against the EsignTestData fixtures. Each
 * flow gets a nanoTime-based bill number, so tests never share rows.
 */
package kd.hr.hrcs.bussiness.service.esign;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;

/** Sign-flow status updates for other modules and the template lookup they start from. */
class SignFlowServiceTest {

    /**
     * The header carries flowStatus, there is one person row per given status, and there is always
     * exactly one org row at wait_sign. Its value shows whether a person-level update also touched
     * org rows.
     */
    private static String flow(String flowStatus, String... personStatuses) {
        String contractNo = "EFLOW" + System.nanoTime();
        DynamicObject flow = EsignTestData.newObject("hrcs_signflow", "billno", contractNo, "signstatus", flowStatus);
        for (String status : personStatuses) {
            flow.getDynamicObjectCollection("entryentityperson").addNew().set("personsignstatus", status);
        }
        flow.getDynamicObjectCollection("entryentityorg").addNew().set("orgsignstatus", "wait_sign");
        new HRBaseServiceHelper("hrcs_signflow").saveOne(flow);
        return contractNo;
    }

    private static DynamicObject stored(String contractNo) {
        return new SignFlowService().queryOneByNo(contractNo);
    }

    /**
     * Returns the person statuses in row order so asserts can compare them by position.
     */
    private static String[] personStatuses(String contractNo) {
        return stored(contractNo).getDynamicObjectCollection("entryentityperson").stream()
                .map(row -> row.getString("personsignstatus")).toArray(String[]::new);
    }

    @Test
    void personSignedMarksOnlyOpenPersonRows() {
        String contractNo = flow("signing", "wait_sign", "sign_rejected", "signing");
        // With false, row 0 must stay wait_sign. With true, wait_sign and signing become signed,
        // while sign_rejected, the org row and the header status are expected unchanged.
        new SignFlowService().updatePerosnSignStatus(contractNo, false);
        assertEquals("wait_sign", personStatuses(contractNo)[0]);
        new SignFlowService().updatePerosnSignStatus(contractNo, true);
        assertEquals(Arrays.asList("signed", "sign_rejected", "signed"), Arrays.asList(personStatuses(contractNo)));
        assertEquals("wait_sign", stored(contractNo).getDynamicObjectCollection("entryentityorg").get(0)
                .getString("orgsignstatus"));
        assertEquals("signing", stored(contractNo).getString("signstatus"));
    }

    @Test
    void contractSignedClosesTheRowsAndTheHeaderButNotARejection() {
        String signing = flow("signing", "wait_sign");
        // With true, the header, the org row and the person row are all expected to become signed.
        // For a flow whose header is already sign_rejected, the call is expected to change
        // nothing.
        new SignFlowService().updateContractSignStatus(signing, true);
        assertEquals("signed", stored(signing).getString("signstatus"));
        assertEquals("signed", stored(signing).getDynamicObjectCollection("entryentityorg").get(0)
                .getString("orgsignstatus"));
        assertEquals("signed", personStatuses(signing)[0]);

        String rejected = flow("sign_rejected", "sign_rejected");
        new SignFlowService().updateContractSignStatus(rejected, true);
        assertEquals("sign_rejected", stored(rejected).getString("signstatus"));
        assertEquals("sign_rejected", personStatuses(rejected)[0]);
    }

    @Test
    void extMapMergesNewKeysIntoTheStoredOnes() {
        // saveExtMap merges into the stored entries rather than replacing them. Saving a=1,b=2 and
        // then b=3,c=4 leaves a=1, b=3 and c=4: new keys are added and the value for b is
        // overwritten.
        String contractNo = flow("wait_sign", "wait_sign");
        Map<String, String> first = new HashMap<>();
        first.put("a", "1");
        first.put("b", "2");
        new SignFlowService().saveExtMap(contractNo, first);
        Map<String, String> second = new HashMap<>();
        second.put("b", "3");
        second.put("c", "4");
        new SignFlowService().saveExtMap(contractNo, second);
        Map<String, String> expected = new HashMap<>();
        expected.put("a", "1");
        expected.put("b", "3");
        expected.put("c", "4");
        assertEquals(expected, EsignTestData.flowExt(contractNo));
    }

    @Test
    void templateIsRequiredAndReadWithItsSealType() {
        EsignTestData.init();
        SignReqParam req = new SignReqParam();
        // A request with no template id and one with id 0 are both expected to throw
        // KDBizException; only the real fixture id returns a template.
        assertThrows(KDBizException.class, () -> HRCSESignConfigServiceHelper.getTplDyo(req));
        req.setTemplateId(0L);
        assertThrows(KDBizException.class, () -> HRCSESignConfigServiceHelper.getTplDyo(req));
        req.setTemplateId(EsignTestData.TEMPLATE_ID);
        DynamicObject template = HRCSESignConfigServiceHelper.getTplDyo(req);
        assertEquals("3", template.getString("signtype"));
        // The dotted property reads the number of the referenced seal type, so the template must
        // come back with that reference loaded.
        assertEquals("1020_S", template.getString("sealtypeid.number"));
    }

    @Test
    void flowOfAnUnknownSignFileIsRefused() {
        SignReqParam req = EsignTestData.signRequest(1L);
        // No hrcs_signfile row carries this bill number, so saving a flow for it is expected to
        // throw.
        assertThrows(KDBizException.class, () -> new SignFlowService().saveSignFlow(req, "E-NO-SUCH-FILE"));
    }
}
