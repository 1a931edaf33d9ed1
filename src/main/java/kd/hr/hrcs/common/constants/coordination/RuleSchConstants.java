/* Constants of coordination rule schemes (the rule-scheme services implement it). */
package kd.hr.hrcs.common.constants.coordination;

public interface RuleSchConstants {
}
