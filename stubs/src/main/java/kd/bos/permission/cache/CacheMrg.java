/* Stand-in for the host platform's permission cache manager: the stand-in keeps no permission cache, so clearing a type clears nothing. */
package kd.bos.permission.cache;

public class CacheMrg {

    public static void clearCache(String type) {
    }

    public static String getType4DataPerm() {
        return "DataPerm";
    }

    public static String getType4DataPermObj() {
        return "DataPermObj";
    }

    public static String getType4DataRule() {
        return "DataRule";
    }

    public static String getType4DataRuleObj() {
        return "DataRuleObj";
    }

    public static String getType4UserApp() {
        return "UserApp";
    }

    public static String getType4UserMenu() {
        return "UserMenu";
    }

    public static String getType4User() {
        return "User";
    }

    public static String getType4UserRole() {
        return "UserRole";
    }

    public static String getHasPermDimObjs() {
        return "HasPermDimObjs";
    }
}
