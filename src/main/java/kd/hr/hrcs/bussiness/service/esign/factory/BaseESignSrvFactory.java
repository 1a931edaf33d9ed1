/*
 * Builds a provider's implementations of the e-sign interfaces. The interface-to-class map comes
 * from the provider registry; each implementation is created by class name and, being a
 * BaseService, gets a new configuration of the type it declares, built from the provider's
 * application info (none when the provider ignores application configuration).
 */
package kd.hr.hrcs.bussiness.service.esign.factory;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.ReflectUtil;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.BaseService;
import kd.hr.hrcs.bussiness.service.esign.api.Config;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子签服务工厂")
public class BaseESignSrvFactory {

    private static final Log LOGGER = LogFactory.getLog(BaseESignSrvFactory.class);

    /**
     * Null for providers that ignore application configuration; getService then returns
     * implementations without calling setConfig.
     */
    private final ESignAppInfo eSignAppInfo;

    /**
     * Maps an interface's fully qualified name, as Class.getName gives it, to the implementation
     * class name registered for the provider.
     */
    private final Map<String, String> srvClazzInfos;

    public BaseESignSrvFactory(ESignAppInfo eSignAppInfo, Map<String, String> srvClazzInfos) {
        this.eSignAppInfo = eSignAppInfo;
        this.srvClazzInfos = srvClazzInfos;
    }

    public DownLoadSignFile getDownLoadSignFile() {
        return getService(DownLoadSignFile.class);
    }

    /**
     * 按接口创建服务商注册的实现类实例
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> T getService(Class<T> interFace) {
        String clazzName = srvClazzInfos.get(interFace.getName());
        // A missing or blank registration fails with a KDBizException naming the interface before
        // any class is loaded.
        if (StringUtils.isBlank(clazzName)) {
            LOGGER.warn("service class not registered, interface={}", interFace.getName());
            throw new KDBizException(String.format(ResManager.loadKDString("服务商未注册接口%s的实现类，请检查服务商服务类注册信息。",
                    HrcsBusinessRes.BaseESignSrvFactory_1.resId(), "hrmp-hrcs-business"), interFace.getName()));
        }
        Object instance = ReflectUtil.newInstance(clazzName);
        // Checking the new object against the requested interface means the unchecked cast at the
        // return cannot hand back the wrong type; a registered class that does not implement the
        // interface fails here.
        if (!interFace.isInstance(instance)) {
            throw new KDBizException(String.format(ResManager.loadKDString("服务类%1$s未实现接口%2$s，请检查服务商服务类注册信息。",
                    HrcsBusinessRes.BaseESignSrvFactory_2.resId(), "hrmp-hrcs-business"), clazzName, interFace.getName()));
        }
        // Only BaseService implementations get a configuration, and only when app info exists; any
        // other object is returned as created.
        if (instance instanceof BaseService && eSignAppInfo != null) {
            ((BaseService) instance).setConfig(newConfig(instance.getClass()));
        }
        return (T) instance;
    }

    /**
     * 按实现类声明的配置类型创建配置
     */
    private Config newConfig(Class<?> srvClass) {
        Class<?> clazz = srvClass;
        // Climbs to the class whose direct superclass is BaseService, because the configuration
        // type is the type argument given there; for A extends B and B extends
        // BaseService<FddConfig>, the loop stops at B. The loop always ends because getService
        // only calls this for BaseService instances.
        while (clazz.getSuperclass() != BaseService.class) {
            clazz = clazz.getSuperclass();
        }
        // That class must name a concrete class as BaseService's type argument; a type variable or
        // a raw extends makes one of these casts fail with ClassCastException.
        Type configType = ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            // The configuration class needs a public constructor taking ESignAppInfo, as FddConfig
            // has; any reflective failure becomes a KDBizException carrying the original message.
            return (Config) ((Class<?>) configType).getConstructor(ESignAppInfo.class).newInstance(eSignAppInfo);
        } catch (ReflectiveOperationException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
