/* Stand-in for the host platform: the server side of an open form (its controls, page cache, forms it opens). */
package kd.bos.form;

public interface IFormView {

    void showForm(FormShowParameter parameter);

    <T> T getControl(String key);

    IPageCache getPageCache();

    String getPageId();

    kd.bos.entity.datamodel.IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getParentViewNoPlugin();

    IFormView getParentView();

    void showErrorNotification(String message);

    void showTipNotification(String message, Integer duration);

    void showTipNotification(String message);

    void showSuccessNotification(String message, Integer duration);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener);

    void cacheFormShowParameter();

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView(String key);

    void updateControlMetadata(String key, java.util.Map<String, Object> props);

    void sendFormAction(IFormView view);

    /** The open view of another page (e.g. the parent page), or null. */
    IFormView getView(String pageId);

    String getEntityId();

    /** A service of this view, e.g. its IPageCache. */
    <T> T getService(Class<T> type);

    void setEnable(Boolean enable, int row, String... keys);

    void returnDataToParent(Object data);

    void close();

    void showMessage(String message);
}
