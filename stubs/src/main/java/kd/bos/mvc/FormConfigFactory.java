/*
 * Stand-in for the host platform's form configuration cache: records the users whose cached form
 * rights were cancelled (the host would reload their rights on their next form).
 */
package kd.bos.mvc;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FormConfigFactory {

    private static final Set<Long> CANCELLED_FORM_RIGHTS = ConcurrentHashMap.newKeySet();
    private static final Set<Long> CANCELLED_FORM_DATA_RIGHTS = ConcurrentHashMap.newKeySet();

    public static void cancelShowFormRights(List<Long> userIds) {
        CANCELLED_FORM_RIGHTS.addAll(userIds);
    }

    public static void cancelShowFormDataRights(List<Long> userIds) {
        CANCELLED_FORM_DATA_RIGHTS.addAll(userIds);
    }

    /** Whether a user's form data rights were cancelled since the stand-in started. */
    public static boolean isShowFormDataRightsCancelled(Long userId) {
        return CANCELLED_FORM_DATA_RIGHTS.contains(userId);
    }
}
