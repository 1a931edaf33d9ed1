/*
 * Holds a dataRule id with propKey and propNum strings and compares by value over all three, so it
 * can serve as a key in hash-based sets and maps.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Objects;

/**
 * 基础资料数据规则
 */
public class BdRule {

    private Long dataRule;
    private String propKey;
    private String propNum;

    public Long getDataRule() {
        return dataRule;
    }

    public void setDataRule(Long dataRule) {
        this.dataRule = dataRule;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropNum() {
        return propNum;
    }

    public void setPropNum(String propNum) {
        this.propNum = propNum;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BdRule)) {
            return false;
        }
        BdRule other = (BdRule) o;
        // Equal only when all three fields match, nulls included; hashCode below uses the same
        // three fields. Changing a field of an instance already in a HashSet or HashMap leaves it
        // filed under its old hash, so set the fields before inserting.
        return Objects.equals(dataRule, other.dataRule)
            && Objects.equals(propKey, other.propKey)
            && Objects.equals(propNum, other.propNum);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataRule, propKey, propNum);
    }

    @Override
    public String toString() {
        return "BdRule{dataRule=" + dataRule + ", propKey=" + propKey + ", propNum=" + propNum + "}";
    }

}
