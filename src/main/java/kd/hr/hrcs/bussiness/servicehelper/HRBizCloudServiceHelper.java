/*
 * Pairs each HR permission cloud id with its name, in the order of the cloud list.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRCloudServiceHelper;

/**
 * HR业务云查询
 */
public class HRBizCloudServiceHelper {

    private HRBizCloudServiceHelper() {
    }

    /**
     * HR业务云的 id 与名称，按云顺序
     */
    public static List<Pair<String, String>> getBizCloudIdAndName() {
        List<String> cloudIds = HRCloudServiceHelper.getAllHRPermCloudOrderByAsc();
        // If a cloud id repeats in the result, the first name read is kept and the collect does
        // not fail.
        Map<String, String> names = java.util.Arrays.stream(new HRBaseServiceHelper("bos_devportal_bizcloud")
                .query("id,name", new QFilter[]{new QFilter("id", "in", cloudIds)}))
                .collect(Collectors.toMap(cloud -> cloud.getString("id"), cloud -> cloud.getString("name"),
                        (a, b) -> a));
        // Order comes from cloudIds, not from the query; an id with no cloud record gets a null
        // name.
        return cloudIds.stream().map(id -> Pair.of(id, names.get(id))).collect(Collectors.toList());
    }
}
