/*
 * Converts non-tree permission dimension values into DimValueSubInfo lists, with every entry
 * flagged false for subordinates.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.model.DimValueSubInfo;
import kd.hr.hrcs.common.model.DimValue;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 非树形维度
 */
@ExcludeFromJacocoGeneratedReport
public class PermExNoTreeServiceHelper {

    /**
     * When dimValues is empty, or PermTreeDimServiceHelper.hasAllOrNotNullDimValue reports a
     * catch-all value, the grant expands to every value in allBdValues; otherwise each granted
     * value is copied as is.
     */
    public static List<DimValueSubInfo> inDimValue2SubInfo(List<DimValue> dimValues, List<String> allBdValues) {
        List<DimValueSubInfo> subInfos = Lists.newArrayListWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(dimValues) && !PermTreeDimServiceHelper.hasAllOrNotNullDimValue(dimValues)) {
            for (DimValue dimValue : dimValues) {
                subInfos.add(new DimValueSubInfo(dimValue.getDimVal(), false));
            }
        } else {
            for (String val : allBdValues) {
                subInfos.add(new DimValueSubInfo(val, false));
            }
        }
        return subInfos;
    }

    /**
     * Exclusion values are copied one to one. Null or empty input yields a new empty list and does
     * not fall back to all values.
     */
    public static List<DimValueSubInfo> exDimValue2SubInfo(List<DimValue> dimValues) {
        if (CollectionUtils.isEmpty(dimValues)) {
            return Lists.newArrayList();
        }
        List<DimValueSubInfo> subInfos = Lists.newArrayListWithExpectedSize(16);
        for (DimValue dimValue : dimValues) {
            subInfos.add(new DimValueSubInfo(dimValue.getDimVal(), false));
        }

        return subInfos;
    }
}
