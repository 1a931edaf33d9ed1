/* Stand-in for the host platform's permission log: the business type of a permission log record. */
package kd.bos.permission.log.enums;

public enum EnumPermBusiType {
    ADMIN_GROUP("admingroup"),
    ADMIN_GROUP_USER("admingroupuser");

    private final String busiType;

    EnumPermBusiType(String busiType) {
        this.busiType = busiType;
    }

    public String getBusiType() {
        return busiType;
    }
}
