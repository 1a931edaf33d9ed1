/* Stand-in for the host platform: shortcuts that build common QFilters. */
package kd.hr.hbp.common.util;

import kd.bos.orm.query.QFilter;

public class HRQFilterHelper {

    public static QFilter buildEql(String property, Object value) {
        return new QFilter(property, "=", value);
    }

    public static QFilter buildIn(String property, Object values) {
        return new QFilter(property, "in", values);
    }

    public static QFilter buildEnable() {
        return new QFilter("enable", "=", "1");
    }
}
