/*
 * Holds shared HRBaseServiceHelper instances, one per entity number, so that permission code such
 * as getOrgTeams queries each entity through a single helper instead of creating one per call.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermDBServiceHelper {
    /**
     * getOrgTeams uses this helper for both the matched structure rows and their ancestors.
     */
    public static HRBaseServiceHelper adminOrgStructDBService = new HRBaseServiceHelper("haos_adminorgstruct");
    public static HRBaseServiceHelper adminOrgDetailDBService = new HRBaseServiceHelper("haos_adminorgdetail");
    public static HRBaseServiceHelper adminOrgHRDBService = new HRBaseServiceHelper("haos_adminorghrf7");
    public static HRBaseServiceHelper roleBucafuncDBService = new HRBaseServiceHelper("hrcs_rolebucafunc");
    public static HRBaseServiceHelper roleDBService = new HRBaseServiceHelper("hrcs_role");
    public static HRBaseServiceHelper roleDimGrpDBService = new HRBaseServiceHelper("hrcs_roledimgrp");
    public static HRBaseServiceHelper userRoleDimGrpDBService = new HRBaseServiceHelper("hrcs_userroledimgrp");
    public static HRBaseServiceHelper ignorePermEntityDBService = new HRBaseServiceHelper("hrcs_ignorepermentity");
}
