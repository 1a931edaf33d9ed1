/* Stand-in for the host platform: a base-data F7 about to open, with the list it will show. */
package kd.bos.form.field.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent {

    private final Object source;
    private final IDataEntityProperty property;
    private final int row;
    private final FormShowParameter formShowParameter;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        this.source = source;
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public Object getSource() {
        return source;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }
}
