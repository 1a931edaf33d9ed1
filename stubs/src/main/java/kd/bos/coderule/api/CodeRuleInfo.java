/* Stand-in for the host platform's code rules: the numbering rule of an entity (prefix, serial length). */
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private final String entityNumber;
    private final String prefix;
    private final int serialLength;

    public CodeRuleInfo(String entityNumber, String prefix, int serialLength) {
        this.entityNumber = entityNumber;
        this.prefix = prefix;
        this.serialLength = serialLength;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getSerialLength() {
        return serialLength;
    }
}
