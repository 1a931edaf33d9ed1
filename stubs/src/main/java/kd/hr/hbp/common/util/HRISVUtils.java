/*
 * Stand-in for the HR base layer: whether an app belongs to the platform maker's own ISV. The
 * stand-in hosts no apps of other developers, so every app is the maker's own.
 */
package kd.hr.hbp.common.util;

public final class HRISVUtils {

    private HRISVUtils() {
    }

    public static boolean isKingdeeIsv(String appNumber) {
        return true;
    }
}
