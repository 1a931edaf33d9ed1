/*
 * Filters shared by the permission queries on time-sliced HR data (such as haos_adminorgstruct):
 * the current version, the current data, and the slices in effect at a date.
 */
package kd.hr.hrcs.common.constants.perm;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

public class HRPermCommonUtil {

    /** A new list, for callers to add to, of the base filters in effect now. */
    public static List<QFilter> getBaseQFilterList() {
        return getBaseQFilterList(new Date());
    }

    /** A new list of the base filters: the current version, in effect at the given date. */
    public static List<QFilter> getBaseQFilterList(Date date) {
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(buildCurVersionQFilter());
        filters.add(new QFilter("bsed", "<=", date));
        filters.add(new QFilter("bsled", ">=", date));
        return filters;
    }

    /** The filters of the list as an array, null elements left out. */
    public static QFilter[] listToQFilters(List<QFilter> filters) {
        return filters.stream().filter(Objects::nonNull).toArray(QFilter[]::new);
    }

    public static QFilter buildCurDataQFilter() {
        return new QFilter("iscurrentdata", "=", "1");
    }

    public static QFilter buildCurVersionQFilter() {
        return new QFilter("iscurrentversion", "=", "1");
    }

    /** The filter on an entity that a filter condition (FilterCondition as JSON) stands for. */
    public static QFilter getQFilterFromFilterCondition(String entityId, String filterConditionJson) {
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterConditionJson, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityId), filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

    /** a AND b (a is extended and returned); a null side stands for no restriction, so the other is returned. */
    public static QFilter qFilterAnd(QFilter a, QFilter b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.and(b);
    }

    /** a OR b (a is extended and returned); a null side is left out, so the other is returned. */
    public static QFilter qFilterOr(QFilter a, QFilter b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.or(b);
    }

    /** As qFilterAnd, for the long-number filters of org trees. */
    public static QFilter qFilterAndNoOptim(QFilter a, QFilter b) {
        return qFilterAnd(a, b);
    }

    /** As qFilterOr, for the long-number filters of org trees. */
    public static QFilter qFilterOrNoOptim(QFilter a, QFilter b) {
        return qFilterOr(a, b);
    }
}
