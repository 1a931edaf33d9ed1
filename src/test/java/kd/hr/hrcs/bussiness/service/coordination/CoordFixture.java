package kd.hr.hrcs.bussiness.service.coordination;

import java.lang.reflect.Proxy;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/** The data model of an open coordination form as the host gives it to server code: over one bill object. */
final class CoordFixture {

    private CoordFixture() {
    }

    /** fieldEntry names the entry of each entry field set by row. */
    static IDataModel model(DynamicObject data, Map<String, String> fieldEntry) {
        return (IDataModel) Proxy.newProxyInstance(CoordFixture.class.getClassLoader(), new Class<?>[]{IDataModel.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getValue":
                            return data.get((String) args[0]);
                        case "setValue":
                            if (args.length == 3) {
                                data.getDynamicObjectCollection(fieldEntry.get((String) args[0])).get((Integer) args[2])
                                        .set((String) args[0], args[1]);
                            } else {
                                data.set((String) args[0], args[1]);
                            }
                            return null;
                        case "getEntryEntity":
                            return data.getDynamicObjectCollection((String) args[0]);
                        case "getEntryRowEntity":
                            return data.getDynamicObjectCollection((String) args[0]).get((Integer) args[1]);
                        case "createNewEntryRow":
                            DynamicObjectCollection rows = data.getDynamicObjectCollection((String) args[0]);
                            rows.addNew();
                            return rows.size() - 1;
                        case "getDataEntity":
                            return data;
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
    }
}
