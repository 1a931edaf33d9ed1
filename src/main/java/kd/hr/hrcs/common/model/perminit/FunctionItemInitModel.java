/*
 * A row of the role function sheet: one permission item of an entity and, per role, its column and mark.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stands alone rather than extending PermInitBaseModel, so it carries its own rowNum. Cloud, app
 * and entity are each held as a number and a name next to the item's name and BU function name.
 */
public class FunctionItemInitModel {

    /**
     * rowNum is a boxed Integer, so an unset row number is null rather than 0.
     */
    private Integer rowNum;
    private String cloudNum;
    private String cloudName;
    private String appNum;
    private String appName;
    private String entityNum;
    private String entityName;
    private String name;
    private String buCaFuncName;
    private String appId;
    /**
     * permItemId and permItemNum are both Strings and are set independently. permItemId has the
     * same type as Rule.permItemId.
     */
    private String permItemId;
    private String permItemNum;
    /**
     * Keyed by a String. Each Pair holds an Integer on its left and a Boolean on its right, and
     * either may be null, so read them with getLeft and getRight and check for null before
     * unboxing.
     */
    private Map<String, Pair<Integer, Boolean>> roleCheckedMap;

    public Integer getRowNum() {
        return rowNum;
    }

    public void setRowNum(Integer rowNum) {
        this.rowNum = rowNum;
    }

    public String getCloudNum() {
        return cloudNum;
    }

    public void setCloudNum(String cloudNum) {
        this.cloudNum = cloudNum;
    }

    /**
     * cloudName and appName have setters but no getters here, so they cannot be read back through
     * this type.
     */
    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBuCaFuncName() {
        return buCaFuncName;
    }

    public void setBuCaFuncName(String buCaFuncName) {
        this.buCaFuncName = buCaFuncName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemNum() {
        return permItemNum;
    }

    public void setPermItemNum(String permItemNum) {
        this.permItemNum = permItemNum;
    }

    public Map<String, Pair<Integer, Boolean>> getRoleCheckedMap() {
        return roleCheckedMap;
    }

    public void setRoleCheckedMap(Map<String, Pair<Integer, Boolean>> roleCheckedMap) {
        this.roleCheckedMap = roleCheckedMap;
    }
}
