/* Constants of coordination strategies (the coordination services implement it). */
package kd.hr.hrcs.common.constants.coordination;

public interface CoordStrategyConstants {
}
