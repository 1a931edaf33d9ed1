/*
 * Fixed result codes with their message text, SUCCESS and FAIL. Each constant keeps its
 * multilingual bridge and resolves it on every getMsg call.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

import kd.hr.hbp.common.model.MultiLangEnumBridge;
import kd.hr.hrcs.bussiness.common.HrcsBusinessRes;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public enum ResCodeEnum {
    /**
     * 成功
     **/
    SUCCESS(100000, new MultiLangEnumBridge("成功", HrcsBusinessRes.ResCodeEnum_1.resId(), "hrmp-hrcs-business")),

    /**
     * 失败
     **/
    FAIL(999999, new MultiLangEnumBridge("失败", HrcsBusinessRes.ResCodeEnum_2.resId(), "hrmp-hrcs-business"));

    private final int code;
    private final MultiLangEnumBridge msgBridge;

    ResCodeEnum(int code, MultiLangEnumBridge multiLangEnumBridgeMsg) {
        this.code = code;
        // getMsg resolves the bridge on each call, so the text follows the caller's current language.
        this.msgBridge = multiLangEnumBridgeMsg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msgBridge.loadKDString();
    }
}
