/*
 * Turns organization ids into FixedDimValue lists for dynamic rules and sets the
 * include-subordinates flag on existing lists.
 */
package kd.hr.hrcs.bussiness.service.perm.check.helper;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.model.FixedDimValue;

/**
 * description: 动态规则解析服务工具类
 */
public class DynaCondParserHelper {

    /**
     * 获取规则配置值，返回的维度值包含下级标识均为否
     * @param orgDimList 维度数据
     * @return {@link List<FixedDimValue>}
     */
    public static List<FixedDimValue> getFixedDimValsNoSub(List<Long> orgDimList) {
        // A null or empty input yields a single value "-1" with no subordinates, never an empty
        // list. Otherwise it yields one value per id, in input order, with duplicates kept.
        List<FixedDimValue> result = Lists.newArrayListWithExpectedSize(16);
        // 为空时返回值为-1的维度值
        if(CollectionUtils.isEmpty(orgDimList)){
            FixedDimValue dimValue = new FixedDimValue("-1");
            dimValue.setContainsSub(false);
            result.add(dimValue);
            return result;
        }
        for (Long orgId : orgDimList) {
            FixedDimValue dimValue = new FixedDimValue(String.valueOf(orgId));
            dimValue.setContainsSub(false);
            result.add(dimValue);
        }
        return result;
    }

    /**
     * 获取规则配置值，将所有维度值的包含下级标识置为是
     * @param orgDimList 维度结果
     * @return {@link List<FixedDimValue>}
     */
    public static List<FixedDimValue> getFixedDimValsContainsSub(List<FixedDimValue> orgDimList) {
        // Sets containsSub on the given objects in place and returns the same list; a null or
        // empty input is returned unchanged.
        if(CollectionUtils.isEmpty(orgDimList)){
            return orgDimList;
        }
        for (FixedDimValue dimValue : orgDimList) {
            dimValue.setContainsSub(true);
        }
        return orgDimList;
    }
}
