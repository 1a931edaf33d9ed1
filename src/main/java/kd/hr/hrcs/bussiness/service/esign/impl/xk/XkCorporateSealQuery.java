/*
 * Serves corporate seal queries for the Xk mode. Only the three-argument getSealList does real
 * work. It resolves the legal entity's credit code, calls "querySealList" with an optional
 * single-category filter, and converts each returned seal map into a SealInfo. The remaining
 * operations are fixed responses. The two-argument list and check report success with no data,
 * synData returns false, getSealDetail fails with a localized message, and checkCOSealAuth returns
 * three empty collections. Errors reach callers as ResponseData.invokeFail rather than as
 * exceptions.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.bo.SealInfo;
import kd.hr.hrcs.bussiness.service.esign.res.ResponseData;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Triple;

/**
 * 星空企业印章查询服务实现
 *
 */
public class XkCorporateSealQuery extends XkBaseService implements CorporateSealQuery {

    private static final Log logger = LogFactory.getLog(XkCorporateSealQuery.class);

    @Override
    public ResponseData getSealList(String sealType, String openCorpId) {
        // This overload has no lawEntityId to resolve a credit code from, so it answers with an
        // empty success list instead of calling Xk.
        logger.info("getSealList(2 params): not supported in xk mode, openCorpId={}", openCorpId);
        return ResponseData.success(new ArrayList<>(0));
    }

    @Override
    public ResponseData getSealList(String sealType, Long lawEntityId, String openCorpId) {
        logger.info("getSealList start, sealType={}, lawEntityId={}", sealType, lawEntityId);

        try {
            // 获取统一社会信用代码
            String creditCode = getUniformSocialCreditCode(lawEntityId);
            logger.info("getSealList creditCode={} for lawEntityId={}", creditCode, lawEntityId);

            // 调用星空印章列表查询接口
            Map<String, Object> bizParams = new HashMap<>(4);
            bizParams.put("uniformSocialCreditCode", creditCode);
            // A null or blank sealType leaves out "categoryTypes", so all categories are queried.
            // Otherwise the single type is sent as a one-element list.
            if (StringUtils.isNotBlank(sealType)) {
                bizParams.put("categoryTypes", Collections.singletonList(sealType));
            }

            ApiResult xkResult = invokeXkService("querySealList", bizParams);

            // The same inherited error text is logged and handed to invokeFail as the failure
            // message.
            if (!isSuccess(xkResult)) {
                logger.info("getSealList fail, lawEntityId={}, message={}", lawEntityId, getErrorMessage(xkResult));
                return ResponseData.invokeFail(getErrorMessage(xkResult));
            }

            // 解析返回结果
            Map<String, Object> data = getData(xkResult);
            // Missing data and an empty "sealInfos" both count as success with an empty list, not
            // as a failure.
            if (data == null) {
                logger.info("getSealList success but data is null, lawEntityId={}", lawEntityId);
                return ResponseData.success(new ArrayList<>(0));
            }

            // The cast is unchecked. A "sealInfos" value that is not a list fails with
            // ClassCastException, which the catch block turns into invokeFail.
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> sealInfos = (List<Map<String, Object>>) data.get("sealInfos");
            if (sealInfos == null || sealInfos.isEmpty()) {
                logger.info("getSealList success but sealInfos is empty, lawEntityId={}", lawEntityId);
                return ResponseData.success(new ArrayList<>(0));
            }

            // 转换为 SealInfo 列表
            List<SealInfo> sealInfoList = new ArrayList<>(sealInfos.size());
            for (Map<String, Object> xkSeal : sealInfos) {
                SealInfo sealInfo = new SealInfo();
                // openCorpId comes from the caller, not from the Xk reply, so every seal in one
                // response carries the same value.
                sealInfo.setOpenCorpId(openCorpId);

                Object sealIdObj = xkSeal.get("sealId");
                // sealId is set only for numeric values, truncated via longValue; for example,
                // 12.0 becomes 12. A String id leaves sealId unset.
                if (sealIdObj instanceof Number) {
                    sealInfo.setSealId(((Number) sealIdObj).longValue());
                }

                sealInfo.setSealName((String) xkSeal.get("sealName"));
                // Xk's "categoryType" fills sealType, which is the same field the request filters
                // on through "categoryTypes".
                sealInfo.setSealType((String) xkSeal.get("categoryType"));
                sealInfo.setSealStatus((String) xkSeal.get("sealStatus"));

                sealInfoList.add(sealInfo);
            }

            logger.info("getSealList success, lawEntityId={}, sealCount={}", lawEntityId, sealInfoList.size());
            return ResponseData.success(sealInfoList);

        } catch (Exception e) {
            logger.error("getSealList exception, sealType={}, lawEntityId={}", sealType, lawEntityId, e);
            // The failure text embeds e.getMessage(). When an exception carries no message,
            // String.format writes "null" into the text.
            return ResponseData.invokeFail(String.format(ResManager.loadKDString("查询星空印章列表失败：%s。",
                    "XkCorporateSealQuery_1", "hrmp-hrcs-business"), e.getMessage()));
        }
    }

    @Override
    public boolean synData(ResponseData sealListResponseData, Long spId, Long corporateId, Long eSignAppId,
                           Long mainCorporateId, String openCorpId) {
        // 星空模式暂不支持印章数据同步
        logger.info("synData: {}", ResManager.loadKDString("星空暂不支持印章数据同步。",
                "XkCorporateSealQuery_3", "hrmp-hrcs-business"));
        // false tells the caller that nothing was synchronized.
        return false;
    }

    @Override
    public ResponseData getSealDetail(SealInfo sealInfo) {
        // 星空模式暂不支持印章详情查询
        return ResponseData.invokeFail(ResManager.loadKDString("星空暂不支持印章详情查询。",
                "XkCorporateSealQuery_2", "hrmp-hrcs-business"));
    }

    /**
     * Xk mode makes no remote call here, and eSignAppInfo is not read.
     */
    @Override
    public ResponseData check(ESignAppInfo eSignAppInfo) {
        // 星空模式不做校验，直接返回成功
        return ResponseData.success();
    }

    @Override
    public Triple<List<DynamicObject>, Set<String>, List<DynamicObject>> checkCOSealAuth(
            ResponseData sealListResponseData, Long spId, Long corporateId, Long mainCorporateId,
            String openCorpId, Set<String> checkSealIds) {
        // 星空模式暂不支持印章授权校验
        logger.info("checkCOSealAuth: {}", ResManager.loadKDString("星空暂不支持印章授权校验。",
                "XkCorporateSealQuery_4", "hrmp-hrcs-business"));
        // All three parts of the Triple are freshly created empty collections, whatever the seal
        // list or checkSealIds contain.
        return Triple.of(new ArrayList<>(0), new HashSet<>(0), new ArrayList<>(0));
    }
}
