/*
 * Builds an unsaved operation record for an activity instance, holding its type, creator, time and
 * audit message; storing it is left to the caller.
 */
package kd.hr.hrcs.bussiness.servicehelper.activity.util;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 活动实例操作记录（hrcs_actassignrec）构造
 */
public class ActivityRecConstructHelper {

    private ActivityRecConstructHelper() {
    }

    /**
     * 构造不含处理人的操作记录，处理人（mulhandler）由调用方按需添加
     *
     * @param userId 操作人，为空时取当前用户
     * @param extra 预留参数
     */
    public static <T> DynamicObject genRecInfoWithOutHandlers(Long activityInsId, String assignType, Long userId,
            String auditMessage, T extra) {
        DynamicObject recInfo = BusinessDataServiceHelper.newDynamicObject("hrcs_actassignrec");
        recInfo.set("assigntype", assignType);
        // A null userId falls back to the current request's user.
        recInfo.set("creator", userId == null ? RequestContext.get().getCurrUserId() : userId);
        // The creation time is fixed when the record is built, not when it is saved.
        recInfo.set("createtime", TimeServiceHelper.now());
        recInfo.set("activityins", activityInsId);
        recInfo.set("auditmessage", auditMessage);
        recInfo.getDynamicObjectCollection("mulhandler");
        return recInfo;
    }
}
