/* Small arithmetic helpers. */
package kd.hr.hrcs.bussiness.util;

public class CalculateUtil {

    private CalculateUtil() {
    }

    /** The smallest power of two not below n (1 for n <= 1), e.g. as a HashMap capacity. */
    public static int getCeilPowerOfTwo(int n) {
        if (n <= 1) {
            return 1;
        }
        return Integer.highestOneBit(n - 1) << 1;
    }
}
