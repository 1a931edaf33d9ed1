/*
 * Abolishes a signing task on the remote Xk service and sets up its replacement under a new
 * contract number. abolish reads the old task id from the previous flow record's ext map and
 * checks the request. It saves a new sign file and flow record, then builds the request: files,
 * Actors and a signConfigRuleRes derived from the contract template. It calls "abolishSignTask"
 * through the inherited invokeXkService and stores the returned task id in the new flow record's
 * ext map. Last, it asks for a sign URL for that task. The new records are written before the
 * remote call, so a rejected call still leaves them saved.
 */
package kd.hr.hrcs.bussiness.service.esign.impl.xk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.result.ApiResult;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.HRCSESignConfigServiceHelper;
import kd.hr.hrcs.bussiness.service.esign.SignFileService;
import kd.hr.hrcs.bussiness.service.esign.SignFlowService;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.impl.fadada.enu.SealTypeMappingEnum;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignCOSealMgrServiceHelper;

/**
 * <p>
 * 星空电子签-作废签署实现类
 * <p>
 * 关键参数：
 * - signTaskId 使用签批流程 extMap 中的 key=xk_signTaskId 获取
 * - 作废后返回 data.abolishedSignTaskId 作为新的 signTaskId
 * <p>
 * 作废成功后调用查询签署任务URL接口重新获取 handSignUrl
 */
public class XkDisuseSignTask extends XkBaseService implements DisuseSignTask {

    private static final Log logger = LogFactory.getLog(XkDisuseSignTask.class);

    /**
     * 原签署任务ID Key（用于从 extMap 中获取）
     */
    private static final String KEY_XK_SIGN_TASK_ID = "xk_signTaskId";

    /**
     * Throws KDBizException when any of these is missing: the old flow record, its task id, the
     * request, the response data or the new task id. A missing sign URL does not throw.
     */
    @Override
    public SignRespParam abolish(String preContractNo, SignReqParam signReqParam) {
        // signReqParam is logged with a null guard because it is checked only later, after the
        // flow lookup.
        logger.info("abolish start, preContractNo={}, lawEntityId={}", preContractNo,
            signReqParam != null ? signReqParam.getLawEntityId() : null);

        // 1. 从签批流程表中获取原签署任务ID
        SignFlowService signFlowService = new SignFlowService();
        // The previous contract number has to resolve to an existing flow record, because that
        // record holds the task id needed for the abolish request.
        DynamicObject flowSignDyn = signFlowService.queryOneByNo(preContractNo);
        if (flowSignDyn == null) {
            logger.info("abolish: signFlow not found, preContractNo={}", preContractNo);
            throw new KDBizException(ResManager.loadKDString("未找到原签署流程记录，无法执行作废操作。",
                "XkDisuseSignTask_2", "hrmp-hrcs-business"));
        }

        // 从 extMap 中获取 xk_signTaskId
        Map<String, String> signFlowExtMap = signFlowService.getExtMap(flowSignDyn);
        // A null ext map is treated the same as a map without the key, so both reach the empty-id
        // error below.
        String signTaskId = (signFlowExtMap != null) ? signFlowExtMap.get(KEY_XK_SIGN_TASK_ID) : null;

        // extMap 中没找到时无法作废
        if (HRStringUtils.isEmpty(signTaskId)) {
            logger.info("abolish: xk_signTaskId is empty, preContractNo={}, extMap={}",
                preContractNo, signFlowExtMap);
            throw new KDBizException(ResManager.loadKDString("原签署流程中未找到星空签署任务ID，无法执行作废操作。",
                "XkDisuseSignTask_3", "hrmp-hrcs-business"));
        }

        // 2. 校验签署请求参数
        if (signReqParam == null) {
            logger.info("abolish: signReqParam is null, preContractNo={}", preContractNo);
            throw new KDBizException(ResManager.loadKDString("签署请求参数不能为空。",
                "XkDisuseSignTask_7", "hrmp-hrcs-business"));
        }

        // 3. 提取作废原因（可选）
        String reason = null;
        Map<String, Object> extParam = signReqParam.getExtParam();
        if (extParam != null) {
            Object reasonObj = extParam.get("reason");
            // Only a non-empty String counts as a reason; other types and blank strings leave
            // reason null, and then buildAbolishParams leaves the key out.
            if (reasonObj instanceof String && !HRStringUtils.isEmpty((String) reasonObj)) {
                reason = (String) reasonObj;
            }
        }

        logger.info("abolish: signTaskId={}, preContractNo={}", signTaskId, preContractNo);

        // 4. 保存新的签署文件记录
        SignFileService signFileService = new SignFileService();
        // saveSignFile returns the contract number that both new records and the response use from
        // here on.
        String newContractNo = signFileService.saveSignFile(signReqParam, preContractNo);
        // Setting the contract number before building the request means transReferenceId carries
        // the new number, not preContractNo.
        signReqParam.setContractNo(newContractNo);

        // 5. 保存新的签批流程记录
        SignFlowService signFlowServiceForSave = new SignFlowService();
        // This instance is kept so the ext map of the same new flow record can be updated once the
        // remote call returns.
        signFlowServiceForSave.saveSignFlow(signReqParam, newContractNo);

        // 6. 构建作废请求参数
        Map<String, Object> bizParams = buildAbolishParams(signTaskId, signReqParam, reason);

        // 7. 调用星空电子签作废接口
        ApiResult xkResult = invokeXkService("abolishSignTask", bizParams, preContractNo);

        // 8. 解析作废返回结果
        if (!isSuccess(xkResult)) {
            // By this point the new file and flow records are already saved, so this exception
            // does not undo them.
            String errorMsg = getErrorMessage(xkResult);
            logger.error("abolish fail, preContractNo={}, message={}", preContractNo, errorMsg);
            throw new KDBizException(String.format(
                ResManager.loadKDString("作废签署任务失败，原因：%s",
                    "XkDisuseSignTask_4", "hrmp-hrcs-business"), errorMsg));
        }

        // A successful response without a data map is rejected, because the new task id can only
        // come from it.
        Map<String, Object> data = getData(xkResult);
        if (data == null) {
            logger.info("abolish: data is null in response, preContractNo={}", preContractNo);
            throw new KDBizException(ResManager.loadKDString("作废签署任务返回数据为空。",
                "XkDisuseSignTask_5", "hrmp-hrcs-business"));
        }

        // 9. 获取新的签署任务ID
        String abolishedSignTaskId = (String) data.get("abolishedSignTaskId");
        if (HRStringUtils.isEmpty(abolishedSignTaskId)) {
            logger.info("abolish: abolishedSignTaskId is empty, preContractNo={}", preContractNo);
            throw new KDBizException(ResManager.loadKDString("作废签署任务返回的新任务ID为空。",
                "XkDisuseSignTask_6", "hrmp-hrcs-business"));
        }

        logger.info("abolish success, preContractNo={}, abolishedSignTaskId={}", preContractNo,
            abolishedSignTaskId);

        // 10. 将新的 signTaskId 存入签批流程表的 extMap
        HashMap<String, String> flowExtParams = new HashMap<>(4);
        // Storing the id under xk_signTaskId means a later abolish on newContractNo finds this
        // task, so abolish calls can chain.
        flowExtParams.put(KEY_XK_SIGN_TASK_ID, abolishedSignTaskId);
        // 同时在通用 signTaskId key 中保存
        flowExtParams.put("signTaskId", abolishedSignTaskId);
        // The ext map is keyed by newContractNo, so the id lands on the flow record saved in step
        // 5, not on the old one.
        signFlowServiceForSave.saveExtMap(newContractNo, flowExtParams);

        // 11. 构建返回结果（作废成功后重新获取 handSignUrl）
        SignRespParam signRespParam = new SignRespParam(newContractNo);

        // 调用接口查询新签署任务的 handSignUrl
        String handSignUrl = getSignUrlFromXk(abolishedSignTaskId);
        if (!HRStringUtils.isEmpty(handSignUrl)) {
            signRespParam.setHandSignUrl(handSignUrl);
        }

        // Only whether a URL was obtained is logged, not the URL itself.
        logger.info("abolish done, preContractNo={}, newContractNo={}, handSignUrl={}",
            preContractNo, newContractNo, HRStringUtils.isEmpty(handSignUrl) ? "null" : "obtained");

        return signRespParam;
    }

    // ==================== 作废参数构建 ====================

    /**
     * 构建作废签署任务的请求参数
     * <p>
     * 请求参数结构：
     * {
     * "src_from": "HR",
     * "transReferenceId": "",
     * "signTaskId": "",
     * "biztimeend": "",
     * "uniformSocialCreditCode": "",
     * "reason": "",
     * "userPhone": "",
     * "userName": "",
     * "Actors": [...],
     * "signConfigRuleRes": {...},
     * "files": [...],
     * "businessId": ""
     * }
     *
     * @param signTaskId 原签署任务ID
     * @param signReqParam 签署请求参数
     * @param reason 作废原因
     * @return 作废请求参数
     */
    private Map<String, Object> buildAbolishParams(String signTaskId, SignReqParam signReqParam,
                                                   String reason) {
        // Optional values (transReferenceId, reason, userPhone, userName, businessId, files) are
        // added only when non-empty. signTaskId, biztimeend, uniformSocialCreditCode, Actors and
        // signConfigRuleRes are always present.
        Map<String, Object> bizParams = new HashMap<>(32);

        // 1. 基础信息
        bizParams.put("src_from", "HR");

        // 2. 传递引用编码
        if (!HRStringUtils.isEmpty(signReqParam.getContractNo())) {
            // After abolish has run step 4, this holds the new contract number.
            bizParams.put("transReferenceId", signReqParam.getContractNo());
        }

        // 3. 请求签署任务编码（从 extMap xk_signTaskId 中获取）
        bizParams.put("signTaskId", signTaskId);

        // 4. 业务处理截止时间
        String biztimeend = getBizTimeEnd(signReqParam);
        // Always set: a default deadline is generated when the request gives none.
        bizParams.put("biztimeend", biztimeend);

        // 5. 统一社会信用代码
        String creditCode = getUniformSocialCreditCode(signReqParam.getLawEntityId());
        // Put without an emptiness check, unlike the optional fields, so whatever the inherited
        // lookup returns is sent as is.
        bizParams.put("uniformSocialCreditCode", creditCode);

        // 6. 作废原因（可选）
        if (!HRStringUtils.isEmpty(reason)) {
            bizParams.put("reason", reason);
        }

        // 7. 发送人电话（可选）
        if (!HRStringUtils.isEmpty(signReqParam.getMobile())) {
            bizParams.put("userPhone", signReqParam.getMobile());
        }

        // 8. 用户名（可选）
        if (!HRStringUtils.isEmpty(signReqParam.getName())) {
            bizParams.put("userName", signReqParam.getName());
        }

        // 9. 业务数据id
        String freeSignBusinessId = getFreeSignBusinessId(signReqParam.getLawEntityId());
        // The business id is looked up by law entity through an inherited helper and left out when
        // it is empty.
        if (!HRStringUtils.isEmpty(freeSignBusinessId)) {
            bizParams.put("businessId", freeSignBusinessId);
        }

        // 10. 签署文件
        List<Map<String, Object>> files = buildFiles(signReqParam);
        // An empty list is not sent, so a request without file paths has no files key at all.
        if (!files.isEmpty()) {
            bizParams.put("files", files);
        }

        // 11. 签署人列表
        List<Map<String, Object>> actors = buildActors(signReqParam);
        // Actors is always put, even as an empty list when the template signtype is not "1", "2"
        // or "3".
        bizParams.put("Actors", actors);

        // 12. 签署规则信息
        Map<String, Object> signConfigRuleRes = buildSignConfigRuleRes(signReqParam);
        bizParams.put("signConfigRuleRes", signConfigRuleRes);

        // files.size() is safe here because buildFiles never returns null.
        logger.info("buildAbolishParams done, contractNo={}, actorsSize={}, filesSize={}",
            signReqParam.getContractNo(), actors.size(), files.size());

        return bizParams;
    }

    /**
     * 获取业务处理截止时间
     * <p>
     * 时间格式：yyyy-MM-dd HH:mm:ss.S
     *
     * @param signReqParam 签署请求参数
     * @return 业务处理截止时间
     */
    private String getBizTimeEnd(SignReqParam signReqParam) {
        // 优先从 signReqParam 中获取签署截止时间
        if (!HRStringUtils.isEmpty(signReqParam.getExpiresTime())) {
            // A caller-supplied deadline is passed through unchanged, not parsed or reformatted.
            return signReqParam.getExpiresTime();
        }
        // 为空时，默认 30 天后
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        // The long literal 30L keeps the product in long: 30*24*60*60*1000 = 2,592,000,000, which
        // would overflow int (max 2,147,483,647).
        long thirtyDaysLater = System.currentTimeMillis() + 30L * 24 * 60 * 60 * 1000;
        return sdf.format(new Date(thirtyDaysLater));
    }

    // ==================== 签署文件构建 ====================

    /**
     * 构建签署文件列表
     *
     * @param signReqParam 签署请求参数
     * @return 文件列表
     */
    private List<Map<String, Object>> buildFiles(SignReqParam signReqParam) {
        List<Map<String, Object>> files = new ArrayList<>(4);

        // The path and name lists are paired by index; the path list drives the loop, so extra
        // names are ignored.
        List<String> filePathList = signReqParam.getFilePathList();
        List<String> fileNameList = signReqParam.getFileNameList();

        if (filePathList == null || filePathList.isEmpty()) {
            return files;
        }

        for (int i = 0; i < filePathList.size(); i++) {
            Map<String, Object> file = new HashMap<>(8);

            String filePath = filePathList.get(i);
            // A missing or shorter name list yields an empty name for that index.
            String fileName = (fileNameList != null && i < fileNameList.size()) ? fileNameList
                .get(i) : "";

            // 从文件路径推断文件扩展名
            String fextName = "";
            if (!HRStringUtils.isEmpty(filePath)) {
                // The extension is the text after the last dot of the path's last segment, query
                // and fragment left out, e.g. "files/offer.pdf?t=1" gives "pdf"; no dot gives "".
                String urlPath = filePath.split("[?#]", 2)[0];
                String lastSegment = urlPath.substring(urlPath.lastIndexOf("/") + 1);
                if (lastSegment.contains(".")) {
                    fextName = lastSegment.substring(lastSegment.lastIndexOf(".") + 1);
                }
            }

            // 确保 fileName 包含扩展名
            if (!HRStringUtils.isEmpty(fileName) && !fileName.contains(".") && !HRStringUtils
                .isEmpty(fextName)) {
                // A name without a dot gets the path's extension appended, e.g. "offer" with path
                // "x/offer.pdf" becomes "offer.pdf". A name that already has a dot, an empty name
                // or an empty extension stays unchanged.
                fileName = fileName + "." + fextName;
            }

            file.put("fileUrl", filePath);
            file.put("fileName", fileName);
            file.put("fextName", fextName);

            files.add(file);
        }

        return files;
    }

    // ==================== Actors 构建 ====================

    /**
     * 构建签署人列表
     * <p>
     * 根据合同模板 signtype 确定签署方类型：
     * - signtype=1：企业（actorType=1）
     * - signtype=2：个人（actorType=2）
     * - signtype=3：个人（actorType=2） + 企业（actorType=1）
     *
     * @param signReqParam 签署请求参数
     * @return Actors 列表
     */
    private List<Map<String, Object>> buildActors(SignReqParam signReqParam) {
        List<Map<String, Object>> actors = new ArrayList<>(4);

        // The contract template is resolved from the request here and again in
        // buildSignConfigRuleRes; both must see the same signtype so the two actor lists match.
        DynamicObject contTplDyo = HRCSESignConfigServiceHelper.getTplDyo(signReqParam);
        // signtype "3" yields two entries, the person first and the corp second; any other value
        // outside "1" to "3" yields none.
        String signType = contTplDyo.getString("signtype");

        // 个人签署人（signtype=2 或 3）
        if ("2".equals(signType) || "3".equals(signType)) {
            Map<String, Object> personActor = new HashMap<>(8);
            // actorId "person" and "corp" must equal the actorId values in signConfigRuleRes,
            // which is how each rule entry finds its signer.
            personActor.put("actorId", "person");
            personActor.put("actorType", "2");

            Map<String, String> basicInfo = new HashMap<>(8);
            // The party1st, contactperson1st and similar keys are the names that signConfigRuleRes
            // refers to through actorName, actorContactPerson, actorPhone and actorEmail.
            basicInfo.put("party1st", HRStringUtils.isEmpty(signReqParam.getName()) ? "" :
                signReqParam.getName());
            basicInfo.put("contactperson1st", HRStringUtils.isEmpty(signReqParam.getName()) ? "" :
                signReqParam.getName());
            basicInfo.put("phone1st", HRStringUtils.isEmpty(signReqParam.getMobile()) ? "" :
                signReqParam.getMobile());
            basicInfo.put("email1st", "");
            personActor.put("basicInfo", basicInfo);

            actors.add(personActor);
        }

        // 企业签署人（signtype=1 或 3）
        if ("1".equals(signType) || "3".equals(signType)) {
            Map<String, Object> corpActor = new HashMap<>(8);
            corpActor.put("actorId", "corp");
            corpActor.put("actorType", "1");

            Map<String, String> basicInfo = new HashMap<>(8);
            // The corp name is looked up by law entity and comes back as "" on any failure, so the
            // actor is still built.
            String corpName = getCorpName(signReqParam);
            basicInfo.put("party2nd", HRStringUtils.isEmpty(corpName) ? "" : corpName);
            basicInfo.put("contactperson2nd", HRStringUtils.isEmpty(signReqParam.getName()) ? "" :
                signReqParam.getName());
            basicInfo.put("phone2nd", HRStringUtils.isEmpty(signReqParam.getMobile()) ? "" :
                signReqParam.getMobile());
            basicInfo.put("email2nd", "");
            corpActor.put("basicInfo", basicInfo);

            actors.add(corpActor);
        }

        return actors;
    }

    // ==================== signConfigRuleRes 构建 ====================

    /**
     * 解析签署意愿方式，从合同模板 signidea 字段（逗号分隔格式）解析为 List<String>。
     *
     * @param signIdea 签署意愿配置字符串（逗号分隔）
     * @return 签署意愿方式列表，为空时返回 null
     */
    private List<String> parseVerifyMethods(String signIdea) {
        // Returns null rather than an empty list so the caller can leave signWillingness out
        // entirely.
        if (HRStringUtils.isEmpty(signIdea)) {
            return null;
        }
        List<String> methods = new ArrayList<>(4);
        // Entries are trimmed and blank ones dropped, e.g. "a, ,b " gives [a, b]; "," alone gives
        // an empty list and so null.
        for (String s : signIdea.split(",")) {
            if (!HRStringUtils.isEmpty(s.trim())) {
                methods.add(s.trim());
            }
        }
        return methods.isEmpty() ? null : methods;
    }

    /**
     * 构建签署规则信息
     * <p>
     * 根据合同模板中的签署规则配置，动态组装 signConfigRuleRes：
     * 1. notifyType：短信通知
     * 2. actors：签署人配置列表
     *
     * @param signReqParam 签署请求参数
     * @return 签署规则信息
     */
    private Map<String, Object> buildSignConfigRuleRes(SignReqParam signReqParam) {
        // Each configActors entry refers to the basicInfo key names built in buildActors, not to
        // the values.
        Map<String, Object> signConfigRuleRes = new HashMap<>(8);

        // ===== 通知方式：短信通知 =====
        signConfigRuleRes.put("notifyType", Collections.singletonList("sms"));

        // ===== 签署人配置信息 =====
        DynamicObject contTplDyo = HRCSESignConfigServiceHelper.getTplDyo(signReqParam);
        String signType = contTplDyo.getString("signtype");
        // 个人关键字
        String personKeyword = contTplDyo.getString("keyworddouble");
        // 企业关键字
        String corpKeyword = contTplDyo.getString("keyword");
        // 是否企业跨页签署
        boolean acrossPageSign = contTplDyo.getBoolean("acrosspagesign");

        // The person signing method comes from the template's personsignway; see convertSignMethod
        // for the order in which codes are checked.
        String personSignMethod = convertSignMethod(contTplDyo.getString("personsignway"));

        // ===== 阅读控制（个人签署人） =====
        // 最后一页阅读
        boolean readingToEnd = contTplDyo.getBoolean("lastpageflag");
        // 设置阅读时间
        boolean readTimeflag = contTplDyo.getBoolean("readtimeflag");
        //阅读时间
        String readingTime = null;
        // readingTime is sent only when the flag is set and the value is neither empty nor "0";
        // otherwise the key is left out.
        if (readTimeflag) {
            String rt = contTplDyo.getString("readingtime");
            if (!HRStringUtils.isEmpty(rt) && !"0".equals(rt)) {
                readingTime = rt;
            }
        }

        // ===== 签署意愿方式（从合同模板 signidea 字段解析） =====
        // 合同模板 signidea 字段存储逗号分隔的签署意愿
        // 有值时传递 signWillingness，为空则不传
        List<String> signWillingness = parseVerifyMethods(contTplDyo.getString("signidea"));

        // 构建 actors 列表
        List<Map<String, Object>> configActors = new ArrayList<>(4);

        // 个人签署人（甲方，signtype=2 或 3）
        if ("2".equals(signType) || "3".equals(signType)) {
            Map<String, Object> personConfig = new HashMap<>(16);
            personConfig.put("actorId", "person");
            // These values are key names in the person's basicInfo map from buildActors, linking
            // the rule to that signer's data.
            personConfig.put("actorName", "party1st");
            personConfig.put("actorContactPerson", "contactperson1st");
            personConfig.put("actorPhone", "phone1st");
            personConfig.put("actorEmail", "email1st");
            // Both the person and the corp get signOrder 1.
            personConfig.put("signOrder", 1);
            personConfig.put("keywordPositionSeal", true);
            // When the template has no keyword, a fixed default is used; the corp uses "keyword"
            // and the person uses "keyworddouble".
            personConfig.put("keyword", HRStringUtils.isEmpty(personKeyword) ? "甲方签字" :
                personKeyword);
            personConfig.put("managerSignSeal", false);
            personConfig.put("onlyManagerSign", false);
            // Cross-page sealing is always off for the person; only the corp takes it from the
            // template.
            personConfig.put("crossPageSeal", false);
            personConfig.put("signMethod", personSignMethod);

            // 签署意愿校验：仅在 signidea 有值时设置，为空则不传
            if (signWillingness != null && !signWillingness.isEmpty()) {
                personConfig.put("signWillingness", signWillingness);
            }

            //阅读控制
            personConfig.put("readingToEnd", readingToEnd);

            // 阅读时间
            if (readingTime != null) {
                personConfig.put("readingTime", readingTime);
            }

            configActors.add(personConfig);
        }

        // 企业签署人（乙方，signtype=1 或 3）
        if ("1".equals(signType) || "3".equals(signType)) {
            Map<String, Object> corpConfig = new HashMap<>(16);
            corpConfig.put("actorId", "corp");
            corpConfig.put("actorName", "party2nd");
            corpConfig.put("actorContactPerson", "contactperson2nd");
            corpConfig.put("actorPhone", "phone2nd");
            corpConfig.put("actorEmail", "email2nd");
            corpConfig.put("signOrder", 1);
            corpConfig.put("keywordPositionSeal", true);
            corpConfig.put("keyword", HRStringUtils.isEmpty(corpKeyword) ? "乙方签字" : corpKeyword);

            corpConfig.put("managerSignSeal", false);
            corpConfig.put("onlyManagerSign", false);

            // 根据模板中的跨页签署字段acrosspagesign来进行传值
            corpConfig.put("crossPageSeal", acrossPageSign);
            // The position 100 is sent only when cross-page sealing is on.
            if (acrossPageSign) {
                corpConfig.put("crossPageSealPosition", 100);
            }

            // 是否自动盖章
            boolean isAutoSeal = "1".equals(contTplDyo.getString("sealway"));
            // sealway "1" means automatic sealing: verification is waived and a seal id is looked
            // up; any other value sends neither key.
            if (isAutoSeal) {
                // 自动盖章时，设置请求验证免验
                corpConfig.put("requestVerifyFree", true);
                // 查询签署公司印章，配置 sealId
                String sealId = queryCorpSealId(signReqParam, contTplDyo);
                // queryCorpSealId returns null on failure, so the sealId key is simply left out.
                if (!HRStringUtils.isEmpty(sealId)) {
                    corpConfig.put("sealId", sealId);
                }
            }

            // 法人代表签章
            boolean legalRepSeal = contTplDyo.getBoolean("corporateseal");
            corpConfig.put("legalRepSeal", legalRepSeal);
            // A legal representative keyword is always sent when this flag is on, with a default
            // if the template has none. The legal representative seal id is added only when
            // automatic sealing is also on.
            if (legalRepSeal) {
                // 法人代表印章关键字，模板中有配置则取对应关键字，没配置取默认值
                String legalRepSealKeyword = contTplDyo.getString("legalsealkey");
                corpConfig.put("legalRepSealKeyword",
                    HRStringUtils.isEmpty(legalRepSealKeyword) ? "法定代表人签字" : legalRepSealKeyword);
                // 法定代表人印章 id
                if (isAutoSeal) {
                    // 自动盖章时，配置法定代表人印章 id
                    String legalRepSealId = getSealIdByLegalRepType(signReqParam.getLawEntityId());
                    // An empty lookup result leaves legalRepSealSealId out instead of sending an
                    // empty id.
                    if (!HRStringUtils.isEmpty(legalRepSealId)) {
                        corpConfig.put("legalRepSealSealId", legalRepSealId);
                    }
                }
            }

            // 日期章：按签署模板设置的日期签章参数进行传值
            boolean dateSignSeal = contTplDyo.getBoolean("isshowdate");
            // The date seal flag comes straight from the template's isshowdate.
            corpConfig.put("dateSignSeal", dateSignSeal);

            configActors.add(corpConfig);
        }

        signConfigRuleRes.put("actors", configActors);

        return signConfigRuleRes;
    }

    /**
     * 将签署方式映射为接口格式
     *
     * @param personsignway 签署方式
     * @return 接口格式的签署方式
     */
    private String convertSignMethod(String personsignway) {
        // Codes are checked by substring in a fixed order, so "4" wins over all others. "1,2"
        // gives handwrite, "2,3" gives standard, and an unknown value such as "5" falls through to
        // unlimited.
        if (HRStringUtils.isEmpty(personsignway)) {
            // 默认不限制
            return "unlimited";
        }
        if (personsignway.contains("4")) {
            // 不限制
            return "unlimited";
        } else if (personsignway.contains("1")) {
            // 手写签名
            return "handwrite";
        } else if (personsignway.contains("2")) {
            // 标准签名
            return "standard";
        } else if (personsignway.contains("3")) {
            // AI手写签名
            return "aihandwrite";
        }
        return "unlimited";
    }

    // ==================== 辅助方法 ====================

    /**
     * 获取公司名称
     *
     * @param signReqParam 签署请求参数
     * @return 公司名称
     */
    private String getCorpName(SignReqParam signReqParam) {
        try {
            // A null request or law entity returns "" before the helper is called.
            if (signReqParam == null || signReqParam.getLawEntityId() == null) {
                return "";
            }
            return HRCSESignCOSealMgrServiceHelper.getCorpName(signReqParam);
        } catch (Exception e) {
            // Any exception from the helper is logged and turned into "", so building the actor
            // does not fail.
            logger.info("getCorpName fail, lawEntityId={}", signReqParam.getLawEntityId(), e);
            return "";
        }
    }

    /**
     * 查询法定代表人印章 id
     *
     * @param lawEntityId 法人实体ID
     * @return 法定代表人印章 id
     */
    private String getSealIdByLegalRepType(Long lawEntityId) {
        // Uses a fixed category code with the law entity; the result may be null or empty, and the
        // caller checks for that.
        return getSealIdByCategoryType(lawEntityId, "1060_S");
    }

    /**
     * 查询签署公司印章 id
     *
     * @param signReqParam 签署请求参数
     * @param contTplDyo   合同模板动态对象
     * @return 印章 id，异常时返回null
     */
    private String queryCorpSealId(SignReqParam signReqParam, DynamicObject contTplDyo) {
        try {
            // 从 sealtypeid 字段获取印章类型 ID，转换为印章类型编码
            String sealTypeNumber = getSealTypeNumber(contTplDyo);
            // 先按印章类型精确匹配
            String sealId = getSealIdByCategoryType(signReqParam.getLawEntityId(), sealTypeNumber);
            // When the template has no seal type, or no seal matches it, the search runs again
            // with no type. If sealTypeNumber was already null, the same query runs twice.
            if (HRStringUtils.isEmpty(sealId)) {
                // 未查到，不限印章类型再查一次
                sealId = getSealIdByCategoryType(signReqParam.getLawEntityId(), null);
            }
            return sealId;
        } catch (Exception e) {
            // Any lookup exception is logged and turns into null, so the corp config is built
            // without a sealId.
            logger.info("queryCorpSealId fail", e);
        }
        return null;
    }

    /**
     * 从合同模板的 sealtypeid 获取印章类型编码
     *
     * @param contTplDyo 合同模板动态对象
     * @return 印章类型编码，未找到返回 null
     */
    private String getSealTypeNumber(DynamicObject contTplDyo) {
        try {
            // sealtypeid 字段是关联字段，直接取关联对象的 id
            long sealTypeId = contTplDyo.getLong("sealtypeid.id");
            // A zero id means the template has no seal type, so no code is returned.
            if (sealTypeId == 0) {
                return null;
            }
            // 遍历所有印章类型编码，找到与 sealTypeId 匹配的编码
            for (String number : SealTypeMappingEnum.getAllSealTypes()) {
                Long enumId = SealTypeMappingEnum.getSealTypeId(number);
                // This is a reverse lookup: the first code whose mapped id equals the template's
                // id wins, and codes with no mapped id are skipped.
                if (enumId != null && enumId.longValue() == sealTypeId) {
                    return number;
                }
            }
            logger.info("getSealTypeNumber: no matching sealType for id={}", sealTypeId);
        } catch (Exception e) {
            logger.info("getSealTypeNumber: exception", e);
        }
        return null;
    }

    /**
     * 根据签署任务ID查询签署URL
     *
     * @param signTaskId 签署任务ID
     * @return 签署URL，可能为null
     */
    private String getSignUrlFromXk(String signTaskId) {
        try {
            Map<String, Object> bizParams = new HashMap<>(4);
            bizParams.put("signTaskId", signTaskId);

            // The result comes back as null on an unsuccessful result, missing data or any
            // exception; it never throws to abolish.
            ApiResult result = invokeXkService("getSignTaskUrl", bizParams);

            if (isSuccess(result)) {
                Object data = result.getData();
                if (data == null) {
                    logger.info("getSignUrlFromXk: data is null, signTaskId={}", signTaskId);
                    return null;
                }
                if (data instanceof Map) {
                    // A Map is read directly; a non-String signUrl value would throw inside the
                    // try and end up as null.
                    return (String) ((Map<?, ?>) data).get("signUrl");
                }
                // 其他类型先序列化为 JSON 再提取
                String json = JSON.toJSONString(data);
                // Any other data type is turned into JSON with fastjson and parsed back, so bean
                // fields can be read as signUrl.
                JSONObject jsonObj = JSON.parseObject(json);
                return jsonObj != null ? jsonObj.getString("signUrl") : null;
            } else {
                logger.info("getSignUrlFromXk fail, signTaskId={}, message={}", signTaskId,
                    getErrorMessage(result));
            }
        } catch (Exception e) {
            // Exceptions are only logged, so abolish still returns its response without a URL.
            logger.error("getSignUrlFromXk exception, signTaskId={}", signTaskId, e);
        }
        return null;
    }

}
