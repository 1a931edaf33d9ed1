/* Stand-in for the host's HR base layer: the data types of formula fields, by code. */
package kd.hr.hbp.business.service.formula.enums;

public enum DataTypeEnum {

    BASE("base"),
    NUM("num"),
    TEXT("text"),
    BOOLEAN("boolean"),
    INT("int"),
    DATE("date"),
    DATETIME("datetime");

    private final String code;

    DataTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
