/*
 * Saves the shared e-sign fixtures in a static initializer that runs once per JVM: six seal types,
 * a legal entity, two provider rows and a contract template. Each provider row has entry rows
 * mapping API interface names to implementation class names, and each provider gets one app
 * configuration tied to the legal entity. Tests call init() to force that initialization before
 * they rely on the stored rows. The fadada app id and secret are also registered with
 * OpenApiServer under the values saved in its configuration. newObject, save and signRequest build
 * further objects on top of these ids.
 */
package kd.hr.hrcs.bussiness.service.esign;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hrcs.esign3rd.fadada.OpenApiServer;

/**
 * The data the host's part feeds once through the save path for the e-sign tests: a legal entity,
 * the two providers with their registered service classes and app configurations, the seal types
 * and a contract template.
 */
public final class EsignTestData {

    /**
     * Package prefixes joined with the short class names below to form the fully qualified names
     * stored in the interface and plugin columns; ServiceRouterTest builds its own provider rows
     * from them.
     */
    public static final String XK = "kd.hr.hrcs.bussiness.service.esign.impl.xk.";
    public static final String FDD = "kd.hr.hrcs.bussiness.service.esign.impl.fadada.";
    public static final String API = "kd.hr.hrcs.bussiness.service.esign.api.";

    /**
     * Blank finals assigned in the static block from primary keys of the saved rows.
     */
    public static final long LAW_ENTITY_ID;
    public static final long XK_SP_ID;
    public static final long XK_APPCFG_ID;
    public static final long FDD_SP_ID;
    public static final long FDD_APPCFG_ID;
    public static final long TEMPLATE_ID;
    /**
     * CREDIT_CODE, FDD_APP_ID and FDD_OPEN_CORP_ID are compile-time constants that other classes
     * inline, so reading only them does not initialize this class; that is why callers also call
     * init().
     */
    public static final String CREDIT_CODE = "91ESIGNCREDIT001";
    public static final String FDD_APP_ID = "fdd-app-esign";
    public static final String FDD_OPEN_CORP_ID = "FDDCORP-ESIGN";

    static {
        // Seal type ids are kept by number so the template below can point at the "1020_S" row.
        // Here saveOne's return value is used as the key, whereas save() reads getPkValue after
        // saving.
        HRBaseServiceHelper sealType = new HRBaseServiceHelper("hrcs_esignsealtype");
        Map<String, Long> sealTypeIds = new HashMap<>();
        for (String number : new String[]{"1010_S", "1020_S", "1030_S", "1040_S", "1050_S", "1060_S"}) {
            DynamicObject type = sealType.generateEmptyDynamicObject();
            type.set("number", number);
            type.set("name", "seal type " + number);
            sealTypeIds.put(number, (Long) sealType.saveOne(type));
        }
        // The legal entity must be saved before saveAppCfg runs. That method reads LAW_ENTITY_ID
        // into "corporate", and a blank static final read earlier from a method still holds 0.
        DynamicObject law = save("hbss_lawentity", "number", "LE-ESIGN-A", "name", "Esign Law Entity A",
                "uniformsocialcreditcode", CREDIT_CODE);
        LAW_ENTITY_ID = (Long) law.getPkValue();

        // Enabled ("1"), unlike the fadada provider below. With no provider id, ServiceRouterTest
        // expects the router to choose this provider and its configuration for the legal entity.
        DynamicObject xkSp = newObject("hrcs_esignspmgr", "number", "1030_S", "name", "XK provider", "enable", "1");
        String[][] xkClasses = {{"InitiateSignTask", "XkInitiateSignTask"}, {"ObtainSignLink", "XkObtainSignLink"},
                {"CorpSignTask", "XkCorpSignTask"}, {"DownLoadSignFile", "XkDownLoadSignFile"},
                {"QuerySignTask", "XkQuerySignTask"}, {"CancelSignTask", "XkCancelSignTask"},
                {"DisuseSignTask", "XkDisuseSignTask"}, {"BatchInitiateSignTask", "XkBatchInitiateSignTask"},
                {"CorporateAuth", "XkCorporateAuth"}, {"CorporateSealQuery", "XkCorporateSealQuery"}};
        for (String[] row : xkClasses) {
            // Each row is added to the unsaved provider object, so the single saveOne below stores
            // the header and all ten entry rows together.
            DynamicObject entry = xkSp.getDynamicObjectCollection("entryentity").addNew();
            entry.set("interface", API + row[0]);
            entry.set("plugin", XK + row[1]);
            entry.set("mustflag", "1");
        }
        XK_SP_ID = (Long) new HRBaseServiceHelper("hrcs_esignspmgr").saveOne(xkSp);
        // saveAppCfg returns the configuration object, and its primary key is read after the save
        // inside that method.
        XK_APPCFG_ID = (Long) saveAppCfg(XK_SP_ID, "XKAPP-ESIGN", "xk-app-esign", "xk-secret", "http://localhost/xk",
                "XKCORP-ESIGN", "XK-BIZ-1").getPkValue();

        // Saved with enable "0" and only three interfaces, so FddJobsTest reaches it by passing
        // FDD_SP_ID to the router explicitly.
        DynamicObject fddSp = newObject("hrcs_esignspmgr", "number", "FDD_ESIGN", "name", "FDD provider", "enable", "0");
        String[][] fddClasses = {{"BatchInitiateSignTask", "FddBatchInitiateSignTask"},
                {"CallBackEvent", "FddCallBackEvent"}, {"AcrossCorporateAuth", "FddAcrossCorporateAuth"}};
        for (String[] row : fddClasses) {
            DynamicObject entry = fddSp.getDynamicObjectCollection("entryentity").addNew();
            entry.set("interface", API + row[0]);
            entry.set("plugin", FDD + row[1]);
        }
        FDD_SP_ID = (Long) new HRBaseServiceHelper("hrcs_esignspmgr").saveOne(fddSp);
        FDD_APPCFG_ID = (Long) saveAppCfg(FDD_SP_ID, "FDDAPP-ESIGN", FDD_APP_ID, "fdd-secret", "http://localhost/fdd",
                FDD_OPEN_CORP_ID, "FDD-BIZ-1").getPkValue();
        // Uses the same app id and secret stored in the fadada app configuration above.
        OpenApiServer.registerApp(FDD_APP_ID, "fdd-secret");

        // SignFlowServiceTest expects signtype "3" here. sealtypeid holds the primary key of the
        // "1020_S" seal type, which getTplDyo is expected to resolve back to that number.
        DynamicObject template = save("hrcs_econtemplate", "name", "Esign labour contract", "signtype", "3",
                "sealway", "1", "keyword", "乙方盖章", "keyworddouble", "甲方签字", "personsignway", "1",
                "sealtypeid", sealTypeIds.get("1020_S"), "corporateseal", Boolean.FALSE, "isshowdate", Boolean.TRUE,
                "lastpageflag", Boolean.TRUE, "readtimeflag", Boolean.FALSE, "signidea", "1,,2",
                "acrosspagesign", Boolean.FALSE);
        TEMPLATE_ID = (Long) template.getPkValue();
    }

    private EsignTestData() {
    }

    /**
     * An empty body is enough: calling any static method of the class triggers class
     * initialization, and that runs the static block.
     */
    public static void init() {
        // the static block above runs once per JVM
    }

    /**
     * Saves one app configuration for the provider and the legal entity, stamped with the current
     * time. Its only entry row stores businessId, which FddJobsTest finds again as "FDD-BIZ-1" in
     * the free-sign URL and the callback key.
     */
    private static DynamicObject saveAppCfg(long spId, String number, String appId, String secret, String url,
            String thirdCorpId, String businessId) {
        DynamicObject cfg = newObject("hrcs_esignappcfg", "number", number, "esignsp", spId, "corporate",
                LAW_ENTITY_ID, "appid", appId, "appsecret", secret, "serverurl", url, "thirdcorpid", thirdCorpId,
                "modifytime", new Date(), "enable", "1");
        DynamicObject entry = cfg.getDynamicObjectCollection("entryentity").addNew();
        entry.set("key", "businessId");
        entry.set("value", businessId);
        new HRBaseServiceHelper("hrcs_esignappcfg").saveOne(cfg);
        return cfg;
    }

    /**
     * Applies the same alternating name/value pair rules as a plain save helper, without saving,
     * so callers can add entry rows before saveOne.
     */
    public static DynamicObject newObject(String entity, Object... fieldValues) {
        DynamicObject object = new HRBaseServiceHelper(entity).generateEmptyDynamicObject();
        for (int i = 0; i < fieldValues.length; i += 2) {
            object.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return object;
    }

    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject object = newObject(entity, fieldValues);
        new HRBaseServiceHelper(entity).saveOne(object);
        return object;
    }

    /** A request to sign the template for the legal entity and one person. */
    public static SignReqParam signRequest(long naturalId) {
        EsignTestData.init();
        SignReqParam req = new SignReqParam();
        req.setTemplateId(TEMPLATE_ID);
        req.setLawEntityId(LAW_ENTITY_ID);
        req.setNaturalId(naturalId);
        req.setCloud("hr");
        req.setAppNum("hlcm");
        // The business id is derived from the person id; for example naturalId 1 gives "BIZ-1".
        req.setBusinessId("BIZ-" + naturalId);
        req.setName("Zhang San");
        req.setMobile("13800000000");
        req.setFileName("offer");
        // One file: one path and one name, each in a single-element list.
        List<String> paths = new ArrayList<>();
        paths.add("http://localhost/files/offer.pdf");
        req.setFilePathList(paths);
        List<String> names = new ArrayList<>();
        names.add("offer");
        req.setFileNameList(names);
        Map<String, Object> ext = new HashMap<>();
        ext.put("src_formId", "hlcm_contractapplybase");
        req.setExtParam(ext);
        return req;
    }

    /** The ext map (entry key/value rows) of a stored sign flow. */
    public static Map<String, String> flowExt(String contractNo) {
        // Looks the flow up by bill number with one SignFlowService instance and reads its ext
        // rows into a map with another.
        return new SignFlowService().getExtMap(new SignFlowService().queryOneByNo(contractNo));
    }

    public static DynamicObjectCollection rows(DynamicObject object, String entry) {
        return object.getDynamicObjectCollection(entry);
    }
}
