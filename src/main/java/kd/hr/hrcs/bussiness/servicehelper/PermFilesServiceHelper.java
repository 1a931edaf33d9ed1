/*
 * Resolves user ids from hrcs_userpermfile records by their own ids, either as a single value, a
 * list or a map keyed by record id.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PermFilesServiceHelper {

    public static Long getUserIdByPermFile(Long permFileId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        QFilter qFilter = new QFilter("id", "=", permFileId);
        // Null is returned when no record has this id.
        DynamicObject dyno = helper.queryOriginalOne("user.id", qFilter);
        if (dyno != null) {
            return dyno.getLong("user.id");
        }
        return null;
    }

    public static List<Long> getUserIdListByPermFile(List<Long> permFileIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        QFilter qFilter = new QFilter("id", "in", permFileIds);
        DynamicObject[] dynoArr = helper.queryOriginalArray("user.id", new QFilter[]{qFilter});
        // The list follows query result order, not input order. Ids without a record are omitted,
        // so the list can be shorter than the input.
        return Arrays.stream(dynoArr).map(dyno -> dyno.getLong("user.id")).collect(Collectors.toList());
    }

    public static Map<Long, Long> getPermFileUserMapByPermFile(List<Long> permFileIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrcs_userpermfile");
        QFilter qFilter = new QFilter("id", "in", permFileIds);
        DynamicObject[] dynaArr = helper.queryOriginalArray("id,user.id", new QFilter[]{qFilter});
        // Keys are record ids. An input id without a record gets no entry, so callers must handle
        // a missing key.
        Map<Long, Long> result = Maps.newHashMapWithExpectedSize(permFileIds.size());
        for (DynamicObject dyna : dynaArr) {
            result.put(dyna.getLong("id"), dyna.getLong("user.id"));
        }
        return result;
    }

}
