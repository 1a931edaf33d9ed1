/*
 * Stand-in for the host platform's operation service: "save" stores the objects in the in-memory
 * store under the entity (an object of another entity under its own), "delete" removes them; other
 * operations are not offered.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.impl.MemoryStore;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects,
            OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject object : objects) {
            String objectEntity = object.getDataEntityType().getName();
            if ("save".equals(operationKey) && objectEntity != null && !objectEntity.isEmpty()
                    && !objectEntity.equals(entityNumber)) {
                // an object of another entity handed in with the main ones (e.g. its records) is
                // saved under its own entity and is not one of the operation's own results
                MemoryStore.save(objectEntity, object);
            } else if ("save".equals(operationKey)) {
                result.getSuccessPkIds().add(MemoryStore.save(entityNumber, object));
            } else if ("delete".equals(operationKey)) {
                MemoryStore.delete(entityNumber, object.getPkValue());
                result.getSuccessPkIds().add(object.getPkValue());
            } else {
                throw new KDBizException("Operation " + operationKey + " is not offered by the stand-in");
            }
        }
        return result;
    }

    /** The operation on the stored objects of those ids. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        java.util.List<DynamicObject> objects = MemoryStore.load(entityNumber,
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", java.util.Arrays.asList(ids))}, null, -1);
        return executeOperate(operationKey, entityNumber, objects.toArray(new DynamicObject[0]), option);
    }
}
