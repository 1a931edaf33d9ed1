/*
 * Holds one condition item or parameter item of a dynamic permission rule. It carries the item's
 * id, name, number and data type; a parameter with its display text; operators; a value with its
 * display text; a value data type; a base data number; an enabled flag; filters; and a list of
 * EnumInfo title/value options. PermRuleConditionInfo collects these in a list. Every field is set
 * independently, and nothing keeps the display texts in step with param and value.
 */
package kd.hr.hrcs.common.model.perm;

import java.io.Serializable;
import java.util.List;

/**
 * 动态授权规则条件项 / 规则参数项
 */
public class PermConditionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    private String dataType;
    private String param;
    private String displayParam;
    /**
     * A single String, not a list; any splitting into separate operators is left to the reader of
     * the field.
     */
    private String operators;
    private String paramType;
    private String valueDataType;
    private String value;
    private String displayValue;
    private String baseDataNumber;
    /**
     * A primitive that defaults to false, so an item built by either constructor stays disabled
     * until setEnable(true) is called.
     */
    private boolean enable;
    private String filters;
    /**
     * Null unless set; callers iterating over the options need a null check first.
     */
    private List<EnumInfo> enumInfos;

    public PermConditionInfo() {
    }

    /**
     * Sets only the four identifying fields; the rest stay null, and enable stays false.
     */
    public PermConditionInfo(Long id, String name, String number, String dataType) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.dataType = dataType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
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

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getValueDataType() {
        return valueDataType;
    }

    public void setValueDataType(String valueDataType) {
        this.valueDataType = valueDataType;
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

    public String getBaseDataNumber() {
        return baseDataNumber;
    }

    public void setBaseDataNumber(String baseDataNumber) {
        this.baseDataNumber = baseDataNumber;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getFilters() {
        return filters;
    }

    public void setFilters(String filters) {
        this.filters = filters;
    }

    public List<EnumInfo> getEnumInfos() {
        return enumInfos;
    }

    public void setEnumInfos(List<EnumInfo> enumInfos) {
        this.enumInfos = enumInfos;
    }

}
