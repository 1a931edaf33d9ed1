/* Stand-in for the host's rule-engine extension: a decision table (head and body, each as JSON text). */
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;

public class DecisionTableInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String tableHeadString;
    private String tableBodyString;

    public String getTableHeadString() {
        return tableHeadString;
    }

    public void setTableHeadString(String tableHeadString) {
        this.tableHeadString = tableHeadString;
    }

    public String getTableBodyString() {
        return tableBodyString;
    }

    public void setTableBodyString(String tableBodyString) {
        this.tableBodyString = tableBodyString;
    }
}
