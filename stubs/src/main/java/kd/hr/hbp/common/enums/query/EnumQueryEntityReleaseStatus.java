/* Stand-in for the HR base layer: the release states of a query entity's search-index sync record. */
package kd.hr.hbp.common.enums.query;

public enum EnumQueryEntityReleaseStatus {
    UNRELEASE("0"),
    BATCH_IMPORTING("1"),
    RELEASED("2");

    private final String status;

    EnumQueryEntityReleaseStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
