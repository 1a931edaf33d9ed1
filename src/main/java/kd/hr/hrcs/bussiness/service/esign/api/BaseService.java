/*
 * Base of every provider implementation of the e-sign interfaces: it holds the provider's typed
 * configuration. ServiceRouter builds an implementation from the provider registry and hands it
 * its configuration through setConfig before the interface method runs.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子签服务基础类")
public abstract class BaseService<T extends Config> {

    public abstract void setConfig(T config);

    public abstract T getConfig();
}
