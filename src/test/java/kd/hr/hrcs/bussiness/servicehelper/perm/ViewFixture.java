package kd.hr.hrcs.bussiness.servicehelper.perm;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;

/** An open form of the stand-in host, as the host would hand it to a helper, with its custom parameters. */
class ViewFixture {

    final FormShowParameter parameter = new FormShowParameter();
    final FormView view;
    final String pageId;
    final IPageCache pageCache;
    final List<String> tips;
    final List<FormShowParameter> shown;

    ViewFixture() {
        this(null);
    }

    /** A form of that number: its model's entries are those of the form's registered metadata. */
    ViewFixture(String formId) {
        parameter.setFormId(formId);
        view = new FormView(parameter);
        pageId = view.getPageId();
        pageCache = view.getPageCache();
        tips = view.getMessages();
        shown = view.getShownForms();
    }

    ViewFixture param(String key, Object value) {
        parameter.setCustomParam(key, value);
        return this;
    }
}
