/*
 * Queries organization structure records to find business unit orgs, either within one fixed view
 * or grouped by the business field of each visible view. Visible view ids come from
 * hbss_hrbucafunc and feed the view filter of getHROrgByIds. A separate query returns the id of
 * the current root administrative org.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrcs.common.constants.ManageStrategyConstants;

public class HRBUExtServiceHelper {

    private static final String FIELD_ORG_ID = "org.id";

    private static final String PAGE_BOS_ORG_STRUCTURE = "bos_org_structure";

    private static final String ORG_STRUCTURE_FIELD_VIEW = "view";

    /**
     * This view id is the one filtered on by getHROrgByIdList, and getVersionView drops it unless
     * isIncludeHRBUView is true.
     */
    private static final Long BU_VIEW_ID = 11L;

    private static final String ORG_STRUCTURE_FIELD_ORG = "org";

    private static final String FIELD_VIEW_NUMBER = "view.number";

    /**
     * 查询BU业务组织
     *
     * @param idList BU id集合
     */
    public static DynamicObject[] getHROrgByIdList(List<Object> idList) {
        HRBaseServiceHelper editEntityHelper = new HRBaseServiceHelper(PAGE_BOS_ORG_STRUCTURE);
        QFilter idFilter = new QFilter(FIELD_ORG_ID, "in", idList);
        QFilter viewFilter = new QFilter(ORG_STRUCTURE_FIELD_VIEW, "=", BU_VIEW_ID);
        // Only the org reference is selected, and only structure rows of view 11 whose org id is
        // in idList match.
        DynamicObject[] orgStructureDys = editEntityHelper.query(ORG_STRUCTURE_FIELD_ORG, new QFilter[]{viewFilter, idFilter});
        List<DynamicObject> orgDyList = Lists.newArrayListWithExpectedSize(orgStructureDys.length);
        // The org objects come back in query row order, and an id with no matching structure row
        // is simply absent.
        Arrays.stream(orgStructureDys).forEach(orgStructureDy -> {
            DynamicObject orgDy = orgStructureDy.getDynamicObject(ORG_STRUCTURE_FIELD_ORG);
            orgDyList.add(orgDy);
        });
        return orgDyList.toArray(new DynamicObject[0]);
    }

    /**
     * 主动关联功能权限相关指定数据值
     *
     * @param idList 指定数据值集合
     * @return Map<Long, List < Long>> key:功能权限指定数据id，value：组织id集合
     */
    public static Map<Long, List<Long>> getHROrgByIds(List<Object> idList) {
        // Passing false removes view 11 from the views, so its structure rows never appear in the
        // result.
        Set<Long> viewIds = HRBUExtServiceHelper.getVersionView(false);
        QFilter idFilter = new QFilter(FIELD_ORG_ID, "in", idList);
        QFilter viewFilter = new QFilter(ORG_STRUCTURE_FIELD_VIEW + ".id", "in", viewIds);
        DynamicObject[] orgStructureDys = new HRBaseServiceHelper(PAGE_BOS_ORG_STRUCTURE)
                .query(ORG_STRUCTURE_FIELD_VIEW + ".id,org.id", new QFilter[]{viewFilter, idFilter});
        // Returning early skips the business field query when no structure rows match.
        if (orgStructureDys == null || orgStructureDys.length == 0) {
            return new HashMap<>();
        }

        // 功能权限mainShowField
        QFilter filter = new QFilter("controlfuntype.id", "in", viewIds);
        DynamicObject[] businessFields = new HRBaseServiceHelper("hbss_bussinessfield").query("id,controlfuntype.id", new QFilter[]{filter});
        // Maps each view id, stored as controlfuntype.id, to its business field id. The merge
        // function keeps the first id when a view has several fields.
        Map<Long, Long> businessTypeMap = Arrays.stream(businessFields).collect(Collectors.toMap(dy ->
                        dy.getLong("controlfuntype.id"),
                dy -> dy.getLong("id"), (x1, x2) -> x1));

        // 根据mainShowField 为key分组
        return Arrays.stream(orgStructureDys)
                .filter((DynamicObject dy) -> businessTypeMap.containsKey(dy.getLong(ORG_STRUCTURE_FIELD_VIEW + ".id")))
                .collect(
                Collectors.groupingBy((DynamicObject dy) -> businessTypeMap.get(dy.getLong(ORG_STRUCTURE_FIELD_VIEW + ".id")),
                        Collectors.mapping((DynamicObject dy) -> dy.getLong(FIELD_ORG_ID), Collectors.toList())));
    }

    /**
     * 获取可见的业务组织视图id.
     *
     * @param isIncludeHRBUView 是否包含HR业务组织,true:包含
     * @return Set<Long> 业务组织视图id集合
     */
    public static Set<Long> getVersionView(boolean isIncludeHRBUView) {
        Set<Long> result = Sets.newHashSetWithExpectedSize(16);
        QFilter qFilter = new QFilter("visible", "=", "1");
        DataSet dataSet = new HRBaseServiceHelper("hbss_hrbucafunc")
                .queryDataSet("HRBUValidationService.getVersionView_query",
                        "id", new QFilter[]{qFilter});
        // The try-with-resources block closes the DataSet even when reading fails.
        try (DataSet temp = dataSet) {
            while (temp.hasNext()) {
                // Column 0 is the only selected column, "id".
                Long viewId = temp.next().getLong(0);
                if (BU_VIEW_ID.equals(viewId) && !isIncludeHRBUView) {
                    continue;
                }
                result.add(viewId);
            }
        }

        return result;
    }

    /**
     * 获取根行政组织
     *
     * @return DynamicObject 行政组织信息
     */
    public static DynamicObject getRootHROrg() {
        // Limited to the current row flagged as root, in the admin org structure project and under
        // the admin org team classification.
        HRBaseServiceHelper adminorgQueryHelper = new HRBaseServiceHelper("haos_adminorgstruct");
        QFilter qFilter = new QFilter("isroot", "=", "1");
        QFilter currentFilter = new QFilter("structproject", "=", ManageStrategyConstants.ADMINORG_STRUCT_PROJECT);
        currentFilter.and("otclassify", "=", ManageStrategyConstants.LONG_ORGTEAM_ADMINORG);
        currentFilter.and("iscurrentdata", "=", "1");
        // The alias makes the id readable as "id" on the returned object, which may be null when
        // no row matches.
        return adminorgQueryHelper.queryOriginalOne("adminorg.id  as id", new QFilter[]{qFilter, currentFilter});
    }
}
