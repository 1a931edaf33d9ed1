/*
 * Stand-in for the host platform: turns a filter condition into a QFilter on an entity and into a
 * readable text naming the fields by their display names: "(name op value AND ...)".
 */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private String filterStringDesc = "";

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        StringBuilder desc = new StringBuilder();
        for (SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            row.getValue().forEach(v -> values.add(v.getValue()));
            boolean many = "in".equals(row.getCompareType()) || "not in".equals(row.getCompareType());
            Object value = many ? values : values.isEmpty() ? null : values.get(0);
            QFilter filter = new QFilter(row.getFieldName(), row.getCompareType(), value);
            boolean or = "1".equals(row.getLogic());
            if (qFilter == null) {
                qFilter = filter;
            } else if (or) {
                qFilter.or(filter);
            } else {
                qFilter.and(filter);
            }
            IDataEntityProperty property = entityType == null ? null : entityType.findProperty(row.getFieldName());
            String name = property == null ? row.getFieldName() : property.getDisplayName().getLocaleValue();
            if (desc.length() > 0) {
                desc.append(or ? " OR " : " AND ");
            }
            desc.append(name).append(' ').append(row.getCompareType()).append(' ').append(value);
        }
        filterStringDesc = "(" + desc + ")";
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String getFilterStringDesc() {
        return filterStringDesc;
    }
}
