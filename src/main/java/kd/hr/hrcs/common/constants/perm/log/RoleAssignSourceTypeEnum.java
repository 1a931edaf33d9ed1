/*
 * Where a user-role assignment comes from (hrcs_userrolerelat.sourcetype): 1 assigned by hand,
 * 2 copied, 3 permission init import (hrcs_perminitrecord), 4 dynamic permission scheme
 * (hrcs_dynascheme).
 */
package kd.hr.hrcs.common.constants.perm.log;

import kd.bos.dataentity.resource.ResManager;

public enum RoleAssignSourceTypeEnum {

    MANUAL("1", "手工分配", "RoleAssignSourceTypeEnum_0"),
    COPY("2", "复制分配", "RoleAssignSourceTypeEnum_1"),
    INIT("3", "权限初始化", "RoleAssignSourceTypeEnum_2"),
    DYNA_SCHEME("4", "动态授权方案", "RoleAssignSourceTypeEnum_3");

    private final String code;
    private final String text;
    private final String resourceId;

    RoleAssignSourceTypeEnum(String code, String text, String resourceId) {
        this.code = code;
        this.text = text;
        this.resourceId = resourceId;
    }

    /** The label of a source type code; an unknown or empty code gives "". */
    public static String getDescription(String sourceType) {
        for (RoleAssignSourceTypeEnum value : values()) {
            if (value.code.equals(sourceType)) {
                return ResManager.loadKDString(value.text, value.resourceId, "hrmp-hrcs-common");
            }
        }
        return "";
    }
}
