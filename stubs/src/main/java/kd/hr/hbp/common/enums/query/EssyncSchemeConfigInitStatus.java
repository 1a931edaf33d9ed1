/* Stand-in for the HR base layer: the initialisation states of a search-index sync scheme. */
package kd.hr.hbp.common.enums.query;

public enum EssyncSchemeConfigInitStatus {
    UNSTART("0"),
    STARTING("1"),
    FINISHED("2");

    private final String status;

    EssyncSchemeConfigInitStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
