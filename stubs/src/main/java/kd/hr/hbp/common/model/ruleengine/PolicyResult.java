/* Stand-in for the HR base layer: the result of a rule-engine policy run. */
package kd.hr.hbp.common.model.ruleengine;

import java.io.Serializable;

public class PolicyResult implements Serializable {

    private static final long serialVersionUID = 1L;
}
