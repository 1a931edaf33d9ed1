/* Stand-in for the HR base layer: date layouts by name. */
package kd.hr.hbp.common.util;

public enum DatePattern {

    YYYY_MM_DD("yyyy-MM-dd"),
    YYYY_MM_DD_HH_MM_SS("yyyy-MM-dd HH:mm:ss"),
    YYYY_MM_DD_PURE("yyyyMMdd");

    private final String value;

    DatePattern(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
