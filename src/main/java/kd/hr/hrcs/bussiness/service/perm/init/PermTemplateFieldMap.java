/*
 * The columns of the user-permission init template: per sheet, the JSON key of each column in an
 * imported row, the sheet names, and the codes of the data-scope and allow/deny cell texts. The
 * user, role and org columns, and the entity and rule columns, have one key on every sheet.
 */
package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Constant names are the template's column ids, and getKey gives the field of an imported row;
 * UserDr.rule_num.getKey() is "rulenum".
 */
public class PermTemplateFieldMap {

    /**
     * This is the resource project for this class's texts; the allow text is loaded from the form
     * plugin project instead.
     */
    private static final String HRCS_BUSINESS = "hrmp-hrcs-business";

    /**
     * 用户角色
     */
    public enum UserRole {
        /**
         * The user-role sheet has no app or entity column; data_scope holds the text that
         * getCustom reads.
         */
        user_num("usernum"), role_num("rolenum"), org_num("orgnum"), data_scope("datascope"), bu_type("butype"),
        bu_org("buorg"), start_time("starttime"), end_time("endtime");

        private final String key;

        UserRole(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 用户数据规则
     */
    public enum UserDr {
        user_num("usernum"), role_num("rolenum"), org_num("orgnum"), rule_num("rulenum"), app_num("appnum"),
        entity_num("entitynum"), perm("perm");

        private final String key;

        UserDr(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 用户基础资料数据规则
     */
    public enum UserBD {
        user_num("usernum"), role_num("rolenum"), org_num("orgnum"), rule_num("rulenum"), app_num("appnum"),
        entity_num("entitynum"), bd_prop("bdprop");

        private final String key;

        UserBD(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 用户字段权限
     */
    public enum UserField {
        /**
         * view and edit hold the texts that getFieldCustomEnable reads.
         */
        user_num("usernum"), role_num("rolenum"), org_num("orgnum"), app_num("appnum"), entity_num("entitynum"),
        field_prop("fieldprop"), view("view"), edit("edit");

        private final String key;

        UserField(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /**
     * 模板页签：页签标识 -> 页签名称
     */
    public static Map<String, String> getTemplateNames() {
        // LinkedHashMap keeps the sheet order importUserR, importUserDr, importUserBD,
        // importUserFp; the names are loaded for the current language on each call.
        Map<String, String> names = new LinkedHashMap<>(4);
        names.put("importUserR", ResManager.loadKDString("用户角色", "PermTemplateFieldMap_0", HRCS_BUSINESS));
        names.put("importUserDr", ResManager.loadKDString("用户数据规则", "PermTemplateFieldMap_1", HRCS_BUSINESS));
        names.put("importUserBD", ResManager.loadKDString("用户基础资料数据规则", "PermTemplateFieldMap_2", HRCS_BUSINESS));
        names.put("importUserFp", ResManager.loadKDString("用户字段权限", "PermTemplateFieldMap_3", HRCS_BUSINESS));
        return names;
    }

    /**
     * 数据范围：“自定义范围”为"1"，其余（“与角色范围一致”）为"0"
     */
    public static String getCustom(String dataScope) {
        // Boolean.TRUE.equals also turns a null result into "0", so only the custom-range text
        // gives "1".
        return Boolean.TRUE.equals(getCustomEnable(dataScope)) ? "1" : "0";
    }

    /**
     * 数据范围是否自定义范围
     */
    public static Boolean getCustomEnable(String dataScope) {
        // The cell is matched exactly against the loaded text, so a value written in a language
        // other than the running one counts as not custom.
        return HRStringUtils.equals(dataScope, ResManager.loadKDString("自定义范围", "PermInitImportValidateService_28",
                HRCS_BUSINESS));
    }

    /**
     * 查看/编辑：“允许”为true，“不允许”为false
     */
    public static Boolean getFieldCustomEnable(String value) {
        // Only an exact match counts, so the deny text gives false even though it contains the
        // allow text, and so does an empty cell.
        return HRStringUtils.equals(value, ResManager.loadKDString("允许", "PermSheetHelper_57", "hrmp-hrcs-formplugin"));
    }
}
