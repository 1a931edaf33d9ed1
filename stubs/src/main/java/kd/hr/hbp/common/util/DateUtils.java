/* Stand-in for the HR base layer: date to text and back by a DatePattern. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.util.Date;

public final class DateUtils {

    private DateUtils() {
    }

    /** The date in the pattern's layout; null for a null date. */
    public static String dateToString(Date date, DatePattern pattern) {
        return date == null ? null : HRDateTimeUtils.format(date, pattern.getValue());
    }

    /**
     * The text read in the pattern's layout; null for a null or empty text. A text that does not
     * fit the layout throws IllegalArgumentException.
     */
    public static Date stringToDate(String text, DatePattern pattern) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return HRDateTimeUtils.parseDate(text, pattern.getValue());
        } catch (ParseException e) {
            throw new IllegalArgumentException("date text '" + text + "' does not fit " + pattern.getValue(), e);
        }
    }
}
