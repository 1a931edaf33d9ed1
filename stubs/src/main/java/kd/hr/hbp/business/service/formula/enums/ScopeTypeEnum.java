/* Stand-in for the HR base layer's formula designer: where a function type applies (all apps, or the apps listed). */
package kd.hr.hbp.business.service.formula.enums;

public enum ScopeTypeEnum {
    GENERAL("1"),
    APP("2");

    private final String value;

    ScopeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
