/* Stand-in for the HR base layer: the result codes of an HR app's service answer. */
package kd.hr.hbp.common.api;

public enum EnumResponseCode {

    SUCCESS("200"),
    FAIL("500");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
