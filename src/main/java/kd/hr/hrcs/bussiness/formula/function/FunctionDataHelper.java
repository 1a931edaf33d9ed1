/*
 * Looks up function definitions and turns them into tree nodes. getFunctionArrayByAppNumber first
 * collects function-type ids: the enabled general types plus those scoped to the given app. It
 * then removes types named in the caller's exclusion sets, along with one fixed id. Finally it
 * queries hrcs_function by group through getFunctionArrayByFilters. changeDyArrayToTreeItemList
 * turns the result into one node per function, followed by one node per distinct group.
 */
package kd.hr.hrcs.bussiness.formula.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.service.formula.entity.item.FunctionItem;
import kd.hr.hbp.business.service.formula.entity.item.TreeNodeItem;
import kd.hr.hbp.business.service.formula.enums.ScopeTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRDBUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 函数数据工具类
 */
public class FunctionDataHelper {

    private static final Log logger = LogFactory.getLog(FunctionDataHelper.class);
    private static final HRBaseServiceHelper APP_HELPER = new HRBaseServiceHelper("bos_devportal_bizapp");

    private static final HRBaseServiceHelper hrcsFunctiontypeDBHelper = HRBaseServiceHelper.create("hrcs_functiontype");

    /**
     * 获取 通用函数 Ids
     *
     * @return
     */
    public static List<Long> queryHRComFunctionTypeIds() {
        // Returns only types with enable "1" and the GENERAL scope, as Long ids.
        List<Long> ids = hrcsFunctiontypeDBHelper.queryTranPropList("id", new QFilter[]{
                new QFilter("enable", "=", "1"),
                new QFilter("rgfscopetype", "=", ScopeTypeEnum.GENERAL.getValue())
        }, "id", Long.class);
        return ids;
    }

    /**
     * 根据应用,获取相关函数数组
     *
     * @return
     */
    @ExcludeFromJacocoGeneratedReport
    public static DynamicObject[] getFunctionArrayByAppNumber(String appNumber, boolean isShowAllFunction, Set<String> extFuncTypeNumbers, Set<String> extFuncTypeNames) {
        logger.info("appNumber:{}", appNumber);
        /* 1.构建通用函数*/
        // 查询通用函数
        List<Long> hrComFunctionTypeIds = queryHRComFunctionTypeIds();
        // When general ids exist, that returned list is the one extended and trimmed below. An
        // empty result is replaced by a new list so the app ids still have somewhere to go.
        List<Long> functionTypeIds = CollectionUtils.isNotEmpty(hrComFunctionTypeIds) ? hrComFunctionTypeIds : Lists.newArrayListWithExpectedSize(16);
        // 根据不同应用增加函数
        QFilter appFilter = new QFilter("number", "=", appNumber);
        DynamicObject appId = APP_HELPER.queryOne("id", appFilter);
        // An unknown app number yields no row, which leaves only the general types. Otherwise the
        // app's types come from t_hrcs_fttypeappscope rows whose fbasedataid is the app id.
        if (Objects.nonNull(appId)) {
            String id = appId.getString("id");
            functionTypeIds.addAll(HRDBUtil.query(new DBRoute("hr"), "select fid as \"id\" from t_hrcs_fttypeappscope where fbasedataid = ?", new Object[]{id}, rs -> {
                List<Long> arrayList = new ArrayList<>(16);
                while (rs.next()) {
                    arrayList.add(rs.getLong("id"));
                }
                return arrayList;
            }));
        }
        // 外部传参剔除增加函数
        if (CollectionUtils.isNotEmpty(extFuncTypeNumbers) || CollectionUtils.isNotEmpty(extFuncTypeNames)) {
            StringBuilder querySql = new StringBuilder("select fid as \"id\" from t_hrcs_functiontype where ");
            List<Object> params = new ArrayList<>(16);
            // 按函数分组编码过滤
            if (CollectionUtils.isNotEmpty(extFuncTypeNumbers)) {
                querySql.append("fnumber in (").append(extFuncTypeNumbers.stream().map(number -> "?").collect(Collectors.joining(","))).append(") ");
                params.addAll(extFuncTypeNumbers);
            }
            // 二者都不为空 or为查询语句
            if (CollectionUtils.isNotEmpty(extFuncTypeNumbers) && CollectionUtils.isNotEmpty(extFuncTypeNames)) {
                querySql.append(" or ");
            }
            // 按函数分组名称过滤
            if (CollectionUtils.isNotEmpty(extFuncTypeNames)) {
                querySql.append("fname in (").append(extFuncTypeNames.stream().map(name -> "?").collect(Collectors.joining(","))).append(") ");
                params.addAll(extFuncTypeNames);
            }
            // The later removeAll drops every occurrence of each excluded id, including duplicates
            // that came from both the general and app lists.
            List<Long> extFuncTypeIds = HRDBUtil.query(new DBRoute("hr"), querySql.toString(), params.toArray(), rs -> {
                List<Long> arrayList = new ArrayList<>(16);
                while (rs.next()) {
                    arrayList.add(rs.getLong("id"));
                }
                return arrayList;
            });
            // 剔除增加函数
            functionTypeIds.removeAll(extFuncTypeIds);
        }

        // 去掉指定的函数类型
        functionTypeIds.removeIf(typeId -> Long.valueOf(1636421427953413120L).equals(typeId));

        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        // Showing all functions skips the enable and status conditions. Otherwise only enabled
        // functions with status C are returned.
        if (!isShowAllFunction) {
            filters.add(new QFilter("enable", "=", "1"));
            filters.add(new QFilter("status", "=", "C"));
        }
        // The HashSet collapses ids that appear in both the general and app lists.
        filters.add(new QFilter("group.id", "in", new HashSet<>(functionTypeIds)));

        return getFunctionArrayByFilters(filters.toArray(new QFilter[0]));
    }

    /**
     * Builds a fresh helper on each call. The field list includes params and importentry columns,
     * and rows are ordered by group id, group number, then function number.
     */
    public static DynamicObject[] getFunctionArrayByFilters(QFilter[] qFilters) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_function");
        String queryField = "id,name,uniqueCode,define,group.number,group.name,enable,status,funcdatatype,"
                + "isvariableparam,params.paramdatatype,params.paramname,params.paramdesc,description,example,"
                + "funcexp,importentry.importcode";
        return helper.query(queryField, qFilters, "group.id asc,group.number asc,number asc");
    }

    /**
     * 获取应用里面的基础函数,不分组类别，不判断是否启用
     */
    public static List<TreeNodeItem> getAllFunctionTreeItemByAppNumber(String appNumber, Set<String> extFuncTypeNumbers, Set<String> extFuncTypeNames) {
        // Passes true, so disabled functions and those not in status C are included.
        return changeDyArrayToTreeItemList(getFunctionArrayByAppNumber(appNumber, true, extFuncTypeNumbers, extFuncTypeNames));
    }

    /**
     * 根据过滤器，获取相应的函数列表，不分组类别
     *
     * @param qFilters
     * @return
     */
    public static List<TreeNodeItem> getFunctionTreeItemByFilters(QFilter[] qFilters) {
        return changeDyArrayToTreeItemList(getFunctionArrayByFilters(qFilters));
    }

    /**
     * 转换 DynamicObject 的 Node
     *
     * @return
     */
    private static List<TreeNodeItem> changeDyArrayToTreeItemList(DynamicObject[] functionDys) {
        // 构建分组名称和编码对应关系
        Map<String, String> funcTypeMap = Maps.newHashMapWithExpectedSize(functionDys.length);
        // Sized for one node per function plus at most one group node each.
        List<TreeNodeItem> nodeItems = Lists.newArrayListWithExpectedSize(functionDys.length * 2);
        for (DynamicObject func : functionDys) {
            nodeItems.add(FunctionItem.getFunctionItem(func));
            // Keyed by group number, so each group yields one node. If rows disagree on a group's
            // name, the last one read wins.
            funcTypeMap.put(func.getString("group.number"), func.getString("group.name"));
        }
        // 获取注册的函数分组
        for (Map.Entry<String, String> entry : funcTypeMap.entrySet()) {
            // Group node ids are "FC_" plus the group number; for example, group DATE becomes
            // "FC_DATE".
            TreeNodeItem nodeItem = new TreeNodeItem("FC", "FC_" + entry.getKey(), "FC", entry.getValue());
            nodeItems.add(nodeItem);
        }
        // Function nodes come first, in query order. Group nodes follow in HashMap iteration
        // order, which is not defined.
        return nodeItems;
    }
}
