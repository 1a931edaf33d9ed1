/* Stand-in for the HR base layer: placeholders of a template bound to common variables. */
package kd.hr.hbp.common.model.econtract;

import java.util.List;

public class KeyWordMappingParam {

    private List<KeyWordMappingEntryParam> entryParam;

    public List<KeyWordMappingEntryParam> getEntryParam() {
        return entryParam;
    }

    public void setEntryParam(List<KeyWordMappingEntryParam> entryParam) {
        this.entryParam = entryParam;
    }
}
