/* Stand-in for the HR base layer's data transfer: one transferred row (or entry row) with its fields. */
package kd.hr.hbp.business.init.model.transfer;

import java.util.ArrayList;
import java.util.List;

public class RowDataBean {

    private final Object rowPkId;
    private final List<FieldBean> fieldBeanList = new ArrayList<>();

    public RowDataBean(Object rowPkId) {
        this.rowPkId = rowPkId;
    }

    public Object getRowPkId() {
        return rowPkId;
    }

    public List<FieldBean> getFieldBeanList() {
        return fieldBeanList;
    }
}
