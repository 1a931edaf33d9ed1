/* Stand-in for the HR base layer: the page constants shared by HR basedata edit pages. */
package kd.hr.hbp.common.constants;

public interface HRDataBaseEditConst {
}
