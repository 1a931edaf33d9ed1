/* Stand-in for the host's rule-engine extension: the messages of a rule validation. */
package kd.bos.ext.hr.ruleengine.infos;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RuleValidateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> msgs = new ArrayList<>();

    public void addMsg(String msg) {
        msgs.add(msg);
    }

    public List<String> getMsgs() {
        return msgs;
    }

    public List<String> getMsgList() {
        return msgs;
    }

    public boolean isSuccess() {
        return msgs.isEmpty();
    }
}
