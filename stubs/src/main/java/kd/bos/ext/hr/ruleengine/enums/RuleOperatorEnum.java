/* Stand-in for the host's rule-engine extension: the comparison operators of a rule condition. */
package kd.bos.ext.hr.ruleengine.enums;

public enum RuleOperatorEnum {
    EQUAL("==", "等于"), NOT_EQUAL("!=", "不等于"), IN("in", "在"), NOT_IN("notin", "不在"),
    IS_OR_IS_SUB("isorissub", "是或是下级"), NOT_IS_OR_IS_SUB("notisorissub", "不是且不是下级"),
    STARTS_WITH("startswith", "以...开头"), ENDS_WITH("endswith", "以...结尾");

    private final String value;
    private final String name;

    RuleOperatorEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The operator of a value, or null. */
    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum operator : values()) {
            if (operator.value.equals(value)) {
                return operator;
            }
        }
        return null;
    }
}
