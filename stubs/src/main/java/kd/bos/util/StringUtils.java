/* Stand-in for the host platform: string emptiness checks. */
package kd.bos.util;

public final class StringUtils extends kd.bos.dataentity.utils.StringUtils {

    private StringUtils() {
    }
}
