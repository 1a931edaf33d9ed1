/*
 * Stand-in for the host platform: an open form on the server, in memory. It holds its show
 * parameter, its page cache (shared by page id), its data model, the controls the host's part
 * gives it, and what the code asks of the client (forms shown, messages, visibility, enabled state,
 * control metadata). A form shown from it opens as a child view with this view as its parent; open
 * views are found by page id until closed.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.mvc.cache.PageCache;

public class FormView implements IFormView {

    private static final Map<String, FormView> OPEN_VIEWS = new ConcurrentHashMap<>();

    private final FormShowParameter formShowParameter;
    private final String pageId;
    private final IPageCache pageCache;
    private final FormDataModel model;
    private final FormView parent;
    private final Map<String, Object> controls = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirmCallBacks = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final List<String> updatedKeys = new ArrayList<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private Object returnData;

    /** Opens a form with no parent; the parameter's page id, if any, names the page. */
    public FormView(FormShowParameter formShowParameter) {
        this(formShowParameter, null);
    }

    private FormView(FormShowParameter formShowParameter, FormView parent) {
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        this.formShowParameter = formShowParameter;
        this.pageId = formShowParameter.getPageId();
        this.pageCache = new PageCache(pageId, false);
        this.model = new FormDataModel(formShowParameter.getFormId());
        this.parent = parent;
        OPEN_VIEWS.put(pageId, this);
    }

    /** Setup member for the host's part: a control of the form, as the form's metadata defines it. */
    public void registerControl(String key, Object control) {
        controls.put(key, control);
    }

    /** The forms shown from this view, in order. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The listeners of the confirmations shown, in order. */
    public List<ConfirmCallBackListener> getConfirmCallBacks() {
        return confirmCallBacks;
    }

    /** The notifications and messages shown, in order. */
    public List<String> getMessages() {
        return messages;
    }

    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        new FormView(parameter, this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getParentViewNoPlugin() {
        return parent;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        messages.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        messages.add(message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        messages.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add(message);
        confirmCallBacks.add(listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener) {
        messages.add(message);
        confirmCallBacks.add(listener);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    /** The show parameter is held live, so there is nothing to write back. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, value);
        }
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> props) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(props);
    }

    /** Pushes the other view's pending client actions; nothing is pending here. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public IFormView getView(String pageId) {
        return pageId == null ? null : OPEN_VIEWS.get(pageId);
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type.isInstance(pageCache)) {
            return (T) pageCache;
        }
        return type.isInstance(model) ? (T) model : null;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        OPEN_VIEWS.remove(pageId);
    }
}
