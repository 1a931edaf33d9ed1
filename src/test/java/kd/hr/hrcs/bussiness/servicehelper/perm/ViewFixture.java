package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.ORM;

/** An open form as the host would hand it to a helper: show parameter, page cache, controls, model; records what it is told. */
class ViewFixture {

    /** The open pages by page id, as the host finds them for IFormView.getView. */
    private static final Map<String, IFormView> PAGES = new java.util.concurrent.ConcurrentHashMap<>();

    final String pageId = "t9page" + ORM.create().genLongId("page");
    final FormShowParameter parameter = new FormShowParameter();
    final IPageCache pageCache = new PageCache(pageId, false);
    final Map<String, Object> controls = new HashMap<>();
    final List<String> tips = new ArrayList<>();
    final List<FormShowParameter> shown = new ArrayList<>();
    final List<Object> returned = new ArrayList<>();
    IDataModel model;
    final IFormView view = (IFormView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IFormView.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getFormShowParameter":
                        return parameter;
                    case "getPageCache":
                        return pageCache;
                    case "getService":
                        return args[0] == IPageCache.class ? pageCache : null;
                    case "getPageId":
                        return pageId;
                    case "getEntityId":
                        return parameter.getFormId();
                    case "getControl":
                        return controls.get((String) args[0]);
                    case "getView":
                        return PAGES.get((String) args[0]);
                    case "getModel":
                        return model;
                    case "showTipNotification":
                    case "showErrorNotification":
                    case "showMessage":
                        tips.add((String) args[0]);
                        return null;
                    case "showForm":
                        shown.add((FormShowParameter) args[0]);
                        return null;
                    case "returnDataToParent":
                        returned.add(args[0]);
                        return null;
                    case "toString":
                        return pageId;
                    case "hashCode":
                        return pageId.hashCode();
                    case "equals":
                        return proxy == args[0];
                    default:
                        return null;
                }
            });

    ViewFixture() {
        PAGES.put(pageId, view);
    }

    /** A form model with header values and the rows of one entry, changed as the form would change them. */
    ViewFixture withModel(Map<String, Object> header, kd.bos.dataentity.entity.DynamicObjectCollection rows) {
        model = (IDataModel) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDataModel.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getValue":
                            return args.length == 1 ? header.get((String) args[0]) : rows.get((Integer) args[1]).get((String) args[0]);
                        case "setValue":
                            if (args.length == 2) {
                                header.put((String) args[0], args[1]);
                            } else {
                                rows.get((Integer) args[2]).set((String) args[0], args[1]);
                            }
                            return null;
                        case "batchCreateNewEntryRow":
                            int[] created = new int[(Integer) args[1]];
                            for (int i = 0; i < created.length; i++) {
                                rows.addNew();
                                created[i] = rows.size() - 1;
                            }
                            return created;
                        case "insertEntryRow":
                            rows.add((Integer) args[1], new kd.bos.dataentity.entity.DynamicObject(rows.getDynamicObjectType()));
                            return null;
                        case "deleteEntryRows":
                            int[] indexes = ((int[]) args[1]).clone();
                            java.util.Arrays.sort(indexes);
                            for (int i = indexes.length - 1; i >= 0; i--) {
                                rows.remove(indexes[i]);
                            }
                            return null;
                        case "getEntryEntity":
                            return rows;
                        default:
                            return null;
                    }
                });
        return this;
    }

    ViewFixture param(String key, Object value) {
        parameter.setCustomParam(key, value);
        return this;
    }
}
