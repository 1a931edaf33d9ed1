/*
 * One project team move handed to the project strategy cascade: the team and its new parent,
 * read from the caller's map under the same keys as ModifyStrategyModel (orgTeamId, parentOrgTeamId).
 */
package kd.hr.hrcs.common.strategy;

import java.util.Map;

public class ModifyProjStrategyModel {

    private final Long id;
    private final Long parentId;

    public ModifyProjStrategyModel(Map<String, Object> param) {
        this.id = ModifyStrategyModel.toLong(param.get("orgTeamId"));
        this.parentId = ModifyStrategyModel.toLong(param.get("parentOrgTeamId"));
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    @Override
    public String toString() {
        return "ModifyProjStrategyModel{id=" + id + ", parentId=" + parentId + "}";
    }
}
