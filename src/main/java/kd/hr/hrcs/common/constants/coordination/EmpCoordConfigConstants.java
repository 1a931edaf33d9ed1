/* Constants of employee coordination configs (the config service implements it). */
package kd.hr.hrcs.common.constants.coordination;

public interface EmpCoordConfigConstants {
}
