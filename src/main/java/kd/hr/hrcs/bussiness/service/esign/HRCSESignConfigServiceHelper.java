/*
 * Validates the template id of a signing request, then loads the matching electronic contract
 * template through HRCSEContemplateServiceHelper.
 */
package kd.hr.hrcs.bussiness.service.esign;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hrcs.bussiness.service.econtract.HRCSEContemplateServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "电子环境配置服务类")
public class HRCSESignConfigServiceHelper {

    public static DynamicObject getTplDyo(SignReqParam signReqParam) {
        // A null or zero template id counts as missing and raises KDBizException before any query
        // runs.
        if (longIsEmpty(signReqParam.getTemplateId())) {
            throw new KDBizException(ResManager.loadKDString("签署配置为空", "HRCSESignConfigServiceHelper_1", "hrmp-hrcs-business", new Object[0]));
        }
        // 查询电子合同模板
        return HRCSEContemplateServiceHelper.queryEContplInfo(signReqParam.getTemplateId());
    }

    private static boolean longIsEmpty(Long naturalId) {
        // Unboxing compares the value, so a Long holding 0 counts as empty, the same as null.
        return naturalId == null || naturalId == 0;
    }
}
