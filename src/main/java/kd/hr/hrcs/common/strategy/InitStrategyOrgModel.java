/*
 * An org (admin org or project team) as the strategy initialisation and the org-move cascade see
 * it: id, structure long number ("001!002!003") and parent id; its level is the depth of the long
 * number, so sorting by level puts parents before children.
 */
package kd.hr.hrcs.common.strategy;

public class InitStrategyOrgModel {

    private final Long id;
    private final String structLongNumber;
    private Long parentId;

    public InitStrategyOrgModel(Long id, String structLongNumber, Long parentId) {
        this.id = id;
        this.structLongNumber = structLongNumber;
        this.parentId = parentId;
    }

    public Long getId() {
        return id;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Integer getLevel() {
        return structLongNumber == null || structLongNumber.isEmpty() ? 0 : structLongNumber.split("!").length;
    }

    @Override
    public String toString() {
        return "InitStrategyOrgModel{id=" + id + ", structLongNumber=" + structLongNumber + ", parentId=" + parentId + "}";
    }
}
