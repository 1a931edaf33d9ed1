/* Stand-in for the host's rule-engine extension: a form control showing rule results; keeps what the server sets on it. */
package kd.bos.ext.hr.ruleengine.controls;

import java.util.Map;

public class ResultControl {

    private String value;
    private String pageState;
    private Map<String, String> filterMap;

    public String getValue() {
        return value;
    }

    public void setValueAndUpdateControl(String value) {
        this.value = value;
    }

    public String getPageState() {
        return pageState;
    }

    public void setPageState(String pageState) {
        this.pageState = pageState;
    }

    public Map<String, String> getFilterMap() {
        return filterMap;
    }

    public void setFilterMap(Map<String, String> filterMap) {
        this.filterMap = filterMap;
    }
}
