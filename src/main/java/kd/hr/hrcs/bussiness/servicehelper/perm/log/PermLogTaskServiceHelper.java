/*
 * Moves old permission logs into hrcs_permlogarchive and later purges old archive rows, working
 * per log type. archivePermLog repeatedly takes up to 1000 of the oldest log ids past the type's
 * archive period. It loads the full logs, copies them with their ids into archive objects, and in
 * one new transaction saves the copies and deletes the originals. deletePermLog removes archive
 * rows past the type's retention period in its own transaction. Both measure age from createtime,
 * and only archived rows are ever purged.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.log;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

@ExcludeFromJacocoGeneratedReport
public class PermLogTaskServiceHelper {
  private static final Log LOGGER = LogFactory.getLog(PermLogRoleStatusServiceHelper.class);

  private static final HRBaseServiceHelper PERM_LOG_HELPER =
      new HRBaseServiceHelper("hrcs_permlog");
  private static final HRBaseServiceHelper PERM_LOG_TYPE_HELPER =
      new HRBaseServiceHelper("hrcs_permlogtype");
  private static final HRBaseServiceHelper PERM_LOG_ARCHIVE_HELPER =
      new HRBaseServiceHelper("hrcs_permlogarchive");
  /**
   * These are the fallbacks used when a type's archiveperiod or archiveretaindays is zero or
   * negative.
   */
  private static final int DEFAULT_PERM_LOG_ARCHIVE_DAYS = 30;
  private static final int DEFAULT_PERM_LOG_DELETE_DAYS = 90;
  // 分页选择数量
  private static final int PERM_LOG_ARCHIVE_PER_SIZE = 1000;

  public static void archivePermLog() {
    DynamicObject[] permLogTypes = getAllPermLogType();
    if (permLogTypes == null || permLogTypes.length == 0) {
      return;
    }
    for (DynamicObject permLogType : permLogTypes) {
      archivePermLog(permLogType);
    }
  }

  public static void archivePermLog(DynamicObject permLogType) {
    if (permLogType == null) {
      return;
    }
    int archiveDays = permLogType.getInt("archiveperiod") > 0 ? permLogType
        .getInt("archiveperiod") : DEFAULT_PERM_LOG_ARCHIVE_DAYS;
    // Caps one type's pass at 100 pages of up to 1000 logs, so at most 100000 logs are archived
    // per call; the rest wait for a later run.
    int maxLoopCnt = 100;
    for (int loop = 0; loop < maxLoopCnt; loop++) {
      // Each loop queries again from the start and relies on the previous page having been
      // deleted, so it reaches the next oldest logs.
      DynamicObject[] logPageDataIds = getPermLogIds(permLogType.getLong("id"), archiveDays);
      if (logPageDataIds == null || logPageDataIds.length == 0) {
        return;
      }
      Set<Long> idSet = Arrays.stream(logPageDataIds).map(row -> row.getLong("id"))
          .collect(Collectors.toSet());
      // Loads the complete logs, since the id query returned only the id column.
      DynamicObject[] permLogPageData = getPermLogs(idSet);
      if (permLogPageData == null || permLogPageData.length == 0) {
        return;
      }
      DynamicObject[] permLogArchives = new DynamicObject[permLogPageData.length];
      for (int idx = 0; idx < permLogPageData.length; idx++) {
        permLogArchives[idx] = PERM_LOG_ARCHIVE_HELPER.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(permLogPageData[idx], permLogArchives[idx]);
        // The archive row reuses the log's id and takes modifytime and modifier explicitly after
        // the generic copy.
        permLogArchives[idx].set("id", permLogPageData[idx].get("id"));
        permLogArchives[idx].set("modifytime", permLogPageData[idx].get("modifytime"));
        permLogArchives[idx].set("modifier", permLogPageData[idx].get("modifier"));
      }
      archive(idSet, permLogArchives);
    }
  }

  private static void archive(Set<Long> idSet, DynamicObject[] permLogArchives) {
    // Save and delete share one new transaction, so a log is never removed without its archive
    // copy. A rethrown error ends this type's loop and the remaining types in archivePermLog().
    try (TXHandle h = TX.requiresNew("hrmp_hrcs_perm_log_archive")) {
      try {
        PERM_LOG_ARCHIVE_HELPER.save(permLogArchives);
        PERM_LOG_HELPER.deleteByFilter(new QFilter[] {new QFilter("id", "in", idSet)});
      } catch (Throwable exp) {
        h.markRollback();
        LOGGER.error("permLog data archive error", exp);
        throw exp;
      }
    }
  }

  public static DynamicObject[] getPermLogIds(Long permLogTypeId, int archiveDays) {
    // The cutoff is the current date moved back archiveDays - 1 days; for example, 30 days moves
    // it back 29.
    Date createTime =
        HRDateTimeUtils.addDay(HRDateTimeUtils.dateFormatDate(TimeServiceHelper.now()),
            -1 * archiveDays + 1);
    QFilter[] qFilters = {new QFilter("logtype.id", "=", permLogTypeId),
        new QFilter("createtime", "<", createTime)};
    // Returns the oldest logs first by createtime, at most PERM_LOG_ARCHIVE_PER_SIZE rows.
    return PERM_LOG_HELPER.query("id", qFilters, "createtime", PERM_LOG_ARCHIVE_PER_SIZE);
  }

  public static DynamicObject[] getPermLogs(Set<Long> permLogIds) {
    MainEntityType mainEntityType =
        MetadataServiceHelper.getDataEntityType(PERM_LOG_HELPER.getEntityName());
    return BusinessDataReader.load(permLogIds.toArray(), mainEntityType, Boolean.TRUE);
  }

  public static DynamicObject[] getAllPermLogType() {
    DynamicObject[] objects = PERM_LOG_TYPE_HELPER.query(
        "id,number,handlerclass,archiveperiod,archiveretaindays", new QFilter[] {});
    return objects;
  }

  public static void deletePermLog() {
    DynamicObject[] permLogTypes = getAllPermLogType();
    if (permLogTypes == null || permLogTypes.length == 0) {
      return;
    }
    for (DynamicObject permLogType : permLogTypes) {
      deletePermLog(permLogType);
    }
  }

  public static void deletePermLog(DynamicObject permLogType) {
    if (permLogType == null) {
      return;
    }
    // Uses the same rule as archiveperiod: a non-positive archiveretaindays falls back to 90, and
    // the cutoff moves back that many days minus one.
    int deleteDays = permLogType.getInt("archiveretaindays") > 0 ? permLogType
        .getInt("archiveretaindays") : DEFAULT_PERM_LOG_DELETE_DAYS;
    try (TXHandle h = TX.requiresNew("hrmp_hrcs_perm_log_delete")) {
      try {
        Date createTime =
            HRDateTimeUtils.addDay(HRDateTimeUtils.dateFormatDate(TimeServiceHelper.now()),
                -1 * deleteDays + 1);
        QFilter[] qFilters = {new QFilter("logtype.id", "=", permLogType.getLong("id")),
            new QFilter("createtime", "<", createTime)};
        // Deletes only archive rows; hrcs_permlog is untouched here. A rethrown failure stops the
        // remaining types.
        PERM_LOG_ARCHIVE_HELPER.deleteByFilter(qFilters);
      } catch (Throwable exp) {
        h.markRollback();
        LOGGER.error("permLog data archive error", exp);
        throw exp;
      }
    }
  }

}
