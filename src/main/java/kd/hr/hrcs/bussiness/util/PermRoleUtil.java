/* Small conversions shared by the role and permission code. */
package kd.hr.hrcs.bussiness.util;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

public class PermRoleUtil {

    /** The ids of the texts, in their order. */
    public static Set<Long> str2LongSet(Set<String> values) {
        Set<Long> result = new LinkedHashSet<>(values.size());
        for (String value : values) {
            result.add(Long.valueOf(value.trim()));
        }
        return result;
    }

    /** The start of the date's day (00:00:00.000). */
    public static Date formatStartDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The last second of the date's day (23:59:59). */
    public static Date formatEndDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The date moved by the given number of days. */
    public static Date dateIncreaseByDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
