/*
 * Routes a provider-interface call to the provider's implementation. getSrvFactory reads the
 * provider registry (the hrcs_esignspmgr service-class rows) and the provider's application
 * configuration for the legal entity, and returns a factory that builds the registered
 * implementation of each interface with that configuration. A null provider id means the
 * provider that is online now.
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignSPMgrServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子签服务路由")
public class ServiceRouter {

    private static final Log LOGGER = LogFactory.getLog(ServiceRouter.class);

    private ServiceRouter() {
    }

    /**
     * @param spId        电子签服务商id，为空时取当前启用的服务商
     * @param corporateId 法人主体id
     * @return 该服务商的服务工厂
     */
    public static BaseESignSrvFactory getSrvFactory(String spId, String corporateId) {
        Long spPkId = StringUtils.isBlank(spId)
                ? HRCSESignSPMgrServiceHelper.getOnlineESignSPThrowNonExist().getLong("id") : Long.valueOf(spId);
        Long corpId = StringUtils.isBlank(corporateId) ? null : Long.valueOf(corporateId);
        LOGGER.info("getSrvFactory spId={} corporateId={}", spPkId, corpId);
        // 忽略应用配置的服务商只取服务类注册信息
        if (HRCSESignSPMgrServiceHelper.ignoreAppCfgApp.contains(spPkId)) {
            return new BaseESignSrvFactory(null, HRCSESignSPMgrServiceHelper.getESignSPSrvClazzInfos(spPkId));
        }
        Pair<ESignAppInfo, Map<String, String>> spCfg = HRCSESignSPMgrServiceHelper.fetchESignSPCfg(spPkId, corpId);
        return new BaseESignSrvFactory(spCfg.getLeft(), spCfg.getRight());
    }
}
