/*
 * The parameter both participants of the role-initialization transaction share: the init record and
 * the role number -> role id map.
 */
package kd.hr.hrcs.common.model.perminit;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class RoleInitTccParamBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private DynamicObject dynamicObject;
    private Map<String, String> roleNumberKeyMap;

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public Map<String, String> getRoleNumberKeyMap() {
        return roleNumberKeyMap;
    }

    public void setRoleNumberKeyMap(Map<String, String> roleNumberKeyMap) {
        this.roleNumberKeyMap = roleNumberKeyMap;
    }
}
