/* The authorization range of an entity's dimension field: RANGE_ALL applies it to every method source. */
package kd.hr.hrcs.common.constants;

public enum DimRange {
    RANGE_ALL(MethodSource.METHOD_ALL.getCode());

    private final String code;

    DimRange(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
