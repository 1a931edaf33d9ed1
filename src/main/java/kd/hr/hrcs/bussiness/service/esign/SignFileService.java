/*
 * Creates and maintains sign-file records in hrcs_signfile, each keyed by a generated contract
 * number. A save generates a unique number and writes it back into the request. It then picks a
 * signing configuration, either from the current provider setup or from an existing sign flow, and
 * stores the file in bill status C. Callbacks later merge key/value pairs into the file's entry
 * rows through saveExtMap, which reads the existing pairs back through getExtMap. SignFlowService
 * looks sign files up by number to link a flow to its file.
 */
package kd.hr.hrcs.bussiness.service.esign;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.esign.bo.ESignAppInfo;
import kd.hr.hrcs.bussiness.service.esign.util.HRCSESignAppCfgServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang.RandomStringUtils;

@SdkPublic(scriptName = "电子签章中台签署文件服务类")
public class SignFileService {

    private static final Log logger = LogFactory.getLog(SignFileService.class);

    // 签署文件 - 合同关键信息Entry
    public static final String FIELD_SIGNFILE_ENTRY = "entryentity";
    // 签署文件 - 合同关键信息Entry - 关键字
    public static final String FIELD_SIGNFILE_ENTRY_KEY = "KEY";
    // 签署文件 - 合同关键信息Entry - 值
    public static final String FIELD_SIGNFILE_ENTRY_VALUE = "VALUE";

    /**
     * Bound to the sign-file entity. Every query, existence check and save in this class goes
     * through it.
     */
    private final HRBaseServiceHelper signFileServiceHelper = new HRBaseServiceHelper(ESignConstants.ENTITY_NAME_SIGNFILE);

    /**
     * Field list shared by both query methods. It includes the entry key and value columns, so
     * objects returned by those methods can be passed straight to getExtMap and saveExtMap.
     */
    private static final String QUERY_SIGNFILE_SELECT_PROPERTIES =
        "id,billno,billstatus,cloud,businesstype,businessid,signconfig.id,appnum,"
            + "entryentity.key,entryentity.value";

    /**
     * 生成的合同编号的前缀字符
     */
    public static final char CONTRACTNO_PREX = 'E';

    /**
     * 保存签署文件
     * 
     * @param signReqParam
     * @return
     */
    public String saveSignFile(SignReqParam signReqParam) {
        // 生成合同编号
        signReqParam.setContractNo(genContractNo());
        // 保存签署文件
        DynamicObject dyo = signFileServiceHelper.generateEmptyDynamicObject();
        // genContractNo has just replaced the request's contract number, so the saved bill number
        // and the returned value are the same new number.
        dyo.set(ESignConstants.ENTITY_PROPERTY_BILLNO, signReqParam.getContractNo());
        dyo.set("cloud", signReqParam.getCloud());
        dyo.set("appnum", signReqParam.getAppNum());
        dyo.set("signconfig", getCurrentSignConfig(signReqParam));
        dyo.set("businessid", signReqParam.getBusinessId());
        dyo.set("billstatus", "C");
        signFileServiceHelper.saveOne(dyo);
        return signReqParam.getContractNo();
    }

    /**
     * 使用已有合同的签署配置保存签署文件
     * @param signReqParam
     * @param contractNo
     * @return
     */
    public String saveSignFile(SignReqParam signReqParam,String contractNo) {
        // 生成合同编号
        signReqParam.setContractNo(genContractNo());
        // 保存签署文件
        DynamicObject dyo = signFileServiceHelper.generateEmptyDynamicObject();
        // Unlike the first overload, the given contractNo only selects the configuration. The new
        // file still gets a freshly generated number.
        dyo.set(ESignConstants.ENTITY_PROPERTY_BILLNO, signReqParam.getContractNo());
        dyo.set("cloud", signReqParam.getCloud());
        dyo.set("appnum", signReqParam.getAppNum());
        // If the earlier contract has no flow, or its flow has no configuration, 0L is stored
        // here.
        dyo.set("signconfig", getSignConfigByContractNo(contractNo));
        dyo.set("businessid", signReqParam.getBusinessId());
        dyo.set("billstatus", "C");
        signFileServiceHelper.saveOne(dyo);
        return signReqParam.getContractNo();
    }

    public Long getSignConfigByContractNo(String contractNo){
        // Returns 0L for an empty number, a missing flow, or a flow whose signconfig id is 0.
        // Otherwise it reloads the app info for that configuration and parses its configId, so a
        // non-numeric id raises NumberFormatException.
        if(HRStringUtils.isNotEmpty(contractNo)){
            SignFlowService signFlowService = new SignFlowService();
            DynamicObject flowSignDyn = signFlowService.queryOneByNo(contractNo);
            if(flowSignDyn == null || flowSignDyn.getLong("signconfig.id")== 0){
                return 0L;
            }
            ESignAppInfo eSignAppInfo = HRCSESignAppCfgServiceHelper.getESignAppInfo(
                flowSignDyn.getLong("signconfig.id"));
            return Long.parseLong(eSignAppInfo.getConfigId());
        }
        return 0L;
    }


    private Long getCurrentSignConfig(SignReqParam signReqParam) {
        // 查询编码为1030_S的精选服务
        DynamicObject xkSpDyn = BusinessDataServiceHelper.loadSingle("hrcs_esignspmgr",
            "id,enable",
            new QFilter[] {new QFilter("number", QCP.equals, "1030_S")});
        // 如果有存在精选服务，并且状态为可用时，对应匹配的签署配置为优先使用的签署配置
        if (xkSpDyn != null) {
            // The provider's own configuration is used only when the 1030_S record exists, its
            // enable field is the string 1, and an app configuration points at it. In every other
            // case the online configuration for the request's legal entity is used.
            if ("1".equals(xkSpDyn.getString("enable"))) {
                Long spId = xkSpDyn.getLong("id");
                QFilter spFilter = new QFilter("esignsp", QCP.equals, spId);
                // 查询对应的签署配置
                DynamicObject appCfgDyn = BusinessDataServiceHelper.loadSingle("hrcs_esignappcfg",
                    "id", new QFilter[] {spFilter});
                if (appCfgDyn != null) {
                    return appCfgDyn.getLong("id");
                }
            }
        }
        // The fallback parses the config id as a Long, so a non-numeric id surfaces as
        // NumberFormatException.
        ESignAppInfo signAppInfo = HRCSESignAppCfgServiceHelper.getOnlineAppInfoByCorpId(signReqParam.getLawEntityId());
        return Long.parseLong(signAppInfo.getConfigId());
    }

    /**
     * 回调动作 - 保存签署文件扩展参数
     * @param billNo
     * @param params
     */
    public void saveExtMap(String billNo, Map<String, String> params) {
        // An unknown bill number is ignored without error.
        DynamicObject dyn = queryOneByNo(billNo);
        if (dyn != null) {
            // 原有的Map
            Map<String, String> preParams = getExtMap(dyn);
            // 替换后的Map
            preParams.putAll(params);
            // 清空Entry
            DynamicObjectCollection entry = dyn.getDynamicObjectCollection(FIELD_SIGNFILE_ENTRY);
            // Merge rule: new values override keys already stored and untouched keys stay, so
            // stored {a=1, b=2} plus params {b=3, c=4} saves {a=1, b=3, c=4}. The rows are then
            // rewritten in HashMap order, not in their old order.
            entry.clear();
            // 添加Entry数据
            for (Map.Entry<String, String> mapEntry : preParams.entrySet()) {
                DynamicObject row = entry.addNew();
                row.set(FIELD_SIGNFILE_ENTRY_KEY, mapEntry.getKey());
                row.set(FIELD_SIGNFILE_ENTRY_VALUE, mapEntry.getValue());
            }
            signFileServiceHelper.saveOne(dyn);
        }
    }

    /**
     * 生成合同编号
     * 
     * @return
     */
    private String genContractNo() {
        // The timestamp is taken once, so all five attempts share it and differ only in the random
        // part.
        String dataStr = HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss");
        // 尝试5次生成合同编号
        for (int i = 0; i < 5; i++) {
            StringBuilder contNumBuilder = new StringBuilder();
            // 生成8位的随机值，数字加字母
            String random = RandomStringUtils.random(8, true, true);
            // A number is 'E', then 14 timestamp digits, then 8 random letters or digits, for 23
            // characters in total.
            contNumBuilder.append(CONTRACTNO_PREX).append(dataStr).append(random);
            String contNum = contNumBuilder.toString();
            // Uniqueness is checked only against sign files already saved, so the number is not
            // reserved until the caller saves it.
            boolean exists = isExists(contNum);
            if (!exists) {
                // 不存在合同，返回生成的合同编号
                return contNum;
            }
        }
        // Reached only after all five candidates already exist.
        throw new KDBizException(
            ResManager.loadKDString("无法生成有效的合同编码，请稍后重试。", "EContractService_0", "hrmp-hrcs-business", new Object[0]));
    }

    /**
     * 根据单据id 返回单据信息
     *
     * @param pkId
     * @return
     */
    public DynamicObject queryOneById(Object pkId) {
        return signFileServiceHelper.queryOne(QUERY_SIGNFILE_SELECT_PROPERTIES, pkId);
    }

    /**
     * 根据合同编号 返回合同信息
     *
     * @param billNo
     * @return
     */
    public DynamicObject queryOneByNo(String billNo) {
        QFilter filter = new QFilter(ESignConstants.ENTITY_PROPERTY_BILLNO, QCP.equals, billNo);
        return signFileServiceHelper.queryOne(QUERY_SIGNFILE_SELECT_PROPERTIES, filter);
    }

    /**
     * 参数合同编号是否存在
     * 
     * @param billNo
     * @return
     */
    public boolean isExists(String billNo) {
        return signFileServiceHelper.isExists(new QFilter(ESignConstants.ENTITY_PROPERTY_BILLNO, QCP.equals, billNo));
    }

    public Map<String, String> getExtMap(DynamicObject signFile) {
        Map<String, String> resultMap = new HashMap<>(16);
        // Returns an empty, mutable map for null or for an object of another entity. If rows
        // repeat a key, the later row wins.
        if (signFile == null
                || !ESignConstants.ENTITY_NAME_SIGNFILE.equalsIgnoreCase(signFile.getDataEntityType().getName())) {
            return resultMap;
        }
        DynamicObjectCollection entry = signFile.getDynamicObjectCollection(FIELD_SIGNFILE_ENTRY);
        for (DynamicObject row : entry) {
            resultMap.put(row.getString(FIELD_SIGNFILE_ENTRY_KEY), row.getString(FIELD_SIGNFILE_ENTRY_VALUE));
        }
        return resultMap;
    }
}
