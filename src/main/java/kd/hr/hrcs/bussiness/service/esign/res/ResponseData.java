/*
 * Result of a provider call: a code from ResCodeEnum, a message and the data the provider
 * answered. success wraps data under SUCCESS; invokeFail carries only the failure message.
 */
package kd.hr.hrcs.bussiness.service.esign.res;

import kd.sdk.annotation.SdkPublic;

@SdkPublic(scriptName = "电子签响应结果类")
public class ResponseData {

    private final int code;

    private final String msg;

    private Object data;

    private ResponseData(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static ResponseData success() {
        return success(null);
    }

    public static ResponseData success(Object data) {
        return new ResponseData(ResCodeEnum.SUCCESS.getCode(), ResCodeEnum.SUCCESS.getMsg(), data);
    }

    public static ResponseData invokeFail(String msg) {
        return new ResponseData(ResCodeEnum.FAIL.getCode(), msg, null);
    }

    public boolean isFail() {
        return code != ResCodeEnum.SUCCESS.getCode();
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "ResponseData{code=" + code + ", msg=" + msg + ", data=" + data + '}';
    }
}
