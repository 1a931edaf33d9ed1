/*
 * Describes the field permissions of a role for one app and entity type under a scheme, and tells
 * whether two such scopes hold the same fields. hasEquals compares app, entity type and the field
 * lists. The scheme, roleEntryId, roleId and userrolerealtId are not compared.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 方案字段权限
 */
public class SchemeField {

    private Long scheme;
    private String app;
    private String entityType;
    private Long roleEntryId;
    private String roleId;
    private Long userrolerealtId;
    /**
     * Starts empty so callers can add fields without a null check. The setter can still store
     * null, which sameItems treats as an empty list.
     */
    private List<Field> fieldList = new ArrayList<>(10);

    public void setScheme(Long scheme) {
        this.scheme = scheme;
    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getRoleEntryId() {
        return roleEntryId;
    }

    public void setRoleEntryId(Long roleEntryId) {
        this.roleEntryId = roleEntryId;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public Long getUserrolerealtId() {
        return userrolerealtId;
    }

    public void setUserrolerealtId(Long userrolerealtId) {
        this.userrolerealtId = userrolerealtId;
    }

    public List<Field> getFieldList() {
        return fieldList;
    }

    public void setFieldList(List<Field> fieldList) {
        this.fieldList = fieldList;
    }

    /**
     * 范围是否相同
     */
    public boolean hasEquals(SchemeField other) {
        return other != null
            && Objects.equals(app, other.app)
            && Objects.equals(entityType, other.entityType)
            && sameItems(fieldList, other.fieldList);
    }

    @Override
    public String toString() {
        return "SchemeField{app=" + app + ", entityType=" + entityType + ", fieldList=" + fieldList + "}";
    }

    private static boolean sameItems(List<?> left, List<?> right) {
        left = left == null ? Collections.emptyList() : left;
        right = right == null ? Collections.emptyList() : right;
        return left.size() == right.size() && left.containsAll(right) && right.containsAll(left);
    }
}
