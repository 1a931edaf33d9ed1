/*
 * Pure static parsing of an upgrade script path into a lowercase application code, returning null
 * for a null path or when no segment qualifies.
 */
package kd.hr.hrcs.common.utils;

import java.util.Locale;

/**
 * 升级脚本文件名解析工具：应用编码为文件名（去掉目录与扩展名）中第一个以字母开头的段，段以 "_"、"-" 或 "." 分隔，
 * 例如 "hspm_bizrule_upgrade.sql" 得到 "hspm"，"20240101_hrcs.sql" 得到 "hrcs"。
 */
public class SqlFieldNameUtil {

    private SqlFieldNameUtil() {
    }

    public static String parseAppCodeFromSqlFileName(String sqlFileName) {
        if (sqlFileName == null) {
            return null;
        }
        String name = sqlFileName.replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        if (name.toLowerCase(Locale.ROOT).endsWith(".sql")) {
            name = name.substring(0, name.length() - 4);
        }
        for (String part : name.split("[_.\\-]")) {
            if (part.matches("[A-Za-z][A-Za-z0-9]*")) {
                return part.toLowerCase(Locale.ROOT);
            }
        }
        return null;
    }
}
