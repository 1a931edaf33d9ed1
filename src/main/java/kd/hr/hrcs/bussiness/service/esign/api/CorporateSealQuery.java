/*
 * Declares lookups of an enterprise's seal list and seal detail, a check of application info,
 * storing of a query result through synData, and checkCOSealAuth, which finds which seals exist or
 * still need creating. synData and checkCOSealAuth both take a ResponseData along with
 * organization and corporate ids.
 */
package kd.hr.hrcs.bussiness.service.esign.api;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.tuple.Triple;

@SdkPublic(scriptName = "企业印章查询接口")
public interface CorporateSealQuery {

    default boolean check() {
        return true;
    }

    /**
     * 获取公司印章信息
     *
     * @param sealType   印章类型
     * @param openCorpId 企业id
     * @return 响应结果
     */
    ResponseData getSealList(String sealType, String openCorpId);

    /**
     * Ignores lawEntityId and delegates to the two-argument form unless overridden, so
     * implementing only the two-argument method serves both overloads.
     */
    default ResponseData getSealList(String sealType,Long lawEntityId,String openCorpId) {
        return getSealList(sealType, openCorpId);
    }

    /**
     * 获取企业印章详情
     *
     * @param sealInfo 印章请求参数
     * @return 响应结果
     */
    ResponseData getSealDetail(SealInfo sealInfo);

    /**
     * Overloads the no-argument default check, but this one is abstract and returns a ResponseData
     * for the given application info instead of a boolean.
     */
    ResponseData check(ESignAppInfo baseInfo);

    boolean synData(ResponseData responseData, Long orgCode,Long corpId, Long configId, Long extend, String openCorpId);

    /**
     * 检查是否有印章，没有就需要创建
     *
     * @param responseData
     * @param orgCode
     * @param corpCode
     * @param bosOrgType
     * @param sealType
     * @param entNames
     * @return
     */
    public Triple<List<DynamicObject>, Set<String>, List<DynamicObject>> checkCOSealAuth(ResponseData responseData,Long orgCode,Long corpCode,Long bosOrgType,String sealType,Set<String> entNames);
}
