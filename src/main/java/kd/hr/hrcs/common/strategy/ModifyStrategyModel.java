/*
 * One admin org change handed to the strategy cascade: the org, its (new) parent, whether the
 * parent and/or the org type changed, and the new and old org type. Built from the caller's map
 * (keys orgTeamId, parentOrgTeamId, parentChange, orgTypeChange, orgTypeId, oldOrgTypeId).
 */
package kd.hr.hrcs.common.strategy;

import java.util.Map;

public class ModifyStrategyModel {

    private final Long id;
    private final Long parentId;
    private final boolean parentChange;
    private final boolean orgTypeChange;
    private final Long orgTypeId;
    private final Long oldOrgTypeId;

    public ModifyStrategyModel(Map<String, Object> param) {
        this.id = toLong(param.get("orgTeamId"));
        this.parentId = toLong(param.get("parentOrgTeamId"));
        this.parentChange = toBoolean(param.get("parentChange"));
        this.orgTypeChange = toBoolean(param.get("orgTypeChange"));
        this.orgTypeId = toLong(param.get("orgTypeId"));
        this.oldOrgTypeId = toLong(param.get("oldOrgTypeId"));
    }

    static Long toLong(Object value) {
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    private static boolean toBoolean(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isParentChange() {
        return parentChange;
    }

    public boolean isOrgTypeChange() {
        return orgTypeChange;
    }

    public Long getOrgTypeId() {
        return orgTypeId;
    }

    public Long getOldOrgTypeId() {
        return oldOrgTypeId;
    }

    @Override
    public String toString() {
        return "ModifyStrategyModel{id=" + id + ", parentId=" + parentId + ", parentChange=" + parentChange
                + ", orgTypeChange=" + orgTypeChange + ", orgTypeId=" + orgTypeId + ", oldOrgTypeId=" + oldOrgTypeId + "}";
    }
}
