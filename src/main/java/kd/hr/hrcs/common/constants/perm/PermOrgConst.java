/* Constants of the org structures that permission checks read. */
package kd.hr.hrcs.common.constants.perm;

public interface PermOrgConst {

    /** The administrative org structure project (haos_structproject). */
    Long ADMIN_STRUCT_PROJECT_ID = 1010L;

    /** The org-team classification of the administrative function (haos_structproject.otclassify). */
    Long OT_CLASSIFY_ADMIN_FUNC_ID = 1010L;
}
