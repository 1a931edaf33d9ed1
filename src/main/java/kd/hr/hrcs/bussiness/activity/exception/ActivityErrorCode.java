/*
 * Builds platform ErrorCode objects for activity-instance failures. Each public factory loads a
 * localized message from the HRCS_BUSINESS resource project and passes it, with a short key, to
 * createActivityInsErrorCode, which prefixes that key with "kd.hr.hrcs.activity.". Messages that
 * take an argument are filled by String.format under Locale.ROOT, so the result does not depend on
 * the JVM's default locale. The class holds no state besides the resource project name.
 */
package kd.hr.hrcs.bussiness.activity.exception;

import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class ActivityErrorCode {

    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";
    /**
     * Private so the class is never instantiated; every member is static.
     */
    private ActivityErrorCode() {
    }

    /**
     * The Integer is formatted with %s, so a null flow shows as the text "null" rather than
     * throwing.
     */
    public static ErrorCode analyzeSchemeFlowParamError(Integer flow){
        return createActivityInsErrorCode("analyzeSchemeFlowParamError",
                String.format(Locale.ROOT,ResManager.loadKDString("流程流转参数解析错误，无法处理任务 ，流转参数：%s。","ActivityErrorCode_1",HRCS_BUSINESS),flow));
    }

    public static ErrorCode schemeNotFoundError(String schemeNumberVersion) {
        return createActivityInsErrorCode("schemeNotFoundError",
                String.format(Locale.ROOT,ResManager.loadKDString("查询不到指定编码和版本的活动方案：%s。","ActivityErrorCode_4", HRCS_BUSINESS),schemeNumberVersion));
    }

    public static ErrorCode schemeStrError(String schemeStr) {
        return createActivityInsErrorCode("schemeStrError",
                String.format(Locale.ROOT,ResManager.loadKDString("方案字符串解析错误：%s ", "ActivityErrorCode_5", HRCS_BUSINESS),schemeStr));
    }

    public static ErrorCode bindBizBillInfoError(){
        return createActivityInsErrorCode("bindBizBillInfoError",
                ResManager.loadKDString("请填写关联的业务单据ID和标识。","ActivityErrorCode_2",HRCS_BUSINESS));
    }

    public static ErrorCode activityIDCanNotBeNullError() {
        return createActivityInsErrorCode("activityIDCanNotBeNullError",
                ResManager.loadKDString("当前节点对应的活动为空，请联系管理员检查。","ActivityErrorCode_3", HRCS_BUSINESS));
    }

    public static ErrorCode billCanNotBeNullOrThisTypeError(){
        return createActivityInsErrorCode("billCanNotBeNullOrThisTypeError",
                ResManager.loadKDString("入参中，活动实例ID不允许为空，且只允许为长整数或字符串。","ActivityErrorCode_7",HRCS_BUSINESS));
    }

    /**
     * The code key ends in "Error" and does not match the method name, so the full code is
     * "kd.hr.hrcs.activity.paramsInsIdCannotBeNullError".
     */
    public static ErrorCode paramsInsIdCannotBeNull(){
        return createActivityInsErrorCode("paramsInsIdCannotBeNullError",
                ResManager.loadKDString("入参中，业务单据ID不能为空，且只允许为长整型或字符串。","ActivityErrorCode_6",HRCS_BUSINESS));
    }

    public static ErrorCode actIdInDesignerisWrong(){
        return createActivityInsErrorCode("actIdInDesignerisWrong",
                ResManager.loadKDString("流程节点绑定的活动ID为空，请检查流程设计器中活动节点的自定义参数是否有值，且是否与活动匹配。","ActivityErrorCode_8",HRCS_BUSINESS));
    }

    public static ErrorCode schemeNodeNotFound(String schemeNumber){
        return createActivityInsErrorCode("schemeNodeNotFound",
                String.format(Locale.ROOT,ResManager.loadKDString("当前活动方案“%s”下没有指定的活动节点。","ActivityErrorCode_9",HRCS_BUSINESS),schemeNumber));
    }


    /**
     * Example: the key "schemeNotFoundError" yields the code
     * "kd.hr.hrcs.activity.schemeNotFoundError", paired with the already-formatted message.
     */
    private static ErrorCode createActivityInsErrorCode(final String errorCode, String errorMessage) {
        return new ErrorCode("kd.hr.hrcs.activity." + errorCode, errorMessage);
    }

}
