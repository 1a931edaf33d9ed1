/*
 * Finds company seal records and seal authorization rows for an e-sign service provider and legal
 * entity, works out which legal entity numbers an app configuration may sign for, and copies a
 * remote seal image into the platform image file service. Every query goes through the shared
 * HRBaseServiceHelper fields of HRCSESignDBServiceServiceHelper. queryAuthAllSeals is the base for
 * the authorization readers: getAuthAllSeals and getAuthSeals key each row with the three-argument
 * buildFreeSignInfoKey and keep one row per key, and queryAuthAllSealIds reduces the same rows to
 * seal ids. uploadUrl depends on getInputStream to open the remote image, then buffers the bytes
 * so it can read them twice.
 */
package kd.hr.hrcs.bussiness.service.esign.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;
import kd.bos.web.actions.utils.FileTypeUtil;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.DatePattern;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRQFilterHelper;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignCOSealEditPage;
import kd.sdk.annotation.SdkService;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Only static helpers; the logger is the class's only state.
 */
@SdkService(name = "电子签企业印章工具类")
public class HRCSESignCOSealMgrServiceHelper implements ESignCOSealEditPage {

    private static final Log LOGGER = LogFactory.getLog(HRCSESignCOSealMgrServiceHelper.class);

    /**
     * True when at least one seal record matches both the provider and the legal entity, whatever
     * its enable value.
     */
    public static boolean isExistsSeal(Object spId, Object corporateId) {
        QFilter spQFilter = new QFilter("esignsp", QCP.equals, spId);
        QFilter corpQFilter = new QFilter("corporate", QCP.equals, corporateId);
        return HRCSESignDBServiceServiceHelper.eSignCOSealService.isExists(new QFilter[] { spQFilter, corpQFilter });
    }

    /**
     * The number must match a legal entity, because the lookup result is read without a null check
     * before getLong.
     */
    public static Long getCorporateId(String corporateNumber) {
        DynamicObject dynamicObject = HRCSESignDBServiceServiceHelper.hbssLawentityService
            .queryOriginalOne("id", new QFilter("number", QCP.equals, corporateNumber));
        return dynamicObject.getLong("id");
    }

    /**
     * The enable filter keeps only rows whose enable value is "1" or "0", so rows with any other
     * value are left out. Full objects are loaded, not just ids.
     */
    public static DynamicObject[] queryAllSeal(Object spId,
            Object corporateId) {
        QFilter spQFilter = new QFilter("esignsp", QCP.equals, spId);
        QFilter corpQFilter = new QFilter("corporate_id", QCP.equals, corporateId);
        QFilter enableQFilter = new QFilter("enable", QCP.in, new String[] { "1", "0" });
        return HRCSESignDBServiceServiceHelper.eSignCOSealService
            .loadDynamicObjectArray(new QFilter[] { spQFilter, corpQFilter, enableQFilter });
    }

    /**
     * 根据印章类型查询印章
     *
     * @param spId
     *            服务商
     * @param corporateId
     *            企业Id
     * @param sealType
     *            印章类型
     * @return 印章信息
     */
    public static DynamicObject querySealBySealType(Object spId, Object corporateId, String sealType) {
        // Matches on the seal type's number. No enable filter is applied here, unlike the Long
        // overload. A KDBizException is thrown when nothing matches.
        QFilter spQFilter = new QFilter("esignsp", QCP.equals, spId);
        QFilter corpQFilter = new QFilter("corporate", QCP.equals, corporateId);
        QFilter sealTypeQFilter = new QFilter("sealtype.number", QCP.equals, sealType);
        DynamicObject dynamicObject = HRCSESignDBServiceServiceHelper.eSignCOSealService
            .queryOriginalOne(new QFilter[] { spQFilter, corpQFilter, sealTypeQFilter });
        if (dynamicObject == null) {
            throw new KDBizException("please cofig seal");
        }
        return dynamicObject;
    }

    /**
     * Matches on the seal type's id and adds HRQFilterHelper.buildEnable() to the same provider
     * and entity filters. A KDBizException is thrown when nothing matches.
     */
    public static DynamicObject querySealBySealType(Object spId, Object corporateId, Long sealTypeId) {
        QFilter spQFilter = new QFilter("esignsp", QCP.equals, spId);
        QFilter corpQFilter = new QFilter("corporate", QCP.equals, corporateId);
        QFilter sealTypeQFilter = new QFilter("sealtype.id", QCP.equals, sealTypeId);
        QFilter enableQFilter = HRQFilterHelper.buildEnable();
        DynamicObject dynamicObject = HRCSESignDBServiceServiceHelper.eSignCOSealService
                .queryOriginalOne(new QFilter[] { spQFilter, corpQFilter, sealTypeQFilter, enableQFilter });
        if (dynamicObject == null) {
            throw new KDBizException("please cofig seal");
        }
        return dynamicObject;
    }

    /**
     * 获取应用配置的授权法人有效主体法人
     *
     * @param appNumber
     *            应用配置Id
     * @return Pair
     */
    public static Pair<String, Set<String>> getCorporateNumbers(Long spId, String appNumber) {
        // When the app configuration yields a blank main number, the result is ("", empty set) and
        // no authorizations are queried.
        String mainCorporateNumber = HRCSESignAppCfgServiceHelper.getCorporateNumber(appNumber);
        if (StringUtils.isNotBlank(mainCorporateNumber)) {
            // The set holds the main number plus each authorized row's "lawentity.number", and the
            // HashSet drops repeats. For example, main "A" with authorizations for A and B gives
            // ("A", {"A","B"}).
            Set<String> corporateNumbers = new HashSet<>(8);
            corporateNumbers.add(mainCorporateNumber);
            DynamicObjectCollection eSignCOAuthDyns =
                    HRCSESignCOAuthServiceHelper.getCOAuthDyns(spId, appNumber);
            if (ObjectUtils.isNotEmpty(eSignCOAuthDyns)) {
                eSignCOAuthDyns.forEach(item -> corporateNumbers.add(item.getString("lawentity.number")));
            }
            return Pair.of(mainCorporateNumber, corporateNumbers);
        }
        return Pair.of("", new HashSet<>(0));
    }


    /**
     * 将第三方印章图片上传到文件系统
     *
     * @param picFileUrl
     *            印章图片路径
     */
    public static String uploadUrl(String picFileUrl) {
        // Flow: open the URL, read the whole body into memory, work out a file name from the
        // bytes, then upload the same bytes under a unique path and return the URL the file
        // service gives back.
        LOGGER.info("picFileUrl:{}", picFileUrl);
        FileService imageService = FileServiceFactory.getImageFileService();
        // try-with-resources closes the remote stream. The decoded URL is only logged and is never
        // used for the download.
        try (InputStream fis = getInputStream(picFileUrl);) {
            String urlDecodeUrl = URLDecoder.decode(picFileUrl, "UTF-8");
            LOGGER.info("urlDecodeUrl:{}", urlDecodeUrl);
            // The body is buffered once because it is read twice, first for the name check and
            // then for the upload, and a network stream cannot be rewound.
            byte[] imageByteArray = IOUtils.toByteArray(fis);
            LOGGER.warn("fddgetData.length={}", imageByteArray.length);
            String fileName;
            try (InputStream readFileNameInputStream = new ByteArrayInputStream(imageByteArray)) {
                // 原始印章图片名称标识
                fileName = "sealpic.png";
                fileName = FileTypeUtil.getFileRealName(fileName, new BufferedInputStream(readFileNameInputStream));
                LOGGER.info("fileName:{}", fileName);
            }
            try (InputStream curInputStream = new ByteArrayInputStream(imageByteArray);) {
                RequestContext rc = RequestContext.getOrCreate();
                // The path is built from tenant, account, "hrcs" and "sealpic" plus a UUID with
                // its hyphens removed (32 hex characters). Two uploads of the same URL therefore
                // get distinct paths.
                String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), "hrcs",
                        "sealpic" + UUID.randomUUID().toString().replace("-", ""), fileName);
                String uploadUrl = imageService.upload(new FileItem(fileName, path, curInputStream));
                LOGGER.info("uploadUrl:{}", uploadUrl);
                return uploadUrl;
            }
        } catch (IOException ioException) {
            // Any IOException during reading or upload becomes KDBizException "uploadUrl fail".
            // Failures inside getInputStream are already KDBizException and pass through
            // unchanged.
            LOGGER.warn("将第三方图片文件上传到苍穹文件系统失败 uploadUrl={}", ioException.getMessage(), ioException);
            throw new KDBizException("uploadUrl fail");
        }
    }

    /**
     * The caller owns the returned stream and must close it. Only a 3000 ms connect timeout and a
     * User-Agent header are set before the body is opened.
     */
    public static InputStream getInputStream(String netUrl) {
        try {
            URL url = new URL(netUrl);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(3 * 1000);
            conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
            return conn.getInputStream();
        } catch (Exception e) {
            // Every failure, including a non-HTTP URL failing the HttpURLConnection cast, is
            // wrapped with the URL in the message.
            throw new KDBizException(e, new ErrorCode("get InputStream fail", "get InputStream fail, netUrl=" + netUrl));
        }

    }


    /**
     * 获取授权印章单据
     *
     * @param spId
     *            服务商Id
     * @param corporateId
     *            企业Id
     * @param mainCorporateId
     *            应用配置主体企业
     * @return DynamicObject[]
     */
    public static DynamicObject[] queryAuthAllSeals(Long spId, Long corporateId,
            Long mainCorporateId) {
        // Reads seal authorization rows where authcompany is the app configuration's main entity
        // and the authorized seal belongs to corporateId. authstatus is not filtered, so rows of
        // every status come back.
        QFilter spQFilter = new QFilter("esignsp", QCP.equals, spId);
        QFilter authCorpQFilter = new QFilter("authcompany", QCP.equals, mainCorporateId);
        QFilter corpQFilter = new QFilter("seal.corporate.id", QCP.equals, corporateId);
        return HRCSESignDBServiceServiceHelper.eSignSealAuthService
            .loadDynamicObjectArray(new QFilter[] { spQFilter, authCorpQFilter, corpQFilter });
    }

    /**
     * 获取印章授权信息<br />
     * 常规获取示例:<br />
     *      getAuthAllSeals(spId,  corporateId,  mainCorpId,  openCorpId,  businessId);
     * 自注册主体获取:<br />
     *      getAuthAllSeals(spId, corpId, corpId, openCorpId, businessId);
     *
     * @param spId
     *            服务商Id
     * @param corporateId
     *          业务主体
     * @param mainCorpId
     *            应用配置主体企业
     * @param openCorpId
     *            开放接口主体企业
     * @param businessId
     *            业务场景
     * @return Map
     */
    public static Map<String, DynamicObject> getAuthAllSeals(Long spId, Long corporateId,
            Long mainCorpId, String openCorpId, String businessId) {
        // Multiple rows can share a key (same openCorpId, seal id and businessId), and only one
        // row per key is kept.
        DynamicObject[] authedSeals = queryAuthAllSeals(spId, corporateId, mainCorpId);
        Map<String, DynamicObject> dbFreeSignInfos = new HashMap(0);
        if (ArrayUtils.isNotEmpty(authedSeals)) {
            for (DynamicObject authedSeal : authedSeals) {
                String key = buildFreeSignInfoKey(openCorpId, authedSeal.getString("seal.sealid"), businessId);
                // For a repeated key, a null endtime counts as open-ended and wins: a null
                // previous end keeps the previous row, and a null new end replaces a dated one.
                // Otherwise the strictly later end wins, so ends at 100 and 200 ms keep the 200
                // row, and equal ends keep the first row.
                DynamicObject preDyn = dbFreeSignInfos.get(key);
                if (ObjectUtils.isNotEmpty(preDyn)) {
                    Date endDate = authedSeal.getDate("endtime");
                    Date preEndDate = preDyn.getDate("endtime");
                    if (ObjectUtils.isEmpty(preEndDate) || ObjectUtils.isEmpty(endDate)) {
                        if (!ObjectUtils.isEmpty(preEndDate)) {
                            dbFreeSignInfos.put(key, authedSeal);
                        }
                    } else if (endDate.getTime() - preEndDate.getTime() > 0) {
                        dbFreeSignInfos.put(key, authedSeal);
                    }
                } else {
                    dbFreeSignInfos.put(key, authedSeal);
                }
            }
        }
        return dbFreeSignInfos;
    }

    /**
     * 获得指定的授权印章信息
     *
     * @param spId
     *          服务商
     * @param corporateId
     *          公司
     * @param mainCorpId
     *          公司主体
     * @param openCorpId
     *          开放主体
     * @param businessId
     *          签署类型
     * @param targetSealIds
     *          印章列表
     * @return Map<String, DynamicObject>
     */
    public static Map<String, DynamicObject> getAuthSeals(Long spId, Long corporateId,
                                                          Long mainCorpId, String openCorpId,
                                                          String businessId, Set<String> targetSealIds) {
        // An empty or null target set returns an empty map without querying.
        if(CollectionUtils.isEmpty(targetSealIds)) return new HashMap<>(0);
        DynamicObject[] authedSeals = queryAuthAllSeals(spId, corporateId, mainCorpId);
        Map<String, DynamicObject> dbFreeSignInfos = new HashMap<>(0);
        if (ArrayUtils.isNotEmpty(authedSeals)) {
            for (DynamicObject authedSeal : authedSeals) {
                // Rows whose seal id is not requested are skipped before keying. Kept rows go
                // through the same later-or-open-ended endtime rule as getAuthAllSeals.
                if(!targetSealIds.contains(authedSeal.getString("seal.sealid"))) continue;
                String key = buildFreeSignInfoKey(openCorpId, authedSeal.getString("seal.sealid"), businessId);
                DynamicObject preDyn = dbFreeSignInfos.get(key);
                if (ObjectUtils.isNotEmpty(preDyn)) {
                    Date endDate = authedSeal.getDate("endtime");
                    Date preEndDate = preDyn.getDate("endtime");
                    if (ObjectUtils.isEmpty(preEndDate) || ObjectUtils.isEmpty(endDate)) { // 可能有为null的情况
                        if (!ObjectUtils.isEmpty(preEndDate)) {
                            dbFreeSignInfos.put(key, authedSeal);
                        }
                    } else if (endDate.getTime() - preEndDate.getTime() > 0) {
                        dbFreeSignInfos.put(key, authedSeal);
                    }
                } else {
                    dbFreeSignInfos.put(key, authedSeal);
                }
            }
        }
        return dbFreeSignInfos;
    }

    /**
     * 获取授权印章ID
     *
     * @param spId
     *            服务商Id
     * @param corporateId
     *            企业Id
     * @param mainCorporateId
     *            应用配置主体企业
     * @return Set<String>
     */
    public static Set<String> queryAuthAllSealIds(Long spId, Long corporateId,
            Long mainCorporateId) {
        // Repeated authorizations of the same seal collapse to one id, and no matches give an
        // empty set.
        DynamicObject[] authedSeals = queryAuthAllSeals(spId, corporateId, mainCorporateId);
        Set<String> authedSealIds = new HashSet<>(0);
        if (ArrayUtils.isNotEmpty(authedSeals)) {
            authedSealIds = Arrays.stream(authedSeals).map(item -> item.getString("seal.sealid"))
                .collect(Collectors.toSet());
        }
        return authedSealIds;
    }

    /**
     * 统计印章关联的有效授权数
     *
     * @param sealId 印章id
     * @return int
     */
    public static int countAuthSeal(String sealId) {
        // Counts only rows with authstatus "1" for this seal id, across all providers and
        // entities.
        QFilter sealIdQFilter = HRQFilterHelper.buildEql("seal.sealid", sealId);
        QFilter authedQFilter = new QFilter("authstatus", QCP.equals, "1");
        int count = HRCSESignDBServiceServiceHelper.eSignSealAuthService
                .count("hrcs_esignsealauth", new QFilter[]{sealIdQFilter, authedQFilter});
        return count;
    }

    /**
     * Gives "openCorpId&sealId&businessId&start&end", with both dates formatted by the
     * YYYY_MM_DD_PURE pattern. The three strings must be non-null, because String.concat rejects
     * null.
     */
    public static String buildFreeSignInfoKey(String openCorpId, String sealId,
            String businessId, Date startTime, Date endTime) {
        return openCorpId.concat("&").concat(sealId).concat("&").concat(businessId)
            .concat("&")
            .concat(HRDateTimeUtils.format(startTime, DatePattern.YYYY_MM_DD_PURE.getValue()))
            .concat("&")
            .concat(HRDateTimeUtils.format(endTime, DatePattern.YYYY_MM_DD_PURE.getValue()));
    }

    public static String buildFreeSignInfoKey(String openCorpId, String sealId,
            String businessId) {
        // Gives the same key without dates, e.g. ("c1","s9","b2") gives "c1&s9&b2".
        // getAuthAllSeals and getAuthSeals key their maps this way.
        return openCorpId.concat("&").concat(sealId).concat("&").concat(businessId);
    }

    /**
     * 获取印章类型
     */
    public static String getSealTypeName(Long sealTypeId) {
        // Returns null for a null id or when no seal type record exists.
        if (sealTypeId!=null) {
            DynamicObject dynamicObject = HRCSESignDBServiceServiceHelper.hrSealType
                .loadOne(sealTypeId);
            if (dynamicObject != null) {
                return dynamicObject.getString("name");
            }
        }
        return null;
    }

    /**
     * 获取所属主体
     */
    public static String getCorpName(SignReqParam signReqParam) {
        String result = null;
        // A null or zero law entity id returns null. Otherwise the loaded record is read directly,
        // so the id must exist.
        if (signReqParam.getLawEntityId() != null && signReqParam.getLawEntityId()!=0) {
            DynamicObject dynObj =
                    HRCSESignDBServiceServiceHelper.hbssLawentityService.loadOne(signReqParam.getLawEntityId());
            return dynObj.getString("name");
        }else {
            return result;
        }
    }
}
