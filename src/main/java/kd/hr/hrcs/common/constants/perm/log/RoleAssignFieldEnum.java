/*
 * The base-info fields of a role-assignment log; the description is the label written to the
 * log's changed-field column.
 */
package kd.hr.hrcs.common.constants.perm.log;

import kd.bos.dataentity.resource.ResManager;

/**
 * The constant names are lowercase, so valueOf only matches a key spelled exactly the same way and
 * throws IllegalArgumentException for any other name.
 */
public enum RoleAssignFieldEnum {

    name("姓名", "RoleAssignFieldEnum_0"),
    number("工号", "RoleAssignFieldEnum_1"),
    hrbu("业务单元", "RoleAssignFieldEnum_2"),
    rolename("角色名称", "RoleAssignFieldEnum_3"),
    rolenumber("角色编码", "RoleAssignFieldEnum_4"),
    sourcetype("来源类型", "RoleAssignFieldEnum_5"),
    sourcebd("来源方案", "RoleAssignFieldEnum_6"),
    dataproperty("数据范围属性", "RoleAssignFieldEnum_7"),
    effectivedaterange("有效期", "RoleAssignFieldEnum_8");

    private final String text;
    private final String resourceId;

    /**
     * Stores the untranslated text and its resource id; nothing is resolved until getDescription
     * is called.
     */
    RoleAssignFieldEnum(String text, String resourceId) {
        this.text = text;
        this.resourceId = resourceId;
    }

    /**
     * Resolves the label through ResManager.loadKDString, using the constant's text, its
     * resourceId and the hrmp-hrcs-common project name; the result is not stored, so each call
     * looks it up again.
     */
    public String getDescription() {
        return ResManager.loadKDString(text, resourceId, "hrmp-hrcs-common");
    }
}
