/*
 * Turns organization-team permission dimension values into admin org ids, grouped by structure
 * view. Dimension values are first limited to the requested views. Values marked as containing
 * subordinates are expanded: the code looks up each org's current structlongnumber, then queries
 * every structure row whose long number starts with it. When history is requested, the collected
 * boids are widened to every non-deleted version id whose effective range overlaps the given
 * dates. All methods are static and keep no state, and each call runs its own queries through
 * PermDBServiceHelper.
 */
package kd.hr.hrcs.bussiness.service.perm.check.dim;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.servicehelper.perm.OrgTeamStructProjectServiceHelper;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.model.DimValue;

import org.apache.commons.collections4.MapUtils;

/**
 * 组织团队维度数据
 *
 */
public class OrgTeamDimService {

  private static final Log LOGGER = LogFactory.getLog(OrgTeamDimService.class);

  /**
   * 计算行政组织下属组织ids
   *
   * @param structProjects 结构视图
   * @param dimValues 数据权限维度数据列表
   * @param needHisVer 是否需要包含历史版本
   * @param startDate 查询行政组织起始生效日期
   * @param endDate 查询行政组织结束生效日期
   * @return {@code Set<Long>}
   */
  public static Set<Long> calAuthAdminOrgIds(List<Long> structProjects, List<DimValue> dimValues,
                                             boolean needHisVer, Date startDate, Date endDate) {
    // Different views can grant the same org, so their ids collapse into one set here.
    Map<Long, Set<Long>> resultIdMap = calAuthAdminOrgIdsGroup(structProjects, dimValues, needHisVer, startDate, endDate);

    // Empty when no dimension values or no views matched, or when every value was the not-null
    // tag.
    if (HRMapUtils.isEmpty(resultIdMap)) {
      return Sets.newHashSet();
    }
    Set<Long> resultIds = Sets.newHashSetWithExpectedSize(16);
    for (Map.Entry<Long, Set<Long>> entry : resultIdMap.entrySet()) {
      resultIds.addAll(entry.getValue());
    }
    return resultIds;
  }

  /**
   * 计算行政组织下属组织ids
   *
   * @param structProjects 结构视图
   * @param dimValues 数据权限维度数据列表
   * @param needHisVer 是否需要包含历史版本
   * @param startDate 查询行政组织起始生效日期
   * @param endDate 查询行政组织结束生效日期
   * @return {@code Map<Long, Set<Long>>}
   */
  public static Map<Long, Set<Long>> calAuthAdminOrgIdsGroup(List<Long> structProjects,
      List<DimValue> dimValues, boolean needHisVer, Date startDate, Date endDate) {
    if (HRCollUtil.isEmpty(dimValues)) {
      LOGGER.info("structProjects:[{}] dimValues is null,return empty map", structProjects);
      return new HashMap<>(0);
    }

    // With no view to match against, nothing can be granted.
    if (HRCollUtil.isEmpty(structProjects)) {
      LOGGER.info("structProjects is null,return empty map", structProjects);
      return new HashMap<>(0);
    }
    LOGGER.info("structProjects:[{}] dimValues:[{}]", structProjects, dimValues);

    // The reassignment means later additions go into this filtered list, never into the caller's
    // list.
    dimValues = dimValues.stream()
        .filter(dimValue -> structProjects.contains(dimValue.getStructProjectId())).collect(Collectors.toList());

    // When any value carries the dynamic-condition not-null tag, the root org of every view among
    // the filtered values is added as a containsSub value, so the whole tree is granted. The
    // tagged value itself is skipped in the loop below.
    if (PermCheckService.containDynaCondNotNull(dimValues)) {
      List<Long> queryStructProjects = Lists.newArrayListWithExpectedSize(structProjects.size());
      for (DimValue dimValue : dimValues) {
        queryStructProjects.add(dimValue.getStructProjectId());
      }

      Map<Long, Long> structRootMap =
          OrgTeamStructProjectServiceHelper.queryStructRootOrg(queryStructProjects);
      for (Map.Entry<Long, Long> entry : structRootMap.entrySet()) {
        DimValue dimValue = new DimValue();
        dimValue.setDimVal(entry.getValue().toString());
        dimValue.setStructProjectId(entry.getKey());
        dimValue.setContainsSub(true);

        dimValues.add(dimValue);
      }
    }

    // Filtering by view can leave nothing, even when the caller's list was not empty.
    if (HRCollUtil.isEmpty(dimValues)) {
      LOGGER.info("structProjects:{} match dimVals is null,return empty map", structProjects);
      return new HashMap<>(0);
    }

    // Holds view to the orgs that still need subordinate expansion, a subset of resultBoidMap.
    Map<Long, Set<Long>> structContainSubOrgMap = Maps.newHashMapWithExpectedSize(16);
    // Holds view to directly granted org ids plus expanded subordinates, used as boids when
    // versions are resolved.
    Map<Long, Set<Long>> resultBoidMap = Maps.newHashMapWithExpectedSize(16);

    for (DimValue dimValue : dimValues) {

      if (HRStringUtils.equals(dimValue.getDimVal(),
          "DYNACOND_DIMVAL_NOTNULL_TAG")) {
        continue;
      }

      // Every value other than the tag must be numeric, or Long.parseLong throws
      // NumberFormatException. A value of "0" is stored like any other id.
      Long adminOrgId = Long.parseLong(dimValue.getDimVal());
      Long structProjectId = dimValue.getStructProjectId();
      resultBoidMap.computeIfAbsent(structProjectId, key -> Sets.newHashSetWithExpectedSize(16))
          .add(adminOrgId);

      if (dimValue.isContainsSub()) {
        structContainSubOrgMap
            .computeIfAbsent(structProjectId, key -> Sets.newHashSetWithExpectedSize(16))
            .add(adminOrgId);
      }
    }
    if (MapUtils.isNotEmpty(structContainSubOrgMap)) {
      // One batched query returns the current long number of every org that needs expansion, keyed
      // structId_orgId.
      Map<String, String> longNumberMap = getCurLongNumberBatch(structContainSubOrgMap);
      QFilter multiStructLongNumberQFilter = null;
      for (Map.Entry<Long, Set<Long>> entry : structContainSubOrgMap.entrySet()) {
        Set<Long> containSubOrgs = entry.getValue();

        QFilter singleStructQFilter =
          buildLongNumberQFilter(entry.getKey(), containSubOrgs, longNumberMap);

        // The per-view filters are ORed so that a single query covers all views.
        multiStructLongNumberQFilter =
            HRPermCommonUtil.qFilterOrNoOptim(multiStructLongNumberQFilter, singleStructQFilter);
      }

      // A prefix match also returns the selected node itself. For example, prefix 0102 matches
      // rows 0102 and 010205, each added under the view read from the row.
      DynamicObjectCollection subOrgColl = PermDBServiceHelper.adminOrgStructDBService
          .queryOriginalCollection("structproject.id,adminorg.id",
              new QFilter[] {multiStructLongNumberQFilter});

      for (DynamicObject subOrgDyn : subOrgColl) {
        Long structProjectId = subOrgDyn.getLong("structproject.id");
        resultBoidMap.computeIfAbsent(structProjectId, key -> Sets.newHashSetWithExpectedSize(16))
            .add(subOrgDyn.getLong("adminorg.id"));
      }
    }

    // Without history, the boid-keyed map is the result.
    if (!needHisVer) {
      return resultBoidMap;
    }

    // All boids are unioned so that versions are fetched in one query.
    Set<Long> resultBoids = Sets.newHashSetWithExpectedSize(16);
    for (Map.Entry<Long, Set<Long>> entry : resultBoidMap.entrySet()) {
      resultBoids.addAll(entry.getValue());
    }

    QFilter boidQFilter = new QFilter("boid", "in", resultBoids);
    // This is null when both dates are null, and then versions are not limited by date.
    QFilter effDateQFilter = buildEffDateQFilter(startDate, endDate);
    if (!Objects.isNull(effDateQFilter)) {
      boidQFilter = boidQFilter.and(effDateQFilter);
    }
    // One boid can map to several version rows, and each row's own id is collected.
    DynamicObjectCollection adminOrgColl = PermDBServiceHelper.adminOrgDetailDBService
        .queryOriginalCollection("id,boid",
            new QFilter[] {boidQFilter, new QFilter("isdeleted", "=", "0")});

    Map<Long, Set<Long>> boidAllIdMap = Maps.newHashMapWithExpectedSize(16);
    for (DynamicObject adminOrgDyna : adminOrgColl) {
      Long boid = adminOrgDyna.getLong("boid");
      // getOrDefault does not store the new set, so the put below is required.
      Set<Long> allIds =
          boidAllIdMap.getOrDefault(boid, Sets.newHashSetWithExpectedSize(16));

      allIds.add(adminOrgDyna.getLong("id"));
      boidAllIdMap.put(boid, allIds);
    }

    Map<Long, Set<Long>> resultIdMap = Maps.newHashMapWithExpectedSize(16);
    // Boids are rebuilt per view into version ids. A boid with no matching version adds nothing,
    // so a view can end up with an empty set.
    for (Map.Entry<Long, Set<Long>> entry : resultBoidMap.entrySet()) {
      Long structProjectId = entry.getKey();
      Set<Long> boidsInSingleStruct = entry.getValue();

      Set<Long> idsInSingleStruct =
          resultIdMap.getOrDefault(structProjectId, Sets.newHashSetWithExpectedSize(16));
      for (Long boid : boidsInSingleStruct) {
        Set<Long> allIds = boidAllIdMap.get(boid);
        if (CollectionUtils.isNotEmpty(allIds)) {
          idsInSingleStruct.addAll(allIds);
        }
      }
      resultIdMap.put(structProjectId, idsInSingleStruct);
    }

    // 处理包含0值的情况
    for (Long structId : structProjects) {
      // A "0" value is not an existing org and is dropped by the version lookup, so it is added
      // back for each requested view whose filtered values contain it. This happens only on the
      // history path.
      if (isContainZero(dimValues, structId)) {
        resultIdMap.computeIfAbsent(structId, key -> Sets.newHashSetWithExpectedSize(1)).add(0L);
        LOGGER.debug("contain zero value\uff0cstructId:{}", structId);
      }
    }

    return resultIdMap;
  }

  /**
   * Builds structproject.id = view AND (structlongnumber like p1% OR like p2% …) AND current-data,
   * one prefix for each org needing expansion.
   */
  private static QFilter buildLongNumberQFilter(Long structProjectId, Set<Long> containSubOrgs,
      Map<String, String> longNumberMap) {
    // 拼接参数，如 （structProject = XX and (structlongnumber like XX% or structlongnumber like XX%)）
    QFilter resultQFilter = new QFilter("structproject.id", "=", structProjectId);
    QFilter longNumberQFilter = null;

    for (Long containSubOrgId : containSubOrgs) {
      // The key has the same structId_orgId form that getCurLongNumberBatch produces.
      String longNumber = longNumberMap.get(structProjectId + "_" + containSubOrgId);
      QFilter singleLongNumberQFilter = new QFilter("structlongnumber", "like", longNumber + "%");

      longNumberQFilter =
          HRPermCommonUtil.qFilterOrNoOptim(longNumberQFilter, singleLongNumberQFilter);
    }
    // The NoOptim helpers combine the two filters into one.
    resultQFilter = HRPermCommonUtil.qFilterAndNoOptim(resultQFilter, longNumberQFilter);
    resultQFilter = resultQFilter.and(HRPermCommonUtil.buildCurDataQFilter());
    return resultQFilter;
  }

  /**
   *
   * @param structContainSubOrgMap key:结构视图id value:行政组织ids
   * @return key:structId_orgId value:structlongnumber
   */
  private static Map<String, String> getCurLongNumberBatch(Map<Long, Set<Long>> structContainSubOrgMap) {
    // Builds one ORed filter per view over its org ids, restricted to current data, so a single
    // query serves all views.
    QFilter resultQFilter = null;
    for (Map.Entry<Long, Set<Long>> entry : structContainSubOrgMap.entrySet()) {
      QFilter singleStructQFilter = new QFilter("structproject", "=", entry.getKey());
      singleStructQFilter = singleStructQFilter.and(new QFilter("adminorg.id", "in", entry.getValue()));
      singleStructQFilter = singleStructQFilter.and(HRPermCommonUtil.buildCurDataQFilter());

      resultQFilter = HRPermCommonUtil.qFilterOrNoOptim(resultQFilter, singleStructQFilter);
    }
    DynamicObjectCollection dynaColl = PermDBServiceHelper.adminOrgStructDBService
      .queryOriginalCollection("structproject.id,adminorg.id,structlongnumber",
        new QFilter[] {resultQFilter});

    Map<String, String> result = Maps.newHashMapWithExpectedSize(16);
    for (DynamicObject dyna : dynaColl) {
      // If more than one current row shares a key, the last one read wins.
      String key = dyna.getLong("structproject.id") + "_" + dyna.getLong("adminorg.id");
      result.put(key, dyna.getString("structlongnumber"));
    }
    return result;
  }

  /**
   * 判断是否包含0值
   */
  private static boolean isContainZero(List<DimValue> dimValues, Long structId) {
    // Scans linearly and returns on the first value in this view whose dimVal is exactly "0".
    for (DimValue dimValue : dimValues) {
      if (Objects.equals(dimValue.getStructProjectId(), structId)
          && HRStringUtils.equals(dimValue.getDimVal(), "0")) {
        return true;
      }
    }
    return false;
  }

  /**
   * 根据业务视图和组织id，查询业务视图id组织行政id在行政组织视图中的结构编码
   * 
   * @param structProjects 组织视图id
   * @param dimValues 组织团队范围维度数据
   * @param structRootMap 组织视图id与根组织id
   * @return key:structId_orgId value:结构数据
   */
  public static Map<String, DynamicObject> queryStructLongNumberByStructAndIds(
      List<Long> structProjects, List<DimValue> dimValues, Map<Long, Long> structRootMap) {

    // 业务视图与行政组织map，注意逻辑项展开后可能会出现同一个业务视图下的多个组织：如包含根节点的逻辑，会出现同一个业务视图下，根节点与具体的节点
    Map<Long, Set<Long>> structOrgMap = Maps.newHashMapWithExpectedSize(16);
    // 遍历权限范围，赋行政组织值
    for (DimValue dimValue : dimValues) {
      // Values for views the caller did not ask for are ignored.
      Long structProjectId = dimValue.getStructProjectId();
      if (!structProjects.contains(structProjectId)) {
        continue;
      }

      Long adminOrgId;
      // 动态条件非空的情况，取根节点组织
      if (HRStringUtils.equals(dimValue.getDimVal(),
          "DYNACOND_DIMVAL_NOTNULL_TAG")) {
        // The not-null tag stands for the whole tree, so the view's root org from structRootMap is
        // used in its place.
        adminOrgId = structRootMap.get(structProjectId);
      } else {
        // Non-tag values must be numeric, as in calAuthAdminOrgIdsGroup.
        adminOrgId = Long.parseLong(dimValue.getDimVal());
      }

      structOrgMap.computeIfAbsent(structProjectId, key -> Sets.newHashSetWithExpectedSize(16))
          .add(adminOrgId);
    }

    // Empty when no value belongs to a requested view.
    if (HRMapUtils.isEmpty(structOrgMap)) {
      LOGGER.info("structProjects:{} match dimVals is null, return empty map", structProjects);
      return new HashMap<>(0);
    }

    return getStructOrgDyn(structOrgMap);
  }

  /**
   * Fetches the current structure row for every view and org pair in one ORed query, and returns
   * the rows keyed structId_orgId.
   */
  public static Map<String, DynamicObject> getStructOrgDyn(Map<Long, Set<Long>> structOrgMap) {
    QFilter resultQFilter = null;

    for (Map.Entry<Long, Set<Long>> entry : structOrgMap.entrySet()) {
      QFilter singleStructQFilter = new QFilter("structproject.id", "=", entry.getKey());

      singleStructQFilter = singleStructQFilter.and(new QFilter("adminorg.id", "in", entry.getValue()));
      singleStructQFilter = singleStructQFilter.and(HRPermCommonUtil.buildCurDataQFilter());
      resultQFilter = HRPermCommonUtil.qFilterOrNoOptim(resultQFilter, singleStructQFilter);
    }

    // The org's structnumber is read under the alias structnumber, beside structlongnumber and
    // both ids.
    DynamicObjectCollection dynaColl = PermDBServiceHelper.adminOrgStructDBService
        .queryOriginalCollection("structlongnumber, adminorg.structnumber structnumber, adminorg.id, structproject.id",
            new QFilter[] {resultQFilter});

    Map<String, DynamicObject> result = Maps.newHashMapWithExpectedSize(16);
    for (DynamicObject dyn : dynaColl) {
      // The key format matches the one used by getCurLongNumberBatch and by callers of
      // queryStructLongNumberByStructAndIds.
      String key = dyn.getLong("structproject.id") + "_" + dyn.getLong("adminorg.id");
      result.put(key, dyn);
    }

    return result;
  }

  /**
   * Returns an overlap filter on the bsed–bsled effective range, or null when neither date is
   * given. For example, dates 3 and 10 keep rows with bsed <= 10 and bsled >= 3. With only one
   * date, only that bound is applied.
   */
  private static QFilter buildEffDateQFilter(Date effStartDate, Date effEndDate) {
    if (effStartDate == null && effEndDate == null) {
      return null;
    } else if (effStartDate != null && effEndDate != null) {
      Date start = convertToDateWithoutTime(effStartDate);
      Date end = convertToDateWithoutTime(effEndDate);
      // A start after the end is only logged, and the filter is still built.
      if (HRDateTimeUtils.dayAfter(start, end)) {
        LOGGER.warn("bsedTime:[{}] cannot be greater than bsledTime:[{}]", start, end);
      }
      return new QFilter("bsed", "<=", end).and(new QFilter("bsled", ">=", start));
    } else if (effStartDate != null) {
      Date start = convertToDateWithoutTime(effStartDate);
      return new QFilter("bsled", ">=", start);
    } else {
      Date end = convertToDateWithoutTime(effEndDate);
      return new QFilter("bsed", "<=", end);
    }
  }

  private static Date convertToDateWithoutTime(Date date) {
    // The time of day is dropped by formatting to yyyy-MM-dd and parsing back, so day bounds
    // compare at midnight.
    String dateStr = HRDateTimeUtils.format(date, "yyyy-MM-dd");
    return parseDate(dateStr);
  }

  private static Date parseDate(String dateStr) {
    try {
      // A ParseException is logged and rethrown as KDBizException, so callers see a business error
      // instead of a checked exception.
      return HRDateTimeUtils.parseDate(dateStr);
    } catch (ParseException e) {
      LOGGER.error("convertToDateWithoutTime error, dateStr={}", dateStr, e);
      throw new KDBizException("convertToDateWithoutTime error");
    }
  }
}
