/*
 * Tests the e-sign helper classes: app config lookup with its fallback to an authorisation row,
 * reading an encrypted secret, provider registry queries, the provider self-test dialog, company
 * seal queries, seal picture upload and the operation log. Most tests seed data with
 * EsignTestData.init. They add law entities whose numbers carry a System.nanoTime suffix, so new
 * rows don't clash with saved ones. The self-test, upload and operation log tests build their own
 * input without init. The upload test also runs a local HttpServer, which tearDown stops.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.hr.hrcs.bussiness.service.esign.EsignTestData;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

/** Config lookups, provider self-test, seal helpers and the operation log. */
class ESignHelperJobsTest {

    /**
     * Set only by the upload test; it stays null in every other test, which tearDown checks.
     */
    private HttpServer server;

    /**
     * Stops the server with no delay so its port is released after the test that started it.
     */
    @AfterEach
    void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * The name is "entity " plus the number, and the refusal-message test checks for that name.
     */
    private static long lawEntity(String number) {
        return (Long) EsignTestData.save("hbss_lawentity", "number", number, "name", "entity " + number).getPkValue();
    }

    /**
     * The entity gets no app config of its own, only an hrcs_esigncoauth row on the xk app config
     * with authstatus 1 and third company id "TC-" plus the number.
     */
    private static long authorisedOnXkApp(String number) {
        long entity = lawEntity(number);
        EsignTestData.save("hrcs_esigncoauth", "lawentity", entity, "esignspmgr", EsignTestData.XK_SP_ID,
                "authapp", EsignTestData.XK_APPCFG_ID, "authstatus", "1", "thirdcompanyid", "TC-" + number);
        return entity;
    }

    @Test
    void appInfoOfAnAuthorisedEntityIsTheAuthorisingEntitysApp() {
        EsignTestData.init();
        String number = "LE-HELPER-B" + System.nanoTime();
        long entityB = authorisedOnXkApp(number);

        // The app info comes from the xk config but names entity B as its corporate id. The owner
        // open corp id is B's TC value for B, and the fixture's XKCORP-ESIGN for the fixture
        // entity.
        ESignAppInfo info = HRCSESignAppCfgServiceHelper.obtainESignSPAppInfo(EsignTestData.XK_SP_ID, entityB);
        assertEquals("xk-app-esign", info.getAppId());
        assertEquals(String.valueOf(entityB), info.getCorporateId());
        assertEquals(String.valueOf(EsignTestData.XK_APPCFG_ID), info.getConfigId());
        assertEquals("XK-BIZ-1", info.getExtParam().get("businessId"));
        assertEquals("TC-" + number, HRCSESignAppCfgServiceHelper.getOwnerOpenCorpId(EsignTestData.XK_SP_ID, entityB));
        assertEquals("XKCORP-ESIGN",
                HRCSESignAppCfgServiceHelper.getOwnerOpenCorpId(EsignTestData.XK_SP_ID, EsignTestData.LAW_ENTITY_ID));
        assertEquals(String.valueOf(EsignTestData.XK_APPCFG_ID),
                HRCSESignAppCfgServiceHelper.getOnlineAppInfoByCorpId(EsignTestData.LAW_ENTITY_ID).getConfigId());

        // For the xk app the left value is the config owner's number, and the right set holds the
        // numbers of authorised entities.
        Pair<String, java.util.Set<String>> numbers =
                HRCSESignCOSealMgrServiceHelper.getCorporateNumbers(EsignTestData.XK_SP_ID, "XKAPP-ESIGN");
        assertEquals("LE-ESIGN-A", numbers.getLeft());
        assertTrue(numbers.getRight().contains(number));
    }

    @Test
    void appInfoOfAnEntityWithNeitherConfigNorAuthorisationIsRefused() {
        EsignTestData.init();
        long entityC = lawEntity("LE-HELPER-C" + System.nanoTime());
        // With no config and no authorisation the lookup throws, and the message names both the
        // entity and the provider.
        KDBizException error = assertThrows(KDBizException.class,
                () -> HRCSESignAppCfgServiceHelper.obtainESignSPAppInfo(EsignTestData.XK_SP_ID, entityC));
        assertTrue(error.getMessage().contains("entity LE-HELPER-C"));
        assertTrue(error.getMessage().contains("XK provider"));
    }

    @Test
    void maskedSecretIsDecryptedFromTheStoredCipher() {
        EsignTestData.init();
        HRBaseServiceHelper schemes = new HRBaseServiceHelper(HRCSEncryptionSchemeServiceHelper.ENTITY_ENCRYPTION_SCHEME);
        // The scheme is created only when the lookup returns 0, so the test also runs where a
        // scheme row already exists.
        if (HRCSEncryptionSchemeServiceHelper.getEncryptionSchemeId() == 0L) {
            EsignTestData.save(HRCSEncryptionSchemeServiceHelper.ENTITY_ENCRYPTION_SCHEME, "number",
                    HRCSEncryptionSchemeServiceHelper.ENCRYPTION_SCHEME_NUMBER);
        }
        long schemeId = HRCSEncryptionSchemeServiceHelper.getEncryptionSchemeId();
        assertTrue(schemes.isExists(schemeId));
        long entityD = lawEntity("LE-HELPER-D" + System.nanoTime());
        // The config stores a masked appsecret and the real value, encrypted under the scheme, in
        // appsecreten. getESignAppInfo is expected to return the decrypted value, while the
        // fixture xk config gives its plain secret.
        DynamicObject cfg = EsignTestData.save("hrcs_esignappcfg", "number", "APP-D", "esignsp", EsignTestData.XK_SP_ID,
                "corporate", entityD, "appid", "app-d", "appsecret", "******", "serverurl", "http://localhost/d",
                "modifytime", new Date(), "appsecreten",
                PermissionServiceHelper.encryptData(schemeId, "real-secret").getString("data"));

        assertEquals("real-secret", HRCSESignAppCfgServiceHelper.getESignAppInfo(cfg.getPkValue()).getAppSecret());
        assertEquals("xk-secret", HRCSESignAppCfgServiceHelper.getESignAppInfo(EsignTestData.XK_APPCFG_ID).getAppSecret());
    }

    @Test
    void providerRegistryLookups() {
        EsignTestData.init();
        assertEquals(EsignTestData.XK_SP_ID, HRCSESignSPMgrServiceHelper.getSpId("1030_S"));
        assertEquals("XK provider", HRCSESignSPMgrServiceHelper.getSpName(EsignTestData.XK_SP_ID));
        // Maps the provider's interface class names to implementation class names, for example
        // CallBackEvent to FddCallBackEvent. An unknown provider id makes getSpName throw.
        Map<String, String> classes = HRCSESignSPMgrServiceHelper.getESignSPSrvClazzInfos(EsignTestData.FDD_SP_ID);
        assertEquals(EsignTestData.FDD + "FddCallBackEvent", classes.get(EsignTestData.API + "CallBackEvent"));
        assertFalse(HRCSESignSPMgrServiceHelper.isFdd(EsignTestData.FDD_SP_ID));
        assertTrue(HRCSESignAppCfgServiceHelper.getCorporateIdsBySPId(EsignTestData.FDD_SP_ID)
                .contains(EsignTestData.LAW_ENTITY_ID));
        assertThrows(KDBizException.class, () -> HRCSESignSPMgrServiceHelper.getSpName(-42L));
    }

    @Test
    void selfTestChecksEachServiceClassAgainstItsInterface() {
        // Each row holds mustflag, plugin class, interface simple name (prefixed below with the
        // API package) and service name. A class that implements the interface passes, and the
        // same class under QuerySignTask fails. A blank plugin fails with mustflag 1 but passes
        // with 2, and a class that cannot be loaded fails even with mustflag 2.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String[][] data = {{"1", EsignTestData.XK + "XkCancelSignTask", "CancelSignTask", "cancel"},
                {"1", EsignTestData.XK + "XkCancelSignTask", "QuerySignTask", "query"},
                {"1", "", "InitiateSignTask", "initiate"},
                {"2", "", "RemindSignTask", "remind"},
                {"2", "no.such.Clazz", "CorporateAuth", "auth"}};
        for (String[] row : data) {
            DynamicObject entry = rows.addNew();
            entry.set("mustflag", row[0]);
            entry.set("plugin", row[1]);
            entry.set("interface", EsignTestData.API + row[2]);
            entry.set("srvname", row[3]);
        }
        FormView view = new FormView(new FormShowParameter());

        // doDebug opens hrcs_esigndebug as a modal form. Its custom params carry the provider name
        // and a JSON map from service name to pass or fail.
        HRCSESignSPMgrServiceHelper.doDebug("XK provider", rows, view);
        FormShowParameter parameter = view.getShownForms().get(0);
        assertEquals("hrcs_esigndebug", parameter.getFormId());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        assertEquals("XK provider", parameter.getCustomParams().get("spname"));
        Map<?, ?> results = JSON.parseObject((String) parameter.getCustomParams().get("results"));
        assertEquals(Boolean.TRUE, results.get("cancel"));
        assertEquals(Boolean.FALSE, results.get("query"));
        assertEquals(Boolean.FALSE, results.get("initiate"));
        assertEquals(Boolean.TRUE, results.get("remind"));
        assertEquals(Boolean.FALSE, results.get("auth"));
    }

    @Test
    void sealLookupsFilterByProviderEntityAndType() {
        EsignTestData.init();
        long entity = lawEntity("LE-HELPER-S" + System.nanoTime());
        // The new entity starts with no seal. After one enabled seal of type 1030_S is saved, the
        // lookups by provider and entity find it, and a lookup for type 1010_S throws.
        assertFalse(HRCSESignCOSealMgrServiceHelper.isExistsSeal(EsignTestData.XK_SP_ID, entity));
        long hrSealType = (Long) new HRBaseServiceHelper("hrcs_esignsealtype").queryOriginalOne("id",
                new kd.bos.orm.query.QFilter("number", "=", "1030_S")).get("id");
        EsignTestData.save("hrcs_esigncoseal", "esignsp", EsignTestData.XK_SP_ID, "corporate", entity,
                "sealtype", hrSealType, "enable", "1", "name", "hr seal");
        assertTrue(HRCSESignCOSealMgrServiceHelper.isExistsSeal(EsignTestData.XK_SP_ID, entity));
        assertEquals("hr seal", HRCSESignCOSealMgrServiceHelper
                .querySealBySealType(EsignTestData.XK_SP_ID, entity, "1030_S").getString("name"));
        assertEquals(1, HRCSESignCOSealMgrServiceHelper.queryAllSeal(EsignTestData.XK_SP_ID, entity).length);
        assertThrows(KDBizException.class,
                () -> HRCSESignCOSealMgrServiceHelper.querySealBySealType(EsignTestData.XK_SP_ID, entity, "1010_S"));
        assertEquals("seal type 1030_S", HRCSESignCOSealMgrServiceHelper.getSealTypeName(hrSealType));
    }

    @Test
    void uploadUrlStoresThePictureUnderANameOfItsType() throws Exception {
        // The local server sends these bytes, and they are read back from the file service after
        // upload to check they are stored unchanged.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3};
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/seal.img", exchange -> {
            exchange.sendResponseHeaders(200, jpeg.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(jpeg);
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/seal.img";

        // The stored path starts with the sealpic folder and ends in sealpic.jpg, and the bytes
        // read from it match those served. A string that is not an HTTP URL throws KDBizException.
        String path = HRCSESignCOSealMgrServiceHelper.uploadUrl(url);
        assertTrue(path.startsWith("/tenant/account/hrcs/sealpic"), path);
        assertTrue(path.endsWith("/sealpic.jpg"), path);
        assertArrayEquals(jpeg, FileServiceFactory.getImageFileService().getBytes(path));
        assertThrows(KDBizException.class, () -> HRCSESignCOSealMgrServiceHelper.uploadUrl("ftp-nowhere"));
    }

    @Test
    void operationLogNamesTheAppByIdAndTheCurrentUser() {
        String appNumber = "helperapp" + System.nanoTime();
        // Saves a bizapp row whose number is the one passed to the first writeOpLog call.
        long appId = (Long) EsignTestData.save("bos_devportal_bizapp", "number", appNumber).getPkValue();
        HRBaseServiceHelper logs = new HRBaseServiceHelper("bos_operationlog");

        // The first call gives a plain description, and its log row has the app's id as bizappid
        // and user 1.
        HRCSESignDBServiceServiceHelper.writeOpLog("hrcs_esignappcfg", appNumber, "save", "saved config");
        // The second call gives multi-language texts, and its description is the format filled
        // with the last argument, so "启用了" plus the app number. Its bizappid keeps the given value
        // "notAnApp", and its status is 1.
        HRCSESignDBServiceServiceHelper.writeOpLog("hrcs_esignappcfg", "notAnApp", "enable",
                new MultiLangEnumBridge("启用", "k1", "hrmp-hrcs-business"),
                new MultiLangEnumBridge("启用了%s", "k2", "hrmp-hrcs-business"), appNumber);
        DynamicObject saved = logs.queryOriginalOne("opdescription,userid",
                new QFilter[]{new QFilter("bizappid", "=", String.valueOf(appId))});
        assertEquals("saved config", saved.getString("opdescription"));
        assertEquals(1L, saved.getLong("userid"));
        DynamicObject op = logs.queryOriginalOne("bizappid,opkey,status",
                new QFilter[]{new QFilter("opdescription", "=", "启用了" + appNumber)});
        assertEquals("notAnApp", op.getString("bizappid"));
        assertEquals("enable", op.getString("opkey"));
        assertEquals("1", op.getString("status"));
    }
}
