/*
 * Copies flow-scheme and flow-node rows, with their multilingual rows, from the hr database route
 * into the GBS tables on the sys route, then flags the source schemes so later runs skip them.
 * upgrade fixes the order of work: it finds unflagged schemes with a non-blank config tag,
 * collects their node IDs, copies all four tables inside one new transaction, and only then sets
 * FUPFLAG. Each copy deletes target rows by FID before re-inserting them, so a rerun over the same
 * IDs replaces rows instead of duplicating them. One StringBuilder is passed through every step
 * and returned as the run summary.
 */
package kd.hr.hrcs.bussiness.bizflow.upgrade;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRXKUtils;

/**
 * 流程方案数据升级服务
 * <p>
 * 1. 查询 T_HRCS_FLOWSCHEME 中未升级(FUPFLAG != '1') 且 FCONFIG_TAG 不为空的数据
 * 2. 根据流程方案ID查询其下所有 T_HRCS_FLOWNODE 的主数据及多语言数据
 * 3. 将流程方案主数据 + 多语言数据复制到 T_GBS_FLOWSCHEME / T_GBS_FLOWSCHEME_L
 * 4. 将流程节点数据 + 多语言数据复制到 T_GBS_FLOWNODE / T_GBS_FLOWNODE_L
 * 5. 复制成功后追加更新 T_HRCS_FLOWSCHEME 的 FUPFLAG = '1'
 */
public class FlowSchemeServiceHelper {

    private static final Log LOG = LogFactory.getLog(FlowSchemeServiceHelper.class);
    /**
     * The sys route is always the copy target and the hr route always the source; both the reads
     * and the FUPFLAG update use hr.
     */
    private static final DBRoute SYS_DB_ROUTE = DBRoute.of("sys");
    private static final DBRoute HR_DB_ROUTE = DBRoute.of("hr");

    private static final String TABLE_HRCS_FLOWSCHEME = "T_HRCS_FLOWSCHEME";
    private static final String TABLE_HRCS_FLOWSCHEME_L = "T_HRCS_FLOWSCHEME_L";
    private static final String TABLE_HRCS_FLOWNODE = "T_HRCS_FLOWNODE";
    private static final String TABLE_HRCS_FLOWNODE_L = "T_HRCS_FLOWNODE_L";
    private static final String TABLE_GBS_FLOWSCHEME = "T_GBS_FLOWSCHEME";
    private static final String TABLE_GBS_FLOWSCHEME_L = "T_GBS_FLOWSCHEME_L";
    private static final String TABLE_GBS_FLOWNODE = "T_GBS_FLOWNODE";
    private static final String TABLE_GBS_FLOWNODE_L = "T_GBS_FLOWNODE_L";

    /**
     * Values are copied by position, so each list serves as both the SELECT and the INSERT column
     * list; every name must exist in the source and the target table.
     */
    private static final String SCHEME_MAIN_COLS =
            "FID,FNUMBER,FNAME,FCREATORID,FMODIFIERID,FCREATETIME,FMODIFYTIME,"
                    + "FCONFIG,FCONFIG_TAG,FISPRESET,FBIZAPPID";
    private static final String SCHEME_LANG_COLS =
            "FID,FLOCALEID,FPKID,FNAME";
    private static final String NODE_MAIN_COLS =
            "FID,FNAME,FNODEID,FFLOWSCHEMEID,FTIP";
    /**
     * The language tables are filtered by FID against the same scheme or node IDs used for the
     * main tables.
     */
    private static final String NODE_LANG_COLS =
            "FID,FLOCALEID,FPKID,FNAME,FTIP";

    /**
     * 执行流程方案数据升级
     */
    public String upgrade() {
        StringBuilder log = new StringBuilder();
        // In an XK environment the method returns before any database access.
        if(HRXKUtils.isXKEnvironment()){
            log.append("XK environment detected, skip FlowScheme upgrade\n");
            LOG.info("XK environment detected, skip FlowScheme upgrade");
            return log.toString();
        }
        log.append("Start FlowScheme upgrade\n");

        try {
            // 1. 查询未升级且有 FCONFIG_TAG 的流程方案ID
            List<Long> schemeIds = queryUnupgradedSchemeIds();
            log.append("Unupgraded flowscheme count=").append(schemeIds.size()).append("\n");

            // With no candidates, no transaction is opened and nothing is updated.
            if (schemeIds.isEmpty()) {
                log.append("No unupgraded flowscheme data found, skip.\n");
                return log.toString();
            }

            // 查询 HR 中对应的流程节点ID列表
            List<String> nodeIds = queryFlowNodeIds(schemeIds);
            log.append("HR flownode count=").append(nodeIds.size()).append("\n");

            // 2. 复制到 GBS 表
            copyToGbs(schemeIds, nodeIds, log);

            // 3. 标记已升级
            markUpgraded(schemeIds, log);

            log.append("\nFlowScheme upgrade completed.\n");

        } catch (Exception e) {
            log.append("FlowScheme upgrade FAILED: ").append(e.getMessage()).append("\n");
            LOG.error("FlowScheme upgrade failed", e);
            throw new RuntimeException("FlowScheme upgrade failed: " + e.getMessage(), e);
        }

        return log.toString();
    }

    // ============================================================
    // 1. 查询未升级且 FCONFIG_TAG 不为空的流程方案ID
    // ============================================================
    private List<Long> queryUnupgradedSchemeIds() {
        // A blank tag is excluded in three forms: NULL, an empty string and a single space.
        String sql = "SELECT FID FROM T_HRCS_FLOWSCHEME "
                + "WHERE FUPFLAG != '1' "
                + "AND FCONFIG_TAG IS NOT NULL AND FCONFIG_TAG != '' AND FCONFIG_TAG != ' '";
        return HRDBUtil.query(HR_DB_ROUTE, sql, null, rs -> {
            List<Long> ids = new ArrayList<>();
            try {
                while (rs.next()) {
                    ids.add(rs.getLong("FID"));
                }
            } catch (SQLException e) {
                LOG.error("queryUnupgradedSchemeIds error", e);
                throw new RuntimeException("queryUnupgradedSchemeIds error: " + e.getMessage(), e);
            }
            return ids;
        });
    }

    // ============================================================
    // 2. 查询流程节点ID列表
    // ============================================================
    private List<String> queryFlowNodeIds(List<Long> schemeIds) {
        if (schemeIds.isEmpty()) {
            return new ArrayList<>();
        }
        // One placeholder per ID, so three schemes give "IN (?,?,?)", bound from
        // schemeIds.toArray().
        String placeholders = buildPlaceholders(schemeIds.size());
        String sql = "SELECT FID FROM T_HRCS_FLOWNODE WHERE FFLOWSCHEMEID IN (" + placeholders + ")";
        return HRDBUtil.query(HR_DB_ROUTE, sql, schemeIds.toArray(), rs -> {
            List<String> ids = new ArrayList<>();
            try {
                while (rs.next()) {
                    ids.add(rs.getString("FID"));
                }
            } catch (SQLException e) {
                LOG.error("queryFlowNodeIds error", e);
                throw new RuntimeException("queryFlowNodeIds error: " + e.getMessage(), e);
            }
            return ids;
        });
    }

    // ============================================================
    // 5. 标记已升级
    // ============================================================
    private void markUpgraded(List<Long> schemeIds, StringBuilder log) {
        if (schemeIds.isEmpty()) {
            return;
        }
        String placeholders = buildPlaceholders(schemeIds.size());
        String sql = "UPDATE T_HRCS_FLOWSCHEME SET FUPFLAG = '1' "
                + "WHERE FID IN (" + placeholders + ")";
        // The returned count of rows actually changed goes into the log and may differ from the
        // number of IDs.
        int updated = HRDBUtil.update(HR_DB_ROUTE, sql, schemeIds.toArray());
        log.append("Marked upgraded: ").append(updated).append(" flowscheme records\n");
    }

    private void copyToGbs(List<Long> schemeIds, List<String> nodeIds, StringBuilder log) {
        log.append("\n=== Copy HR flowscheme/flownode data to GBS in one transaction ===\n");
        // requiresNew starts a separate transaction for all four table copies. On any exception,
        // markRollback discards every delete and insert together before the handle closes and the
        // error is rethrown.
        try (TXHandle tx = TX.requiresNew("hbp_flowscheme_upgrade_gbs")) {
            try {
                upsertTable(schemeIds, HR_DB_ROUTE, TABLE_HRCS_FLOWSCHEME,
                        SYS_DB_ROUTE, TABLE_GBS_FLOWSCHEME,
                        SCHEME_MAIN_COLS, log, "flowscheme");
                upsertTable(schemeIds, HR_DB_ROUTE, TABLE_HRCS_FLOWSCHEME_L,
                        SYS_DB_ROUTE, TABLE_GBS_FLOWSCHEME_L,
                        SCHEME_LANG_COLS, log, "flowscheme_L");

                // A scheme with no nodes still has its main and language rows copied; only the
                // node tables are skipped.
                if (!nodeIds.isEmpty()) {
                    upsertTable(nodeIds, HR_DB_ROUTE, TABLE_HRCS_FLOWNODE,
                            SYS_DB_ROUTE, TABLE_GBS_FLOWNODE,
                            NODE_MAIN_COLS, log, "flownode");
                    upsertTable(nodeIds, HR_DB_ROUTE, TABLE_HRCS_FLOWNODE_L,
                            SYS_DB_ROUTE, TABLE_GBS_FLOWNODE_L,
                            NODE_LANG_COLS, log, "flownode_L");
                }
            } catch (Exception e) {
                tx.markRollback();
                log.append("Copy to GBS failed, rollback: ").append(e.getMessage()).append("\n");
                LOG.error("copyToGbs failed", e);
                throw new RuntimeException("copyToGbs failed: " + e.getMessage(), e);
            }
        }
        log.append("Copy to GBS completed.\n");
    }

    /**
     * 通用表数据复制：先按ID删除目标表数据，再从源表查询后 INSERT 到目标表
     *
     * @param ids        主键ID列表
     * @param srcRoute   源数据库路由
     * @param srcTable   源表名
     * @param destRoute  目标数据库路由
     * @param destTable  目标表名
     * @param columns    逗号分隔的列名（作为目标表字段完整清单，所有字段必须在源表中存在）
     * @param log        日志构建器
     * @param label      日志前缀标签
     */
    private void upsertTable(List<?> ids, DBRoute srcRoute, String srcTable,
                           DBRoute destRoute, String destTable,
                           String columns,
                           StringBuilder log, String label) {
        // Returning here also avoids building an empty "IN ()" clause.
        if (ids.isEmpty()) {
            return;
        }

        String idPlaceholders = buildPlaceholders(ids.size());

        // Step 1: 先从目标表删除同ID数据（防止主键冲突）
        String deleteSql = "DELETE FROM " + destTable + " WHERE FID IN (" + idPlaceholders + ")";
        // Removing target rows with the same FID first keeps the following inserts from hitting
        // key conflicts when a scheme is copied again.
        int deleted = HRDBUtil.update(destRoute, deleteSql, ids.toArray());
        log.append(label).append(" deleted from GBS (conflict): ")
                .append(deleted).append("\n");

        // Step 2: 从源表查询，批量插入到目标表
        String selectSql = "SELECT " + columns + " FROM " + srcTable
                + " WHERE FID IN (" + idPlaceholders + ")";
        // The DataSet reads from the source route and is closed in the finally block, even if a
        // batch insert throws.
        DataSet ds = HRDBUtil.queryDataSet(label + "_upsert", srcRoute, selectSql, ids.toArray());
        try {
            // The column strings contain no spaces, so the split names are used as written in both
            // SQL statements.
            String[] colArr = columns.split(",");
            List<Object[]> batchParams = new ArrayList<>();
            String insertSql = buildInsertSql(destTable, colArr);

            int count = 0;
            for (Row row : ds) {
                Object[] params = new Object[colArr.length];
                for (int i = 0; i < colArr.length; i++) {
                    // row.get(i) is positional: column i of the SELECT fills parameter i of the
                    // INSERT, because both are built from colArr.
                    params[i] = row.get(i);
                }
                batchParams.add(params);
                count++;

                // Inserts are flushed every 500 rows. For example, 1,203 source rows give batches
                // of 500 and 500 inside the loop, then 203 after it.
                if (batchParams.size() >= 500) {
                    HRDBUtil.executeBatch(destRoute, insertSql, batchParams);
                    batchParams.clear();
                }
            }
            // Sends the remainder smaller than 500, including the case where the whole result had
            // fewer than 500 rows.
            if (!batchParams.isEmpty()) {
                HRDBUtil.executeBatch(destRoute, insertSql, batchParams);
            }

            log.append(label).append(" inserted into GBS: ")
                    .append(count).append("\n");
        } finally {
            ds.close();
        }
    }

    // ============================================================
    // 工具方法
    // ============================================================

    /**
     * 构建 INSERT SQL
     */
    private String buildInsertSql(String table, String[] columns) {
        // Example: table "T" with columns A and B gives "INSERT INTO T (A,B) VALUES (?,?)".
        String colList = String.join(",", columns);
        String placeholders = buildPlaceholders(columns.length);
        return "INSERT INTO " + table
                + " (" + colList + ") VALUES (" + placeholders + ")";
    }

    /**
     * 构建 ? 占位符列表
     */
    private String buildPlaceholders(int count) {
        // A count of 0 returns an empty string, so the callers check for empty ID lists before
        // calling this.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

}
