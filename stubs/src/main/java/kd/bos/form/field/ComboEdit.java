/* Stand-in for the host platform: a combo field editor; keeps the items shown and its field. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboEdit {

    private IDataEntityProperty property;
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit() {
    }

    /** Setup member: the editor of that field. */
    public ComboEdit(IDataEntityProperty property) {
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
