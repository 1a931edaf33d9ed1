/*
 * Starts an electronic signing task on the Xingkong signing service for an HR contract:
 * createSignFlow builds a nested parameter map, calls the remote createSignTask operation through
 * the inherited invokeXkService, and returns the remote contractId. The builders for Actors, files
 * and signConfigRuleRes each read the contract signing template through
 * HRCSESignConfigServiceHelper.getTplDyo, so template fields such as signtype and sealway decide
 * which person and corp entries appear. Both actor lists use the same actorId values, person and
 * corp, which tie a signer's basicInfo to its signing rules. Any failure during creation deletes
 * the local hrcs_signflow rows for the contract number before the error is rethrown. The other
 * interface methods are stubs that only log and return empty or default results.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.HRCSESignConfigServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignCOSealMgrServiceHelper;

/**
 * 星空签发起签署任务服务
 *
 */
public class XkInitiateSignTask extends XkBaseService implements InitiateSignTask {
    private static final Log logger = LogFactory.getLog(XkInitiateSignTask.class);
    /**
     * Key in the map returned by createSignFlow under which the remote contractId is stored for
     * later steps.
     */
    private static final String KEY_XK_SIGN_TASK_ID = "xk_signTaskId";
    /**
     * Field of the createSignTask response data that carries the remote signing task id.
     */
    private static final String KEY_CONTRACT_ID = "contractId";

    @Override
    public boolean check(ESignAppInfo eSignAppInfo) {
        // Always returns true, so no application settings are checked before a task is created.
        return true;
    }

    @Override
    public HashMap<String, String> uploadDoc(SignReqParam signReqParam) {
        // 星空createSignTask接口直接接收文件URL，无需单独上传
        logger.info("uploadDoc: 星空createSignTask接口直接接收文件URL，无需单独上传");
        // Always empty; the file URLs go into the files list of the createSignTask request, and
        // createSignFlow never reads its fileParams argument.
        return new HashMap(0);
    }

    @Override
    public HashMap<String, String> createSignFlow(SignReqParam signReqParam,
        HashMap<String, String> fileParams, SignRespParam signRespParam) {
        logger.info("createSignFlow start, contractNo={}, lawEntityId={}, autoSign={}",
            signReqParam.getContractNo(), signReqParam.getLawEntityId(), signReqParam.isAutoSign());

        // On success this map holds the task id, under KEY_XK_SIGN_TASK_ID and under the common
        // signTaskId key that the batch-sign lookup reads.
        HashMap<String, String> flowParams = new HashMap<>(4);

        try {
            // 1. 构建 createSignTask 入参
            Map<String, Object> bizParams = buildCreateSignTaskParams(signReqParam);

            // 2. 调用星空签 createSignTask 接口
            ApiResult xkResult = invokeXkService("createSignTask", bizParams, signReqParam.getContractNo());

            // 3. 判断调用是否成功
            if (!isSuccess(xkResult)) {
                String errorMsg = getErrorMessage(xkResult);
                logger.error("createSignFlow fail, contractNo={}, message={}", signReqParam.getContractNo(), errorMsg);
                // This exception is thrown inside the try, so the KDBizException branch below
                // catches it, runs cleanup and rethrows it unchanged.
                throw new KDBizException(String.format(
                    ResManager.loadKDString("发起签署任务失败：%s", "XkInitiateSignTask_3", "hrmp-hrcs-business"),
                    errorMsg));
            }

            // 4. 获取 data 并处理
            Map<String, Object> data = getData(xkResult);
            if (data == null) {
                logger.info("createSignFlow: data is null in response, contractNo={}", signReqParam.getContractNo());
                throw new KDBizException(ResManager.loadKDString("发起签署任务成功但返回数据为空。",
                    "XkInitiateSignTask_2", "hrmp-hrcs-business"));
            }

            // 5. 获取 contractId（签署任务ID）
            String contractId = (String) data.get(KEY_CONTRACT_ID);
            // Both null and empty contractId are rejected, even though the remote call itself
            // reported success.
            if (HRStringUtils.isEmpty(contractId)) {
                logger.info("createSignFlow: contractId is empty in response, contractNo={}", signReqParam.getContractNo());
                throw new KDBizException(ResManager.loadKDString("发起签署任务成功但未返回签署任务ID。",
                    "XkInitiateSignTask_1", "hrmp-hrcs-business"));
            }

            // 6. 保存 xk_signTaskId 到上下文（用于后续任务）
            flowParams.put(KEY_XK_SIGN_TASK_ID, contractId);
            flowParams.put(XkConstants.KEY_SIGN_TASK_ID, contractId);
            logger.info("createSignFlow success, contractNo={}, xk_signTaskId={}",
                signReqParam.getContractNo(), contractId);

            // 7. 尝试获取签署链接
            String signUrl = getSignUrlFromXk(contractId);
            if (!HRStringUtils.isEmpty(signUrl)) {
                signRespParam.setHandSignUrl(signUrl);
                logger.info("createSignFlow: got handSignUrl for contractNo={}", signReqParam.getContractNo());
            }

            return flowParams;

        } catch (KDBizException e) {
            // 已知业务异常，执行清理
            cleanupSignFlow(signReqParam.getContractNo());
            // The business exception is rethrown as is, so its localized message reaches the
            // caller unchanged.
            throw e;
        } catch (Exception e) {
            // Unexpected runtime errors are logged with their stack trace and then wrapped, so
            // callers only ever see KDBizException from this method.
            logger.error("createSignFlow exception, contractNo={}", signReqParam.getContractNo(), e);
            cleanupSignFlow(signReqParam.getContractNo());
            throw new KDBizException(String.format(
                ResManager.loadKDString("发起签署任务异常：%s", "XkInitiateSignTask_4", "hrmp-hrcs-business"),
                e.getMessage()));
        }
    }

    @Override
    public SignRespParam getHandSignUrl(String contractNo, SignReqParam signReqParam) {
        // 星空获取签署链接由 XkObtainSignLink 实现
        logger.info("getHandSignUrl: 星空获取签署链接由XkObtainSignLink实现, contractNo={}", contractNo);
        // Stub that only logs; it returns a response carrying just the contract number.
        return new SignRespParam(contractNo);
    }

    @Override
    public SignRespParam sign(SignReqParam signReqParam, String contractNo) {
        // 星空企业签署由 XkCorpSignTask 实现
        logger.info("sign: 星空企业签署由XkCorpSignTask实现, contractNo={}", contractNo);
        // Stub that only logs; it returns a response carrying just the contract number.
        return new SignRespParam(contractNo);
    }

    @Override
    public SignRespParam getPrevAndDown(SignReqParam signReqParam, String contractNo) {
        // 星空合同预览下载由 XkDownLoadSignFile 实现
        logger.info("getPrevAndDown: 星空合同预览下载由XkDownLoadSignFile实现, contractNo={}", contractNo);
        // Stub that only logs; it returns a response carrying just the contract number.
        return new SignRespParam(contractNo);
    }

    @Override
    public boolean cancel(SignReqParam signReqParam, String contractNo) {
        // 星空撤销签署由 XkCancelSignTask 实现
        logger.info("cancel: 星空撤销签署由XkCancelSignTask实现, contractNo={}", contractNo);
        // Always reports that the cancel did not happen.
        return false;
    }

    @Override
    public Map getSignTaskStatus(SignReqParam signReqParam, String contractNo) {
        // Always returns an empty status map.
        return new HashMap(0);
    }

    /**
     * 多文件合同发起签署
     */
    @Override
    public SignRespParam multFileToSign(SignReqParam signReqParam) {
        // Has no Xingkong-specific handling; it defers entirely to the interface default.
        return InitiateSignTask.super.multFileToSign(signReqParam);
    }

    /**
     * 构建 createSignTask 调用参数
     */
    private Map<String, Object> buildCreateSignTaskParams(SignReqParam signReqParam) {
        // Optional values are added only when non-empty, so the remote side sees a missing key
        // rather than a blank one; Actors, files and signConfigRuleRes are always present, even as
        // empty collections.
        Map<String, Object> bizParams = new HashMap<>(32);

        // 1. 基本信息
        bizParams.put("src_from", "HR");

        // 2. 合同编号
        if (!HRStringUtils.isEmpty(signReqParam.getContractNo())) {
            bizParams.put("transReferenceId", signReqParam.getContractNo());
        }

        // 3. 源表信息
        Map<String, Object> extParam = signReqParam.getExtParam();
        if (extParam != null) {
            // src_formId：源表ID（标识合同来自哪个模块/业务单据）
            Object srcFormId = extParam.get("src_formId");
            // Only non-empty String values are copied; values of any other type are silently
            // dropped.
            if (srcFormId instanceof String && !HRStringUtils.isEmpty((String) srcFormId)) {
                bizParams.put("src_formId", srcFormId);
            }
            // src_formName：源表名称（标识合同来自哪个模块/业务单据）
            Object srcFormName = extParam.get("src_formName");
            if (srcFormName instanceof String && !HRStringUtils.isEmpty((String) srcFormName)) {
                bizParams.put("src_formName", srcFormName);
            }
            // src_billNo：源表单据编号
            Object srcBillNo = extParam.get("src_billNo");
            if (srcBillNo instanceof String && !HRStringUtils.isEmpty((String) srcBillNo)) {
                bizParams.put("src_billNo", srcBillNo);
            }
        }

        // 4. 合同名称
        String billName = signReqParam.getFileName();
        if (!HRStringUtils.isEmpty(billName)) {
            bizParams.put("billname", billName);
        }

        // 5. 操作人信息
        String userPhone = signReqParam.getMobile();
        // The phone comes from the request, or else from the current user's bos_user record; if
        // both are empty, userPhone is left out.
        if (HRStringUtils.isEmpty(userPhone)) {
            userPhone = getCurrentUserPhone();
        }
        if (!HRStringUtils.isEmpty(userPhone)) {
            bizParams.put("userPhone", userPhone);
        }

        String userName = signReqParam.getName();
        // Same fallback for the name, with the current request context's user name as the backup.
        if (HRStringUtils.isEmpty(userName)) {
            userName = getCurrentUserName();
        }
        if (!HRStringUtils.isEmpty(userName)) {
            bizParams.put("userName", userName);
        }

        // 6. 签署截止时间
        String biztimeend = getBizTimeEnd(signReqParam);
        if (!HRStringUtils.isEmpty(biztimeend)) {
            bizParams.put("biztimeend", biztimeend);
        }
        // 7. 统一社会信用代码
        if (signReqParam.getLawEntityId() != null) {
            // A failed credit-code lookup is logged at info level and only leaves the key out;
            // task creation goes on.
            try {
                String creditCode = getUniformSocialCreditCode(signReqParam.getLawEntityId());
                bizParams.put("uniformSocialCreditCode", creditCode);
            } catch (Exception e) {
                logger.info("buildCreateSignTaskParams: get creditCode fail, lawEntityId={}",
                    signReqParam.getLawEntityId(), e);
            }
        }

        // 7.1 自动盖章时获取免签 businessId
        DynamicObject contTplDyoForBizId = HRCSESignConfigServiceHelper.getTplDyo(signReqParam);
        // The template is loaded again here and in each builder below, so they all work from
        // separate reads of the same template.
        String sealwayForBizId = contTplDyoForBizId.getString("sealway"); // 盖章方式: 1-自动盖章
        if ("1".equals(sealwayForBizId)) {
            // 自动盖章需要 businessId
            String freeSignBusinessId = getFreeSignBusinessId(signReqParam.getLawEntityId());
            // With auto sealing and no free-sign businessId, the request is still sent, just
            // without businessId.
            if (!HRStringUtils.isEmpty(freeSignBusinessId)) {
                bizParams.put("businessId", freeSignBusinessId);
            }
        }

        // 8. 签署方列表 Actors
        List<Map<String, Object>> actors = buildActors(signReqParam);
        // Each entry's actorId must match an entry in signConfigRuleRes.actors built below.
        bizParams.put("Actors", actors);

        // 9. 文件列表 files
        List<Map<String, Object>> files = buildFiles(signReqParam);
        bizParams.put("files", files);

        // 10. 签署配置 signConfigRuleRes
        Map<String, Object> signConfigRuleRes = buildSignConfigRuleRes(signReqParam);
        bizParams.put("signConfigRuleRes", signConfigRuleRes);

        logger.info("buildCreateSignTaskParams done, contractNo={}, billName={}, actorsSize={}, filesSize={}",
            signReqParam.getContractNo(), billName, actors.size(), files.size());

        return bizParams;
    }

    /**
     * 获取业务截止时间
     */
    private String getBizTimeEnd(SignReqParam signReqParam) {
        // 优先使用入参中的过期时间
        if (!HRStringUtils.isEmpty(signReqParam.getExpiresTime())) {
            // The caller's expiry string is passed through as is, with no check of its format.
            return signReqParam.getExpiresTime();
        }
        // 默认30天后
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        // The 30L literal keeps the math in long: 30*24*60*60*1000 = 2,592,000,000, which would
        // overflow int (max 2,147,483,647).
        long thirtyDaysLater = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
        return sdf.format(new java.util.Date(thirtyDaysLater));
    }

    /**
     * 构建签署方列表
     */
    private List<Map<String, Object>> buildActors(SignReqParam signReqParam) {
        // Signers are added person first, then corp; signType 3 gives both, and 0 or any unknown
        // value gives an empty list.
        List<Map<String, Object>> actors = new ArrayList<>(4);

        // 获取签署模板配置
        DynamicObject contTplDyo = HRCSESignConfigServiceHelper.getTplDyo(signReqParam);
        String signType = contTplDyo.getString("signtype"); // 签字类型: 0-无需签 1-单用印 2-单签字 3-签字+印章

        // 如果需要个人签字
        if ("2".equals(signType) || "3".equals(signType)) {
            Map<String, Object> personActor = new HashMap<>(8);
            personActor.put("actorId", "person");
            personActor.put("actorType", "2"); // 个人类型

            Map<String, String> basicInfo = new HashMap<>(8);
            // Null or empty values become "", so every basicInfo key is always present for the
            // config's field-name references.
            basicInfo.put("party1st", HRStringUtils.isEmpty(signReqParam.getName()) ? "" : signReqParam.getName());
            basicInfo.put("contactperson1st", HRStringUtils.isEmpty(signReqParam.getName()) ? "" : signReqParam.getName());
            basicInfo.put("phone1st", HRStringUtils.isEmpty(signReqParam.getMobile()) ? "" : signReqParam.getMobile());
            basicInfo.put("email1st", ""); // 邮箱默认为空
            personActor.put("basicInfo", basicInfo);

            actors.add(personActor);
        }

        // 如果需要企业盖章/企业签字/盖骑缝章
        if ("1".equals(signType) || "3".equals(signType)) {
            Map<String, Object> corpActor = new HashMap<>(8);
            corpActor.put("actorId", "corp");
            corpActor.put("actorType", "1"); // 企业类型

            Map<String, String> basicInfo = new HashMap<>(8);
            // 乙方为企业类型，正确获取公司名称
            String corpName = getCorpName(signReqParam);
            basicInfo.put("party2nd", HRStringUtils.isEmpty(corpName) ? "" : corpName);
            // 优先使用 signReqParam 中的联系人和手机号，回退到当前用户
            String contactPerson = signReqParam.getName();
            if (HRStringUtils.isEmpty(contactPerson)) {
                contactPerson = getCurrentUserName();
            }
            String contactPhone = signReqParam.getMobile();
            if (HRStringUtils.isEmpty(contactPhone)) {
                contactPhone = getCurrentUserPhone();
            }
            basicInfo.put("contactperson2nd", HRStringUtils.isEmpty(contactPerson) ? "" : contactPerson);
            basicInfo.put("phone2nd", HRStringUtils.isEmpty(contactPhone) ? "" : contactPhone);
            basicInfo.put("email2nd", ""); // 邮箱默认为空
            corpActor.put("basicInfo", basicInfo);

            actors.add(corpActor);
        }

        return actors;
    }

    /**
     * 构建文件列表
     */
    private List<Map<String, Object>> buildFiles(SignReqParam signReqParam) {
        // With no file paths the list stays empty and is still sent.
        List<Map<String, Object>> files = new ArrayList<>(4);

        List<String> filePathList = signReqParam.getFilePathList();
        List<String> fileNameList = signReqParam.getFileNameList();

        if (filePathList != null && !filePathList.isEmpty()) {
            for (int i = 0; i < filePathList.size(); i++) {
                Map<String, Object> file = new HashMap<>(8);
                String filePath = filePathList.get(i);
                // The name list may be shorter than the path list; paths without a matching name
                // get "".
                String fileName = (fileNameList != null && i < fileNameList.size()) ? fileNameList.get(i) : "";
                String fextName = "";

                // 提取文件扩展名
                if (!HRStringUtils.isEmpty(filePath)) {
                    String urlPath = filePath.split("[?#]", 2)[0];
                    String lastSegment = urlPath.substring(urlPath.lastIndexOf("/") + 1);
                    if (lastSegment.contains(".")) {
                        fextName = lastSegment.substring(lastSegment.lastIndexOf(".") + 1);
                    }
                }

                // 如果文件名不带扩展名，根据文件路径补充
                if (!HRStringUtils.isEmpty(fileName) && !fileName.contains(".") && !HRStringUtils.isEmpty(fextName)) {
                    // For example, name offer with extension pdf becomes offer.pdf; a name that
                    // already holds a dot is left as it is.
                    fileName = fileName + "." + fextName;
                }

                file.put("fileUrl", filePath);
                file.put("fileName", fileName);
                file.put("fextName", fextName);
                files.add(file);
            }
        }

        return files;
    }

    /**
     * 构建签署配置 signConfigRuleRes
     * 从合同签署模板中获取所有签署配置参数
     */
    private Map<String, Object> buildSignConfigRuleRes(SignReqParam signReqParam) {
        Map<String, Object> signConfigRuleRes = new HashMap<>(8);

        // 触达方式
        signConfigRuleRes.put("notifyType", Collections.singletonList("sms"));

        // 获取合同签署模板
        DynamicObject contTplDyo = HRCSESignConfigServiceHelper.getTplDyo(signReqParam);

        // 获取签字类型: 0-无需签 1-单用印 2-单签字 3-签字+印章
        String signType = contTplDyo.getString("signtype");

        // 从模板中获取各配置参数
        // 个人关键字（签字类型）
        String personKeyword = contTplDyo.getString("keyworddouble");
        // 企业关键字（普通用印）
        String corpKeyword = contTplDyo.getString("keyword");
        // 跨页签署
        boolean acrossPageSign = contTplDyo.getBoolean("acrosspagesign");
        // 个人签字方式
        String personSignMethod = convertSignMethod(contTplDyo.getString("personsignway"));
        // 阅读到页尾开启签署
        boolean readingToEnd = contTplDyo.getBoolean("lastpageflag");
        // 签署前阅读时间控制
        boolean readTimeflag = contTplDyo.getBoolean("readtimeflag");
        // readingTime is sent only when readtimeflag is on and the value is neither empty nor "0";
        // it stays a string.
        String readingTime = null;
        if (readTimeflag) {
            String rt = contTplDyo.getString("readingtime");
            if (!HRStringUtils.isEmpty(rt) && !"0".equals(rt)) {
                readingTime = rt;
            }
        }
        // 签署意愿设置
        List<String> signWillingness = null;
        // signidea is a comma list, and empty segments are dropped, e.g. "1,,2" gives [1, 2];
        // segments are not trimmed.
        String signIdea = contTplDyo.getString("signidea");
        if (!HRStringUtils.isEmpty(signIdea)) {
            signWillingness = new ArrayList<>();
            String[] ideaArr = signIdea.split(",");
            for (String idea : ideaArr) {
                if (!HRStringUtils.isEmpty(idea)) {
                    signWillingness.add(idea);
                }
            }
        }

        // Left empty when signType is neither 1, 2 nor 3, matching the empty Actors list.
        List<Map<String, Object>> configActors = new ArrayList<>(4);

        // 个人签署配置
        if ("2".equals(signType) || "3".equals(signType)) {
            Map<String, Object> personConfig = new HashMap<>(16);
            // Must equal the actorId used in buildActors so the rules apply to that signer.
            personConfig.put("actorId", "person");
            // 动态字段名：个人 party1st/contactperson1st/phone1st/email1st
            personConfig.put("actorName", "party1st");
            personConfig.put("actorContactPerson", "contactperson1st");
            personConfig.put("actorPhone", "phone1st");
            personConfig.put("actorEmail", "email1st"); // 邮箱字段名（个人）
            // Person and corp both get signOrder 1.
            personConfig.put("signOrder", 1);
            personConfig.put("keywordPositionSeal", true);
            // 关键字：从模板获取，为空时取默认值
            personConfig.put("keyword", HRStringUtils.isEmpty(personKeyword) ? "甲方签字" : personKeyword);
            personConfig.put("managerSignSeal", false);
            personConfig.put("onlyManagerSign", false);
            personConfig.put("crossPageSeal", false);
            personConfig.put("signMethod", personSignMethod);

            // 签署意愿设置
            if (signWillingness != null && !signWillingness.isEmpty()) {
                personConfig.put("signWillingness", signWillingness);
            }

            personConfig.put("readingToEnd", readingToEnd);
            if (readingTime != null) {
                personConfig.put("readingTime", readingTime);
            }

            configActors.add(personConfig);
        }

        // 企业盖章配置
        if ("1".equals(signType) || "3".equals(signType)) {
            Map<String, Object> corpConfig = new HashMap<>(16);
            corpConfig.put("actorId", "corp");
            // 动态字段名：企业 party2nd/contactperson2nd/phone2nd/email2nd
            corpConfig.put("actorName", "party2nd");
            corpConfig.put("actorContactPerson", "contactperson2nd");
            corpConfig.put("actorPhone", "phone2nd");
            corpConfig.put("actorEmail", "email2nd"); // 邮箱字段名（企业）
            corpConfig.put("signOrder", 1);
            corpConfig.put("keywordPositionSeal", true);
            // 关键字：从模板获取，为空时取默认值
            corpConfig.put("keyword", HRStringUtils.isEmpty(corpKeyword) ? "乙方签字" : corpKeyword);
            corpConfig.put("managerSignSeal", false);
            corpConfig.put("onlyManagerSign", false);
            // 跨页签署
            corpConfig.put("crossPageSeal", acrossPageSign);
            // A seal position is sent only when cross-page sealing is on.
            if (acrossPageSign) {
                corpConfig.put("crossPageSealPosition", 100);
            }
            corpConfig.put("blockHere", true);

            // 自动盖章：当 sealway 为 1 时启用
            boolean isAutoSeal = "1".equals(contTplDyo.getString("sealway"));
            if (isAutoSeal) {
                corpConfig.put("requestVerifyFree", true);

                // 获取印章类型编号，然后查询对应签章ID
                String sealTypeNumber = getSealTypeNumber(contTplDyo);
                // sealTypeNumber is null when the template has no seal type or no enum entry
                // matches.
                String sealId = getSealIdByCategoryType(signReqParam.getLawEntityId(), sealTypeNumber);
                if (HRStringUtils.isEmpty(sealId)) {
                    // 未匹配到时不限印章类型再查一次
                    sealId = getSealIdByCategoryType(signReqParam.getLawEntityId(), null);
                }
                if (!HRStringUtils.isEmpty(sealId)) {
                    corpConfig.put("sealId", sealId);
                }
            }
            // 法人章
            boolean legalRepSeal = contTplDyo.getBoolean("corporateseal");
            // Always sent; the keyword and seal id are added only when it is true.
            corpConfig.put("legalRepSeal", legalRepSeal);
            if (legalRepSeal) {
                String legalRepSealKeyword = contTplDyo.getString("legalsealkey");
                corpConfig.put("legalRepSealKeyword",
                    HRStringUtils.isEmpty(legalRepSealKeyword) ? "法定代表人签字" : legalRepSealKeyword);
                // 自动盖章时，查询法定代表人印章的签章ID（1060_S）
                if (isAutoSeal) {
                    // Legal-representative seal ids are looked up only for auto sealing.
                    String legalRepSealId = getSealIdByLegalRepType(signReqParam.getLawEntityId());
                    if (!HRStringUtils.isEmpty(legalRepSealId)) {
                        corpConfig.put("legalRepSealSealId", legalRepSealId);
                    }
                }
            }
            // 盖章日期
            boolean dateSignSeal = contTplDyo.getBoolean("isshowdate");
            // Always sent, true or false, from the template's isshowdate flag.
            corpConfig.put("dateSignSeal", dateSignSeal);

            configActors.add(corpConfig);
        }

        signConfigRuleRes.put("actors", configActors);

        return signConfigRuleRes;
    }

    /**
     * 从星空签获取签署链接
     *
     * @param signTaskId 签署任务ID（contractId）
     * @return 签署链接URL
     */
    private String getSignUrlFromXk(String signTaskId) {
        // Never throws: every failure, including a ClassCastException on a non-String signUrl,
        // ends in a logged null.
        try {
            Map<String, Object> bizParams = new HashMap<>(4);
            bizParams.put("signTaskId", signTaskId);

            ApiResult result = invokeXkService("getSignTaskUrl", bizParams);

            if (!isSuccess(result)) {
                logger.info("getSignUrlFromXk fail, signTaskId={}, message={}", signTaskId, getErrorMessage(result));
                return null;
            }

            Object data = result.getData();
            if (data == null) {
                logger.info("getSignUrlFromXk: data is null, signTaskId={}", signTaskId);
                return null;
            }

            // 从 data 中获取 signUrl
            if (data instanceof Map) {
                // Map data is read directly; any other object goes through the fallbacks below.
                return (String) ((Map<?, ?>) data).get("signUrl");
            }
            // 尝试其他方式获取 signUrl
            try {
                // Reflection lets a typed data object with a getSignUrl getter be read without
                // depending on its class.
                Method getSignUrl = data.getClass().getMethod("getSignUrl");
                Object signUrl = getSignUrl.invoke(data);
                return signUrl != null ? signUrl.toString() : null;
            } catch (NoSuchMethodException e) {
                // 尝试从 JSON 对象获取
                String json = com.alibaba.fastjson.JSON.toJSONString(data);
                com.alibaba.fastjson.JSONObject jsonObj = com.alibaba.fastjson.JSON.parseObject(json);
                return jsonObj != null ? jsonObj.getString("signUrl") : null;
            }
        } catch (Exception e) {
            logger.error("getSignUrlFromXk exception, signTaskId={}", signTaskId, e);
            return null;
        }
    }

    /**
     * 转换签署方式（合同模板的个人签字方式 -> 星空签的签字方式）
     * 合同模板:个人签字方式(1-手写签字 2-标准签名 3-AI签名 4-不限)
     * 星空签:签署方式(handwrite-手写签名，standard-标准签名，aihandwrite-AI笔锋签名，unlimited-不限)
     *
     * @param personsignway 个人签字方式
     * @return 星空签签字方式
     */
    private String convertSignMethod(String personsignway) {
        // A null or empty template value means unlimited.
        if (HRStringUtils.isEmpty(personsignway)) {
            return "unlimited";
        }
        // 模板值可能是多选，按 4、1、2、3 的优先级取值
        if (personsignway.contains("4")) {
            return "unlimited";
        } else if (personsignway.contains("1")) {
            return "handwrite";
        } else if (personsignway.contains("2")) {
            return "standard";
        } else if (personsignway.contains("3")) {
            return "aihandwrite";
        }
        // Values holding none of 1 to 4 also map to unlimited.
        return "unlimited";
    }

    /**
     * 获取印章类型编号（从contsigntpl.sealtypeid.id反查SealTypeMappingEnum）
     *
     * @param contTplDyo 合同签署模板
     * @return 印章类型编号，未找到返回null
     */
    private String getSealTypeNumber(DynamicObject contTplDyo) {
        try {
            // 0 means the template has no seal type, so no type number is looked up.
            long sealTypeId = contTplDyo.getLong("sealtypeid.id");
            if (sealTypeId == 0) {
                return null;
            }
            // 遍历 SealTypeMappingEnum 找到 sealtypeId 对应的 sealTypeId
            for (String typeNumber : SealTypeMappingEnum.getAllSealTypes()) {
                Long enumSealTypeId = SealTypeMappingEnum.getSealTypeId(typeNumber);
                // The Long is unboxed here, so this compares values, not object identity; the
                // first matching type number wins.
                if (enumSealTypeId != null && enumSealTypeId == sealTypeId) {
                    return typeNumber;
                }
            }
            logger.info("getSealTypeNumber: no matching sealType for id={}", sealTypeId);
        } catch (Exception e) {
            // Any failure is logged and gives null, so the caller falls back to an unrestricted
            // seal lookup.
            logger.info("getSealTypeNumber: exception", e);
        }
        return null;
    }

    /**
     * 清理签署流程数据
     *
     * @param contractNo 合同编号
     */
    private void cleanupSignFlow(String contractNo) {
        // With no contract number nothing is deleted, since billno could not be matched.
        if (HRStringUtils.isEmpty(contractNo)) {
            return;
        }
        try {
            // 查找并删除签署流程记录
            QFilter filter = new QFilter("billno", "=", contractNo);
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_signflow");
            // Deletes every hrcs_signflow row with this billno; errors are logged and swallowed so
            // the caller's original exception is the one that propagates.
            helper.deleteByFilter(new QFilter[]{filter});
            logger.info("cleanupSignFlow: deleted signFlow for contractNo={}", contractNo);
        } catch (Exception e) {
            logger.error("cleanupSignFlow: failed to delete signFlow, contractNo={}", contractNo, e);
        }
    }

    /**
     * 获取公司名称（乙方）
     *
     * @param signReqParam 签署参数
     * @return 公司名称
     */
    private String getCorpName(SignReqParam signReqParam) {
        // Returns "" for a null request or a missing law entity, and also when the helper throws.
        if (signReqParam == null || signReqParam.getLawEntityId() == null) {
            return "";
        }
        try {
            return HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam);
        } catch (Exception e) {
            logger.info("getCorpName fail, lawEntityId={}", signReqParam.getLawEntityId(), e);
            return "";
        }
    }

    /**
     * 根据法定代表人印章类型查询签章ID
     * sealtypeId: 1060_S = 法定代表人章
     *
     * @param lawEntityId 法律实体ID
     * @return 签章ID
     */
    private String getSealIdByLegalRepType(Long lawEntityId) {
        // Same lookup as for company seals, fixed to the type documented above.
        return getSealIdByCategoryType(lawEntityId, "1060_S");
    }

    /**
     * 获取当前用户手机号
     *
     * @return 手机号
     */
    private String getCurrentUserPhone() {
        long userId = RequestContext.get().getCurrUserId();
        // Loads only the phone field; returns null when there is no user row.
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "phone", new QFilter[]{new QFilter("id", "=", userId)});
        return user != null ? user.getString("phone") : null;
    }

    /**
     * 获取当前用户姓名
     *
     * @return 用户姓名
     */
    private String getCurrentUserName() {
        // The name comes from the request context, not from the bos_user record used for the
        // phone.
        return RequestContext.get().getUserName();
    }
}
