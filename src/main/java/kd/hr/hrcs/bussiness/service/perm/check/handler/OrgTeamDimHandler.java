/*
 * Builds the organisation-team dimension filter for data permission checks, either as an in
 * condition for granted values or a not_in condition for excluded ones. Both public entry points
 * share one routine. It tries cheap exits first: all values selected, an unsupported property, a
 * non-empty dynamic condition, or full-org permission. Next it tries a long-number based filter,
 * and only then computes the authorized org id set. Computed sets are kept in a per-thread map
 * keyed by trace id, user, dimension, structure projects and dimension values, so repeated checks
 * in one request reuse the result.
 */
package kd.hr.hrcs.bussiness.service.perm.check.handler;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRMD5Util;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.LoggerStrUtil;
import kd.hr.hrcs.bussiness.service.perm.check.PermCheckService;
import kd.hr.hrcs.bussiness.service.perm.check.dim.OrgTeamDimService;
import kd.hr.hrcs.bussiness.service.perm.check.helper.OrgOptimLongNumberHelper;
import kd.hr.hrcs.common.model.DimValue;
import kd.hr.hrcs.common.model.RoleRuleInfo;

public class OrgTeamDimHandler extends AbstractDimQFilterHandler{

    private static final Log LOGGER = LogFactory.getLog(OrgTeamDimHandler.class);

    /**
     * Per-thread map from cache key to authorized org ids. The map is replaced when the trace id
     * changes, so it only holds results of the current request.
     */
    private static final ThreadLocal<Map<String, Set<Long>>> resultOrgIdsLocal = new ThreadLocal<>();

    /**
     * Trace id of the request whose results are held in resultOrgIdsLocal on this thread.
     */
    private static final ThreadLocal<String> resultTraceIdLocal = new ThreadLocal<>();

    @Override
    public QFilter buildDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues, RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {
        return buildDimValueQFilterCommon(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam, QCP.in);
    }

    @Override
    public QFilter buildExDimValueQFilter(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                          RoleRuleInfo roleRuleInfo, Map<String, Object> customParam) {
        return buildDimValueQFilterCommon(entityNum, propKey, propType, dimValues, roleRuleInfo, customParam, QCP.not_in);
    }

    /**
     * operator is QCP.in or QCP.not_in. Each early return ends the routine before the costlier
     * long-number and org id calculations, so their order decides which shortcut wins.
     */
    private QFilter buildDimValueQFilterCommon(String entityNum, String propKey, String propType, List<DimValue> dimValues,
                                        RoleRuleInfo roleRuleInfo, Map<String, Object> customParam, String operator){
        if (isContainAll(dimValues)){
            //包含全部维度值,不加过滤
            LOGGER.info("HRDataPermService isContainAll is true,return null.entityNum={},propKey={}",entityNum,propKey);
            return null;
        }
        String qFilterPropKey = buildQFilterPropKey(entityNum, propKey, customParam);
        if (isNotSupportFilterProperty(qFilterPropKey)){
            LOGGER.info("HRDataPermService qFilterPropKey isNotSupportFilterProperty,return null.entityNum={},propKey={}",entityNum,propKey);
            return null;
        }
        // A chosen not-null condition becomes a not-null filter on the property. If a null
        // condition was also chosen, no filter is returned, since null and not-null together match
        // every row.
        if (PermCheckService.containDynaCondNotNull(dimValues)){
            //用户选择了权限(非空查询)
            if (PermCheckService.containDynaCondNull(dimValues,propType)){
                //用户选择了空查询
                return null;
            }
            return buildNotNullQFilter(qFilterPropKey,propType);
        }
        //判断是否拥有全组织权限
        if (hasAllOrgPerm(roleRuleInfo.getStructProjects(),roleRuleInfo.getStructRootMap(),dimValues)) {
            if (QCP.in.equals(operator)) {
                LOGGER.info("HRDataPermService hasAllOrgPerm ,return null qFilter.entityNum={}," +
                        "propKey={},dimValues=()", entityNum, propKey, dimValues);
                //有全组织权限,不加qFilter
                return null;
            } else if (QCP.not_in.equals(operator)) {
                // 1!=1 matches no rows, so excluding every org hides all data.
                return QFilter.of("1!=1");
            }
        }
        String propEntityNumberKey = (String) customParam.get("propEntityNumberKey");
        String permMserviceCallerKey = (String) customParam.get("permMserviceCallerKey");
        String permMserviceSourceKey = (String) customParam.get("permMserviceSourceKey");
        //尝试优化为基于长编码权限
        QFilter longNumberQFilter = OrgOptimLongNumberHelper.optim2LongNumberCommon(entityNum, propKey, propEntityNumberKey,
                permMserviceCallerKey, permMserviceSourceKey, roleRuleInfo.getStructProjects(), dimValues, operator);
        // A non-null long-number filter is returned as is and skips the org id computation and the
        // cache entirely.
        if (longNumberQFilter != null){
            LOGGER.info("HRDataPermService optim2LongNumber ,longNumberQFilter={}", LoggerStrUtil.qFilterToString(longNumberQFilter));
            return longNumberQFilter;
        }
        // The per-thread map is created lazily and replaced when a new trace id is seen.
        Map<String, Set<Long>> orgIdResultMap = resultOrgIdsLocal.get();
        String currentTraceId = RequestContext.get().getTraceId();
        if (orgIdResultMap == null || !Objects.equals(currentTraceId, resultTraceIdLocal.get())) {
            orgIdResultMap = Maps.newHashMapWithExpectedSize(16);
            resultOrgIdsLocal.set(orgIdResultMap);
            resultTraceIdLocal.set(currentTraceId);
        }
        // The parts are joined with underscores, but the dimension value part follows the
        // history-version flag with no separator. Example: trace t1, user 5, dimension 9, projects
        // [1, 2], no history versions and org 100 in project 1 with sub-orgs give t1_5_9_[1,
        // 2]_falseDimValue{dimVal=100,structProjectId=1,containsSub=true};
        String cacheKey = RequestContext.get().getTraceId()
                + "_" + RequestContext.get().getCurrUserId()
                + "_" + roleRuleInfo.getDimensionId()
                + "_" + roleRuleInfo.getStructProjects()
                + "_" + roleRuleInfo.getNeedHisVer()
                + (getDimValueCacheKey(dimValues));
        Set<Long> orgIdResultSet = orgIdResultMap.get(cacheKey);
        //根据权限项计算拥有权限的组织,结果按线程缓存
        if (!CollectionUtils.isEmpty(orgIdResultSet)) {
            LOGGER.info("OrgTeamDimHandler getAuthorizedOrgTeams get from cache,result org sets size:{}",orgIdResultSet.size());
            return new QFilter(qFilterPropKey, operator, orgIdResultSet);
        } else {
            long start = System.currentTimeMillis();
            Set<Long> orgQFilterSet = OrgTeamDimService.calAuthAdminOrgIds(roleRuleInfo.getStructProjects(),
                    dimValues, roleRuleInfo.getNeedHisVer(), null,null);
            LOGGER.info("OrgTeamDimHandler getAuthorizedOrgTeams result cost_mills:{},orgQFilterSet size:{} structProjectMap:{},dimValues:{},qFilterPropKey:{}",
                    (System.currentTimeMillis() - start), orgQFilterSet.size(),
                    roleRuleInfo.getStructProjects(),dimValues, qFilterPropKey);
            // The set is stored before the filter is built, so the next call with the same key
            // takes the cache branch.
            orgIdResultMap.put(cacheKey, orgQFilterSet);
            return new QFilter(qFilterPropKey, operator, orgQFilterSet);
        }
    }

    /**
     * Concatenates each value's id, structure project and containsSub flag in list order. The same
     * values in a different order therefore produce a different key and a separate cache entry.
     */
    private String getDimValueCacheKey(List<DimValue> dimValues){
        StringBuilder sb = new StringBuilder();
        for (DimValue val : dimValues) {
            sb.append("DimValue{dimVal=").append(val.getDimVal()).append(",structProjectId=")
                    .append(val.getStructProjectId())
                    .append(",containsSub=").append(val.isContainsSub()).append("};");
        }
        String dimValueKey = sb.toString();
        // Keys longer than 3000 characters are replaced by their MD5 digest to keep map keys
        // bounded; shorter keys stay readable in place.
        if (HRStringUtils.isNotEmpty(dimValueKey) && dimValueKey.length() > 3000) {
            return HRMD5Util.getMD5String(dimValueKey);
        }
        return dimValueKey;
    }

    /**
     * True only when every listed structure project is fully granted. An empty project list gives
     * false, and one project without a configured root org or without a matching value makes the
     * whole check false.
     */
    private boolean hasAllOrgPerm(List<Long> structProjects,Map<Long,Long> structRootMap, List<DimValue> dimValues) {
        LOGGER.info("HRDataPermService hasAllOrgPerm param: structProjects={},structRootMap={},dimValues={}",structProjects,structRootMap,dimValues);
        if (CollectionUtils.isEmpty(structProjects)){
            return false;
        }
        for (Long structId : structProjects) {
            Long rootOrgId = structRootMap.get(structId);
            if (!isStructHasAll(structId,rootOrgId,dimValues)){
                LOGGER.debug("HRDataPermService hasAllOrgPerm return false param: structId={},rootOrgId={},dimValues={}",
                        structId,rootOrgId,dimValues);
                return false;
            }
        }
        return true;
    }

    private boolean isStructHasAll(Long structId, Long rootOrgId, List<DimValue> dimValues) {
        if (rootOrgId == null || Objects.equals(rootOrgId,0L)){
            //未配置根组织  不是全组织结构
            return false;
        }
        for (DimValue dimValue : dimValues) {
            // Values with an empty id or another structure project are skipped. The id is parsed
            // with Long.parseLong, so a non-numeric id throws NumberFormatException. Example: for
            // project 1 with root 100, value 100 in project 1 with containsSub true qualifies, but
            // the same value without containsSub does not.
            if (!HRStringUtils.isEmpty(dimValue.getDimVal()) && Objects.equals(structId, dimValue.getStructProjectId())){
                //同一结构方案下的维度值
                if (Objects.equals(Long.parseLong(dimValue.getDimVal()),rootOrgId) && dimValue.isContainsSub()){
                    //有根组织 且 包含子级
                    return true;
                }
            }
        }
        // No value in this project grants the root with sub-orgs, so the project is only partly
        // covered.
        return false;
    }

}
