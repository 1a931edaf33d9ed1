/* Stand-in for the HR base layer: date arithmetic, formatting and parsing. */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {

    /** Layouts tried in turn by parseDate(String). */
    private static final String[] DEFAULT_LAYOUTS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private HRDateTimeUtils() {
    }

    /** The date in the given SimpleDateFormat layout; null for a null date. */
    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; anything else throws. */
    public static Date parseDate(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            throw new ParseException("empty date text", 0);
        }
        for (String layout : DEFAULT_LAYOUTS) {
            Date date = parseWhole(text.trim(), layout);
            if (date != null) {
                return date;
            }
        }
        throw new ParseException("unparseable date: \"" + text + "\"", 0);
    }

    /** Reads the whole text strictly in the given layout; anything else throws. */
    public static Date parseDate(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        Date date = parseWhole(text, pattern);
        if (date == null) {
            throw new ParseException("unparseable date: \"" + text + "\" for " + pattern, 0);
        }
        return date;
    }

    private static Date parseWhole(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text, position);
        return date != null && position.getIndex() == text.length() ? date : null;
    }

    /** The date moved by the given number of days (negative moves back). */
    public static Date addDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The start (00:00:00.000) of the date's day. */
    public static Date dateFormatDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** True when a is after b; callers that compare days strip the times first. */
    public static boolean dayAfter(Date a, Date b) {
        return a.after(b);
    }

    /** True when the day of a is before the day of b (times of day are ignored). */
    public static boolean dayBefore(Date a, Date b) {
        return dateFormatDate(a).before(dateFormatDate(b));
    }

    /** The instant of the given epoch milliseconds. */
    public static Date convertDate(Long epochMillis) {
        return epochMillis == null ? null : new Date(epochMillis);
    }

    /** The instant 365 days before the given epoch milliseconds. */
    public static Date convertBefore365DayDate(Long epochMillis) {
        return epochMillis == null ? null : addDay(new Date(epochMillis), -365);
    }
}
