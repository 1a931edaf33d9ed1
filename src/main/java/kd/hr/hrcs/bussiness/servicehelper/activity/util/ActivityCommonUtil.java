/*
 * Decides from an activity instance's taskstatus code which actions it allows.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 活动实例状态判断：10 待处理，20 进行中，30 已驳回，40 已完成，50 已终止，70 已撤销
 */
public class ActivityCommonUtil {

    private ActivityCommonUtil() {
    }

    public static boolean canRejectStatus(DynamicObject actIns) {
        // Only in-progress "20" may be rejected; pending "10" may not.
        return "20".equals(actIns.getString("taskstatus"));
    }

    public static boolean canConsentOrTerminateStatus(DynamicObject actIns) {
        String status = actIns.getString("taskstatus");
        // Only pending or in-progress allows this; a null or any other status gives false.
        return "10".equals(status) || "20".equals(status);
    }

    public static boolean canAssignOrTransferStatus(DynamicObject actIns) {
        String status = actIns.getString("taskstatus");
        return "10".equals(status) || "20".equals(status);
    }
}
