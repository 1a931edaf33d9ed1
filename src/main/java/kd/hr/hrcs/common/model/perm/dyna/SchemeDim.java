/*
 * Describes a dimension scope granted to a role under a scheme and decides whether two scopes
 * match. hasEquals compares the BU function and compares the dimension lists by their equals.
 * hasExEquals compares the BU function and pairs dimensions through DynDim.hasExEquals. Neither
 * method looks at scheme, roleEntryId, roleId or userrolerealtId, so the same scope held by two
 * roles matches.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * 方案维度范围
 */
public class SchemeDim {

    private Long scheme;
    private Long buCaFunc;
    private Long roleEntryId;
    private String roleId;
    private List<DynDim> dimList;
    private Long userrolerealtId;

    public void setScheme(Long scheme) {
        this.scheme = scheme;
    }

    public Long getBuCaFunc() {
        return buCaFunc;
    }

    public void setBuCaFunc(Long buCaFunc) {
        this.buCaFunc = buCaFunc;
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

    public List<DynDim> getDimList() {
        return dimList;
    }

    public void setDimList(List<DynDim> dimList) {
        this.dimList = dimList;
    }

    public Long getUserrolerealtId() {
        return userrolerealtId;
    }

    public void setUserrolerealtId(Long userrolerealtId) {
        this.userrolerealtId = userrolerealtId;
    }

    /**
     * 范围是否相同
     */
    public boolean hasEquals(SchemeDim other) {
        return other != null
            && Objects.equals(buCaFunc, other.buCaFunc)
            && sameItems(dimList, other.dimList);
    }

    /**
     * 排除维度范围是否相同：只比较维度、维度值、含下级与结构方案
     */
    public boolean hasExEquals(SchemeDim other) {
        if (other == null || !Objects.equals(buCaFunc, other.buCaFunc)) {
            return false;
        }
        List<DynDim> left = dimList == null ? Collections.emptyList() : dimList;
        List<DynDim> right = other.dimList == null ? Collections.emptyList() : other.dimList;
        // The size check comes first because the loop below only checks that each left item finds
        // some match on the right, so on its own it cannot catch extra items on the right.
        if (left.size() != right.size()) {
            return false;
        }
        for (DynDim dim : left) {
            if (right.stream().noneMatch(dim::hasExEquals)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return "SchemeDim{buCaFunc=" + buCaFunc + ", dimList=" + dimList + ", roleId=" + roleId + "}";
    }

    private static boolean sameItems(List<?> left, List<?> right) {
        left = left == null ? Collections.emptyList() : left;
        right = right == null ? Collections.emptyList() : right;
        // Treats null as empty and compares by size plus containsAll in both directions. Repeats
        // are not counted: [a, a, b] and [a, b, b] both have size 3 and each contains the other's
        // items, so they compare as the same.
        return left.size() == right.size() && left.containsAll(right) && right.containsAll(left);
    }
}
