/* Where a permission check comes from: a list, an F7 pick, or any (the authrange values of hrcs_entityctrl). */
package kd.hr.hrcs.common.constants;

public enum MethodSource {
    METHOD_ALL("all"), METHOD_LIST("list"), METHOD_F7("f7");

    private final String code;

    MethodSource(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
