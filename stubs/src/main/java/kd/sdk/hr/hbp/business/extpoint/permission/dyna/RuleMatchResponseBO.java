/* Stand-in for the HR SDK: the outcome of matching one business record against a rule. */
package kd.sdk.hr.hbp.business.extpoint.permission.dyna;

import java.io.Serializable;

public class RuleMatchResponseBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean match;
    private String msg;

    public RuleMatchResponseBO(boolean match, String msg) {
        this.match = match;
        this.msg = msg;
    }

    public boolean isMatch() {
        return match;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "RuleMatchResponseBO{match=" + match + ", msg=" + msg + "}";
    }
}
