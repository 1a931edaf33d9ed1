/*
 * The field permissions of a role or role member on one entity of an app (keyed "appId@entity" by
 * its users): the stored record id and one FieldPermModel per field.
 */
package kd.hr.hrcs.bussiness.md;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserRoleFieldPermInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private List<FieldPermModel> fieldPermModelList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public List<FieldPermModel> getFieldPermModelList() {
        return fieldPermModelList;
    }

    public void setFieldPermModelList(List<FieldPermModel> fieldPermModelList) {
        this.fieldPermModelList = fieldPermModelList;
    }
}
