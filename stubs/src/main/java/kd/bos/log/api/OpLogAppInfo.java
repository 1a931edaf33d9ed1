/* Stand-in for the host platform: an operation-log record with operation key, status and texts from resources. */
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {

    private String opKey;
    private String status;

    public String getOpKey() {
        return opKey;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setOpName(String opKey, String opName) {
        this.opKey = opKey;
        setOpName(opName);
    }

    public void setOpName(String opKey, MultiLangEnumBridge opName) {
        setOpName(opKey, opName.loadKDString());
    }

    public void setOpDesc(MultiLangEnumBridge desc, String... args) {
        setOpDescription(desc.loadKDString((Object[]) args));
    }
}
