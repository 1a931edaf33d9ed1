/* Stand-in for the host platform's designer metadata: form designs are bos_formmeta objects of the store. */
package kd.bos.metadata.dao.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DesignerMetaDao {

    public DynamicObject[] getFormDesignMeta(String fields, QFilter[] filters) {
        return MemoryStore.query("bos_formmeta", fields, filters, null, -1).toArray(new DynamicObject[0]);
    }
}
