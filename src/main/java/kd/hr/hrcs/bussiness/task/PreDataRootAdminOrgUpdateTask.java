/*
 * Scheduled job that rewrites preset rows whose org column holds HARDCODED_ORG_ID so they point at
 * the real admin root org. It runs only when HRXKUtils.isXKEnvironment is true and OrgServiceUtil
 * returns a non-zero root id. buildConfigs lists the tables and columns; for each column
 * processTable counts the matching rows and issues one UPDATE only when the count is positive.
 * Because updated rows no longer hold HARDCODED_ORG_ID, later runs find nothing left to change.
 */
package kd.hr.hrcs.bussiness.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRXKUtils;

public class PreDataRootAdminOrgUpdateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(PreDataRootAdminOrgUpdateTask.class);

    /**
     * Value searched for in every configured column; rows holding it are the ones rewritten.
     */
    private static final long HARDCODED_ORG_ID = 100000L;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The finally block logs the elapsed time on every exit, including the early returns for
        // the environment and root org checks.
        long startTime = System.currentTimeMillis();
        try {
            // 仅星空环境执行
            if (!HRXKUtils.isXKEnvironment()) {
                return;
            }
            // 获取行政组织根组织ID
            long rootOrgId = OrgServiceUtil.getAdminRootOrgId();
            // Zero means there is no root org yet; the job touches no table and tries again on its
            // next run.
            if (rootOrgId == 0) {
                LOG.info("Admin root org not ready, skip this round");
                return;
            }
            // 构建表字段配置列表
            List<TableFieldConfig> configs = buildConfigs();
            for (TableFieldConfig config : configs) {
                processTable(config, rootOrgId);
            }
        } finally {
            long costMs = System.currentTimeMillis() - startTime;
            LOG.info("PreDataRootAdminOrgTask finished, cost=" + costMs + "ms");
        }
    }

    /**
     * 处理单张表的所有字段更新
     */
    private void processTable(TableFieldConfig config, long rootOrgId) {
        for (String fieldName : config.fieldNames) {
            // Each column has its own try, so a failing count or update is logged and the
            // remaining columns and tables still run.
            try {
                int count = countNeedUpdate(config, fieldName);
                if (count > 0) {
                    doUpdate(config, fieldName, rootOrgId, count);
                }
            } catch (Exception e) {
                LOG.error("Update admin org failed for table [" + config.tableName
                    + "] field [" + fieldName + "]", e);
            }
        }
    }

    /**
     * 统计需要更新的预置数据记录数
     */
    private int countNeedUpdate(TableFieldConfig config, String fieldName) {
        StringBuilder sql = new StringBuilder();
        sql.append("select count(1) from ").append(config.tableName);
        // For tables with the preset flag, only rows with fissyspreset = '1' count; this where
        // clause must match the one in doUpdate so the count describes the rows that get updated.
        if (config.hasSysPresetField) {
            sql.append(" where fissyspreset = '1' and ").append(fieldName)
                .append(" = ").append(HARDCODED_ORG_ID);
        } else {
            sql.append(" where ").append(fieldName)
                .append(" = ").append(HARDCODED_ORG_ID);
        }
        // Reads the single count(1) value; an empty result set gives 0.
        return DB.query(config.dbRoute, sql.toString(), rs -> {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return 0;
        });
    }

    /**
     * 执行SQL更新，将硬编码组织ID替换为实际根组织ID
     */
    private void doUpdate(TableFieldConfig config, String fieldName, long rootOrgId, int count) {
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append(config.tableName)
            .append(" set ").append(fieldName).append(" = ").append(rootOrgId);
        if (config.hasSysPresetField) {
            sql.append(" where fissyspreset = '1' and ").append(fieldName)
                .append(" = ").append(HARDCODED_ORG_ID);
        } else {
            sql.append(" where ").append(fieldName)
                .append(" = ").append(HARDCODED_ORG_ID);
        }
        // Runs with no bind parameters because every value is concatenated into the statement; the
        // logged count was measured before the update and is not returned by this call.
        DB.execute(config.dbRoute, sql.toString(), new Object[0]);
        LOG.info("Updated [" + config.tableName + "." + fieldName + "] "
            + count + " rows, set to rootOrgId=" + rootOrgId);
    }

    /**
     * 构建需要处理的表字段配置列表
     * 包含数据库路由、表名、是否含预置字段、需更新的字段名
     */
    private List<TableFieldConfig> buildConfigs() {
        List<TableFieldConfig> configs = new ArrayList<>();
        // 数据库路由
        final String appId = "hr";

        // These entries drive both SQL statements: the boolean says whether the table has
        // fissyspreset, and the last argument names the column to rewrite.
        configs.add(new TableFieldConfig(appId, "T_HAOS_STRUCTPROJECT", true, "FROOTORGID"));

        configs.add(new TableFieldConfig(appId, "T_HOMS_CARDSTYLE", true, "FORGTEAMID"));

        configs.add(new TableFieldConfig(appId, "T_HOMS_CHARTSTYLE", true, "FORGTEAMID"));

        configs.add(new TableFieldConfig(appId, "T_HRCS_ACTIVITY", true, "FADMINORGID"));

        configs.add(new TableFieldConfig(appId, "T_HRCS_ACTSCHEME", true, "FADMINORGID"));

        // These two entry tables are matched on the column value alone, with no preset filter.
        configs.add(new TableFieldConfig(appId, "T_HOMS_CARDSTYLEORGENTRY", false, "FADMINORGID"));

        configs.add(new TableFieldConfig(appId, "T_HOMS_CHASTYORGENTRY", false, "FADMINORGID"));

        return configs;
    }

    /**
     * 表字段更新配置内部类
     */
    private static class TableFieldConfig {
        final DBRoute dbRoute;
        final String tableName;
        final boolean hasSysPresetField;
        final List<String> fieldNames;

        /**
         * Field names are varargs, so one table could list several columns, each with its own
         * count and update; the route is built from appId, which is 'hr' for every entry.
         */
        TableFieldConfig(String appId, String tableName, boolean hasSysPresetField, String... fieldNames) {
            this.dbRoute = new DBRoute(appId);
            this.tableName = tableName;
            this.hasSysPresetField = hasSysPresetField;
            this.fieldNames = Arrays.asList(fieldNames);
        }
    }
}
