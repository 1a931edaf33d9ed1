/*
 * Xk e-sign configuration built from ESignAppInfo; initConfig does no extra setup and always
 * returns null.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import kd.hr.hrcs.bussiness.service.esign.api.Config;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;

public class XkConfig extends Config{

    /**
     * 由电子签应用信息构建配置
     */
    public XkConfig(ESignAppInfo eSignAppInfo) {
        super(eSignAppInfo);
    }

    @Override
    public <T> T initConfig() {
        // 无需额外初始化配置
        return null;
    }
}
