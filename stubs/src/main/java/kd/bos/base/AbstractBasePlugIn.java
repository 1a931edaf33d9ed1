/* Stand-in for the host platform: the base of a form or list plugin, bound to its open view. */
package kd.bos.base;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;

public abstract class AbstractBasePlugIn implements IFormPlugin {

    private IFormView view;
    private final List<String> clickListeners = new ArrayList<>();
    private final List<String> itemClickListeners = new ArrayList<>();

    public IFormView getView() {
        return view;
    }

    /** Setup member for the host's part: binds the plugin to its open view. */
    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T> T getControl(String key) {
        return view.getControl(key);
    }

    public void addClickListeners(String... keys) {
        clickListeners.addAll(Arrays.asList(keys));
    }

    public void addItemClickListeners(String... keys) {
        itemClickListeners.addAll(Arrays.asList(keys));
    }
}
