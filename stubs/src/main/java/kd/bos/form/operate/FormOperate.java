/* Stand-in for the host platform: an operation run from a form (its entity, view, key and name). */
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.IFormView;

public class FormOperate {

    private String entityId;
    private IFormView view;
    private String operateKey;
    private LocaleString operateName;

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }
}
