/*
 * Stand-in for the HR base layer: where a user-role assignment comes from (operation, page, source type, relation, init record, scheme).
 */
package kd.hr.hbp.common.model.perm;

public class AssignSource implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String obType;
    private String pageSource;
    private String otherInfo;
    private String sourceType;
    private Long relateId;
    private Long initRecordId;
    private Long schemeId;
    private String schemeName;

    public AssignSource() {
    }

    public String getObType() {
        return obType;
    }

    public void setObType(String obType) {
        this.obType = obType;
    }

    public String getPageSource() {
        return pageSource;
    }

    public void setPageSource(String pageSource) {
        this.pageSource = pageSource;
    }

    public String getOtherInfo() {
        return otherInfo;
    }

    public void setOtherInfo(String otherInfo) {
        this.otherInfo = otherInfo;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getRelateId() {
        return relateId;
    }

    public void setRelateId(Long relateId) {
        this.relateId = relateId;
    }

    public Long getInitRecordId() {
        return initRecordId;
    }

    public void setInitRecordId(Long initRecordId) {
        this.initRecordId = initRecordId;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }
}
