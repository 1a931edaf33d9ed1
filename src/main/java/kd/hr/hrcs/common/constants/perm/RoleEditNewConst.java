/*
 * Constants of the role edit page. HR_VIEW_LONG_ID is the HR business control function used when
 * no other function is found for an entity; it is the hbss_hrbucafunc record 11 that
 * HRBuCaServiceHelper.getHROrg loads.
 */
package kd.hr.hrcs.common.constants.perm;

public interface RoleEditNewConst {

    Long HR_VIEW_LONG_ID = 11L;
}
