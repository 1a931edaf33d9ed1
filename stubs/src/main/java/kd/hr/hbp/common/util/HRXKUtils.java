/* Stand-in for the HR base layer: the environment flag for the special deployment; plain here. */
package kd.hr.hbp.common.util;

public final class HRXKUtils {

    private HRXKUtils() {
    }

    public static boolean isXKEnvironment() {
        return false;
    }
}
