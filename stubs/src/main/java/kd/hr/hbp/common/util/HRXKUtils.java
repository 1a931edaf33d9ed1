/*
 * Stand-in for the HR base layer: the environment flag for the special deployment, read from the
 * setting (system property) "hr.xk.environment"; off unless set.
 */
package kd.hr.hbp.common.util;

public final class HRXKUtils {

    private HRXKUtils() {
    }

    public static boolean isXKEnvironment() {
        return Boolean.getBoolean("hr.xk.environment");
    }
}
