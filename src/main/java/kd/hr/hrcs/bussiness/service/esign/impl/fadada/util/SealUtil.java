/*
 * Two seal workflows for Fadada. getSealFreeSignUrl fetches a sign-free authorisation URL, calling
 * the remote API or, in a local dev environment, a mock. On success it replaces the response data
 * with the plain URL and registers a callback record for each seal that has none, so the later
 * seal-authorize-free-sign callback can be matched. checkCOSealAuth loads the company's seal list,
 * lets CorporateSealQuery sort the authorisation records, and saves the ones needing an update in
 * one batch. It then returns the seal numbers found to be in normal status.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.fadada.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.SealAuthInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.FddAcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.mock.FddSealMock;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSCallBackServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignDBServiceServiceHelper;
import kd.hr.hrcs.esign3rd.fadada.bean.base.BaseRes;
import kd.hr.hrcs.esign3rd.fadada.v51.client.OpenApiClient;
import kd.hr.hrcs.esign3rd.fadada.v51.client.SealClient;
import kd.hr.hrcs.esign3rd.fadada.v51.req.seal.GetSealFreeSignUrlReq;
import kd.hr.hrcs.esign3rd.fadada.v51.res.seal.GetSealFreeSignUrlRes;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 电子签印章工具类
 */
@SdkPublic(scriptName = "电子签印章工具类")
public class SealUtil {

    /**
     * Log entries are written under FddAcrossCorporateAuth's logger name, not this class's.
     */
    private static final Log LOGGER = LogFactory.getLog(FddAcrossCorporateAuth.class);

    /** 是否本地开发环境 */
    public static boolean IS_DEV_LOCAL_ENV = "dev".equals(System.getProperty("env"));

    public static HRBaseServiceHelper eSignCOAuthService = new HRBaseServiceHelper("hrcs_esigncoauth");

    /**
     * 获取免验证授权URL
     *
     * @param sealAuthInfo   印章授权信息
     * @param openApiClient  OpenApiClient
     * @param req            req
     * @return {@link ResponseData}
     */
    public static ResponseData getSealFreeSignUrl(SealAuthInfo sealAuthInfo, OpenApiClient openApiClient, GetSealFreeSignUrlReq req) {
        LOGGER.info("getSealFreeSignUrl reqParam: sealAuthInfo={}", sealAuthInfo);
        SealClient sealClient = new SealClient(openApiClient);

        try {
            ResponseData responseData;
            // The flag is read once from the "env" system property when the class loads; only the
            // value "dev" routes to FddSealMock.
            if(IS_DEV_LOCAL_ENV) {
                responseData = FddSealMock.getSealFreeSignUrl(req, openApiClient);
            } else {
                //使用 DealUtil.execute 调用获取免验证授权URL接口
                responseData = DealUtil.execute("getSealFreeSignUrl",
                        req,
                        () -> sealClient.getSealFreeSignUrl(req),
                        openApiClient);
            }
            // A failed response is returned untouched, so its data is never unwrapped into a URL.
            if (responseData.isFail()) {
                return responseData;
            }

            //将data改为url
            @SuppressWarnings("unchecked")
            BaseRes<GetSealFreeSignUrlRes> res = (BaseRes<GetSealFreeSignUrlRes>)responseData.getData();
            // After this, callers receive the URL string as data instead of the BaseRes wrapper.
            responseData.setData(res.getData().getFreeSignUrl());

            //为尚未登记的印章号新增回调记录，建立<印章号,主键id>的映射关系
            Map<String, Long> sealIdMappingPkId = sealAuthInfo.getSealIdMappingPkId();
            if(MapUtils.isEmpty(sealIdMappingPkId)) {
                //无印章映射时无法确定回调key，直接返回
                return responseData;
            }

            Set<Object> sealIds = sealAuthInfo.getSealIds();
            LOGGER.info("sealIds:{} targetSealIds:{}", sealIds, sealIdMappingPkId.keySet());
            String openCorpId = sealAuthInfo.getOpenCorpId();
            String businessId = req.getBusinessId();
            // Each seal gets a lookup key from openCorpId, sealId and businessId, and a record is
            // inserted only when none exists yet, so repeating the request for the same business
            // adds no duplicates. A non-String element in sealIds throws ClassCastException, which
            // the outer catch turns into the generic failure even though the URL was already
            // obtained.
            for (Object sealId : sealIds) {
                String sealIdStr = (String) sealId;
                String rawKey = HRCSCallBackServiceHelper.buildSealAuthorizeFreeSignRawKey(openCorpId, sealIdStr, businessId);
                DynamicObject callBackDyn = HRCSCallBackServiceHelper.getDynByRawCallBackKeyCompatible(rawKey);
                if(ObjectUtils.isEmpty(callBackDyn)) {
                    String callBackKey = HRCSCallBackServiceHelper.getSealAuthorizeFreeSignCallBackKey2(openCorpId, sealIdStr, businessId);
                    String callBackKeyDetail = String.format("openCorpId=%s, sealId=%s, businessId=%s", openCorpId, sealIdStr, businessId);
                    try {
                        // A seal ID missing from sealIdMappingPkId passes null as the primary-key
                        // argument.
                        HRCSCallBackServiceHelper.insert(callBackKey, callBackKeyDetail, sealIdMappingPkId.get(sealIdStr));
                    } catch (Exception ex) {
                        // A failed insert is only logged; the loop moves on to the other seals and
                        // the URL is still returned.
                        LOGGER.warn("HRCSCallBackServiceHelper.insert execution occurred exception", ex.getMessage(), ex);
                    }
                }
            }
            return responseData;
        } catch (Exception e) {
            ResponseData responseData = ResponseData.invokeFail(
                    ResManager.loadKDString("获取免验证签URL失败，具体错误请查看日志。",
                            HrcsBusinessRes.SealUtil_1.resId(), "hrmp-hrcs-business"));
            LOGGER.warn("invoke fdd getSealFreeSignUrl execution occurred exception", e.getMessage(), e);
            return responseData;
        }
    }

    /**
     * 检查企业主体和印章的授权情况
     *
     * @param spId                 服务商id
     * @param mainCorpId           主组织id
     * @param rpcCheckSealIds      rpc校验印章号
     * @param corporateId          企业id
     * @param openCorpId           企业开放id
     * @param corporateSealQuery   CorporateSealQuery
     * @param isAuthPage           是否印章授权页面
     * @return {@link Set}<{@link String}>返回状态为正常的印章号
     */
    public static Set<String> checkCOSealAuth(Long spId, Long mainCorpId, Set<String> rpcCheckSealIds, Long corporateId,
                                              String openCorpId, CorporateSealQuery corporateSealQuery, boolean isAuthPage) {
        // 查询印章
        ResponseData sealListResponseData = corporateSealQuery.getSealList(null, corporateId, openCorpId);
        // Unlike getSealFreeSignUrl, a failed seal-list query is thrown as KDBizException carrying
        // the response message, not returned.
        if (ResponseUtil.invokeFail(sealListResponseData)) {
            LOGGER.warn("CorporateSealQuery().getSealList(null) fail");
            throw new KDBizException(sealListResponseData.getMsg());
        }

        // 校验，获取
        // 1. 需要更新签约日期的授权记录authSealUpdDateDyns
        // 2. 返回状态为正常的印章号
        // 3. 未激活印章的授权记录authSealNonuseDyns
        Triple<List<DynamicObject>, Set<String>, List<DynamicObject>> checkCOSealAuthTriple = corporateSealQuery.checkCOSealAuth(sealListResponseData,
                spId, corporateId, mainCorpId, openCorpId, rpcCheckSealIds);

        // 处理要更新的记录
        List<DynamicObject> authSealUpdDateDyns = checkCOSealAuthTriple.getLeft();
        List<DynamicObject> authSealNonuseDyns = checkCOSealAuthTriple.getRight();
        List<DynamicObject> authSealUpdDyns = new ArrayList<>(6);
        // The update list starts with the records whose signing date needs refreshing.
        if(CollectionUtils.isNotEmpty(authSealUpdDateDyns)) {
            authSealUpdDyns.addAll(authSealUpdDateDyns);
            LOGGER.info("更新授权的authSealUpdDateDyns印章信息：{}",
                    authSealUpdDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
        }

        // 印章授权页面加载时，同时更新未激活印章的授权记录
        if(isAuthPage && CollectionUtils.isNotEmpty(authSealNonuseDyns)) {
            authSealUpdDyns.addAll(authSealNonuseDyns);
            LOGGER.info("更新授权的authSealNonuseDyns印章信息：{}",
                    authSealUpdDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
        }

        // All collected records are saved in one batch update; nothing is written when both lists
        // are empty.
        if(CollectionUtils.isNotEmpty(authSealUpdDyns)) {
            LOGGER.info("更新授权的印章信息：{}",
                    authSealUpdDyns.stream().map(item -> item.get("seal.sealid")).collect(Collectors.toSet()));
            HRCSESignDBServiceServiceHelper.eSignSealAuthService.update(authSealUpdDyns.toArray(new DynamicObject[0]));
        }

        // The normal-status seal numbers are returned whether or not any update ran.
        return checkCOSealAuthTriple.getMiddle();
    }
}
