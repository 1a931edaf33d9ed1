/* Stand-in for the e-signature provider's client library: the envelope of every server answer. */
package kd.hr.hrcs.esign3rd.fadada.bean.base;

public class BaseRes<T> {

    private String code;
    private T data;
    private Integer httpStatusCode;
    private String msg;
    private boolean success;

    public static <T> BaseRes<T> ok(T data) {
        BaseRes<T> res = new BaseRes<>();
        res.setCode("100000");
        res.setData(data);
        res.setHttpStatusCode(200);
        res.setMsg("req sucess");
        res.setSuccess(true);
        return res;
    }

    public static <T> BaseRes<T> fail(String code, String msg) {
        BaseRes<T> res = new BaseRes<>();
        res.setCode(code);
        res.setHttpStatusCode(200);
        res.setMsg(msg);
        res.setSuccess(false);
        return res;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Integer getHttpStatusCode() {
        return httpStatusCode;
    }

    public void setHttpStatusCode(Integer httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "BaseRes{code=" + code + ", data=" + data + ", msg=" + msg + ", success=" + success + '}';
    }
}
