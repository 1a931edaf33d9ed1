/*
 * Permission-log model: one admin group in the role's assign ("1") or open ("2") scope.
 */
package kd.hr.hrcs.common.constants.perm.log;

import java.util.ArrayList;
import java.util.List;

/**
 * adminGroupId is a primitive long that reads 0 when unset, modifiable defaults to false, and
 * userIds stays null with the no-arg constructor.
 */
public class ScopeModel implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private long adminGroupId;
    private String number;
    private String name;
    /**
     * Defaults to false, so an instance built without it reports the scope entry as not
     * modifiable.
     */
    private boolean modifiable;
    /**
     * Stored as a plain String with no check, so any other code is accepted unchanged.
     */
    private String type;
    /**
     * The six-argument constructor and the setter store the given list reference, so the caller's
     * later changes to that list show through getUserIds.
     */
    private List<Long> userIds;

    public ScopeModel() {
    }

    /**
     * Sets all six fields; number, name and type are all Strings, so passing them in the wrong
     * order still compiles.
     */
    public ScopeModel(long adminGroupId, String number, String name, boolean modifiable, String type, List<Long> userIds) {
        this.adminGroupId = adminGroupId;
        this.number = number;
        this.name = name;
        this.modifiable = modifiable;
        this.type = type;
        this.userIds = userIds;
    }

    public long getAdminGroupId() {
        return adminGroupId;
    }

    public void setAdminGroupId(long adminGroupId) {
        this.adminGroupId = adminGroupId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getModifiable() {
        return modifiable;
    }

    public void setModifiable(boolean modifiable) {
        this.modifiable = modifiable;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
