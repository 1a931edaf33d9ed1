/*
 * Ids of the manage-strategy setup data: admin-org / project-team structure projects and
 * classifications, admin-org type standards, the employee and org business objects with their
 * "all fields" business types, org types, the business-unit view and the project-team strategies.
 * 1010/1020 are the ids the strategy SQL writes out; the others name preset rows whose ids the
 * code never shows, so they are fixed here once, distinct from each other, and the preset data
 * carries the same ids.
 */
package kd.hr.hrcs.common.constants;

public interface ManageStrategyConstants {

    /** Structure project "administrative management" (SQL: fstructprojectid = 1010). */
    Long ADMINORG_STRUCT_PROJECT = 1010L;
    /** Structure project of project teams. */
    Long PROJ_STRUCT_PROJECT = 1020L;
    /** Org-team classification "admin org" (SQL: fotclassifyid = 1010). */
    Long LONG_ORGTEAM_ADMINORG = 1010L;
    /** Org-team classification "project team". */
    Long LONG_ORGTEAM_PROJ = 1020L;
    /** Admin-org type standard "group" (SQL: typestd 1010). */
    Long ID_ORGTYPE_GROUP = 1010L;
    /** Admin-org type standard "company" (SQL: typestd 1020). */
    Long ID_ORGTYPE_COMPANY = 1020L;
    /** Business object of employee strategies. */
    Long LONG_BUSSINESSOBJECTID_ID_EMP = 1101L;
    /** Business object of org strategies. */
    Long LONG_BUSSINESSOBJECTID_ID_ORG = 1102L;
    /** Business object of project-team employee strategies. */
    Long LONG_PROJ_BUSSINESSOBJECTID_ID_EMP = 1103L;
    /** Business object of project-team org strategies. */
    Long LONG_PROJ_BUSSINESSOBJECTID_ID_ORG = 1104L;
    /** Business type relation "all fields" of the employee business object. */
    Long LONG_ALLFIELD_BUSSTYPE_ID_EMP = 1201L;
    /** Business type relation "all fields" of the org business object. */
    Long LONG_ALLFIELD_BUSSTYPE_ID_ORG = 1202L;
    /** Org type of admin orgs. */
    Long LONG_ORGTYPE_ADMINORG = 1301L;
    /** Org type of project teams. */
    Long LONG_ORGTYPE_PROJECT = 1302L;
    /** Org view of business units. */
    Long BU_VIEW_ID = 11L;
    /** Business type relation "all fields" of the project-team employee business object. */
    Long ALLAREAL_EMP = 1203L;
    /** Strategy "same as project team" of the all-fields employee relation. */
    Long ALLAREAL_EMP_SAME_PROJECTTEAM = 1401L;
    /** Strategy "same as project team" of the all-fields org relation. */
    Long ALLAREAL_ORG_SAME_PROJECTTEAM = 1402L;
}
