/* Stand-in for the host platform: collection and map emptiness checks. */
package kd.bos.util;

public final class CollectionUtils extends kd.bos.orm.util.CollectionUtils {

    private CollectionUtils() {
    }
}
