/*
 * Stand-in for the host platform's operation service: a local operation call is handed on to the
 * operation service stand-in (OperationServiceHelper), under the entity of the objects.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, OperateOption option) {
        String entityNumber = objects.length == 0 ? null : objects[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entityNumber, objects, option);
    }
}
