/* Stand-in for the host platform: builds the show parameters of standard forms (lists, F7 lists). */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    /** The parameters of a list of billFormId to pick from (an F7), multi- or single-select. */
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style,
            boolean isShowUsed) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId("bos_listf7");
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.setShowUsed(isShowUsed);
        return parameter;
    }
}
