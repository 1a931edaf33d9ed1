/*
 * One HR-BU change of a strategy entry: strategy kind, org team, business type or inherited org,
 * old and new HR-BU.
 */
package kd.hr.hrcs.bussiness.md;

public class StrategyChangeInfo {

    private final String strategyType;
    private final Long orgTeamId;
    private final Long typeOrInheritedOrgId;
    private final Long oldHrbuId;
    private final Long newHrbuId;

    public StrategyChangeInfo(String strategyType, Long orgTeamId, Long typeOrInheritedOrgId, Long oldHrbuId,
            Long newHrbuId) {
        this.strategyType = strategyType;
        this.orgTeamId = orgTeamId;
        this.typeOrInheritedOrgId = typeOrInheritedOrgId;
        this.oldHrbuId = oldHrbuId;
        this.newHrbuId = newHrbuId;
    }

    @Override
    public String toString() {
        return "StrategyChangeInfo{" + strategyType + ", orgTeamId=" + orgTeamId + ", " + typeOrInheritedOrgId
                + ", " + oldHrbuId + " -> " + newHrbuId + "}";
    }
}
