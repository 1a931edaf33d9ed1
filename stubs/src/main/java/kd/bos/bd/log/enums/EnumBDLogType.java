/* Stand-in for the host platform's base-data log: the kind of a log record. */
package kd.bos.bd.log.enums;

public enum EnumBDLogType {
    PERM("perm");

    private final String type;

    EnumBDLogType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
