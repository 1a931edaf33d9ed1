/*
 * Constants of the permission log, shared by its handlers.
 */
package kd.hr.hrcs.common.constants.perm;

public interface HRPermLogConst {
}
