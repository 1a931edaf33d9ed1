/*
 * Tests the xk provider's corporate services, reached through ServiceRouter for a fixed provider
 * and legal entity: the enterprise authorisation query and the company seal list. Each test
 * reseeds the shared fixtures with EsignTestData.init. It then puts an enterprise record or a seal
 * list on the in-process XkESignServer under the fixture credit code before calling a service. The
 * seal list is also passed to SealUtil.checkCOSealAuth, so a remote failure shows up both as a
 * failed ResponseData and as a KDBizException with the same message.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.apps.XkESignServer;
import kd.hr.hrcs.bussiness.service.esign.EsignTestData;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.factory.BaseESignSrvFactory;
import kd.hr.hrcs.bussiness.service.esign.factory.ServiceRouter;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.util.SealUtil;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

/** Enterprise authorisation status and the company seal list on the xk provider. */
class XkCorporateJobsTest {

    /**
     * Reseeds the shared fixtures before every test so ids such as the credit code and law entity
     * id hold the values EsignTestData defines.
     */
    @BeforeEach
    void setUp() {
        EsignTestData.init();
    }

    /**
     * Both ids are passed as strings; every service in this class comes from the factory resolved
     * here.
     */
    private static BaseESignSrvFactory factory() {
        return ServiceRouter.getSrvFactory(String.valueOf(EsignTestData.XK_SP_ID),
                String.valueOf(EsignTestData.LAW_ENTITY_ID));
    }

    /**
     * The id is typed Object so tests can pass either a String or a long, and the authorisation
     * tests use both forms.
     */
    private static Map<String, Object> lawEntity(Object id) {
        Map<String, Object> param = new HashMap<>();
        param.put("lawEntityId", id);
        return param;
    }

    /**
     * A null enable status is put on the server as given, which one test uses to leave it unset.
     */
    private static void enterprise(String certifyStatus, String enableStatus) {
        XkESignServer.putEnterprise(EsignTestData.CREDIT_CODE, certifyStatus, enableStatus);
    }

    /** A legal entity whose credit code the provider's server does not know. */
    private static long unregisteredEntity() {
        // The System.nanoTime suffix gives each call a fresh credit code that has no enterprise
        // record on the server.
        return (Long) EsignTestData.save("hbss_lawentity", "name", "unregistered",
                "uniformsocialcreditcode", "91CORPUNKNOWN" + System.nanoTime()).getPkValue();
    }

    @Test
    void authorisationStatusMapsTheRemoteCertification() {
        CorporateAuth auth = factory().getService(CorporateAuth.class);
        // Certification "identified" with no enable status is expected to give bindingStatus
        // BINDIND and code 200. The lawEntityId in the reply equals the fixture's numeric id even
        // though the request sent it as a String.
        enterprise("identified", null);
        Map<String, Object> bound = auth.queryCorporateAuth(lawEntity(String.valueOf(EsignTestData.LAW_ENTITY_ID)));
        assertEquals("BINDIND", bound.get("bindingStatus"));
        assertEquals("200", bound.get("code"));
        assertEquals(EsignTestData.LAW_ENTITY_ID, bound.get("lawEntityId"));

        // A "success" certification that is disabled gives an empty binding status, and
        // corporateAuth returns an empty map for the same entity.
        enterprise("success", "disable");
        assertEquals("", auth.queryCorporateAuth(lawEntity(EsignTestData.LAW_ENTITY_ID)).get("bindingStatus"));
        assertTrue(auth.corporateAuth(lawEntity(EsignTestData.LAW_ENTITY_ID)).isEmpty());
    }

    @Test
    void authorisationStatusErrorsGiveTheirCodes() {
        CorporateAuth auth = factory().getService(CorporateAuth.class);
        // An entity the server does not know gives code 40401 and no lawEntityId in the reply.
        Map<String, Object> notRegistered = auth.queryCorporateAuth(lawEntity(unregisteredEntity()));
        assertEquals("40401", notRegistered.get("code"));
        assertNull(notRegistered.get("lawEntityId"));
        // A map without lawEntityId and an entity saved without a credit code both get code -1 in
        // the reply instead of an exception.
        assertEquals("-1", auth.queryCorporateAuth(new HashMap<>()).get("code"));
        long noCredit = (Long) EsignTestData.save("hbss_lawentity", "name", "no credit code").getPkValue();
        assertEquals("-1", auth.queryCorporateAuth(lawEntity(noCredit)).get("code"));
    }

    /**
     * The name comes from the category, so "hr_seal" gives "hr_seal seal"; every seal built here
     * has status enable.
     */
    private static Map<String, Object> seal(long id, String category) {
        Map<String, Object> seal = new HashMap<>();
        seal.put("sealId", id);
        seal.put("sealName", category + " seal");
        seal.put("categoryType", category);
        seal.put("sealStatus", "enable");
        return seal;
    }

    @Test
    void sealListGivesTheEntitysSealsOfTheAskedType() {
        List<Map<String, Object>> seals = new ArrayList<>();
        seals.add(seal(501L, "contract_seal"));
        seals.add(seal(502L, "hr_seal"));
        // The enterprise is put as successful and enabled, then two seals of different categories
        // are put under its credit code.
        enterprise("success", "enable");
        XkESignServer.putSeals(EsignTestData.CREDIT_CODE, seals);
        CorporateSealQuery query = factory().getService(CorporateSealQuery.class);

        // A null type returns both seals. Asking for "hr_seal" leaves only seal 502, and each
        // SealInfo carries the open corp id passed in.
        ResponseData all = query.getSealList(null, EsignTestData.LAW_ENTITY_ID, "XKCORP-ESIGN");
        assertEquals(2, ((List<?>) all.getData()).size());
        ResponseData hr = query.getSealList("hr_seal", EsignTestData.LAW_ENTITY_ID, "XKCORP-ESIGN");
        SealInfo only = (SealInfo) ((List<?>) hr.getData()).get(0);
        assertEquals(1, ((List<?>) hr.getData()).size());
        assertEquals(502L, only.getSealId());
        assertEquals("XKCORP-ESIGN", only.getOpenCorpId());

        // the seal-authorisation check goes through the same list and finds nothing to update for xk
        assertTrue(SealUtil.checkCOSealAuth(EsignTestData.XK_SP_ID, EsignTestData.LAW_ENTITY_ID, new HashSet<>(),
                EsignTestData.LAW_ENTITY_ID, "XKCORP-ESIGN", query, true).isEmpty());
    }

    @Test
    void sealListFailureIsReportedAndStopsTheAuthorisationCheck() {
        CorporateSealQuery query = factory().getService(CorporateSealQuery.class);
        long unregistered = unregisteredEntity();
        // For an unregistered entity the list call fails with the server's message.
        // checkCOSealAuth, given the same query, throws that message as a KDBizException instead
        // of returning an empty result.
        ResponseData failed = query.getSealList(null, unregistered, "XKCORP-ESIGN");
        assertTrue(failed.isFail());
        assertEquals("enterprise not registered", failed.getMsg());
        kd.bos.exception.KDBizException error = org.junit.jupiter.api.Assertions.assertThrows(
                kd.bos.exception.KDBizException.class, () -> SealUtil.checkCOSealAuth(EsignTestData.XK_SP_ID,
                        unregistered, new HashSet<>(), unregistered, "XKCORP-ESIGN", query, false));
        assertEquals("enterprise not registered", error.getMessage());
    }
}
