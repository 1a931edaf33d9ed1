/*
 * Returns one of four handler instances, each created once when the class loads, so every caller
 * of a given branch receives the same shared object.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import kd.hr.hbp.common.util.HRStringUtils;

public class DimQFilterHandlerFactory {

    private static final String DIM_TYPE_HRUB = "hrbu";

    private static final String DIM_TYPE_ORG_TEAM = "orgteam";

    private static final String DIM_SHOW_TYPE_TEAM = "tree";

    private static final IDimQFilterHandler BU_DIM_HANDLER = new BuDimHandler();

    private static final IDimQFilterHandler ORGTEAM_DIM_HANDLER = new OrgTeamDimHandler();

    private static final IDimQFilterHandler TREE_DIM_HANDLER = new CommonTreeDimHandler();

    private static final IDimQFilterHandler DEF_DIM_HANDLER = new DefDimHandler();

    /**
     * Dimension type is checked before show type, so an orgteam or hrbu dimension gets its own
     * handler even when showType is tree. Only otherwise does a tree show type select the common
     * tree handler, and anything else gets the default handler.
     */
    public static IDimQFilterHandler getHandler(String dimType, String showType){
        if (HRStringUtils.equals(dimType, DIM_TYPE_ORG_TEAM)) {
            return ORGTEAM_DIM_HANDLER;
        }
        if (HRStringUtils.equals(dimType, DIM_TYPE_HRUB)) {
            return BU_DIM_HANDLER;
        }
        if (HRStringUtils.equals(showType, DIM_SHOW_TYPE_TEAM)){
            return TREE_DIM_HANDLER;
        }
        return DEF_DIM_HANDLER;
    }

}
