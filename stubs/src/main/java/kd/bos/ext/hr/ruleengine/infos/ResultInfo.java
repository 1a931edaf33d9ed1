/* Stand-in for the host's rule-engine extension: one result of a rule (parameter, operator, value). */
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;

public class ResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String param;
    private String paramType;
    private String displayParam;
    private String operators;
    private String valueType;
    private String value;
    private String displayValue;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getDisplayParam() {
        return displayParam;
    }

    public void setDisplayParam(String displayParam) {
        this.displayParam = displayParam;
    }

    public String getOperators() {
        return operators;
    }

    public void setOperators(String operators) {
        this.operators = operators;
    }

    public String getValueType() {
        return valueType;
    }

    public void setValueType(String valueType) {
        this.valueType = valueType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }
}
