/*
 * Defines the resource keys of the hrmp-hrcs-business component as enum constants. Each constant
 * carries a key string identical to its own name, returned by resId(). COMPONENT_ID holds the
 * component identifier shared by every key.
 */
package kd.hr.hrcs.bussiness.common;

import kd.sdk.annotation.SdkPublic;

/**
 * @Description HRCS组件多语言统一资源管理器
 */
@SdkPublic(scriptName = "hrmp-hrcs-business组件多语言统一资源管理器")
public enum HrcsBusinessRes {
    /**
     * Each constructor argument repeats its constant's name. Numbering is not contiguous:
     * ServiceEnum_14 is followed by ServiceEnum_21. Code must therefore not build keys from an
     * index range. Renaming a constant without editing its string leaves resId() unchanged.
     */
    ServiceEnum_1("ServiceEnum_1"),ServiceEnum_2("ServiceEnum_2"),ServiceEnum_3("ServiceEnum_3"),ServiceEnum_4("ServiceEnum_4"),
    ServiceEnum_5("ServiceEnum_5"),ServiceEnum_6("ServiceEnum_6"),ServiceEnum_7("ServiceEnum_7"),ServiceEnum_8("ServiceEnum_8"),
    ServiceEnum_9("ServiceEnum_9"),ServiceEnum_10("ServiceEnum_10"),ServiceEnum_11("ServiceEnum_11"),ServiceEnum_12("ServiceEnum_12"),
    ServiceEnum_13("ServiceEnum_13"),ServiceEnum_14("ServiceEnum_14"),ServiceEnum_21("ServiceEnum_21"),ServiceEnum_22("ServiceEnum_22"),
    ServiceEnum_23("ServiceEnum_23"),ServiceEnum_24("ServiceEnum_24"),ServiceEnum_25("ServiceEnum_25"),ServiceEnum_26("ServiceEnum_26"),
    ServiceEnum_27("ServiceEnum_27"),ServiceEnum_28("ServiceEnum_28"),ServiceEnum_29("ServiceEnum_29"),ServiceEnum_30("ServiceEnum_30"),
    ServiceEnum_31("ServiceEnum_31"),ServiceEnum_32("ServiceEnum_32"),ServiceEnum_33("ServiceEnum_33"),ServiceEnum_34("ServiceEnum_34"),
    SealStatusMappingEnum_1("SealStatusMappingEnum_1"),SealTypeMappingEnum_1("SealTypeMappingEnum_1"),SealTypeMappingEnum_2("SealTypeMappingEnum_2"),
    FddBaseService_1("FddBaseService_1"),FddBaseService_2("FddBaseService_2"),FddBaseService_3("FddBaseService_3"),FddBaseService_4("FddBaseService_4"),
    FddBaseService_5("FddBaseService_5"),FddCorporateSealCUD_1("FddCorporateSealCUD_1"),FddCorporateSealCUD_2("FddCorporateSealCUD_2"),
    FddCorporateSealCUD_3("FddCorporateSealCUD_3"),FddCorporateSealCUD_4("FddCorporateSealCUD_4"),FddCorporateSealQuery_1("FddCorporateSealQuery_1"),
    FddCorporateSealQuery_2("FddCorporateSealQuery_2"),FddCorporateSealQuery_3("FddCorporateSealQuery_3"),FddCorporateSealQuery_4("FddCorporateSealQuery_4"),
    FddCorporateSealQuery_5("FddCorporateSealQuery_5"),FddCorporateSealQuery_6("FddCorporateSealQuery_6"),FddCorporateSealQuery_7("FddCorporateSealQuery_7"),
    FddServiceHelper_1("FddServiceHelper_1"),FddServiceHelper_2("FddServiceHelper_2"),DealUtil_1("DealUtil_1"),SealUtil_1("SealUtil_1"),
    ResCodeEnum_1("ResCodeEnum_1"),ResCodeEnum_2("ResCodeEnum_2"),ESignAppCfgUtil_1("ESignAppCfgUtil_1"),ESignAppCfgUtil_2("ESignAppCfgUtil_2"),
    ESignSPMgrUtil_1("ESignSPMgrUtil_1"),ESignSPMgrUtil_2("ESignSPMgrUtil_2"),ESignSPMgrUtil_3("ESignSPMgrUtil_3"),ESignSPMgrUtil_4("ESignSPMgrUtil_4"),
    ESignSPMgrUtil_5("ESignSPMgrUtil_5"),BaseESignSrvFactory_1("BaseESignSrvFactory_1"),BaseESignSrvFactory_2("BaseESignSrvFactory_2"),
    DynaSceneHelper_1("DynaSceneHelper_1");

    /**
     * Final and assigned once in the constructor, so each constant's key is fixed for the life of
     * the enum.
     */
    private final String resId;
    /**
     * Static and shared by every constant rather than stored per constant.
     */
    public static final String COMPONENT_ID = "hrmp-hrcs-business";

    HrcsBusinessRes(String value) {
        this.resId = value;
    }

    /**
     * Returns the stored key, not name(). The two agree only because every constructor argument
     * repeats the constant name.
     */
    public String resId() { return resId; }
}
