/*
 * Reads, creates, enables, disables, deletes and cascades employee and organization data strategy
 * bills, each keyed by an organization in orgteam, and finds the nearest company above an
 * administrative organization by walking its structure long number. Four shared
 * HRBaseServiceHelper instances cover the employee and organization headers and their entry
 * entities. Most reads of current strategies add an enable = "1" filter. To create strategies for
 * new or enabled organizations, enableOrgStrategyByOrg splits them into batches of 500 and calls
 * addStrategyByNewOrg, which gathers strategy types, parent strategies and HR organizations and
 * then calls saveStrategyOfNew once for employees and once for organizations. After a saved
 * change, sysnSubOrgStrategy pushes the new HR unit to child entries through batched SQL and then
 * to project-team entries through handleProjChildStrategyEntities, handing the operation logs to
 * ThreadPools.executeOnce.
 */
package kd.hr.hrcs.bussiness.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.log.AppLogInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.md.StrategyChangeInfo;
import kd.hr.hrcs.bussiness.servicehelper.HRBUExtServiceHelper;
import kd.hr.hrcs.bussiness.strategy.InitStrategyService;
import kd.hr.hrcs.bussiness.strategy.StrategyApiServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

import org.apache.commons.collections.CollectionUtils;

/**
 * 数据策略单据服务帮助类
 */
@ExcludeFromJacocoGeneratedReport
public class StrategyServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(StrategyServiceHelper.class);

    /**
     * 查询员工数据策略的holper
     */
    private static final HRBaseServiceHelper EMP_STRATEGY_HELPER =
        new HRBaseServiceHelper("hrcs_empstrategy");

    /**
     * 查询组织数据策略的holper
     */
    private static final HRBaseServiceHelper ORG_STRATEGY_HELPER =
        new HRBaseServiceHelper("hrcs_orgstrategy");

    /**
     * 查询员工数据策略分录实体的holper
     */
    private static final HRBaseServiceHelper EMP_STRATEGY_ENTRY_HELPER =
        new HRBaseServiceHelper("hrcs_empstrentry");

    /**
     * 查询组织数据策略分录实体的holper
     */
    private static final HRBaseServiceHelper ORG_STRATEGY_ENTRY_HELPER =
        new HRBaseServiceHelper("hrcs_orgstrentry");

    /** 规则中心分录必须查询的字段 */
    private static final String STRATEGYENTRY_QUERY_STR = "orgteam, strategy, inheritedorg, hrbu, classname,sourceorg, "
        + "strategytype, enable, effdt, modifytime, modifier, bussinessfield, strategyentrytype";

    /**
     * 根据组织ID获取员工管理关系表
     *
     * @param orgId 组织ID
     * @return 员工策略单据主实体对象
     */
    public static DynamicObject getEmpStrategyByOrg(Object orgId) {
        // The org and enable filters are ANDed, so a disabled bill for this organization is never
        // returned; callers cannot use this method to tell a disabled strategy from a missing one.
        // queryOne returns the header together with the entryentity rows named in the select list.
        QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // 查询主实体所有字段
        return EMP_STRATEGY_HELPER.queryOne("id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, "
            + "enable,effdt, effectivedate,changetype, modifytime, modifier, "
            + "entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,"
            + "entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,"
            + "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,"
            + "entryentity.entrychangetype", new QFilter[] {orgFilter, enableFilter});
    }

    /**
     * 根据组织ID获取组织管理管理关系表
     *
     * @param orgId 组织ID
     * @return 组织策略单据主实体对象
     */
    public static DynamicObject getOrgStrategyByOrg(Object orgId) {
        // Same query shape as getEmpStrategyByOrg, run against the organization strategy header,
        // so only an enabled organization bill for this orgteam can be returned.
        QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        // 查询主实体所有字段
        return ORG_STRATEGY_HELPER.queryOne("id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, "
            + "enable,effdt, effectivedate,changetype, modifytime, modifier, "
            + "entryentity.id,entryentity.entryhrbu,entryentity.entryinheritedorg, entryentity.entryenable,"
            + "entryentity.entryorgteam,entryentity.bussinessfield, entryentity.strategyentrytype,"
            + "entryentity.entrysourceorg, entryeffdt, entryentity.entrydefstrategy, defstrategytype,"
            + "entryentity.entrychangetype", new QFilter[] {orgFilter, enableFilter});
    }

    /**
     * 通过组织和业务字段获取组织数据策略单据分录实体
     *
     * @param bussinessFieldId 业务字段ID（业务对象）
     * @return 组织策略单据子实体集
     */
    public static DynamicObject[] getOrgStrategyEntryByOrgAndBussinessField(Object orgId, Object bussinessFieldId) {
        // Queries the organization entry entity directly, not the header, so each result is a flat
        // entry carrying the fields in STRATEGYENTRY_QUERY_STR. All three filters must match: same
        // orgteam, same business field id and an enabled entry.
        QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId);
        QFilter bussinessFieldFilter =
            new QFilter("bussinessfield.id", QCP.equals, bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {orgFilter, bussinessFieldFilter,
            enableFilter});
    }

    /**
     * 通过组织和业务字段获取员工数据策略单据分录实体
     *
     * @param bussinessFieldId 业务字段ID（业务对象）
     * @return 员工策略单据子实体集
     */
    public static DynamicObject[] getEmpStrategyEntryByOrgAndBussinessField(Object orgId, Object bussinessFieldId) {
        // Employee counterpart of the organization entry lookup: same three ANDed filters and the
        // same field list, run against the employee entry entity.
        QFilter orgFilter = new QFilter("orgteam", QCP.equals, orgId);
        QFilter bussinessFieldFilter =
            new QFilter("bussinessfield.id", QCP.equals, bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {orgFilter, bussinessFieldFilter,
            enableFilter});
    }

    /**
     * 根据组织ID集获取员工数据策略单据
     *
     * @param orgIds 组织id集
     * @return 员工数据策略单据集
     */
    public static DynamicObject[] getEmpStrategyByOrgList(List<Long> orgIds) {
        // IN over orgIds returns at most one enabled header for each organization that has one.
        // Organizations without an enabled bill simply have no element in the array, so callers
        // must match results back by orgteam rather than by position.
        QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return EMP_STRATEGY_HELPER.query(
            "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,"
                + "changetype, modifytime, modifier, entryentity.id,entryentity.entryhrbu,"
                + "entryentity.entryinheritedorg, entryentity.entryenable,entryentity.entryorgteam,"
                + "entryentity.bussinessfield, entryentity.strategyentrytype,entryentity.entrysourceorg, "
                + "entryeffdt, entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype",
            new QFilter[] {orgFilter, enableFilter});
    }

    /**
     * 根据组织ID集获取组织数据策略单据
     *
     * @param orgIds 组织id集
     * @return 组织数据策略单据集
     */
    public static DynamicObject[] getOrgStrategyByOrgList(List<Long> orgIds) {
        // Organization counterpart of getEmpStrategyByOrgList. saveStrategyOfNew and
        // disableStrategyByOrg depend on it returning only enabled bills.
        QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return ORG_STRATEGY_HELPER.query(
            "id, orgteam, inheritedorg, hrbu, sourceorg, strategytype, status, enable,effdt, effectivedate,"
                + "changetype, modifytime, modifier, entryentity.id,entryentity.entryhrbu,"
                + "entryentity.entryinheritedorg, entryentity.entryenable,entryentity.entryorgteam,"
                + "entryentity.bussinessfield, entryentity.strategyentrytype,entryentity.entrysourceorg, "
                + "entryeffdt, entryentity.entrydefstrategy, defstrategytype,entryentity.entrychangetype",
            new QFilter[] {orgFilter, enableFilter});
    }

    /**
     * 通过组织集和业务字段获取员工数据策略单据分录实体
     *
     * @param bussinessFieldId 业务字段ID（业务对象）
     * @param orgIds 组织id集
     * @return 员工策略单据子实体集
     */
    public static DynamicObject[] getEmpStrategyEntryByOrgListAndBussinessField(List<Long> orgIds,
        Object bussinessFieldId) {
        // Like the single-organization entry lookup, but with IN over the organization list, so
        // entries for several organizations can come back in one array in no guaranteed order.
        QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
        QFilter bussinessFieldFilter =
            new QFilter("bussinessfield.id", QCP.equals, bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {orgFilter, bussinessFieldFilter,
            enableFilter});
    }

    /**
     * 通过组织集和业务字段获取组织数据策略单据分录实体
     *
     * @param bussinessFieldId 业务字段ID（业务对象）
     * @param orgIds 组织id集
     * @return 组织策略单据子实体集
     */
    public static DynamicObject[] getOrgStrategyEntryByOrgListAndBussinessField(List<Long> orgIds,
        Object bussinessFieldId) {
        // Organization entry version of the list lookup, with the same enable and business field
        // restrictions.
        QFilter orgFilter = new QFilter("orgteam", QCP.in, orgIds);
        QFilter bussinessFieldFilter =
            new QFilter("bussinessfield.id", QCP.equals, bussinessFieldId);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
        return ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {orgFilter, bussinessFieldFilter,
            enableFilter});
    }

    /**
     * 根据行政组织集获取主辅管理关系
     *
     * @param adminOrgIdList 行政组织id集
     * @return 主辅管理关系集
     */
    public static DynamicObject[] getStructOrgByOrgIdList(List<Long> adminOrgIdList) {
        // Loads structure rows, not organizations. Each row carries the organization, its parent,
        // its structure long number and its level, and getAdminorgFilter restricts the rows to
        // current data of the administrative structure.
        HRBaseServiceHelper adminStruct = new HRBaseServiceHelper("haos_adminorgstruct");
        return adminStruct.query("adminorg,parentorg,structlongnumber,level",
            new QFilter[] {getAdminorgFilter(adminOrgIdList)});
    }

    /**
     * 获取行管理关系qfilter
     *
     * @param adminOrgIds 行政组织id集
     * @return 行管理关系qfilter
     */
    public static QFilter getAdminorgFilter(Collection<Long> adminOrgIds) {
        // QFilter.and adds to this same filter, so the result is one AND chain: organization id in
        // the set, administrative structure project, administrative-organization classification,
        // and current data only.
        QFilter qFilter = new QFilter("adminorg.id", QCP.in, adminOrgIds);
        qFilter.and("structproject", QCP.equals,
            ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);// 行政管理
        qFilter.and("otclassify", QCP.equals, ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);// 行政组织
        qFilter.and("iscurrentdata", QCP.equals, "1");// 当前数据
        return qFilter;
    }

    /**
     * 获取行管理关系qfilter
     *
     * @param adminOrgIds 行政组织id集
     * @return projteam管理关系qfilter
     */
    public static QFilter getProjteamFilter(Collection<Long> adminOrgIds) {
        // Unlike getAdminorgFilter, both the structure project and the classification accept
        // either value, and the two IN lists are independent, so any pairing of project and
        // classification matches. The project, classification and current-data conditions are
        // built as one group and then ANDed with the id restriction.
        QFilter qFilter = new QFilter("adminorg.id", QCP.in, adminOrgIds);
        QFilter currentFilter = new QFilter("structproject", QCP.in,
            Lists.newArrayList(ManageStrategyConstants.ADMINORG_STRUCT_PROJECT, ManageStrategyConstants.PROJ_STRUCT_PROJECT));// 行政管理、项目团队融合型项目
        currentFilter.and("otclassify", QCP.in,
            Lists.newArrayList(ManageStrategyConstants.LONG_ORGTEAM_PROJ, ManageStrategyConstants.LONG_ORGTEAM_ADMINORG));// 行政组织、项目团队
        currentFilter.and("iscurrentdata", QCP.equals, "1");// 当前数据
        qFilter.and(currentFilter);
        return qFilter;
    }

    /**
     * 获取维护过的行政组织集合，根据行政组织类型和层级
     *
     * @param adminorgTypeId 行政组织类型id
     * @param level 层级
     * @return rows
     */
    public static DynamicObject[] getAdminOrgByAdminorgType(Long adminorgTypeId, Integer level) {
        // Matches organizations through the standard type of their admin org type, not the type id
        // itself.
        QFilter orgFilter = new QFilter("adminorgtype.adminorgtypestd", QCP.equals, adminorgTypeId);
        // A null level leaves the level unrestricted. Level 1 means exactly level 1. Any other
        // value means strictly shallower: level 3 matches rows at levels 1 and 2, and never rows
        // at level 3 itself.
        if (level != null) {
            if (1 == level) {
                orgFilter.and("level", QCP.equals, level);
            } else {
                orgFilter.and("level", QCP.less_than, level);
            }
        }

        // 添加当前版本和组织关系
        QFilter currentFilter = new QFilter("iscurrentversion", QCP.equals, "1");
        currentFilter.and("otclassify", QCP.equals, ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);

        // Returns masterid and structnumber along with id, name and number, so callers can work
        // with the version-independent id as well as the row id.
        HRBaseServiceHelper adminorgHelper = new HRBaseServiceHelper("haos_adminorg");
        return adminorgHelper.query("id,name,number,masterid,structnumber",
            new QFilter[] {orgFilter, currentFilter});
    }

    /**
     * 根据行政组织id获取所属的最近一级公司或集团
     *
     * @param adminOrgId 行政组织id
     * @param onlyGroup 只要集团
     * @return adminOrg
     */
    public static DynamicObject getCompanyByAdminOrgId(long adminOrgId, boolean onlyGroup) {
        // The second join matches every current structure row whose long number equals the
        // organization's or is a '!'-terminated prefix of it. That gives the organization itself
        // and all its ancestors in the same structure. For a long number A!B!C it matches A, A!B
        // and A!B!C; the appended '!' keeps A!B from matching A!BC. Sorting by level descending
        // puts the nearest ancestor first. Only rows whose type standard is 1020 or 1010 survive.
        String sql =
            "select adminorgstruct.fid,adminorgstructtypestd.fid "
                + "from t_haos_adminorg adminorg inner join t_haos_adminstruct adminstruct on adminorg.fid = adminstruct.fadminorgid "
                + "inner join t_haos_adminstruct struct on (charindex(concat(struct.fstructlongnumber,'!'), adminstruct.fstructlongnumber) = 1 "
                + " or struct.fstructlongnumber = adminstruct.fstructlongnumber) "
                + "inner join t_haos_adminorg adminorgstruct on struct.fadminorgid = adminorgstruct.fid "
                + "inner join t_haos_adminorgtype adminorgstructtype on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid "
                + "inner join t_haos_adminorgtypestd adminorgstructtypestd on adminorgstructtype.fadminorgtypestdid "
                + "= adminorgstructtypestd.fid where adminorg.fid = ? "
                + "and (adminorgstructtypestd.fid = 1020 or adminorgstructtypestd.fid = 1010) "
                + "and adminorg.fiscurrentversion = '1' and struct.fiscurrentdata = '1' "
                + "and adminstruct.fiscurrentdata = '1' and struct.fstructprojectid = 1010 "
                + "and adminstruct.fstructprojectid = 1010 and struct.fotclassifyid = 1010 "
                + "and adminstruct.fotclassifyid = 1010 "
                + "order by struct.flevel desc ";

        // Runs on the "hr" route with the organization id as the only bind parameter. The handler
        // returns at most one id.
        List<Long> companyList = HRDBUtil.query(new DBRoute("hr"), sql, new Object[] {adminOrgId},
            new ResultSetHandler<List<Long>>() {
                @Override
                public List<Long> handle(ResultSet rs) throws SQLException {
                    List<Long> list = new ArrayList<>();
                    // Rows arrive nearest-first, so stopping at the first accepted row picks the
                    // closest qualifying ancestor. The organization itself counts when its own
                    // type qualifies.
                    while (rs.next()) {
                        if (addIdToList(onlyGroup, rs, list)) {
                            break;
                        }
                    }
                    return list;
                }

                private boolean addIdToList(boolean onlyGroup, ResultSet rs, List<Long> list) throws SQLException {
                    boolean result = false;
                    // With onlyGroup, rows of type standard 1020 are passed over and the walk
                    // continues upward to the first 1010 row. Without it, the first row of either
                    // type is taken. Since the SQL already filters to these two types, that is
                    // simply the first row.
                    if (onlyGroup) {
                        if (rs.getLong(2) == ManageStrategyConstants.ID_ORGTYPE_GROUP) {
                            list.add(rs.getLong(1));
                            result = true;
                        }
                    } else {
                        if (rs.getLong(2) == ManageStrategyConstants.ID_ORGTYPE_COMPANY || rs.getLong(2) == ManageStrategyConstants.ID_ORGTYPE_GROUP) {
                            list.add(rs.getLong(1));
                            result = true;
                        }
                    }
                    return result;
                }
            });

        // No qualifying ancestor, or a missing current structure row, yields null rather than an
        // exception. Callers must check for null.
        if (companyList.size() == 0) {
            LOGGER.error("getCompanyByAdminOrgId() result is empty.");
            return null;
        }
        long companyId = companyList.get(0);
        // The SQL returns only ids, so the full organization object is loaded separately. The log
        // records whether that load found it.
        DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorg").queryOne(companyId);
        LOGGER.info("getCompanyByAdminOrgId() companyDy:{},companyId:{},adminOrgId:{},onlyGroup:{}",
            companyDy == null ? null : companyDy.getLong("id"), companyId, adminOrgId, onlyGroup);
        return companyDy;
    }

    /**
     * 根据行政组织id获取主管理视图下最近一级的公司
     *
     * @param adminOrgId 行政组织id
     * @param includeOwn 是否包括自身
     * @return adminOrg，获取不到公司，则返回null
     */
    public static DynamicObject getOnlyCompanyByAdminOrgId(long adminOrgId, boolean includeOwn) {
        // Same ancestor walk as getCompanyByAdminOrgId, but the SQL keeps only type standard 1020,
        // so groups of the other type are never returned.
        String sql =
            "select adminorgstruct.fid,adminorgstructtypestd.fid "
                + "from t_haos_adminorg adminorg inner join t_haos_adminstruct adminstruct on adminorg.fid = adminstruct.fadminorgid "
                + "inner join t_haos_adminstruct struct on (charindex(concat(struct.fstructlongnumber,'!'), adminstruct.fstructlongnumber) = 1 "
                + " or struct.fstructlongnumber = adminstruct.fstructlongnumber) "
                + "inner join t_haos_adminorg adminorgstruct on struct.fadminorgid = adminorgstruct.fid "
                + "inner join t_haos_adminorgtype adminorgstructtype on adminorgstruct.fadminorgtypeid = adminorgstructtype.fid "
                + "inner join t_haos_adminorgtypestd adminorgstructtypestd on adminorgstructtype.fadminorgtypestdid "
                + "= adminorgstructtypestd.fid where adminorg.fid = ?  "
                + "and adminorgstructtypestd.fid = 1020 "
                + " and adminorg.fiscurrentversion = '1' and struct.fiscurrentdata = '1' "
                + "and adminstruct.fiscurrentdata = '1' and struct.fstructprojectid = 1010 "
                + "and adminstruct.fstructprojectid = 1010 and struct.fotclassifyid = 1010 "
                + "and adminstruct.fotclassifyid = 1010 "
                + "order by struct.flevel desc ";

        // 取第一个公司，不包括自身时跳过自身
        List<Long> companyList = HRDBUtil.query(new DBRoute("hr"), sql, new Object[] {adminOrgId}, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                // The type check repeats the SQL filter. When includeOwn is false, the row for the
                // organization itself is skipped and the walk continues upward. For example, if
                // organization 100 is itself a company under company 50, includeOwn true yields
                // 100 and includeOwn false yields 50.
                if (rs.getLong(2) == ManageStrategyConstants.ID_ORGTYPE_COMPANY) {
                    if (!includeOwn && rs.getLong(1) == adminOrgId) {
                        continue;
                    }
                    list.add(rs.getLong(1));
                    break;
                }
            }
            return list;
        });

        // A null return here covers both the case with no company ancestor and the case where the
        // only company is the organization itself while includeOwn is false.
        if (companyList.size() == 0) {
            LOGGER.error("getOnlyCompanyByAdminOrgId() result is empty.");
            return null;
        }
        long companyId = companyList.get(0);
        DynamicObject companyDy = HRBaseDaoFactory.getInstance("haos_adminorg").queryOne(companyId);
        LOGGER.info("getOnlyCompanyByAdminOrgId() companyDy:{},companyId:{},adminOrgId:{}",
            companyDy == null ? null : companyDy.getLong("id"), companyId, adminOrgId);
        return companyDy;
    }

    /**
     * 根据策略类型获取对应的hrbu或共享中心
     *
     * @param strategyTypeDy 策略类型单据
     * @param orgIdList 组织id集
     * @param objectType 对象类型
     * @param isAllField 是否为全字段
     * @return 组织id对应的hrbu信息
     */
    public static Map<Long, Map<String, Object>> getHrbuByStrategyType(DynamicObject strategyTypeDy,
        List<Long> orgIdList, String objectType, boolean isAllField) {
        Map<Long, Map<String, Object>> resultMap = new HashMap<>();

        // A strategy type with no class name produces an empty, mutable map instead of a failure.
        // Otherwise the map built by invokeStrategyType replaces it, keyed by organization id.
        String clazzNameStr = strategyTypeDy.getString("classname");
        if (HRStringUtils.isEmpty(clazzNameStr)) {
            return resultMap;
        }
        // 调用策略类
        resultMap = StrategyHandleServiceHelper.invokeStrategyType(clazzNameStr, strategyTypeDy, orgIdList, objectType,
            isAllField);
        LOGGER.info("============= getHrbuByStrategyType() resultMap:{}", resultMap);
        return resultMap;
    }

    /**
     * 保存组织数据策略单据
     *
     * @param newStrategyDys 组织数据策略单据集
     * @param oldStrategyDys 旧的数据策略集
     */
    public static void saveOrgStrategyByList(DynamicObject[] newStrategyDys, DynamicObject[] oldStrategyDys,
        String hisChangeType) {
        // Every entry of every new bill is stamped with hisChangeType before saving, overwriting
        // any change type already on the entries.
        for (DynamicObject dyc : newStrategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set("entrychangetype", hisChangeType);
            }
        }
        // The operation log is written only after the save returns, and on a pool thread. The
        // lambda captures the same arrays, so the log sees the bills as saved.
        ORG_STRATEGY_HELPER.save(newStrategyDys);
        ThreadPools.executeOnce(
            "kd.hr.hrcs.bussiness.service.ProjStrategyServiceHelper.saveOrgStrategyHisByList", () -> {
                // 写操作日志
                StrategyLogServiceHelper.writeLog(newStrategyDys, oldStrategyDys,
                    StrategyLogServiceHelper.StrategyLogEnum.USER_NEW, false);

            });
    }

    /**
     * 保存员工数据策略单据
     *
     * @param newStrategyDys 员工数据策略单据集
     * @param oldStrategyDys 旧的数据策略集
     */
    public static void saveEmpStrategyByList(DynamicObject[] newStrategyDys, DynamicObject[] oldStrategyDys,
        String hisChangeType) {
        // Employee counterpart of saveOrgStrategyByList: stamp the change type on all entries,
        // save, then log on a pool thread.
        for (DynamicObject dyc : newStrategyDys) {
            DynamicObjectCollection dynamicObjectCollection = dyc.getDynamicObjectCollection("entryentity");
            for (DynamicObject entDy : dynamicObjectCollection) {
                entDy.set("entrychangetype", hisChangeType);
            }
        }
        EMP_STRATEGY_HELPER.save(newStrategyDys);
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.saveEmpStrategyHisByList", () -> {
            // 写操作日志
            StrategyLogServiceHelper.writeLog(newStrategyDys, oldStrategyDys,
                StrategyLogServiceHelper.StrategyLogEnum.USER_NEW, false);

        });
    }

    /**
     * 获取员工策略对应的HRBU信息
     * 
     * @param orgId
     *            被管人员对应的当前行政组织
     * @param bussinessFieldRelId
     *            策略单及子单中业务字段主数据ID
     */
    public static Map<String, Object> getHrbuFromManageEmpStrategy(Long orgId, Long bussinessFieldRelId) {
        // The filter comes from StrategyHandleServiceHelper, and the HR unit map is assembled
        // there from whatever entries match. This method only chooses the employee entry entity
        // and the field list.
        QFilter filter = StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField(orgId, bussinessFieldRelId);
        DynamicObject[] strategyEntryDys = EMP_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {filter});
        // 根据策略分录返回HRBU信息
        return StrategyHandleServiceHelper.getHrbuReturnMap(strategyEntryDys);
    }

    /**
     * 获取组织对应的HRBU或共享中心信息
     * 
     * @param orgId
     *            组织对应的行政组织
     * @param bussinessFieldRelId
     *            策略单及子单中业务字段主数据ID
     */
    public static Map<String, Object> getHRBUFromManageOrgStrategy(Long orgId, Long bussinessFieldRelId) {
        // Same flow as getHrbuFromManageEmpStrategy, but the query runs against organization
        // strategy entries.
        QFilter filter = StrategyHandleServiceHelper.queryEnableAndDefEntryByBussinessField(orgId, bussinessFieldRelId);
        DynamicObject[] strategyEntryDys =
            ORG_STRATEGY_ENTRY_HELPER.query(STRATEGYENTRY_QUERY_STR, new QFilter[] {filter});
        // 根据策略分录返回HRBU信息
        return StrategyHandleServiceHelper.getHrbuReturnMap(strategyEntryDys);
    }

    /**
     * 通过业务字段和策略类型获取对应的策略子单集
     * 
     * @param bussinessFieldIds
     *            业务字段ids
     * @param strategyType
     *            策略类型
     */
    public static DynamicObject[] getStrategyByBussinessFieldAndStrategyType(List<Long> bussinessFieldIds,
        String strategyType) {
        // Reads the hrcs_strategy entity with the entry field list. Business field uses IN and
        // strategy type must match exactly; there is no enable filter.
        QFilter bussinessFieldFilter =
            new QFilter("bussinessfield", QCP.in, bussinessFieldIds);
        QFilter strategyTypeFilter = new QFilter("strategytype", QCP.equals, strategyType);
        return new HRBaseServiceHelper("hrcs_strategy").query(STRATEGYENTRY_QUERY_STR,
            new QFilter[] {bussinessFieldFilter, strategyTypeFilter});
    }

    /**
     * 通过主管理组织和业务字段获取员工数据策略单据分录信息
     *
     * @param bussinessFieldId 业务字段ID（业务对象）
     * @param orgIds 来源组织id
     * @return 员工策略单据分录信息
     */
    public static List<Object[]> getEmpStrategyEntryBySourceOrgListAndBussinessField(Object orgIds,
        Object bussinessFieldId) {

        // Each element is an Object[] of seven values in the select order: entry id, parent id,
        // orgteam id, orgteam number, business field name, HR unit name and effdt as a Timestamp.
        List<Object[]> list = Lists.newArrayListWithExpectedSize(16);

        // Compared with equals, so the argument is a single source organization id despite its
        // name.
        QFilter orgFilter = new QFilter("sourceorg", QCP.equals, orgIds);
        QFilter bussinessFieldFilter =
            new QFilter("bussinessfield.id", QCP.equals, bussinessFieldId);

        // There is no enable filter here, so disabled entries are returned as well.
        // Try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet =
            EMP_STRATEGY_ENTRY_HELPER.queryDataSet("StrategyServiceHelper.getEmpStrategyEntryBySourceOrgListAndBussinessField_query",
                    "id,parent,orgteam.id,orgteam.number,bussinessfield.name,hrbu.name,effdt",
                    new QFilter[] {orgFilter, bussinessFieldFilter})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Column indexes follow the select string, so the field list and these positions
                // must change together.
                list.add(new Object[] {row.getLong(0), row.getLong(1), row.getLong(2), row.getString(3),
                    row.getString(4), row.getString(5), row.getTimestamp(6)});
            }
        }

        return list;
    }

    /**
     * 通过主管理组织和业务字段获取组织数据策略单据分录信息
     *
     * @param bussinessFieldId 业务字段ID（业务对象）
     * @param orgIds 来源组织id
     * @return 组织策略单据分录信息
     */
    public static List<Object[]> getOrgStrategyEntryBySourceOrgListAndBussinessField(Object orgIds,
        Object bussinessFieldId) {
        // Organization entry version of the source-organization lookup; the returned arrays have
        // the same seven-value layout.
        List<Object[]> list = Lists.newArrayListWithExpectedSize(16);

        QFilter orgFilter = new QFilter("sourceorg", QCP.equals, orgIds);
        QFilter bussinessFieldFilter =
            new QFilter("bussinessfield.id", QCP.equals, bussinessFieldId);

        // Also without an enable filter. The DataSet is closed by try-with-resources.
        try (DataSet dataSet =
            ORG_STRATEGY_ENTRY_HELPER.queryDataSet("StrategyServiceHelper.getOrgStrategyEntryBySourceOrgListAndBussinessField_query",
                    "id,parent,orgteam.id,orgteam.number,bussinessfield.name,hrbu.name,effdt",
                    new QFilter[] {orgFilter, bussinessFieldFilter})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                list.add(new Object[] {row.getLong(0), row.getLong(1), row.getLong(2), row.getString(3),
                    row.getString(4), row.getString(5), row.getTimestamp(6)});
            }
        }

        return list;
    }

    /**
     * 根据业务对象id查询所有业务字段所对应的策略类型
     *
     * @param bussinessObjectIds 业务对象ids
     * @return 业务字段主数据
     */
    public static DynamicObject[] getAllOrgStrategyType(List<Long> bussinessObjectIds, List<String> strategyTypes) {
        // Both filters use IN, so one call returns rows for every pairing of the given business
        // objects and strategy types. addStrategyByNewOrg passes both business objects and types
        // "0" and "4".
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_strategy");
        QFilter filter = new QFilter("bussinessfield.bussinessobject.id", QCP.in,
            bussinessObjectIds);
        QFilter strategyTypeFilter = new QFilter("strategytype", QCP.in, strategyTypes);

        return helper.query("bussinessfield,strategytype", new QFilter[] {filter, strategyTypeFilter});
    }

    /**
     * 启用组织关系时初始化组织数据策略数据
     * 
     * @param orgDyList
     */
    public static HRMServiceResult enableOrgStrategyByOrg(List<DynamicObject> orgDyList) {
        // An empty input is reported as a failed result, not as success.
        if (CollectionUtils.isEmpty(orgDyList)) {
            LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg() orgDyList is empty.");
            return StrategyApiServiceHelper.resultFail("StrategyServiceHelper.enableOrgStrategyByOrg() orgDyList is empty.");
        }
        // All enabling and creation below runs under this handle. The catch marks it for rollback,
        // and finally always closes it.
        TXHandle txHandle = TX.required();
        try {
            List<Long> adminOrgIds = orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg(),adminOrgIds:{}", adminOrgIds);
            QFilter filter = new QFilter("orgteam.id", QCP.in, adminOrgIds);
            // No enable filter is used, so organizations whose bills were disabled still count as
            // existing. They are re-enabled instead of getting duplicate bills.
            DynamicObject[] hasSetOrgStrategyList =
                new HRBaseServiceHelper("hrcs_orgstrategy").query("id,orgteam,enable", new QFilter[] {filter});
            // 若策略数据已存在
            if (!CollectionUtils
                .isEmpty(Arrays.asList(hasSetOrgStrategyList))) {
                Set<Long> hasSetStrategyAdminOrgIdys =
                    Stream.of(hasSetOrgStrategyList).map(dy -> dy.getLong("orgteam.id")).collect(Collectors.toSet());
                LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg(),hasSetStrategyAdminOrgIdys:{}",
                    hasSetStrategyAdminOrgIdys);
                // 处理原始管理关系
                List<DynamicObject> hasAdminOrgList =
                    orgDyList.stream().filter(dy -> hasSetStrategyAdminOrgIdys.contains(dy.getLong("id")))
                        .collect(Collectors.toList());
                // Only organizations that already have a bill go to enableOrgStrategy; the rest
                // are created below.
                StrategyHandleServiceHelper.enableOrgStrategy(hasAdminOrgList);

                // 剩余未设置策略的组织
                orgDyList = orgDyList.stream().filter(dy -> !hasSetStrategyAdminOrgIdys.contains(dy.getLong("id")))
                    .collect(Collectors.toList());
            }
            if (!CollectionUtils.isEmpty(orgDyList)) {
                LOGGER.info("StrategyServiceHelper.enableOrgStrategyByOrg() need to add new StrategyList:{}",
                    orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
                // Ceiling of size / 500. For example, 1000 organizations give 2 batches and 1001
                // give 3.
                int size =
                    orgDyList.size() % 500 == 0
                        ? orgDyList.size() / 500
                        : orgDyList.size() / 500 + 1;
                for (int index = 0; index < size; index++) {
                    // Each pass skips index * 500 and takes at most 500. With 1001 organizations,
                    // the third pass skips 1000 and gets the last one.
                    addStrategyByNewOrg(orgDyList.stream().skip(index * 500)
                        .limit(500L).collect(Collectors.toList()));
                }
            }
        } catch (Exception exception) {
            // Only the message is logged. After rollback is marked, the failure is returned as a
            // result instead of being rethrown.
            LOGGER.error("StrategyServiceHelper.enableOrgStrategyByOrg(),error:{}", exception.getMessage());
            txHandle.markRollback();
            return StrategyApiServiceHelper.resultFail(exception.getMessage());
        } finally {
            txHandle.close();
        }
        // Reached only when no exception occurred. Closing the handle in finally has already run
        // by then.
        return StrategyApiServiceHelper.resultSuccess();

    }

    /**
     * 启用行政组织时，对应启用数据策略单据
     * 
     * @param adminOrgIds
     * @see StrategyServiceHelper#enableOrgStrategyByOrg(java.util.List)
     */
    public static HRMServiceResult enableOrgStrategyByOrgTwice(List<Long> adminOrgIds) {
        // Empty input fails, matching enableOrgStrategyByOrg.
        if (CollectionUtils.isEmpty(adminOrgIds)) {
            LOGGER.info("enableOrgStrategyByOrgTwice() adminOrgIds is empty.");
            return StrategyApiServiceHelper.resultFail("enableOrgStrategyByOrgTwice() adminOrgIds is empty.");
        }
        LOGGER.info("enableOrgStrategyByOrgTwice() adminOrgIds:{}", adminOrgIds);
        TXHandle txHandle = TX.required();
        try {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_orgstrategy");
            QFilter filter = new QFilter("orgteam.id", QCP.in, adminOrgIds);
            // No enable filter, so both enabled and disabled bills are found.
            DynamicObject[] hasSetOrgStrategyList = helper.query("id,orgteam,enable", new QFilter[] {filter});
            // 若策略数据不存在
            if (ObjectUtils.isEmpty(hasSetOrgStrategyList)) {
                return StrategyApiServiceHelper.resultSuccess("enableOrgStrategyByOrgTwice() hasSetOrgStrategyList is empty.");
            }
            // The set removes duplicate orgteam ids when an organization has several bills, so
            // each organization is enabled once.
            Set<Long> hasSetStrategyAdminOrgIdys = Arrays.stream(hasSetOrgStrategyList)
                    .map(dy -> dy.getLong("orgteam.id")).collect(Collectors.toSet());
            StrategyHandleServiceHelper.doEnableOrgStrategy(hasSetStrategyAdminOrgIdys);
        } catch (Exception exception) {
            // Any exception marks the transaction for rollback and becomes a failed result
            // carrying only the message.
            LOGGER.error("enableOrgStrategyByOrgTwice() error:{}", exception.getMessage());
            txHandle.markRollback();
            return StrategyApiServiceHelper.resultFail(exception.getMessage());
        } finally {
            txHandle.close();
        }
        return StrategyApiServiceHelper.resultSuccess();
    }

    /**
     * 行政组织 新增、启用时初始化数据策略数据
     * 
     * @param orgDyList
     *            被启用的组织或新增的组织 bos_org
     */
    public static void addStrategyByNewOrg(List<DynamicObject> orgDyList) {
        // Builds strategies for both employees and organizations from one load of the shared
        // inputs, so a batch of organizations costs one query for each kind of input.
        LOGGER.info("StrategyServiceHelper.addStrategyByNewOrg(),orgDyList size:{}", orgDyList.size());
        List<Long> bussinessObjectIds = new ArrayList<>();
        // Both business objects and both strategy types are requested together; the rows are split
        // by business object below.
        bussinessObjectIds.add(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP);
        bussinessObjectIds.add(ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_ORG);
        List<String> strategyTypes = new ArrayList<>();
        strategyTypes.add("0");
        strategyTypes.add("4");
        DynamicObject[] allStrategyType = StrategyServiceHelper.getAllOrgStrategyType(bussinessObjectIds, strategyTypes);
        List<DynamicObject> empStrategyTypeList = Lists.newArrayListWithCapacity(allStrategyType.length);
        List<DynamicObject> orgStrategyTypeList = Lists.newArrayListWithCapacity(allStrategyType.length);
        for (DynamicObject strategyTypeDy : allStrategyType) {
            // Only two business objects were queried, so anything not belonging to the employee
            // object is treated as organization strategy.
            if (ManageStrategyConstants.LONG_BUSSINESSOBJECTID_ID_EMP
                .longValue() == strategyTypeDy
                    .getLong("bussinessfield.bussinessobject.id")) {
                empStrategyTypeList.add(strategyTypeDy);
            } else {
                orgStrategyTypeList.add(strategyTypeDy);
            }
        }
        // Produces business field id → bucket → rows. Type "4" rows go to empCurRelatedHROrg and
        // all others to empSameParent. For example, field 7 with one row of each type becomes {7:
        // {"empCurRelatedHROrg": [r1], "empSameParent": [r2]}}.
        Map<Long, Map<String, List<DynamicObject>>> empStrategyTypeMap = empStrategyTypeList.stream()
            .collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id"),
                Collectors.groupingBy(dy2 -> "4"
                    .equals(dy2.getString("strategytype")) ? "empCurRelatedHROrg" : "empSameParent")));
        // Same grouping for organization strategy types, with orgCurRelatedHROrg and orgSameParent
        // as the bucket keys.
        Map<Long, Map<String, List<DynamicObject>>> orgStrategyTypeMap = orgStrategyTypeList.stream()
            .collect(Collectors.groupingBy(dy -> dy.getLong("bussinessfield.id"),
                Collectors.groupingBy(dy2 -> "4"
                    .equals(dy2.getString("strategytype")) ? "orgCurRelatedHROrg" : "orgSameParent")));
        // Parent ids are used to load parent strategies. Organization ids are used to look up each
        // organization's HR organizations.
        List<Long> parentOrgIdList = new ArrayList<>(orgDyList.size());
        List<Object> OrgIdList = new ArrayList<>(orgDyList.size());
        orgDyList.forEach(dy -> {
            OrgIdList.add(dy.getLong("id"));
            parentOrgIdList.add(dy.getLong("parentorg.id"));
        });
        // 获取 根人力资源组织id
        DynamicObject rootHROrg = HRBUExtServiceHelper.getRootHROrg();
        // Stays 0 when there is no root HR organization. Otherwise the root is added to the parent
        // list so its strategy is loaded as the fallback parent.
        Long rootHROrgId = 0L;
        if (rootHROrg != null) {
            rootHROrgId = rootHROrg.getLong("id");
            parentOrgIdList.add(rootHROrgId);
        }
        // 获取所有组织的主人力资源组织
        Map<Long, List<Long>> bussType2HROrgMap = HRBUExtServiceHelper.getHROrgByIds(OrgIdList);
        LOGGER.info("StrategyServiceHelper.addStrategyByNewOrg(),bussType2HROrgMap:{}", bussType2HROrgMap);
        // Only enabled business type relations are mapped, from relation id to business type id. A
        // duplicate key keeps the later value.
        DynamicObject[] businessTypeRela = new HRBaseServiceHelper("hrcs_bussinesstype").query(
            "id,bussinesstype.id", new QFilter[] {new QFilter("enable", QCP.equals, "1")});
        Map<Long, Long> businessTypeRelaMap =
            Arrays.stream(businessTypeRela).collect(Collectors.toMap(dy -> dy.getLong("id"),
                dy2 -> dy2.getLong("bussinesstype.id"), (oldValue, newValue) -> newValue));
        // 设置员工策略单信息
        saveStrategyOfNew("1", orgDyList, parentOrgIdList, rootHROrgId, bussType2HROrgMap, businessTypeRelaMap,
            empStrategyTypeMap);
        // 设置组织策略单信息
        saveStrategyOfNew("2", orgDyList, parentOrgIdList, rootHROrgId, bussType2HROrgMap, businessTypeRelaMap,
            orgStrategyTypeMap);

    }

    /**
     * 保存新增或被启用的组织上生成的数据策略单据
     * 
     * @param type 1:人员,2:组织
     * @param orgDyList 启用的组织或新增的组织
     * @param parentOrgList 对应策略的父节点组织id
     * @param rootHROrgId 根人力组织id
     * @param bussType2HROrgMap 所有组织的主人力资源组织
     * @param businessTypeRelaMap 业务类型关系，拿到主数据id
     * @param strategyTypeList 业务类型数据策略对应的所有策略类型
     */
    public static void saveStrategyOfNew(String type, List<DynamicObject> orgDyList, List<Long> parentOrgList,
        Long rootHROrgId, Map<Long, List<Long>> bussType2HROrgMap, Map<Long, Long> businessTypeRelaMap,
        Map<Long, Map<String, List<DynamicObject>>> strategyTypeList) {
        // Only "1" means employee; any other code selects the organization helpers.
        boolean flag = "1".equals(type);
        HRBaseServiceHelper serviceHelper = flag ? EMP_STRATEGY_HELPER : ORG_STRATEGY_HELPER;
        // Only enabled parent bills are found. A parent whose bill is disabled is treated as
        // having none.
        DynamicObject[] strategyDys = flag ? StrategyServiceHelper.getEmpStrategyByOrgList(parentOrgList)
            : StrategyServiceHelper.getOrgStrategyByOrgList(parentOrgList);
        // Keyed by orgteam id. If an organization has several enabled bills, the later one wins.
        Map<Long, DynamicObject> parentStrategyMap = Arrays.stream(strategyDys)
            .collect(Collectors.toMap(dy -> dy.getLong("orgteam.id"), Function.identity(),
                (oldValue, newValue) -> newValue));
        LOGGER.info("StrategyServiceHelper.saveStrategyOfNew(),parentStrategyOrgId:{},type:{}",
            parentStrategyMap.keySet(), type);
        // remove pulls the all-field business type out of the caller's map. The rest of the map
        // then holds only per-field types, and the caller's map is changed by this call.
        Long strategyType = flag ? ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_EMP
            : ManageStrategyConstants.LONG_ALLFIELD_BUSSTYPE_ID_ORG;
        Map<String, List<DynamicObject>> allFieldDys = strategyTypeList.remove(strategyType);
        DynamicObjectCollection strategyColl = new DynamicObjectCollection();
        // 缓存若行政组织单据，然后拿到状态 比去查询效率要高
        Map<Long, String> orgIdToEnableMap = Maps.newHashMapWithExpectedSize(orgDyList.size());
        // One query loads the enable status of every organization in the batch, so building each
        // header does not need its own lookup.
        try (DataSet dataSet = new HRBaseServiceHelper("haos_adminorg").queryDataSet(
            "StrategyServiceHelper.saveStrategyOfNew", "id,enable",
            new QFilter[] {new QFilter("id", QCP.in,
                orgDyList.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()))})) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                orgIdToEnableMap.put(row.getLong(0), row.getString(1));
            }
        }
        // Holds headers built earlier in this call, keyed by organization. A child whose parent is
        // in the same batch and has no saved bill yet inherits from the unsaved parent header.
        HashMap<Long, DynamicObject> orgToDyMap = Maps.newHashMapWithExpectedSize(orgDyList.size());
        for (DynamicObject orgDy : orgDyList) {
            Long orgId = orgDy.getLong("id");
            // 根组织id
            boolean isRootOrg = orgId.equals(rootHROrgId);
            Long parentOrgId = orgDy.getLong("parentorg.id");
            // A saved parent bill takes precedence over one built in this batch. A batch parent is
            // found only if it appears before its child in orgDyList; otherwise the lookup falls
            // through to the root strategy.
            DynamicObject parentStrategy =
                null == parentStrategyMap.get(parentOrgId) ? orgToDyMap.get(parentOrgId) : parentStrategyMap.get(parentOrgId);
            // 父组织策略为空时使用根人力资源组织的策略
            if (null == parentStrategy) {
                LOGGER.info(
                    "StrategyHandleServiceHelper--saveParentNotInHrbuStrategy(),parentStrategy is null,orgId:{}",
                    orgId);
                // Falls back to the root HR organization's strategy. This can still be null if
                // there is no root or the root has no enabled bill.
                parentStrategy = parentStrategyMap.get(rootHROrgId);
            }
            // 主单上字段设置
            DynamicObject strategyDy = StrategyHandleServiceHelper.setCommonFieldStrategyByNewOrg(orgDy, serviceHelper,
                UserServiceHelper.getCurrentUserId(), orgIdToEnableMap);
            // 设置分录集
            StrategyHandleServiceHelper.setEntryByColl(orgDy, type, serviceHelper, strategyDy, parentStrategy,
                bussType2HROrgMap, businessTypeRelaMap, allFieldDys, strategyTypeList, isRootOrg);
            // Registered both for the single save after the loop and as a possible parent for
            // later organizations in the list.
            strategyColl.add(strategyDy);
            orgToDyMap.put(orgId, strategyDy);
        }
        // 保存
        serviceHelper.save(strategyColl.toArray(new DynamicObject[0]));
    }

    /**
     * 根据行政组织，加载对应的组织策略
     * 
     * @param orgTeamIdSet 行政组织ids
     */
    public static DynamicObject[] loadOrgStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
        // Uses only the orgteam filter, so disabled bills load as well. This differs from the
        // getXByOrgList reads, which keep enabled bills only.
        QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIdSet);
        return ORG_STRATEGY_HELPER.loadDynamicObjectArray(new QFilter[] {filter});

    }

    /**
     * 根据行政组织，加载对应的员工策略
     * 
     * @param orgTeamIdSet 行政组织id
     * @return 员工策略
     */
    public static DynamicObject[] loadEmpStrategyByOrgTeamIdList(Set<Long> orgTeamIdSet) {
        // Employee counterpart of loadOrgStrategyByOrgTeamIdList; it also ignores the enable
        // state.
        QFilter filter = new QFilter("orgteam", QCP.in, orgTeamIdSet);
        return EMP_STRATEGY_HELPER.loadDynamicObjectArray(new QFilter[] {filter});
    }

    /**
     * 根据组织禁用组织策略
     *
     * @param orgIdList
     */
    public static HRMServiceResult disableStrategyByOrg(List<Long> orgIdList) {
        // Empty input is a failure. Past this check, the method always returns success, with notes
        // on whichever kinds had no bills.
        if (CollectionUtils.isEmpty(orgIdList)) {
            LOGGER.info("disableStrategyByOrg() adminOrgIds is empty.");
            return StrategyApiServiceHelper.resultFail("disableStrategyByOrg() adminOrgIds is empty.");
        }
        LOGGER.info("disableStrategyByOrg() orgIdList:{}", orgIdList);
        // Collects notes for strategy kinds that had nothing to disable and becomes the message of
        // the success result.
        StringBuilder result = new StringBuilder();
        // 组织数据策略单据
        DynamicObject[] orgStrategyByOrgList = StrategyServiceHelper.getOrgStrategyByOrgList(orgIdList);
        // Only enabled bills were read, so bills that are already disabled are not saved or logged
        // again.
        if (!ObjectUtils.isEmpty(orgStrategyByOrgList)) {
            // The header gets status C and enable 0. Every entry gets entryenable 0 and change
            // type "0", and the same collection is set back on the header.
            Stream.of(orgStrategyByOrgList).forEach(dy -> {
                dy.set("status", "C");
                dy.set("enable", "0");
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "0");
                    dynamicObject.set("entrychangetype", "0");
                }
                dy.set("entryentity", dynamicObjectCollection);
            });
            // Saved before logging. The log task receives this modified array as both the old and
            // the new state.
            ORG_STRATEGY_HELPER.save(orgStrategyByOrgList);
            ThreadPools.executeOnce(
                "kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.disableStrategyByOrg.org", () -> {
                    StrategyLogServiceHelper.writeLog(orgStrategyByOrgList, orgStrategyByOrgList,
                        StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE, false);
                });
        } else {
            // The CRLF separates this note from the employee note when both kinds are empty.
            result.append("disableStrategyByOrg() orgStrategyByOrgList is empty.").append("\r\n");
        }

        // 人员数据策略单据
        DynamicObject[] empStrategyByOrgList = StrategyServiceHelper.getEmpStrategyByOrgList(orgIdList);
        if (!ObjectUtils.isEmpty(empStrategyByOrgList)) {
            // Same disabling as for organization bills, applied to employee strategy headers and
            // entries.
            Stream.of(empStrategyByOrgList).forEach(dy -> {
                dy.set("status", "C");
                dy.set("enable", "0");
                DynamicObjectCollection dynamicObjectCollection = dy.getDynamicObjectCollection("entryentity");
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    dynamicObject.set("entryenable", "0");
                    dynamicObject.set("entrychangetype", "0");
                }
                dy.set("entryentity", dynamicObjectCollection);
            });
            // Saved before logging, with the same modified array passed as old and new to the pool
            // task.
            EMP_STRATEGY_HELPER.save(empStrategyByOrgList);
            ThreadPools.executeOnce(
                "kd.hr.hrcs.bussiness.service.StrategyHandleServiceHelper.disableStrategyByOrg.emp", () -> {
                    StrategyLogServiceHelper.writeLog(empStrategyByOrgList, empStrategyByOrgList,
                        StrategyLogServiceHelper.StrategyLogEnum.ORG_DISABLE, false);
                });
        } else {
            result.append("disableStrategyByOrg() empStrategyByOrgList is empty.");
        }
        return StrategyApiServiceHelper.resultSuccess(result.toString());
    }

    /**
     * Deletes every employee and organization strategy header and entry for the given
     * organizations, in one transaction. It refuses when any of the organizations still exists as
     * an administrative organization, or when any of them is the parent of a structure row, so
     * strategies are removed only for organizations that are gone and have no children.
     */
    public static HRMServiceResult deleteStrategyByOrg(List<Long> orgIdList) {
        if (CollectionUtils.isEmpty(orgIdList)) {
            LOGGER.info("deleteStrategyByOrg: orgIdList is empty.");
            return StrategyApiServiceHelper.resultFail("deleteStrategyByOrg: orgIdList is empty.");
        }
        LOGGER.info("deleteStrategyByOrg() orgIdList:{}", orgIdList);
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorg");
        // Existence of any one id blocks the whole request; no partial delete is done.
        boolean exists = helper.isExists(new QFilter("id", QCP.in, orgIdList));
        if (exists) {
            return StrategyApiServiceHelper.resultFail("adminorg exist , cannot delete strategy.");
        }
        HRBaseServiceHelper adminorgHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        // Checks the structure table by parentorg, so an organization that is gone but still
        // recorded as a parent blocks the delete.
        boolean existsChildren = adminorgHelper
            .isExists(new QFilter("parentorg", QCP.in, orgIdList));
        if (existsChildren) {
            return StrategyApiServiceHelper.resultFail("adminorg has child node, cannot delete strategy.");
        }
        // Try-with-resources closes the handle on every exit, including the early failure return.
        // The inner catch marks rollback before returning.
        try (TXHandle txHandle = TX.required()) {
            try {
                QFilter[] qFilters = {new QFilter("orgteam", QCP.in, orgIdList)};
                // The same orgteam filter serves all four deletes. For each kind, entries are
                // deleted before headers.
                ORG_STRATEGY_ENTRY_HELPER.deleteByFilter(qFilters);
                ORG_STRATEGY_HELPER.deleteByFilter(qFilters);
                EMP_STRATEGY_ENTRY_HELPER.deleteByFilter(qFilters);
                EMP_STRATEGY_HELPER.deleteByFilter(qFilters);
            } catch (Exception exception) {
                txHandle.markRollback();
                return StrategyApiServiceHelper.resultFail(exception.getMessage());
            }
        }
        return StrategyApiServiceHelper.resultSuccess();
    }

    /**
     * 保存后，同步子组织数据
     * 
     * @param newStrategy 保存后的数据
     * @param oldStrategy 保存前的数据
     * @param strategyTye emp：员工，其他：组织
     */
    public static void sysnSubOrgStrategy(DynamicObject oldStrategy, DynamicObject newStrategy, String strategyTye) {
        DynamicObjectCollection newStrategyEntryEntitys = newStrategy.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection oldStrategyEntryEntitys = oldStrategy.getDynamicObjectCollection("entryentity");
        LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),newStrategy:{},strategyTye:{}",
            newStrategy.getLong("id"), strategyTye);
        // Both maps are keyed by business field id, so old and new entries are paired by field.
        // Each map keeps the last entry when a field repeats.
        Map<Long, DynamicObject> newStrategyDysConvertToMap = strategyDysConvertToMap(newStrategyEntryEntitys);
        Map<Long, DynamicObject> oldStrategyDysConvertToMap = strategyDysConvertToMap(oldStrategyEntryEntitys);
        // 业务字段对应的变更字段
        Map<Long, List<String>> businessFieldChangeListMap =
            Maps.newHashMapWithExpectedSize(newStrategyEntryEntitys.size());
        // 变更人力资源组织的策略
        List<DynamicObject> hrbuChangedStrategyEntities = Lists.newArrayListWithCapacity(oldStrategyDysConvertToMap.size());
        // 记录影响到的组织策略变化
        Map<Long, List<StrategyChangeInfo>> changeInfoList =
            Maps.newHashMapWithExpectedSize(oldStrategyDysConvertToMap.size());
        // 获取变更的策略分录
        StrategyHandleServiceHelper.getChangeStrategyEntitys(oldStrategyDysConvertToMap, newStrategyDysConvertToMap,
            businessFieldChangeListMap, hrbuChangedStrategyEntities, strategyTye, changeInfoList);

        // 受影响的组织id
        HashSet<Long> allOrgIds = Sets.newHashSetWithExpectedSize(16);
        // 需要记录日志的数据
        Map<Long, List<Object[]>> logChangeMap = Maps.newHashMapWithExpectedSize(16);
        // 当前日期
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        // The type of the saved header is kept for building application log records at the end.
        DynamicObjectType dynamicObjectType = newStrategy.getDynamicObjectType();
        // Each changed entry is handled on its own: the SQL update of its children, then the
        // project-team cascade for the organizations it touches.
        for (DynamicObject strategyEntity : hrbuChangedStrategyEntities) {
            // Cleared on every pass, so the project-team filter below only covers organizations
            // reached from this entry.
            allOrgIds.clear();
            // 策略字段发生变更的组织
            Long orgteamId = strategyEntity.getLong("entryorgteam.id");
            allOrgIds.add(orgteamId);
            // 业务字段主数据
            Long bussinessFieldRealId = strategyEntity.getLong("bussinessfield.id");
            // 业务类型id
            Long bussinessFieldId = strategyEntity.getLong("bussinessfield.bussinesstype.id");

            Long newHrbuId = strategyEntity.getLong("entryhrbu.id");
            String newHrbuName = strategyEntity.getString("entryhrbu.name");

            // Assumes getChangeStrategyEntitys recorded a change list for the business field of
            // every entry it reported as changed. A missing key would leave get returning null
            // here.
            boolean isSourceOrgChange = businessFieldChangeListMap.get(bussinessFieldRealId).contains("entrysourceorg");

            // 子级策略实体信息
            List<Object[]> childStrategyEntrysDys = StrategyHandleServiceHelper
                .getChildStrategyEntrysDys(strategyTye, oldStrategyDysConvertToMap.get(bussinessFieldRealId), bussinessFieldRealId);
            // Without child entries there is nothing to update, and the project-team cascade for
            // this entry is skipped as well.
            if (ObjectUtils.isEmpty(childStrategyEntrysDys)) {
                continue;
            }
            // 变更后的策略分录
            DynamicObject newDynamicObjectTemp = newStrategyDysConvertToMap.get(bussinessFieldRealId);
            // 变更的HRBU ID NAME
            long entryhrbu = newDynamicObjectTemp.getLong("entryhrbu.id");
            // The name is only used in the log rows. The id comes from the new entry, so every
            // child receives the HR unit now set on the parent.
            String entryhrbuName = newDynamicObjectTemp.getString("entryhrbu.name");
            // Applied to the children only when the source organization itself changed.
            long sourceorg = newDynamicObjectTemp.getLong("entrysourceorg.id");

            // One parameter array per child row; all of them are run as batched updates below.
            List<Object[]> paramList = Lists.newArrayListWithExpectedSize(childStrategyEntrysDys.size());
            //  循环子级数据策略 更新数据
            childStrategyEntrysDys.forEach(ob -> {
                // Position 2 of each child row is its organization id. It feeds the project-team
                // filter together with the changed organization.
                allOrgIds.add((Long)ob[2]);

                // The parameter order must match the placeholders of the UPDATE chosen below. With
                // a source organization change a row is {hrbu, now, sourceorg, entryId}; otherwise
                // it is {hrbu, now, entryId}.
                if (isSourceOrgChange) {
                    paramList.add(new Object[] {entryhrbu, timestamp, sourceorg, ob[0]});
                } else {
                    paramList.add(new Object[] {entryhrbu, timestamp, ob[0]});
                }

                // 写入数据到map
                List<Object[]> orDefault = logChangeMap.getOrDefault((Long)ob[1], Lists.newArrayList());
                // Each log row holds the child entry id, four descriptive values from the child
                // and the new HR unit name. Rows are grouped by position 1 of the child row.
                orDefault.add(new Object[] {ob[0], ob[3], ob[4], ob[5], ob[6], entryhrbuName});
                // getOrDefault does not store the new list, so it is put back explicitly to keep
                // the rows.
                logChangeMap.put((Long)ob[1], orDefault);

            });

            // 分批更新子级策略分录
            if (strategyTye.equals("emp")) {
                // Each executeBatch call gets at most 10000 parameter arrays. For example, 25000
                // children run as 10000, 10000 and 5000.
                if (isSourceOrgChange) {
                    Lists
                        .partition(paramList, 10000).forEach(
                            paramListTemp -> HRDBUtil.executeBatch(DBRoute.of("hr"),
                                "update t_hbss_empstrentry set fhrbuid = ?,feffdt = ?,fsourceorgid = ? where fentryid = ? ",
                                paramListTemp));
                } else {
                    Lists
                        .partition(paramList, 10000).forEach(
                            paramListTemp -> HRDBUtil.executeBatch(DBRoute.of("hr"),
                                "update t_hbss_empstrentry set fhrbuid = ?,feffdt = ? where fentryid = ? ", paramListTemp));
                }
            } else {
                // Organization entries use the same two statement shapes against the organization
                // entry table, again in slices of 10000.
                if (isSourceOrgChange) {
                    Lists
                        .partition(paramList, 10000)
                        .forEach(
                            paramListTemp -> HRDBUtil.executeBatch(DBRoute.of("hr"),
                                "update t_hbss_orgstrentry set fhrbuid = ?,feffdt = ?,fsourceorgid = ? where fentryid = ? ",
                                paramListTemp));
                } else {
                    Lists
                        .partition(paramList, 10000).forEach(
                            paramListTemp -> HRDBUtil.executeBatch(DBRoute.of("hr"),
                                "update t_hbss_orgstrentry set fhrbuid = ?,feffdt = ? where fentryid = ? ", paramListTemp));
                }
            }

            LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),allOrgIds size:{}", allOrgIds.size());
            // 组织id为继承组织 && 业务字段对应的业务类型
            QFilter qFilter = new QFilter("inheritedorg.id", QCP.in, allOrgIds);
            // Project-team entries inheriting from any affected organization are selected,
            // restricted to the business type of the changed field, so entries of other business
            // types keep their HR unit.
            qFilter.and("bussinessfield.bussinesstype.id",
                QCP.equals, bussinessFieldId);
            HRBaseServiceHelper projHRBaseServiceHelper;
            if (strategyTye.equals("emp")) {
                projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projempstrentry");
            } else {
                projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projorgstrentry");
            }
            // 判断下存不存在数据
            if (projHRBaseServiceHelper.isExists(qFilter)) {
                LOGGER.info("StrategyServiceHelper--sysnSubOrgStrategy(),proj exists");
                // A sub-entity type with only id and orgteam keeps the cached load small; orgteam
                // is what the cascade needs.
                DynamicObjectType type;
                if (strategyTye.equals("emp")) {
                    type = EntityMetadataCache.getSubDataEntityType("hrcs_projempstrentry",
                        Sets.newHashSet("id", "orgteam"));
                } else {
                    type = EntityMetadataCache.getSubDataEntityType("hrcs_projorgstrentry",
                        Sets.newHashSet("id", "orgteam"));
                }
                // Values are collected from the loader's map, so their order is not defined. The
                // overload below does not depend on order.
                Map<Object, DynamicObject> loadMap = BusinessDataReader.loadFromCache(type, new QFilter[] {qFilter});
                handleProjChildStrategyEntities(projHRBaseServiceHelper, strategyTye, bussinessFieldId,
                    new ArrayList<>(loadMap.values()), newHrbuId, newHrbuName);
            }

        }

        // The children were changed by direct SQL, so the cached entry entity is removed;
        // otherwise cached copies would still show the old HR unit.
        if (strategyTye.equals("emp")) {
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("hrcs_empstrentry"));
        } else {
            BusinessDataServiceHelper.removeCache(EntityMetadataCache.getDataEntityType("hrcs_orgstrentry"));
        }
        // Log records are built on this thread from the collected changes. Only saving them is
        // handed to the pool.
        List<AppLogInfo> appLogInfoList = StrategyLogServiceHelper.buildAppLogInfos(logChangeMap, timestamp,dynamicObjectType);
        ThreadPools.executeOnce("kd.hr.hrcs.bussiness.service.StrategyServiceHelper.sysnSubOrgStrategy", () -> {
            StrategyLogServiceHelper.saveLog(appLogInfoList);
        });
    }

    /**
     * 处理融合策略策略子单对应的策略人力资源组织
     *
     * @param strategyTye strategyTye
     * @param changedHROrg changedHROrg 继承组织+业务类型+人力资源组织
     */
    public static void handleProjChildStrategyEntities(String strategyTye, Table<Long, Long, Long> changedHROrg) {
        // Each table cell holds an inherited organization as row key, a business type as column
        // key and the new HR organization as value. Every cell pushes that value to the
        // project-team entries inheriting from the organization and to their descendants.
        HRBaseServiceHelper projHRBaseServiceHelper;
        String projteamStrategyNum;
        if (strategyTye.equals("emp")) {
            projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projempstrentry");
            projteamStrategyNum = "hrcs_projempstrategy";
        } else {
            projHRBaseServiceHelper = new HRBaseServiceHelper("hrcs_projorgstrentry");
            projteamStrategyNum = "hrcs_projorgstrategy";
        }
        DynamicObjectType dynamicObjectType = new DynamicObjectType(projteamStrategyNum);
        Date date = new Date();
        // 获取变更后人力资源组织的名称
        Set<Long> ids = new HashSet<>(changedHROrg.values());
        // One query fetches the names of all target HR organizations for the logs, instead of one
        // query per cell.
        DynamicObjectCollection names =
            new HRBaseServiceHelper("bos_org").queryOriginalCollection("id,name", new QFilter[] {new QFilter("id", QCP.in, ids)});
        // Keyed by the first column (id), with the second column (name) as value. A repeated id
        // keeps the later name.
        Map<Long, String> namesMap =
            names.stream().collect(Collectors.toMap(dy -> dy.getLong(0), dy2 -> dy2.getString(1), (oldValue, newValue) -> newValue));

        changedHROrg.cellSet().forEach(cell -> {
            Set<Long> projChildStrategyEntryIds = Sets.newHashSetWithExpectedSize(changedHROrg.size());
            QFilter qFilter = new QFilter("inheritedorg.id", QCP.equals, cell.getRowKey());
            qFilter.and("bussinessfield.bussinesstype.id",
                QCP.equals, cell.getColumnKey());
            // Only orgteam is needed to start collecting descendants.
            DynamicObject[] inheritedDys =
                projHRBaseServiceHelper.queryOriginalArray("orgteam", new QFilter[] {qFilter});
            // Returning from the lambda skips this cell and moves on to the next one.
            if (inheritedDys == null || inheritedDys.length == 0) {
                return;
            }
            // 收集继承组织及其子级的策略组织
            Arrays.stream(inheritedDys).forEach(dy -> {
                // Descendants are added to the cell's set, followed by the inheriting organization
                // itself, so all of them are updated together.
                ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L, cell.getColumnKey(),
                    dy.getLong("orgteam"), projChildStrategyEntryIds, projHRBaseServiceHelper);
                projChildStrategyEntryIds.add(dy.getLong("orgteam"));
            });

            // 分批更新
            List<StrategyChangeInfo> changeInfoList = Lists.newArrayListWithExpectedSize(16);
            // Loads and updates in slices of 1000 ids. For example, 2500 ids run as 1000, 1000 and
            // 500.
            Lists.partition(new ArrayList<>(projChildStrategyEntryIds), 1000).forEach(idList -> {
                // Only these properties are loaded, which is enough for the log, the change info
                // and the two fields set below.
                DynamicObject[] oldDy = projHRBaseServiceHelper.load(
                    "orgteam,parent,strategy,hrbu,inheritedorg,effdt,bussinessfield", new QFilter[] {
                        new QFilter("orgteam.id", QCP.in, idList).and("bussinessfield.bussinesstype.id", QCP.equals,
                            cell.getColumnKey())});
                // An empty slice skips only this slice; the other slices still run.
                if (oldDy == null || oldDy.length == 0) {
                    return;
                }
                // 记录日志
                StrategyLogServiceHelper.writeLogSimple(oldDy, namesMap.get(cell.getValue()),
                    StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, dynamicObjectType);
                // Runs after writeLogSimple, so the log sees the old HR unit. The change info also
                // records the old hrbu.id before it is overwritten with the cell value.
                Arrays.stream(oldDy).forEach(dy -> {
                    changeInfoList.add(new StrategyChangeInfo(strategyTye, dy.getLong("orgteam.id"),
                        cell.getRowKey(), dy.getLong("hrbu.id"), cell.getValue()));
                    dy.set("effdt", date);
                    dy.set("hrbu", cell.getValue());
                });
                // Writes the new effective date and HR organization back for this slice.
                projHRBaseServiceHelper.update(oldDy);
            });

        });
    }

    /**
     * 处理融合策略策略子单对应的策略人力资源组织
     * 
     * @param projHRBaseServiceHelper
     * @param strategyTye strategyTye
     * @param bussinessFieldId 策略单对应的业务类型id
     * @param hrbuChangedStrategyEntities
     * @param newHrbuId
     * @param newHrbuName
     */
    public static void handleProjChildStrategyEntities(HRBaseServiceHelper projHRBaseServiceHelper, String strategyTye,
        Long bussinessFieldId, List<DynamicObject> hrbuChangedStrategyEntities, Long newHrbuId, String newHrbuName) {
        // Only the log entity type depends on strategyTye here. The caller supplies the
        // project-team helper.
        String projteamStrategyNum;
        if (strategyTye.equals("emp")) {
            projteamStrategyNum = "hrcs_projempstrategy";
        } else {
            projteamStrategyNum = "hrcs_projorgstrategy";
        }
        DynamicObjectType dynamicObjectType = new DynamicObjectType(projteamStrategyNum);
        // Collects each changed entry's descendants plus its own organization, and is then loaded
        // in slices of 1000.
        List<Long> projChildStrategyEntryIds = Lists.newArrayListWithCapacity(hrbuChangedStrategyEntities.size());
        Date date = new Date();
        for (DynamicObject dy : hrbuChangedStrategyEntities) {
            // Descendants are looked up within the given business type and added into the list.
            ProjStrategyServiceHelper.getChildStrategyEntrysDys(0L, bussinessFieldId, dy.getLong("orgteam.id"),
                projChildStrategyEntryIds, projHRBaseServiceHelper);
            projChildStrategyEntryIds.add(dy.getLong("orgteam.id"));
            // For example, 1500 collected ids are loaded as 1000 and then 500, each limited to the
            // given business type.
            Lists.partition(projChildStrategyEntryIds, 1000).forEach(ids -> {
                DynamicObject[] oldDy = projHRBaseServiceHelper
                    .load("orgteam,parent,strategy,hrbu,inheritedorg,effdt,bussinessfield", new QFilter[] {
                        new QFilter("orgteam.id", QCP.in, ids).and("bussinessfield.bussinesstype.id", QCP.equals,
                            bussinessFieldId)});
                // An empty slice is skipped without logging.
                if (oldDy == null || oldDy.length == 0) {
                    return;
                }
                // 记录日志
                StrategyLogServiceHelper.writeLogSimple(oldDy, newHrbuName,
                    StrategyLogServiceHelper.StrategyLogEnum.INHERITEDORG_MODIFY, dynamicObjectType);
                // Values are set after the log is written, so the log keeps the previous HR unit.
                Arrays.stream(oldDy).forEach(dy2 -> {
                    dy2.set("effdt", date);
                    dy2.set("hrbu", newHrbuId);
                });
                projHRBaseServiceHelper.update(oldDy);
            });

        }

    }

    /**
     * 将分录转换为map，便于之后查询
     *
     * @param newStrategyEntitys DynamicObjectCollection
     * @return 分录集map key 业务字段id
     */
    private static Map<Long, DynamicObject> strategyDysConvertToMap(DynamicObjectCollection newStrategyEntitys) {
        // A repeated business field keeps the last entry. For example, two entries for field 5
        // leave only the second in the map.
        Map<Long, DynamicObject> map = Maps.newHashMapWithExpectedSize(newStrategyEntitys.size());
        for (DynamicObject entity : newStrategyEntitys) {
            map.put(entity.getLong("bussinessfield.id"), entity);
        }
        return map;
    }

    /**
     * 判断员工或组织数据策略是否正在初始化
     * 
     * @param pageCache
     */
    public static boolean checkIsStrategyIniting(IPageCache pageCache) {
        // The two initialization services report "doing" under these page-cache keys.
        String orgInitFlag = pageCache.get("InitOrgStrategyService");
        String empInitFlag = pageCache.get("InitEmpStrategyService");
        // Either kind being in progress blocks a new run. A missing flag compares unequal to
        // "doing".
        return HRStringUtils.equals(orgInitFlag, "doing") || HRStringUtils.equals(empInitFlag, "doing");
    }

    /**
     * 初始化人员或组织数据策略逻辑
     *
     * @param formView
     * @param pageCache
     * @param service
     */
    public static void itemClickInitStrategy(IFormView formView, IPageCache pageCache, InitStrategyService service) {
        // While initialization is already running, the user is notified, the view is refreshed and
        // nothing new is started.
        if (checkIsStrategyIniting(pageCache)) {
            // 已有员工或组织管理关系策略初始化中，请10分钟后重试或查看。
            String message = ResManager.loadKDString("已有员工或组织管理关系策略初始化中，请10分钟后重试或查看。",
                "ManageStrategyQueryPlugin_1", "hrmp-hrcs-formplugin");
            formView.showSuccessNotification(message, 3000);
            // 刷新视图
            formView.sendFormAction(formView);
            return;
        }

        // 设置页面缓存
        service.setPageCache(pageCache);
        // 触发后端
        service.initStrategy();
        // The wait is 15 milliseconds. Only initialization that clears its flag within that time
        // is reported as finished; otherwise the user is told it has started.
        try {
            Thread.sleep(15);
            if (!checkIsStrategyIniting(pageCache)) {
                // 初始化完成。
                String message = ResManager.loadKDString("初始化完成。", "ManageStrategyQueryPlugin_3",
                    "hrmp-hrcs-formplugin");
                formView.showSuccessNotification(message, 3000);
                // 刷新视图
                formView.sendFormAction(formView);
            } else {
                // 初始化已启动，请等待10分钟后查看列表。
                String message = ResManager.loadKDString("初始化已启动，请等待10分钟后查看列表。", "ManageStrategyQueryPlugin_2",
                    "hrmp-hrcs-formplugin");
                formView.showSuccessNotification(message, 3000);
                // 刷新视图
                formView.sendFormAction(formView);
            }
        } catch (InterruptedException exception) {
            // An interrupted wait becomes a business exception carrying only the interruption
            // message.
            throw new KDBizException(exception.getMessage());
        }
    }

    /**
     * 写入操作失败日志
     * 
     * @param opKey
     * @param operationName
     * @param exception
     * @param entityNum
     */
    public static void writeOperationLog(String opKey, MultiLangEnumBridge operationName, Exception exception,
        String entityNum) {
        // The exception appears only in this info log. The operation log below gets a fixed
        // description.
        LOGGER.info("writeOperationLog,operationName:{},description:{},entityNum:{}", operationName, exception, entityNum);
        List<kd.bos.log.api.AppLogInfo> appLogInfoList = Lists.newArrayListWithExpectedSize(16);
        OpLogAppInfo appLogInfo = new OpLogAppInfo();
        appLogInfo.setOpName(opKey, operationName);
        // Status "0" together with the fixed description records the operation as failed.
        appLogInfo.setStatus("0");
        appLogInfo.setOpDesc(
            new MultiLangEnumBridge("程序错误，请查看monitor日志。", "StrategyServiceHelper_0",
                "hrmp-hrcs-business"),
            new String[0]);
        appLogInfo.setBizObjID(entityNum);
        // The application id is looked up for "hrcs" on each call, and the current user comes from
        // the request context.
        appLogInfo.setBizAppID(AppMetadataCache.getAppInfo("hrcs").getId());
        appLogInfo.setUserID(RequestContext.get().getCurrUserId());
        appLogInfoList.add(appLogInfo);
        ILogService service = ServiceFactory.getService(ILogService.class);
        // A single record is sent through the batch API of the log service.
        service.addBatchLog(appLogInfoList);
    }

}
