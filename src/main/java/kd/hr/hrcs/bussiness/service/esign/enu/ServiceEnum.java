/*
 * Lists every e-signature service as an enum constant, each tied to the API interface that
 * implements it and to a flag saying whether that service is required. Each constant also carries
 * a multilingual name and description from the hrmp-hrcs-business resources. The constructor turns
 * these into plain fields: the resolved name and description strings, the constant's own name as
 * the service key, and the interface's class name. findClassByInterFace maps a stored class name
 * back to its Class object, and isMust reads the flag.
 */
package kd.hr.hrcs.bussiness.service.esign.enu;

import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.hr.hrcs.bussiness.service.esign.api.AcrossCorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.BatchInitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CallBackEvent;
import kd.hr.hrcs.bussiness.service.esign.api.CancelSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorpSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateAuth;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealCUD;
import kd.hr.hrcs.bussiness.service.esign.api.CorporateSealQuery;
import kd.hr.hrcs.bussiness.service.esign.api.DisuseSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.DownLoadSignFile;
import kd.hr.hrcs.bussiness.service.esign.api.InitiateSignTask;
import kd.hr.hrcs.bussiness.service.esign.api.ObtainSignLink;
import kd.hr.hrcs.bussiness.service.esign.api.QuerySignTask;
import kd.hr.hrcs.bussiness.service.esign.api.RemindSignTask;
import kd.sdk.annotation.SdkPublic;

/**
 * 电子签名服务枚举
 */
@SdkPublic
public enum ServiceEnum {

    /**
     * Each constant passes its interface class, a must flag ("1" means required, "2" means
     * optional), a name bridge and a description bridge. CORPORATE_AUTH, for instance, is
     * required, while CORPORATE_SEAL_CUD is not.
     */
    CORPORATE_AUTH(CorporateAuth.class, "1",
            new MultiLangEnumBridge("企业授权", HrcsBusinessRes.ServiceEnum_1.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业授权接口描述", HrcsBusinessRes.ServiceEnum_21.resId(), "hrmp-hrcs-business")),

    CORPORATE_SEAL_QUERY(CorporateSealQuery.class, "1",
            new MultiLangEnumBridge("企业印章查询", HrcsBusinessRes.ServiceEnum_2.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业印章查询接口描述", HrcsBusinessRes.ServiceEnum_22.resId(), "hrmp-hrcs-business")),

    CORPORATE_SEAL_CUD(CorporateSealCUD.class, "2",
            new MultiLangEnumBridge("企业印章增删改", HrcsBusinessRes.ServiceEnum_3.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业印章增删改接口描述", HrcsBusinessRes.ServiceEnum_23.resId(), "hrmp-hrcs-business")),

    ACROSS_CORPORATE_AUTH(AcrossCorporateAuth.class, "2",
            new MultiLangEnumBridge("企业印章授权", HrcsBusinessRes.ServiceEnum_4.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业印章授权接口描述", HrcsBusinessRes.ServiceEnum_24.resId(), "hrmp-hrcs-business")),

    INITIATE_SIGN_TASK(InitiateSignTask.class, "1",
            new MultiLangEnumBridge("创建签署任务", HrcsBusinessRes.ServiceEnum_5.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("创建签署任务接口描述", HrcsBusinessRes.ServiceEnum_25.resId(), "hrmp-hrcs-business")),

    OBTAIN_SIGN_LINK(ObtainSignLink.class, "1",
            new MultiLangEnumBridge("获取签署链接", HrcsBusinessRes.ServiceEnum_6.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("获取签署链接接口描述", HrcsBusinessRes.ServiceEnum_26.resId(), "hrmp-hrcs-business")),

    CORP_SIGN_TASK(CorpSignTask.class, "1",
            new MultiLangEnumBridge("企业签署", HrcsBusinessRes.ServiceEnum_7.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("企业签署接口描述", HrcsBusinessRes.ServiceEnum_27.resId(), "hrmp-hrcs-business")),

    QUERY_SIGN_TASK(QuerySignTask.class, "1",
            new MultiLangEnumBridge("获取签署状态", HrcsBusinessRes.ServiceEnum_8.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("获取签署状态接口描述", HrcsBusinessRes.ServiceEnum_28.resId(), "hrmp-hrcs-business")),

    REMIND_SIGN_TASK(RemindSignTask.class, "2",
            new MultiLangEnumBridge("催办签署任务", HrcsBusinessRes.ServiceEnum_9.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("催办签署任务接口描述", HrcsBusinessRes.ServiceEnum_29.resId(), "hrmp-hrcs-business")),

    DOWNLOAD_SIGN_FILE(DownLoadSignFile.class, "1",
            new MultiLangEnumBridge("合同预览/下载", HrcsBusinessRes.ServiceEnum_10.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("合同预览/下载接口描述", HrcsBusinessRes.ServiceEnum_30.resId(), "hrmp-hrcs-business")),

    BATCH_INITIATE_SIGN_TASK(BatchInitiateSignTask.class, "2",
            new MultiLangEnumBridge("批量签署", HrcsBusinessRes.ServiceEnum_11.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("批量签署接口描述", HrcsBusinessRes.ServiceEnum_31.resId(), "hrmp-hrcs-business")),

    CANCEL_SIGN_TASK(CancelSignTask.class, "1",
            new MultiLangEnumBridge("撤销签署任务", HrcsBusinessRes.ServiceEnum_12.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("撤销签署任务接口描述", HrcsBusinessRes.ServiceEnum_32.resId(), "hrmp-hrcs-business")),

    DISUSE_SIGN_TASK(DisuseSignTask.class, "1",
            new MultiLangEnumBridge("解除签署任务", HrcsBusinessRes.ServiceEnum_13.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("解除签署任务接口描述", HrcsBusinessRes.ServiceEnum_33.resId(), "hrmp-hrcs-business")),

    CALLBACK_EVENT(CallBackEvent.class, "1",
            new MultiLangEnumBridge("回调事件", HrcsBusinessRes.ServiceEnum_14.resId(), "hrmp-hrcs-business"),
            new MultiLangEnumBridge("回调事件接口描述", HrcsBusinessRes.ServiceEnum_34.resId(), "hrmp-hrcs-business")),

    /**
     * This semicolon closes the constant list and must stay, because fields and methods follow.
     */
    ;

    /**
     * 服务名，即业务名
     */
    private final String srvName;

    /**
     * 服务唯一标志
     */
    private final String srvKey;

    /**
     * 对应的接口
     */
    private final String interFace;

    /**
     * 对应的接口(Class)
     */
    private final Class interFaceClass;

    /**
     * 是否必须的接口 1:是 2：否
     */
    private final String mustFlag;

    private final String srvDesc;

    /**
     * getDescription is called once per constant while the enum initializes, and srvName and
     * srvDesc keep those resolved strings from then on.
     */
    ServiceEnum(Class interFaceClass, String mustFlag, MultiLangEnumBridge multiLangEnumBridgeSrvName, MultiLangEnumBridge multiLangEnumBridgeSrvDesc) {
        this.interFaceClass = interFaceClass;
        this.srvDesc = multiLangEnumBridgeSrvDesc.getDescription();

        this.srvName = multiLangEnumBridgeSrvName.getDescription();
        // srvKey is the constant's own name, so CALLBACK_EVENT has the key "CALLBACK_EVENT".
        // Renaming a constant changes its key.
        this.srvKey = name();
        // interFace is Class.getName of the interface, the fully qualified name that
        // findClassByInterFace compares against.
        this.interFace = interFaceClass.getName();
        this.mustFlag = mustFlag;
    }

    public String getSrvName() {
        return srvName;
    }

    public String getSrvKey() {
        return srvKey;
    }

    public String getInterFace() {
        return interFace;
    }

    public Class getInterFaceClass() {
        return interFaceClass;
    }

    public String getMustFlag() {
        return mustFlag;
    }

    public String getSrvDesc() {
        return srvDesc;
    }

    /**
     * Scans the constants in declaration order and returns the class of the first one whose
     * interface name matches exactly. The match is case-sensitive and needs the fully qualified
     * name, for example kd.hr.hrcs.bussiness.service.esign.api.CorporateAuth. A simple name such
     * as CorporateAuth, an unknown name or null returns null, because equals is called on the
     * stored name.
     */
    public static Class findClassByInterFace(String interFace) {
        for (ServiceEnum enu : values()) {
            if (enu.interFace.equals(interFace)) {
                return enu.getInterFaceClass();
            }
        }
        return null;
    }

    /**
     * 是否必须的接口
     */
    public boolean isMust() {
        // Only the exact string "1" counts as required, so REMIND_SIGN_TASK, whose flag is "2",
        // returns false, and so would any other value.
        return "1".equals(mustFlag);
    }
}
