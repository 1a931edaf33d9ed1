/*
 * Tests how ServiceRouter.getSrvFactory picks a provider, a class and a configuration. Given only
 * the legal entity id, it is expected to pick the enabled fixture provider and give the service
 * that provider's app configuration. Given only a provider id, it is expected to throw until that
 * provider is registered to ignore app configuration, and then serve with a null config. A
 * registered class that does not implement the requested interface is expected to be refused with
 * a message naming the class. Each test saves its own provider under a nanoTime-suffixed number.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.EsignTestData;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.impl.xk.XkCancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.impl.xk.XkDownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignSPMgrServiceHelper;

/** The router's rules: which provider, which class, which configuration. */
class ServiceRouterTest {

    /**
     * Saves a disabled provider with one entry mapping one API interface to one XK class, and
     * saves no app configuration for it.
     */
    private static long provider(String number, String interfaceName, String plugin) {
        DynamicObject sp = EsignTestData.newObject("hrcs_esignspmgr", "number", number, "name", number, "enable", "0");
        DynamicObject entry = sp.getDynamicObjectCollection("entryentity").addNew();
        entry.set("interface", EsignTestData.API + interfaceName);
        entry.set("plugin", EsignTestData.XK + plugin);
        return (Long) new HRBaseServiceHelper("hrcs_esignspmgr").saveOne(sp);
    }

    @Test
    void withoutAProviderTheOnlineOneServesWithItsAppConfiguration() {
        EsignTestData.init();
        // The provider id is null and the legal entity id is passed as a string. The cast succeeds
        // only if the class registered for CancelSignTask in the enabled provider was
        // instantiated.
        CancelSignTask cancel = ServiceRouter.getSrvFactory(null, String.valueOf(EsignTestData.LAW_ENTITY_ID))
                .getService(CancelSignTask.class);
        XkCancelSignTask xk = (XkCancelSignTask) cancel;
        assertEquals(String.valueOf(EsignTestData.XK_SP_ID), xk.getConfig().getSpId());
        assertEquals(String.valueOf(EsignTestData.XK_APPCFG_ID), xk.getConfig().getConfigId());
        assertEquals("XKCORP-ESIGN", xk.getConfig().getThirdCorpId());
    }

    @Test
    void aProviderThatIgnoresAppConfigurationServesWithoutOne() {
        EsignTestData.init();
        long sp = provider("IGN_ROUTER_" + System.nanoTime(), "DownLoadSignFile", "XkDownLoadSignFile");
        // The new provider has no app configuration, so creating the factory is expected to throw.
        // After registerIgnoreAppCfgApp, the same call serves the XK class with a null config.
        assertThrows(KDBizException.class, () -> ServiceRouter.getSrvFactory(String.valueOf(sp), null));
        HRCSESignSPMgrServiceHelper.registerIgnoreAppCfgApp(sp);
        DownLoadSignFile download = ServiceRouter.getSrvFactory(String.valueOf(sp), null).getDownLoadSignFile();
        assertTrue(download instanceof XkDownLoadSignFile);
        assertNull(((XkDownLoadSignFile) download).getConfig());
    }

    @Test
    void aRegisteredClassThatDoesNotImplementTheInterfaceIsRefused() {
        EsignTestData.init();
        // CancelSignTask is mapped to XkQuerySignTask, so asking for CancelSignTask is expected to
        // fail, with the class name in the message.
        long sp = provider("BAD_ROUTER_" + System.nanoTime(), "CancelSignTask", "XkQuerySignTask");
        HRCSESignSPMgrServiceHelper.registerIgnoreAppCfgApp(sp);
        KDBizException error = assertThrows(KDBizException.class,
                () -> ServiceRouter.getSrvFactory(String.valueOf(sp), null).getService(CancelSignTask.class));
        assertTrue(error.getMessage().contains("XkQuerySignTask"));
    }
}
