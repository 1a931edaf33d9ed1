/*
 * Stand-in for the host platform: the network lock of a record for an operation, held by a form. A
 * lock is a bos_datalock row (objectid, entitykey, operationkey, user, pageid) in the store.
 */
package kd.bos.form.operate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class MutexHelper {

    private static final HRBaseServiceHelper LOCKS = new HRBaseServiceHelper("bos_datalock");

    /** Takes the lock of the record for the operation; fails with errMsg when another page holds it. */
    public static synchronized boolean require(IFormView view, String entityKey, Object pkId, String operationKey,
            boolean isStrict, StringBuilder errMsg) {
        DynamicObject held = LOCKS.queryOne("pageid", new QFilter[]{new QFilter("objectid", "=", String.valueOf(pkId)),
                new QFilter("entitykey", "=", entityKey), new QFilter("operationkey", "=", operationKey)});
        if (held != null) {
            if (view.getPageId() != null && view.getPageId().equals(held.getString("pageid"))) {
                return true;
            }
            errMsg.append("The data is locked by another user for ").append(operationKey).append('.');
            return false;
        }
        DynamicObject lock = LOCKS.generateEmptyDynamicObject();
        lock.set("objectid", String.valueOf(pkId));
        lock.set("entitykey", entityKey);
        lock.set("operationkey", operationKey);
        lock.set("user", RequestContext.get().getCurrUserId());
        lock.set("pageid", view.getPageId());
        LOCKS.saveOne(lock);
        return true;
    }

    /** Releases every lock the form holds. */
    public static synchronized boolean release(IFormView view) {
        return LOCKS.deleteByFilter(new QFilter[]{new QFilter("pageid", "=", view.getPageId())}) > 0;
    }
}
