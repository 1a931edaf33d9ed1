/* Stand-in for the host's rule-engine extension: the types of a rule parameter. */
package kd.bos.ext.hr.ruleengine.enums;

public enum ParamTypeEnum {
    STRING("string"), NUMBER("number"), DATE("date"), ENUM("enum"), MUL_ENUM("mulenum"), BASEDATA("basedata"),
    BOOLEAN("boolean"), DYNAMICOBJECT("dynamicobject"), ADMINORG("adminorg");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
