/* Stand-in for the HR base layer: collection and map emptiness checks. */
package kd.hr.hbp.common.util;

import kd.bos.orm.util.CollectionUtils;

public final class HRCollUtil extends CollectionUtils {

    private HRCollUtil() {
    }
}
