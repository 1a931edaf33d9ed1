/*
 * Stand-in for the host platform's operation service: a local operation call is handed on to the
 * operation service stand-in (OperationServiceHelper), under the entity of the objects. The HR base
 * layer's role operation "saveforop" runs as the save of the role object handed in; its packed option
 * variables are for the host's role-save plugin and are not applied here.
 */
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] objects, OperateOption option) {
        String entityNumber = objects.length == 0 ? null : objects[0].getDataEntityType().getName();
        String key = "saveforop".equals(operationKey) ? "save" : operationKey;
        return OperationServiceHelper.executeOperate(key, entityNumber, objects, option);
    }
}
