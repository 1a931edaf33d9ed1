/* Stand-in for the host platform's common utilities: the stack trace of an exception as text. */
package kd.bos.fulltext.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CommonUtil {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
