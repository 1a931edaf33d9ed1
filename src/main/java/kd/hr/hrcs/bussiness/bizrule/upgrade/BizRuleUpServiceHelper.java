/*
 * Moves business-rule library rows and business-rule rows, with their language rows, for one
 * application's forms from the GBS tables into the HR tables, and copies the same source rows into
 * the _GBSBAK backup tables. upgrade first collects ids by matching each GBS row's FENTITY against
 * the form numbers of the app. It then runs every HR-side delete and insert inside one new
 * transaction. Only after that transaction finishes normally does it delete the source rows by the
 * same ids. The collected ids travel from the copy step to the delete step in an UpgradeResult,
 * and the gathered entity numbers are only written to the log.
 */
package kd.hr.hrcs.bussiness.bizrule.upgrade;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRXKUtils;

public class BizRuleUpServiceHelper {

    private static final Log LOG = LogFactory.getLog(BizRuleUpServiceHelper.class);

    /** 数据库路由 */
    private static final DBRoute SYS_DB_ROUTE = DBRoute.of("sys");
    /**
     * The HR tables and the backup tables are written through this route, while the GBS source
     * tables are read and deleted through SYS_DB_ROUTE.
     */
    private static final DBRoute HR_DB_ROUTE = DBRoute.of("hr");
    /**
     * Used only to resolve an app's form numbers by joining T_META_FORMDESIGN to T_META_BIZAPP.
     */
    private static final DBRoute SYS_META_DB_ROUTE = DBRoute.of("sys.meta");

    /** GBS 表（源数据） */
    private static final String TABLE_GBS_BIZRULELIBRARY = "T_GBS_BIZRULELIBRARY";
    private static final String TABLE_GBS_BIZRULELIBRARY_L = "T_GBS_BIZRULELIBRARY_L";
    private static final String TABLE_GBS_BIZRULE = "T_GBS_BIZRULE";
    private static final String TABLE_GBS_BIZRULE_L = "T_GBS_BIZRULE_L";

    /** HR 表（目标数据） */
    private static final String TABLE_HRCS_BIZRULELIBRARY = "T_HRCS_BIZRULELIBRARY";
    private static final String TABLE_HRCS_BIZRULELIBRARY_L = "T_HRCS_BIZRULELIBRARY_L";
    private static final String TABLE_HRCS_BIZRULE = "T_HRCS_BIZRULE";
    private static final String TABLE_HRCS_BIZRULE_L = "T_HRCS_BIZRULE_L";

    /** 备份表（GBS备份数据存HR表，命名规则：原物理表名 + _GBSBAK） */
    private static final String TABLE_BAK_BIZRULELIBRARY = "T_HRCS_BIZRULELIBRARY_GBSBAK";
    private static final String TABLE_BAK_BIZRULELIBRARY_L = "T_HRCS_BIZRULELIBRARY_L_GBSBAK";
    private static final String TABLE_BAK_BIZRULE = "T_HRCS_BIZRULE_GBSBAK";
    private static final String TABLE_BAK_BIZRULE_L = "T_HRCS_BIZRULE_L_GBSBAK";

    /** 操作扩展相关 */
    private static final String TABLE_META_OPBIZRULESET = "t_meta_opbizruleset";
    private static final String OLD_OPBIZRULE = "XHBizRuleValidateExt";
    private static final String NEW_OPBIZRULE = "HRBizRuleValidateExt";

    // ===================================================================================
    //                              主入口
    // ===================================================================================

    /**
     * 执行数据初始化：GBS 数据迁移至 HR 数据并备份 GBS 数据至 HR 备份表，最后删除 GBS 数据
     *
     * @param appCode 限定的应用编码，仅处理该应用下的动态表单
     * @return 执行日志
     */
    public String upgrade(String appCode) {
        StringBuilder log = new StringBuilder();
        // When the XK check is true the method returns at once with only the skip line, and no
        // table is read or changed.
        if(HRXKUtils.isXKEnvironment()){
            log.append("XK environment detected, skip BizRule upgrade, appCode=").append(appCode).append("\n");
            LOG.info("XK environment detected, skip BizRule upgrade, appCode=" + appCode);
            return log.toString();
        }
        log.append("Start BizRule upgrade, appCode=").append(appCode).append("\n");
        // Any exception from either step is caught here and reported only in the returned text and
        // the error log, so callers never see it thrown. deleteGbsData runs only after
        // upgradeHrData returns normally, so a failed copy leaves the GBS rows in place.
        try {
            UpgradeResult result = upgradeHrData(appCode, log);
            deleteGbsData(result, log);
            log.append("\nUpgrade completed.\n");
        } catch (Exception e) {
            log.append("\nUpgrade FAILED: ").append(e.getMessage()).append("\n");
            LOG.error("BizRule upgrade failed, appCode=" + appCode, e);
        }
        return log.toString();
    }

    // ===================================================================================
    //                        Step1: 同一事务内 - GBS→HR 数据迁移 + GBS→HR备份
    // ===================================================================================

    /**
     * 从 GBS 查询各结构体数据，写入 HR 普通表，同时将 GBS 数据写入 HR 备份表，全部在同一事务中
     */
    private UpgradeResult upgradeHrData(String appCode, StringBuilder log) {
        log.append("\n=== Step1: write HR data (bizrulelibrary + bizrule) in one transaction ===\n");

        // Shared by both id queries, which each add the trimmed FENTITY of every row they return;
        // values found by both collapse into one entry because it is a set.
        Set<String> entityNumbers = new HashSet<>();

        // Step1-1: 从 GBS 查询需要处理的 ID
        List<Long> libraryIds = queryGbsBizrulelibraryIds(appCode, entityNumbers, log);
        log.append("GBS bizrulelibrary count=").append(libraryIds.size()).append("\n");

        List<Long> ruleIds = queryGbsBizruleIds(appCode, entityNumbers, log);
        log.append("GBS bizrule count=").append(ruleIds.size()).append("\n");

        // Returning here still yields a result with empty id lists, so deleteGbsData then deletes
        // nothing.
        if (libraryIds.isEmpty() && ruleIds.isEmpty()) {
            log.append("No GBS data found for appCode=").append(appCode).append(", skip.\n");
            return new UpgradeResult(entityNumbers, libraryIds, ruleIds);
        }

        // 字段指定（显式列名，确保列顺序一致）
        String libraryMainCols = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FENTITY,FDESC,FMASTERID,"
                + "FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,FLEVEL,FSERVICECLASS,FFIELD,"
                + "FVALIDATETYPE,FISSYSPRESET,FEXPRESSION,FCHECKTYPE,FVALIDATEMSG,FCHECKNULL,"
                + "FEXPVALUE,FFUNCTIONVIEW";
        // Each list is used both in the SELECT from the GBS table and in the INSERT into the
        // target, and values are copied by position. Source and target must both have these
        // columns, but the order inside a list need not match the physical table order.
        String libraryLangCols = "FID,FLOCALEID,FPKID,FNAME,FDESC,FVALIDATEMSG";
        String ruleMainCols = "FID,FNUMBER,FNAME,FSTATUS,FENABLE,FENTITY,FDESC,FMASTERID,"
                + "FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,FAPPLYOPERATION,"
                + "FALLOWDISABLE,FVALIDATEINDEX,FISSYSPRESET,FBIZRULELIBRARY";
        String ruleLangCols = "FID,FLOCALEID,FPKID,FNAME,FDESC";

        // Step1-2: 在同一事务中将 GBS 数据写入 HR 普通表，并将 GBS 数据写入 HR 备份表
        //   捕获所有异常，标记事务回滚后统一抛出
        try (TXHandle tx = TX.requiresNew("hbp_bizrule_upgrade_hr")) {
            // Inside this block every DELETE and INSERT goes through HR_DB_ROUTE while the SELECTs
            // read SYS_DB_ROUTE. A failure in any call marks the handle for rollback and is
            // rethrown wrapped, and upgrade then catches it.
            try {
                // --- bizrulelibrary ---
                if (!libraryIds.isEmpty()) {
                    // Each table is upserted first and then backed up, but both calls read the
                    // same GBS rows by id, so neither depends on the other's output.
                    upsertMainTable(libraryIds, TABLE_GBS_BIZRULELIBRARY, TABLE_HRCS_BIZRULELIBRARY,
                            libraryMainCols, log, "bizrulelibrary");
                    upsertLangTable(libraryIds, TABLE_GBS_BIZRULELIBRARY_L, TABLE_HRCS_BIZRULELIBRARY_L,
                            libraryLangCols, log, "bizrulelibrary_L");
                    // 备份 GBS 数据到 HR 备份表
                    backupToHr(libraryIds, TABLE_GBS_BIZRULELIBRARY, TABLE_BAK_BIZRULELIBRARY,
                            libraryMainCols, log, "bizrulelibrary");
                    backupToHr(libraryIds, TABLE_GBS_BIZRULELIBRARY_L, TABLE_BAK_BIZRULELIBRARY_L,
                            libraryLangCols, log, "bizrulelibrary_L");
                }

                // --- bizrule ---
                if (!ruleIds.isEmpty()) {
                    upsertMainTable(ruleIds, TABLE_GBS_BIZRULE, TABLE_HRCS_BIZRULE,
                            ruleMainCols, log, "bizrule");
                    upsertLangTable(ruleIds, TABLE_GBS_BIZRULE_L, TABLE_HRCS_BIZRULE_L,
                            ruleLangCols, log, "bizrule_L");
                    // 备份 GBS 数据到 HR 备份表
                    backupToHr(ruleIds, TABLE_GBS_BIZRULE, TABLE_BAK_BIZRULE,
                            ruleMainCols, log, "bizrule");
                    backupToHr(ruleIds, TABLE_GBS_BIZRULE_L, TABLE_BAK_BIZRULE_L,
                            ruleLangCols, log, "bizrule_L");
                }

            } catch (Exception e) {
                // Marking rollback before rethrowing makes the closing try-with-resources discard
                // the HR and backup writes already issued, so a partial copy is not committed.
                tx.markRollback();
                log.append("Step1 failed, rollback all HR writes: ").append(e.getMessage()).append("\n");
                LOG.error("Step1 upgradeHrData failed, appCode=" + appCode, e);
                throw new RuntimeException("Step1 upgradeHrData failed: " + e.getMessage(), e);
            }
        }

        log.append("Step1 completed, entityNumbers involved: ").append(entityNumbers).append("\n");
        return new UpgradeResult(entityNumbers, libraryIds, ruleIds);
    }

    /** Step1 返回结果 */
    private static class UpgradeResult {
        /**
         * These are the very lists built by the id queries, so deleteGbsData removes exactly the
         * ids that were copied.
         */
        final Set<String> entityNumbers;
        final List<Long> libraryIds;
        final List<Long> ruleIds;
        UpgradeResult(Set<String> entityNumbers, List<Long> libraryIds, List<Long> ruleIds) {
            this.entityNumbers = entityNumbers;
            this.libraryIds = libraryIds;
            this.ruleIds = ruleIds;
        }
    }

    // ===================================================================================
    //                              Step1-1: GBS ID 查询
    // ===================================================================================

    private List<Long> queryGbsBizrulelibraryIds(String appCode, Set<String> entityNumbers, StringBuilder log) {
        // Each wrapper only fixes the source table; both fill the caller's shared entityNumbers
        // set.
        return queryGbsIdsByTable(appCode, TABLE_GBS_BIZRULELIBRARY, entityNumbers);
    }

    private List<Long> queryGbsBizruleIds(String appCode, Set<String> entityNumbers, StringBuilder log) {
        return queryGbsIdsByTable(appCode, TABLE_GBS_BIZRULE, entityNumbers);
    }

    /**
     * 根据 appCode 查出关联的 entityNumberSet，再用 IN 查询 GBS 表
     */
    private List<Long> queryGbsIdsByTable(String appCode, String gbsTable, Set<String> entityNumbers) {
        // 第一步：查出所有关联的 entityNumber
        Set<String> entityNumberSet = queryEntityNumberSet(appCode);
        // An app with no forms yields an empty list here, which also avoids building an empty IN
        // list, since that would be invalid SQL.
        if (entityNumberSet.isEmpty()) {
            return new ArrayList<>();
        }

        // 第二步：一次 IN 查询拿到 ID，同时收集 entityNumbers
        List<String> allEntityNumbers = new ArrayList<>(entityNumberSet);
        // One placeholder per form number: three forms give FENTITY IN (?,?,?), and the numbers
        // are bound in list order.
        String inPlaceholders = buildPlaceholders(allEntityNumbers.size());
        String sql = "SELECT FID, FENTITY FROM " + gbsTable + " WHERE FENTITY IN (" + inPlaceholders + ")";
        return HRDBUtil.query(SYS_DB_ROUTE, sql, allEntityNumbers.toArray(), rs -> {
            List<Long> ids = new ArrayList<>();
            try {
                while (rs.next()) {
                    // Every matching row adds its FID, so the result holds one id per GBS row.
                    // FENTITY is trimmed, and blank values are kept out of the entity set.
                    ids.add(rs.getLong("FID"));
                    String fentity = rs.getString("FENTITY");
                    if (fentity != null && !fentity.trim().isEmpty()) {
                        entityNumbers.add(fentity.trim());
                    }
                }
            } catch (SQLException e) {
                LOG.error("queryGbsIdsByTable error, table=" + gbsTable, e);
                throw new RuntimeException("queryGbsIdsByTable error, table=" + gbsTable + ": " + e.getMessage(), e);
            }
            return ids;
        });
    }

    /**
     * 查出 appCode 关联的所有 entityNumber（表单 FNUMBER 集合）
     */
    private Set<String> queryEntityNumberSet(String appCode) {
        // Returns the FNUMBER of every form design whose business app FNUMBER equals appCode. It
        // runs once per id query, so twice per upgrade.
        String sql = "SELECT ot.FNUMBER FROM T_META_FORMDESIGN ot "
                + "INNER JOIN T_META_BIZAPP app ON app.FID = ot.FBIZAPPID "
                + "WHERE app.FNUMBER = ?";
        return HRDBUtil.query(SYS_META_DB_ROUTE, sql, new Object[]{appCode}, rs -> {
            Set<String> numbers = new HashSet<>();
            try {
                while (rs.next()) {
                    String number = rs.getString("FNUMBER");
                    // Null or blank numbers are dropped and the rest are trimmed, and the set
                    // removes duplicates.
                    if (number != null && !number.trim().isEmpty()) {
                        numbers.add(number.trim());
                    }
                }
            } catch (SQLException e) {
                LOG.error("queryEntityNumberSet error", e);
                throw new RuntimeException("queryEntityNumberSet error: " + e.getMessage(), e);
            }
            return numbers;
        });
    }

    // ===================================================================================
    //                     Step1-2: GBS→HR 数据迁移（DataSet 中转，同事务内执行）
    // ===================================================================================

    /**
     * 主表 Upsert：先删除 HR 表中同 ID 的冲突数据，再从 GBS 查询数据写入 HR 表
     *
     * @param columns 显式字段名（逗号分隔，如 "FID,FNAME,FSTATUS"）
     */
    private void upsertMainTable(List<Long> gbsIds, String gbsTable, String hrTable,
                                 String columns, StringBuilder log, String label) {
        // An empty id list returns before any SQL runs, since an empty IN list would be invalid.
        if (gbsIds.isEmpty()) return;
        String idPlaceholders = buildPlaceholders(gbsIds.size());

        // 1. 删除 HR 表中同 ID 的冲突数据
        String deleteSql = "DELETE FROM " + hrTable + " WHERE FID IN (" + idPlaceholders + ")";
        // Deleting target rows with the same FID first lets a rerun copy the same ids again
        // without duplicates. The deleted count covers only rows that already existed in HR.
        int deleted = HRDBUtil.update(HR_DB_ROUTE, deleteSql, gbsIds.toArray());
        log.append(label).append(" deleted from HR (conflict): ").append(deleted).append("\n");

        // 2. 一次性从 GBS 查询所有数据（DataSet 中转）
        String selectSql = "SELECT " + columns + " FROM " + gbsTable
                + " WHERE FID IN (" + idPlaceholders + ")";
        // Rows are read through the sys route and written through the HR route, with the DataSet
        // carrying them between the two.
        DataSet ds = HRDBUtil.queryDataSet(label + "_upsert", SYS_DB_ROUTE, selectSql, gbsIds.toArray());
        try {
            String[] colArr = columns.split(",");
            List<Object[]> batchParams = new ArrayList<>();
            String insertSql = buildInsertSql(hrTable, colArr);

            // Values are taken by position, so params[i] matches the i-th name in colArr and in
            // the INSERT column list built from the same array.
            for (Row row : ds) {
                Object[] params = new Object[colArr.length];
                for (int i = 0; i < colArr.length; i++) {
                    params[i] = row.get(i);
                }
                batchParams.add(params);
                // Rows are flushed in batches of 500: for 1,200 rows this sends 500, then 500, and
                // the last 200 after the loop.
                if (batchParams.size() >= 500) {
                    HRDBUtil.executeBatch(HR_DB_ROUTE, insertSql, batchParams);
                    batchParams.clear();
                }
            }
            if (!batchParams.isEmpty()) {
                HRDBUtil.executeBatch(HR_DB_ROUTE, insertSql, batchParams);
            }
            log.append(label).append(" inserted into HR: ").append(gbsIds.size()).append("\n");
        } finally {
            // Closing in finally releases the DataSet even when a batch insert throws.
            ds.close();
        }
    }

    /**
     * language 子表迁移：先删除 HR 表中同 FID 的冲突数据，再从 GBS 查询数据写入 HR 表
     *
     * @param columns 显式字段名（逗号分隔，如 "FID,FLOCALEID,FPKID,FNAME,FDESC"）
     */
    private void upsertLangTable(List<Long> gbsIds, String gbsLangTable, String hrLangTable,
                                 String columns, StringBuilder log, String label) {
        if (gbsIds.isEmpty()) return;
        String idPlaceholders = buildPlaceholders(gbsIds.size());

        // 1. 删除 HR 表中同 FID 的冲突数据
        String deleteSql = "DELETE FROM " + hrLangTable + " WHERE FID IN (" + idPlaceholders + ")";
        // Language rows are matched on FID, so this removes every HR language row carrying one of
        // the given ids, however many there are per id.
        int deleted = HRDBUtil.update(HR_DB_ROUTE, deleteSql, gbsIds.toArray());
        log.append(label).append(" deleted from HR: ").append(deleted).append("\n");

        // 2. 一次性从 GBS 查询所有数据（DataSet 中转）
        String selectSql = "SELECT " + columns + " FROM " + gbsLangTable
                + " WHERE FID IN (" + idPlaceholders + ")";
        // Copying follows the same positional, 500-row batch scheme as upsertMainTable.
        DataSet ds = HRDBUtil.queryDataSet(label + "_upsert", SYS_DB_ROUTE, selectSql, gbsIds.toArray());
        try {
            String[] colArr = columns.split(",");
            List<Object[]> batchParams = new ArrayList<>();
            String insertSql = buildInsertSql(hrLangTable, colArr);

            for (Row row : ds) {
                Object[] params = new Object[colArr.length];
                for (int i = 0; i < colArr.length; i++) {
                    params[i] = row.get(i);
                }
                batchParams.add(params);
                if (batchParams.size() >= 500) {
                    HRDBUtil.executeBatch(HR_DB_ROUTE, insertSql, batchParams);
                    batchParams.clear();
                }
            }
            if (!batchParams.isEmpty()) {
                HRDBUtil.executeBatch(HR_DB_ROUTE, insertSql, batchParams);
            }
            log.append(label).append(" inserted into HR: ").append("\n");
        } finally {
            ds.close();
        }
    }

    // ===================================================================================
    //                     Step1-2: GBS 数据备份到 HR 备份表（DataSet 中转，同事务内执行）
    // ===================================================================================

    /**
     * 将 GBS 表数据备份到 HR 的备份表中
     *
     * @param gbsIds    ID 列表
     * @param gbsTable  GBS 源表物理名
     * @param bakTable  HR 备份表物理名
     * @param columns   备份字段名（逗号分隔）
     * @param log       日志
     * @param label     标签
     */
    private void backupToHr(List<Long> gbsIds, String gbsTable, String bakTable,
                            String columns, StringBuilder log, String label) {
        if (gbsIds.isEmpty()) return;
        String idPlaceholders = buildPlaceholders(gbsIds.size());

        // 1. 先删除备份表中同 ID 的旧数据（避免重复备份）
        String deleteOldBak = "DELETE FROM " + bakTable + " WHERE FID IN (" + idPlaceholders + ")";
        HRDBUtil.update(HR_DB_ROUTE, deleteOldBak, gbsIds.toArray());

        // 2. 一次性从 GBS 查询所有待备份数据（DataSet 中转）
        String selectSql = "SELECT " + columns + " FROM " + gbsTable
                + " WHERE FID IN (" + idPlaceholders + ")";
        DataSet ds = HRDBUtil.queryDataSet(label + "_backup", SYS_DB_ROUTE, selectSql, gbsIds.toArray());
        String[] colArr = columns.split(",");
        String insertSql = buildInsertSql(bakTable, colArr);
        // backed counts rows actually read from the GBS table. It can be smaller than
        // gbsIds.size() when an id has no row here, or larger when several language rows share one
        // FID.
        int backed = 0;
        try {
            List<Object[]> batchParams = new ArrayList<>();
            for (Row row : ds) {
                Object[] params = new Object[colArr.length];
                for (int i = 0; i < colArr.length; i++) {
                    params[i] = row.get(i);
                }
                batchParams.add(params);
                backed++;
                if (batchParams.size() >= 500) {
                    HRDBUtil.executeBatch(HR_DB_ROUTE, insertSql, batchParams);
                    batchParams.clear();
                }
            }
            if (!batchParams.isEmpty()) {
                HRDBUtil.executeBatch(HR_DB_ROUTE, insertSql, batchParams);
            }
        } finally {
            ds.close();
        }
        log.append(label).append(" backed up to HR bak table: ").append(backed).append("\n");
    }

    // ===================================================================================
    //                     Step3: 删除 GBS 已迁移的数据（不使用事务）
    // ===================================================================================

    /**
     * 删除 GBS 表中已迁移到 HR 的数据，删除操作不使用事务
     */
    private void deleteGbsData(UpgradeResult result, StringBuilder log) {
        log.append("\n=== Step3: delete GBS source data (no transaction) ===\n");

        // Only ids collected before the copy are deleted, and main rows go before their language
        // rows. Each DELETE is its own statement on the sys route, so a failure partway leaves
        // earlier deletes in effect while the HR copy is already committed; upgrade then catches
        // the error.
        if (!result.libraryIds.isEmpty()) {
            deleteFromGbs(result.libraryIds, TABLE_GBS_BIZRULELIBRARY, log, "bizrulelibrary");
            deleteFromGbs(result.libraryIds, TABLE_GBS_BIZRULELIBRARY_L, log, "bizrulelibrary_L");
        }

        if (!result.ruleIds.isEmpty()) {
            deleteFromGbs(result.ruleIds, TABLE_GBS_BIZRULE, log, "bizrule");
            deleteFromGbs(result.ruleIds, TABLE_GBS_BIZRULE_L, log, "bizrule_L");
        }
    }

    /**
     * 按 FID 删除 GBS 表中的数据
     */
    private void deleteFromGbs(List<Long> gbsIds, String gbsTable, StringBuilder log, String label) {
        if (gbsIds.isEmpty()) return;
        String idPlaceholders = buildPlaceholders(gbsIds.size());
        String deleteSql = "DELETE FROM " + gbsTable + " WHERE FID IN (" + idPlaceholders + ")";
        // deleted is the row count from HRDBUtil.update, and for a language table one FID can
        // account for several rows.
        int deleted = HRDBUtil.update(SYS_DB_ROUTE, deleteSql, gbsIds.toArray());
        log.append(label).append(" deleted from GBS: ").append(deleted).append("\n");
    }

    // ===================================================================================
    //                              工具方法
    // ===================================================================================

    /**
     * 构建 INSERT SQL（显式字段名）
     */
    private String buildInsertSql(String table, String[] columns) {
        // For example, table T with columns FID and FNAME gives INSERT INTO T (FID,FNAME) VALUES
        // (?,?).
        String colList = String.join(",", columns);
        String placeholders = buildPlaceholders(columns.length);
        return "INSERT INTO " + table + " (" + colList + ") VALUES (" + placeholders + ")";
    }

    /**
     * 构建 SQL 占位符（动态长度）
     */
    private String buildPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        // Builds count question marks joined by commas: 3 gives ?,?,? and 0 gives an empty string,
        // which is why callers skip empty id lists.
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

}
