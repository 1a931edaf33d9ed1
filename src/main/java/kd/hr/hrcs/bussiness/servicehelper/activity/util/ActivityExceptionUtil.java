/*
 * Renders an exception's printed stack trace, causes included, as one string.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 活动异常信息工具
 */
public class ActivityExceptionUtil {

    private ActivityExceptionUtil() {
    }

    public static String getExceptionStackMessage(Exception e) {
        StringWriter writer = new StringWriter();
        // Writing to a StringWriter keeps the trace in memory instead of sending it to standard
        // error.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
