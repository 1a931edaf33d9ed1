/* Stand-in for the HR base layer: the answer of an HR app's service (success, data, error message). */
package kd.hr.hbp.common.api;

import java.io.Serializable;

public class HrApiResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private T data;
    private String errorMessage;
    private String code;

    public static <T> HrApiResponse<T> success() {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.success = true;
        return response;
    }

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.success = true;
        response.data = data;
        return response;
    }

    public static <T> HrApiResponse<T> fail(String code, String errorMessage) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.code = code;
        response.errorMessage = errorMessage;
        return response;
    }

    public static <T> HrApiResponse<T> fail(String errorMessage) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.errorMessage = errorMessage;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
