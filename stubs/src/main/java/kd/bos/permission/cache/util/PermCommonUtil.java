/* Stand-in for the host platform's permission utils: the app id of a value that may be an app number. */
package kd.bos.permission.cache.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class PermCommonUtil {

    private static volatile boolean enableValidateTime;
    private static volatile boolean enablePermLog;

    /** Whether permission changes are written to the permission log (a platform switch, off by default). */
    public static boolean isEnablePermLog() {
        return enablePermLog;
    }

    /** Setup member for the host's part: turns the permission log on or off. */
    public static void setEnablePermLog(boolean enable) {
        enablePermLog = enable;
    }

    /** Whether role assignments are read within their validity dates (a platform switch, off by default). */
    public static boolean isEnableValidateTime() {
        return enableValidateTime;
    }

    /** Setup member for the host's part: turns the validity-date switch on or off. */
    public static void setEnableValidateTime(boolean enable) {
        enableValidateTime = enable;
    }

    /** Whether the user is the platform's built-in super user (bos_user numbered "cosmic"). */
    public static boolean isCosmicUser(long userId) {
        for (DynamicObject user : MemoryStore.load("bos_user", new QFilter[]{new QFilter("id", "=", userId)}, null, 1)) {
            return "cosmic".equalsIgnoreCase(user.getString("number"));
        }
        return false;
    }

    /** The users holding the role (perm_userrole rows: user, role). */
    public static java.util.List<Long> getUserByRole(String roleId) {
        return kd.bos.servicehelper.permission.PermissionServiceHelper.getUsersByRoleID(roleId);
    }

    /** The id of the app (bos_devportal_bizapp) numbered appNum, else appNum itself. */
    public static String getAppIdFromSuspectedAppNum(String appNum) {
        for (DynamicObject app : MemoryStore.load("bos_devportal_bizapp",
                new QFilter[]{new QFilter("number", "=", appNum)}, null, 1)) {
            return String.valueOf(app.getPkValue());
        }
        return appNum;
    }

    public static void closeDataSet(kd.bos.algo.DataSet... dataSets) {
        for (kd.bos.algo.DataSet dataSet : dataSets) {
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }
}
