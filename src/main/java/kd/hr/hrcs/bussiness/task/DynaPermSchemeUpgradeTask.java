/*
 * Backfills the newer action and search-scene child rows of dynamic permission schemes from the
 * older assign and cancel child tables. Each (person item, change type) pair is mapped through
 * hpfs_chgcategory to a change event, then through a fixed table to a scene id. Schemes are
 * grouped by fboid, and the current version is handled first, so the older versions can reuse its
 * entry ids as their fentryboid. Rows that already exist are skipped, so reruns add only what is
 * missing. The schedule disables itself only after a run in which no scheme failed.
 */
package kd.hr.hrcs.bussiness.task;

import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 操作权限方案升级任务。
 * <p>
 * 本任务对存量的动态权限方案（t_hrcs_dynascheme）做一次性回填：
 * 1. 扫描 t_hrcs_dynaschasgnactent / t_hrcs_dynaschcclactent （人事异动分配 / 取消子实体），
 *    获取该方案勾选的（人员标识id, 异动类型id）组合；
 * 2. 通过 hpfs_chgcategory.chgevent 得到变动事件，再映射为操作场景 id；
 * 3. 写入 t_hrcs_dynaschscene，并同步到 t_hrcs_dynasearchscene。
 * 幂等：若 (fid, 人员标识, 场景id) 在操作列表中已存在则跳过。
 * 全部方案处理成功后停用本调度方案。
 */
public class DynaPermSchemeUpgradeTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(DynaPermSchemeUpgradeTask.class);

    /**
     * The scheme tables live on the hr route, while the schedule table that is updated at the end
     * lives on the sys route.
     */
    private static final DBRoute HR_ROUTE = DBRoute.of("hr");
    private static final DBRoute SYS_ROUTE = DBRoute.of("sys");

    /**
     * 调度方案编号。
     */
    private static final String TASK_NUMBER = "hrcs_dynaPermSchemeUpdateTask_SKDP_S";


    /**
     * 老模型子实体：人事异动分配。
     * 字段 fassignpersonitemid / fassignactypeid。
     */
    private static final String TABLE_ASSIGN = "t_hrcs_dynaschasgnactent";

    /**
     * 老模型子实体：人事异动取消。
     * 字段 fcancelpersonitemid / fcancelactypeid。
     */
    private static final String TABLE_CANCEL = "t_hrcs_dynaschcclactent";

    /** 新模型的子实体：操作。 */
    private static final String TABLE_ACTION = "t_hrcs_dynaschscene";

    /** 新模型的子实体：查询场景，字段 fbasedataid 与操作子实体的 fsceneid 同源。 */
    private static final String TABLE_SEARCH_SCENE = "t_hrcs_dynasearchscene";

    /**
     * 变动事件 id -> 操作场景 id 的映射。
     */
    private static final Map<Long, Long> CHGEVENT_TO_SCENE = ImmutableMap.<Long, Long>builder()
            .put(1010L, 2482135830026662912L)
            .put(1090L, 2482136020884396032L)
            .put(1020L, 2482136179831740416L)
            .put(1030L, 2482136366218097664L)
            .put(1050L, 2482136521197754368L)
            .build();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The counters sit outside the try block, so the finally log reports partial totals even
        // after the early return or an exception that escapes.
        long start = System.currentTimeMillis();
        int totalSchemes = 0;
        int totalInserted = 0;
        int totalSkippedExisted = 0;
        int totalUnmappable = 0;
        int failedSchemes = 0;
        int totalSearchSceneInserted = 0;
        try {
            //step0 加载 chgtype -> chgevent 映射（一次性，存于内存）
            Map<Long, Long> chgTypeToEvent = loadChgTypeToEvent();
            // With no category mapping, every pair would be unmappable, so the run stops before
            // touching any scheme; the disable step is skipped and the schedule stays active.
            if (chgTypeToEvent.isEmpty()) {
                LOG.warn("DynaPermSchemeUpgradeTask: hpfs_chgcategory empty, abort");
                return;
            }

            //step1 扫描方案主表，按 fboid 分组；只有当前版本 fiscurrentversion=1
            List<SchemeRow> schemes = DB.query(HR_ROUTE,
                    "select fid, fnumber, fboid, fiscurrentversion from t_hrcs_dynascheme",
                    rs -> {
                        List<SchemeRow> list = new ArrayList<>(16);
                        while (rs.next()) {
                            // Only the string "1" marks the current version; a null or any other
                            // value reads as false.
                            list.add(new SchemeRow(rs.getLong(1), rs.getString(2), rs.getLong(3), "1".equals(rs.getString(4))));
                        }
                        return list;
                    });
            totalSchemes = schemes.size();
            LOG.info("DynaPermSchemeUpgradeTask: total schemes=" + totalSchemes);

            // LinkedHashMap keeps the boid groups in query order.
            Map<Long, List<SchemeRow>> grouped = new LinkedHashMap<>();
            for (SchemeRow r : schemes) {
                grouped.computeIfAbsent(r.fboid, k -> new ArrayList<>()).add(r);
            }

            //step2 按 boid 分组，逐个处理该 boid 下的各版本方案
            for (Map.Entry<Long, List<SchemeRow>> e : grouped.entrySet()) {
                List<SchemeRow> rows = e.getValue();
                //版本按 currentversion 降序；拿出 currentversion=1 的那行作为最终版本
                rows.sort((a, b) -> Boolean.compare(b.current, a.current));
                // When a group has no current row, entryBoidMap starts empty and stays empty,
                // because only current-version inserts add to it; every entry then uses its own
                // new id as its boid.
                Long currentVersionId = null;
                for (SchemeRow r : rows) {
                    if (r.current) {
                        currentVersionId = r.fid;
                        break;
                    }
                }
                //查出 currentVersion 已有的 action entity (fpersonitemid, fsceneid) -> fentryid 映射
                //用于跨版本共享 fentryboid：已有同配置则复用其 fentryid，没有才用自己的新 entry id 作为 boid
                Map<Pair<Long, Long>, Long> entryBoidMap = currentVersionId == null
                        ? new HashMap<>()
                        : loadCurrentVersionEntryMap(currentVersionId);
                // Example: current fid 10 and old fid 9 both hold pair (P, S). fid 10 inserts
                // entry E and records (P, S) -> E, and fid 9 then inserts its own row with
                // fentryboid E.
                for (SchemeRow r : rows) {
                    try {
                        // stat holds inserted, skippedExisted and unmappable counts, in that
                        // order.
                        int[] stat = processScheme(r, entryBoidMap, chgTypeToEvent);
                        totalInserted += stat[0];
                        totalSkippedExisted += stat[1];
                        totalUnmappable += stat[2];
                        //每处理完一个 scheme，把它在 action entity 里涉及的 sceneId 同步到 search_scene 子实体
                        totalSearchSceneInserted += syncSearchScene(r.fid);
                    } catch (Exception ex) {
                        failedSchemes++;
                        LOG.error("DynaPermSchemeUpgradeTask: process scheme failed, id=" + r.fid + ", number=" + r.number, ex);
                    }
                }
            }

            //step3 全部处理成功后停用定时任务；出现失败时保留定时任务，下一轮继续重试
            if (failedSchemes == 0) {
                int disabledRows = DB.update(SYS_ROUTE,
                        "update T_SCH_SCHEDULE set FSTATUS = ? where FNUMBER = ?",
                        new Object[]{"0", TASK_NUMBER});
                LOG.info("DynaPermSchemeUpgradeTask: schedule disabled, rows=" + disabledRows);
            } else {
                LOG.warn("DynaPermSchemeUpgradeTask: keep schedule active due to failedSchemes=" + failedSchemes);
            }
        } finally {
            long cost = System.currentTimeMillis() - start;
            LOG.info("DynaPermSchemeUpgradeTask done, schemes=" + totalSchemes
                    + ", inserted=" + totalInserted
                    + ", skippedExisted=" + totalSkippedExisted
                    + ", unmappable=" + totalUnmappable
                    + ", searchSceneInserted=" + totalSearchSceneInserted
                    + ", failed=" + failedSchemes
                    + ", cost=" + cost + "ms");
        }
    }

    /**
     * 方案主表单行快照
     */
    private static final class SchemeRow {
        final long fid;
        final String number;
        final long fboid;
        final boolean current;

        SchemeRow(long fid, String number, long fboid, boolean current) {
            this.fid = fid;
            this.number = number;
            this.fboid = fboid;
            this.current = current;
        }
    }

    /** 一次性加载 hpfs_chgcategory: id -> chgevent.id */
    private Map<Long, Long> loadChgTypeToEvent() {
        // Categories with an id of 0 or less are dropped. An event id of 0 is kept, and
        // processScheme counts it as unmappable.
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hpfs_chgcategory");
        DynamicObject[] arr = helper.queryOriginalArray("id,chgevent.id", null);
        Map<Long, Long> m = new HashMap<>(arr.length);
        for (DynamicObject d : arr) {
            long id = d.getLong("id");
            long evt = d.getLong("chgevent.id");
            if (id > 0) {
                m.put(id, evt);
            }
        }
        return m;
    }

    /**
     * 处理单个方案：
     * 1. 查出老 entry 的 (人员标识, 异动类型) 集合；
     * 2. 逐对映射到 sceneId；
     * 3. 过滤掉 (fid, sceneId, fpersonitemid) 已经存在的；
     * 4. 批量插入缺失部分。
     * @return [inserted, skippedExisted, unmappable]
     */
    private int[] processScheme(SchemeRow row, Map<Pair<Long, Long>, Long> entryBoidMap, Map<Long, Long> chgTypeToEvent) {
        long schemeId = row.fid;
        String schemeNumber = row.number;
        //1. 合并两个老 entry 的 (人员标识, 异动类型)，按 pair 去重
        Set<Pair<Long, Long>> personChgTypePairs = new LinkedHashSet<>();
        loadOldEntry(TABLE_ASSIGN, "fassignpersonitemid", "fassignactypeid", schemeId, personChgTypePairs);
        loadOldEntry(TABLE_CANCEL, "fcancelpersonitemid", "fcancelactypeid", schemeId, personChgTypePairs);
        if (personChgTypePairs.isEmpty()) {
            return new int[]{0, 0, 0};
        }

        //2. chgtype -> chgevent -> sceneId，得到 (personItemId, sceneId) 集合并按 pair 去重
        int unmappable = 0;
        Set<Pair<Long, Long>> personScenePairs = new LinkedHashSet<>(16);
        for (Pair<Long, Long> p : personChgTypePairs) {
            Long personId = p.getLeft();
            Long chgTypeId = p.getRight();
            Long chgEventId = chgTypeToEvent.get(chgTypeId);
            if (chgEventId == null || chgEventId == 0L) {
                unmappable++;
                LOG.warn("DynaPermSchemeUpgradeTask: chgtype has no chgevent, schemeId=" + schemeId
                        + ", schemeNumber=" + schemeNumber + ", personId=" + personId + ", chgTypeId=" + chgTypeId);
                continue;
            }
            Long sceneId = CHGEVENT_TO_SCENE.get(chgEventId);
            if (sceneId == null) {
                unmappable++;
                LOG.warn("DynaPermSchemeUpgradeTask: chgevent has no scene mapping, schemeId=" + schemeId
                        + ", schemeNumber=" + schemeNumber + ", personId=" + personId
                        + ", chgTypeId=" + chgTypeId + ", chgEventId=" + chgEventId);
                continue;
            }
            // Different change types that resolve to the same event collapse into one pair. For
            // example, types A and B both mapping to event 1010 for person P yield a single (P,
            // scene) pair.
            personScenePairs.add(Pair.of(personId, sceneId));
        }
        if (personScenePairs.isEmpty()) {
            return new int[]{0, 0, unmappable};
        }

        //3. 取已存在的 (fpersonitemid, fsceneid) 组合
        Set<Pair<Long, Long>> existing = loadExistingActionEntry(schemeId);
        int existedCount = 0;
        List<Pair<Long, Long>> toInsert = new ArrayList<>(personScenePairs.size());
        for (Pair<Long, Long> p : personScenePairs) {
            if (existing.contains(p)) {
                existedCount++;
            } else {
                toInsert.add(p);
            }
        }
        if (toInsert.isEmpty()) {
            return new int[]{0, existedCount, unmappable};
        }

        //4. 批量插入：fentryid boid key 一致性规则
        //   - 同一 (fid, fpersonitemid, fsceneid) 只保留一行
        //   - 该 entry 的 fentryboid 跨版本共享：同业务实体只有一个 boid
        int inserted = insertActionEntry(schemeId, toInsert, entryBoidMap, row.current);
        return new int[]{inserted, existedCount, unmappable};
    }

    /** 从老 entry 表读取 (personCol, chgTypeCol) 对到 sink */
    private void loadOldEntry(String table, String personCol, String chgTypeCol, long schemeId,
                              Set<Pair<Long, Long>> sink) {
        // A missing old table simply contributes no pairs.
        if (!DB.exitsTable(HR_ROUTE, table)) {
            return;
        }
        String sql = "select " + personCol + "," + chgTypeCol + " from " + table + " where fid = ?";
        DB.query(HR_ROUTE, sql, new Object[]{schemeId}, rs -> {
            while (rs.next()) {
                long personId = rs.getLong(1);
                long chgTypeId = rs.getLong(2);
                // Rows whose person item or change type is 0 or negative are skipped.
                if (personId > 0 && chgTypeId > 0) {
                    sink.add(Pair.of(personId, chgTypeId));
                }
            }
            return null;
        });
    }

    /** 查询该方案已存在的 (fpersonitemid, fsceneid) 组合 */
    private Set<Pair<Long, Long>> loadExistingActionEntry(long schemeId) {
        String sql = "select fpersonitemid, fsceneid from " + TABLE_ACTION + " where fid = ?";
        return DB.query(HR_ROUTE, sql, new Object[]{schemeId}, rs -> {
            Set<Pair<Long, Long>> set = new HashSet<>(16);
            while (rs.next()) {
                long pid = rs.getLong(1);
                long sid = rs.getLong(2);
                set.add(Pair.of(pid, sid));
            }
            return set;
        });
    }

    /**
     * 查询 currentVersion 里已有的 action entity，返回 (personId, sceneId) -> fentryid。
     * 用于各版本插入 action entity 时，复用同 (personId, sceneId) 的 fentryid 作为 fentryboid。
     */
    private Map<Pair<Long, Long>, Long> loadCurrentVersionEntryMap(long currentVersionId) {
        String sql = "select fpersonitemid, fsceneid, fentryid from " + TABLE_ACTION + " where fid = ?";
        return DB.query(HR_ROUTE, sql, new Object[]{currentVersionId}, rs -> {
            Map<Pair<Long, Long>, Long> map = new HashMap<>();
            while (rs.next()) {
                long pid = rs.getLong(1);
                long sid = rs.getLong(2);
                long eid = rs.getLong(3);
                // Rows with any id of 0 or less are left out, so every value in the map is a
                // positive entry id that can serve as a boid.
                if (pid > 0 && sid > 0 && eid > 0) {
                    map.put(Pair.of(pid, sid), eid);
                }
            }
            return map;
        });
    }

    /**
     * 批量插入 action entity。
     * 字段：fentryid（新生成）, fid, fseq, fpersonitemid, fsceneid, fentryboid。
     */
    private int insertActionEntry(long schemeId, List<Pair<Long, Long>> pairs,
                                  Map<Pair<Long, Long>, Long> entryBoidMap, boolean isCurrentVersion) {
        //查询当前 fid 下最大 fseq，后续续接
        int startSeq = DB.query(HR_ROUTE,
                "select max(fseq) from " + TABLE_ACTION + " where fid = ?",
                new Object[]{schemeId},
                rs -> rs.next() ? rs.getInt(1) : 0) + 1;

        //批量生成 entry id
        long[] entryIds = DB.genLongIds(TABLE_ACTION, pairs.size());
        String insertSql = "insert into " + TABLE_ACTION
                + " (fentryid, fid, fseq, fpersonitemid, fsceneid, fentryboid) values (?, ?, ?, ?, ?, ?)";
        List<Object[]> params = new ArrayList<>(pairs.size());
        for (int i = 0; i < pairs.size(); i++) {
            Pair<Long, Long> p = pairs.get(i);
            long entryId = entryIds[i];
            Long entryBoid = entryBoidMap.get(p);
            // A stored 0 is treated the same as a missing key.
            if (entryBoid == null || entryBoid == 0L) {
                //业务唯一键第一次出现：用自己的新 entry id 作为 fentryboid，并纳入 map 便于后续同键去重
                entryBoid = entryId;
                // Only the current version registers new keys, so an older version's first-time
                // key never becomes a boid shared with other versions.
                if (isCurrentVersion) {
                    entryBoidMap.put(p, entryId);
                }
            }
            params.add(new Object[]{entryId, schemeId, startSeq + i, p.getLeft(), p.getRight(), entryBoid});
        }
        int[] r = DB.executeBatch(HR_ROUTE, insertSql, params);
        int total = 0;
        for (int n : r) {
            // A negative per-statement count, meaning success with no row count, is counted as one
            // row.
            total += (n >= 0 ? n : 1);
        }
        LOG.info("DynaPermSchemeUpgradeTask: inserted action entries, schemeId=" + schemeId
                + ", count=" + total + ", isCurrentVersion=" + isCurrentVersion);
        return total;
    }

    /**
     * 把当前方案在 action entity 里出现的去重 sceneId 写入 t_hrcs_dynasearchscene。
     * search_scene 与 action.fsceneid 同源，直接复制 sceneId 即可。
     * 已存在的 sceneId 会跳过以保证幂等。
     */
    private int syncSearchScene(long schemeId) {
        // When the search-scene table is absent, the sync is skipped and counts 0.
        if (!DB.exitsTable(HR_ROUTE, TABLE_SEARCH_SCENE)) {
            LOG.warn("DynaPermSchemeUpgradeTask: table {} not found, skip search_scene sync", TABLE_SEARCH_SCENE);
            return 0;
        }
        //1. 取该方案 action entity 里涉及的去重 sceneId
        Set<Long> sceneIds = DB.query(HR_ROUTE,
                "select distinct fsceneid from " + TABLE_ACTION + " where fid = ?",
                new Object[]{schemeId},
                rs -> {
                    Set<Long> set = new HashSet<>();
                    while (rs.next()) {
                        long sid = rs.getLong(1);
                        // Scene ids of 0 or less are not copied.
                        if (sid > 0) {
                            set.add(sid);
                        }
                    }
                    return set;
                });
        if (sceneIds.isEmpty()) {
            return 0;
        }
        //2. 取该方案在 search_scene_entity 里已存在的 sceneId
        Set<Long> existing = DB.query(HR_ROUTE,
                "select fbasedataid from " + TABLE_SEARCH_SCENE + " where fid = ?",
                new Object[]{schemeId},
                rs -> {
                    Set<Long> set = new HashSet<>(16);
                    while (rs.next()) {
                        set.add(rs.getLong(1));
                    }
                    return set;
                });
        //3. 仅对不存在的 sceneId 插入
        Set<Long> toInsert = new LinkedHashSet<>(sceneIds);
        // The LinkedHashSet keeps insertion order while the scene ids already stored for this
        // scheme are removed.
        toInsert.removeAll(existing);
        if (toInsert.isEmpty()) {
            return 0;
        }
        long[] pkIds = DB.genLongIds(TABLE_SEARCH_SCENE, toInsert.size());
        String insertSql = "insert into " + TABLE_SEARCH_SCENE + " (fpkid, fid, fbasedataid) values (?, ?, ?)";
        List<Object[]> params = new ArrayList<>(toInsert.size());
        int idx = 0;
        for (Long sceneId : toInsert) {
            params.add(new Object[]{pkIds[idx], schemeId, sceneId});
            idx++;
        }
        int[] r = DB.executeBatch(HR_ROUTE, insertSql, params);
        int total = 0;
        for (int n : r) {
            // As with the action insert, a negative count is taken as one row.
            total += (n >= 0 ? n : 1);
        }
        LOG.info("DynaPermSchemeUpgradeTask: synced search_scene, schemeId=" + schemeId + ", inserted=" + total);
        return total;
    }

    @Override
    public boolean isSupportReSchedule() {
        return true;
    }
}
