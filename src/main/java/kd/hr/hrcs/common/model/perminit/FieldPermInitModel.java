/*
 * A row of the role field-permission sheet; view and edit end up as "1"/"0".
 */
package kd.hr.hrcs.common.model.perminit;

/**
 * Extends PermInitBaseModel directly, so it keeps its own role number and role name instead of
 * inheriting them from DimAndDataRangeBaseModel. App, entity and field are each held as a number
 * and a name, and the app is also held as appId.
 */
public class FieldPermInitModel extends PermInitBaseModel {

    private String roleNumber;
    private String roleName;
    private String appNum;
    private String appName;
    private String entityNum;
    private String entityName;
    private String fieldNumber;
    private String fieldName;
    /**
     * view and edit are Strings rather than booleans, so callers must compare text, and null means
     * the value was never set.
     */
    private String view;
    private String edit;
    /**
     * Nothing here derives appId from appNum or the reverse, so each must be set on its own.
     */
    private String appId;

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

    /**
     * appName has a setter but no getter in this class, so it can be stored but not read back
     * through this type.
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getFieldNumber() {
        return fieldNumber;
    }

    public void setFieldNumber(String fieldNumber) {
        this.fieldNumber = fieldNumber;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getView() {
        return view;
    }

    public void setView(String view) {
        this.view = view;
    }

    public String getEdit() {
        return edit;
    }

    public void setEdit(String edit) {
        this.edit = edit;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
