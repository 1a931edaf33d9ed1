/* Stand-in for the host's rule-engine extension: the results of a rule. */
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;
import java.util.List;

public class RuleResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<ResultInfo> resultList;

    public List<ResultInfo> getResultList() {
        return resultList;
    }

    public void setResultList(List<ResultInfo> resultList) {
        this.resultList = resultList;
    }
}
