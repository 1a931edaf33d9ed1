/*
 * Turns organisation permission grants into long-number prefix filters, so that grants which
 * include subordinates can be matched with like patterns. optim2LongNumberCommon first checks the
 * caller, the configured struct projects and the granted struct projects. It then asks
 * queryOptimLongNumberProp for the configured long-number property and loads the struct long
 * numbers of the granted orgs. It builds one like or not like filter per long number and adds an
 * exact id filter for grants without subordinates. A null return always means the optimisation
 * does not apply.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.bussiness.servicehelper.perm.PermDBServiceHelper;
import kd.hr.hrcs.common.constants.perm.HRPermCommonUtil;
import kd.hr.hrcs.common.constants.perm.PermOrgConst;
import kd.hr.hrcs.common.model.DimValue;

@ExcludeFromJacocoGeneratedReport
public class OrgOptimLongNumberHelper {

    private static final Log LOGGER = LogFactory.getLog(OrgOptimLongNumberHelper.class);

    /**
     * cp is the comparison used in the caller's org filter; it picks like or not like and decides
     * whether prefix filters are joined by OR or AND.
     */
    public static QFilter optim2LongNumberCommon(String entityNumber, String propKey, String propEntityNumber,
                                                 String caller, String methodSource, List<Long> structProjects, List<DimValue> dimValues, String cp) {
        // Only the "sys" caller is optimised; every other caller gets null.
        if (!HRStringUtils.equals(caller, "sys")) {
            return null;
        }
        LOGGER.info("OrgOptimLongNumberHelper entry entityNumber:{},propKey:{},propEntityNumber:{}", entityNumber, propKey, propEntityNumber);
        // An empty dimValues gives an empty set, so the grant-side check fails and only a config
        // listing the admin struct alone can pass.
        Set<Long> authorStructs = dimValues.stream().map(DimValue::getStructProjectId).collect(Collectors.toSet());
        //授权是否只指定了adminorg
        boolean isOnlyAuthorAdminStruct = authorStructs.size() == 1 && authorStructs.contains(PermOrgConst.ADMIN_STRUCT_PROJECT_ID);
        //属性是否指定了adminorg
        boolean isConfigAdminStruct = !CollectionUtils.isEmpty(structProjects) && structProjects.contains(PermOrgConst.ADMIN_STRUCT_PROJECT_ID);
        //属性是否只指定了adminorg
        boolean isOnlyConfigAdminStruct = isConfigAdminStruct && structProjects.size() == 1;
        //属性只指定了adminorg，或授权只指定了adminorg且属性指定了adminorg
        boolean canOptim = isOnlyConfigAdminStruct || isOnlyAuthorAdminStruct && isConfigAdminStruct;
        LOGGER.info("OrgOptimLongNumberHelper entityNumber:{},propKey:{}, canOptim:{}, structProjectMap:{},isConfigAdminStruct:{},isOnlyConfigAdminStruct:{}; " +
                "authorStructs:{},isOnlyAuthorAdminStruct:{}. ", entityNumber, propKey, canOptim, structProjects, isConfigAdminStruct, isOnlyConfigAdminStruct, authorStructs, isOnlyAuthorAdminStruct);
        // Example: structProjects [admin, X] with every grant on admin gives true through the
        // second branch; the same config with grants on admin and X gives false.
        if (!canOptim) {
            LOGGER.info("OrgOptimLongNumberHelper isOnlyAuthorAdminStruct:{},isOnlyConfigAdminStruct:{},unable to optim,return null. ",
                    isOnlyAuthorAdminStruct, isOnlyConfigAdminStruct);
            return null;
        }
        //adminorg维度
        List<DimValue> adminOrgDimValues = dimValues.stream().filter(dimValue ->
                Objects.equals(dimValue.getStructProjectId(), PermOrgConst.ADMIN_STRUCT_PROJECT_ID) &&
                        HRStringUtils.isNotEmpty(dimValue.getDimVal())).collect(Collectors.toList());
        // Grants are split by the contains-subordinates flag; the Long.parseLong calls below throw
        // NumberFormatException on a non-numeric value.
        List<DimValue> containSubList = adminOrgDimValues.stream().filter(DimValue::isContainsSub).collect(Collectors.toList());
        List<DimValue> noContainSubList = adminOrgDimValues.stream().filter(dimValue -> !dimValue.isContainsSub()).collect(Collectors.toList());
        //不包含下级的情况
        Set<Long> noContainSubIdSet = noContainSubList.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        //包含下级的情况
        Set<Long> containSubIdSet = containSubList.stream().map(dimValue -> Long.parseLong(dimValue.getDimVal())).collect(Collectors.toSet());
        // With no contains-subordinates grant there is nothing to turn into prefixes.
        if (CollectionUtils.isEmpty(containSubIdSet)) {
            LOGGER.info("OrgOptimLongNumberHelper do not have containSub org,return null. ");
            return null;
        }
        //优化的长编码属性名称
        String longNumberProp = queryOptimLongNumberProp(entityNumber, propKey, propEntityNumber, methodSource);
        if (longNumberProp == null) {
            LOGGER.info("OrgOptimLongNumberHelper no optimConfig exist ,return null.");
            return null;
        }
        // For f7 on a property other than id, the prefix is matched on the referenced org's
        // structlongnumber through propKey; the configured property only had to exist.
        if (HRStringUtils.equals(methodSource, "f7") && !HRStringUtils.equals(propKey, "id")) {
            longNumberProp = propKey + ".structlongnumber";
        }
        // Loads the long numbers of the granted orgs in the admin struct project, limited to
        // current data by buildCurDataQFilter.
        DynamicObjectCollection adminOrgStructDynColl = PermDBServiceHelper.adminOrgStructDBService.queryOriginalCollection("adminorg.id,structlongnumber",
                new QFilter[]{
                        new QFilter("adminorg.id", "in", containSubIdSet),
                        new QFilter("structproject.id", "=", PermOrgConst.ADMIN_STRUCT_PROJECT_ID),
                        HRPermCommonUtil.buildCurDataQFilter()
                });
        // Every cp other than "not in" keeps like.
        String longNumberCp = "like";
        if (HRStringUtils.equals(cp, "not in")) {
            longNumberCp = "not like";
        }
        // Collecting into a set drops duplicate long numbers, so each prefix yields one filter.
        final Set<String> longNumbers = adminOrgStructDynColl.stream().map(dyna -> dyna.getString("structlongnumber")).collect(Collectors.toSet());
        QFilter containSubQFilter = null;
        for (String longNumber : longNumbers) {
            // Empty long numbers are logged and skipped; if every row is skipped or no row is
            // found, containSubQFilter stays null.
            if (HRStringUtils.isEmpty(longNumber)) {
                LOGGER.error("OrgOptimLongNumberHelper longNumberError.longnumber is null");
                continue;
            }
            // Example: long number L gives the pattern L followed by %, which matches L itself and
            // every value beginning with it.
            QFilter singleLongNumberQFilter = new QFilter(longNumberProp, longNumberCp, longNumber + "%");
            // For in, prefixes are joined with OR, so a value inside any granted subtree matches;
            // other comparisons join them with AND.
            if (HRStringUtils.equals(cp, "in")) {
                containSubQFilter = HRPermCommonUtil.qFilterOrNoOptim(containSubQFilter, singleLongNumberQFilter);
            } else {
                containSubQFilter = HRPermCommonUtil.qFilterAndNoOptim(containSubQFilter, singleLongNumberQFilter);
            }
        }

        if (CollectionUtils.isEmpty(noContainSubIdSet)) {
            return containSubQFilter;
        } else {
            // Grants without subordinates are matched by exact id with the original comparison,
            // then joined with the prefix filter by AND for not in, otherwise by OR.
            QFilter noContainSubQFilter = new QFilter(propKey, cp, noContainSubIdSet);
            if (HRStringUtils.equals(cp, "not in")) {
                return HRPermCommonUtil.qFilterAndNoOptim(noContainSubQFilter, containSubQFilter);
            }
            return HRPermCommonUtil.qFilterOrNoOptim(noContainSubQFilter, containSubQFilter);
        }

    }


    /**
     * 查询优化配置中的长编码属性：
     * list按实体和属性查询，f7按属性关联的实体查询
     */
    private static String queryOptimLongNumberProp(String entityNumber, String propKey, String propEntityNumber,
                                                   String methodSource) {
        // Reads longnumberprop from the first matching hrcs_orgoptimconfig record; a null result
        // makes the caller skip the optimisation.
        HRBaseServiceHelper configHelper = new HRBaseServiceHelper("hrcs_orgoptimconfig");
        QFilter typeQFilter = new QFilter("optimtype", "=", methodSource);
        QFilter[] qfilters = null;
        // list matches on both the entity and the property, while f7 matches only on the entity
        // the property refers to, so propKey plays no part there.
        if (HRStringUtils.equals(methodSource, "list")) {
            QFilter entityQFilter = new QFilter("entitytype", "=", entityNumber);
            QFilter propQFilter = new QFilter("propkey", "=", propKey);
            qfilters = new QFilter[]{typeQFilter, entityQFilter, propQFilter};
        } else if (HRStringUtils.equals(methodSource, "f7")) {
            QFilter entityQFilter = new QFilter("entitytype", "=", propEntityNumber);
            qfilters = new QFilter[]{typeQFilter, entityQFilter};
        }
        DynamicObject configDyna = configHelper.queryOriginalOne("longnumberprop", qfilters);
        if (configDyna == null) {
            return null;
        }
        return configDyna.getString("longnumberprop");
    }
}
