/*
 * Declares create, delete, status-change and modify operations on an enterprise seal. Each takes
 * the seal description as SealInfo and returns a ResponseData.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "企业印章管理接口")
public interface CorporateSealCUD {

    default boolean check() {
        return true;
    }

    ResponseData createSeal(SealInfo sealInfo);

    ResponseData deleteSeal(SealInfo sealInfo);

    ResponseData setSealStatus(SealInfo sealInfo);

    ResponseData modifySeal(SealInfo sealInfo);
}
